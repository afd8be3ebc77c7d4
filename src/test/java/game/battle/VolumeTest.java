/*
 * Opens the sound screen from the main menu and waits for its hit boxes. It then taps inside them
 * to step the volume, checking GameScreen.volume and the music player's volumePercent together.
 */
package game.battle;

import static com.basic.GameHarness.*;
import static org.junit.Assert.*;

import com.basic.GameScreen;
import javax.microedition.media.MusicPlayer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** The sound screen's + and - change the game volume and the music player's. */
@RunWith(com.basic.GameTestRunner.class)
@Config(qualifiers = SCREEN)
public class VolumeTest extends MainMenuTestBase {
    @Test
    public void plusAndMinusChangeTheVolume() {
        toMainMenu();
        open(SOUND);
        assertEquals(8, menuState());
        assertTrue(waitFor(() -> GameMenu.hitBoxes != null, 3000));
        com.basic.GameHarness.waitMs(500);
        // The tap lands 5 pixels inside the box's top-left corner, so it hits the box whatever its
        // size.
        tap(GameMenu.hitBoxes[1].x + 5, GameMenu.hitBoxes[1].y + 5);
        assertEquals(55, GameScreen.volume);
        // The player is read from a private field so its own volume can be checked against the
        // game's.
        MusicPlayer player = (MusicPlayer) get(GameScreen.class, "musicPlayer");
        assertEquals(55, player.volumePercent);
        // Two taps on box 0 take the volume from 55 down to 45, so each tap lowers it by 5.
        tap(GameMenu.hitBoxes[0].x + 5, GameMenu.hitBoxes[0].y + 5);
        tap(GameMenu.hitBoxes[0].x + 5, GameMenu.hitBoxes[0].y + 5);
        assertEquals(45, GameScreen.volume);
        assertEquals(45, player.volumePercent);
    }
}
