package game.battle;

import static com.basic.GameHarness.*;
import static org.junit.Assert.*;

import app.item.RouteNpc;
import com.basic.ConfigData;
import com.basic.GameScreen;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** Walking into the chief runs his script: a named message with his look, choices, a cue, quests. */
@RunWith(com.basic.GameTestRunner.class)
@Config(qualifiers = SCREEN)
public class TalkTest extends MenuTestBase {
    @Test
    public void chiefTalksOffersChoicesAndGivesQuests() throws Exception {
        newGame();
        press(-4);
        // setText opens the box before it sets the title
        assertTrue(waitFor(() -> TextMenu.boxOpen && "村长".equals(get(box(), "title")), 10000));
        release(-4);
        RouteNpc chief = (RouteNpc) BattleScene.findUnitInList(1, BattleScene.npcs);
        assertNotNull(chief.effectSprite);
        // the message, then the list of services: 任务 is row 3
        assertTrue(waitFor(() -> {
            tap(160, 210);
            return (Boolean) get(box(), "optionMade");
        }, 8000));
        choose(3);
        assertEquals(3, GameScreen.selectedOption);
        // the quest offer: a message, then 接受任务
        assertTrue(waitFor(() -> {
            tap(160, 210);
            return get(box(), "textItemRect") != null && TextMenu.mode == 2;
        }, 8000));
        choose(0);
        assertTrue(waitFor(() -> GameScreen.cueActive, 5000));
        ConfigData quest = BattleScene.findMission(0);
        assertEquals("讨伐史莱姆", quest.title);
        assertEquals(1, quest.enemyGoalCount);
        assertEquals(3, quest.enemyTargets[0]);
        assertEquals("带回1瓶药水。", BattleScene.findMission(1).description);
        assertTrue(waitFor(() -> !GameScreen.cueActive && BattleScene.controllable, 8000));
        // faceToPlayer turns the chief to the hero: the hero faces right (3), so he faces left (2)
        BattleScene.player.facing = 3;
        chief.onEvent(null, "faceToPlayer");
        assertEquals(2, chief.facing);
        // a mission that asks for two items fires once both have been picked up, one at a time
        ConfigData both = new ConfigData();
        both.missionId = 5;
        both.itemGoalCount = 2;
        both.itemIds = new byte[]{2, 100};
        both.itemCounts = new byte[2];
        both.itemTargets = new byte[]{1, 1};
        BattleScene.missions.addElement(both);
        java.lang.reflect.Method pickUp = BattleScene.class.getDeclaredMethod("checkTriggers", app.item.Item.class);
        pickUp.setAccessible(true);
        pickUp.invoke(null, app.item.Item.create(2));
        assertFalse(both.finished);
        pickUp.invoke(null, app.item.Item.create(100));
        assertTrue(both.finished);
        // a colour escape that ends the text colours nothing after it
        ((TextMenu) box()).setText("好\\1");
        assertEquals(1, ((byte[]) get(box(), "tokenColorIndices")).length);
    }
}
