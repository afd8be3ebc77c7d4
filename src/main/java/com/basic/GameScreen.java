/*
 * Runs the game as a canvas singleton: it keeps a stack of widgets, runs a fixed-rate loop on its
 * own thread, turns touch and key input into a bit set in Flags, and answers named script events.
 * Most script commands reach onEvent, which pauses the calling script with setRunning(false) and
 * keeps it in a field such as sayScript, logoScript or cueScript. A widget callback in onPointer,
 * or a condition checked in paint or run, later resumes that script. Each frame, run updates only
 * the widget at stack index 0 and calls postInvalidate. paint then draws the stack from the bottom
 * up, followed by the cue box, the dialog box, the subtitle sequence, the message box, the
 * transition effect and the virtual pad. beginPause and endPause save and restore
 * BattleScene.bossCartoonPlaying around modal overlays, guarded by stateSaved.
 */
package com.basic;

import com.tencent.webnet.WebNetInterface;
import app.item.Hero;
import app.item.Item;
import app.item.RouteNpc;
import app.item.Rect2;
import java.util.Vector;
import javax.microedition.graphics.GameCanvas;
import javax.microedition.graphics.Graphics;
import javax.microedition.graphics.Image;
import javax.microedition.graphics.TextMetrics;
import javax.microedition.media.MusicPlayer;
import javax.microedition.midlet.MIDlet;
import game.battle.BattleScene;
import game.battle.GameMenu;
import game.battle.MenuScreen;
import game.battle.PromptScreen;
import game.battle.TextMenu;
import game.battle.TransitionEffect;
import app.net.ScriptApi;
import app.net.ScriptCache;
import app.net.ScriptEngine;
import app.net.ScriptListener;

// 游戏画布主类，负责输入分发、主循环和渲染调用
public final class GameScreen extends GameCanvas implements ScriptListener, PointerListener, Runnable
{
    // 帧耗时
    private static long frameTime;
    // 帧同步休眠时间
    private static long sleepTime;
    // 游戏主线程实例
    private static Thread gameThread;
    // 游戏主实例单例
    private static GameScreen instance;
    // 界面栈，下标0为最上层
    private static Vector screenStack;
    /**
     * Created on first use in showMainMenu; the "toMenu" event sets it back to null so the next
     * showMainMenu builds a fresh one.
     */
    private static MenuScreen menuScreen;
    /**
     * Shared text box for speaker messages (showMessage) and option lists (showOptionMenu); when
     * it closes it reports to onPointer under eventMessageId.
     */
    private static TextMenu messageBox;
    /**
     * Created by the "toEffect" event and dropped in paint after a reversed effect finishes.
     */
    private static TransitionEffect effectScreen;
    // 脚本管理器
    private static ScriptCache scriptCache;
    // 等待放行的脚本
    private static ScriptEngine sayScript;
    /**
     * Each holds a script paused by onEvent until its own completion: effectScript until the
     * transition is done, logoScript until a logo callback, buyScript and depotScript until the
     * note screen closes with code 8 or 80.
     */
    private static ScriptEngine effectScript;
    private static ScriptEngine logoScript;
    private static ScriptEngine buyScript;
    private static ScriptEngine depotScript;
    /**
     * Registered with the script cache under the name "temp"; gameState below is registered as
     * "event".
     */
    private static ScriptApi scriptApi;
    private static GameStateStore gameState;
    private static int[] cacheY;
    private static int[] cacheZ;
    // 提示框自动翻页时间
    private static int autoDelayMs;
    /**
     * Second cue delay in milliseconds; while the splash is active, run also uses it as a frame
     * countdown.
     */
    private static int autoDelayMsB;
    /**
     * Set by showDialogText; dialogHeight is (fontLineHeight + 1) times the number of counted
     * lines.
     */
    private static String dialogText;
    private static short dialogHeight;
    // 背景图块
    private static Image tileBackground;
    // 剧情活跃，剧情锁定（不可跳过）
    private static boolean scriptActive;
    /**
     * When true, neither key 48 nor a tap in the skip corner ends the subtitle sequence, and the
     * skip label is not drawn.
     */
    private static boolean scriptLocked;
    /**
     * Script paused by setStart, subtitles or setOver; paint resumes it when the sequence
     * finishes.
     */
    private static ScriptEngine scriptResume;
    // 剧情图像
    private static Sprite scriptSprite;
    // 字幕行
    private static Vector subtitleLines;
    /**
     * One text per sequence step, indexed by lineIndex; layoutSubtitles wraps the current one into
     * subtitleLines.
     */
    private static String[] scriptLines;
    // 内容非动画
    private static boolean subtitleOnly;
    // 音乐播放器
    private static MusicPlayer musicPlayer;
    private static byte musicIndex;
    /**
     * hasSelection is set when a message names a speaker, and selectedIndex then holds that
     * speaker; 0 means the player, other values are looked up in BattleScene.npcs when the message
     * closes.
     */
    private static boolean hasSelection;
    private static short selectedIndex;
    /**
     * Index of the text/height pair in cueEntries that paint draws; advanceCue steps it forward
     * and clears everything after the last pair.
     */
    private static byte cueIndex;
    // 提示框时间
    private static long lastCueMillis;
    /**
     * Fixed to 320x240 in the constructor, and all layout arithmetic in this class works in these
     * units.
     */
    public static short screenWidth;
    public static short screenHeight;
    public static PromptScreen logoScreen;
    public static BattleScene mapScreen;
    public static GameMenu gameMenu;
    /**
     * Option index reported by messageBox when an option list closes (the y argument of
     * onPointer); scripts read it with "getSelect".
     */
    public static short selectedOption;
    /**
     * Last non-zero level given to setMusicVolume, as a percent; run starts pending music only
     * while it is non-zero.
     */
    public static byte volume;
    // 暂停前保存的状态
    public static boolean savedRenderState;
    /**
     * Script paused by "toCue" when its keepRunning flag is false; advanceCue resumes it and
     * clears the field.
     */
    public static ScriptEngine cueScript;
    // 提示框是否显示
    public static boolean cueActive;
    /**
     * dialogButtons is built on first paint of the dialog from the box geometry. dialogChoice
     * becomes 1 for the left button and 2 for the right, and clearDialog resets it to 0.
     */
    public static boolean dialogActive;
    public static Rect2[] dialogButtons;
    public static byte dialogChoice;
    // 游戏渲染帧间隔（毫秒）
    private static short frameIntervalMs = 80;
    // 字体对象
    public static final TextMetrics font = TextMetrics.getInstance();
    // 字符高度（像素）
    public static final byte fontLineHeight = (byte) font.getLineHeight();
    // 汉字宽度（像素）
    public static final byte chineseWidth = (byte) font.measureWidth("我");
    private static boolean ready = true;
    private static int counter = 0;
    /**
     * Receives width-wrapped lines from appendText.
     */
    private static Vector textLines = new Vector();
    // 当前播放的音乐名
    public static String musicName = "";
    // 音乐是否待播放
    private static boolean musicPending = false;
    // 禁止界面更新
    public static boolean interactionLocked = false;
    // 按键是否可用
    public static boolean keysEnabled = true;
    // 显示虚拟按键
    public static boolean pointerVisible = false;
    // 提示信息，文本与高度成对存放
    public static Vector cueEntries = new Vector();
    /**
     * Box width in pixels; it matches the 170 px wrap width used by showCueMessage, showDialogText
     * and paint.
     */
    private static short cueWidth = 170;
    // 对话框位置
    private static short cueY = 0;
    private static short cueX = 0;
    /**
     * True while savedRenderState holds a value captured by beginPause. Every restoring path
     * checks it first, and a second beginPause does not overwrite the first saved value.
     */
    public static boolean stateSaved = false;
    /**
     * Direction pad and action button sprites of the virtual pad, loaded the first time paint runs
     * with pointerVisible set.
     */
    private Sprite pointerSprite;
    private Sprite scrollBar;
    // 滚动Y轴
    private short scrollY;
    // 滚动结束Y轴
    private short scrollEnd;
    // 字幕是否仅文字
    private short subtitleTop;
    /**
     * Index into scriptLines of the current subtitle step.
     */
    private byte lineIndex;
    // 总行数
    private byte lastLineIndex;
    /**
     * Key code held by a virtual pad tap. paint picks the highlighted pad frame from it, and
     * onPointerReleased releases it.
     */
    private int pendingKey;
    /**
     * Index of the last grid cell tapped, fed to keyCodeFromIndex; -1 after a tap that hit
     * nothing.
     */
    private byte buttonIndex;
    /**
     * Widget that run updated most recently; the next press forwards its coordinates to it through
     * move and then clears it.
     */
    private Widget touchTarget;
    /**
     * Listener ids handed to widgets through setIndex; onPointer branches on them to tell which
     * widget finished.
     */
    private final int eventLogoBeginId = 1001;
    private final int eventLogoEndId = 1002;
    private final int eventMenuId = 1101;
    private final int eventMapId = 1201;
    private final int eventMessageId = 1301;
    private final int eventCueId = 1501;
    private final int eventNoteId = 1701;
    /**
     * 16777215 is 0xFFFFFF, white, used for cue text.
     */
    private int textColor = 16777215;
    /**
     * Virtual action buttons in 320x240 units; the single entry is a 50x40 box at (272,112) that
     * sends key code -5.
     */
    private Vector buttons = new Vector();
    /**
     * Centre of the virtual direction pad, passed to GameUtil.getDirection along with the scaled
     * tap position.
     */
    private float pointerX = 52.0F;
    private float pointerY = 129.0F;
    private Sprite[] spriteArray = null;
    private byte markIndex = -1;

    /**
     * Fixes the layout to 320x240, reads feature flags from /config.ini and registers handlers
     * with the script cache under the names main, temp, map, event and note. It sets instance
     * before the static loaders at the end run.
     */
    public GameScreen(MIDlet midlet)
    {
        super(midlet);
        // Registered before any touch arrives, so the pad's action button is hit-testable from the
        // first frame.
        buttons.addElement(new Rect2(272, 112, 50, 40, -5));
        setFullScreen();
        screenWidth = 320;
        screenHeight = 240;
        // 按键映射表
        Flags.values = new int[]{0, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, -1, -2, -3, -4, -5, -6, -7};

        // Each flag defaults to enabled when its key is absent and is enabled only when the parsed
        // value is 1. A value that is not a number makes Integer.parseInt throw out of the
        // constructor.
        ConfigReader cfg = SpriteCache.getResource("/config.ini");
        String sayState = (String) cfg.entries.get("isSay");
        GameUtil.sayEnabled = (sayState == null ? 1 : Integer.parseInt(sayState)) == 1;
        String deadState = (String) cfg.entries.get("isDead");
        GameUtil.hurtEnabled = (deadState == null ? 1 : Integer.parseInt(deadState)) == 1;
        String minusState = (String) cfg.entries.get("isMinus");
        GameUtil.minusEnabled = (minusState == null ? 1 : Integer.parseInt(minusState)) == 1;

        // 强制开启所有功能
        GameUtil.sayEnabled = true;
        GameUtil.hurtEnabled = true;
        GameUtil.minusEnabled = true;
        GameUtil.debugMode = true;

        // Scripts reach these objects by the names they are registered under here; this canvas
        // itself is "main".
        scriptCache = ScriptCache.getInstance();
        scriptCache.registerHandler(this, "main");
        scriptApi = new ScriptApi();
        scriptCache.registerHandler(scriptApi, "temp");
        mapScreen = new BattleScene(screenWidth, screenHeight);
        scriptCache.registerHandler(mapScreen, "map");
        // The map widget reports to onPointer with id 1201 and has this canvas as its listener.
        mapScreen.setIndex(eventMapId);
        mapScreen.setListener(this);

        gameState = new GameStateStore();
        scriptCache.registerHandler(gameState, "event");

        gameMenu = new GameMenu(screenWidth, screenHeight, this);
        gameMenu.computeLayout();
        gameMenu.setIndex(eventNoteId);
        gameMenu.setListener(this);
        scriptCache.registerHandler(gameMenu, "note");
        messageBox = new TextMenu(screenWidth, screenHeight);
        messageBox.setIndex(eventMessageId);
        messageBox.setListener(this);
        screenStack = new Vector();
        // playMusic, onEvent and the logo handlers read instance, so the static helpers depend on
        // the constructor having run.
        instance = this;
        // Saved strings, purchases, item tables and attribute points are loaded once, after all
        // the widgets exist.
        BattleScene.loadRecordStrings();
        BattleScene.loadPurchases();
        Item.loadTables();
        Item.loadAttributePoints();
    }

    public static GameScreen getInstance()
    {
        return instance;
    }

    /**
     * A level of 0 releases the player and cancels pending music. Any other level is stored in
     * volume and applied to stream 3 as a share of maxVolume; for example, level 50 with maxVolume
     * 15 gives 15 * 50 / 100 = 7.
     */
    public static void setMusicVolume(int level)
    {
        if (level != 0)
        {
            volume = (byte) level;
            // A non-zero level requires musicPlayer to exist already (playMusic creates it),
            // because it is dereferenced here without a null check.
            byte applied = (byte) (musicPlayer.volumePercent = volume);
            if (musicPlayer.player != null)
            {
                musicPlayer.audioManager.setStreamVolume(3, musicPlayer.maxVolume * applied / 100, 0);
            }
            // While the player is playing, the volume is applied again. Otherwise music is marked
            // pending, so run starts it at the new volume on the next frame.
            if (musicPlayer.player != null ? musicPlayer.player.isPlaying() : false)
            {
                musicPlayer.volumePercent = level;
                if (musicPlayer.player != null)
                {
                    musicPlayer.audioManager.setStreamVolume(3, musicPlayer.maxVolume * level / 100, 0);
                }
            }
            else
            {
                musicPending = true;
            }
        }
        else if (musicPlayer != null)
        {
            musicPlayer.release();
            musicPending = false;
        }
    }

    /**
     * Opens the purchase view over the item range, pauses map rendering, puts the menu on top of
     * the stack and hides the virtual pad; "toBuyMenu" uses it.
     */
    public static void pushNoteScreen(int startIndex, int endIndex, int count)
    {
        gameMenu.openItemRange(startIndex, endIndex, count);
        beginPause();
        bringToFront(gameMenu);
        pointerVisible = false;
    }

    /**
     * Covers the rectangle with 32x16 tiles of color 187 under a clip. For a 170x50 box the
     * columns start at 0..160 (6 of them) and the rows at 0..48 (4 of them), so 24 tiles are
     * queued, and the clip cuts the ones that overhang.
     */
    public static void drawTiledBackground(int x, int y, int width, int height)
    {
        SpriteCache.enableClip(x, y, width, height);
        for (int col = 0; col < width; col += 32)
        {
            for (int row = 0; row < height; row += 16)
            {
                if (tileBackground == null)
                {
                    // The tile image is created once and shared by every later call.
                    tileBackground = SpriteCache.createSolidImage(32, 16, 187);
                }
                SpriteCache.addImage(tileBackground, x + col, y + row, 0, 2000);
            }
        }
        SpriteCache.disableClip();
    }

    /**
     * Step 0 uses almost the whole screen; other steps use the area below the picture. With a
     * height of 240, step 0 gets top 20, start 220 and end 200, and other steps get top 145, start
     * 220 and end 70. paint moves scrollY up by one pixel per frame.
     */
    private void layoutSubtitles(int index, String text)
    {
        if (index == 0)
        {
            subtitleTop = 20;
            scrollY = (short) (screenHeight - 20);
            scrollEnd = (short) (screenHeight - 40);
        }
        else
        {
            subtitleTop = (short) (screenHeight / 2 + 25);
            scrollY = (short) (screenHeight - 20);
            scrollEnd = (short) (screenHeight / 2 - 50);
        }
        // A new vector on each call drops the lines of the previous step.
        subtitleLines = new Vector();
        GameUtil.splitLines(text, screenWidth, subtitleLines);
    }

    public static void removeScreen(Widget widget)
    {
        screenStack.removeElement(widget);
    }

    public static void appendText(String text)
    {
        // The wrapped lines accumulate in textLines; nothing in this class clears them.
        GameUtil.wrapByWidth(text, font, screenWidth, screenWidth, textLines);
    }

    public static void showCueMessage(String content, int delayMs, int delayMsB)
    {
        // 与上一条相同的提示不重复加入
        if (cueEntries.size() <= 1 || !((String) cueEntries.elementAt(cueEntries.size() - 2)).equals(content))
        {
            // cueEntries stores two elements per cue, the text and then its box height. The
            // duplicate test above compares against size() - 2, which is the most recent text.
            cueActive = true;
            cueY = (short) (screenHeight / 2 - 24);
            cueX = (short) ((screenWidth - cueWidth) / 2);
            cueEntries.addElement(content);
            // Width is estimated as chineseWidth times the character count, so every character
            // counts as a full-width glyph.
            int textWidth = chineseWidth * content.length();
            // Ceiling division by the 170 px box width. For example, with chineseWidth 16 and 15
            // characters the width is 240, which gives 1 + 1 = 2 lines.
            int lineCount = textWidth / 170 + (textWidth % 170 == 0 ? 0 : 1);
            // The height is stored as a string so it can share the vector with the texts; paint
            // parses it back with Integer.parseInt.
            cueEntries.addElement("" + lineCount * (fontLineHeight + 1));
            // Restarting the clock here makes both auto delays count from the moment the newest
            // cue is added.
            lastCueMillis = System.currentTimeMillis();
            autoDelayMs = delayMs;
            autoDelayMsB = delayMsB;
        }
    }

    /**
     * A speaker of -1 shows no portrait; any other value makes BattleScene.setSpriteForHero show
     * that speaker at the given corner. The box spans two text lines plus 16 px, at y 5 when atTop
     * is true and otherwise at the bottom. With fontHeight 16 the bottom y is 240 - 32 - 16 - 2 =
     * 190.
     */
    private static void showMessage(String msg, int speaker, int corner, boolean atTop)
    {
        if (speaker != -1)
        {
            hasSelection = true;
            BattleScene.setSpriteForHero(selectedIndex = (short) speaker, corner);
        }
        else
        {
            hasSelection = false;
        }
        // The "next" indicator sprite is loaded once and kept in a static field of TextMenu.
        if (TextMenu.scrollBar == null)
        {
            TextMenu.scrollBar = SpriteCache.getSprite("/ui/next.sprite", "/ui/next.png");
        }
        int bottomY = screenHeight - TextMenu.fontHeight * 2 - 16 - 2;
        int y = atTop ? 5 : bottomY;
        messageBox.setBounds(y, screenWidth - 4, TextMenu.fontHeight * 2 + 16);
        messageBox.setText(msg);
        // TextMenu.mode is 1 for a message and 2 for an option list. toSelectSay sets it to 3 after
        // calling both methods.
        TextMenu.hideTimer = 8;
        TextMenu.mode = 1;
        BattleScene.resetPlayer();
        // Map rendering stays paused until onPointer handles eventMessageId and restores the saved
        // state.
        beginPause();
    }

    /**
     * Resets all dialog fields. When clearSaved is true and a pause is recorded, it also restores
     * the render flag saved by beginPause.
     */
    public static void clearDialog(boolean clearSaved)
    {
        dialogActive = false;
        dialogButtons = null;
        dialogText = null;
        dialogChoice = 0;
        if (clearSaved && stateSaved)
        {
            BattleScene.bossCartoonPlaying = savedRenderState;
            stateSaved = false;
        }
    }

    public static boolean isScreenShown(Object widget)
    {
        return screenStack.contains(widget);
    }

    /**
     * Removing the widget first keeps at most one entry per widget, so a widget already on the
     * stack only moves to index 0 instead of appearing twice.
     */
    public static void bringToFront(Widget widget)
    {
        if (screenStack.contains(widget))
        {
            screenStack.removeElement(widget);
        }
        screenStack.insertElementAt(widget, 0);
    }

    /**
     * The player is created on first use from the singleton's midlet. Setting musicPending makes
     * run start playback with the current volume on the next frame, but only if volume is
     * non-zero.
     */
    public static void playMusic(String name)
    {
        if (musicPlayer == null)
        {
            musicPlayer = new MusicPlayer(instance.midlet);
        }
        musicPlayer.play(name);
        musicName = name;
        musicIndex = -1;
        musicPending = true;
    }

    /**
     * Drops both cached arrays so they can be garbage collected.
     */
    public static void clearCache()
    {
        cacheY = null;
        cacheZ = null;
    }

    /**
     * Splits the comma-separated items and sizes the box to the widest item plus 16 px, with rows
     * at least 20 px tall, then centres it. For example, three rows of 20 px give a top of (240 -
     * 60) / 2 = 90.
     */
    public static void showOptionMenu(String rawItems)
    {
        String[] items = GameUtil.split(rawItems, ',');
        messageBox.setSize(GameUtil.maxWidth(items) + 16, Math.max(20, fontLineHeight + 2));
        messageBox.setPosition((screenWidth - messageBox.width2) / 2,
                (screenHeight - messageBox.itemHeight * items.length) / 2);
        messageBox.setItems(items);
        TextMenu.hideTimer = 8;
        TextMenu.mode = 2;
    }

    public static boolean hasScreen(Widget widget)
    {
        return screenStack.contains(widget);
    }

    /**
     * Safe to call before any music has played, since a missing player is skipped.
     */
    public static void stopMusic()
    {
        if (musicPlayer != null)
        {
            musicPlayer.release();
            musicPending = false;
        }
    }

    /**
     * Same sequence as pushNoteScreen, except that the menu opens its strengthen panel for the
     * given mode.
     */
    public static void openNoteScreen(int modeId)
    {
        gameMenu.openStrengthenPanel(modeId);
        beginPause();
        bringToFront(gameMenu);
        pointerVisible = false;
    }

    /**
     * Counts wrapped lines to size the dialog box before it is drawn. For example, "AB/nCD" counts
     * one line at the marker, measures 'C', and counts a second line on the final character, so
     * dialogHeight becomes 2 * (fontLineHeight + 1).
     */
    public static void showDialogText(String text)
    {
        cueY = (short) (screenHeight / 2 - 24);
        cueX = (short) ((screenWidth - cueWidth) / 2);
        dialogText = text;
        int length = text.length();
        int lineCount = 0;
        int lineWidth = 0;
        // 统计换行后的行数，"/n" 与 "/m" 为换行标记
        for (int i = 0; i < length; i++)
        {
            if (i < length - 2)
            {
                if (text.substring(i, i + 2).equals("/n"))
                {
                    i += 2;
                    // The new line is measured from the character after the marker, below.
                    lineWidth = 0;
                    lineCount++;
                }
                if (i < length - 2 && text.substring(i, i + 2).equals("/m"))
                {
                    i += 2;
                    lineWidth = 0;
                    lineCount++;
                }
            }
            // Characters are measured one at a time. The final character is not measured; reaching
            // it only counts the closing line.
            if (i < length - 1)
            {
                lineWidth += font.measureWidth(text.substring(i, i + 1));
            }
            // Once the running width reaches the 170 px box width, a line is counted and the width
            // restarts from the current character.
            if (lineWidth >= 170)
            {
                if (i < length - 1)
                {
                    lineWidth = font.measureWidth(text.substring(i, i + 1));
                }
                lineCount++;
            }
            if (i == length - 1)
            {
                lineCount++;
                break;
            }
        }
        dialogHeight = (short) ((fontLineHeight + 1) * lineCount);
        dialogActive = true;
        beginPause();
    }

    // 虚拟按钮序号转换为按键码
    private static int keyCodeFromIndex(int index)
    {
        // Maps virtual cell indices 0..6 to key codes 51, 55, 57, 48, 35, -6 and -7, which sit at
        // Flags.values indices 4, 8, 10, 1, 12, 18 and 19. Any other index, including -1, gives 0,
        // and 0 sets no flag bit.
        int keyCode;
        switch (index)
        {
            case 0:
                keyCode = 51;
                break;
            case 1:
                keyCode = 55;
                break;
            case 2:
                keyCode = 57;
                break;
            case 3:
                keyCode = 48;
                break;
            case 4:
                keyCode = 35;
                break;
            case 5:
                keyCode = -6;
                break;
            case 6:
                keyCode = -7;
                break;
            default:
                keyCode = 0;
                break;
        }
        return keyCode;
    }

    /**
     * A delay of 0 disables its timer. The first check resets lastCueMillis, so a positive second
     * delay cannot also fire in the same call. onPointerPressed calls this while a cue is shown,
     * so a tap advances only after a delay has elapsed.
     */
    public static void tickAutoAdvance()
    {
        if (autoDelayMs != 0 && System.currentTimeMillis() - lastCueMillis >= autoDelayMs)
        {
            lastCueMillis = System.currentTimeMillis();
            advanceCue();
        }
        if (autoDelayMsB != 0 && System.currentTimeMillis() - lastCueMillis >= autoDelayMsB)
        {
            lastCueMillis = System.currentTimeMillis();
            advanceCue();
        }
    }

    public static void tickAutoAdvanceWithKey()
    {
        // The first delay advances the cue without any key, as it does in tickAutoAdvance.
        if (autoDelayMs != 0 && System.currentTimeMillis() - lastCueMillis >= autoDelayMs)
        {
            lastCueMillis = System.currentTimeMillis();
            advanceCue();
        }
        // 131136 is bits 6 and 17, which are Flags.values[6] (53) and Flags.values[17] (-5). The
        // second delay only advances after one of those keys is pressed.
        if (autoDelayMsB != 0 && System.currentTimeMillis() - lastCueMillis >= autoDelayMsB && Flags.consume(131136))
        {
            lastCueMillis = System.currentTimeMillis();
            advanceCue();
        }
    }

    public static Widget topScreen()
    {
        // Returns null before the stack exists or when it is empty.
        return screenStack != null && screenStack.size() > 0 ? (Widget) screenStack.get(0) : null;
    }

    public static void openNoteList()
    {
        gameMenu.openHelpView();
        // The help view is opened with GameMenu.mode set to 0.
        GameMenu.mode = 0;
        beginPause();
        bringToFront(gameMenu);
        pointerVisible = false;
    }

    public static void openNoteEdit()
    {
        gameMenu.openSlotsView();
        beginPause();
        bringToFront(gameMenu);
        pointerVisible = false;
    }

    public static void resetStack()
    {
        // Discards every widget on the stack; widget state is kept only by the static fields that
        // refer to the widgets.
        screenStack = new Vector();
    }

    /**
     * cueEntries holds two elements per cue, so size()/2 is the number of cues. With 2 cues (4
     * elements), the first call moves cueIndex to 1 and keeps the cues, and the second call
     * reaches 2 and clears everything. A waiting cueScript is resumed on every call, even when
     * more cues remain.
     */
    public static void advanceCue()
    {
        if (++cueIndex >= cueEntries.size() / 2)
        {
            cueActive = false;
            cueIndex = 0;
            cueEntries.removeAllElements();
        }
        if (cueScript != null)
        {
            cueScript.setRunning(true);
            cueScript = null;
        }
    }

    /**
     * Captures the render flag and turns it off. The stateSaved guard makes nested pauses keep the
     * value captured by the first call.
     */
    public static void beginPause()
    {
        if (!stateSaved)
        {
            savedRenderState = BattleScene.bossCartoonPlaying;
            BattleScene.bossCartoonPlaying = false;
            stateSaved = true;
        }
    }

    /**
     * Restores the flag captured by beginPause, and does nothing if no pause is recorded.
     */
    public static void endPause()
    {
        if (stateSaved)
        {
            BattleScene.bossCartoonPlaying = savedRenderState;
            stateSaved = false;
        }
    }

    /**
     * Lets run start counting down autoDelayMsB while the splash is active.
     */
    public static void requestSuspend()
    {
        BeginMidlet.ready = true;
    }

    /**
     * Acts only when the splash is not already active. It clears cues and key flags and stops
     * music; with ready false, run's splash countdown waits for requestSuspend.
     */
    public static void resetGame()
    {
        if (!BeginMidlet.splashActive)
        {
            BeginMidlet.splashActive = true;
            BeginMidlet.ready = false;
            cueScript = null;
            cueIndex = 0;
            cueEntries.removeAllElements();
            Flags.flags = 0;
            if (musicPlayer != null)
            {
                musicPlayer.release();
                musicPending = false;
            }
        }
    }

    @Override
    public final void onPointerPressed(float eventX, float eventY, float canvasX, float canvasY, float scaleX, float scaleY)
    {
        if (BeginMidlet.splashActive)
        {
            BeginMidlet.splashActive = false;
            // Dismissing the splash restarts the last requested track and clears any keys held
            // during the splash.
            playMusic(musicName);
            if (musicPlayer.player != null)
            {
                musicPlayer.player.start();
            }
            Flags.flags = 0;
        }
        else if (cueActive)
        {
            tickAutoAdvance();
        }
        else
        {
            if (dialogActive)
            {
                // dialogButtons is still null until paint has drawn the dialog once, so a tap
                // before that selects nothing.
                if (dialogButtons != null && GameUtil.isOverlapMixed(eventX, eventY, dialogButtons[0].x,
                        dialogButtons[0].y, dialogButtons[0].width, dialogButtons[0].height))
                {
                    dialogChoice = 1;
                }
                else if (dialogButtons != null && GameUtil.isOverlapMixed(eventX, eventY, dialogButtons[1].x,
                        dialogButtons[1].y, dialogButtons[1].width, dialogButtons[1].height))
                {
                    dialogChoice = 2;
                }
            }
            if (touchTarget != null)
            {
                // The tap goes to the widget run updated last, and it does so only once until run
                // sets the field again.
                touchTarget.move(eventX, eventY);
                touchTarget = null;
            }
            // 剧情中点击右下角跳过
            if (scriptActive && GameUtil.isOverlapping(eventX, eventY, 2.0F, 2.0F,
                    screenWidth - 45, screenHeight - 25, 45.0F, 25.0F))
            {
                // Cell index 3 maps to key 48, the same bit the subtitle code in paint consumes to
                // skip.
                buttonIndex = 3;
                onKeyPressed(keyCodeFromIndex(buttonIndex));
                return;
            }

            // The tap is treated as a 2x2 box tested against 22x22 cells at
            // BattleScene.cellOffsets, and the first overlapping cell wins.
            for (int i = 0; i < BattleScene.cellOffsets.length; i++)
            {
                if (GameUtil.isOverlapping(eventX, eventY, 2.0F, 2.0F,
                        BattleScene.cellOffsets[i][0], BattleScene.cellOffsets[i][1], 22.0F, 22.0F))
                {
                    buttonIndex = (byte) i;
                    onKeyPressed(keyCodeFromIndex(buttonIndex));
                    return;
                }
            }

            if (pointerVisible)
            {
                // The canvas position is divided by the scale to get 320x240 units before
                // comparing with the pad centre. Directions 0..3 become key codes -1, -4, -2 and
                // -3, which are Flags indices 13, 16, 14 and 15.
                int direction = GameUtil.getDirection(canvasX / scaleX, canvasY / scaleY, pointerX, pointerY);
                if (direction != -1)
                {
                    if (direction == 0) pendingKey = -1;
                    else if (direction == 1) pendingKey = -4;
                    else if (direction == 2) pendingKey = -2;
                    else if (direction == 3) pendingKey = -3;
                    onKeyPressed(pendingKey);
                    return;
                }
                for (int i = 0; i < buttons.size(); i++)
                {
                    Rect2 button = (Rect2) buttons.elementAt(i);
                    // Buttons are tested in canvas space: the rectangle is scaled by scaleX and
                    // scaleY, and the tap is a 10x10 box.
                    if (GameUtil.isOverlapping(canvasX, canvasY, 10.0F, 10.0F,
                            button.x * scaleX, button.y * scaleY, button.width * scaleX, button.height * scaleY))
                    {
                        pendingKey = button.type;
                        onKeyPressed(button.type);
                        return;
                    }
                }
            }
            pendingKey = 0;
            buttonIndex = -1;
        }
    }

    @Override
    public final void onEvent(ScriptEngine script, String param)
    {
        if (param.equals("print"))
        {
            System.out.println("\u93cd\u56e9\ue137---   " + script.popString());
        }
        if (param.equals("say"))
        {
            if (GameUtil.sayEnabled)
            {
                sayScript = script;
                script.setRunning(false);
                // Values are popped in reverse: corner first, then speaker, then text. The message
                // shows only when GameUtil.sayEnabled is true, and the constructor always sets it to
                // true.
                int corner = script.popInt();
                int speaker = script.popInt();
                showMessage(script.popString(), speaker, corner, false);
            }
        }
        else if (param.equals("sayUp"))
        {
            if (GameUtil.sayEnabled)
            {
                sayScript = script;
                script.setRunning(false);
                int corner = script.popInt();
                int speaker = script.popInt();
                showMessage(script.popString(), speaker, corner, true);
            }
        }
        else if (param.equals("return"))
        {
            // Releases the map's static resources only when a map widget exists.
            if (mapScreen != null)
            {
                BattleScene.releaseResources();
            }
        }
        else if (param.equals("getModel"))
        {
            // Always answers 6.
            script.pushInt(6);
        }
        else if (param.equals("showMap"))
        {
            // Raises the map's zOrder, moves it to the top of the stack and restores the 80 ms
            // frame interval.
            mapScreen.zOrder = 10;
            bringToFront(mapScreen);
            frameIntervalMs = 80;
        }
        else if (param.equals("toSelect"))
        {
            // The script stays paused until the option list closes and onPointer receives
            // eventMessageId; the choice is then read back with "getSelect".
            sayScript = script;
            script.setRunning(false);
            showOptionMenu(script.popString());
            beginPause();
        }
        else if (param.equals("toSelectSay"))
        {
            // The options are popped before the message, so the script pushes the message first.
            // The message is laid out after the options, and mode 3 is set last.
            sayScript = script;
            script.setRunning(false);
            String options = script.popString();
            String message = script.popString();
            showOptionMenu(options);
            showMessage(message, -1, 0, false);
            TextMenu.mode = 3;
        }
        else if (param.equals("getSelect"))
        {
            script.pushInt(selectedOption);
        }
        else if (param.equals("toEffect"))
        {
            // Clearing busy hides the minimap while the effect runs. paint resumes effectScript
            // once TransitionEffect.done is set.
            effectScript = script;
            script.setRunning(false);
            int effect = script.popInt();
            BattleScene.busy = false;
            if (effectScreen == null)
            {
                effectScreen = new TransitionEffect();
            }
            effectScreen.setEffect(effect);
            beginPause();
        }
        else if (param.equals("clearScript"))
        {
            GameUtil.releaseScript(script);
        }
        else if (param.equals("initGame"))
        {
            // Resets counters, equipment, both 6-byte buffers, skills, the player, archives, bags,
            // positions, missions and the event store, in preparation for a new game.
            Hero.killCount = 0;
            Hero.captureCount = 0;
            GameMenu.equipments = null;
            BattleScene.dataBuffer = new byte[6];
            BattleScene.tileFlags = new byte[6];
            GameMenu.loadSkills();
            mapScreen.initPlayer(false);
            GameMenu.loadArchives();
            Item.resetBags();
            BattleScene.positionTable = null;
            BattleScene.missions.removeAllElements();
            GameStateStore.reset();
        }
        else if (param.equals("addSpriteLogo"))
        {
            // Pops the index, then the image name, then the sprite path, and centres the sprite 25
            // px below the middle of the screen. These logo events need logoScreen to exist
            // already, which "toLogo" ensures.
            int index = script.popInt();
            logoScreen.setIndex(index);
            String image = script.popString();
            PromptScreen.setContent(SpriteCache.getSprite(script.popString(), image),
                    instance.getScreenWidth() / 2, instance.getScreenHeight() / 2 + 25);
            script.setRunning(false);
            logoScript = script;
        }
        else if (param.equals("addImageLogo"))
        {
            // The anchor is popped before the image name and passed to PromptScreen.setImage
            // together with the screen centre.
            int index = script.popInt();
            logoScreen.setIndex(index);
            int anchor = script.popInt();
            PromptScreen.setImage(SpriteCache.getImageByName(script.popString()),
                    instance.getScreenWidth() / 2, instance.getScreenHeight() / 2, anchor);
            script.setRunning(false);
            logoScript = script;
        }
        else if (param.equals("addMusicLogo"))
        {
            int index = script.popInt();
            logoScreen.setIndex(index);
            PromptScreen.showMusicPrompt();
            script.setRunning(false);
            logoScript = script;
        }
        else if (param.equals("setLogoBgColor"))
        {
            // Channels are popped as blue, green, red, so the script pushes red first.
            int blue = script.popInt();
            int green = script.popInt();
            int red = script.popInt();
            logoScreen.setBackgroundColor(red, green, blue);
        }
        else if (param.equals("toLogo"))
        {
            // The logo screen is created once with eventLogoBeginId. Later calls only record the
            // script and move the screen to the top.
            logoScript = script;
            if (logoScreen == null)
            {
                logoScreen = new PromptScreen(screenWidth, screenHeight);
                logoScreen.setIndex(eventLogoBeginId);
                logoScreen.setListener(this);
            }
            bringToFront(logoScreen);
        }
        else if (param.equals("toMenu"))
        {
            // Clearing menuScreen makes showMainMenu build and register a new MenuScreen with the
            // popped script name.
            menuScreen = null;
            MenuScreen.scriptName = script.popString();
            showMainMenu();
        }
        else if (param.equals("loadMusic"))
        {
            playMusic(script.popString());
        }
        else if (param.equals("stopMusic"))
        {
            if (musicPlayer != null)
            {
                musicPlayer.release();
                musicPending = false;
            }
        }
        else if (param.equals("gameExit"))
        {
            BeginMidlet.getActiveMidlet().exit();
        }
        else if (param.equals("toCue"))
        {
            // Pops keepRunning, the second delay, the first delay and the text, so the script
            // pushes them in the reverse order. When keepRunning is false, the script waits until
            // advanceCue resumes it.
            boolean keepRunning = script.popBoolean();
            int delayB = script.popInt();
            int delay = script.popInt();
            showCueMessage(script.popString(), delay, delayB);
            if (!keepRunning)
            {
                script.setRunning(false);
                cueScript = script;
            }
        }
        else if (param.equals("removeProp"))
        {
            // removeItem is called count times; a count of zero or less removes nothing.
            int count = script.popInt();
            int code = script.popInt();
            int kind = script.popInt();
            for (int i = 0; i < count; i++)
            {
                Item.removeItem(kind, code);
            }
        }
        else if (param.equals("addMoney"))
        {
            Item.addMoney(script.popInt());
        }
        else if (param.equals("minusMoney"))
        {
            // Adds the negated amount, so spending goes through the same path as earning.
            Item.addMoney(-script.popInt());
        }
        else if (param.equals("getMoney"))
        {
            script.pushInt(Item.money);
        }
        else if (param.equals("bagIsFull"))
        {
            script.pushBoolean(Item.isBackpackFull());
        }
        else if (param.equals("getPropSurplus"))
        {
            script.pushInt(Item.countEmptySlots());
        }
        else if (param.equals("getPropNum"))
        {
            // The code is popped before the kind, so the script pushes the kind first.
            int code = script.popInt();
            script.pushInt(Item.countItems(script.popInt(), code));
        }
        else if (param.equals("randomNum"))
        {
            // The upper bound is popped before the lower bound.
            int max = script.popInt();
            script.pushInt(GameUtil.randomRange(script.popInt(), max));
        }
        else if (param.equals("toBuyMenu"))
        {
            // Pops keepRunning, the end index, the start index and one more int that is discarded,
            // then opens the purchase range with a count of 0. A paused script resumes when the
            // note screen closes with x == 8.
            boolean keepRunning = script.popBoolean();
            int endIndex = script.popInt();
            int startIndex = script.popInt();
            script.popInt();
            pushNoteScreen(startIndex, endIndex, 0);
            if (keepRunning)
            {
                buyScript = null;
            }
            else
            {
                buyScript = script;
                script.setRunning(false);
            }
        }
        else if (param.equals("toDepotMenu"))
        {
            // A paused script resumes when the note screen closes with x == 80. When the script
            // keeps running, GameMenu.needsRefresh is set instead.
            boolean keepRunning = script.popBoolean();
            gameMenu.openSlotsView();
            bringToFront(gameMenu);
            if (!keepRunning)
            {
                depotScript = script;
                script.setRunning(false);
            }
            else
            {
                depotScript = null;
                GameMenu.needsRefresh = true;
            }
        }
        else if (param.equals("toNoteMenu"))
        {
            // Skipped while the menu is already on the stack, so a repeated call does not reset
            // the open menu.
            if (!screenStack.contains(gameMenu))
            {
                gameMenu.openStrengthMode();
                bringToFront(gameMenu);
                beginPause();
            }
        }
        else if (param.equals("toNoteDraw"))
        {
            if (!screenStack.contains(gameMenu))
            {
                GameMenu.paused = false;
                bringToFront(gameMenu);
            }
        }
        else if (param.equals("isHaveEquip"))
        {
            // Scans the equipped slots for one with the popped position and tier. Exactly one
            // boolean is pushed, and the early return leaves onEvent right after a match.
            int tier = script.popInt();
            int position = script.popInt();
            for (int i = 0; i < Item.equipped.length; i++)
            {
                if (Item.equipped[i] != null && Item.equipped[i].position == position && Item.equipped[i].tier == tier)
                {
                    script.pushBoolean(true);
                    return;
                }
            }
            script.pushBoolean(false);
        }
        else if (param.equals("setStart"))
        {
            // Lines are popped last-first, so scriptLines keeps the order they were pushed in; the
            // image name and sprite path come next. The sequence starts at step 1 and ends when
            // the sprite's animation index reaches 4.
            int count = script.popInt();
            scriptLines = new String[count];
            for (int i = count - 1; i >= 0; i--)
            {
                scriptLines[i] = script.popString();
            }
            String image = script.popString();
            scriptSprite = SpriteCache.getSprite(script.popString(), image);
            lastLineIndex = 4;
            lineIndex = 1;
            layoutSubtitles(lineIndex, scriptLines[lineIndex]);
            scriptActive = true;
            scriptLocked = false;
            scriptResume = script;
            script.setRunning(false);
        }
        else if (param.equals("subtitles"))
        {
            // With lineIndex 0 no picture is drawn, and subtitleOnly ends the sequence as soon as
            // the text scrolls out.
            scriptLines = new String[1];
            scriptLines[0] = script.popString();
            lineIndex = 0;
            layoutSubtitles(0, scriptLines[0]);
            scriptActive = true;
            scriptLocked = false;
            subtitleOnly = true;
            scriptResume = script;
            script.setRunning(false);
        }
        else if (param.equals("setOver"))
        {
            // The sprite starts at sequence 6, and its last sequence marks the end. scriptLocked
            // makes this sequence impossible to skip.
            int count = script.popInt();
            scriptLines = new String[count];
            for (int i = count - 1; i >= 0; i--)
            {
                scriptLines[i] = script.popString();
            }
            String image = script.popString();
            (scriptSprite = SpriteCache.getSprite(script.popString(), image)).setSequence(6);
            lastLineIndex = (byte) (scriptSprite.getSequenceCount() - 1);
            scriptLocked = true;
            lineIndex = 1;
            layoutSubtitles(lineIndex, scriptLines[lineIndex]);
            scriptActive = true;
            scriptResume = script;
            script.setRunning(false);
        }
        else if (param.equals("setMoneyMultiple"))
        {
            // Multiples are stored as bytes, so values above 127 wrap around; each setter saves
            // the purchase record right away.
            Item.moneyMultiple = (byte) script.popInt();
            BattleScene.saveBuyRecord();
        }
        else if (param.equals("setExpMultiple"))
        {
            Item.expMultiple = (byte) script.popInt();
            BattleScene.saveBuyRecord();
        }
        else if (param.equals("getMoneyMultiple"))
        {
            script.pushInt(Item.moneyMultiple);
        }
        else if (param.equals("getExpMultiple"))
        {
            script.pushInt(Item.expMultiple);
        }
        else if (param.equals("setDropMultiple"))
        {
            Item.dropMultiple = (byte) script.popInt();
            BattleScene.saveBuyRecord();
        }
        else if (param.equals("getDropMultiple"))
        {
            script.pushInt(Item.dropMultiple);
        }
        else if (param.equals("getMoneyMax"))
        {
            script.pushInt(Item.maxGold);
        }
        else if (param.equals("getMinMoney"))
        {
            script.pushInt(Item.sellCount);
        }
        else if (param.equals("getNum"))
        {
            // Always answers 99999.
            script.pushInt(99999);
        }
        else if (param.equals("resetSkill"))
        {
            gameMenu.releaseResources();
        }
        else if (param.equals("setDelMission"))
        {
            GameMenu.canDelete = script.popBoolean();
        }
    }

    @Override
    protected final void paint(Graphics g)
    {
        g.setFont(font);
        for (int i = screenStack.size() - 1; i >= 0; i--)
        {
            Widget screen = (Widget) screenStack.elementAt(i);
            if (screen.visible)
            {
                screen.render(g);
            }
        }

        if (cueActive && cueEntries.size() > 0)
        {
            // The height stored as a string by showCueMessage sits at the odd position after its
            // text; 10 px of padding is added around it.
            int backgroundHeight = Integer.parseInt((String) cueEntries.elementAt(cueIndex * 2 + 1));
            drawTiledBackground(cueX, cueY, cueWidth, backgroundHeight + 10);
            GameMenu.drawTiledImage(70, cueX, cueY, cueWidth, backgroundHeight + 10, -1);
            GameUtil.drawTextAt((String) cueEntries.elementAt(cueIndex * 2), screenWidth / 2, cueY + 5, 170, 2, textColor, 2010);
        }

        // 自定义对话框显示
        if (dialogActive)
        {
            // Adds 10 px of padding plus a line for the button row to the text height. For two
            // lines with fontLineHeight 16, this gives 34 + 10 + 16 + 4 = 64.
            int boxHeight = dialogHeight + 10 + fontLineHeight + 4;
            drawTiledBackground(cueX - 2, cueY, cueWidth + 4, boxHeight);
            GameMenu.drawTiledImage(70, cueX - 2, cueY, cueWidth + 4, boxHeight, -1);
            GameUtil.drawTextAt(dialogText, screenWidth / 2, cueY + 5, 170, 2, 16776396, 2010);

            // The two 25x25 hit boxes sit in the bottom corners of the box as drawn the first
            // time, and stay fixed until clearDialog sets them back to null.
            if (dialogButtons == null)
            {
                dialogButtons = new Rect2[2];
                dialogButtons[0] = new Rect2(cueX + 5, cueY + boxHeight - 25, 25, 25, 0);
                dialogButtons[1] = new Rect2(cueX + cueWidth - 25, cueY + boxHeight - 25, 25, 25, 1);
            }

            // 绘制按钮文本
            SpriteCache.addText("确定", cueX + 5, cueY + boxHeight - 3, 4, 16776396, 2010);
            SpriteCache.addText("取消", cueX + cueWidth - 5, cueY + boxHeight - 3, 5, 16776396, 2010);
        }

        // Subtitle sequence: each frame it checks for a skip, scrolls the text up one pixel, moves
        // to the next step when the text has left its band, and either finishes or draws the
        // backdrop, picture and fading lines.
        if (scriptActive)
        {
            boolean finished = false;
            // Bit 1 corresponds to Flags.values[1], key code 48. A tap in the skip corner also
            // presses 48, so the tap and the physical key skip the same way. When scriptLocked is
            // set, both are ignored.
            if (!scriptLocked && Flags.consume(2))
            {
                finished = true;
            }
            // One pixel per frame, so at the 80 ms interval the text moves about 12 px per second.
            this.scrollY--;
            // 当前段字幕已滚出显示区域
            if (subtitleLines.size() * fontLineHeight + this.scrollY < subtitleTop + fontLineHeight)
            {
                // With 3 lines of height 16 and top 20, the test becomes 48 + scrollY < 36, which
                // first holds at scrollY -13, after 233 frames starting from 220.
                if (subtitleOnly)
                {
                    finished = true;
                }
                else if (scriptSprite.getAnimIndex() == lastLineIndex)
                {
                    finished = true;
                }
                else
                {
                    // Moving the top far above the screen keeps the scroll-out test false. Nothing
                    // advances again until the sprite finishes an odd sequence below and
                    // layoutSubtitles resets the top and the scroll position.
                    subtitleTop = -1000;
                    lineIndex++;
                    if (lineIndex != 1)
                    {
                        scriptSprite.setSequence(scriptSprite.getAnimIndex() + 1);
                    }
                    else
                    {
                        layoutSubtitles(lineIndex, scriptLines[lineIndex]);
                    }
                }
            }
            if (finished)
            {
                // Finishing resumes the waiting script and clears all sequence state, so the next
                // event starts from nothing.
                if (scriptResume != null)
                {
                    scriptResume.setRunning(true);
                    scriptResume = null;
                }
                scriptActive = false;
                subtitleOnly = false;
                scriptSprite = null;
                subtitleLines.removeAllElements();
            }
            else
            {
                // A full-screen fill with color 0 on layer 2000 sits behind the picture and text,
                // which are drawn on layer 2001.
                SpriteCache.addPrimitive(0, 0, screenWidth, screenHeight, true, 0, 0, 2000);
                if (lineIndex > 0 && scriptSprite != null)
                {
                    SpriteCache.addPrimitive(screenWidth / 2, screenHeight / 2 - 95, 160, 95, true, 2, 14007390, 2001);
                    scriptSprite.update();
                    scriptSprite.drawAt(screenWidth / 2, screenHeight / 2 + 15, 2001);
                    // Odd sequences are played once; on their last frame the sprite moves to the
                    // next sequence and the current step's text is laid out and scrolled from the
                    // bottom again.
                    if (scriptSprite.getAnimIndex() % 2 == 1 && scriptSprite.isLastFrame())
                    {
                        scriptSprite.setSequence(scriptSprite.getAnimIndex() + 1);
                        layoutSubtitles(lineIndex, scriptLines[lineIndex]);
                    }
                }
                int lineCount = subtitleLines.size();
                int fadeLimit = subtitleTop + fontLineHeight * 2;
                for (int i = lineCount - 1; i >= 0; i--)
                {
                    String line = (String) subtitleLines.elementAt(i);
                    int lineY = (fontLineHeight + 1) * i + this.scrollY;
                    // 靠近顶部的行逐渐变暗
                    int color = lineY <= fadeLimit ? 16777215 - 1118481 * Math.min((fadeLimit - lineY) / 3, 15) : 16777215;
                    SpriteCache.addTextStyled(line, screenWidth / 2, lineY, 0, subtitleTop, screenWidth, scrollEnd, 2, color, 2001);
                }
                if (!scriptLocked)
                {
                    SpriteCache.addText("点此跳过", screenWidth - 2, screenHeight - 2, 5, 16777215, 2001);
                }
            }
        }

        // Flushes everything queued so far. The message box, effect, minimap and pad are drawn
        // directly afterwards and therefore appear above it.
        SpriteCache.renderQueue(g);
        if (TextMenu.boxOpen)
        {
            messageBox.render(g);
        }
        // The effect runs only while the map is in state 1 and the effect is not paused. When it
        // is done the script resumes; a reversed effect also turns busy back on, drops the effect
        // and restores the saved render flag.
        if (effectScreen != null && !TransitionEffect.paused && mapScreen.state == 1)
        {
            effectScreen.update();
            effectScreen.draw(g);
            if (TransitionEffect.done)
            {
                if (effectScript != null)
                {
                    effectScript.setRunning(true);
                    effectScript = null;
                }
                if (effectScreen.reversed)
                {
                    BattleScene.busy = true;
                    effectScreen = null;
                    if (stateSaved)
                    {
                        BattleScene.bossCartoonPlaying = savedRenderState;
                        stateSaved = false;
                    }
                }
            }
        }
        // The minimap is drawn only while the map is busy, in state 1, and not covered by the note
        // menu.
        if (BattleScene.busy && mapScreen.state == 1 && !screenStack.contains(gameMenu))
        {
            mapScreen.paintMinimap(g);
        }

        if (pointerVisible)
        {
            if (pointerSprite == null)
            {
                pointerSprite = SpriteCache.getSprite("/pointKey.sprite", "/pointKey.png");
            }
            if (scrollBar == null)
            {
                scrollBar = SpriteCache.cloneSprite(pointerSprite);
            }
            // Pad frame 0 is idle and frames 1 to 4 highlight the direction in pendingKey. The
            // button uses frame 5 when idle and 6 while -5 is held. Both are drawn at fixed
            // positions.
            int sequence = 0;
            int buttonSequence = 5;
            switch (pendingKey)
            {
                case -5:
                    buttonSequence = 6;
                    break;
                case -4:
                    sequence = 4;
                    break;
                case -3:
                    sequence = 3;
                    break;
                case -2:
                    sequence = 2;
                    break;
                case -1:
                    sequence = 1;
                    break;
                default:
                    break;
            }
            pointerSprite.setSequence(sequence);
            pointerSprite.draw(g, 52, 130);
            scrollBar.setSequence(buttonSequence);
            scrollBar.draw(g, 294, 130);
        }
    }

    /**
     * Starts the loop thread once; later calls do nothing while gameThread is set.
     */
    public final void startThread()
    {
        if (gameThread == null)
        {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    @Override
    public final void onKeyPressed(int keyCode)
    {
        // While keysEnabled is false, presses leave the flags untouched.
        if (keysEnabled)
        {
            Flags.flags = 0;
            // Each key code in Flags.values maps to the bit at its index. A press clears all flags
            // and sets just that key's bit. Index 0 (code 0) is never matched, so code 0 leaves
            // flags at 0.
            for (int i = Flags.values.length - 1; i > 0; i--)
            {
                if (Flags.values[i] == keyCode)
                {
                    Flags.flags = 1 << i | Flags.flags;
                    return;
                }
            }
        }
    }

    @Override
    public final void onPointer(int id, int x, int y)
    {
        if (id == eventLogoBeginId)
        {
            // The begin callback resumes logoScript but keeps it, so the script is still resumed
            // later when the logo ends.
            if (logoScript != null)
            {
                logoScript.setRunning(true);
            }
        }
        else if (id == eventLogoEndId)
        {
            // Ending the logo resumes the script and removes the screen. It then drops the static
            // images and resets sprite frames so that a later "toLogo" builds everything again.
            if (logoScript != null)
            {
                logoScript.setRunning(true);
                logoScript = null;
            }
            screenStack.removeElement(logoScreen);
            PromptScreen.img = null;
            PromptScreen.aniContent = null;
            logoScreen = null;
            SpriteCache.resetFrames();
        }
        else if (id == eventMenuId)
        {
            gameMenu.loadSprites();
            // A result of 0 takes the menu off the stack after sprites for the game menu are
            // loaded.
            if (x == 0)
            {
                screenStack.removeElement(menuScreen);
            }
        }
        else if (id == eventMessageId)
        {
            // sayScript is resumed on every close but is not cleared. x == 1 means a speaker
            // message closed; any other x means an option list closed, with y the chosen index.
            if (sayScript != null)
            {
                sayScript.setRunning(true);
            }
            if (x == 1)
            {
                if (hasSelection)
                {
                    // Speaker 0 is the player, and other speakers are looked up in
                    // BattleScene.npcs and may be absent.
                    if (selectedIndex == 0)
                    {
                        RouteNpc player = BattleScene.player;
                        player.effectSprite = null;
                        if (player.effectSprite != null)
                        {
                            player.effectSprite.setSequence(player.effectSprite.getSequenceCount() - 1);
                        }
                    }
                    else
                    {
                        RouteNpc actor = (RouteNpc) BattleScene.findUnitInList(selectedIndex, BattleScene.npcs);
                        if (actor != null)
                        {
                            actor.effectSprite = null;
                            if (actor.effectSprite != null)
                            {
                                actor.effectSprite.setSequence(actor.effectSprite.getSequenceCount() - 1);
                            }
                        }
                    }
                    hasSelection = false;
                }
            }
            else
            {
                // Stored for "getSelect"; if TextMenu.enabled is set, it is turned off and
                // Hero.selecting is turned on.
                selectedOption = (short) y;
                if (TextMenu.enabled)
                {
                    TextMenu.enabled = false;
                    Hero.selecting = true;
                }
            }
            // Closing either kind of box restores the render flag saved by showMessage or
            // "toSelect", then resets TextMenu's static state.
            messageBox.textItemRect = null;
            if (stateSaved)
            {
                BattleScene.bossCartoonPlaying = savedRenderState;
                stateSaved = false;
            }
            TextMenu.reset();
        }
        else if (id == eventCueId)
        {
            // Resumes effectScript without clearing it; paint clears it when the effect finishes.
            if (effectScript != null)
            {
                effectScript.setRunning(true);
            }
        }
        else if (id == eventNoteId)
        {
            // The note menu always leaves the stack. x == 1 optionally saves the slot, uploads the
            // player's power as score and returns to the main menu. x == 8 and x == 80 resume the
            // buy or depot script and show the pad again.
            screenStack.removeElement(gameMenu);
            gameMenu.clearButtons();
            if (x == 1)
            {
                if (GameMenu.autoScroll)
                {
                    BattleScene.saveRecord(BattleScene.saveSlot);
                }
                // 上传积分到服务器
                WebNetInterface.UpdateScore(0, BattleScene.player.calcPower(), "上传积分成功");
                showMainMenu();
            }
            else if (x == 8)
            {
                if (buyScript != null)
                {
                    buyScript.setRunning(true);
                    buyScript = null;
                }
                pointerVisible = true;
            }
            else if (x == 80)
            {
                if (depotScript != null)
                {
                    depotScript.setRunning(true);
                    depotScript = null;
                }
                pointerVisible = true;
            }
            // Every close restores the render flag captured when the menu was opened.
            if (stateSaved)
            {
                BattleScene.bossCartoonPlaying = savedRenderState;
                stateSaved = false;
            }
        }
    }

    @Override
    public final void onKeyReleased(int keyCode)
    {
        // Sets bit 0 as a release marker and then clears the key's own bit. For example, pressing
        // 49 leaves flags at 4, and releasing it leaves flags at 1.
        if (keysEnabled)
        {
            Flags.flags |= 1;
            for (int i = Flags.values.length - 1; i > 0; i--)
            {
                if (Flags.values[i] == keyCode)
                {
                    Flags.flags = ~(1 << i) & Flags.flags;
                    return;
                }
            }
        }
    }

    @Override
    public final void onPointerReleased()
    {
        // Both the cell key and the pad key are released, since either kind of tap may have
        // pressed one. When no cell was hit, buttonIndex -1 maps to code 0, which only sets bit 0.
        onKeyReleased(keyCodeFromIndex(buttonIndex));
        onKeyReleased(pendingKey);
        pendingKey = 0;
    }

    public final void showMainMenu()
    {
        pointerVisible = false;
        if (menuScreen == null)
        {
            menuScreen = new MenuScreen(screenWidth, screenHeight);
            menuScreen.setIndex(eventMenuId);
            menuScreen.setListener(this);
            scriptCache.registerHandler(menuScreen, "menu");
        }
        BattleScene.busy = false;
        playMusic("/music/menu.mid");
        menuScreen.loadMainMenu();
        screenStack = new Vector();
        bringToFront(menuScreen);
    }

    @Override
    public final void run()
    {
        while (true)
        {
            long startTime = System.currentTimeMillis();
            // Pending music waits while volume is 0 and starts on the first frame after a non-zero
            // level is set.
            if (musicPending && volume != 0)
            {
                musicPlayer.play(musicName);
                byte applied = (byte) (musicPlayer.volumePercent = volume);
                if (musicPlayer.player != null)
                {
                    musicPlayer.audioManager.setStreamVolume(3, musicPlayer.maxVolume * applied / 100, 0);
                }
                if (musicPlayer.player != null)
                {
                    musicPlayer.player.start();
                }
                musicPending = false;
            }
            if (BeginMidlet.splashActive)
            {
                // After requestSuspend, the countdown drops by one each frame. Starting from 10,
                // it goes below zero after 11 frames, about 880 ms. Dismissal also needs
                // Flags.reset() to return true.
                if (BeginMidlet.ready)
                {
                    autoDelayMsB--;
                }
                if (autoDelayMsB < 0 && Flags.reset())
                {
                    BeginMidlet.splashActive = false;
                    playMusic(musicName);
                    if (musicPlayer.player != null)
                    {
                        musicPlayer.player.start();
                    }
                    advanceCue();
                    Flags.flags = 0;
                }
            }
            else
            {
                // Scripts update every frame outside the splash, even while a cue is shown.
                ScriptCache.updateInstances();
                if (cueActive)
                {
                    tickAutoAdvanceWithKey();
                }
                else if (!BattleScene.flashing)
                {
                    // Widgets are updated only after any transition effect is done, so input is
                    // held back during a transition.
                    if (TransitionEffect.done)
                    {
                        for (int i = screenStack.size() - 1; i >= 0; i--)
                        {
                            Widget screen = (Widget) screenStack.elementAt(i);
                            if (screen.active)
                            {
                                // Each active widget in state 1 is released, whatever its position
                                // in the stack.
                                switch (screen.state)
                                {
                                    case 1:
                                        screen.release();
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // 只有最上层界面接收输入更新
                            if (!interactionLocked && i == 0 && screen.focusable && !TextMenu.boxOpen)
                            {
                                screen.update();
                                // The top widget becomes the target of the next tap, which
                                // onPointerPressed forwards with move.
                                touchTarget = screen;
                            }
                        }
                    }
                    // An open message box takes all input; the stack top was already skipped above
                    // because boxOpen is checked there.
                    if (TextMenu.boxOpen)
                    {
                        messageBox.release();
                        messageBox.update();
                        touchTarget = messageBox;
                    }
                }
            }
            // Asks for a repaint from this thread; paint then runs with the state this frame left
            // behind.
            postInvalidate();
            // Sleeps out the rest of the interval, keeping a 2 ms margin. For example, 30 ms of
            // work gives 80 - 30 - 2 = 48 ms of sleep; work of 78 ms or more gives no sleep.
            if ((frameTime = System.currentTimeMillis() - startTime) < frameIntervalMs)
            {
                try
                {
                    if ((sleepTime = frameIntervalMs - frameTime - 2L) < 0L)
                    {
                        sleepTime = 0L;
                    }
                    Thread.sleep(sleepTime);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            // A pending script is cleared first. When an exit is also requested, the original
            // stream volume is restored and the player released before the app exits, and continue
            // skips the second exit check.
            if (BeginMidlet.scriptPending)
            {
                if (BeginMidlet.exitRequested)
                {
                    try
                    {
                        Thread.yield();
                    }
                    catch (Exception ignored)
                    {
                    }
                }
                BeginMidlet.clearPendingScript();
                if (BeginMidlet.exitRequested)
                {
                    if (musicPlayer != null)
                    {
                        // Putting the original volume back before release returns the stream to
                        // its level from before this player changed it.
                        musicPlayer.audioManager.setStreamVolume(3, musicPlayer.originalVolume, 0);
                    }
                    if (musicPlayer != null)
                    {
                        musicPlayer.release();
                        musicPending = false;
                    }
                    BeginMidlet.exitApp();
                }
                continue;
            }
            if (BeginMidlet.exitRequested)
            {
                // The exit path without a pending script does the same volume restore and release,
                // and yields once before exiting.
                if (musicPlayer != null)
                {
                    musicPlayer.audioManager.setStreamVolume(3, musicPlayer.originalVolume, 0);
                }
                if (musicPlayer != null)
                {
                    musicPlayer.release();
                    musicPending = false;
                }
                try
                {
                    Thread.yield();
                }
                catch (Exception ignored)
                {
                }
                BeginMidlet.exitApp();
            }
        }
    }
}
