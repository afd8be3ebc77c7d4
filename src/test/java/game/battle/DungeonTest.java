package game.battle;

import static com.basic.GameHarness.*;
import static org.junit.Assert.*;

import app.item.Hero;
import app.item.Item;
import com.basic.GameScreen;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * The mine stage: its entry arms the hp judge (minehp.s heals), a kill counts for its score and
 * streak, its end tile opens the result screen with the rank; confirming gives the rewards, the
 * second confirm closes it.
 */
@RunWith(com.basic.GameTestRunner.class)
@Config(qualifiers = SCREEN)
public class DungeonTest extends BattleTestBase {
    static void confirm() {
        hold(-5);
        waitMs(300);
    }

    @Test
    public void mineStageToResult() throws Exception {
        toMap("/maps/mine.s");
        assertNotNull(BattleScene.dungeonStage);
        // the entry tile arms judgePlayerHp 40: at 30% hp minehp.s gives back 30%
        assertTrue(walkUntil(-4, () -> ((Number) get(BattleScene.class, "playerHpTrigger")).intValue() == 40, 3000));
        int total = BattleScene.player.getTotalHp();
        BattleScene.player.hp = total * 30 / 100;
        assertTrue(waitFor(() -> BattleScene.player.hp >= total * 60 / 100 - 1, 5000));
        // a slime struck down counts for the stage: its kill, the hit streak and the score
        app.item.DungeonStage counted = BattleScene.dungeonStage;
        Hero slime = (Hero) enemies().firstElement();
        slime.hp = 1;
        assertTrue(waitFor(() -> {
            BattleScene.player.anchorX = (short) (slime.anchorX - 24);
            BattleScene.player.anchorY = slime.anchorY;
            BattleScene.player.facing = 3;
            press(-5);
            waitMs(100);
            release(-5);
            return slime.battleState != 0;
        }, 10000));
        // the kill counts right after the slime's battleState is set
        assertTrue(waitFor(() -> counted.kills == 1 && counted.score > 0
                && ((Number) get(counted, "streak")).intValue() >= 1, 2000));
        // the end tile: the result screen runs
        assertTrue(waitFor(() -> BattleScene.controllable, 5000));
        BattleScene.player.anchorX = 27 * 16 + 8;
        BattleScene.player.anchorY = 6 * 16 + 8;
        assertTrue(walkUntil(-4, () -> BattleScene.dungeonStage != null && BattleScene.dungeonStage.running, 3000));
        assertTrue(waitFor(() -> (Boolean) get(BattleScene.dungeonStage, "animating"), 8000));
        shot("dungeon_rank");
        int money = Item.money;
        app.item.DungeonStage stage = BattleScene.dungeonStage;
        assertTrue(waitFor(() -> {
            confirm();
            return ((Number) get(stage, "phase")).intValue() == 1;
        }, 5000));
        assertNotNull(Item.backpack[0]);
        assertTrue(Item.money >= money);
        assertTrue(waitFor(() -> (Boolean) get(stage, "animating"), 8000));
        shot("dungeon_rewards");
        assertTrue(waitFor(() -> {
            confirm();
            return BattleScene.dungeonStage == null;
        }, 5000));
        assertFalse(stage.running);
    }
}
