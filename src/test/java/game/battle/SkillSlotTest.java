package game.battle;

import static com.basic.GameHarness.*;
import static org.junit.Assert.*;

import android.view.KeyEvent;
import app.item.Hero;
import app.item.SkillEffect;
import app.item.SkillInfo;
import com.basic.GameScreen;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** The first quick slot casts its skill by touch or key: it costs rage, hits around the hero and cools down. */
@RunWith(com.basic.GameTestRunner.class)
@Config(qualifiers = SCREEN)
public class SkillSlotTest extends FieldTestBase {
    @Test
    public void slotCastsCostsRageHitsAndCoolsDown() throws Exception {
        toField();
        Hero slime = meetSlime();
        Hero hero = BattleScene.player;
        SkillInfo skill = GameMenu.equipments[((byte[]) get(BattleScene.class, "tileFlags"))[0]];
        int rage = hero.rage, hp = slime.hp;
        int power = hero.getAttack() + hero.bonusPower;
        tap(211, 97);
        assertEquals(rage - skill.bonusPower, hero.rage);
        assertTrue(skill.damage > 0 && skill.damage <= skill.heal);
        assertTrue(waitFor(() -> slime.hp < hp, 3000));
        shot("skill");
        // the cast ends and gives the control back
        assertTrue(waitFor(() -> hero.layer != 3 && BattleScene.controllable, 3000));
        // 100% of the power less the target's defence share, 95-105%, doubled on a critical
        int base = power - power * slime.baseAttack / 1000;
        int damage = hp - slime.hp;
        assertTrue(damage >= base * 95 / 100 && damage <= base * 105 / 100
                || damage >= base * 95 / 100 * 2 && damage <= base * 105 / 100 * 2);
        // cooling down: the key for the slot does nothing
        hold(51);
        assertEquals(rage - skill.bonusPower, hero.rage);
        assertTrue(waitFor(() -> skill.damage == 0, 5000));
        // the device's key 3 reaches the game as its code 51
        GameScreen.getInstance().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_3));
        assertTrue(waitFor(() -> hero.rage == rage - 2 * skill.bonusPower, 3000));
        GameScreen.getInstance().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_3));
        // a skill of effect type 7 has no area sprite: the hero's own cast plays and ends (made
        // invincible, as a script can, so that no hit takes him out of it)
        hero.invincible = true;
        assertTrue(waitFor(() -> BattleScene.activeSkill == null && hero.layer != 3 && hero.layer != 4 && BattleScene.controllable, 8000));
        SkillEffect plain = new SkillEffect(GameScreen.mapScreen, hero);
        plain.effectType = 7;
        BattleScene.lastControllable = true;
        BattleScene.activeSkill = plain;
        hero.animStep = 0;
        hero.layer = 3;
        assertTrue(waitFor(() -> BattleScene.activeSkill == null && hero.layer != 3, 3000));
    }
}
