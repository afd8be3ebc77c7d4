package game.battle;

import static com.basic.GameHarness.*;
import static org.junit.Assert.*;

import app.item.Hero;
import app.item.Item;
import app.item.Rect2;
import app.net.ScriptApi;
import com.basic.GameScreen;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * The hero's death from an enemy's hit in the mine: a revive item is offered and, taken, gives back
 * its share of hp; the next death, without one, goes through mfcsz.s back to town, the hero alive.
 */
@RunWith(com.basic.GameTestRunner.class)
@Config(qualifiers = SCREEN)
public class DeathTest extends BattleTestBase {
    /** 1 hp, next to the first enemy: its hit kills the hero. */
    static void die(long ms) {
        Hero enemy = (Hero) enemies().firstElement();
        BattleScene.player.hp = 1;
        BattleScene.player.anchorX = (short) (enemy.anchorX - 20);
        BattleScene.player.anchorY = enemy.anchorY;
        assertTrue(waitFor(() -> BattleScene.player.hp <= 0 && BattleScene.player.battleState == 1, ms));
    }

    @Test
    public void reviveWithItemThenBackToTown() throws Exception {
        toMap("/maps/mine.s");
        Item.addToBackpack(Item.create(101));
        BattleScene.dungeonStage.score = 1000;
        die(8000);
        // the question, its confirm button, then the list of revive items and cancel
        assertTrue(waitFor(() -> GameScreen.dialogActive && GameScreen.dialogButtons != null, 3000));
        shot("death_revive_ask");
        Rect2 ok = GameScreen.dialogButtons[0];
        tap(ok.x + ok.width / 2, ok.y + ok.height / 2);
        assertTrue(waitFor(() -> !GameScreen.dialogActive, 3000));
        waitMs(500);
        shot("death_revive_list");
        tap(160, 112);
        // value 50: half the hp, then the stage's score x0.95 and the item used
        assertTrue(waitFor(() -> BattleScene.player.hp == BattleScene.player.getTotalHp() / 2
                && BattleScene.dungeonStage.score == 950 && Item.backpack[0] == null, 3000));
        assertEquals("/maps/mine.s", ScriptApi.currentScript);
        assertEquals(0, BattleScene.player.battleState);
        // no revive item left (after the revival's 120 ticks unhurt): mfcsz.s touch -> toTown.s,
        // the town, the hero relived with full hp
        die(20000);
        assertTrue(waitFor(() -> "/maps/totown.s".equals(ScriptApi.currentScript) && BattleScene.player.hp > 0, 5000));
        assertNull(BattleScene.dungeonStage);
        assertEquals(BattleScene.player.getTotalHp(), BattleScene.player.hp);
        assertEquals(0, BattleScene.player.layer);
        waitMs(1000);
        shot("death_town");
    }
}
