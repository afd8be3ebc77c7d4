package game.battle;

import static com.basic.GameHarness.*;
import static org.junit.Assert.*;

import app.item.Collectible;
import app.item.Hero;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * The field's boss: its tile starts the intro, the AI fights, the judges run bossrage (bullets and
 * fire that hurt the hero) and bossdead.
 */
@RunWith(com.basic.GameTestRunner.class)
@Config(qualifiers = SCREEN)
public class BossTest extends BattleTestBase {
    @Test
    public void bossIntroFightRageAndDefeat() throws Exception {
        toMap("/maps/field.s");
        // the boss tile (21,9): boss.s adds boss 3, pauses for its intro (sequence 5), control off
        BattleScene.player.anchorX = 20 * 16 + 8;
        BattleScene.player.anchorY = 9 * 16 + 8;
        assertTrue(walkUntil(-4, () -> enemy(3) != null, 3000));
        Hero boss = enemy(3);
        assertTrue(waitFor(() -> boss.sprite.getAnimIndex() == 5 && !BattleScene.controllable, 3000));
        shot("boss_intro");
        // the intro ends, the script goes on: AI level 3, the 50% judge, control back
        assertTrue(waitFor(() -> BattleScene.controllable, 10000));
        assertEquals(0, boss.subState);
        assertEquals(3, ((Number) get(BattleScene.class, "bossSkillThreshold")).intValue());
        assertSame(boss, get(BattleScene.class, "bossTarget"));
        // the hero's hit shows the boss's hp bar; the boss AI attacks the hero next to it
        int hp = BattleScene.player.hp;
        BattleScene.player.anchorX = (short) (boss.anchorX - 30);
        BattleScene.player.anchorY = boss.anchorY;
        BattleScene.player.facing = 3;
        assertTrue(waitFor(() -> {
            press(-5);
            waitMs(100);
            release(-5);
            return get(BattleScene.class, "bossAiTarget") == boss;
        }, 5000));
        assertTrue(boss.hp < boss.getTotalHp());
        shot("boss_bar");
        assertTrue(waitFor(() -> BattleScene.player.hp < hp, 8000));
        // half its hp: bossrage (AI level 1, timed flames, a fire area of 4x2 tiles)
        boss.hp = boss.getTotalHp() / 2;
        assertTrue(waitFor(() -> ((Number) get(BattleScene.class, "bossSkillThreshold")).intValue() == 1, 5000));
        assertTrue(waitFor(() -> fires() == 8, 3000));
        shot("boss_rage");
        // below the boss's reach a falling flame hurts the hero, then a fire tile does
        BattleScene.player.anchorX = 15 * 16 + 8;
        BattleScene.player.anchorY = 15 * 16;
        int hp2 = BattleScene.player.hp;
        assertTrue(waitFor(() -> flame() != null, 3000));
        app.item.SpriteActor flame = flame();
        assertTrue(waitFor(() -> BattleScene.player.hp < hp2 && !bullets().contains(flame), 3000));
        shot("boss_flame");
        BattleScene.player.anchorX = 20 * 16 + 8;
        int hp3 = BattleScene.player.hp;
        assertTrue(waitFor(() -> BattleScene.player.hp < hp3, 3000));
        // 0 hp: bossdead removes the boss, drops its chest and arms the all-cleared judge
        boss.hp = 0;
        assertTrue(waitFor(() -> enemy(3) == null, 8000));
        // its exp levels the hero up; a hit during the level-up pose leaves it alone, so the pose's
        // end gives the control back
        java.lang.reflect.Method hit = BattleScene.class.getDeclaredMethod("attackTarget",
                app.item.SpriteActor.class, Hero.class, int.class);
        hit.setAccessible(true);
        assertTrue(waitFor(() -> BattleScene.player.layer == 7, 3000));
        hit.invoke(com.basic.GameScreen.mapScreen, BattleScene.player, BattleScene.player, 0);
        assertTrue(waitFor(() -> BattleScene.controllable && BattleScene.player.layer != 7, 8000));
        assertTrue(waitFor(() -> ((Number) get(BattleScene.class, "enemyCountTrigger")).intValue() == 0, 5000));
        assertEquals(0, fires());
        // the hero's hits fell the field's last enemies: the all-cleared judge runs cleared.s
        for (Object o : enemies()) {
            ((Hero) o).hp = 1;
            assertTrue(waitFor(() -> ((Hero) o).idle, 3000));
            hit.invoke(com.basic.GameScreen.mapScreen, BattleScene.player, o, 0);
        }
        assertTrue(waitFor(() -> com.basic.GameScreen.cueEntries.contains("森林恢复了平静。"), 15000));
        // an odd fire pattern whose last pair is the random marker: "05+" gives 5, then 21 to 45
        com.basic.GameScreen.mapScreen.onEvent(args(4, 1, "05+"), "addFire");
        byte[] queue = (byte[]) get(BattleScene.class, "eventQueue");
        assertEquals(2, queue.length);
        assertEquals(5, queue[0]);
        assertTrue(queue[1] >= 21 && queue[1] <= 45);
    }

    static java.util.Vector<?> bullets() {
        return (java.util.Vector<?>) get(BattleScene.class, "bullets");
    }

    /** A falling flame dropped beside the hero where it stands now (not one aimed before it moved). */
    static app.item.SpriteActor flame() {
        for (Object o : bullets()) {
            if (((app.item.SpriteActor) o).index == 5 && Math.abs(((app.item.SpriteActor) o).anchorX - BattleScene.player.anchorX) <= 16) {
                return (app.item.SpriteActor) o;
            }
        }
        return null;
    }

    static int fires() {
        int n = 0;
        for (Object o : (java.util.Vector<?>) get(BattleScene.class, "boxes")) {
            n += ((Collectible) o).kind == Collectible.KIND_FIRE ? 1 : 0;
        }
        return n;
    }
}
