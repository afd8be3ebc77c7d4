package game.battle;

import static com.basic.GameHarness.*;
import static org.junit.Assert.assertTrue;

import app.item.Item;
import app.item.Rect2;
import com.basic.GameScreen;

/** A new game in the town, the soft keys, the chief's choices and the in-game menu's state. */
abstract class MenuTestBase {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** New game (the first slot, the warrior), the intro skipped, the hero in the town. */
    static void newGame() {
        toMainMenu();
        // the main menu takes a tap once its panels have stopped sliding
        assertTrue(waitFor(com.basic.GameHarness::menuSettled, 5000));
        tap(160, 190);
        assertTrue(waitFor(() -> menuState() == 3 && menuSettled(), 5000));
        tap(160, 45);
        assertTrue(waitFor(() -> menuState() == 9 && menuSettled(), 5000));
        tap(80, 210);
        assertTrue(waitFor(() -> {
            tap(300, 230);
            return GameScreen.topScreen() == GameScreen.mapScreen && GameScreen.mapScreen.state == 1
                    && BattleScene.controllable && BattleScene.busy;
        }, 15000));
        waitMs(500);
    }

    /** A key held for a whole game frame, and a few frames to act on it. */
    static void key(int code) {
        hold(code);
        waitMs(200);
    }

    static boolean menuShown() {
        return GameScreen.topScreen() == GameScreen.gameMenu && !GameMenu.paused;
    }

    static int layout() {
        return ((Number) get(GameScreen.gameMenu, "layout")).intValue();
    }

    static Object grid(String name) {
        return get(GameScreen.gameMenu, name);
    }

    static int cursor(Object grid) {
        return ((Number) get(grid, "cursor")).intValue();
    }

    static Object tab(int i) {
        return ((Object[]) get(GameScreen.gameMenu, "tabs"))[i];
    }

    /** The left soft key opens the in-game menu on its home row; RIGHT steps to the tab of mode. */
    static void openMenuTab(int mode) {
        key(SOFT_LEFT);
        assertTrue("menu open", waitFor(MenuTestBase::menuShown, 3000));
        while (GameMenu.mode != mode) {
            key(RIGHT);
        }
        key(OK);
        assertTrue(waitFor(() -> layout() == 1, 2000));
    }

    /** The message a screen shows, after its popup opened; OK closes it. */
    static String popup() {
        assertTrue("popup", waitFor(() -> GameMenu.billingPending, 3000));
        String text = (String) get(GameMenu.class, "message");
        assertTrue(waitFor(() -> {
            key(OK);
            return !GameMenu.billingPending;
        }, 5000));
        return text;
    }

    /** Walks into the chief, reads his greeting and picks row of his choices. */
    static void talkToChief(int row) {
        press(RIGHT);
        assertTrue(waitFor(() -> TextMenu.boxOpen, 10000));
        release(RIGHT);
        assertTrue(waitFor(() -> {
            tap(160, 210);
            return (Boolean) get(box(), "optionMade");
        }, 8000));
        choose(row);
    }

    /** Takes the chief's quests (任务, its message, 接受任务) and waits for his cue to end. */
    static void acceptChiefQuest() {
        talkToChief(3);
        assertTrue(waitFor(() -> {
            tap(160, 210);
            return get(box(), "textItemRect") != null && TextMenu.mode == 2;
        }, 8000));
        choose(0);
        assertTrue(waitFor(() -> !GameScreen.cueActive && BattleScene.controllable && !TextMenu.boxOpen, 8000));
    }

    static Object box() {
        return get(GameScreen.class, "messageBox");
    }

    /** Picks a row of the choice box on screen: the first tap selects it, the second confirms it. */
    static void choose(int row) {
        assertTrue(waitFor(() -> {
            Rect2[] rects = (Rect2[]) get(box(), "textItemRect");
            return rects != null && rects.length > row && rects[row] != null && (TextMenu.mode == 2 || (Boolean) get(box(), "optionMade"))
                    && TextMenu.hideTimer <= 0;
        }, 5000));
        Rect2 r = ((Rect2[]) get(box(), "textItemRect"))[row];
        tap(r.x + r.width / 2, r.y + r.height / 2);
        tap(r.x + r.width / 2, r.y + r.height / 2);
        waitMs(300);
    }

    /** An item opened from a chest.db row, put in the backpack as a drop would be. */
    static Item chest(int id) {
        Item item = new Item();
        item.openChest(id);
        Item.addToBackpack(item);
        return item;
    }
}
