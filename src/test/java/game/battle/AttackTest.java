package game.battle;

import static com.basic.GameHarness.*;
import static org.junit.Assert.*;

import app.item.Hero;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** OK swings the sword in combos; a hit takes attack less defence, half again on a critical, and floats the number. */
@RunWith(com.basic.GameTestRunner.class)
@Config(qualifiers = SCREEN)
public class AttackTest extends FieldTestBase {
    @Test
    public void okSwingsInCombosAndHitsFloatTheDamage() throws Exception {
        toField();
        Hero slime = meetSlime();
        Hero hero = BattleScene.player;
        int hp = slime.hp;
        int plain = Math.max(hero.offsetX * 15 / 100, hero.offsetX - slime.getPhysicalDefense());
        press(-5);
        // a hit takes the hp, then floats the number and counts the combo
        assertTrue(waitFor(() -> slime.hp < hp && slime.floatTexts != null && slime.floatTexts.contains("" + (hp - slime.hp))
                && Hero.comboCount == 1, 3000));
        int damage = hp - slime.hp;
        assertTrue(damage == plain || damage == plain * 15 / 10);
        shot("attack");
        // held, the swing goes on to the next combo step
        assertTrue(waitFor(() -> hero.comboStep == 1, 3000));
        release(-5);
        // the on-screen attack button is the same key
        int before = slime.hp;
        touch(0, 272, 120);
        assertTrue(waitFor(() -> slime.hp < before || slime.layer == 5, 5000));
        touch(1, 272, 120);
    }
}
