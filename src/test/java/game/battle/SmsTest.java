package game.battle;

import static com.basic.GameHarness.*;
import static org.junit.Assert.*;

import app.item.Item;
import com.basic.GameScreen;
import java.util.Vector;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * The shop's 礼包 opens the SMS note screen: its offers, an offer's text; sending asks the billing
 * stand-in, which answers unpaid, so sms.s gets false, says so and unlocks nothing; closing resumes the shop.
 */
@RunWith(com.basic.GameTestRunner.class)
@Config(qualifiers = SCREEN)
public class SmsTest extends MenuTestBase {
    @Test
    public void sendingIsRefusedAndUnlocksNothing() {
        newGame();
        talkToChief(0);
        choose(1);
        assertTrue(waitFor(() -> menuShown() && GameMenu.mode == 12, 3000));
        assertEquals("[开启仓库, 解锁职业]", ((Vector<?>) grid("itemList")).toString());

        key(OK);
        assertTrue(waitFor(() -> grid("noteTexts") != null, 2000));
        assertTrue(((String[]) grid("noteTexts"))[0].startsWith("开启仓库："));

        // 点播 (the left soft key) sends; the stand-in answers unpaid and sms.s shows 购买失败
        key(SOFT_LEFT);
        // the cue shows before its text is added
        assertTrue(waitFor(() -> GameScreen.cueActive && ((Vector<?>) get(GameScreen.class, "cueEntries")).contains("购买失败"), 3000));
        assertEquals(0, GameMenu.pending);
        assertFalse(Item.hasLoaded);
        assertFalse(Item.canSelectRole);

        // after the cue the offers again; 返回 closes the screen and the shop's script goes on
        assertTrue(waitFor(() -> !GameScreen.cueActive, 5000));
        assertTrue(waitFor(() -> ((Number) get(GameMenu.class, "pendingAction")).intValue() == -1, 3000));
        key(SOFT_RIGHT);
        assertTrue(waitFor(() -> GameScreen.topScreen() == GameScreen.mapScreen && BattleScene.controllable, 5000));
        assertFalse(Item.hasLoaded);
    }
}
