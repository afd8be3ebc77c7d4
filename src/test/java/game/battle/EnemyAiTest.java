package game.battle;

import static com.basic.GameHarness.*;
import static org.junit.Assert.*;

import app.item.Hero;
import java.util.Vector;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** Enemies go for the hero by their unit type: slimes chase and strike, archers shoot. */
@RunWith(com.basic.GameTestRunner.class)
@Config(qualifiers = SCREEN)
public class EnemyAiTest extends FieldTestBase {
    @Test
    public void enemiesChaseAndAttackByUnitType() throws Exception {
        toField();
        Hero hero = BattleScene.player;
        // type 1: the slime comes to the hero and its strike takes attack less defence
        Hero slime = enemy(0);
        assertEquals(1, slime.unitType);
        int full = hero.hp;
        assertTrue(waitFor(() -> hero.hp < full, 10000));
        assertTrue(Math.abs(slime.anchorX - hero.anchorX) < 60);
        assertEquals(Math.max(slime.offsetX * 15 / 100, slime.offsetX - hero.getPhysicalDefense()), full - hero.hp);
        // type 2: the archer lines up and shoots
        Hero archer = enemy(4);
        assertEquals(2, archer.unitType);
        hero.anchorX = (short) (archer.anchorX - 60);
        hero.anchorY = archer.anchorY;
        assertTrue(waitFor(() -> ((Vector) get(BattleScene.class, "bullets")).size() > 0, 8000));
        shot("archer");
        // type 5: the goblin, the hero in its row within reach, turns to him and strikes
        Hero goblin = null;
        for (Object o : (Vector) get(BattleScene.class, "enemies")) {
            goblin = ((Hero) o).unitType == 5 ? (Hero) o : goblin;
        }
        Hero g = goblin;
        hero.anchorX = (short) (g.anchorX + 24);
        hero.anchorY = g.anchorY;
        assertTrue(waitFor(() -> g.layer == 2 && g.facing == 3, 10000));
    }
}
