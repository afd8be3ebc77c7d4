/*
 * Application entry point: the first start creates the game screen, starts its thread, runs the
 * main function of the begin script and then shows the screen; later starts only show it again.
 * Static flags record requests to switch script or to exit.
 */
package com.basic;

import javax.microedition.graphics.DisplayManager;
import javax.microedition.midlet.MIDlet;
import app.net.ScriptCache;
import app.net.ScriptEngine;

public class BeginMidlet extends MIDlet {
    public static boolean ready = false;

    public static boolean scriptPending = false;

    private static BeginMidlet instance;

    private GameScreen screen;

    private static String pendingScript;

    private static int startState = 1;

    /**
     * Also raises exitRequested, so a script switch is signalled through the same flag as an exit.
     */
    public static void requestScript(String scriptPath) {
        scriptPending = true;
        pendingScript = scriptPath;
        exitRequested = true;
    }

    public static boolean exitRequested = false;

    public static boolean splashActive = true;

    public static final BeginMidlet getActiveMidlet() {
        return instance;
    }

    public static void exitApp() {
        try {
            // If finishing throws, the process is not killed.
            instance.finish();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        try {
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Exception e1) {
        }
    }

    public static void clearPendingScript() {
        scriptPending = false;
    }

    @Override
    protected final void startApp() {
        if (startState == 1) {
            instance = this;
            if (screen == null) {
                screen = new GameScreen(this);
                screen.startThread();
                GameScreen.requestSuspend();
                // The screen serves as the engine's listener; splashActive is cleared only after
                // callFunctionByName returns.
                ScriptEngine engine = ScriptCache.createInstance("/gamess/begin.s", screen);
                engine.callFunctionByName("main");
                splashActive = false;
            }
        }
        DisplayManager.getInstance();
        DisplayManager.showCanvas(screen);
    }

    @Override
    protected final void pauseApp() {
        GameScreen.resetGame();
    }

    @Override
    protected final void resumeApp() {
        GameScreen.requestSuspend();
    }

    @Override
    public final void exit() {
        exitRequested = true;
    }
}
