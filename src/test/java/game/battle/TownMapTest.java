package game.battle;

import static com.basic.GameHarness.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import com.basic.GameScreen;
import javax.microedition.graphics.Graphics;
import javax.microedition.graphics.Image;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** New game: the town loads step by step, shows with its name and minimap, the hero placed. */
@RunWith(com.basic.GameTestRunner.class)
@Config(qualifiers = SCREEN)
public class TownMapTest {
    @Test
    public void townLoadsAndShows() {
        toMainMenu();
        newGame();
        assertNotNull(BattleScene.camera);
        assertEquals(30 * 16, BattleScene.camera.pixelWidth);
        assertEquals(11, GameScreen.mapScreen.zOrder);
        assertEquals(5 * 16 + 8, BattleScene.player.anchorX);
        assertEquals(10 * 16, BattleScene.player.anchorY);
        assertEquals(2, BattleScene.npcs.size());
        assertEquals("新手村", get(BattleScene.class, "bannerText"));
        assertTrue(waitFor(() -> BattleScene.busy && GameScreen.pointerVisible, 5000));
        assertNotNull(get(GameScreen.mapScreen, "minimapCells"));
        // the minimap's frame is a nine-patch: 10 pixels on 3-pixel cells end the centre with a
        // 1-pixel column and row of the centre cell before the right and bottom edges
        Image cells = Image.createImage(9, 9);
        cells.bitmap.eraseColor(Color.BLUE);
        for (int i = 0; i < 9; i++) {
            cells.bitmap.setPixel(3 + i % 3, 3 + i / 3, Color.RED);
        }
        Bitmap frame = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        GameMenu.drawNinePatch(new Graphics(frame), cells, 0, 0, 10, 10, false, 0);
        assertEquals(Color.RED, frame.getPixel(6, 4));
        assertEquals(Color.RED, frame.getPixel(4, 6));
        assertEquals(Color.BLUE, frame.getPixel(7, 4));
    }
}
