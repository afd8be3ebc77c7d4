package game.battle;

import app.item.Hero;
import item.Item;
import app.item.Rect2;
import app.item.SkillEffect;
import app.item.SkillInfo;
import app.net.ScriptEngine;
import app.net.ScriptListener;
import com.basic.ConfigData;
import com.basic.Widget;
import com.tencent.webnet.WebNetInterface;
import java.util.Vector;

public final class GameMenu extends Widget implements ScriptListener, Runnable {
    public static boolean autoScroll = true;
    public static boolean canDelete = true;
    public static boolean achievementsEnabled = false;
    public static Rect2[] hitBoxes;
    static short panelWidth;
    static short panelHeight;
    private static com.basic.GameScreen resourceLoader;
    private static long startTime;
    private static Rect2[] hotspots;
    private static short[] itemData;
    private static byte[] itemTypes;
    private static int[] itemIndices;
    private static String message;
    private static com.basic.Sprite handSprite;
    private static byte[] actionCodes;
    private static ScriptEngine activeDialog;
    private static byte actionType;
    private static Thread sendThread;
    private static boolean awaitingChoice;
    public static boolean enabled = true;
    public static ScriptEngine smsScript;
    public static boolean active2 = false;
    public static boolean paused;
    public static String[][] labels;
    public static int archiveCount;
    public static byte mode;
    public static short messageTimer;
    public static byte selectedIndex;
    public static int[] originPos = new int[2];
    public static int[] clickPos = new int[2];
    public static boolean confirmed;
    public static boolean billingPending;
    public static SkillInfo[] equipments;
    public static boolean needsRefresh;
    public static String[][] helpTexts;
    private static boolean idle = true;
    private static byte pendingAction = -1;
    private static byte currentCode = 0;
    private static byte nextAction = 0;
    private static byte nextSubState = 0;
    public static byte pending = -1;
    private byte focusCursor;
    private ListWidget prevButton;
    private ListWidget nextButton;
    private ListWidget okButton;
    private Item numberFont;
    private ScriptEngine overlay;
    private int[] listIndexA;
    private int[] allIds;
    private int[] buyIds;
    private int[] listIndexD;
    Item[] inventoryItems;
    private boolean interactive;
    private boolean busy;
    private Rect2[] buttonAreas;
    private String[] noteTexts;
    private Item currentSlot;
    private Rect2 confirmArea;
    private Rect2 cancelArea;
    private int gemCount;
    private int confirmX;
    private int confirmY;
    private int closeX;
    private int closeY;
    private ListWidget[] bagCells;
    private ListWidget[] learnCells;
    private int bonus;
    private String[][] leftLabels;
    private String[][] rightLabels;
    private SkillEffect descriptionBuilder;
    private ListWidget[] dialogButtons;
    private ListWidget selectList;
    private ListWidget backButton;
    private com.basic.Sprite buttonBar;
    private int focusIndex;
    private javax.microedition.graphics.Image backdrop;
    private com.basic.Sprite arrowSprite;
    private Hero player;
    private com.basic.Sprite playerView;
    public byte type;
    private byte slot0;
    private byte slot1;
    private byte slot2;
    private byte slot3;
    private byte slot4;
    private byte slot5;
    private byte slot6;
    private byte slot7;
    private byte[] drawOrder;
    private byte[] altDrawOrder;
    ListWidget[] tabs;
    ConfigData cursorInfo;
    ListWidget cursorCell;
    ConfigData detailDialog;
    public short offsetX;
    public short offsetY;
    private boolean busy2;
    private int enhanceStage;
    private int[] selections;
    private Vector itemList;
    private String noteSuffix;
    private String currentText;
    private boolean hasTitle;
    private boolean hasSubtitle;
    private boolean ready;
    private byte noteMoney;
    private byte targetAlpha;
    private byte lastAlpha;
    private boolean scrolling;
    private String phone;
    private String message2;

    public GameMenu(int width, int height, com.basic.GameScreen resourceLoader) {
        super(width, height);
        this.slot0 = 0;
        this.slot1 = 1;
        this.slot2 = 2;
        this.slot3 = 3;
        this.slot4 = 4;
        this.slot5 = 5;
        this.slot6 = 6;
        this.slot7 = 7;
        this.learnCells = new ListWidget[3];
        this.dialogButtons = new ListWidget[2];
        this.drawOrder = new byte[]{0, 1, 2, 3, 4, 5, 6, 7};
        // altDrawOrder differs from drawOrder only in moving entry 4 ahead of entries 2 and 3.
        this.altDrawOrder = new byte[]{0, 1, 4, 2, 3, 5, 6, 7};
        this.tabs = new ListWidget[8];
        this.busy2 = false;
        this.enhanceStage = 0;
        this.selections = new int[10];
        this.itemList = new Vector();
        this.noteSuffix = "";
        this.currentText = "";
        this.hasTitle = false;
        this.hasSubtitle = false;
        this.ready = false;
        // resourceLoader is static, so every instance shares the loader of the last one
        // constructed.
        GameMenu.resourceLoader = resourceLoader;
    }

    // Eases the hand cursor toward its target position, then draws it.
    public static void drawHand() {
        // When not idle, nothing is drawn and enabled is left unchanged.
        if (!GameMenu.idle) {
            return;
        }
        // While billing is pending or a cue is active, the hand is hidden and enabled is set back
        // to true instead.
        if (!GameMenu.billingPending && !com.basic.GameScreen.cueActive) {
            // Each frame moves half the remaining distance on each axis while that half exceeds 2
            // pixels, then jumps the rest, so the cursor always lands exactly on clickPos.
            // Example: a gap of 20 moves 10, then 5, then the last 5.
            if (GameMenu.originPos[0] != GameMenu.clickPos[0] || GameMenu.originPos[1] != GameMenu.clickPos[1]) {
                int absX = Math.abs(GameMenu.clickPos[0] - GameMenu.originPos[0]);
                int absY = Math.abs(GameMenu.clickPos[1] - GameMenu.originPos[1]);
                final int halfX = absX / 2;
                final int halfY = absY / 2;
                if (halfX > 2) {
                    absX = halfX;
                }
                if (halfY > 2) {
                    absY = halfY;
                }
                final int stepX = (GameMenu.clickPos[0] - GameMenu.originPos[0] > 0) ? absX : (-absX);
                final int stepY = (GameMenu.clickPos[1] - GameMenu.originPos[1] > 0) ? absY : (-absY);
                final int[] originPos = GameMenu.originPos;
                final int n = 0;
                originPos[n] += stepX;
                final int[] originPos2 = GameMenu.originPos;
                final int n2 = 1;
                originPos2[n2] += stepY;
            }
            // The sprite is loaded on first use and reused after that.
            if (GameMenu.handSprite == null) {
                GameMenu.handSprite = com.basic.SpriteCache.loadSprite("/ui/hand.sprite", "/ui/hand.png");
            }
            GameMenu.handSprite.drawFrame(null, GameMenu.originPos[0], GameMenu.originPos[1], 2110);
            GameMenu.handSprite.update();
            return;
        }

        GameMenu.enabled = true;
    }

    /**
     * n is 1-based: row n-1 is flagged and its column-4 points are added, with no message shown.
     */
    public static void unlockAchievement(final int n) {
        GameMenu.labels[n - 1][5] = "1";
        GameMenu.archiveCount += Integer.parseInt(GameMenu.labels[n - 1][4]);
        if (n <= 30) {
            WebNetInterface.UpdateAchievement(n, "");
        }
    }

    /**
     * In each labels row, column 2 must equal n and n2 must reach column 3 to unlock. Column 4
     * holds the points and column 5 holds "0" or "1". These columns must parse as int, or parseInt
     * throws NumberFormatException.
     */
    public static void checkAchievements(final int n, final int n2) {
        if (GameMenu.labels == null || GameMenu.achievementsEnabled != true) {
            return;
        }
        // One call can unlock several rows, and rows already flagged "1" are skipped.
        for (int i = 0; i < GameMenu.labels.length; ++i) {
            if (Integer.parseInt(GameMenu.labels[i][5]) == 0 && n == Integer.parseInt(GameMenu.labels[i][2]) && n2 >= Integer.parseInt(GameMenu.labels[i][3])) {
                GameMenu.labels[i][5] = "1";
                GameMenu.archiveCount += Integer.parseInt(GameMenu.labels[i][4]);
                // Only the first 30 rows are reported to WebNetInterface, matching the n <= 30
                // check in unlockAchievement, whose n is this index plus one.
                if (i < 30) {
                    WebNetInterface.UpdateAchievement(i + 1, "");
                }
                com.basic.GameScreen.showMessage(GameMenu.labels[i][0] + "已达成", 2000, 500);
            }
        }
    }

    public static void drawChoiceList(int screenHeight2, final int n, final int n2) {
        if (GameMenu.active2 == true) {
            // Each row takes 20 pixels, 18 tall plus a 2-pixel gap, and the panel adds 12 of
            // padding, so 3 rows give 72. The panel is centred horizontally, since the subtraction
            // binds before the shift. A screenHeight2 of -1 centres it vertically too.
            final int n3 = GameMenu.itemIndices.length * 20 + 12;
            final int n4 = com.basic.GameScreen.screenWidth - n >> 1;
            if (screenHeight2 == -1) {
                screenHeight2 = com.basic.GameScreen.screenHeight - n3 >> 1;
            }
            drawBorderedPanel(n4, screenHeight2, n, n3, 16777215, 13290409, (byte)3, n2);
            drawBorderedPanel(n4 + 2, screenHeight2 + 2, n - 4, n3 - 4, 16711637, 16711637, (byte)1, n2);
            // Hotspots are created once, sized and placed from the first draw, and keep that
            // geometry until hotspots is set back to null.
            if (GameMenu.hotspots == null) {
                GameMenu.hotspots = new Rect2[GameMenu.itemIndices.length];
            }
            for (int i = 0; i < GameMenu.itemIndices.length; ++i) {
                if (GameMenu.hotspots[i] == null) {
                    GameMenu.hotspots[i] = new Rect2(n4 + 6, screenHeight2 + 7, n - 12, 18, i);
                }
                drawBorderedPanel(n4 + 6, screenHeight2 + 7, n - 12, 18, (GameMenu.selectedIndex != i) ? 13600053 : 16759363, (GameMenu.selectedIndex != i) ? 13600053 : 16759363, (byte)2, n2);
                // Column 0 of the image is used for the selected row and column 1 for the others;
                // itemTypes[i] gives how many rows the image is cut into.
                drawScaledImage(n4 + (n >> 1), screenHeight2 + 7 + 2, GameMenu.itemData[i], (GameMenu.selectedIndex == i) ? 0 : 1, GameMenu.itemIndices[i], GameMenu.itemTypes[i], 2, n2);
                if (GameMenu.selectedIndex == i) {
                    // The hand target is the selected row's bottom-right corner, 5 pixels in,
                    // which drawHand eases toward.
                    GameMenu.clickPos[0] = n4 + 6 + n - 12 - 5;
                    GameMenu.clickPos[1] = screenHeight2 + 7 + 18 - 5;
                }
                screenHeight2 += 20;
            }
        }
    }

    public static void drawPlainPanel(final int n, final int n2, final int n3, final int n4) {
        drawBorderedPanel(n, n2, n3, n4, 13600053, 13600053, (byte)2, 2000);
    }

    /**
     * This fills the inside and draws the four sides without their end pixels, so the corner
     * pixels stay undrawn.
     */
    public static void drawRectBorder(final int n, final int n2, final int n3, final int n4, final int n5) {
        com.basic.SpriteCache.fillRect(n + 1, n2 + 1, n3 - 2, n4 - 2, true, 0, n5, 2000);
        com.basic.SpriteCache.drawLine(n + 1, n2, n + n3 - 2, n2, n5, 2000);
        com.basic.SpriteCache.drawLine(n + 1, n2 + n4 - 1, n + n3 - 2, n2 + n4 - 1, n5, 2000);
        com.basic.SpriteCache.drawLine(n, n2 + 1, n, n2 + n4 - 2, n5, 2000);
        com.basic.SpriteCache.drawLine(n + n3 - 1, n2 + 1, n + n3 - 1, n2 + n4 - 2, n5, 2000);
    }

    // Draws the frame of a 3x3 tiled image around the given area.
    public static void drawTiledImage(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        // The source image is a 3x3 grid of equal cells. Only the eight border cells are drawn
        // here; the centre is left to the optional fill.
        final short n7 = (short)(com.basic.SpriteCache.getImageWidth(n) / 3);
        final short n8 = (short)(com.basic.SpriteCache.getImageHeight(n) / 3);
        final short n9 = (short)(n4 / n7);
        short n10 = (short)(n4 % n7);
        final int n11 = (int)(short)(n5 / n8);
        short n12 = (short)(n5 % n8);
        int n14;
        // When fewer than two cells fit, each corner takes half the size, rounded up, and the
        // remainder is dropped, so the two corners alone span it. Example: cell 8, width 13 gives
        // corners 7 wide.
        if (n9 < 2) {
            final short n13 = (short)(n4 >> 1);
            n14 = n13;
            if (n4 % 2 != 0) {
                n14 = (short)(n13 + 1);
            }
            n10 = 0;
        }
        else {
            n14 = n7;
        }
        int n15;
        if ((short)n11 < 2) {
            final short n16 = (short)(n5 >> 1);
            n15 = n16;
            if (n5 % 2 != 0) {
                n15 = (short)(n16 + 1);
            }
            n12 = 0;
        }
        else {
            n15 = n8;
        }
        // The fill sits 2 pixels inside and is drawn first, so the frame covers its edges.
        if (n6 != -1) {
            com.basic.SpriteCache.fillRect(n2 + 2, n3 + 2, n4 - 4, n5 - 4, true, 0, n6, 2000);
        }
        // Edge cells fill the space between the corners, and a partial piece of width n10 closes
        // the gap. Example: cell 8, width 30 gives one full cell at x+8, a 6-wide piece at x+16
        // and the right corner at x+22.
        for (int n17 = 0; n17 < n9 - 2; ++n17) {
            com.basic.SpriteCache.drawImageRegion(n, n2 + (n17 + 1) * n7, n3, n7, 0, n14, n15, 0, 0, 2000);
            com.basic.SpriteCache.drawImageRegion(n, n2 + (n17 + 1) * n7, n3 + n5 - n15, n7, n8 * 2, n14, n15, 0, 0, 2000);
        }
        if (n10 > 0) {
            com.basic.SpriteCache.drawImageRegion(n, n2 + (n9 - 1) * n7, n3, n7, 0, n10, n15, 0, 0, 2000);
            com.basic.SpriteCache.drawImageRegion(n, n2 + (n9 - 1) * n7, n3 + n5 - n15, n7, n8 * 2, n10, n15, 0, 0, 2000);
        }
        for (int n18 = 0; n18 < (short)n11 - 2; ++n18) {
            com.basic.SpriteCache.drawImageRegion(n, n2, n3 + (n18 + 1) * n8, 0, n8, n14, n15, 0, 0, 2000);
            com.basic.SpriteCache.drawImageRegion(n, n2 + n4 - n14, n3 + (n18 + 1) * n8, n7 * 2, n8, n14, n15, 0, 0, 2000);
        }
        if (n12 > 0) {
            com.basic.SpriteCache.drawImageRegion(n, n2, n3 + (n11 - 1) * n8, 0, n8, n14, n12, 0, 0, 2000);
            com.basic.SpriteCache.drawImageRegion(n, n2 + n4 - n14, n3 + (n11 - 1) * n8, n7 * 2, n8, n14, n12, 0, 0, 2000);
        }
        // Corners go last so they overwrite any edge piece that overlaps them.
        com.basic.SpriteCache.drawImageRegion(n, n2, n3, 0, 0, n14, n15, 0, 0, 2000);
        com.basic.SpriteCache.drawImageRegion(n, n2 + n4 - n14, n3, n7 * 2, 0, n14, n15, 0, 0, 2000);
        com.basic.SpriteCache.drawImageRegion(n, n2, n3 + n5 - n15, 0, n8 * 2, n14, n15, 0, 0, 2000);
        com.basic.SpriteCache.drawImageRegion(n, n2 + n4 - n14, n3 + n5 - n15, n7 * 2, n8 * 2, n14, n15, 0, 0, 2000);
    }

    public static void drawBorderedPanel(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final byte b) {
        drawBorderedPanel(n, n2, n3, n4, n5, n6, b, 2000);
    }

    /**
     * Rows 0 to b-1 at the top and bottom are inset by b down to 1 pixel, which cuts the corners.
     * For example, b=3 insets the outer rows by 3, 2 and 1, and the filled body starts at y+3 with
     * height h-6.
     */
    public static void drawBorderedPanel(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final byte b, final int n7) {
        byte b2 = 0;
        for (int i = b; i > 0; --i) {
            com.basic.SpriteCache.drawLine(n + i, n2 + b2, n + n3 - i - 1, n2 + b2, n5, n7);
            com.basic.SpriteCache.drawLine(n + i, n2 + n4 - 1 - b2, n + n3 - i - 1, n2 + n4 - 1 - b2, n5, n7);
            // The outermost row stays in the border colour only; deeper rows get an inner line in
            // n6 when the two colours differ.
            if (b2 + 1 > 1 && n5 != n6) {
                com.basic.SpriteCache.drawLine(n + i + 1, n2 + b2, n + n3 - 2 - i, n2 + b2, n6, n7);
                com.basic.SpriteCache.drawLine(n + i + 1, n2 + n4 - 1 - b2, n + n3 - 2 - i, n2 + n4 - 1 - b2, n6, n7);
            }
            ++b2;
        }
        // The body is filled in n5 and then overdrawn in n6 one pixel in from each side, leaving a
        // one-pixel side border.
        com.basic.SpriteCache.fillRect(n, n2 + b, n3, n4 - b * 2, true, 0, n5, n7);
        com.basic.SpriteCache.fillRect(n + 1, n2 + b, n3 - 2, n4 - b * 2, true, 0, n6, n7);
    }

    /**
     * The image is two columns wide and n6 rows high, and cell (n4, n5) is drawn. Example: a
     * 64x120 image with n6=6 has 32x20 cells, so column 1, row 2 is read from (32, 40).
     */
    public static void drawScaledImage(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8) {
        final short n9 = (short)(com.basic.SpriteCache.getImageHeight(n3) / n6);
        final short n10 = (short)(com.basic.SpriteCache.getImageWidth(n3) >> 1);
        com.basic.SpriteCache.drawImageRegion(n3, n, n2, n10 * n4, n9 * n5, n10, n9, n7, 0, n8);
    }

    public static void drawStripFrame(final int n, final int n2, final int n3, final int n4, final int n5, final short n6) {
        // The image is a vertical strip of n5 equal frames, and frame n4 is drawn at full width.
        final short n7 = (short)(com.basic.SpriteCache.getImageHeight(n3) / n5);
        com.basic.SpriteCache.drawImageRegion(n3, n, n2, 0, n7 * n4, (short)com.basic.SpriteCache.getImageWidth(n3), n7, 0, 0, n6);
    }

    public static void drawSkillIcon(final SkillInfo skillInfo, final int n, final int n2) {
        // Icons are 16x16 in a sheet four wide, and iconState 0 adds 16 to the index, four rows
        // further down. Example: index 5 reads from (16, 16), or from (16, 80) with state 0.
        final int n3 = skillInfo.iconIndex % 4 * 16;
        final int n4 = (skillInfo.iconIndex + ((skillInfo.iconState == 0) ? 16 : 0)) / 4 * 16;
        // Difficulty 0 and 1 use images 74 and 75; any other value draws nothing.
        if (BattleScene.difficulty == 0) {
            com.basic.SpriteCache.drawImageRegion(74, n + 1, n2 + 1, n3, n4, 16, 16, 0, 0, 2000);
        }
        else if (BattleScene.difficulty == 1) {
            com.basic.SpriteCache.drawImageRegion(75, n + 1, n2 + 1, n3, n4, 16, 16, 0, 0, 2000);
        }
    }

    /**
     * Focus moves from the first widget to the second. The second is also made active and set
     * scrolling, and its hover count is reset to 0.
     */
    private static void switchSelection(final ListWidget listWidget, final ListWidget listWidget2) {
        listWidget.focused = false;
        listWidget2.focused = true;
        listWidget2.active = true;
        ListWidget.access$100(listWidget2);
        listWidget2.scrolling = true;
        listWidget2.hoverTicks = 0;
    }

    private static void buildInfoText(final ConfigData info) {
        if (info != null) {
            info.extra = "";
            // The text is the description first, then one entry per label and per name as "text
            // a /b". Entries are joined with the literal two characters "/n" and never start with
            // one. A null info is ignored.
            if (!"".equals(info.description)) {
                info.extra = info.description;
            }
            for (int i = 0; i < info.labelCount; ++i) {
                if ("".equals(info.extra)) {
                    info.extra = info.extra + info.labels[i] + "   " + (int)info.rowData[i] + " /" + (int)info.colData[i];
                }
                else {
                    info.extra = info.extra + "/n" + info.labels[i] + "   " + (int)info.rowData[i] + " /" + (int)info.colData[i];
                }
            }
            for (int j = 0; j < info.nameCount; ++j) {
                if ("".equals(info.extra)) {
                    info.extra = info.extra + info.names[j] + "   " + (int)info.flagsA[j] + " /" + (int)info.flagsB[j];
                }
                else {
                    info.extra = info.extra + "/n" + info.names[j] + "   " + (int)info.flagsA[j] + " /" + (int)info.flagsB[j];
                }
            }
        }
    }

    public static void sendSms(final String s) {
        // The script is loaded once, on the first send, through the loader of the most recently
        // constructed GameMenu.
        if (GameMenu.smsScript == null) {
            GameMenu.smsScript = com.basic.SpriteCache.loadScript("/gamess/sms.s", GameMenu.resourceLoader);
        }
        GameMenu.smsScript.callFunctionByName(s);
    }

    /**
     * Drawing the text in n3 offset one pixel in each of four directions, then in n4 on the spot,
     * gives a one-pixel outline.
     */
    public static void drawTextShadow(final String s, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        com.basic.SpriteCache.drawString(s, n - 1, n2, n5, n3, n6);
        com.basic.SpriteCache.drawString(s, n, n2 - 1, n5, n3, n6);
        com.basic.SpriteCache.drawString(s, n + 1, n2, n5, n3, n6);
        com.basic.SpriteCache.drawString(s, n, n2 + 1, n5, n3, n6);
        com.basic.SpriteCache.drawString(s, n, n2, n5, n4, n6);
    }

    // Draws the image as a nine-patch frame; with b set, the centre is filled with a plain colour instead of tiles.
    public static void drawNinePatch(final javax.microedition.graphics.Graphics graphics, final javax.microedition.graphics.Image image, final int n, final int n2, final int n3, final int n4, final boolean b, final int color) {
        // This uses the same cell sizing and small-size rule as drawTiledImage. The border pieces
        // are drawn after the centre, so they cover its edges.
        final short n5 = (short)(image.a.getWidth() / 3);
        final short n6 = (short)(image.a.getHeight() / 3);
        final short n7 = (short)(n3 / n5);
        short n8 = (short)(n3 % n5);
        final int n9 = (int)(short)(n4 / n6);
        short n10 = (short)(n4 % n6);
        int n12;
        if (n7 < 2) {
            final short n11 = (short)(n3 >> 1);
            n12 = n11;
            if (n3 % 2 != 0) {
                n12 = (short)(n11 + 1);
            }
            n8 = 0;
        }
        else {
            n12 = n5;
        }
        int n13;
        if ((short)n9 < 2) {
            final short n14 = (short)(n4 >> 1);
            n13 = n14;
            if (n4 % 2 != 0) {
                n13 = (short)(n14 + 1);
            }
            n10 = 0;
        }
        else {
            n13 = n6;
        }
        // With b set and color -1, the centre is left empty; otherwise the plain fill sits 5
        // pixels inside the frame.
        if (b) {
            if (color != -1) {
                graphics.a(color);
                graphics.a(n + 5, n2 + 5, n3 - 10, n4 - 10);
            }
        }
        else {
            for (int i = 0; i < n7 - 2; ++i) {
                for (int j = 0; j < n9 - 2; ++j) {
                    com.basic.GameUtil.drawTile(graphics, image, n + (i + 1) * n5, n2 + (j + 1) * n6, n5, n6, n12, n13);
                }
                if (n10 > 0) {
                    com.basic.GameUtil.drawTile(graphics, image, n + (i + 1) * n5, n2 + (n9 - 2) * n6, n5, n6, n12, n10);
                }
            }
            if (n8 > 0) {
                for (int k = 0; k < n9 - 2; ++k) {
                    com.basic.GameUtil.drawTile(graphics, image, n + (n7 - 2) * n5, n2 + (k + 1) * n6, n5, n6, n8, n13);
                }
                if (n10 > 0) {
                    com.basic.GameUtil.drawTile(graphics, image, n + (n7 - 2) * n5, n2 + (n9 - 2) * n6, n5, n6, n8, n10);
                }
            }
        }
        for (int l = 0; l < n7 - 2; ++l) {
            com.basic.GameUtil.drawTile(graphics, image, n + (l + 1) * n5, n2, n5, 0, n12, n13);
            com.basic.GameUtil.drawTile(graphics, image, n + (l + 1) * n5, n2 + n4 - n13, n5, n6 * 2, n12, n13);
        }
        if (n8 > 0) {
            com.basic.GameUtil.drawTile(graphics, image, n + (n7 - 1) * n5, n2, n5, 0, n8, n13);
            com.basic.GameUtil.drawTile(graphics, image, n + (n7 - 1) * n5, n2 + n4 - n13, n5, n6 * 2, n8, n13);
        }
        for (int n15 = 0; n15 < n9 - 2; ++n15) {
            com.basic.GameUtil.drawTile(graphics, image, n, n2 + (n15 + 1) * n6, 0, n6, n12, n13);
            com.basic.GameUtil.drawTile(graphics, image, n + n3 - n12, n2 + (n15 + 1) * n6, n5 * 2, n6, n12, n13);
        }
        if (n10 > 0) {
            com.basic.GameUtil.drawTile(graphics, image, n, n2 + (n9 - 1) * n6, 0, n6, n12, n10);
            com.basic.GameUtil.drawTile(graphics, image, n + n3 - n12, n2 + (n9 - 1) * n6, n5 * 2, n6, n12, n10);
        }
        com.basic.GameUtil.drawTile(graphics, image, n, n2, 0, 0, n12, n13);
        com.basic.GameUtil.drawTile(graphics, image, n + n3 - n12, n2, n5 * 2, 0, n12, n13);
        com.basic.GameUtil.drawTile(graphics, image, n, n2 + n4 - n13, 0, n6 * 2, n12, n13);
        com.basic.GameUtil.drawTile(graphics, image, n + n3 - n12, n2 + n4 - n13, n5 * 2, n6 * 2, n12, n13);
    }

}
