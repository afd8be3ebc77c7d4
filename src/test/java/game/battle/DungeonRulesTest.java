package game.battle;

import static com.basic.GameHarness.*;
import static org.junit.Assert.*;

import app.item.DungeonStage;
import app.item.Item;
import com.basic.Flags;
import com.basic.GameScreen;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * The dungeon result on copy.db stage 1 (ranks at 0|40|80|150|300, factors attack 5, debuff 5,
 * streak 2, levels 1-5): the total and its rank, the reward rate by the hero's level.
 */
@RunWith(com.basic.GameTestRunner.class)
@Config(qualifiers = SCREEN)
public class DungeonRulesTest extends BattleTestBase {
    static DungeonStage stage(int score, int kills, int streak, int debuff) throws Exception {
        DungeonStage s = new DungeonStage(GameScreen.mapScreen, 1);
        s.score = score;
        s.kills = kills;
        set(s, "streak", streak);
        s.debuff = debuff;
        s.prepare();
        return s;
    }

    /** The result screen's first confirm gives the rewards. */
    static void confirm(DungeonStage s) throws Exception {
        set(s, "animating", true);
        Flags.flags = 131072;
        s.updateInput();
    }

    @Test
    public void rankAndRewardRate() throws Exception {
        toMainMenu();
        BattleScene.difficulty = 0;
        GameScreen.mapScreen.initPlayer(false);
        Item.resetBags();
        // 2000/10 + 3*5 + 12*2 - 2*5 = 229: rank 3 (150 reached, 300 not)
        DungeonStage s = stage(2000, 3, 12, 2);
        assertEquals(229, get(s, "totalScore"));
        assertEquals((byte) 3, get(s, "level"));
        // thresholds are inclusive; a negative total counts as 0, rank 0
        assertEquals((byte) 4, get(stage(3000, 0, 0, 0), "level"));
        assertEquals(0, get(stage(0, 0, 0, 3), "totalScore"));
        assertEquals((byte) 0, get(stage(0, 0, 0, 3), "level"));
        // within levels 1-5 the rate is 10: rate*total/10 exp, rate*total/500 money and one chest of the rank's list
        BattleScene.player.level = 3;
        confirm(s);
        assertEquals(229, get(s, "targetExp"));
        assertEquals(4, get(s, "targetGold"));
        assertEquals(4, Item.money);
        assertNotNull(Item.backpack[0]);
        // above the range the rate is 10 - 2*(level - minimum): level 6 already gives 0
        BattleScene.player.level = 6;
        DungeonStage high = stage(2000, 3, 12, 2);
        confirm(high);
        assertEquals(0, get(high, "targetExp"));
        assertEquals(4, Item.money);
    }
}
