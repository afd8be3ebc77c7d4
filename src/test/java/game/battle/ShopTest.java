package game.battle;

import static com.basic.GameHarness.*;
import static org.junit.Assert.*;

import app.item.Item;
import app.net.ScriptApi;
import com.basic.GameScreen;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * The chief's shop, played by touch: a tap on a ware and on 购买 buys it with money, the backpack's
 * consumables tab sells it for half its price, and closing the shop resumes the chief's script.
 */
@RunWith(com.basic.GameTestRunner.class)
@Config(qualifiers = SCREEN)
public class ShopTest extends MenuTestBase {
    /** A cell of a shop grid twice (select, then the choice list), then the list's first row. */
    static void act(int x, int y) {
        tap(x, y);
        tap(x, y);
        assertTrue(waitFor(() -> GameMenu.choiceListOpen, 2000));
        tap(160, 110);
    }

    static String tappedPopup() {
        assertTrue(waitFor(() -> GameMenu.billingPending, 2000));
        String text = (String) get(GameMenu.class, "message");
        waitMs(600);
        tap(160, 110);
        assertTrue(waitFor(() -> !GameMenu.billingPending, 2000));
        return text;
    }

    @Test
    public void buyAndSell() {
        newGame();
        Item.money = 100;
        talkToChief(0);
        choose(0);
        assertTrue(waitFor(() -> menuShown() && GameMenu.mode == 8, 3000));
        assertFalse(BattleScene.controllable);
        Item potion = ((Item[]) grid("inventoryItems"))[0];
        assertEquals("生命药水", potion.name);
        assertEquals(20, potion.price);

        // the first ware (cell at 97,59)
        act(97, 59);
        assertEquals("得到生命药水", tappedPopup());
        assertEquals(80, Item.money);
        assertSame(potion, Item.backpack[0]);

        // back (the corner at 240,225), the consumables tab (182,129), the potion (97,152): sold for 10
        tap(240, 225);
        tap(182, 129);
        assertEquals(2, cursor(tab(2)));
        act(97, 152);
        assertEquals("得到金钱 : 10", tappedPopup());
        assertEquals(90, Item.money);
        assertNull(Item.backpack[0]);

        // closing the shop lets the shop's and the chief's scripts finish, which give the control back
        tap(240, 225);
        tap(240, 225);
        assertTrue(waitFor(() -> GameScreen.topScreen() == GameScreen.mapScreen && BattleScene.controllable
                && ScriptApi.frames.isEmpty(), 5000));
    }
}
