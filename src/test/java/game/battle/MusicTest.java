/*
 * Checks from the main menu that the screen's music player starts playing and names the menu
 * track.
 */
package game.battle;

import static com.basic.GameHarness.*;
import static org.junit.Assert.*;

import com.basic.GameScreen;
import javax.microedition.media.MusicPlayer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** With music on, the main menu plays /music/menu.mid from the assets through MusicPlayer. */
@RunWith(com.basic.GameTestRunner.class)
@Config(qualifiers = SCREEN)
public class MusicTest {
    @Test
    public void menuMusicPlays() {
        toMainMenu();
        MusicPlayer player = (MusicPlayer) get(GameScreen.class, "musicPlayer");
        // The inner player may still be null when polling begins, so it is checked before
        // isPlaying is called.
        assertTrue(waitFor(() -> player.player != null && player.player.isPlaying(), 3000));
        assertEquals("/music/menu.mid", GameScreen.musicName);
    }
}
