package com.basic;

import org.junit.Test;
import org.junit.runner.RunWith;

import org.robolectric.annotation.Config;

/**
 * Starts the game: mvn -q test -Dtest=Play -Dplay.steps="wait 3000; tap 160 200; shot menu".
 * Steps, separated by ';': wait MS | tap X Y (320x240 game coordinates) | press CODE |
 * release CODE (the game's key codes) | shot NAME (writes target/play/NAME.png).
 */
@RunWith(GameTestRunner.class)
@Config(qualifiers = GameHarness.SCREEN)
public class Play {
    @Test
    public void play() throws Exception {
        GameHarness.start();
        String steps = System.getProperty("play.steps", "wait 2000; shot start");
        for (String step : steps.split(";")) {
            String[] w = step.trim().split("\\s+");
            System.out.println("[play] " + step.trim());
            switch (w[0]) {
                case "wait":
                    GameHarness.waitMs(Long.parseLong(w[1]));
                    break;
                case "tap":
                    GameHarness.tap(Float.parseFloat(w[1]), Float.parseFloat(w[2]));
                    break;
                case "press":
                    GameHarness.press(Integer.parseInt(w[1]));
                    break;
                case "release":
                    GameHarness.release(Integer.parseInt(w[1]));
                    break;
                case "shot":
                    System.out.println("[play] wrote " + GameHarness.shot(w[1]));
                    break;
                default:
                    if (!w[0].isEmpty()) {
                        throw new IllegalArgumentException("unknown step: " + step);
                    }
            }
        }
    }
}
