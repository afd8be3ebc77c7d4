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
 * The left soft key opens the in-game menu on the status tab; the equipment tab previews, equips and
 * takes off an armour, and the power it brings unlocks an achievement whose points the achievements tab counts.
 */
@RunWith(com.basic.GameTestRunner.class)
@Config(qualifiers = SCREEN)
public class InGameMenuTest extends MenuTestBase {
    @Test
    public void statusEquipmentAndAchievements() {
        newGame();
        Item armour = chest(4);
        Hero hero = BattleScene.player;
        int physDef = hero.baseAttack;
        int gain = armour.attributes[0][1];
        assertEquals(3, armour.attributes[0][0]);

        key(SOFT_LEFT);
        assertTrue(waitFor(MenuTestBase::menuShown, 3000));
        assertEquals(0, GameMenu.mode);
        // status: OK steps into the stat rows, whose tooltips tell what each stat does
        key(OK);
        assertTrue(waitFor(() -> "影响人物物防与攻击".equals(get(grid("prevButton"), "hoverTarget")), 3000));
        key(SOFT_RIGHT);

        // equipment: the armour slot, then equip: the candidates with the phys-def row raised by the armour
        key(RIGHT);
        assertEquals(1, GameMenu.mode);
        key(OK);
        key(RIGHT);
        assertEquals(2, cursor(tab(1)));
        key(OK);
        assertArrayEquals(new int[]{11, 10, 2}, (int[]) get(GameMenu.class, "itemIndices"));
        key(OK);
        assertEquals(2, layout());
        assertTrue(waitFor(() -> ((int[]) grid("selections"))[5] == gain, 2000));
        key(OK);
        assertSame(armour, Item.equipped[1]);
        assertEquals(physDef + gain, hero.baseAttack);
        // power 100 + 400 reaches the 500 of achievement 2, which shows its cue and gives its points
        assertTrue(waitFor(() -> GameScreen.cueActive, 2000));
        assertEquals("1", GameMenu.labels[1][5]);
        assertEquals(10, GameMenu.archiveCount);
        assertTrue(waitFor(() -> !GameScreen.cueActive, 5000));

        // take it off: back to the slots, OK, the second choice
        key(SOFT_RIGHT);
        key(OK);
        key(DOWN);
        assertEquals(1, GameMenu.actionType);
        key(OK);
        assertNull(Item.equipped[1]);
        assertEquals(physDef, hero.baseAttack);
        assertSame(armour, Item.backpack[0]);

        // achievements: the list of the table's rows, the unlocked one flagged
        key(SOFT_RIGHT);
        for (int i = 0; i < 4; i++) {
            key(RIGHT);
        }
        assertEquals(5, GameMenu.mode);
        key(OK);
        assertEquals(7, ((Number) get(tab(5), "itemCount")).intValue());
        key(DOWN);
        assertEquals(1, cursor(tab(5)));
        assertEquals("小有名气", GameMenu.labels[1][0]);
        key(SOFT_RIGHT);
        key(SOFT_RIGHT);
        assertTrue(waitFor(() -> GameScreen.topScreen() == GameScreen.mapScreen, 3000));
    }
}
