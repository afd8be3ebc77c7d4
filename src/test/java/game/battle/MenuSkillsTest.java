package game.battle;

import static com.basic.GameHarness.*;
import static org.junit.Assert.*;

import app.item.Hero;
import app.item.Item;
import app.item.SkillInfo;
import com.basic.GameScreen;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * The skills tab: a level costs a skill point, a skill above the hero's level costs nothing and is refused,
 * a learnt skill binds to a quick slot, and the reset refunds the points for the hero's level x 50 money.
 */
@RunWith(com.basic.GameTestRunner.class)
@Config(qualifiers = SCREEN)
public class MenuSkillsTest extends MenuTestBase {
    @Test
    public void learnBindAndReset() {
        newGame();
        Hero.levelUps = 3;
        Item.money = 500;
        SkillInfo whirl = GameMenu.equipments[1];
        SkillInfo charge = GameMenu.equipments[2];
        assertEquals(1, whirl.startLevel);
        assertEquals(3, charge.startLevel);

        openMenuTab(3);
        key(OK);
        Object skills = ((Object[]) grid("learnCells"))[0];
        key(RIGHT);
        assertSame(whirl, get(skills, "hoverTarget"));
        // the detail panel starts one level up; RIGHT adds the second
        key(OK);
        assertEquals(3, layout());
        key(RIGHT);
        key(OK);
        assertEquals(2, whirl.rarity);
        assertEquals(1, Hero.levelUps);
        assertEquals(2, layout());

        key(RIGHT);
        key(OK);
        key(OK);
        assertEquals("等级不足无法学习", popup());
        assertEquals(0, charge.rarity);
        assertEquals(1, Hero.levelUps);

        // bind: the first quick slot, the learnt skills (斩击, 旋风斩), the second of them
        key(SOFT_RIGHT);
        key(RIGHT);
        key(OK);
        key(OK);
        assertEquals(3, layout());
        key(RIGHT);
        key(OK);
        assertEquals(2, BattleScene.dataBuffer[0]);
        assertSame(whirl, GameMenu.equipments[BattleScene.tileFlags[0]]);

        // reset: the third sub-tab, the left soft key asks, the left soft key confirms
        key(SOFT_RIGHT);
        key(SOFT_RIGHT);
        key(RIGHT);
        key(SOFT_LEFT);
        assertTrue(waitFor(() -> GameScreen.dialogActive, 2000));
        key(SOFT_LEFT);
        assertEquals("重置成功", popup());
        assertEquals(450, Item.money);
        assertEquals(3, Hero.levelUps);
        assertEquals(0, whirl.rarity);
        assertEquals(0, BattleScene.dataBuffer[0]);
    }
}
