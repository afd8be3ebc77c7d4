/*
 * Keeps three fixed-size tables of script state: 200 box values stored as bytes, 200 labels and 50
 * save labels stored as shorts. Scripts reach them through onEvent, which pops arguments from the
 * ScriptEngine stack and pushes results back. Every read and write checks the index against the
 * array length and reports an overrun through GameScreen.appendText instead of throwing. A bad
 * read yields -1 for labels and 0 for box values. reset wipes boxes and labels but keeps save
 * labels, and each setSaveLabel command ends with a BattleScene.saveBuyRecord call.
 */
package com.basic;

import game.battle.BattleScene;
import app.net.ScriptEngine;
import app.net.ScriptListener;

public final class GameStateStore implements ScriptListener {
    private static boolean initialized = false;
    public static byte[] boxValues = new byte[200];
    public static short[] labels = new short[200];
    /**
     * Not touched by reset, so these survive while box values and labels are cleared.
     */
    public static short[] saveLabels = new short[50];

    /**
     * An index at or past the end logs a message and returns -1 instead of a stored value.
     */
    public static int getSaveLabel(int index) {
        short value;
        if (index >= saveLabels.length) {
            GameScreen.appendText("getSaveLabel wrong:" + index + " >=" + saveLabels.length);
            value = -1;
        } else {
            value = saveLabels[index];
        }

        return value;
    }

    /**
     * Swaps in fresh zero-filled arrays of the same sizes; saveLabels is left as it is.
     */
    public static void reset() {
        boxValues = new byte[200];
        labels = new short[200];
    }

    public static void setBoxValue(int index, int value) {
        if (index >= boxValues.length) {
            GameScreen.appendText("openBox wrong:" + index + " >=" + boxValues.length);
        } else {
            // The cast keeps only the low 8 bits, so 300 is stored as 44 and 200 reads back as
            // -56.
            boxValues[index] = (byte) value;
        }
    }

    /**
     * An index past the end returns 0, which is also the value of any box never set.
     */
    public static int getBoxValue(int index) {
        byte value;
        if (index >= boxValues.length) {
            GameScreen.appendText("getBoxLabel wrong:" + index + " >=" + boxValues.length);
            value = 0;
        } else {
            value = boxValues[index];
        }

        return value;
    }

    private static int getLabel(int index) {
        short value;
        if (index >= labels.length) {
            GameScreen.appendText("getLabel wrong:" + index + " >=" + labels.length);
            value = -1;
        } else {
            value = labels[index];
        }

        return value;
    }

    @Override
    public final void onEvent(ScriptEngine engine, String command) {
        if (command.equals("getBoxLabel")) {
            engine.pushInt(getBoxValue(engine.popInt()));
        } else if (command.equals("getLabel")) {
            int label = engine.popInt();
            engine.pushInt(getLabel(label));
            System.out.println(label + " getLabel  " + getLabel(label));
        } else if (command.equals("setLabel")) {
            // The value is popped before the index, so a script must push the index first and then
            // the value.
            int value = engine.popInt();
            int index = engine.popInt();
            if (index >= labels.length) {
                GameScreen.appendText("setLabel wrong:" + index + " >=" + labels.length);
            } else {
                // The cast keeps the low 16 bits, e.g. 70000 is stored as 4464.
                labels[index] = (short) value;
            }
        } else if (command.equals("getSaveLabel")) {
            engine.pushInt(getSaveLabel(engine.popInt()));
        } else if (command.equals("setSaveLabel")) {
            int label = engine.popInt();
            int index = engine.popInt();
            if (index >= saveLabels.length) {
                GameScreen.appendText("setSaveLabel wrong:" + index + " >=" + saveLabels.length);
            } else {
                saveLabels[index] = (short) label;
            }

            // Runs after every setSaveLabel, including one whose index was rejected above.
            BattleScene.saveBuyRecord();
        } else if (command.equals("setBoxLabel")) {
            int value = engine.popInt();
            int index = engine.popInt();
            setBoxValue(index, value);
        }

    }
}
