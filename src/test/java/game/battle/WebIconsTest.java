package game.battle;

import static com.basic.GameHarness.*;
import static org.junit.Assert.*;

import com.tencent.webnet.WebNetInterface;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** The three side icons of the main menu open the portal's pages 2, 1 and 3. */
@RunWith(com.basic.GameTestRunner.class)
@Config(qualifiers = SCREEN)
public class WebIconsTest {
    @Test
    public void iconsOpenTheirPages() {
        toMainMenu();
        tap(290, 70);
        tap(294, 118);
        tap(290, 168);
        assertEquals(Arrays.asList(2, 1, 3), WebNetInterface.startedPages);
    }
}
