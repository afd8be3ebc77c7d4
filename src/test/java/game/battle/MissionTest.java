package game.battle;

import static com.basic.GameHarness.*;
import static org.junit.Assert.*;

import app.item.Hero;
import app.item.Item;
import com.basic.ConfigData;
import com.basic.GameScreen;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** Kills count toward the chief's mission: the third slime finishes it with a cue, and his next talk pays for it. */
@RunWith(com.basic.GameTestRunner.class)
@Config(qualifiers = SCREEN)
public class MissionTest extends MenuTestBase {
    @Test
    public void slimeKillsFinishTheChiefsMission() {
        newGame();
        acceptChiefQuest();
        ConfigData quest = BattleScene.findMission(0);
        // kills as the game makes them, with no drops: a goblin's leaves the slime count alone
        Item.dropMultiple = 0;
        Hero goblin = new Hero(GameScreen.mapScreen);
        goblin.loadFromEnemy(2);
        goblin.tryDrop();
        assertEquals(0, quest.enemyCounts[0]);
        Hero slime = new Hero(GameScreen.mapScreen);
        slime.loadFromEnemy(1);
        slime.tryDrop();
        slime.tryDrop();
        assertEquals(2, quest.enemyCounts[0]);
        assertFalse(quest.finished);
        slime.tryDrop();
        assertEquals(3, quest.enemyCounts[0]);
        // the third runs /npc/finish.s's mission: its cue, and no load error
        assertTrue(waitFor(() -> GameScreen.cueActive && GameScreen.cueEntries.contains("任务完成！"), 3000));
        assertFalse(get(GameScreen.class, "textLines").toString().contains("载入脚本错误"));
        assertTrue(waitFor(() -> !GameScreen.cueActive && BattleScene.controllable, 8000));
        // the chief's next talk: 100 gold, and the mission removed
        int money = Item.money;
        talkToChief(3);
        assertTrue(waitFor(() -> new String((char[]) get(TextMenu.class, "tokenChars")).startsWith("做得好")
                && Item.money == money + 100 && BattleScene.findMission(0) == null, 8000));
    }
}
