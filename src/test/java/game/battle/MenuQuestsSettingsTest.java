package game.battle;

import static com.basic.GameHarness.*;
import static org.junit.Assert.*;

import com.basic.ConfigData;
import com.basic.GameScreen;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * The quests tab shows the chief's quests and abandons the side one, the help tab shows its texts, the
 * settings tab turns the volume and goes back to the main menu, saving the game first.
 */
@RunWith(com.basic.GameTestRunner.class)
@Config(qualifiers = SCREEN)
public class MenuQuestsSettingsTest extends MenuTestBase {
    @Test
    public void questsHelpVolumeAndMainMenu() {
        newGame();
        acceptChiefQuest();

        // quests: the main quest's title, its giver, goal and place rows
        openMenuTab(4);
        ConfigData quest = (ConfigData) grid("detailDialog");
        assertEquals("讨伐史莱姆", quest.title);
        assertTrue(quest.goalText.startsWith("消灭村外的3只史莱姆。"));
        assertNotNull(grid("bottomPanel"));
        key(OK);
        assertEquals(2, layout());
        assertEquals(3, ((Number) get(grid("selectList"), "itemCount")).intValue());
        // the third quest tab abandons the side quest (/npc/delMission.s), after the left soft key asks
        key(SOFT_RIGHT);
        key(RIGHT);
        key(RIGHT);
        key(SOFT_LEFT);
        assertTrue(waitFor(() -> GameScreen.dialogActive, 2000));
        key(SOFT_LEFT);
        assertTrue(waitFor(() -> BattleScene.findMission(1) == null, 3000));
        assertNotNull(BattleScene.findMission(0));
        key(SOFT_RIGHT);

        // help: the first text opens under its title
        key(RIGHT);
        key(RIGHT);
        key(RIGHT);
        assertEquals(7, GameMenu.mode);
        key(OK);
        key(OK);
        assertEquals(2, layout());
        assertEquals("人物属性", GameMenu.helpTexts[cursor(tab(7))][0]);
        key(SOFT_RIGHT);
        key(SOFT_RIGHT);

        // settings: LEFT lowers the volume by 5, RIGHT raises it
        key(LEFT);
        assertEquals(6, GameMenu.mode);
        key(OK);
        int volume = GameScreen.volume;
        key(LEFT);
        assertTrue(GameScreen.volume < volume && GameScreen.volume % 5 == volume % 5);
        key(RIGHT);
        key(RIGHT);
        assertEquals(volume + 5, GameScreen.volume);

        // back to the main menu: the game is saved in its slot first
        assertEquals("", BattleScene.labels[BattleScene.saveSlot]);
        key(DOWN);
        key(SOFT_LEFT);
        assertTrue(waitFor(() -> menuState() != -1, 5000));
        assertFalse(BattleScene.labels[BattleScene.saveSlot].isEmpty());
    }
}
