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
 * The death path's rules: off a stage the hero's death goes to the main menu; the revive items
 * offered are kind 3 with position 0, the first slot of each value.
 */
@RunWith(com.basic.GameTestRunner.class)
@Config(qualifiers = SCREEN)
public class DeathRulesTest extends BattleTestBase {
    @Test
    public void offStageMainMenuAndReviveItems() throws Exception {
        toMap("/maps/field.s");
        Hero enemy = (Hero) enemies().firstElement();
        BattleScene.player.hp = 1;
        BattleScene.player.anchorX = (short) (enemy.anchorX - 20);
        BattleScene.player.anchorY = enemy.anchorY;
        assertTrue(waitFor(() -> GameScreen.topScreen() instanceof MenuScreen, 8000));
        assertTrue(BattleScene.player.hp <= 0);
        Item.resetBags();
        Item.addToBackpack(Item.create(1));
        Item.addToBackpack(Item.create(101));
        Item strong = Item.create(101);
        strong.value = 100;
        Item.backpack[2] = strong;
        Item.backpack[3] = Item.create(101);
        assertArrayEquals(new int[]{1, 2}, Item.uniqueIndices());
        // the revive question's box: a break two characters from the end gives two lines
        GameScreen.showDialogText("是否复活/n吗");
        assertEquals(2 * (GameScreen.fontLineHeight + 1), ((Number) get(GameScreen.class, "dialogHeight")).intValue());
    }
}
