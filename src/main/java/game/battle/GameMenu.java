/*
 * Drives a game menu: paint draws the page chosen by the static mode, and handleInput (keys) and
 * move (touches) walk the same state, with layout counting how deep focus sits inside that page.
 * The open methods choose the mode, build grids and set state 0; input runs only once onHidden has
 * set state 1, paused is false and a paint has set interactive. Popup state lives in static fields
 * (billingPending, message, messageTimer), and release advances messageTimer. Scripts call in
 * through onEvent, and an SMS send runs in run on its own thread, leaving a result in pending that
 * release hands back to the waiting script.
 */
package game.battle;

import app.item.Hero;
import app.item.Item;
import app.item.Rect2;
import app.item.SkillEffect;
import app.item.SkillInfo;
import app.net.ScriptEngine;
import app.net.ScriptListener;
import com.basic.ConfigData;
import com.basic.DataTable;
import com.basic.Flags;
import com.basic.GameScreen;
import com.basic.GameUtil;
import com.basic.Sprite;
import com.basic.SpriteCache;
import com.basic.Widget;
import com.tencent.webnet.PreSMSReturn;
import com.tencent.webnet.WebNetInterface;
import java.util.Vector;

public final class GameMenu extends Widget implements ScriptListener, Runnable {
    public static boolean autoScroll = true;
    /**
     * Read when the abandon-mission dialog is confirmed in mode 4: true runs the /npc/delMission.s
     * script, false shows a refusal message and keeps the mission.
     */
    public static boolean canDelete = true;
    /**
     * checkAchievements returns at once while this is false, even after loadArchives has filled
     * labels, so nothing unlocks through it.
     */
    public static boolean achievementsEnabled = false;
    /**
     * Two 25x25 touch areas that drawProgressBar places at each end of its bar; on the sound
     * sub-tab, move raises the volume on index 1 and lowers it on index 0.
     */
    public static Rect2[] hitBoxes;
    /**
     * Panel width in pixels, set to 201 by computeLayout and shared by every instance; nearly
     * every layout offset in the draw and hit-test code is taken from it.
     */
    static short panelWidth;
    /**
     * Panel height in pixels, set to 230 by computeLayout; it also bounds pageSize and the note
     * text area.
     */
    static short panelHeight;
    /**
     * Static, and set by every constructor call, so the loader given to the most recently built
     * menu is the one used whenever sms.s is loaded.
     */
    private static com.basic.GameScreen resourceLoader;
    /**
     * Time the current popup or SMS send started; move closes the popup on a tap only once 500 ms
     * have passed since this.
     */
    private static long startTime;
    /**
     * One touch rectangle per choice-list row, made on the first draw after a list opens and
     * dropped by setItems(null), so each new list gets rectangles at its own position.
     */
    private static Rect2[] hotspots;
    /**
     * Image id per choice-list row; with itemTypes (rows the image is cut into) and itemIndices
     * (which of those rows) it is what drawChoiceList passes to drawScaledImage.
     */
    private static short[] itemData;
    private static byte[] itemTypes;
    /**
     * Its length is the number of rows in the open choice list; drawChoiceList sizes the panel
     * from it and handleKeys wraps actionType inside it.
     */
    private static int[] itemIndices;
    /**
     * Popup text. null makes paint show a fixed label followed by numberFont's own label instead
     * of text.
     */
    private static String message;
    /**
     * Loaded on the first drawHand call and kept for later ones.
     */
    private static com.basic.Sprite handSprite;
    /**
     * Script code for each row of the mode 12 option list, filled by setNoteOption; choosing row n
     * runs actionCodes[n] through initScript unless that code is 13.
     */
    private static byte[] actionCodes;
    /**
     * Script halted by initNote; applyPendingState restarts it and clears this when the menu
     * closes.
     */
    private static ScriptEngine activeDialog;
    /**
     * Highlighted row of the choice list; setItems resets it to 0 whenever a list opens, and
     * selectHotspot and handleKeys move it.
     */
    public static byte actionType;
    /**
     * Thread running run() for one SMS send; release clears it once the result has been handed
     * back.
     */
    private static Thread sendThread;
    /**
     * True from a sendSms callback until release delivers the result; while it is true and pending
     * is still -1, both handleInput and move ignore input.
     */
    private static boolean awaitingChoice;
    public static boolean enabled = true;
    /**
     * The sms.s script, loaded on first use by several methods and also replaced by the script
     * that makes a sendSms callback.
     */
    public static ScriptEngine smsScript;
    /**
     * True while a choice list opened by setItems is showing; at layout 1 and 2 it sends input to
     * the list before any other handling.
     */
    public static boolean choiceListOpen = false;
    /**
     * While true, paint draws nothing and update and move take no input; openScreen sets it and
     * each open method clears it.
     */
    public static boolean paused;
    /**
     * Achievement rows from loadArchives: column 0 is the name, 2 the type, 3 the threshold, 4 the
     * points and 5 the "0" or "1" unlocked flag; column 1 is copied but not read here.
     */
    public static String[][] labels;
    /**
     * Points from unlocked achievement rows; loadArchives resets it to 0 and the achievement page
     * shows it under its list.
     */
    public static int archiveCount;
    /**
     * Selects the page paint draws and the branch both input paths take; 99, set by openScreen,
     * matches no page.
     */
    public static byte mode;
    /**
     * Counts release calls while the menu is not paused; popups and strengthen results can only be
     * dismissed once it reaches 5, and each new popup sets it back to 0.
     */
    public static short messageTimer;
    /**
     * Selected row of the mode 12 option list; a second tap or the confirm key on it runs that
     * row's code.
     */
    private static byte selectedIndex;
    /**
     * Current hand position; drawHand eases it toward clickPos each call, while draw code moves
     * clickPos onto the focused element.
     */
    public static int[] originPos = new int[2];
    public static int[] clickPos = new int[2];
    /**
     * Set by selectHotspot when the row that is already highlighted is tapped again; the
     * choice-list handlers treat it as a confirm tap, and setItems(null) clears it.
     */
    public static boolean confirmed;
    /**
     * True while the popup is shown, whether for a message or a send in progress; it blocks menu
     * input and the hand until a dismissal after the timer.
     */
    public static boolean billingPending;
    /**
     * The 16 skills for the current difficulty, built once by loadSkills; rarity holds the learned
     * level, 0 meaning not learned.
     */
    public static SkillInfo[] equipments;
    /**
     * Set when the backpack index lists change or a kind tab is chosen; the page that draws the
     * item grid relabels it and clears the flag.
     */
    public static boolean needsRefresh;
    /**
     * Title and body pairs for the help page, with "/n" between body lines; set by openHelpView.
     */
    public static String[][] helpTexts;
    /**
     * When false drawHand draws nothing; it is cleared while a script runs or the strengthen box
     * is open and set back by resetFlags, applyPendingState, setActive and clearButtons.
     */
    private static boolean idle = true;
    /**
     * Note state popped by setInfo callbacks; -1 means paint shows the option list, any other
     * value shows the note text and picks the billing point in mapBillingType.
     */
    private static byte pendingAction = -1;
    /**
     * Code of the option being run, handed back to the script by the getSelect callback.
     */
    private static byte currentCode = 0;
    /**
     * Mode to return to once a script finishes; -1 closes the menu instead, and 12 only clears
     * pendingAction.
     */
    private static byte nextAction = 0;
    /**
     * Layout restored together with nextAction by applyPendingState.
     */
    private static byte nextSubState = 0;
    /**
     * Send result written by run: -1 while waiting, 1 on success and 0 on failure.
     */
    public static byte pending = -1;
    private byte focusCursor;
    /**
     * Description list on the mode 0 stats page, built at that page's first paint; giving it focus
     * is how mode 0 is entered from the tab strip.
     */
    private ScrollGrid prevButton;
    /**
     * Seven-cell picker of backpack items that fit the selected equipment slot, used at layout 2
     * of mode 1.
     */
    private ScrollGrid nextButton;
    /**
     * 35-cell item grid shared by the prop, shop, depot and strengthen pages; whichever of them
     * runs first while it is null builds it with its own position and row count.
     */
    private ScrollGrid okButton;
    /**
     * Item just given random values in mode 2, shown in the popup when message is null.
     */
    private Item numberFont;
    /**
     * Script restarted and cleared when a popup is dismissed, in both move and handleInput.
     */
    private ScriptEngine overlay;
    /**
     * Backpack indices of kind 1 items, rebuilt by every buildIndexLists call.
     */
    private int[] listIndexA;
    /**
     * Backpack indices of kind 2 items, rebuilt only when buildIndexLists is called with its first
     * flag set.
     */
    private int[] allIds;
    /**
     * Backpack indices of kind 3 items, rebuilt only when the second flag is set.
     */
    private int[] buyIds;
    /**
     * Backpack indices of kind 4 items, rebuilt only when the third flag is set.
     */
    private int[] listIndexD;
    /**
     * Shop stock from openItemRange, sized in whole pages of 7 and never fewer than 14 slots;
     * empty slots are null.
     */
    Item[] inventoryItems;
    /**
     * Set at the end of paint and cleared by openScreen, so input is only taken after the menu has
     * been drawn at least once.
     */
    private boolean interactive;
    /**
     * True while the strengthen or break-down box is open, or after a returnSend callback; at
     * layout 1 it routes input to that box.
     */
    private boolean busy;
    /**
     * Touch rectangles for the mode 12 rows, reallocated for each list by setNoteOption and filled
     * by drawListPanel as rows are drawn.
     */
    private Rect2[] buttonAreas;
    /**
     * Note pages split on '|'; paint shows noteTexts[noteIndex] followed by noteSuffix.
     */
    private String[] noteTexts;
    /**
     * Item being enhanced or broken down, taken from okButton's hover target when layout 1 is
     * entered.
     */
    private Item currentSlot;
    /**
     * Touch rectangle for the bottom-left confirm corner, made at the first paint; cancelArea is
     * the matching bottom-right one.
     */
    private Rect2 confirmArea;
    private Rect2 cancelArea;
    /**
     * Stones gained from the last break-down, shown while enhanceStage is 2.
     */
    private int gemCount;
    /**
     * Confirm and close button positions recorded by drawPanelFrame at stages 0 and 1; move grows
     * each by 3 pixels on every side into a 31x19 hit area.
     */
    private int confirmX;
    private int confirmY;
    private int closeX;
    private int closeY;
    /**
     * Shop and depot grids: [0] the single top cell and [1] the stock or bag cells; openItemRange
     * and openSlotsView replace the array each time.
     */
    private ScrollGrid[] bagCells;
    /**
     * Grids for the skill sub-tabs: [0] the learnable skills and [1] the six shortcut slots.
     */
    private ScrollGrid[] learnCells;
    /**
     * Extra levels chosen in the learn detail panel on top of the skill's current rarity;
     * setActive resets it.
     */
    private int bonus;
    /**
     * Effect rows at the current level; rightLabels holds the same rows at level plus bonus, and
     * drawDetailPanel shows them side by side.
     */
    private String[][] leftLabels;
    private String[][] rightLabels;
    /**
     * SkillEffect made once and reused by buildDescription to load stats for a given level.
     */
    private SkillEffect descriptionBuilder;
    /**
     * Skill lists for shortcut setup: [0] holds learned trigger-1 skills and [1] learned trigger-4
     * skills.
     */
    private ScrollGrid[] dialogButtons;
    /**
     * Mission detail list on the mission page, entered from sub-tabs 0 and 1.
     */
    private ScrollGrid selectList;
    /**
     * Single-entry view that shows the chosen help entry at layout 2 of the help page.
     */
    private ScrollGrid backButton;
    /**
     * Flash sprite loaded by openStrengthenPanel and drawn under the item box on modes 9 and 10.
     */
    private com.basic.Sprite buttonBar;
    /**
     * Picker row for which computeStats last ran; -2 matches no row, so setting it forces a
     * recompute on the next draw of the equipment page.
     */
    private int focusIndex;
    /**
     * Solid image reused for backdrop tiles; paint makes it 88x92 and drawPanelFrame 93x99, and
     * whichever runs first fixes the size until clearButtons drops it.
     */
    private javax.microedition.graphics.Image backdrop;
    /**
     * Loaded by loadSprites; paint uses it on every tab page, so loadSprites has to run before the
     * first such paint.
     */
    private com.basic.Sprite arrowSprite;
    /**
     * Hero taken from BattleScene.player by openHelpView and openStrengthMode; the stats,
     * equipment and skill pages read it.
     */
    private Hero player;
    /**
     * Sprite from cloneSprite of the hero's sprite, made once and played at sequence 0 on the
     * equipment page.
     */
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
    /**
     * Maps a tab strip position to the mode shown; positions and modes are equal.
     */
    private byte[] drawOrder;
    /**
     * Gives the label of each tab strip position; positions 2, 3 and 4 are labelled 4, 2 and 3
     * while drawOrder still maps them to modes 2, 3 and 4.
     */
    private byte[] altDrawOrder;
    /**
     * Sub-tab grids indexed by tab strip position; index 0 is never built, since mode 0 uses
     * prevButton, which is why callers test for null.
     */
    ScrollGrid[] tabs;
    ConfigData cursorInfo;
    /**
     * Eight-position tab strip along the top of the panel, built once by openHelpView.
     */
    ScrollGrid cursorCell;
    /**
     * Mission 0 from BattleScene.findMission, shown on mission sub-tab 0; bottomPanel holds
     * mission 1.
     */
    ConfigData detailDialog;
    public short offsetX;
    public short offsetY;
    /**
     * Phase of the strengthen box: 0 break-down prompt, 1 enhance prompt, 2 break-down result, 3
     * after enhance() returns true, 4 after it returns false.
     */
    private int enhanceStage;
    /**
     * Per-row stat differences from computeStats, added to each hero stat on the equipment page;
     * replaced by a zeroed array when the picker is left.
     */
    private int[] selections;
    /**
     * Texts of the mode 12 options in the order setNoteOption popped them; its size is the number
     * of rows.
     */
    private Vector itemList;
    /**
     * Billing text appended to the note page, from fetchBillingText.
     */
    private String noteSuffix;
    private String currentText;
    private boolean hasTitle;
    private boolean hasSubtitle;
    private boolean ready;
    /**
     * Popped by setNoteInfo and returned to the script by getNoteMoney.
     */
    private byte noteMoney;
    private byte targetAlpha;
    private byte lastAlpha;
    private boolean scrolling;
    private String phone;
    private String message2;
    /**
     * Depth inside the current page: 0 is the tab strip, and each inner grid or panel entered adds
     * one, up to 3 on the skill page.
     */
    private byte layout;
    /**
     * Mission 1 from BattleScene.findMission; set to null once it has been abandoned.
     */
    ConfigData bottomPanel;
    /**
     * Top-left corner of the panel, centred on the screen by computeLayout.
     */
    public short panelX;
    public short panelY;
    /**
     * First visible row of the mode 12 list; pageSize rows are drawn from it.
     */
    private byte scrollOffset;
    /**
     * Rows per page of the mode 12 list, derived from panelHeight by computeLayout.
     */
    private byte pageSize;
    /**
     * Which column of the shop or depot takes input; both open methods start it at true.
     */
    private boolean highlight;
    /**
     * Index into noteTexts of the note page paint shows.
     */
    public static byte noteIndex;

    /**
     * Sets the slot bytes to 0 through 7 and the two tab orders, and stores the loader in a static
     * field, so the loader given to the most recently built menu is the one used whenever sms.s is
     * loaded. Grids are not built here; the open and draw methods create them on first use.
     */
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
        this.learnCells = new ScrollGrid[3];
        this.dialogButtons = new ScrollGrid[2];
        this.drawOrder = new byte[]{0, 1, 2, 3, 4, 5, 6, 7};
        this.altDrawOrder = new byte[]{0, 1, 4, 2, 3, 5, 6, 7};
        this.tabs = new ScrollGrid[8];
        this.busy = false;
        this.enhanceStage = 0;
        this.selections = new int[10];
        this.itemList = new Vector();
        this.noteSuffix = "";
        this.currentText = "";
        this.hasTitle = false;
        this.hasSubtitle = false;
        this.ready = false;
        GameMenu.resourceLoader = resourceLoader;
    }

    // Eases the hand cursor toward its target position, then draws it.
    public static void drawHand() {
        // The hand is hidden whenever a script or the strengthen box has cleared idle; nothing is
        // eased or drawn then.
        if (!GameMenu.idle) {
            return;
        }
        // While a popup or cue is showing, the hand is neither moved nor drawn, and enabled is set
        // instead.
        if (!GameMenu.billingPending && !com.basic.GameScreen.cueActive) {
            if (GameMenu.originPos[0] != GameMenu.clickPos[0] || GameMenu.originPos[1] != GameMenu.clickPos[1]) {
                // Each axis moves by half its remaining distance while that half is above 2, and
                // by the whole remaining distance otherwise, so the hand slows and then snaps.
                // From 100 toward 140 the steps are 20, 10 and 5, reaching 135; the half of 5 is
                // 2, so the last step is the full 5.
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
                // The sign is taken from the direction of travel, since absX and absY are only
                // magnitudes.
                final int stepX = (GameMenu.clickPos[0] - GameMenu.originPos[0] > 0) ? absX : (-absX);
                final int stepY = (GameMenu.clickPos[1] - GameMenu.originPos[1] > 0) ? absY : (-absY);
                GameMenu.originPos[0] += stepX;
                GameMenu.originPos[1] += stepY;
            }
            if (GameMenu.handSprite == null) {
                GameMenu.handSprite = com.basic.SpriteCache.getSprite("/ui/hand.sprite", "/ui/hand.png");
            }
            // Drawn with layer value 2110, higher than the 2000 the panels use, and advanced one
            // animation step per call.
            GameMenu.handSprite.drawFrame(null, GameMenu.originPos[0], GameMenu.originPos[1], 2110);
            GameMenu.handSprite.update();
            return;
        }

        GameMenu.enabled = true;
    }

    /**
     * id is 1-based: row id-1 is flagged and its column-4 points are added, with no message shown.
     */
    public static void unlockAchievement(final int id) {
        GameMenu.labels[id - 1][5] = "1";
        GameMenu.archiveCount += Integer.parseInt(GameMenu.labels[id - 1][4]);
        // Only ids 1 to 30 are sent through WebNetInterface.UpdateAchievement; higher ids change
        // only the local table and archiveCount.
        if (id <= 30) {
            WebNetInterface.UpdateAchievement(id, "");
        }
    }

    /**
     * In each labels row, column 2 must equal type and value must reach column 3 to unlock. Column 4
     * holds the points and column 5 holds "0" or "1". These columns must parse as int, or parseInt
     * throws NumberFormatException.
     */
    public static void checkAchievements(final int type, final int value) {
        if (GameMenu.labels == null || !GameMenu.achievementsEnabled) {
            return;
        }
        // Several rows can unlock in one call; a row whose flag is already "1" is skipped, so each
        // row adds its points at most once through this method.
        for (int i = 0; i < GameMenu.labels.length; ++i) {
            if (Integer.parseInt(GameMenu.labels[i][5]) == 0 && type == Integer.parseInt(GameMenu.labels[i][2]) && value >= Integer.parseInt(GameMenu.labels[i][3])) {
                GameMenu.labels[i][5] = "1";
                GameMenu.archiveCount += Integer.parseInt(GameMenu.labels[i][4]);
                // Only the first 30 rows are reported to WebNetInterface, matching the id <= 30
                // check in unlockAchievement, whose id is this index plus one.
                if (i < 30) {
                    WebNetInterface.UpdateAchievement(i + 1, "");
                }
                // Each unlocked row gets its own cue, made of its column 0 name followed by a
                // fixed suffix.
                com.basic.GameScreen.showCueMessage(GameMenu.labels[i][0] + "已达成", 2000, 500);
            }
        }
    }

    /**
     * Draws the popup list opened by setItems while choiceListOpen, one 18-pixel row per entry,
     * and moves clickPos onto the highlighted row so the hand follows it. Every caller in this
     * class passes y -1, width 77 and layer 2000.
     */
    public static void drawChoiceList(int y, final int width, final int layer) {
        if (GameMenu.choiceListOpen) {
            // Each row takes 20 pixels, 18 tall plus a 2-pixel gap, and the panel adds 12 of
            // padding, so 3 rows give 72. The panel is centred horizontally, since the subtraction
            // binds before the shift. A y of -1 centres it vertically too.
            final int height = GameMenu.itemIndices.length * 20 + 12;
            final int x = com.basic.GameScreen.screenWidth - width >> 1;
            if (y == -1) {
                y = com.basic.GameScreen.screenHeight - height >> 1;
            }
            drawBorderedPanel(x, y, width, height, 16777215, 13290409, (byte)3, layer);
            drawBorderedPanel(x + 2, y + 2, width - 4, height - 4, 16711637, 16711637, (byte)1, layer);
            // Rectangles are made on the first draw after a list opens and then kept, so they stay
            // at the position of that first draw until setItems(null) drops them.
            if (GameMenu.hotspots == null) {
                GameMenu.hotspots = new Rect2[GameMenu.itemIndices.length];
            }
            for (int i = 0; i < GameMenu.itemIndices.length; ++i) {
                if (GameMenu.hotspots[i] == null) {
                    GameMenu.hotspots[i] = new Rect2(x + 6, y + 7, width - 12, 18, i);
                }
                // The highlighted row is filled in a second colour; every row uses bevel 2.
                drawBorderedPanel(x + 6, y + 7, width - 12, 18, (GameMenu.actionType != i) ? 13600053 : 16759363, (GameMenu.actionType != i) ? 13600053 : 16759363, (byte)2, layer);
                // Column 0 of the row image is used for the highlighted row and column 1 for the
                // others; the image row is itemIndices[i] out of itemTypes[i] rows, placed at the
                // panel's horizontal middle.
                drawScaledImage(x + (width >> 1), y + 7 + 2, GameMenu.itemData[i], (GameMenu.actionType == i) ? 0 : 1, GameMenu.itemIndices[i], GameMenu.itemTypes[i], 2, layer);
                if (GameMenu.actionType == i) {
                    // The hand target is 5 pixels in from the row's bottom-right corner; with x 60
                    // and width 77 that is 60 + 6 + 65 - 5 = 126.
                    GameMenu.clickPos[0] = x + 6 + width - 12 - 5;
                    GameMenu.clickPos[1] = y + 7 + 18 - 5;
                }
                y += 20;
            }
        }
    }

    /**
     * Border and fill share one colour with bevel 2 on layer 2000, the plain box used for stat and
     * section backgrounds.
     */
    public static void drawPlainPanel(final int x, final int y, final int width, final int height) {
        drawBorderedPanel(x, y, width, height, 13600053, 13600053, (byte)2, 2000);
    }

    /**
     * Fills the inside one pixel in from each side, then draws four one-pixel edges that each stop
     * one pixel short of the corners, leaving the four corner pixels undrawn. A 10x6 box gets an
     * 8x4 fill and top and bottom edges from x + 1 to x + 8.
     */
    public static void drawRectBorder(final int x, final int y, final int width, final int height, final int color) {
        com.basic.SpriteCache.addPrimitive(x + 1, y + 1, width - 2, height - 2, true, 0, color, 2000);
        com.basic.SpriteCache.addRect(x + 1, y, x + width - 2, y, color, 2000);
        com.basic.SpriteCache.addRect(x + 1, y + height - 1, x + width - 2, y + height - 1, color, 2000);
        com.basic.SpriteCache.addRect(x, y + 1, x, y + height - 2, color, 2000);
        com.basic.SpriteCache.addRect(x + width - 1, y + 1, x + width - 1, y + height - 2, color, 2000);
    }

    // Draws the frame of a 3x3 tiled image around the given area.
    public static void drawTiledImage(final int imageId, final int x, final int y, final int width, final int height, final int fillColor) {
        // The image is treated as a 3x3 grid of equal cells: corners come from the outer cells,
        // edges from the middle row and column, and integer division drops any remainder of the
        // image size.
        final short cellWidth = (short)(com.basic.SpriteCache.getWidth(imageId) / 3);
        final short cellHeight = (short)(com.basic.SpriteCache.getHeight(imageId) / 3);
        final short cols = (short)(width / cellWidth);
        short restWidth = (short)(width % cellWidth);
        final short rows = (short)(height / cellHeight);
        short restHeight = (short)(height % cellHeight);
        int cornerWidth;
        // When the width holds fewer than two cells, each corner takes half the width rounded up,
        // no partial piece is drawn, and the edge loop runs zero times since cols - 2 is below 1;
        // width 13 with cell 8 gives corners of 7 that share one column.
        if (cols < 2) {
            final short half = (short)(width >> 1);
            cornerWidth = half;
            if (width % 2 != 0) {
                cornerWidth = (short)(half + 1);
            }
            restWidth = 0;
        }
        else {
            cornerWidth = cellWidth;
        }
        int cornerHeight;
        // The same rule applies to height: fewer than two cells makes each corner half the height,
        // rounded up.
        if (rows < 2) {
            final short half = (short)(height >> 1);
            cornerHeight = half;
            if (height % 2 != 0) {
                cornerHeight = (short)(half + 1);
            }
            restHeight = 0;
        }
        else {
            cornerHeight = cellHeight;
        }
        // fillColor -1 leaves the inside unfilled; any other value fills 2 pixels in from each
        // side before the frame is queued over it.
        if (fillColor != -1) {
            com.basic.SpriteCache.addPrimitive(x + 2, y + 2, width - 4, height - 4, true, 0, fillColor, 2000);
        }
        // Edge cells fill the space between the corners, and a partial piece of width restWidth
        // closes the gap. Example: cell 8, width 30 gives one full cell at x+8, a 6-wide piece at x+16
        // and the right corner at x+22.
        for (int i = 0; i < cols - 2; ++i) {
            // Top pieces are read from the middle cell of the image's top row (source x cellWidth,
            // y 0) and bottom pieces from its bottom row (source y cellHeight * 2); each is drawn
            // cornerWidth by cornerHeight, which is the cell size once two cells fit.
            com.basic.SpriteCache.queueFrame(imageId, x + (i + 1) * cellWidth, y, cellWidth, 0, cornerWidth, cornerHeight, 0, 0, 2000);
            com.basic.SpriteCache.queueFrame(imageId, x + (i + 1) * cellWidth, y + height - cornerHeight, cellWidth, cellHeight * 2, cornerWidth, cornerHeight, 0, 0, 2000);
        }
        if (restWidth > 0) {
            com.basic.SpriteCache.queueFrame(imageId, x + (cols - 1) * cellWidth, y, cellWidth, 0, restWidth, cornerHeight, 0, 0, 2000);
            com.basic.SpriteCache.queueFrame(imageId, x + (cols - 1) * cellWidth, y + height - cornerHeight, cellWidth, cellHeight * 2, restWidth, cornerHeight, 0, 0, 2000);
        }
        // Left and right edges take the middle cell of the image's left and right columns, one
        // piece per whole cell between the corners.
        for (int i = 0; i < rows - 2; ++i) {
            com.basic.SpriteCache.queueFrame(imageId, x, y + (i + 1) * cellHeight, 0, cellHeight, cornerWidth, cornerHeight, 0, 0, 2000);
            com.basic.SpriteCache.queueFrame(imageId, x + width - cornerWidth, y + (i + 1) * cellHeight, cellWidth * 2, cellHeight, cornerWidth, cornerHeight, 0, 0, 2000);
        }
        // The leftover height is drawn just above the bottom corner at (rows - 1) * cellHeight, so
        // the edge meets the corner with no gap.
        if (restHeight > 0) {
            com.basic.SpriteCache.queueFrame(imageId, x, y + (rows - 1) * cellHeight, 0, cellHeight, cornerWidth, restHeight, 0, 0, 2000);
            com.basic.SpriteCache.queueFrame(imageId, x + width - cornerWidth, y + (rows - 1) * cellHeight, cellWidth * 2, cellHeight, cornerWidth, restHeight, 0, 0, 2000);
        }
        // Corners are queued last, one at each extreme, each from its own outer cell of the image.
        com.basic.SpriteCache.queueFrame(imageId, x, y, 0, 0, cornerWidth, cornerHeight, 0, 0, 2000);
        com.basic.SpriteCache.queueFrame(imageId, x + width - cornerWidth, y, cellWidth * 2, 0, cornerWidth, cornerHeight, 0, 0, 2000);
        com.basic.SpriteCache.queueFrame(imageId, x, y + height - cornerHeight, 0, cellHeight * 2, cornerWidth, cornerHeight, 0, 0, 2000);
        com.basic.SpriteCache.queueFrame(imageId, x + width - cornerWidth, y + height - cornerHeight, cellWidth * 2, cellHeight * 2, cornerWidth, cornerHeight, 0, 0, 2000);
    }

    /**
     * Same as the eight-argument form on layer 2000.
     */
    public static void drawBorderedPanel(final int x, final int y, final int width, final int height, final int borderColor, final int fillColor, final byte bevel) {
        drawBorderedPanel(x, y, width, height, borderColor, fillColor, bevel, 2000);
    }

    /**
     * Rows 0 to bevel-1 at the top and bottom are inset by bevel down to 1 pixel, which cuts the
     * corners. For example, bevel 3 insets the outer rows by 3, 2 and 1, and the filled body starts
     * at y+3 with height height-6.
     */
    public static void drawBorderedPanel(final int x, final int y, final int width, final int height, final int borderColor, final int fillColor, final byte bevel, final int layer) {
        byte row = 0;
        // i counts down from bevel while row counts up from 0, so row r is inset by bevel - r;
        // bevel 0 skips the loop and the body covers the full height.
        for (int i = bevel; i > 0; --i) {
            com.basic.SpriteCache.addRect(x + i, y + row, x + width - i - 1, y + row, borderColor, layer);
            com.basic.SpriteCache.addRect(x + i, y + height - 1 - row, x + width - i - 1, y + height - 1 - row, borderColor, layer);
            // The outermost row stays in the border colour only; deeper rows get an inner line in
            // fillColor when the two colours differ.
            if (row + 1 > 1 && borderColor != fillColor) {
                com.basic.SpriteCache.addRect(x + i + 1, y + row, x + width - 2 - i, y + row, fillColor, layer);
                com.basic.SpriteCache.addRect(x + i + 1, y + height - 1 - row, x + width - 2 - i, y + height - 1 - row, fillColor, layer);
            }
            ++row;
        }
        // The body is filled in borderColor and then overdrawn in fillColor one pixel in from each
        // side, leaving a one-pixel side border.
        com.basic.SpriteCache.addPrimitive(x, y + bevel, width, height - bevel * 2, true, 0, borderColor, layer);
        com.basic.SpriteCache.addPrimitive(x + 1, y + bevel, width - 2, height - bevel * 2, true, 0, fillColor, layer);
    }

    /**
     * The image is two columns wide and rows rows high, and cell (col, row) is drawn. Example: a
     * 64x120 image with rows 6 has 32x20 cells, so column 1, row 2 is read from (32, 40).
     */
    public static void drawScaledImage(final int x, final int y, final int imageId, final int col, final int row, final int rows, final int mode, final int layer) {
        final short cellHeight = (short)(com.basic.SpriteCache.getHeight(imageId) / rows);
        final short cellWidth = (short)(com.basic.SpriteCache.getWidth(imageId) >> 1);
        // mode and layer go straight to queueFrame, so this only picks the source cell.
        com.basic.SpriteCache.queueFrame(imageId, x, y, cellWidth * col, cellHeight * row, cellWidth, cellHeight, mode, 0, layer);
    }

    public static void drawStripFrame(final int x, final int y, final int imageId, final int frame, final int frameCount, final int layer) {
        // The image is a vertical strip of frameCount equal frames, and frame is drawn at full
        // width.
        final short frameHeight = (short)(com.basic.SpriteCache.getHeight(imageId) / frameCount);
        com.basic.SpriteCache.queueFrame(imageId, x, y, 0, frameHeight * frame, (short)com.basic.SpriteCache.getWidth(imageId), frameHeight, 0, 0, layer);
    }

    /**
     * The icon sheet has four 16-pixel cells per row. A skill at rarity 0 has 16 added to its
     * slot, moving it four rows down to a second block of icons: slot 5 at rarity 0 reads from
     * (16, 80), at rarity 1 from (16, 16).
     */
    public static void drawSkillIcon(final SkillInfo skillInfo, final int x, final int y) {
        final int iconX = skillInfo.slot % 4 * 16;
        final int iconY = (skillInfo.slot + ((skillInfo.rarity == 0) ? 16 : 0)) / 4 * 16;
        // Difficulty 0 draws from sheet 74 and difficulty 1 from sheet 75; any other difficulty
        // draws no icon. The icon sits 1 pixel in from the given corner.
        if (BattleScene.difficulty == 0) {
            com.basic.SpriteCache.queueFrame(74, x + 1, y + 1, iconX, iconY, 16, 16, 0, 0, 2000);
        }
        else if (BattleScene.difficulty == 1) {
            com.basic.SpriteCache.queueFrame(75, x + 1, y + 1, iconX, iconY, 16, 16, 0, 0, 2000);
        }
    }

    /**
     * Hands focus from the first grid to the second: the first loses focus, and the second gains
     * focus, becomes active, is passed to ScrollGrid.activate and has scrolling set with
     * hoverTicks 0. handleInput repeats these same steps inline. The first grid stays active, so
     * callers that want it inactive call deactivate before this.
     */
    private static void switchSelection(final ScrollGrid listWidget, final ScrollGrid listWidget2) {
        listWidget.focused = false;
        listWidget2.focused = true;
        listWidget2.active = true;
        ScrollGrid.activate(listWidget2);
        listWidget2.scrolling = true;
        listWidget2.hoverTicks = 0;
    }

    /**
     * Builds the goal summary of a mission: its description if any, then one line per enemy goal
     * and one per item goal, each as the name, three spaces, the count, " /" and the target. Lines
     * are joined with the two-character marker "/n", the same marker helpTexts puts between lines.
     * An empty description with one enemy goal at 2 of 5 gives that single line; a null mission is
     * left alone.
     */
    private static void buildInfoText(final ConfigData info) {
        if (info != null) {
            info.goalText = "";
            if (!"".equals(info.description)) {
                info.goalText = info.description;
            }
            for (int i = 0; i < info.enemyGoalCount; ++i) {
                // The first piece gets no marker in front of it, which is why each loop tests
                // whether goalText is still empty.
                if ("".equals(info.goalText)) {
                    info.goalText = info.goalText + info.enemyNames[i] + "   " + (int)info.enemyCounts[i] + " /" + (int)info.enemyTargets[i];
                }
                else {
                    info.goalText = info.goalText + "/n" + info.enemyNames[i] + "   " + (int)info.enemyCounts[i] + " /" + (int)info.enemyTargets[i];
                }
            }
            for (int j = 0; j < info.itemGoalCount; ++j) {
                if ("".equals(info.goalText)) {
                    info.goalText = info.goalText + info.itemNames[j] + "   " + (int)info.itemCounts[j] + " /" + (int)info.itemTargets[j];
                }
                else {
                    info.goalText = info.goalText + "/n" + info.itemNames[j] + "   " + (int)info.itemCounts[j] + " /" + (int)info.itemTargets[j];
                }
            }
        }
    }

    /**
     * Runs the named function of sms.s, loading the script on first use. The script sits in the
     * static smsScript, which the sendSms callback also overwrites with whichever script made it.
     */
    public static void sendSms(final String s) {
        if (GameMenu.smsScript == null) {
            GameMenu.smsScript = com.basic.SpriteCache.loadScript("/gamess/sms.s", GameMenu.resourceLoader);
        }
        GameMenu.smsScript.callFunctionByName(s);
    }

    /**
     * Drawing the text in outlineColor offset one pixel in each of four directions, then in color
     * on the spot, gives a one-pixel outline.
     */
    public static void drawTextShadow(final String text, final int x, final int y, final int outlineColor, final int color, final int align, final int layer) {
        com.basic.SpriteCache.addText(text, x - 1, y, align, outlineColor, layer);
        com.basic.SpriteCache.addText(text, x, y - 1, align, outlineColor, layer);
        com.basic.SpriteCache.addText(text, x + 1, y, align, outlineColor, layer);
        com.basic.SpriteCache.addText(text, x, y + 1, align, outlineColor, layer);
        com.basic.SpriteCache.addText(text, x, y, align, color, layer);
    }

    // Draws the image as a nine-patch frame; with plainCentre set, the centre is filled with a plain
    // colour instead of tiles.
    public static void drawNinePatch(final javax.microedition.graphics.Graphics graphics, final javax.microedition.graphics.Image image, final int x, final int y, final int width, final int height, final boolean plainCentre, final int color) {
        // Sizing follows drawTiledImage, but the cell size comes from the image's bitmap and every
        // piece is drawn at once through Graphics instead of being queued.
        final short cellWidth = (short)(image.bitmap.getWidth() / 3);
        final short cellHeight = (short)(image.bitmap.getHeight() / 3);
        final short cols = (short)(width / cellWidth);
        short restWidth = (short)(width % cellWidth);
        final short rows = (short)(height / cellHeight);
        short restHeight = (short)(height % cellHeight);
        int cornerWidth;
        if (cols < 2) {
            final short half = (short)(width >> 1);
            cornerWidth = half;
            if (width % 2 != 0) {
                cornerWidth = (short)(half + 1);
            }
            restWidth = 0;
        }
        else {
            cornerWidth = cellWidth;
        }
        int cornerHeight;
        if (rows < 2) {
            final short half = (short)(height >> 1);
            cornerHeight = half;
            if (height % 2 != 0) {
                cornerHeight = (short)(half + 1);
            }
            restHeight = 0;
        }
        else {
            cornerHeight = cellHeight;
        }
        // With plainCentre set and color -1, the centre is left empty; otherwise the plain fill
        // sits 5 pixels inside the frame.
        if (plainCentre) {
            if (color != -1) {
                graphics.setColor(color);
                graphics.fillRect(x + 5, y + 5, width - 10, height - 10);
            }
        }
        else {
            // The tiled centre uses the image's middle cell, one per whole cell between the
            // corners; with fewer than two cells in either direction these loops do not run.
            for (int i = 0; i < cols - 2; ++i) {
                for (int j = 0; j < rows - 2; ++j) {
                    com.basic.GameUtil.drawClipped(graphics, image, x + (i + 1) * cellWidth, y + (j + 1) * cellHeight, cellWidth, cellHeight, cornerWidth, cornerHeight);
                }
                // A partial bottom piece of height restHeight closes each centre column above the
                // bottom edge.
                if (restHeight > 0) {
                    com.basic.GameUtil.drawClipped(graphics, image, x + (i + 1) * cellWidth, y + (rows - 1) * cellHeight, cellWidth, cellHeight, cornerWidth, restHeight);
                }
            }
            // A partial right column of width restWidth, plus its corner piece when both
            // remainders are non-zero, fills the last gap of the centre.
            if (restWidth > 0) {
                for (int k = 0; k < rows - 2; ++k) {
                    com.basic.GameUtil.drawClipped(graphics, image, x + (cols - 1) * cellWidth, y + (k + 1) * cellHeight, cellWidth, cellHeight, restWidth, cornerHeight);
                }
                if (restHeight > 0) {
                    com.basic.GameUtil.drawClipped(graphics, image, x + (cols - 1) * cellWidth, y + (rows - 1) * cellHeight, cellWidth, cellHeight, restWidth, restHeight);
                }
            }
        }
        // Edges and then corners are drawn after the centre, so they cover its borders.
        for (int l = 0; l < cols - 2; ++l) {
            com.basic.GameUtil.drawClipped(graphics, image, x + (l + 1) * cellWidth, y, cellWidth, 0, cornerWidth, cornerHeight);
            com.basic.GameUtil.drawClipped(graphics, image, x + (l + 1) * cellWidth, y + height - cornerHeight, cellWidth, cellHeight * 2, cornerWidth, cornerHeight);
        }
        if (restWidth > 0) {
            com.basic.GameUtil.drawClipped(graphics, image, x + (cols - 1) * cellWidth, y, cellWidth, 0, restWidth, cornerHeight);
            com.basic.GameUtil.drawClipped(graphics, image, x + (cols - 1) * cellWidth, y + height - cornerHeight, cellWidth, cellHeight * 2, restWidth, cornerHeight);
        }
        for (int i = 0; i < rows - 2; ++i) {
            com.basic.GameUtil.drawClipped(graphics, image, x, y + (i + 1) * cellHeight, 0, cellHeight, cornerWidth, cornerHeight);
            com.basic.GameUtil.drawClipped(graphics, image, x + width - cornerWidth, y + (i + 1) * cellHeight, cellWidth * 2, cellHeight, cornerWidth, cornerHeight);
        }
        if (restHeight > 0) {
            com.basic.GameUtil.drawClipped(graphics, image, x, y + (rows - 1) * cellHeight, 0, cellHeight, cornerWidth, restHeight);
            com.basic.GameUtil.drawClipped(graphics, image, x + width - cornerWidth, y + (rows - 1) * cellHeight, cellWidth * 2, cellHeight, cornerWidth, restHeight);
        }
        com.basic.GameUtil.drawClipped(graphics, image, x, y, 0, 0, cornerWidth, cornerHeight);
        com.basic.GameUtil.drawClipped(graphics, image, x + width - cornerWidth, y, cellWidth * 2, 0, cornerWidth, cornerHeight);
        com.basic.GameUtil.drawClipped(graphics, image, x, y + height - cornerHeight, 0, cellHeight * 2, cornerWidth, cornerHeight);
        com.basic.GameUtil.drawClipped(graphics, image, x + width - cornerWidth, y + height - cornerHeight, cellWidth * 2, cellHeight * 2, cornerWidth, cornerHeight);
    }

    // Applies the state to the button row belonging to the focused tab.
    private void setActive(final boolean active) {
        // The target is learnCells at the skill page's sub-tab cursor, so this only applies on the
        // skill page once that grid exists.
        this.learnCells[this.tabs[this.cursorCell.cursor].cursor].active = active;
        this.learnCells[this.tabs[this.cursorCell.cursor].cursor].focused = active;
        // idle follows the state: opening the detail panel with false hides the hand, and closing
        // it with true shows it again.
        idle = active;
        // bonus is cleared on both opening and closing, so extra levels chosen but not confirmed
        // are dropped.
        this.bonus = 0;
    }

    /**
     * Sorts backpack slots by item kind into the index lists that label the item grids: kind 1
     * into listIndexA, always rebuilt, and kinds 2, 3 and 4 into allIds, buyIds and listIndexD,
     * each only when its flag is true. Each temporary array holds backpack.length / 4 entries, so
     * a 40-slot backpack lists up to 10 items of each kind. A null backpack changes nothing, not
     * even needsRefresh.
     */
    private void buildIndexLists(final boolean b, final boolean b2, final boolean b3) {
        if (Item.backpack != null) {
            // Set before the lists are rebuilt so every grid drawn from them relabels on its next
            // draw.
            needsRefresh = true;
            final int[] array = new int[Item.backpack.length / 4];
            final int[] array2 = new int[Item.backpack.length / 4];
            final int[] array3 = new int[Item.backpack.length / 4];
            final int[] array4 = new int[Item.backpack.length / 4];
            int n = 0;
            int n2 = 0;
            int n3 = 0;
            int n4 = 0;
            // Null slots and kinds outside 1 to 4 are skipped; indices stay in backpack order.
            for (int i = 0; i < Item.backpack.length; ++i) {
                if (Item.backpack[i] != null) {
                    switch (Item.backpack[i].kind) {
                        case 1: {
                            array[n3++] = i;
                            continue;
                        }
                        case 2: {
                            array2[n4++] = i;
                            continue;
                        }
                        case 3: {
                            array3[n2++] = i;
                            continue;
                        }
                        case 4: {
                            array4[n++] = i;
                            continue;
                        }
                        default: {
                            continue;
                        }
                    }
                }
            }
            this.listIndexA = new int[n3];
            System.arraycopy(array, 0, this.listIndexA, 0, n3);
            // A list whose flag is false keeps its earlier contents; selling passes all three
            // flags, while buying leaves listIndexD as it was.
            if (b) {
                this.allIds = new int[n4];
                System.arraycopy(array2, 0, this.allIds, 0, n4);
            }
            if (b2) {
                this.buyIds = new int[n2];
                System.arraycopy(array3, 0, this.buyIds, 0, n2);
            }
            if (b3) {
                this.listIndexD = new int[n];
                System.arraycopy(array4, 0, this.listIndexD, 0, n);
            }
        }
    }

    // Fills the array with the attribute differences between the two items, each slot mapped to an attribute id;
    // the later slots also include bonuses derived from the earlier ones.
    private static void computeStats(final int[] array, final Item item, final Item item2) {
        int n = 0;
        short n2 = 0;
        short n3 = 0;
        short n4 = 0;
        int n5 = 0;
        int n6 = 0;
        // Slot i reads attribute ids 7, 9, 8, 10, 1, 3, 4, 11, 5 and 6 in turn. The hero rows on
        // the equipment page follow the same slot order, and drawPanelFrame maps ids back to slots
        // with the inverse of this table, so the two must change together.
        for (int i = 0; i < 10; ++i) {
            switch (i) {
                case 0: {
                    n6 = 7;
                    break;
                }
                case 1: {
                    n6 = 9;
                    break;
                }
                case 2: {
                    n6 = 8;
                    break;
                }
                case 3: {
                    n6 = 10;
                    break;
                }
                case 4: {
                    n6 = 1;
                    break;
                }
                case 5: {
                    n6 = 3;
                    break;
                }
                case 6: {
                    n6 = 4;
                    break;
                }
                case 7: {
                    n6 = 11;
                    break;
                }
                case 8: {
                    n6 = 5;
                    break;
                }
                case 9: {
                    n6 = 6;
                    break;
                }
            }
            short n7 = 0;
            // Every entry with a matching id is summed, and a null item counts as 0, so comparing
            // against an empty slot gives the candidate's full values.
            for (int j = 0; item2 != null && j < item2.attributes.length; ++j) {
                if (n6 == item2.attributes[j][0]) {
                    n7 += item2.attributes[j][1];
                }
            }
            short n8 = 0;
            for (int k = 0; item != null && k < item.attributes.length; ++k) {
                if (n6 == item.attributes[k][0]) {
                    n8 += item.attributes[k][1];
                }
            }
            // Candidate minus equipped: positive when the backpack item raises the attribute,
            // negative when it lowers it.
            array[i] = n7 - n8;
            // Slots 0 to 3 keep their raw differences for the derived slots below. The growth term
            // n comes from slot 0 at difficulty 0 or slot 1 at difficulty 1, times
            // Hero.growthRate, and stays 0 at other difficulties.
            if (i == 0) {
                n4 = (short)array[i];
                if (BattleScene.difficulty == 0) {
                    n = Hero.growthRate * array[i];
                }
            }
            else if (i == 1) {
                n3 = (short)array[i];
                if (BattleScene.difficulty == 1) {
                    n = Hero.growthRate * array[i];
                }
            }
            else if (i == 2) {
                n2 = (short)array[i];
            }
            else if (i == 3) {
                n5 = array[i] * 5;
            }
            else if (i == 4) {
                // Derived slots come after the slots they read, which the loop order ensures: slot
                // 4 adds n, 5 adds slot 0, 6 adds slot 2, 7 adds slot 1 and 8 adds five times slot
                // 3. At difficulty 0 with growthRate 2, a slot 0 difference of 3 adds 6 to slot 4
                // and 3 to slot 5.
                final int n9 = i;
                array[n9] += n;
            }
            else if (i == 5) {
                final int n10 = i;
                array[n10] += n4;
            }
            else if (i == 6) {
                final int n11 = i;
                array[n11] += n2;
            }
            else if (i == 7) {
                final int n12 = i;
                array[n12] += n3;
            }
            else if (i == 8) {
                final int n13 = i;
                array[n13] += n5;
            }
        }
    }

    /**
     * Opens the choice list with one row per entry of indices and row 0 highlighted, or closes it
     * when indices is null. The three arrays must have the same length, since drawChoiceList reads
     * each at the row index. Closing drops the row rectangles and confirmed but keeps data and
     * types, which the next opening replaces.
     */
    public static void setItems(final int[] indices, final short[] data, final byte[] types) {
        if (indices != null) {
            itemData = data;
            itemTypes = types;
            actionType = 0;
            choiceListOpen = true;
            itemIndices = indices;
        }
        else {
            choiceListOpen = false;
            hotspots = null;
            confirmed = false;
        }
    }

    /**
     * Returns label and value rows for a skill at level n, or null for triggers outside 1 to 4.
     * Triggers 1 and 4 give three rows from loadStats (damage with a percent sign, bonusPower, and
     * the extra effect's type and value); trigger 2 gives one extra-effect row from loadHitBoxes;
     * trigger 3 gives one row from the first passive entry.
     */
    private String[][] buildDescription(final SkillInfo skillInfo, final int n) {
        String[][] array = null;
        if (this.descriptionBuilder == null) {
            this.descriptionBuilder = new SkillEffect(null, null);
        }
        switch (skillInfo.trigger) {
            case 1:
            case 4: {
                this.descriptionBuilder.loadStats(skillInfo.target, n);
                (array = new String[3][2])[0][0] = "\u4f24\u5bb3";
                array[0][1] = this.descriptionBuilder.damage + "%";
                array[1][0] = "\u6d88\u8017";
                array[1][1] = "" + skillInfo.bonusPower;
                // getTypeName gives null for types it does not map, and drawDetailPanel skips rows
                // whose label is null.
                array[2][0] = getTypeName(this.descriptionBuilder.exType);
                array[2][1] = "" + this.descriptionBuilder.exValue;
                break;
            }
            case 2: {
                this.descriptionBuilder.loadHitBoxes(skillInfo.target, n);
                (array = new String[1][2])[0][0] = getTypeName(this.descriptionBuilder.exType);
                // Type 7 shows power as a percentage; other types look up the first entry of that
                // type.
                if (this.descriptionBuilder.exType == 7) {
                    array[0][1] = this.descriptionBuilder.power + "%";
                    break;
                }
                for (int i = 0; i < this.descriptionBuilder.entries.length; ++i) {
                    if (this.descriptionBuilder.exType == this.descriptionBuilder.entries[i][0]) {
                        // An entry whose second value is 1 is shown as a percentage and any other
                        // as a plain number; if no entry matches, the value stays null.
                        if (this.descriptionBuilder.entries[i][1] == 1) {
                            array[0][1] = (int)this.descriptionBuilder.entries[i][2] + "%";
                            break;
                        }
                        array[0][1] = "" + (int)this.descriptionBuilder.entries[i][2];
                        break;
                    }
                }
                break;
            }
            case 3: {
                this.descriptionBuilder.loadPassive(skillInfo.target, n);
                (array = new String[1][2])[0][0] = getTypeName(this.descriptionBuilder.entries[0][0]);
                if (this.descriptionBuilder.entries[0][1] == 1) {
                    array[0][1] = (int)this.descriptionBuilder.entries[0][2] + "%";
                    break;
                }
                array[0][1] = "" + (int)this.descriptionBuilder.entries[0][2];
                break;
            }
        }
        return array;
    }

    /**
     * Maps a tap to the choice list: the first tap on a row highlights it, and a second tap on the
     * highlighted row sets confirmed. Only the first matching rectangle counts, and a tap outside
     * every row changes nothing.
     */
    public static void selectHotspot(final float n, final float n2) {
        int n3 = 0;
        while (GameMenu.hotspots != null && n3 < GameMenu.hotspots.length) {
            if (GameMenu.hotspots[n3] != null && GameUtil.isOverlapMixed(n, n2, GameMenu.hotspots[n3].x, GameMenu.hotspots[n3].y, GameMenu.hotspots[n3].width, GameMenu.hotspots[n3].height)) {
                if (GameMenu.actionType == GameMenu.hotspots[n3].type) {
                    GameMenu.confirmed = true;
                    break;
                }
                GameMenu.actionType = (byte)GameMenu.hotspots[n3].type;
                break;
            }
            else {
                ++n3;
            }
        }
    }

    /**
     * Frame 5 of the six-frame strip in image 52, on layer 2000.
     */
    public static void drawLabel(final int x, final int y) {
        drawStripFrame(x, y, 52, 5, 6, 2000);
    }

    /**
     * Draws a bar with a plus sign at its right end and a minus sign at its left, and moves
     * hitBoxes onto those ends: [0] at (x - 20, y - 10) and [1] at (x + width, y - 10), both
     * 25x25. The boxes are made on the first call and only moved afterwards.
     */
    public static void drawProgressBar(final int x, final int y, final int width, final int percent) {
        if (GameMenu.hitBoxes == null) {
            (GameMenu.hitBoxes = new Rect2[2])[0] = new Rect2();
            GameMenu.hitBoxes[0].width = 25;
            GameMenu.hitBoxes[0].height = 25;
            GameMenu.hitBoxes[1] = new Rect2();
            GameMenu.hitBoxes[1].width = 25;
            GameMenu.hitBoxes[1].height = 25;
        }
        GameMenu.hitBoxes[0].x = x - 20;
        GameMenu.hitBoxes[0].y = y - 10;
        GameMenu.hitBoxes[1].x = x + width;
        GameMenu.hitBoxes[1].y = y - 10;
        SpriteCache.addPrimitive(x, y, width, 10, true, 0, 5584662, 2000);
        // percent is a share of the inner width; a 102-pixel bar at 50 fills 50 pixels.
        SpriteCache.addPrimitive(x + 1, y + 1, (width - 2) * percent / 100, 8, true, 0, 16768957, 2000);
        // A 6x2 bar crossed by a 2x6 bar forms the plus; the single 5x2 bar on the left is the
        // minus.
        SpriteCache.addPrimitive(x + width + 1, y + 4, 6, 2, true, 0, 16777215, 2000);
        SpriteCache.addPrimitive(x + width + 3, y + 2, 2, 6, true, 0, 16777215, 2000);
        SpriteCache.addPrimitive(x - 6, y + 4, 5, 2, true, 0, 16777215, 2000);
    }

    public static void drawIcon(final int index, final int x, final int y, final int max, final int value) {
        final short cell = (short)index;
        short fillHeight;
        if (max != 0) {
            // The thousandths step keeps precision before scaling to 16 pixels: value 3 of max 4
            // gives 3000 / 4 = 750, then 750 * 16 / 1000 = 12 pixels of fill.
            fillHeight = (short)(value * 1000 / max * 16 / 1000);
        }
        else {
            fillHeight = 0;
        }
        int imageId = 0;
        if (BattleScene.difficulty == 0) {
            imageId = 74;
        }
        else if (BattleScene.difficulty == 1) {
            imageId = 75;
        }
        // The sheet has 4 cells of 16 pixels per row, so index sits at column index % 4, row
        // index / 4.
        // Sheet 0 is used for difficulties other than 0 and 1.
        SpriteCache.queueFrame(imageId, x, y, cell % 4 * 16, cell / 4 * 16, 16, 16, 0, 0, 2000);
        if (fillHeight != 0) {
            // The overlay uses cell index + 16, four rows further down. It draws only that cell's
            // bottom fillHeight pixels, so the fill rises from the bottom of the icon.
            SpriteCache.queueFrame(imageId, x, y + 16 - fillHeight, (cell + 16) % 4 * 16, 16 - fillHeight + (cell + 16) / 4 * 16, 16, fillHeight, 0, 0, 2000);
        }
    }

    /**
     * Opens the popup: the start time and messageTimer restart, and billingPending blocks menu
     * input until it is dismissed. handleInput writes these four fields inline; a null message
     * shows the fixed label with numberFont instead.
     */
    private static void startMessage(final String message) {
        GameMenu.startTime = System.currentTimeMillis();
        GameMenu.messageTimer = 0;
        GameMenu.message = message;
        GameMenu.billingPending = true;
    }

    /**
     * Maps an effect type id to its label; ids 1 and 3 give the same label, and ids not listed,
     * such as 9, give null.
     */
    private static String getTypeName(final int type) {
        String name = null;
        switch (type) {
            case 3: {
                name = "\u653b\u51fb";
                break;
            }
            case 4: {
                name = "\u9632\u5fa1";
                break;
            }
            case 1: {
                name = "\u653b\u51fb";
                break;
            }
            case 6: {
                name = "\u7729\u6655";
                break;
            }
            case 2: {
                name = "\u8840\u91cf";
                break;
            }
            case 5: {
                name = "\u81f4\u547d";
                break;
            }
            case 7: {
                name = "\u6982\u7387";
                break;
            }
            case 10: {
                name = "\u65e0\u654c";
                break;
            }
            case 8: {
                name = "\u66b4\u51fb\u4f24\u5bb3";
                break;
            }
        }
        return name;
    }

    /**
     * Draws the strengthen box over the item page, only while busy: four backdrop tiles, a
     * 150-wide box at top n with height n2, a header picked by enhanceStage, the item row, the
     * enhance result at stage 3, and at stages 0 and 1 the confirm and close buttons.
     */
    private void drawPanelFrame(final int n, final int n2) {
        if (this.busy) {
            if (this.backdrop == null) {
                this.backdrop = SpriteCache.createSolidImage(93, 99, 68);
            }
            // Tiles sit in a 2x2 grid, i / 2 picking the column and i % 2 the row, 93 and 99
            // pixels apart.
            for (int i = 0; i < 4; ++i) {
                SpriteCache.addImage(this.backdrop, this.panelX + 7 + i / 2 * 93, this.panelY + 28 + i % 2 * 99, 0, 2000);
            }
            // Centred because the subtraction binds before the shift: panelWidth 201 gives panelX
            // + 25.
            int n3 = this.panelX + (panelWidth - 150 >> 1);
            drawBorderedPanel(n3, n, 150, n2, 16777215, 13290409, (byte)3, 2000);
            drawBorderedPanel(n3 + 2, n + 2, 146, n2 - 4, 16711637, 16711637, (byte)1, 2000);
            // Stages 0 and 1 take their header from image 43 and stages 2 to 4 from image 55, each
            // a band chosen by its source y.
            if (this.enhanceStage == 0) {
                SpriteCache.queueFrame(43, n3 + 75, n + 7, 0, 0, 49, 13, 2, 0, 2000);
            }
            else if (this.enhanceStage == 1) {
                SpriteCache.queueFrame(43, n3 + 75, n + 7, 0, 13, 49, 13, 2, 0, 2000);
            }
            else if (this.enhanceStage == 2) {
                SpriteCache.queueFrame(55, n3 + 75, n + 7, 0, 30, 62, 15, 2, 0, 2000);
                final int n4 = GameScreen.fontLineHeight + 3;
                final int n5 = n3 + 5;
                final int n6 = n + 28;
                drawBorderedPanel(n5, n6, 140, n4, 16759363, 16759363, (byte)2, 2000);
                // Stage 2 shows the stone count the break-down produced, kept in gemCount when it
                // happened.
                SpriteCache.addText("\u5f3a\u5316\u77f3*" + this.gemCount, n5 + 70, n6 + 2, 2, 54031, 2000);
            }
            else if (this.enhanceStage == 3) {
                SpriteCache.queueFrame(55, n3 + 75, n + 7, 0, 0, 62, 15, 2, 0, 2000);
            }
            else if (this.enhanceStage == 4) {
                SpriteCache.queueFrame(55, n3 + 75, n + 7, 0, 15, 62, 15, 2, 0, 2000);
            }
            if (this.currentSlot != null) {
                final int n7 = GameScreen.fontLineHeight + 3;
                drawBorderedPanel(n3 + 5, n + 28, 140, n7, 16759363, 16759363, (byte)2);
                this.currentSlot.playAnimAt(n3 + 8, n + 28 + n7 - 17, 2000);
                this.currentSlot.drawLabel(n3 + 35, n + 28 + 1, 0, 2000);
                if (this.enhanceStage == 3) {
                    int n8 = n + 28 + 3 + n7;
                    drawBorderedPanel(n3 + 5, n8, 140, 18, 16759363, 16759363, (byte)2);
                    final int n9 = n3 + 9;
                    final int n10 = n8 + 3;
                    // lastEnhance[0] is an attribute id, turned back into an icon slot with the
                    // inverse of the computeStats table: id 7 shows icon 0 and id 5 icon 8.
                    // lastEnhance[1] is drawn beside it, then an arrow, then the current value of
                    // attributes[lastEnhance[2]].
                    final short n11 = this.currentSlot.lastEnhance[0];
                    int n12 = 0;
                    switch (n11) {
                        case 5: {
                            n12 = 8;
                            break;
                        }
                        case 6: {
                            n12 = 9;
                            break;
                        }
                        case 1: {
                            n12 = 4;
                            break;
                        }
                        case 7: {
                            n12 = 0;
                            break;
                        }
                        case 8: {
                            n12 = 2;
                            break;
                        }
                        case 9: {
                            n12 = 1;
                            break;
                        }
                        case 10: {
                            n12 = 3;
                            break;
                        }
                        case 3: {
                            n12 = 5;
                            break;
                        }
                        case 4: {
                            n12 = 6;
                            break;
                        }
                        case 11: {
                            n12 = 7;
                            break;
                        }
                    }
                    drawStripFrame(n9, n10, 51, n12, 14, 2000);
                    final String string = "" + (int)this.currentSlot.lastEnhance[1];
                    final int n13 = n9 + 35;
                    GameUtil.drawNumber(153, string, n13 + 3, n10 + 5, 7, 7, 2000, 1, 0);
                    SpriteCache.queueFrame(36, n3 + 73, n10, 6, 0, 6, 9, 0, 0, 2000);
                    GameUtil.drawNumber(154, "" + (int)this.currentSlot.attributes[this.currentSlot.lastEnhance[2]][1], n3 + 88, n10 + 5, 7, 7, 2000, 1, 0);
                }
            }
            // Button positions are recorded here on every draw for move, which treats each as a
            // 25x13 button grown by 3 pixels on every side.
            if (this.enhanceStage == 0 || this.enhanceStage == 1) {
                final int n14 = n3;
                this.confirmX = n14 + 5;
                this.confirmY = n + n2 - 3;
                this.closeX = n14 + 150 - 5 - 25;
                this.closeY = n + n2 - 3;
                SpriteCache.queueFrame(53, n3 + 5, n + n2 - 3, 0, 0, 25, 13, 4, 0, 2000);
                SpriteCache.queueFrame(53, n3 + 150 - 5, n + n2 - 3, 0, 13, 25, 13, 5, 0, 2000);
            }
        }
    }

    /**
     * Runs sms.s main for option code n, remembering where to come back to: mode n2 and layout n3,
     * which applyPendingState restores. A return mode of -1 hides the hand until the menu closes.
     */
    private void initScript(final int n, final int n2, final int n3) {
        nextAction = (byte)n2;
        nextSubState = (byte)n3;
        if (nextAction == -1) {
            idle = false;
        }
        // currentCode is what the script reads back through the getSelect callback.
        currentCode = (byte)n;
        actionType = 0;
        // layout is zeroed while the script runs; applyPendingState puts back the value saved in
        // nextSubState.
        this.layout = 0;
        GameScreen.pointerVisible = false;
        if (GameMenu.smsScript == null) {
            GameMenu.smsScript = SpriteCache.loadScript("/gamess/sms.s", GameMenu.resourceLoader);
        }
        GameMenu.smsScript.callFunctionByName("main");
    }

    /**
     * Border and fill in the same orange, bevel 2, layer 2000.
     */
    private static void drawFrame(final int n, final int n2, final int n3, final int n4) {
        drawBorderedPanel(n, n2, n3, n4, 16759363, 16759363, (byte)2, 2000);
    }

    /**
     * Achievement page: one list row per labels entry, built on the first draw and kept, with the
     * archive point total under the list.
     */
    private void drawItemList(final int n, final int n2) {
        final int n3 = n + 17;
        final int n4 = n2 + 35;
        if (this.tabs[5] == null) {
            this.tabs[5] = new ScrollGrid(this, (byte)6, 1, n3 - 5, n4, 160, GameScreen.fontLineHeight + 3, 0, 4);
            if (labels != null) {
                for (int i = 0; i < labels.length; ++i) {
                    this.tabs[5].labels.addElement("" + i);
                    final ScrollGrid listWidget = this.tabs[5];
                    ++listWidget.itemCount;
                }
                // With fontLineHeight 12, scrollLimit is 60 and visibleRows is min((160 - 60) / 19
                // + 1, rows) = 6 when there are at least six achievements.
                final short scrollLimit = (short)(GameScreen.fontLineHeight * 4 + 12);
                this.tabs[5].scrollLimit = scrollLimit;
                this.tabs[5].visibleRows = (byte)Math.min((160 - scrollLimit) / (GameScreen.fontLineHeight + 7) + 1, labels.length);
                final ScrollGrid listWidget2 = this.tabs[5];
                final int n5 = scrollLimit - 4;
                final int n6 = (this.tabs[5].visibleRows - 1) * (GameScreen.fontLineHeight + 7);
                listWidget2.barX = (short)(n3 + 173);
                listWidget2.barY = (short)n4;
                listWidget2.barWidth = 4;
                // The scroll bar height is scrollLimit - 4 plus fontLineHeight + 7 for every
                // visible row after the first: 56 + 5 * 19 = 151 in the same example.
                listWidget2.barHeight = (short)(n5 + n6);
            }
            this.tabs[5].focused = false;
            this.tabs[5].active = false;
            this.tabs[5].itemAreas = new Rect2[labels.length];
        }
        this.tabs[5].drawList();
        final int n7 = n3 + 47;
        final int n8 = n4 + 160 + 5;
        drawStripFrame(n7, n8, 48, 6, 7, 2000);
        GameUtil.drawNumber(153, "" + archiveCount, n7 + 48 + 5, n8 + 5, 7, 7, 2000, 0, 0);
    }

    /**
     * Hides the menu and reports code n to the listener: paused stops drawing and input, mode 99
     * matches no page, and interactive stays false until the next paint. This class uses codes 0,
     * 1, 8, 80 and 12.
     */
    private void openScreen(final int n) {
        paused = true;
        mode = 99;
        enabled = true;
        this.interactive = false;
        this.listener.onPointer(this.index, n, 0);
    }

    /**
     * Help page: one row per helpTexts entry in tabs[7], built once. At layout 2 the backButton
     * view is drawn instead of the list.
     */
    private void drawSkillList(final int n, final int n2) {
        final int n3 = n + 17;
        final int n4 = n2 + 35;
        if (this.tabs[7] == null) {
            this.tabs[7] = new ScrollGrid(this, (byte)21, 1, n3 - 5, n4, 160, GameScreen.fontLineHeight + 3, 0, 4);
            if (helpTexts != null) {
                for (int i = 0; i < helpTexts.length; ++i) {
                    this.tabs[7].labels.addElement("" + i);
                    final ScrollGrid listWidget = this.tabs[7];
                    ++listWidget.itemCount;
                }
                // visibleRows is how many rows of fontLineHeight + 7 fit in 176 pixels, capped at
                // the entry count; with fontLineHeight 12 that is 176 / 19 = 9, so all seven help
                // entries fit.
                this.tabs[7].visibleRows = (byte)Math.min(176 / (GameScreen.fontLineHeight + 7), helpTexts.length);
                final ScrollGrid listWidget2 = this.tabs[7];
                final int n5 = this.tabs[7].visibleRows * (GameScreen.fontLineHeight + 7);
                listWidget2.barX = (short)(n3 + 175);
                listWidget2.barY = (short)n4;
                listWidget2.barWidth = 4;
                listWidget2.barHeight = (short)n5;
            }
            this.tabs[7].focused = false;
            this.tabs[7].active = false;
            this.tabs[7].itemAreas = new Rect2[helpTexts.length];
        }
        if (this.layout <= 1) {
            this.tabs[7].drawList();
        }
        else if (this.layout == 2) {
            this.backButton.drawList();
        }
    }

    /**
     * Moves the choice-list highlight with wraparound: the 8200 mask steps back and the 16896 mask
     * steps forward. With three rows, back from 0 lands on 2 and forward from 2 lands on 0. At
     * most one of the two masks is consumed per call.
     */
    public static void handleKeys() {
        if (Flags.consume(8200)) {
            if (--GameMenu.actionType < 0) {
                GameMenu.actionType = (byte)(GameMenu.itemIndices.length - 1);
            }
        }
        else if (Flags.consume(16896)) {
            ++GameMenu.actionType;
            if (GameMenu.actionType >= GameMenu.itemIndices.length) {
                GameMenu.actionType = 0;
            }
        }
    }

    /**
     * Draws the mode 12 option list: up to pageSize rows from scrollOffset, each fontLineHeight +
     * 11 pixels apart, then the confirm and back labels in the bottom corners. An empty list draws
     * nothing, not even those labels.
     */
    private void drawListPanel(int t, int i1) {
        int j1 = itemList.size();
        if (j1 == 0)
            return;
        // Scroll arrows appear only when all rows, each fontHeight + 11 pixels, do not fit in
        // panelHeight. The up arrow shows when rows are hidden above, the down arrow when rows remain
        // past the page.
        if ((GameScreen.fontLineHeight + 11) * j1 + 20 > panelHeight) {
            if (scrollOffset > 0) {
                SpriteCache.drawFrame(38, GameScreen.screenWidth / 2, i1 + 8, 17, 0, 2000);
            }
            if (scrollOffset + pageSize < j1) {
                SpriteCache.drawFrame(37, GameScreen.screenWidth / 2, -14 + i1 + panelHeight, 33, 0, 2000);
            }
        }
        int l2 = Math.min(scrollOffset + pageSize, j1);
        for (int i3 = scrollOffset; i3 < l2; i3++) {
            int j3 = t + 17;
            // Rows are placed relative to scrollOffset, so that row is always at the top: with
            // fontLineHeight 12, row 5 at scrollOffset 3 sits 46 pixels below y.
            int k3 = i1 + (i3 - scrollOffset) * (GameScreen.fontLineHeight + 11);
            // A row's rectangle is made the first time that row is drawn and is not moved
            // afterwards.
            if (buttonAreas != null && buttonAreas[i3] == null)
                buttonAreas[i3] = new Rect2(j3, k3, panelWidth - 34, GameScreen.fontLineHeight + 5, i3);
            int l3;
            // The selected row is drawn 2 pixels higher in the highlight colour, its text in a
            // lighter colour, and the hand target moves to its right end.
            if (selectedIndex == i3) {
                drawBorderedPanel(j3, k3 - 2, panelWidth - 34, GameScreen.fontLineHeight + 5, 0xffba43, 0xffba43, (byte) 2, 2000);
                clickPos[0] = j3 + (panelWidth - 34) - 10;
                clickPos[1] = GameScreen.fontLineHeight + k3 - 5;
                l3 = 0xffdfbd;
            } else {
                drawBorderedPanel(j3, k3, panelWidth - 34, GameScreen.fontLineHeight + 5, 0xcf8535, 0xcf8535, (byte) 2, 2000);
                l3 = 0x80705f;
            }
            drawTextShadow((String) itemList.elementAt(i3), panelX + (panelWidth / 2), k3 + 2, 0x553716, l3, 2, 2000);
        }

        // Each label is drawn twice, one pixel apart, the black copy underneath acting as a
        // shadow.
        SpriteCache.addText("\u786E\u5B9A", t + 5, (i1 - 15) + panelHeight - 5, 4, 0, 2000);
        SpriteCache.addText("\u786E\u5B9A", t + 5, (i1 - 15) + panelHeight - 6, 4, 0xff0000, 2000);
        SpriteCache.addText("\u8FD4\u56DE", (t + panelWidth) - 5 + 1, (i1 - 15) + panelHeight - 5, 5, 0, 2000);
        SpriteCache.addText("\u8FD4\u56DE", (t + panelWidth) - 5, (i1 - 15) + panelHeight - 6, 5, 0xffffff, 2000);
    }

    /**
     * Skill page with three sub-tabs in tabs[3]: 0 lists learnable skills with the free point
     * count, 1 shows the six shortcut slots above the learned active skills, 2 asks whether to
     * reset all skills.
     */
    private void drawSkillTab(int i, int j) {
        int k = i + 17;
        int l = j + 58;
        if (tabs[3] == null) {
            tabs[3] = new ScrollGrid(this, (byte) 15, 3, k, l - 22, 47, 18, 13, 0);
            tabs[3].labels.addElement("3");
            tabs[3].itemCount++;
            tabs[3].labels.addElement("4");
            tabs[3].itemCount++;
            tabs[3].labels.addElement("5");
            tabs[3].itemCount++;
            tabs[3].focused = false;
            tabs[3].active = false;
            tabs[3].itemAreas = new Rect2[3];
        }
        tabs[3].drawList();
        if (tabs[3].cursor == 0) {
            drawBorderedPanel(k, l, panelWidth - 34, 144, 0xcf8535, 0xcf8535, (byte) 2, 2000);
            int x = k + 1;
            // Four column headers 43 pixels apart, icons 10 to 13 of strip 51, with a divider line
            // between neighbouring columns.
            for (int i1 = 0; i1 < 4; i1++) {
                drawStripFrame(x, l + 6, 51, i1 + 10, 14, (short) 2000);
                x += 43;
                if (i1 < 3) {
                    SpriteCache.addRect(x - 4, l + 16, x - 4, l + 16 + 123, 0xffba43, 2000);
                }
            }

            int px = k + 47;
            int py = l + 144 + 5;
            drawStripFrame(px, py, 48, 2, 7, (short) 2000);
            GameUtil.drawNumber(153, "" + (int) Hero.levelUps, px + 48 + 5, py + 5, 7, 7, 2000, 0, 0);
            if (learnCells[0] == null) {
                // k += 11 runs only while the grid is being built and shifts its x; nothing later
                // in this branch reads k.
                learnCells[0] = new ScrollGrid(this, (byte) 16, 4, k += 11, l + 25, 18, 18, 24, 13);
                for (int j1 = 0; j1 < equipments.length; j1++) {
                    learnCells[0].labels.addElement("" + j1);
                    learnCells[0].itemCount++;
                }

                learnCells[0].focused = false;
                learnCells[0].active = false;
                learnCells[0].itemAreas = new Rect2[equipments.length];
            }
            learnCells[0].drawList();
            // Layout 3 is the learn detail opened from this grid, drawn over the list.
            if (layout == 3)
                drawDetailPanel(i, j);
        } else if (tabs[3].cursor == 1) {
            drawBorderedPanel(k, l, panelWidth - 34, 160, 0, 0, (byte) 2);
            drawPlainPanel(k, l, panelWidth - 34, 90);
            drawPlainPanel(k, l + 90 + 4, panelWidth - 34, 66);
            SpriteCache.addPrimitive(k + 2, l + 2, panelWidth - 30 - 8, 12, true, 0, 0xffba43, 2000);
            drawStripFrame((k + 64) - 11, l + 2, 52, 3, 6, (short) 2000);
            SpriteCache.addPrimitive(k + 2, l + 90 + 4 + 2, panelWidth - 30 - 8, 12, true, 0, 0xffba43, 2000);
            drawStripFrame((k + 64) - 11, l + 90 + 4 + 2, 52, 4, 6, (short) 2000);
            int k1;
            if (learnCells[1] == null) {
                learnCells[1] = new ScrollGrid(this, (byte) 17, 5, k + 5, l + 23, 22, 22, 12, 6);
                for (k1 = 0; k1 < 6; k1++) {
                    learnCells[1].labels.addElement("");
                    learnCells[1].itemCount++;
                }

                learnCells[1].focused = false;
                learnCells[1].active = false;
                learnCells[1].itemAreas = new Rect2[6];
            }
            // A shortcut slot shows a skill label only where dataBuffer holds 2, using the skill
            // id kept at the same index of tileFlags.
            for (k1 = 0; k1 < 6; k1++)
                if (BattleScene.dataBuffer[k1] == 2)
                    learnCells[1].labels.setElementAt("Skill" + (int) BattleScene.tileFlags[k1], k1);
                else
                    learnCells[1].labels.setElementAt("", k1);

            learnCells[1].drawList();
            if (dialogButtons[0] == null) {
                dialogButtons[0] = new ScrollGrid(this, (byte) 14, 4, k + 11, (l + 90 + 4 + 22) - 0, 18, 18, 3, 3);
                for (k1 = 0; k1 < 8; k1++) {
                    dialogButtons[0].labels.addElement("");
                    dialogButtons[0].itemCount++;
                }

                dialogButtons[0].focused = false;
                dialogButtons[0].active = false;
                dialogButtons[0].itemAreas = new Rect2[8];
            }
            if (dialogButtons[1] == null) {
                dialogButtons[1] = new ScrollGrid(this, (byte) 14, 2, (k + 116) - 0, (l + 90 + 4 + 22) - 0, 18, 18, 3, 3);
                for (k1 = 0; k1 < 4; k1++) {
                    dialogButtons[1].labels.addElement("");
                    dialogButtons[1].itemCount++;
                }

                dialogButtons[1].focused = false;
                dialogButtons[1].active = false;
                dialogButtons[1].itemAreas = new Rect2[4];
            }
            int l1 = 0;
            int i2 = 0;
            // Learned skills (rarity above 0) with trigger 1 fill dialogButtons[0] from its first
            // cell and trigger 4 skills fill dialogButtons[1]; other triggers are not listed.
            for (k1 = 0; k1 < equipments.length; k1++)
                if (equipments[k1].rarity > 0)
                    if (equipments[k1].trigger == 1) {
                        dialogButtons[0].labels.setElementAt("Skill" + k1, l1);
                        l1++;
                    } else if (equipments[k1].trigger == 4) {
                        dialogButtons[1].labels.setElementAt("Skill" + k1, i2);
                        i2++;
                    }

            // The rest of the first six and first two cells are blanked, so a skill that is no
            // longer learned drops out after a reset.
            while (l1 < 6)
                dialogButtons[0].labels.setElementAt("", l1++);
            while (i2 < 2)
                dialogButtons[1].labels.setElementAt("", i2++);

            dialogButtons[0].drawList();
            dialogButtons[1].drawList();
        } else if (tabs[3].cursor == 2) {
            // The question is centred and wrapped to panelWidth - 54; the two single-character
            // labels mark the confirm and cancel corners.
            drawPlainPanel(k, l, panelWidth - 34, 144);
            GameUtil.drawTextAt("\u662F\u5426\u91CD\u7F6E\u6240\u6709\u5DF2\u5B66\u6280\u80FD", k + (panelWidth - 34 >> 1), (l + 144 / 2) - 20, panelWidth - 54, 2, 0xffffff, 2000);
            SpriteCache.addText("\u662F", k + 2, l + 144, 4, 0xffffff, 2000);
            SpriteCache.addText("\u5426", (k + panelWidth) - 36, l + 144, 5, 0xffffff, 2000);
        }
    }

    /**
     * Fills labels from archives.db, fetching row i + 1 by its number as a string and copying its
     * columns 1 to 5 into columns 0 to 4. Every row starts locked and archiveCount restarts at 0,
     * so a second call forgets all unlocks.
     */
    public static void loadArchives() {
        archiveCount = 0;
        DataTable dt = GameUtil.loadTable("/gamedb/archives.db");
        labels = new String[dt.getRowCount()][6];
        for (int i = 0; i < labels.length; i++) {
            String[] sa = GameUtil.getRowStrings(dt, i + 1 + "");
            labels[i][0] = sa[1];
            labels[i][1] = sa[2];
            labels[i][2] = sa[3];
            labels[i][3] = sa[4];
            labels[i][4] = sa[5];
            labels[i][5] = "0";
        }
    }

    /**
     * Skill learn detail: a box with a name bar and a stats area, one row per leftLabels entry
     * showing the current value and, after an arrow, the value from rightLabels, then the level
     * box. Both arrays come from buildDescription for the same skill, so they have the same
     * length.
     */
    private void drawDetailPanel(int x, int y) {
        int lineHeight = GameScreen.fontLineHeight + 3;
        int dw = 147;
        int dh = 125;
        // Centres the 147x125 box in the panelWidth by panelHeight area, because the shift binds after
        // the subtraction. For example panelWidth 227 gives bx = x + 40.
        int bx = (panelWidth - dw >> 1) + x;
        int by = (panelHeight - dh >> 1) + y;

        drawBorderedPanel(bx, by, dw, dh, 0xffffff, 0xcacba9, (byte) 3, 2000);
        drawBorderedPanel(bx + 2, by + 2, dw - 4, dh - 4, 0xfeffd5, 0xfeffd5, (byte) 1, 2000);
        int sx = bx + 5;
        int sy = by + 5;
        int rw = dw - 10;
        // The stats area takes the height left after the name bar and bottom buttons, dh -
        // fontLineHeight - 29; with fontLineHeight 12 that is 84.
        int sh1 = dh - GameScreen.fontLineHeight - 26 - 3;
        drawBorderedPanel(sx, sy, rw, lineHeight, 0xffba43, 0xffba43, (byte) 3, 2000);
        sy += lineHeight + 3;
        drawBorderedPanel(sx, sy, rw, sh1, 0xffba43, 0xffba43, (byte) 3, 2000);
        sx += 4;
        sy += 3;
        // Rows with a null label, from types getTypeName does not map, are skipped and take no
        // space.
        for (int i = 0; i < leftLabels.length; i++)
            if (leftLabels[i][0] != null) {
                SpriteCache.addText(leftLabels[i][0], sx, sy, 0, 0xcf8535, 2000);
                int tw = GameScreen.font.measureWidth(leftLabels[i][0]);
                GameUtil.drawNumber(153, leftLabels[i][1], sx + tw + 3, sy + 7, 7, 7, 2000, 0, 0);
                // The arrow's x depends on half the label width, so longer labels push it right.
                int cx = sx + (tw / 2) + 68;
                SpriteCache.queueFrame(36, cx, sy + 5, 6, 0, 6, 9, 0, 0, 2000);
                GameUtil.drawNumber(154, rightLabels[i][1], cx + 10, sy + 7, 7, 7, 2000, 0, 0);
                sy += GameScreen.fontLineHeight;
            }

        SpriteCache.queueFrame(53, bx + 4, by + dh - 3, 0, 0, 25, 13, 4, 0, 2000);
        SpriteCache.queueFrame(53, bx + dw - 4, by + dh - 3, 0, 13, 25, 13, 5, 0, 2000);

        drawSkillIcon((SkillInfo) learnCells[0].hoverTarget, bx + 10, by + 5 + lineHeight - 20);
        SpriteCache.addText(((SkillInfo) learnCells[0].hoverTarget).name, bx + 10 + 16 + 4, by + 7, 0, 0xffffff, 2000);

        // ly centres the 9-pixel arrow frames and ry the 13-pixel level box inside the name bar.
        int ly = (lineHeight - 9 >> 1) + (by + 5);
        by += 5;
        int ry = by + (lineHeight - 13 >> 1);
        SpriteCache.queueFrame(36, bx + 100, ly, 0, 0, 6, 9, 0, 0, 2000);
        SpriteCache.addPrimitive(bx + 100 + 7, ry, 18, 13, true, 0, 0, 2000);
        // The number shown is the level the skill would reach: its rarity plus the chosen bonus.
        GameUtil.drawNumber(153, ((SkillInfo) learnCells[0].hoverTarget).rarity + bonus + "",
                bx + 100 + 9, ry + 3, 7, 7, 2000, 0, 0);
        bx += 100;
        SpriteCache.queueFrame(36, bx + 7 + 18 + 1, ly, 6, 0, 6, 9, 0, 0, 2000);
    }

    /**
     * Builds the 16 skills for the current difficulty once: ids 1 to 16 at difficulty 0 and 17 to
     * 32 at difficulty 1. Later calls return at once, so the list stays as first built.
     */
    public static void loadSkills() {
        if (equipments != null)
            return;
        int skills[];
        if (BattleScene.difficulty == 0)
            skills = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10,
                    11, 12, 13, 14, 15, 16};
        else if (BattleScene.difficulty == 1)
            skills = new int[]{17, 18, 19, 20, 21, 22, 23, 24, 25, 26,
                    27, 28, 29, 30, 31, 32};
        else
            skills = null;
        equipments = new SkillInfo[16];
        for (int i = 0; i < equipments.length; i++)
            if (skills[i] != 0) {
                equipments[i] = new SkillInfo();
                SkillEffect equipSkill = new SkillEffect(null, null);
                equipments[i].kind = (byte) skills[i];
                // Record columns: 1 name, 2 trigger, 3 icon slot, 4 start level, 5 chance, which
                // caps rarity + bonus in the learn panel, 6 target, 7 text and 8 a comma pair.
                String[] sa = SkillEffect.loadRecord(0, skills[i]);
                equipments[i].name = sa[1];
                equipments[i].trigger = (byte) Integer.parseInt(sa[2]);
                equipments[i].slot = (byte) Integer.parseInt(sa[3]);
                equipments[i].startLevel = (byte) Integer.parseInt(sa[4]);
                equipments[i].chance = (byte) Integer.parseInt(sa[5]);
                equipments[i].target = (byte) Integer.parseInt(sa[6]);
                equipments[i].summary = equipments[i].detail = sa[7];
                // Column 8 holds bonusPower and an optional duration: "30,5" sets both, "30"
                // leaves durationSeconds at its default.
                String[] sb = GameUtil.split(sa[8], ',');
                equipments[i].bonusPower = Integer.parseInt(sb[0]);
                if (sb.length > 1)
                    equipments[i].durationSeconds = Integer.parseInt(sb[1]);
                // Kinds 1 and 17, the first id of each table, start learned at level 1 and are
                // configured at once; releaseResources never resets them.
                if (equipments[i].kind == 1 || equipments[i].kind == 17) {
                    equipments[i].rarity = 1;
                    equipSkill.configure(equipments[i]);
                }
            }
    }

    /**
     * Prop page: four item-kind tabs in tabs[2], a 35-cell okButton grid and the money total. The
     * grid is relabelled only when needsRefresh is set.
     */
    private void drawPropTab(int i, int j) {
        int l = i + 16;
        int j1 = j + 58;
        if (tabs[2] == null) {
            tabs[2] = new ScrollGrid(this, (byte) 10, 4, l, j1 - 22, 41, 18, 2, 0);
            tabs[2].labels.addElement("12");
            tabs[2].itemCount++;
            tabs[2].labels.addElement("11");
            tabs[2].itemCount++;
            tabs[2].labels.addElement("13");
            tabs[2].itemCount++;
            tabs[2].labels.addElement("14");
            tabs[2].itemCount++;
            tabs[2].focused = false;
            tabs[2].active = false;
            tabs[2].itemAreas = new Rect2[4];
        }
        tabs[2].drawList();
        drawBorderedPanel(l, j1, panelWidth - 31, 140, 0xcf8535, 0xcf8535, (byte) 2, 2000);
        int mx = l + 47;
        int my = j1 + 140 + 5;
        drawStripFrame(mx, my, 48, 1, 7, (short) 2000);
        GameUtil.drawNumber(153, Item.money + "", mx + 48 + 5, my + 5, 7, 7, 2000, 0, 0);
        if (okButton == null) {
            okButton = new ScrollGrid(this, (byte) 14, 7, l += 13, j1 + 10, 18, 18, 3, 5);
            for (int k1 = 0; k1 < 35; k1++) {
                okButton.labels.addElement("");
                okButton.itemCount++;
            }

            okButton.focused = false;
            okButton.active = false;
            okButton.itemAreas = new Rect2[35];
        }
        int[] ai = null;
        if (needsRefresh) {
            okButton.clearLabels();
            // Tab 0 lists kind 2 (allIds), 1 kind 1 (listIndexA), 2 kind 3 (buyIds) and 3 kind 4
            // (listIndexD); a list that buildIndexLists has never filled is null and leaves the
            // grid blank.
            switch (tabs[2].cursor) {
                case 1:
                    ai = listIndexA;
                    break;

                case 0:
                    ai = allIds;
                    break;

                case 2:
                    ai = buyIds;
                    break;

                case 3:
                    ai = listIndexD;
                    break;
            }
            // Labels are "prop" plus the backpack index, so cell i refers to backpack slot ai[i].
            if (ai != null)
                for (int i1 = 0; i1 < ai.length; i1++)
                    okButton.labels.setElementAt("prop" + ai[i1], i1);

            needsRefresh = false;
        }
        okButton.drawList();
        // The choice list is drawn last so it lies over the grid.
        drawChoiceList(-1, 77, 2000);
    }

    // Item detail panel; mode 9 also shows the item's stat rows.
    private void drawAttributePanel(int x, int y) {
        // Mode 9 shows the item box, a cost table from getMoneyCost, getStoneCost and
        // getSuccessRate, and the stat block; mode 10 has the item box and a taller block. Both
        // end with the money row, the bottom buttons, okButton and the strengthen box from
        // drawPanelFrame.
        int width = 167;
        int height = 46;
        int headerH = 68;
        int left = x + 17;
        int top = y + 35;

        drawBorderedPanel(left, top, width, height, 13600053, 13600053, (byte) 2, 2000);

        this.buttonBar.drawAt(this.panelWidth / 2 + x, top + height, 2000);
        this.buttonBar.update();

        // The header uses source row 21 of image 54 in mode 9 and row 42 otherwise.
        if (mode == 9) {
            SpriteCache.queueFrame(54, this.panelWidth / 2 + x, y + 6, 0, 21, 57, 21, 2, 0, 2000);
            top += height + 7;
            height = 47;
            drawBorderedPanel(left, top, width, height, 4868682, 0, (byte) 2, 2000);
            SpriteCache.addRect(left + 3, top, left + 3 + 37, top, 0, 2000);

            SpriteCache.queueFrame(54, left + 4, top - 5, 0, 63, 57, 21, 0, 0, 2000);

            SpriteCache.queueFrame(48, left + 6, top + 8 + 2, 0, 39, 48, 13, 0, 0, 2000);
            SpriteCache.queueFrame(48, left + 6, top + 8 + 17 + 2, 0, 52, 48, 13, 0, 0, 2000);
            SpriteCache.queueFrame(48, left + 81 + 6, top + 8 + 17 + 2, 0, 65, 48, 13, 0, 0, 2000);
            if (this.currentSlot != null) {
                this.currentSlot.playAnimAt(left + 76, y + 50, 2000);
                GameUtil.drawNumber(153, "" + this.currentSlot.getMoneyCost(), left + 58, top + 10 + 5, 7, 7, 2000, 1, 0);
                GameUtil.drawNumber(153, "" + this.currentSlot.getStoneCost(), left + 58, top + 17 + 10 + 5, 7, 7, 2000, 1, 0);
                GameUtil.drawNumber(153, "" + this.currentSlot.getSuccessRate() + "%", left + 127, top + 17 + 10 + 5, 7, 7, 2000, 1, 0);
                // The hand target sits on the item box at the same x in both modes.
                this.clickPos[0] = left + 92 - 5;
                this.clickPos[1] = y + 35 + 31 - 5;
            }
            top += 48;
            height = 45;
        } else {
            SpriteCache.queueFrame(54, this.panelWidth / 2 + x, y + 6, 0, 42, 57, 21, 2, 0, 2000);
            if (this.currentSlot != null) {
                this.currentSlot.playAnimAt(left + 76, y + 50, 2000);
                this.clickPos[0] = left + 92 - 5;
                this.clickPos[1] = top + 31 - 5;
            }
            top += 78;
            height = headerH;
        }
        drawBorderedPanel(left, top, width, height, 13600053, 13600053, (byte) 2);
        // Gold row under the stat block.
        drawBorderedPanel(left, top + height + 1, width, 17, 4868682, 0, (byte) 2);
        SpriteCache.queueFrame(48, left + 33, top + height + 1 + 2, 0, 13, 48, 13, 0, 0, 2000);
        int textX = left + 33 + 48 + 3;
        int textY = top + height + 3 + 5;
        GameUtil.drawNumber(153, "" + Item.money, textX, textY, 7, 7, 2000, 1, 0);

        // The confirm button frame is row 3 in mode 9 and row 2 otherwise; the back button is the
        // same in both.
        SpriteCache.queueFrame(53, x + 3, y + this.panelHeight - 20, 0, (mode == 9 ? 3 : 2) * 13, 25, 13, 0, 0, 2000);
        SpriteCache.queueFrame(53, x + this.panelWidth - 3, y + this.panelHeight - 20, 0, 13, 25, 13, 1, 0, 2000);

        if (needsRefresh) {
            this.okButton.clearLabels();
            if (this.listIndexA != null) {
                for (int i = 0; i < this.listIndexA.length; i++) {
                    // setElementAt needs slot i to already exist, so listIndexA must not be longer
                    // than okButton's labels.
                    this.okButton.labels.setElementAt("prop" + this.listIndexA[i], i);
                }
            }
            needsRefresh = false;
        }
        this.okButton.drawList();

        // The strengthen box is 10 pixels taller in mode 9 to fit its item row and result.
        if (mode == 9) {
            drawPanelFrame(y + 73, 83);
        } else {
            drawPanelFrame(y + 73, 73);
        }
    }

    // Depot panel.
    private void drawDepotPanel(int x, int y) {
        // Depot page (mode 11): the single top cell, 21 bag cells labelled "depot" plus the bag
        // index, then the kind tabs, the backpack grid and the choice list.
        int panelW = this.panelWidth - 31;
        int left = x + 17;
        int top = y + 35;

        SpriteCache.queueFrame(54, this.panelWidth / 2 + x, y + 6, 0, 84, 57, 21, 2, 0, 2000);
        this.bagCells[0].drawList();

        if (this.bagCells[1] == null) {
            // Pre-allocate 21 empty slots.
            this.bagCells[1] = new ScrollGrid(this, (byte) 13, 7, left + 12, top + 10, 18, 18, 3, 5);
            for (int i = 0; i < 21; i++) {
                this.bagCells[1].labels.addElement("");
                this.bagCells[1].itemCount++;
            }
            this.bagCells[1].focused = false;
            this.bagCells[1].active = false;
            this.bagCells[1].itemAreas = new Rect2[21];
        }
        this.bagCells[1].drawList();
        // The bag cells are relabelled before the okButton block below clears needsRefresh; in the
        // other order the bag labels would not update.
        if (needsRefresh) {
            for (int i = 0; i < this.bagCells[1].labels.size(); i++) {
                this.bagCells[1].labels.setElementAt("", i);
            }
            // Item.bag must not hold more than 21 slots, since setElementAt needs the cell to
            // exist.
            if (Item.bag != null) {
                for (int i = 0; i < Item.bag.length; i++) {
                    if (Item.bag[i] != null) {
                        this.bagCells[1].labels.setElementAt("depot" + i, i);
                    }
                }
            }
        }

        this.tabs[2].drawList();
        // The lower panel's colour depends on highlight, showing which column takes input.
        drawBorderedPanel(left, top + 123, panelW, 45,
                !this.highlight ? 13600053 : 9461029,
                !this.highlight ? 13600053 : 9461029, (byte) 2);

        // Pre-allocate 35 list slots.
        if (this.okButton == null) {
            this.okButton = new ScrollGrid(this, (byte) 14, 7, left + 12, top + 125, 18, 18, 3, 5);
            for (int i = 0; i < 35; i++) {
                this.okButton.labels.addElement("");
                this.okButton.itemCount++;
            }
            this.okButton.visibleRows = 2;
            this.okButton.barX = (short) (left + 174);
            this.okButton.barY = (short) (top + 123);
            this.okButton.barWidth = 4;
            this.okButton.barHeight = 46;
            this.okButton.focused = false;
            this.okButton.active = false;
            this.okButton.itemAreas = new Rect2[35];
        }
        if (needsRefresh) {
            int[] ids;
            this.okButton.clearLabels();
            switch (this.tabs[2].cursor) {
                case 0:
                    ids = this.allIds;
                    break;
                case 1:
                    ids = this.listIndexA;
                    break;
                case 2:
                    ids = this.buyIds;
                    break;
                case 3:
                    ids = this.listIndexD;
                    break;
                default:
                    ids = null;
                    break;
            }
            if (ids != null) {
                for (int i = 0; i < ids.length; i++) {
                    this.okButton.labels.setElementAt("prop" + ids[i], i);
                }
            }
            needsRefresh = false;
        }
        this.okButton.drawList();
        drawChoiceList(-1, 77, 2000);
    }

    // Shop panel.
    private void drawShopPanel(int x, int y) {
        // Shop page (mode 8): the top cell, stock cells labelled "buy" plus the stock index, the
        // price of the selected stock item, kind tabs, the backpack grid for selling and the money
        // total.
        int left = x + 17;
        int top = y + 35;

        SpriteCache.queueFrame(54, this.panelWidth / 2 + x, y + 6, 0, 0, 57, 21, 2, 0, 2000);
        this.bagCells[0].drawList();

        if (this.bagCells[1] == null) {
            this.bagCells[1] = new ScrollGrid(this, (byte) 13, 7, left + 12, top + 10, 18, 18, 3, 5);
            // Stock cells are made once from the first 14 slots of inventoryItems, which
            // openItemRange always sizes to at least 14; empty slots get blank labels.
            for (int i = 0; i < 14; i++) {
                if (this.inventoryItems[i] == null) {
                    this.bagCells[1].labels.addElement("");
                    this.bagCells[1].itemCount++;
                } else {
                    this.bagCells[1].labels.addElement("buy" + i);
                    this.bagCells[1].itemCount++;
                }
            }
            this.bagCells[1].itemAreas = new Rect2[17];
            this.bagCells[1].focused = false;
            this.bagCells[1].active = false;
        }
        this.bagCells[1].drawList();
        SpriteCache.queueFrame(48, left + 94, top + 64, 0, 39, 48, 13, 0, 0, 2000);

        // The price shows only while the stock grid is active and has a selection, since selection
        // -1 has no item.
        if (this.bagCells[1].active && this.bagCells[1].selection != -1) {
            GameUtil.drawNumber(153, "" + this.inventoryItems[this.bagCells[1].selection].price, left + 94 + 48 + 3, top + 64 + 5, 7, 7, 2000, 1, 0);
        }
        this.tabs[2].drawList();

        drawBorderedPanel(left, top + 101, this.panelWidth - 31, 68,
                !this.highlight ? 13600053 : 9461029,
                !this.highlight ? 13600053 : 9461029, (byte) 2);

        SpriteCache.queueFrame(48, left + 33, top + 171, 0, 13, 48, 13, 0, 0, 2000);
        GameUtil.drawNumber(153, "" + Item.money, left + 33 + 48 + 3, top + 171 + 5, 7, 7, 2000, 1, 0);

        // Pre-allocate 35 list slots.
        if (this.okButton == null) {
            this.okButton = new ScrollGrid(this, (byte) 14, 7, left + 12, top + 103, 18, 18, 3, 5);
            for (int i = 0; i < 35; i++) {
                this.okButton.labels.addElement("");
                this.okButton.itemCount++;
            }
            this.okButton.visibleRows = 3;
            this.okButton.barX = (short) (left + 174);
            this.okButton.barY = (short) (top + 99);
            this.okButton.barWidth = 4;
            this.okButton.barHeight = 70;
            this.okButton.focused = false;
            this.okButton.active = false;
            this.okButton.itemAreas = new Rect2[35];
        }
        // As on the prop page, needsRefresh relabels the backpack grid from the list for the
        // current kind tab.
        if (needsRefresh) {
            int[] ids;
            this.okButton.clearLabels();
            switch (this.tabs[2].cursor) {
                case 0:
                    ids = this.allIds;
                    break;
                case 1:
                    ids = this.listIndexA;
                    break;
                case 2:
                    ids = this.buyIds;
                    break;
                case 3:
                    ids = this.listIndexD;
                    break;
                default:
                    ids = null;
                    break;
            }
            if (ids != null) {
                for (int i = 0; i < ids.length; i++) {
                    this.okButton.labels.setElementAt("prop" + ids[i], i);
                }
            }
            needsRefresh = false;
        }
        this.okButton.drawList();
        drawChoiceList(-1, 77, 2000);
    }

    // Equipment panel: hero doll, stat column and the items that fit the selected slot.
    private void drawEquipPanel(int x, int y) {
        int panelW = 167;
        int dollH = 142;
        int statsX_off = 78;
        int left = x + 17;
        int top = y + 35;

        drawBorderedPanel(left, top, statsX_off, dollH, 16759363, 16759363, (byte) 2, 2000);
        SpriteCache.addImageSprite(40, left + 5, top + 23, 0);

        // The hero sprite is cloned once and reused; clearButtons does not drop it.
        if (this.playerView == null) {
            this.playerView = SpriteCache.cloneSprite(this.player.sprite);
            this.playerView.setSequence(0);
        }
        this.playerView.drawFrame(null, left + 5 + 34, top + 23 + 62, 2000);
        this.playerView.update();

        if (this.tabs[1] == null) {
            // Six slot cells; the second is blank and the others are labelled with Item's slot
            // type constants.
            this.tabs[1] = new ScrollGrid(this, (byte) 12, 3, left + 5, top + 26, 22, 22, 1, 43);
            this.tabs[1].labels.addElement("eqiup" + (int) Item.typeNone);
            this.tabs[1].itemCount++;
            this.tabs[1].labels.addElement("");
            this.tabs[1].itemCount++;
            this.tabs[1].labels.addElement("eqiup" + (int) Item.typeEquip);
            this.tabs[1].itemCount++;
            this.tabs[1].labels.addElement("eqiup" + (int) Item.typeProp);
            this.tabs[1].itemCount++;
            this.tabs[1].labels.addElement("eqiup" + (int) Item.typeConsume);
            this.tabs[1].itemCount++;
            this.tabs[1].labels.addElement("eqiup" + (int) Item.typeTask);
            this.tabs[1].itemCount++;
            this.tabs[1].focused = false;
            this.tabs[1].active = false;
            this.tabs[1].itemAreas = new Rect2[6];
        }
        this.tabs[1].drawList();

        // Differences are recomputed only while the picker has focus and its row changed since the
        // last run; row -1 compares the equipped item with an empty candidate.
        if (this.nextButton != null && this.nextButton.focused && this.nextButton.selection != this.focusIndex) {
            if (this.nextButton.selection == -1) {
                computeStats(this.selections, Item.equipped[this.tabs[1].selection], null);
            } else {
                computeStats(this.selections, Item.equipped[this.tabs[1].selection], Item.backpack[this.nextButton.selection]);
            }
            this.focusIndex = this.nextButton.selection;
        }

        // Hero attributes
        int statsX = left + statsX_off + 2;
        drawFrame(statsX, top, 87, dollH);
        statsX += 3;
        int statY = top + 2;
        int barX = statsX;
        int barY = statY;
        for (int i = 0; i < 10; i++) {
            int val;
            int iconId;
            switch (i) {
                case 0:
                    val = this.player.attackGrowth;
                    iconId = 0;
                    break;
                case 1:
                    val = this.player.defenseBonus;
                    iconId = 1;
                    break;
                case 2:
                    val = this.player.baseDefense;
                    iconId = 2;
                    break;
                case 3:
                    val = this.player.hpLevel;
                    iconId = 3;
                    break;
                case 4:
                    val = this.player.getAttack();
                    iconId = 4;
                    break;
                case 5:
                    val = this.player.getPhysicalDefense();
                    iconId = 5;
                    break;
                case 6:
                    val = this.player.getDefense();
                    iconId = 6;
                    break;
                case 7:
                    val = this.player.getCritChance();
                    iconId = 7;
                    break;
                case 8:
                    val = this.player.getTotalHp();
                    iconId = 8;
                    break;
                case 9:
                    val = this.player.maxRage;
                    iconId = 9;
                    break;
                default:
                    val = 0;
                    iconId = 0;
                    break;
            }
            // Each hero stat is shown with the candidate's difference already added, with an up
            // arrow and colour 154 for gains and a down arrow and colour 155 for losses.
            val += this.selections[i];
            drawPlainPanel(barX, barY, statsX_off + 3, 12);
            drawStripFrame(barX + 1, barY - 1, 51, iconId, 14, (short) 2000);
            int textColor = 153;
            if (this.selections[i] > 0) {
                SpriteCache.drawFrame(38, barX + statsX_off - 8, barY + 5, 0, 0, 2000);
                textColor = 154;
            } else if (this.selections[i] < 0) {
                SpriteCache.drawFrame(37, barX + statsX_off - 8, barY + 5, 0, 0, 2000);
                textColor = 155;
            }
            GameUtil.drawNumber(textColor, "" + val, barX + 40, barY + 5, 7, 7, 2000, 1, 0);
            barY += 12 + 2;
        }

        // Items that fit the selected equipment slot.
        top += dollH + 8;
        drawPlainPanel(left, top, panelW, 32);
        if (this.nextButton == null) {
            this.nextButton = new ScrollGrid(this, (byte) 13, 7, left + 10, top + 7, 18, 18, 3, 0);
            this.nextButton.itemCount = 7;
            this.nextButton.focused = false;
            this.nextButton.active = false;
            this.nextButton.itemAreas = new Rect2[7];
        }

        int filterMode = 0;
        // The selected slot cell picks the position code listed items must have: cell 0 maps to 1
        // or 2 by difficulty, cells 2 to 5 map to 3 to 6, and the blank cell 1 leaves 0.
        switch (this.tabs[1].cursor) {
            case 0:
                if (BattleScene.difficulty == 0) {
                    filterMode = 1;
                } else if (BattleScene.difficulty == 1) {
                    filterMode = 2;
                }
                break;
            case 2:
                filterMode = 3;
                break;
            case 3:
                filterMode = 4;
                break;
            case 4:
                filterMode = 5;
                break;
            case 5:
                filterMode = 6;
                break;
        }

        // The picker is rebuilt every frame: matching kind 1 backpack items first, labelled by
        // backpack index, then blanks up to seven cells.
        this.nextButton.labels.removeAllElements();
        this.nextButton.totalCount = 0;
        int filledCount = 0;
        if (Item.backpack != null) {
            for (int i = 0; i < Item.backpack.length; i++) {
                Item item = Item.backpack[i];
                if (item != null && item.kind == 1 && item.position == filterMode) {
                    this.nextButton.labels.addElement("prop" + i);
                    this.nextButton.totalCount++;
                    filledCount++;
                }
            }
        }
        for (int i = filledCount; i < 7; i++) {
            this.nextButton.labels.addElement("");
            this.nextButton.totalCount++;
        }
        this.nextButton.drawList();
        drawChoiceList(-1, 77, 2000);

    }

    /**
     * Asks WebNetInterface for the text of the billing point matching pendingAction and joins its
     * lines with the "/n" marker, so "a\nb" becomes "a/nb". A failed request or any exception
     * gives an empty string, and the note shows without extra text.
     */
    private static String fetchBillingText() {
        try {
            PreSMSReturn result = WebNetInterface.PreSMSBillingPoint(mapBillingType());
            if (result.m_bSuccess) {
                String[] lines = GameUtil.split(result.m_contents.trim(), '\n');
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < lines.length; i++) {
                    sb.append(lines[i]);
                    if (i != lines.length - 1) {
                        sb.append("/n");
                    }
                }
                return sb.toString();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Maps the note state to a billing point id: 5 to 1, 1 to 2, 4 to 3, and 10, 15 and 16 to 4;
     * anything else gives 0. run and fetchBillingText both call this, so they agree while
     * pendingAction is unchanged.
     */
    private static int mapBillingType() {
        switch (pendingAction) {
            case 1:
                return 2;
            case 4:
                return 3;
            case 5:
                return 1;
            case 10:
            case 15:
            case 16:
                return 4;
            default:
                return 0;
        }
    }

    /**
     * Closes the strengthen box and lets the hand show again; enhanceStage keeps its value until
     * the next opening sets it.
     */
    private void resetFlags() {
        this.busy = false;
        idle = true;
    }

    private void applyPendingState() {
        // With no note pending, the script halted by initNote is restarted and the menu closes
        // with code 12.
        if (pendingAction == -1) {
            if (activeDialog != null) {
                activeDialog.setRunning(true);
                activeDialog = null;
            }
            openScreen(12);
            return;
        }
        // Action 12 only clears the pending action. mode and layout stay as they are.
        if (nextAction == 12) {
            pendingAction = -1;
            idle = true;
            return;
        }
        // A return mode of -1 also closes the menu, restarting the halted script first.
        if (nextAction == -1) {
            if (activeDialog != null) {
                activeDialog.setRunning(true);
                activeDialog = null;
            }
            openScreen(12);
            return;
        }
        // Otherwise the menu goes back to the mode and layout that initScript stored.
        mode = nextAction;
        this.layout = nextSubState;
        idle = true;
    }

	/**
	 * Handles a touch at (x, y). Dialogs swallow input first, then the event is dispatched to the
	 * current menu mode and layout step.
	 */
	@Override
	public final void move(float x, float y) {
		// Taps are taken only on a live, painted, unpaused menu, and while an SMS result is
		// awaited they wait until run has set pending.
		if (this.state == 1 && !paused && this.interactive && (!awaitingChoice || pending != -1)) {
			if (!billingPending && !GameScreen.cueActive) {
				dispatch: switch (this.state) {
				case 1:
					switch (this.layout) {
					case 0:
						// Layout 0 is the top level. Modes 8 and 11 skip this block and are
						// handled after it.
						if (mode != 8 && mode != 11) {
							if (mode == 9 || mode == 10) {
								// The grid sees the tap first, so a tap on a cell selects it
								// before the confirm test reads okButton.selection.
								this.okButton.handleClick(x, y);
								if (this.confirmArea != null && GameUtil.isOverlapMixed(x, y, this.confirmArea.x, this.confirmArea.y, this.confirmArea.width, this.confirmArea.height)) {
									if (this.okButton.selection != -1) {
										++this.layout;
										this.currentSlot = (Item) this.okButton.hoverTarget;
										this.okButton.focused = false;
									}
								} else if (this.cancelArea != null && GameUtil.isOverlapMixed(x, y, this.cancelArea.x, this.cancelArea.y, this.cancelArea.width, this.cancelArea.height)) {
									this.openScreen(0);
								}
							} else if (mode == 12) {
								// A tap on a row selects it and a tap on the row already selected
								// runs its code; while a note is pending the rows ignore taps.
								if (this.buttonAreas != null) {
									for (int i = 0; i < this.buttonAreas.length; ++i) {
										if (this.buttonAreas[i] != null && GameUtil.isOverlapMixed(x, y, this.buttonAreas[i].x, this.buttonAreas[i].y, this.buttonAreas[i].width, this.buttonAreas[i].height)) {
											if (pendingAction == -1) {
												if (selectedIndex == this.buttonAreas[i].type) {
													currentCode = actionCodes[selectedIndex];
													// Code 13 runs no script but still sets idle false,
													// hiding the hand.
													if (currentCode != 13) {
														this.initScript(currentCode, mode, 0);
													}

													idle = false;
												} else {
													selectedIndex = (byte) this.buttonAreas[i].type;
												}
											}
										}
									}
								}

								// The fixed 30x20 areas at (226, 209) and (61, 209) act as back
								// and confirm; with a note pending, confirm calls the script's
								// send function instead of running a row.
								if (pendingAction != -1) {
									if (GameUtil.isOverlapMixed(x, y, 226, 209, 30, 20)) {
										this.applyPendingState();
									} else if (GameUtil.isOverlapMixed(x, y, 61, 209, 30, 20) && pendingAction != -1) {
										if (smsScript == null) {
											smsScript = SpriteCache.loadScript("/gamess/sms.s", resourceLoader);
										}

										smsScript.callFunctionByName("send");
									}
								} else if (GameUtil.isOverlapMixed(x, y, 226, 209, 30, 20)) {
									this.applyPendingState();
								} else if (GameUtil.isOverlapMixed(x, y, 61, 209, 30, 20)) {
									currentCode = actionCodes[selectedIndex];
									if (currentCode != 13) {
										this.initScript(currentCode, mode, 0);
									}

									idle = false;
								}
							} else if (this.cursorCell != null) {
								// Taps on the 30x25 areas at the panel's top corners step the tab
								// cursor left or right within 0 to 7.
								this.cursorCell.handleClick(x, y);
								if (GameUtil.isOverlapMixed(x, y, this.panelX, this.panelY, 30, 25)) {
									if (this.cursorCell.cursor > 0) {
										--this.cursorCell.cursor;
									}
								} else if (GameUtil.isOverlapMixed(x, y, this.panelX + panelWidth - 30, this.panelY, 30, 25) && this.cursorCell.cursor < this.altDrawOrder.length - 1) {
									++this.cursorCell.cursor;
								}

								// mode always follows the tab cursor here, so a tab change shows
								// its page on the next paint.
								mode = this.drawOrder[this.cursorCell.cursor];
								// Confirm, or a tap inside the 171x171 area at (73, 40), enters
								// the tab: mode 0 focuses the description list, other modes pass
								// focus to their sub-tab grid.
								if (this.confirmArea != null && GameUtil.isOverlapMixed(x, y, this.confirmArea.x, this.confirmArea.y, this.confirmArea.width, this.confirmArea.height) || GameUtil.isOverlapMixed(x, y, 73, 40, 171, 171)) {
									if (mode != 0) {
										this.switchSelection(this.cursorCell, this.tabs[this.cursorCell.cursor]);
									} else {
										this.prevButton.focused = true;
									}

									++this.layout;
								} else if (this.cancelArea != null && GameUtil.isOverlapMixed(x, y, this.cancelArea.x, this.cancelArea.y, this.cancelArea.width, this.cancelArea.height)) {
									this.openScreen(0);
								}
							}
							break;
						}

						// Only modes 8 and 11 get here. highlight selects which side is active:
						// true means the bagCells pair, false means tabs[2] and okButton.
						if (this.highlight && this.bagCells[1].itemAreas != null) {
							// A tap on a cell of the active column selects it and moves focus into
							// that column, one layout level down.
							for (int i = 0; i < this.bagCells[1].itemAreas.length; ++i) {
								if (this.bagCells[1].itemAreas[i] != null && GameUtil.isOverlapMixed(x, y, this.bagCells[1].itemAreas[i].x, this.bagCells[1].itemAreas[i].y, this.bagCells[1].itemAreas[i].width, this.bagCells[1].itemAreas[i].height)) {
									this.bagCells[1].cursor = (byte) this.bagCells[1].itemAreas[i].type;
									ScrollGrid from = this.bagCells[0];
									ScrollGrid to = this.bagCells[1];
									from.focused = false;
									to.focused = true;
									to.active = true;
									ScrollGrid.activate(to);
									to.scrolling = true;
									to.hoverTicks = 0;
									++this.layout;
									break dispatch;
								}
							}
						} else if (!this.highlight && this.okButton.itemAreas != null) {
							for (int i = 0; i < this.okButton.itemAreas.length; ++i) {
								if (this.okButton.itemAreas[i] != null && GameUtil.isOverlapMixed(x, y, this.okButton.itemAreas[i].x, this.okButton.itemAreas[i].y, this.okButton.itemAreas[i].width, this.okButton.itemAreas[i].height)) {
									this.okButton.cursor = (byte) this.okButton.itemAreas[i].type;
									ScrollGrid from = this.tabs[2];
									ScrollGrid to = this.okButton;
									from.focused = false;
									to.focused = true;
									to.active = true;
									ScrollGrid.activate(to);
									to.scrolling = true;
									to.hoverTicks = 0;
									++this.layout;
									break dispatch;
								}
							}
						}

						// A tap on the top cell makes the upper column active; a tap on a kind tab
						// makes the lower column active and marks the lists for relabelling.
						if (this.bagCells[0].itemAreas != null && this.bagCells[0].itemAreas[0] != null && GameUtil.isOverlapMixed(x, y, this.bagCells[0].itemAreas[0].x, this.bagCells[0].itemAreas[0].y, this.bagCells[0].itemAreas[0].width, this.bagCells[0].itemAreas[0].height)) {
							this.highlight = true;
							this.tabs[2].active = false;
							ScrollGrid from = this.tabs[2];
							ScrollGrid to = this.bagCells[0];
							from.focused = false;
							to.focused = true;
							to.active = true;
							ScrollGrid.activate(to);
							to.scrolling = true;
							to.hoverTicks = 0;
						} else if (this.tabs[2].itemAreas != null) {
							for (int i = 0; i < this.tabs[2].itemAreas.length; ++i) {
								if (this.tabs[2].itemAreas[i] != null && GameUtil.isOverlapMixed(x, y, this.tabs[2].itemAreas[i].x, this.tabs[2].itemAreas[i].y, this.tabs[2].itemAreas[i].width, this.tabs[2].itemAreas[i].height)) {
									this.highlight = false;
									this.tabs[2].cursor = (byte) this.tabs[2].itemAreas[i].type;
									this.bagCells[0].active = false;
									needsRefresh = true;
									ScrollGrid from = this.bagCells[0];
									ScrollGrid to = this.tabs[2];
									from.focused = false;
									to.focused = true;
									to.active = true;
									ScrollGrid.activate(to);
									to.scrolling = true;
									to.hoverTicks = 0;
								}
							}
						}

						// Back closes the page, reporting 8 from the shop and 80 from the depot.
						if (this.cancelArea != null && GameUtil.isOverlapMixed(x, y, this.cancelArea.x, this.cancelArea.y, this.cancelArea.width, this.cancelArea.height)) {
							this.openScreen(mode == 8 ? 8 : 80);
						} else if (this.confirmArea != null && GameUtil.isOverlapMixed(x, y, this.confirmArea.x, this.confirmArea.y, this.confirmArea.width, this.confirmArea.height)) {
							if (this.highlight) {
								this.switchSelection(this.bagCells[0], this.bagCells[1]);
							} else {
								this.switchSelection(this.tabs[2], this.okButton);
							}

							++this.layout;
						}
						break;
					case 1:
						// Layout 1 with a dialog showing: back or dialog choice 2 just closes it,
						// while confirm or choice 1 closes it and carries out the question.
						if (GameScreen.dialogActive) {
							if (this.cancelArea != null && GameUtil.isOverlapMixed(x, y, this.cancelArea.x, this.cancelArea.y, this.cancelArea.width, this.cancelArea.height) || GameScreen.dialogChoice == 2) {
								GameScreen.clearDialog(false);
							} else if (this.confirmArea != null && GameUtil.isOverlapMixed(x, y, this.confirmArea.x, this.confirmArea.y, this.confirmArea.width, this.confirmArea.height) || GameScreen.dialogChoice == 1) {
								GameScreen.clearDialog(false);
								switch (mode) {
								case 3:
									// Resetting skills costs player.level * 50 money, 500 at level
									// 10; releaseResources refunds the learned points and the
									// sub-tab returns to 0.
									if (Item.money >= this.player.level * 50) {
										this.startMessage("重置成功");
										Item.addMoney(-this.player.level * 50);
										this.releaseResources();
										this.tabs[3].cursor = 0;
									} else {
										this.startMessage("金钱不足");
									}
									break;
								case 4:
									// Abandoning runs the delMission script when allowed and
									// forgets the shown mission.
									if (canDelete) {
										ScriptEngine script = SpriteCache.loadScript("/npc/delMission.s", GameScreen.mapScreen);
										script.callFunctionByName("main");
										this.bottomPanel = null;
									} else {
										this.startMessage("该任务不可删除");
									}
									break;
								default:
									break;
								}
							}
							break;
						}
						if (choiceListOpen) {
							this.selectHotspot(x, y);
							if (mode == 1) {
								if (this.confirmArea != null && GameUtil.isOverlapMixed(x, y, this.confirmArea.x, this.confirmArea.y, this.confirmArea.width, this.confirmArea.height) || confirmed) {
									// actionType 0 opens the equipment picker and starts nextButton
									// at its first row. actionType 1 calls equipItem with a null
									// item, after the capacity check for kind 1 passes.
									if (actionType == 0) {
										this.nextButton.cursor = 0;
										this.focusIndex = -2;
										this.switchSelection(this.tabs[1], this.nextButton);
										++this.layout;
									} else if (actionType == 1) {
										String message = Item.fullMessage(1);
										if (message == null) {
											Item.equipItem(this.player, this.tabs[1].selection, null, 0);
										} else {
											this.startMessage(message);
										}

										this.tabs[1].focused = true;
									} else if (actionType == 2) {
										this.tabs[1].focused = true;
									}

									this.setItems((int[]) null, (short[]) null, (byte[]) null);
								} else if (this.cancelArea != null && GameUtil.isOverlapMixed(x, y, this.cancelArea.x, this.cancelArea.y, this.cancelArea.width, this.cancelArea.height)) {
									this.setItems((int[]) null, (short[]) null, (byte[]) null);
									this.tabs[1].setFocused(true);
								}
							} else if (mode == 8) {
								if (this.confirmArea != null && GameUtil.isOverlapMixed(x, y, this.confirmArea.x, this.confirmArea.y, this.confirmArea.width, this.confirmArea.height) || confirmed) {
									if (this.highlight) {
										if (actionType == 0) {
											// Buying checks room for the item's kind, then money.
											// Stock with chestType 6 is opened before it goes into
											// the backpack, and its stock slot gets a new item
											// opened from the same chestIndex, so it can be bought
											// again.
											String message = Item.fullMessage(this.inventoryItems[this.bagCells[1].selection].kind);
											if (message != null) {
												this.startMessage(message);
											} else if (Item.money >= this.inventoryItems[this.bagCells[1].selection].price) {
												Item.addMoney(-this.inventoryItems[this.bagCells[1].selection].price);
												if (this.inventoryItems[this.bagCells[1].selection].chestType == 6) {
													this.inventoryItems[this.bagCells[1].selection].openChest(this.inventoryItems[this.bagCells[1].selection].itemId);
													this.startMessage("得到" + this.inventoryItems[this.bagCells[1].selection].name);
													Item.addToBackpack(this.inventoryItems[this.bagCells[1].selection]);
													short chestIndex = this.inventoryItems[this.bagCells[1].selection].chestIndex;
													this.inventoryItems[this.bagCells[1].selection] = new Item();
													this.inventoryItems[this.bagCells[1].selection].openChest(chestIndex);
												} else {
													this.startMessage("得到" + this.inventoryItems[this.bagCells[1].selection].name);
													Item.addToBackpack(this.inventoryItems[this.bagCells[1].selection]);
												}

												// A purchase rebuilds listIndexA, allIds and buyIds
												// but not listIndexD.
												this.buildIndexLists(true, true, false);
											} else {
												this.startMessage("金钱不足");
											}
										}

										this.bagCells[1].setFocused(true);
									} else {
										if (actionType == 0) {
											// Selling adds the item's sellPrice, removes it from
											// the backpack and rebuilds all four lists.
											this.startMessage("得到金钱 : " + (int) Item.backpack[this.okButton.selection].sellPrice);
											Item.addMoney(Item.backpack[this.okButton.selection].sellPrice);
											Item.removeBackpack(this.okButton.selection);
											this.buildIndexLists(true, true, true);
										}

										this.okButton.setFocused(true);
									}

									this.setItems((int[]) null, (short[]) null, (byte[]) null);
								} else if (this.cancelArea != null && GameUtil.isOverlapMixed(x, y, this.cancelArea.x, this.cancelArea.y, this.cancelArea.width, this.cancelArea.height)) {
									if (this.highlight) {
										this.bagCells[1].setFocused(true);
									} else {
										this.okButton.setFocused(true);
									}

									this.setItems((int[]) null, (short[]) null, (byte[]) null);
								}
							} else if (mode == 11) {
								if (this.confirmArea != null && GameUtil.isOverlapMixed(x, y, this.confirmArea.x, this.confirmArea.y, this.confirmArea.width, this.confirmArea.height) || confirmed) {
									if (this.highlight) {
										if (actionType == 0) {
											// Moving from the depot bag to the backpack checks
											// room for the item's kind; moving from the backpack
											// into the bag checks with capacity code 5.
											String message = Item.fullMessage(Item.bag[this.bagCells[1].selection].kind);
											if (message == null) {
												Item.addToBackpack(Item.bag[this.bagCells[1].selection]);
												Item.removeEquip(this.bagCells[1].selection);
											} else {
												this.startMessage(message);
											}

											this.buildIndexLists(true, false, false);
										}

										this.bagCells[1].setFocused(true);
									} else {
										if (actionType == 0) {
											String message = Item.fullMessage(5);
											if (message == null) {
												Item.addToBag(Item.backpack[this.okButton.selection]);
												Item.removeBackpack(this.okButton.selection);
											} else {
												this.startMessage(message);
											}

											this.buildIndexLists(true, false, false);
										}

										this.okButton.setFocused(true);
									}

									this.setItems((int[]) null, (short[]) null, (byte[]) null);
								} else if (this.cancelArea != null && GameUtil.isOverlapMixed(x, y, this.cancelArea.x, this.cancelArea.y, this.cancelArea.width, this.cancelArea.height)) {
									if (this.highlight) {
										this.bagCells[1].setFocused(true);
									} else {
										this.okButton.setFocused(true);
									}

									this.setItems((int[]) null, (short[]) null, (byte[]) null);
								}
							}
							break;
						}

						// While the strengthen box is open it takes every tap at this layout.
						if (this.busy) {
							// stages 2-4 show a result message that closes after a short delay
							if (this.enhanceStage == 2 || this.enhanceStage == 3 || this.enhanceStage == 4) {
								// Stages 2 to 4 close on any tap once messageTimer reaches 5;
								// after a break-down (stage 2) focus returns to the item grid one
								// layout level up.
								if (messageTimer >= 5) {
									this.resetFlags();
									if (this.enhanceStage == 2) {
										--this.layout;
										this.okButton.setFocused(true);
									}
								}
								break;
							}

							// The close hit area is the 25x13 button grown by 3 pixels on each
							// side, 31x19.
							if (this.cancelArea != null && GameUtil.isOverlapMixed(x, y, this.cancelArea.x, this.cancelArea.y, this.cancelArea.width, this.cancelArea.height) || GameUtil.isOverlapMixed(x, y, this.closeX - 3, this.closeY - 3, 31, 19)) {
								this.resetFlags();
								break;
							}

							if (this.confirmArea != null && GameUtil.isOverlapMixed(x, y, this.confirmArea.x, this.confirmArea.y, this.confirmArea.width, this.confirmArea.height) || GameUtil.isOverlapMixed(x, y, this.confirmX - 3, this.confirmY - 3, 31, 19)) {
								if (mode == 9) {
									// Enhancing stops at level 15. It needs getMoneyCost() money and
									// getStoneCost() stones, checked against Item.money and
									// Item.stoneCount.
									if (this.currentSlot.enhanceLevel >= 15) {
										this.startMessage("该装备已强化到满级");
										this.resetFlags();
									} else if (this.currentSlot.getMoneyCost() > Item.money) {
										this.startMessage("金钱不足");
										this.resetFlags();
									} else if (this.currentSlot.getStoneCost() > Item.stoneCount) {
										this.startMessage("强化石不足");
										this.resetFlags();
									} else {
										Item.addMoney(-this.currentSlot.getMoneyCost());
										Item.addStackedItems(-this.currentSlot.getStoneCost());
										// Money and stones are taken before enhance() is called,
										// whatever it returns; true moves to stage 3, which shows
										// the result, and false to stage 4.
										if (this.currentSlot.enhance()) {
											this.enhanceStage = 3;
											this.buildIndexLists(false, false, false);
										} else {
											this.enhanceStage = 4;
										}

										messageTimer = 0;
									}
								} else if (mode == 10) {
									if (this.okButton.selection != -1) {
										String message = Item.fullMessage(3);
										if (message == null) {
											// Break-down needs room for capacity code 3; it adds
											// randomBonus() stones, removes the item and shows the
											// count at stage 2.
											this.gemCount = this.currentSlot.randomBonus();
											Item.addStackedItems(this.gemCount);
											Item.removeBackpack(this.okButton.selection);
											this.buildIndexLists(false, false, false);
											this.currentSlot = null;
											this.enhanceStage = 2;
										} else {
											this.startMessage(message);
										}
									}

									messageTimer = 0;
								}
							}
							break;
						}

						switch (mode) {
						case 0:
							this.prevButton.handleClick(x, y);
							if (this.cancelArea != null && GameUtil.isOverlapMixed(x, y, this.cancelArea.x, this.cancelArea.y, this.cancelArea.width, this.cancelArea.height)) {
								--this.layout;
								this.prevButton.setFocused(false);
								this.prevButton.hoverTicks = 0;
							}
							break;
						case 6:
							// On the sound sub-tab the plus and minus boxes placed by
							// drawProgressBar change the volume by 5, kept within 0 to 100.
							if (this.tabs[this.cursorCell.cursor].cursor == 0) {
								if (hitBoxes != null && GameUtil.isOverlapMixed(x, y, hitBoxes[1].x, hitBoxes[1].y, hitBoxes[1].width, hitBoxes[1].height)) {
									GameScreen.volume += 5;
									if (GameScreen.volume > 100) {
										GameScreen.volume = 100;
									}

									GameScreen.setMusicVolume(GameScreen.volume);
									break dispatch;
								}
								if (hitBoxes != null && GameUtil.isOverlapMixed(x, y, hitBoxes[0].x, hitBoxes[0].y, hitBoxes[0].width, hitBoxes[0].height)) {
									GameScreen.volume -= 5;
									if (GameScreen.volume < 0) {
										GameScreen.volume = 0;
									}

									GameScreen.setMusicVolume(GameScreen.volume);
									break dispatch;
								}
								break;
							}
							if (this.tabs[this.cursorCell.cursor].cursor == 1 && this.confirmArea != null && GameUtil.isOverlapMixed(x, y, this.confirmArea.x, this.confirmArea.y, this.confirmArea.width, this.confirmArea.height)) {
								// With a dungeon stage on the map screen the menu closes with 0
								// and finishTouch runs; otherwise it closes with 1.
								if (GameScreen.mapScreen != null && GameScreen.mapScreen.dungeonStage != null) {
									this.openScreen(0);
									Hero.finishTouch();
									break dispatch;
								}

								this.openScreen(1);
								break dispatch;
							}
							break;
						case 8:
						case 11:
							// At layout 1 the active column's grid takes the tap first.
							if (this.highlight) {
								this.bagCells[1].handleClick(x, y);
							} else {
								this.okButton.handleClick(x, y);
							}
							// Back returns focus to the column header: the top cell or the kind
							// tabs.
							if (this.cancelArea != null && GameUtil.isOverlapMixed(x, y, this.cancelArea.x, this.cancelArea.y, this.cancelArea.width, this.cancelArea.height)) {
								--this.layout;
								if (this.highlight) {
									this.bagCells[1].deactivate();
									this.switchSelection(this.bagCells[1], this.bagCells[0]);
									break dispatch;
								}
								this.okButton.deactivate();
								this.switchSelection(this.okButton, this.tabs[2]);
								break dispatch;
							}
							// A pending click on the active list counts as confirm. The action
							// popup is built only when a row is actually selected (selection != -1).
							if (this.confirmArea != null && GameUtil.isOverlapMixed(x, y, this.confirmArea.x, this.confirmArea.y, this.confirmArea.width, this.confirmArea.height) || (this.highlight ? this.bagCells[1].reselected : this.okButton.reselected)) {
								if (this.highlight) {
									if (this.bagCells[1].selection != -1) {
										this.bagCells[1].setFocused(false);
										if (mode == 8) {
											this.setItems(new int[]{8, 2}, new short[]{49, 49}, new byte[]{21, 21});
										} else if (mode == 11) {
											this.setItems(new int[]{20, 2}, new short[]{49, 49}, new byte[]{21, 21});
										}
									}
								} else if (this.okButton.selection != -1) {
									this.okButton.setFocused(false);
									if (mode == 8) {
										this.setItems(new int[]{9, 2}, new short[]{49, 49}, new byte[]{21, 21});
									} else {
										this.setItems(new int[]{19, 2}, new short[]{49, 49}, new byte[]{21, 21});
									}
								}
							}
							break dispatch;
						case 9:
						case 10:
							// Back clears currentSlot and returns to the grid; confirm opens the
							// box at stage 1 for enhance (mode 9) or stage 0 for break-down (mode
							// 10).
							if (this.cancelArea != null && GameUtil.isOverlapMixed(x, y, this.cancelArea.x, this.cancelArea.y, this.cancelArea.width, this.cancelArea.height)) {
								--this.layout;
								this.currentSlot = null;
								this.okButton.setFocused(true);
								break dispatch;
							}
							if (this.confirmArea != null && GameUtil.isOverlapMixed(x, y, this.confirmArea.x, this.confirmArea.y, this.confirmArea.width, this.confirmArea.height)) {
								this.busy = true;
								idle = false;
								if (mode == 9) {
									this.enhanceStage = 1;
								} else if (mode == 10) {
									this.enhanceStage = 0;
								}
							}
							break dispatch;
						default:
							break;
						}

						if (this.tabs[this.cursorCell.cursor] != null) {
							// handled reports whether the sub-tab grid used the tap; only an
							// unused tap is tested against back and confirm.
							boolean handled = this.tabs[this.cursorCell.cursor].handleClick(x, y);
							// A click on a list row acts at once for modes 1 and 7. reselected
							// is cleared so the same click is not handled again.
							if (this.tabs[this.cursorCell.cursor].reselected) {
								if (mode == 1) {
									this.tabs[1].setFocused(false);
									this.setItems(new int[]{11, 10, 2}, new short[]{49, 49, 49}, new byte[]{21, 21, 21});
									this.tabs[this.cursorCell.cursor].reselected = false;
									break;
								}

								if (mode == 7) {
									this.switchSelection(this.tabs[this.cursorCell.cursor], this.backButton);
									++this.layout;
									this.tabs[this.cursorCell.cursor].reselected = false;
									break;
								}
							}

							if (!handled) {
								if (this.cancelArea != null && GameUtil.isOverlapMixed(x, y, this.cancelArea.x, this.cancelArea.y, this.cancelArea.width, this.cancelArea.height)) {
									// A frozen sub-tab grid absorbs one back: the first press
									// clears frozen and the next one leaves.
									if (!this.tabs[this.cursorCell.cursor].frozen) {
										--this.layout;
										this.tabs[this.cursorCell.cursor].deactivate();
										this.switchSelection(this.tabs[this.cursorCell.cursor], this.cursorCell);
									} else {
										this.tabs[this.cursorCell.cursor].frozen = false;
									}
								} else if (this.confirmArea != null && GameUtil.isOverlapMixed(x, y, this.confirmArea.x, this.confirmArea.y, this.confirmArea.width, this.confirmArea.height)) {
									switch (mode) {
									case 1:
										this.tabs[1].setFocused(false);
										this.setItems(new int[]{11, 10, 2}, new short[]{49, 49, 49}, new byte[]{21, 21, 21});
										break;
									case 2:
										this.switchSelection(this.tabs[this.cursorCell.cursor], this.okButton);
										++this.layout;
										break;
									case 3:
										// Skill sub-tabs 0 and 1 enter their grid; sub-tab 2 shows
										// the reset cost in a dialog.
										if (this.tabs[this.cursorCell.cursor].cursor < 2) {
											this.switchSelection(this.tabs[this.cursorCell.cursor], this.learnCells[this.tabs[this.cursorCell.cursor].cursor]);
											++this.layout;
										} else if (this.tabs[this.cursorCell.cursor].cursor == 2) {
											GameScreen.showDialogText("需消耗" + this.player.level * 100 + "金钱");
										}
										break;
									case 4:
										// Mission sub-tabs 0 and 1 enter the detail list; sub-tab
										// 2 asks to abandon, or says there is no side mission.
										if (this.tabs[this.cursorCell.cursor].cursor != 2) {
											this.switchSelection(this.tabs[this.cursorCell.cursor], this.selectList);
											++this.layout;
										} else if (this.tabs[this.cursorCell.cursor].cursor == 2) {
											if (this.bottomPanel != null) {
												GameScreen.showDialogText("是否放弃该支线任务");
											} else {
												this.startMessage("目前无支线任务");
											}
										}
										break;
									case 7:
										this.switchSelection(this.tabs[this.cursorCell.cursor], this.backButton);
										++this.layout;
										break;
									default:
										break;
									}
								}

								// A tap straight on the inner grid also enters it, without going
								// through confirm.
								switch (mode) {
								case 2:
									if (this.okButton.handleClick(x, y)) {
										this.switchSelection(this.tabs[this.cursorCell.cursor], this.okButton);
										++this.layout;
									}
									break;
								case 3:
									if (this.tabs[this.cursorCell.cursor].cursor < 2 && this.learnCells[this.tabs[this.cursorCell.cursor].cursor].handleClick(x, y)) {
										this.switchSelection(this.tabs[this.cursorCell.cursor], this.learnCells[this.tabs[this.cursorCell.cursor].cursor]);
										++this.layout;
									}
									break;
								case 4:
									if (this.tabs[this.cursorCell.cursor].cursor != 2 && this.selectList.handleClick(x, y)) {
										this.switchSelection(this.tabs[this.cursorCell.cursor], this.selectList);
										++this.layout;
									}
									break;
								default:
									break;
								}
							}
						}
						break;
					case 2:
						// Dialog at layout 2 of mode 2: confirm runs script code 15, returning to
						// mode 2 layout 2; back only closes the dialog and shows the hand.
						if (GameScreen.dialogActive) {
							if (mode == 2) {
								if (this.confirmArea != null && GameUtil.isOverlapMixed(x, y, this.confirmArea.x, this.confirmArea.y, this.confirmArea.width, this.confirmArea.height) || GameScreen.dialogChoice == 1) {
									GameScreen.clearDialog(false);
									this.initScript(15, mode, 2);
									this.okButton.setFocused(true);
								} else if (this.cancelArea != null && GameUtil.isOverlapMixed(x, y, this.cancelArea.x, this.cancelArea.y, this.cancelArea.width, this.cancelArea.height) || GameScreen.dialogChoice == 2 || GameScreen.dialogButtons != null && GameUtil.isOverlapMixed(x, y, GameScreen.dialogButtons[1].x, GameScreen.dialogButtons[1].y, GameScreen.dialogButtons[1].width, GameScreen.dialogButtons[1].height)) {
									GameScreen.clearDialog(false);
									this.okButton.setFocused(true);
									idle = true;
								}
							}
							break;
						}
						if (choiceListOpen) {
							this.selectHotspot(x, y);
							if (mode == 2 && (this.confirmArea != null && GameUtil.isOverlapMixed(x, y, this.confirmArea.x, this.confirmArea.y, this.confirmArea.width, this.confirmArea.height) || confirmed)) {
								// Only option 0 on the first prop tab acts: if the hero's level
								// reaches the item's rarity and there is room, initRandom is
								// called on it and it is shown in the popup.
								if (actionType == 0 && this.tabs[this.cursorCell.cursor].cursor == 0) {
									if (this.player.level < Item.backpack[this.okButton.selection].rarity) {
										this.startMessage("等级不足");
									} else {
										Item.hasLoaded = true;
										String message = Item.fullMessage(1);
										if (message == null) {
											Item.backpack[this.okButton.selection].initRandom();
											// The item counts as moved from props to equipment,
											// and numberFont keeps it for the popup, which has a
											// null message.
											--Item.propCount;
											++Item.equipCount;
											this.numberFont = Item.backpack[this.okButton.selection];
											this.startMessage(null);
											if (this.numberFont.element == 4) {
												// Items with element 4 feed their tier to
												// achievement type 6.
												this.checkAchievements(6, this.numberFont.tier);
											}

											this.buildIndexLists(true, false, false);
										} else {
											this.startMessage(message);
										}
									}
								}

								this.okButton.setFocused(true);
								this.setItems((int[]) null, (short[]) null, (byte[]) null);
							}
							break;
						}
						switch (mode) {
						case 1:
							this.nextButton.handleClick(x, y);
							if (this.cancelArea != null && GameUtil.isOverlapMixed(x, y, this.cancelArea.x, this.cancelArea.y, this.cancelArea.width, this.cancelArea.height)) {
								--this.layout;
								this.nextButton.deactivate();
								this.focusIndex = -2;
								this.switchSelection(this.nextButton, this.tabs[1]);
								// Leaving the picker starts selections from an empty array.
								this.selections = new int[10];
							} else if (this.confirmArea != null && GameUtil.isOverlapMixed(x, y, this.confirmArea.x, this.confirmArea.y, this.confirmArea.width, this.confirmArea.height) || this.nextButton.reselected) {
								// reselected is cleared first so the same selection is not acted
								// on twice; a picker with no row shows a message instead of
								// equipping.
								this.nextButton.reselected = false;
								if (this.nextButton.selection == -1) {
									this.startMessage("无可用装备");
								} else {
									// focusIndex -2 makes drawEquipPanel recompute the differences
									// against the newly equipped item.
									Item.equipItem(this.player, this.tabs[1].selection, Item.backpack[this.nextButton.selection], this.nextButton.selection);
									this.focusIndex = -2;
								}
							}
							break;
						case 2:
							this.okButton.handleClick(x, y);
							if (this.cancelArea != null && GameUtil.isOverlapMixed(x, y, this.cancelArea.x, this.cancelArea.y, this.cancelArea.width, this.cancelArea.height)) {
								--this.layout;
								this.okButton.deactivate();
								this.switchSelection(this.okButton, this.tabs[this.cursorCell.cursor]);
							} else if (this.confirmArea != null && GameUtil.isOverlapMixed(x, y, this.confirmArea.x, this.confirmArea.y, this.confirmArea.width, this.confirmArea.height) || this.okButton.reselected) {
								this.okButton.reselected = false;
								// Only the first prop tab opens an action list for the selected
								// item.
								if (this.tabs[this.cursorCell.cursor].cursor == 0 && this.okButton.selection != -1) {
									this.okButton.setFocused(false);
									this.setItems(new int[]{0, 2}, new short[]{49, 49}, new byte[]{21, 21});
								}
							}
							break;
						case 3:
							this.learnCells[this.tabs[this.cursorCell.cursor].cursor].handleClick(x, y);
							if (this.cancelArea != null && GameUtil.isOverlapMixed(x, y, this.cancelArea.x, this.cancelArea.y, this.cancelArea.width, this.cancelArea.height)) {
								--this.layout;
								this.learnCells[this.tabs[this.cursorCell.cursor].cursor].deactivate();
								this.switchSelection(this.learnCells[this.tabs[this.cursorCell.cursor].cursor], this.tabs[this.cursorCell.cursor]);
							} else if (this.confirmArea != null && GameUtil.isOverlapMixed(x, y, this.confirmArea.x, this.confirmArea.y, this.confirmArea.width, this.confirmArea.height) || this.learnCells[this.tabs[this.cursorCell.cursor].cursor].reselected) {
								if (this.tabs[this.cursorCell.cursor].cursor == 0) {
									++this.layout;
									this.setActive(false);
									// The detail opens with a preview of one extra level when the
									// hero has points and the skill is below its cap.
									this.leftLabels = this.buildDescription((SkillInfo) this.learnCells[0].hoverTarget, ((SkillInfo) this.learnCells[0].hoverTarget).rarity);
									if (Hero.levelUps > 0 && ((SkillInfo) this.learnCells[0].hoverTarget).rarity < ((SkillInfo) this.learnCells[0].hoverTarget).chance) {
										this.bonus = 1;
									}

									this.rightLabels = this.buildDescription((SkillInfo) this.learnCells[0].hoverTarget, ((SkillInfo) this.learnCells[0].hoverTarget).rarity + this.bonus);
								} else if (this.tabs[this.cursorCell.cursor].cursor == 1) {
									++this.layout;
									// Shortcut slots 5 and above take trigger-4 skills from
									// dialogButtons[1]; slots 0 to 4 take trigger-1 skills from
									// dialogButtons[0].
									this.switchSelection(this.learnCells[this.tabs[this.cursorCell.cursor].cursor], this.learnCells[this.tabs[this.cursorCell.cursor].cursor].cursor > 4 ? this.dialogButtons[1] : this.dialogButtons[0]);
								}
							}
							break;
						case 4:
							this.selectList.handleClick(x, y);
							if (this.cancelArea != null && GameUtil.isOverlapMixed(x, y, this.cancelArea.x, this.cancelArea.y, this.cancelArea.width, this.cancelArea.height)) {
								--this.layout;
								this.selectList.deactivate();
								this.switchSelection(this.selectList, this.tabs[this.cursorCell.cursor]);
							}
							break;
						case 7:
							if (this.cancelArea != null && GameUtil.isOverlapMixed(x, y, this.cancelArea.x, this.cancelArea.y, this.cancelArea.width, this.cancelArea.height)) {
								--this.layout;
								this.backButton.deactivate();
								this.switchSelection(this.backButton, this.tabs[this.cursorCell.cursor]);
							}
							break;
						default:
							break;
						}
						break;
					case 3:
						switch (mode) {
						case 3:
							if (this.tabs[this.cursorCell.cursor].cursor == 0) {
								// The fixed 15x15 areas at (213, 65) and (177, 65) are the plus
								// and minus for bonus.
								if (GameUtil.isOverlapMixed(x, y, 213, 65, 15, 15)) {
									// Each plus tap needs one more experience point and must keep
									// rarity + bonus below chance. With rarity 2, chance 5 and
									// levelUps 4, bonus can reach 2, since rarity + bonus must
									// stay below 5.
									if (Hero.levelUps - this.bonus > 0) {
										byte currentLevel = ((SkillInfo) this.learnCells[0].hoverTarget).rarity;
										if (this.bonus + currentLevel < ((SkillInfo) this.learnCells[0].hoverTarget).chance) {
											++this.bonus;
											this.rightLabels = this.buildDescription((SkillInfo) this.learnCells[0].hoverTarget, ((SkillInfo) this.learnCells[0].hoverTarget).rarity + this.bonus);
										}
									}
								} else if (GameUtil.isOverlapMixed(x, y, 177, 65, 15, 15)) {
									if (this.bonus > 0) {
										--this.bonus;
										this.rightLabels = this.buildDescription((SkillInfo) this.learnCells[0].hoverTarget, ((SkillInfo) this.learnCells[0].hoverTarget).rarity + this.bonus);
									}
								} else if (this.cancelArea != null && GameUtil.isOverlapMixed(x, y, this.cancelArea.x, this.cancelArea.y, this.cancelArea.width, this.cancelArea.height) || GameUtil.isOverlapMixed(x, y, 200, 161, 30, 20)) {
									// Back, or the fixed 30x20 area at (200, 161), closes the
									// detail and drops the chosen bonus.
									--this.layout;
									this.setActive(true);
								} else if (this.confirmArea != null && GameUtil.isOverlapMixed(x, y, this.confirmArea.x, this.confirmArea.y, this.confirmArea.width, this.confirmArea.height) || GameUtil.isOverlapMixed(x, y, 87, 161, 30, 20)) {
									// Below the skill's start level nothing is spent; either way
									// the detail closes and the grid gets focus back.
									if (this.player.level < ((SkillInfo) this.learnCells[0].hoverTarget).startLevel) {
										this.startMessage("等级不足无法学习");
									} else {
										((SkillInfo) this.learnCells[0].hoverTarget).rarity += this.bonus;
										Hero.levelUps -= this.bonus;
										if (((SkillInfo) this.learnCells[0].hoverTarget).trigger == 3) {
											new SkillEffect(null, this.player).configure((SkillInfo) this.learnCells[0].hoverTarget);
										} else {
											BattleScene.learnSkill((SkillInfo) this.learnCells[0].hoverTarget);
										}
									}

									this.setActive(true);
									--this.layout;
								}
							} else if (this.tabs[this.cursorCell.cursor].cursor == 1) {
								ScrollGrid target;
								if (this.learnCells[this.tabs[this.cursorCell.cursor].cursor].cursor > 4) {
									target = this.dialogButtons[1];
								} else {
									target = this.dialogButtons[0];
								}

								target.handleClick(x, y);
								if (this.cancelArea != null && GameUtil.isOverlapMixed(x, y, this.cancelArea.x, this.cancelArea.y, this.cancelArea.width, this.cancelArea.height)) {
									--this.layout;
									target.deactivate();
									this.switchSelection(target, this.learnCells[this.tabs[this.cursorCell.cursor].cursor]);
								} else if (this.confirmArea != null && GameUtil.isOverlapMixed(x, y, this.confirmArea.x, this.confirmArea.y, this.confirmArea.width, this.confirmArea.height) && target.selection != -1) {
									// Assigns the chosen skill to the shortcut slot under the
									// learn grid's cursor.
									BattleScene.setSlot(this.learnCells[this.tabs[this.cursorCell.cursor].cursor].cursor, target.selection);
								}
							}
							break;
						default:
							break;
						}
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
			} else if (GameScreen.cueActive) {
				// Taps advance the cue while one is showing.
				GameScreen.tickAutoAdvance();
			} else if (System.currentTimeMillis() - startTime >= 500L) {
				billingPending = false;
				if (this.overlay != null) {
					this.overlay.setRunning(true);
					this.overlay = null;
				}
			}
		}
	}

    @Override
    public final void onEvent(ScriptEngine script, String methodName) {
        // Script callbacks by name: pushes answer a query, pops read arguments in the order the
        // script left them, so the pop order here must match the script.
        System.out.println("method =" + methodName);
        if (methodName.equals("setNoteOption")) {
            // Pops a count, then a code and a text for each option. The loop counts down but
            // stores at optionCount - i - 1, so the first pair popped becomes option 0 and the
            // second option 1.
            int optionCount = script.popInt();
            actionCodes = new byte[optionCount];
            itemList.removeAllElements();
            scrollOffset = 0;
            for (int i = optionCount - 1; i >= 0; i--) {
                actionCodes[optionCount - i - 1] = (byte) script.popInt();
                itemList.addElement(script.popString());
            }
            // A new rectangle array per list drops the rows of any earlier list.
            buttonAreas = new Rect2[itemList.size()];
            mode = 12;
        } else if (methodName.equals("getCanBuy")) {
            script.pushBoolean(true);
        } else if (methodName.equals("getSelect")) {
            script.pushInt(currentCode);
        } else if (methodName.equals("getNoteState")) {
            script.pushInt(pendingAction);
        } else if (methodName.equals("setNoteInfo")) {
            // Pops the note text, discards one string, then money and note state. fetchBillingText
            // reads pendingAction, so it must run after the state is popped.
            String rawText = script.popString();
            script.popString();
            noteTexts = GameUtil.split(rawText, '|');
            noteMoney = (byte) script.popInt();
            pendingAction = (byte) script.popInt();
            noteSuffix = fetchBillingText();
            mode = 12;
        } else if (methodName.equals("sendSms")) {
            System.out.println("短信状态：" + (int) pendingAction);
            // The script is halted and kept in smsScript while the send thread runs.
            script.setRunning(false);
            smsScript = script;
            message2 = script.popString();
            phone = script.popString();
            // From here input waits for pending, release resumes the script with the result, and
            // the popup shows a sending message; run writes pending from the new thread.
            idle = false;
            pending = -1;
            (sendThread = new Thread(this)).start();
            awaitingChoice = true;
            startTime = System.currentTimeMillis();
            messageTimer = 0;
            message = "发送中...";
            billingPending = true;
        } else if (methodName.equals("updateInfo")) {
            String updateText = script.popString();
            script.popString();
            noteTexts = GameUtil.split(updateText, '|');
        } else if (methodName.equals("setCue")) {
            // The popped boolean decides whether the script keeps running. Once a send result
            // exists the popup closes, and a return mode of -1 also hides the menu.
            script.setRunning(script.popBoolean());
            GameScreen.cueScript = script;
            if (pending != -1) {
                billingPending = false;
                if (nextAction == -1) {
                    paused = true;
                }
            }
            GameScreen.showCueMessage(script.popString(), 2000, 200);
        } else if (methodName.equals("return")) {
            // The script's return callback goes through the same exit path as the back button.
            applyPendingState();
        } else if (methodName.equals("returnSend")) {
            // Marks the menu busy; release clears it again in mode 12.
            busy = true;
        } else if (methodName.equals("getNoteMoney")) {
            script.pushInt(noteMoney);
        } else if (methodName.equals("setCanUserBox")) {
            // This flag and the role flag below are saved at once through saveBuyRecord.
            Item.hasLoaded = script.popBoolean();
            BattleScene.saveBuyRecord();
        } else if (methodName.equals("setCanSelectRole")) {
            Item.canSelectRole = script.popBoolean();
            BattleScene.saveBuyRecord();
        } else if (methodName.equals("initNote")) {
            // Brings the menu forward, pops the return mode and option code and starts sms.s main;
            // the calling script stays halted in activeDialog until applyPendingState restarts it.
            GameScreen.bringToFront(this);
            GameScreen.beginPause();
            nextAction = (byte) script.popInt();
            selectedIndex = (byte) script.popInt();
            initScript(selectedIndex, nextAction, 0);
            activeDialog = script;
            paused = false;
            script.setRunning(false);
        }
    }

    @Override
    public final void paint(javax.microedition.graphics.Graphics graphics) {
        // Draws one frame: the frame and tab strip for non-note modes, the page for mode, the
        // popup when billingPending, then the hand. Setting interactive at the end lets input
        // start only after a complete draw.
        if (paused) {
            return;
        }
        short x = this.panelX, y = this.panelY;
        if (mode != 12) {
            drawBorderedPanel(x, y, panelWidth, panelHeight, 0, 5914657, (byte) 5, 2000);
            drawBorderedPanel(x + 4, y + 28, panelWidth - 8, panelHeight - 32, 0, 0, (byte) 3, 2000);
            // confirmArea and cancelArea are made at the first paint and keep that position, so
            // computeLayout must have set panelX and panelY before then.
            if (confirmArea == null) {
                confirmArea = new Rect2(x + 3, y + panelHeight - 20, 25, 20, 0);
            }
            if (cancelArea == null) {
                cancelArea = new Rect2(x + panelWidth - 28, y + panelHeight - 20, 25, 20, 1);
            }
            // The strengthen pages draw their own buttons, so the generic corner buttons are left
            // out.
            if (mode != 9 && mode != 10) {
                SpriteCache.queueFrame(81, x + 3, y + panelHeight - 20, 0, 0, 19, 15, 0, 0, 2012);
                SpriteCache.queueFrame(81, x + panelWidth - 3, y + panelHeight - 20, 0, 15, 19, 15, 1, 0, 2012);
            }
            // The tab strip and arrow appear only on tab pages, not on shop, depot or strengthen.
            if (mode != 8 && mode != 9 && mode != 10 && mode != 11) {
                if (cursorCell != null) {
                    cursorCell.drawList();
                }
                // The arrow animates only while the tab strip has focus; otherwise frame 1 is
                // shown still.
                if (cursorCell != null && cursorCell.focused) {
                    arrowSprite.setFrame(0);
                    arrowSprite.update();
                    arrowSprite.drawAt(GameScreen.screenWidth >> 1, y + 23, 2000);
                } else {
                    arrowSprite.setFrame(1);
                    arrowSprite.drawAt(GameScreen.screenWidth >> 1, y + 23, 2000);
                }
                if (backdrop == null) {
                    backdrop = SpriteCache.createSolidImage(88, 92, 68);
                }
                // Backdrop tiles are drawn only at layout 0, with layer value 2010.
                if (layout == 0) {
                    for (int i = 0; i < 4; ++i) {
                        SpriteCache.addImage(backdrop, x + 10 + i / 2 * 88, y + 34 + i % 2 * 92, 0, 2010);
                    }
                }
            }
        }
        switch (mode) {
            case 0: {
                short baseX = this.panelX;
                short baseY = this.panelY;
                int left = baseX + 17;
                int top = baseY + 35;
                drawBorderedPanel(left, top, panelWidth - 34, 65, 13600053, 13600053, (byte) 2, 2000);
                SpriteCache.addImageSprite(59, left + 5, top + 5, 0);
                for (int bar = 0; bar < 3; bar++) {
                    int barY = bar * 18 + (top + 6);
                    SpriteCache.addImageSprite(39, left + 78, barY + 9, 0);
                    int ratio;
                    int barSprite;
                    switch (bar) {
                        case 0:
                            // 血条
                            drawStripFrame(left + 52, barY, 42, 0, 4, (short) 2000);
                            GameUtil.drawNumber(153, "" + player.hp, left + 78, barY + 3, 7, 7, 2000, 1, 0);
                            SpriteCache.queueFrame(153, left + 115, barY + 3, 70, 0, 7, 7, 0, 0, 2000);
                            GameUtil.drawNumber(153, "" + player.getTotalHp(), left + 123, barY + 3, 7, 7, 2000, 1, 0);
                            // Bars use thousandths: hp 75 of 300 gives 250, so a 60-pixel bar
                            // sprite is drawn 15 pixels wide.
                            ratio = player.hp * 1000 / player.getTotalHp();
                            barSprite = 60;
                            break;
                        case 1:
                            // 魔法条
                            drawStripFrame(left + 52, barY, 42, 1, 4, (short) 2000);
                            GameUtil.drawNumber(153, "" + (int) player.rage, left + 86, barY + 3, 7, 7, 2000, 1, 0);
                            SpriteCache.queueFrame(153, left + 115, barY + 3, 70, 0, 7, 7, 0, 0, 2000);
                            GameUtil.drawNumber(153, "" + (int) player.maxRage, left + 123, barY + 3, 7, 7, 2000, 1, 0);
                            ratio = player.rage * 1000 / player.maxRage;
                            barSprite = 65;
                            break;
                        default:
                            // 经验条
                            drawStripFrame(left + 52, barY, 42, 3, 4, (short) 2000);
                            // The experience row prints the thousandths as a percent, so 450
                            // prints 45%.
                            ratio = player.expPending * 1000 / player.sumExp(player.level);
                            GameUtil.drawNumber(153, ratio / 10 + "%", left + 123, barY + 3, 7, 7, 2000, 1, 0);
                            barSprite = 79;
                            break;
                    }
                    int barHeight = SpriteCache.getHeight(barSprite);
                    SpriteCache.queueFrame(barSprite, left + 78, barY + 9, 0, 0, SpriteCache.getWidth(barSprite) * ratio / 1000, barHeight, 0, 0, 2000);
                }
                int levelY = top + 51;
                drawStripFrame(left + 3, levelY, 42, 2, 4, (short) 2000);
                GameUtil.drawNumber(153, "" + (int) player.level, left + 31, levelY + 5, 7, 7, 2000, 1, 0);
                int sectionY = top + 74;
                drawFrame(left, sectionY, panelWidth - 34, 39);
                for (int stat = 0; stat < 4; stat++) {
                    // Four stat boxes in two columns 91 pixels apart and two rows 21 apart.
                    int statX = left + 1 + stat % 2 * 91;
                    int statY = sectionY + 4 + stat / 2 * 21;
                    drawPlainPanel(statX, statY, 72, 12);
                    drawStripFrame(statX + 1, statY - 1, 51, stat + 0, 14, (short) 2000);
                    short statValue;
                    switch (stat) {
                        case 0: statValue = player.attackGrowth; break;
                        case 1: statValue = player.defenseBonus; break;
                        case 2: statValue = player.baseDefense; break;
                        case 3: statValue = player.hpLevel; break;
                        default: statValue = 0; break;
                    }
                    GameUtil.drawNumber(153, "" + (int) statValue, statX + 46, statY + 4, 7, 7, 2000, 1, 0);
                }
                if (prevButton == null) {
                    prevButton = new ScrollGrid(this, (byte) 25, 2, left, sectionY + 3, 70, 10, 20, 11);
                    // The first two description lines depend on difficulty; the last six are
                    // shared.
                    if (BattleScene.difficulty == 0) {
                        prevButton.labels.addElement("影响人物物防与攻击");
                        prevButton.itemCount++;
                        prevButton.labels.addElement("影响人物致命");
                        prevButton.itemCount++;
                    } else if (BattleScene.difficulty == 1) {
                        prevButton.labels.addElement("影响人物物防");
                        prevButton.itemCount++;
                        prevButton.labels.addElement("影响人物致命与攻击");
                        prevButton.itemCount++;
                    }
                    prevButton.labels.addElement("影响人物魔防与魔力恢复速度");
                    prevButton.itemCount++;
                    prevButton.labels.addElement("影响人物生命值与生命恢复速度");
                    prevButton.itemCount++;
                    prevButton.labels.addElement("决定人物的攻击力大小");
                    prevButton.itemCount++;
                    prevButton.labels.addElement("减少怪物普通攻击对你造成的伤害");
                    prevButton.itemCount++;
                    prevButton.labels.addElement("减少怪物魔法攻击对你造成的伤害");
                    prevButton.itemCount++;
                    prevButton.labels.addElement("决定你对怪物的暴击几率");
                    prevButton.itemCount++;
                    prevButton.focused = false;
                    prevButton.active = true;
                    prevButton.itemAreas = new Rect2[8];
                }
                prevButton.drawList();
                sectionY += 43;
                drawFrame(left, sectionY, panelWidth - 34, 65);
                for (int stat = 0; stat < 4; stat++) {
                    int statX = left + 1 + stat % 2 * 91;
                    int statY = sectionY + 3 + stat / 2 * 21;
                    drawPlainPanel(statX, statY, 72, 12);
                    drawStripFrame(statX + 1, statY - 1, 51, stat + 4, 14, (short) 2000);
                    int value;
                    switch (stat) {
                        case 0: value = player.getAttack(); break;
                        case 1: value = player.getPhysicalDefense(); break;
                        case 2: value = player.getDefense(); break;
                        case 3: value = player.getCritChance(); break;
                        default: value = 0; break;
                    }
                    GameUtil.drawNumber(153, "" + value, statX + 46, statY + 4, 7, 7, 2000, 1, 0);
                }
                int powerX = left + 35;
                int powerY = sectionY + 49;
                drawPlainPanel(powerX, powerY, 105, 12);
                drawStripFrame(powerX + 1, powerY - 1, 48, 0, 7, (short) 2000);
                GameUtil.drawNumber(153, "" + player.calcPower(), powerX + 60, powerY + 4, 7, 7, 2000, 1, 0);
                break;
            }
            case 1:
                drawEquipPanel(panelX, panelY);
                break;
            case 2:
                drawPropTab(panelX, panelY);
                break;
            case 3:
                drawSkillTab(panelX, panelY);
                break;
            case 4: {
                short baseX = this.panelX;
                short baseY = this.panelY;
                int left = baseX + 17;
                int top = baseY + 57;
                if (tabs[4] == null) {
                    tabs[4] = new ScrollGrid(this, (byte) 18, 3, left, top - 22, 52, 18, 3, 0);
                    tabs[4].labels.addElement("1");
                    tabs[4].itemCount++;
                    tabs[4].labels.addElement("2");
                    tabs[4].itemCount++;
                    tabs[4].labels.addElement("3");
                    tabs[4].itemCount++;
                    tabs[4].focused = false;
                    tabs[4].active = false;
                    tabs[4].itemAreas = new Rect2[3];
                }
                tabs[4].drawList();
                drawPlainPanel(left, top, panelWidth - 34, 160);
                // The title bar sits on the first line for sub-tabs 0 and 1 and 53 pixels lower
                // for sub-tab 2.
                drawFrame(left + 1, tabs[4].cursor != 2 ? top + 2 : top + 55, panelWidth - 36, GameScreen.fontLineHeight + 3);
                if (tabs[4].cursor == 0) {
                    if (detailDialog != null) {
                        drawTextShadow(detailDialog.title, left + (panelWidth - 36 >> 1), top + 3, 5584662, 16768957, 2, 2000);
                    }
                } else if (tabs[4].cursor == 1) {
                    if (bottomPanel != null) {
                        drawTextShadow(bottomPanel.title, left + (panelWidth - 36 >> 1), top + 3, 5584662, 16768957, 2, 2000);
                    }
                } else if (tabs[4].cursor == 2) {
                    // Sub-tab 2 shows the side mission title or a placeholder and leaves before
                    // selectList is drawn.
                    if (bottomPanel != null) {
                        drawTextShadow(bottomPanel.title, (panelWidth - 36 >> 1) + left, top + 56, 5584662, 16768957, 2, 2000);
                        break;
                    }
                    drawTextShadow("无", (panelWidth - 36 >> 1) + left, top + 56, 5584662, 16768957, 2, 2000);
                    break;
                }
                if (selectList == null) {
                    selectList = new ScrollGrid(this, (byte) 19, 1, left + 5, GameScreen.fontLineHeight + top + 5, 152, 0, 0, 0);
                    selectList.labels.addElement("0");
                    selectList.itemCount++;
                    selectList.labels.addElement("1");
                    selectList.itemCount++;
                    selectList.labels.addElement("2");
                    selectList.itemCount++;
                    selectList.scrollLimit = 91;
                    selectList.focused = false;
                    selectList.active = false;
                    selectList.itemAreas = new Rect2[3];
                }
                selectList.drawList();
                break;
            }
            case 5:
                drawItemList(panelX, panelY);
                break;
            case 6: {
                short baseX = this.panelX;
                short baseY = this.panelY;
                int left = baseX + 17;
                int top = baseY + 35;
                if (tabs[6] == null) {
                    tabs[6] = new ScrollGrid(this, (byte) 20, 1, left - 5, top, 175, GameScreen.fontLineHeight + 3, 0, 4);
                    tabs[6].labels.addElement("Sound");
                    tabs[6].itemCount++;
                    tabs[6].labels.addElement("MainMenu");
                    tabs[6].itemCount++;
                    tabs[6].scrollLimit = (short) (GameScreen.fontLineHeight * 3 + 12);
                    tabs[6].focused = false;
                    tabs[6].active = false;
                    tabs[6].itemAreas = new Rect2[2];
                }
                tabs[6].drawList();
                break;
            }
			case 7:
				drawSkillList(panelX, panelY);
				break;
			case 8:
				drawShopPanel(panelX, panelY);
				break;
			case 9:
			case 10:
				drawAttributePanel(panelX, panelY);
				break;
			case 11:
				drawDepotPanel(panelX, panelY);
				break;
			case 12: {
				short baseX = this.panelX;
				int baseY = this.panelY;
				// Without a popup or cue, mode 12 pauses the game each frame and draws the option
				// list, or the note page when a note is pending.
				if (!billingPending && !GameScreen.cueActive) {
					GameScreen.beginPause();
					drawBorderedPanel(baseX, baseY, panelWidth, panelHeight, 4868682, 0, (byte) 4, 2000);
					if (pendingAction == -1) {
						baseY += 15;
						drawListPanel(baseX, baseY);
						break;
					}
					// Note text is clipped to the panel interior and wrapped to panelWidth - 40.
					SpriteCache.enableClip(baseX + 21, baseY + 30, panelWidth - 35, panelHeight - 65);
					GameUtil.drawText(noteTexts[noteIndex] + noteSuffix, baseX + 21, baseY + 30, panelWidth - 40, panelHeight - 70, 0, 16777215);
					SpriteCache.disableClip();
					SpriteCache.addText("点播", baseX + 5, baseY + panelHeight - 5, 4, 0, 2000);
					SpriteCache.addText("点播", baseX + 5, baseY + panelHeight - 6, 4, 16711680, 2000);
					SpriteCache.addText("返回", baseX + panelWidth - 5 + 1, baseY + panelHeight - 5, 5, 0, 2000);
					SpriteCache.addText("返回", baseX + panelWidth - 5, baseY + panelHeight - 6, 5, 16777215, 2000);
					break;
				}
				// While a popup or cue shows, mode 12 draws no panel of its own.
				enabled = true;
				break;
			}
			default:
				break;
		}

		// The popup is drawn after the page so it covers it.
		if (billingPending) {
			drawBorderedPanel(panelX + 3, panelY + panelHeight / 2 - 24, panelWidth - 6, GameScreen.fontLineHeight + 10, 16777215, 13290409, (byte) 3);
			drawBorderedPanel(panelX + 5, panelY + panelHeight / 2 - 22, panelWidth - 10, GameScreen.fontLineHeight + 6, 16711637, 16711637, (byte) 1);
			if (message == null) {
				SpriteCache.addText("得到:", panelX + 15, panelY + panelHeight / 2 - 20, 0, 0, 2000);
				numberFont.drawLabel(panelX + panelWidth / 2, panelY + panelHeight / 2 - 20, 2, 2000);
			} else {
				SpriteCache.addText(message, panelX + panelWidth / 2, panelY + panelHeight / 2 - 20, 2, 0, 2000);
			}
		}
		drawHand();
		interactive = true;
	}

    /**
     * Handles one frame of key input. Each level consumes its keys through Flags, and the 524288
     * mask steps back one level in every branch. Every layout++ on entering a level must be
     * paired with a layout-- on the way out.
     */
    public final void handleInput() {
        // While an SMS result is awaited, keys are ignored until run has set pending.
        if (awaitingChoice && GameMenu.pending == -1) return;
        // Menu navigation runs only when no message popup (billingPending) and no cue is active.
        // Otherwise input goes to the cue or to dismissing the popup.
        if (!billingPending && !GameScreen.cueActive) {
            input:
            switch (state) {
                case 1: {
                    switch (layout) {
                        case 0: {
                            if (mode == 8 || mode == 11) {
                                // In modes 8 and 11 at layout 0 these masks swap the active
                                // column; the column gaining focus goes through the same steps
                                // switchSelection uses.
                                if (Flags.consume(8192) || Flags.consume(16384)) {
                                    // 左右切换两列
                                    highlight = !highlight;
                                    if (highlight) {
                                        tabs[2].active = false;
                                        tabs[2].focused = false;
                                        bagCells[0].focused = true;
                                        bagCells[0].active = true;
                                        ScrollGrid.activate(bagCells[0]);
                                        bagCells[0].scrolling = true;
                                        bagCells[0].hoverTicks = 0;
                                    } else {
                                        bagCells[0].active = false;
                                        bagCells[0].focused = false;
                                        tabs[2].focused = true;
                                        tabs[2].active = true;
                                        ScrollGrid.activate(tabs[2]);
                                        tabs[2].scrolling = true;
                                        tabs[2].hoverTicks = 0;
                                    }
                                } else if (Flags.consume(131136)) {
                                    // 131136 enters the active column's cell grid, one layout
                                    // level down.
                                    if (highlight) {
                                        bagCells[0].focused = false;
                                        bagCells[1].focused = true;
                                        bagCells[1].active = true;
                                        ScrollGrid.activate(bagCells[1]);
                                        bagCells[1].scrolling = true;
                                        bagCells[1].hoverTicks = 0;
                                    } else {
                                        tabs[2].focused = false;
                                        okButton.focused = true;
                                        okButton.active = true;
                                        ScrollGrid.activate(okButton);
                                        okButton.scrolling = true;
                                        okButton.hoverTicks = 0;
                                    }
                                    layout++;
                                } else if (Flags.consume(524288)) {
                                    // Back closes the page with 8 from the shop and 80 from the
                                    // depot, as move does.
                                    openScreen(mode == 8 ? 8 : 80);
                                } else {
                                    if (highlight) bagCells[0].handleKeyInput();
                                    else tabs[2].handleKeyInput();
                                }
                            } else if (mode == 9 || mode == 10) {
                                okButton.handleKeyInput();
                                // Entering the box needs a selected item, which becomes
                                // currentSlot.
                                if (Flags.consume(131136)) {
                                    if (okButton.selection != -1) {
                                        layout++;
                                        currentSlot = (Item) okButton.hoverTarget;
                                        okButton.focused = false;
                                    }
                                } else if (Flags.consume(524288)) {
                                    openScreen(0);
                                }
                            } else if (mode == 12) {
                                // Stepping back from row 0 first sets scrollOffset to -1, which
                                // the wrap below replaces with the last page: with 7 rows and
                                // pageSize 5, selectedIndex becomes 6 and scrollOffset 2.
                                if (Flags.consume(8200)) {
                                    if (pendingAction == -1) {
                                        selectedIndex--;
                                        if (selectedIndex < scrollOffset) {
                                            scrollOffset--;
                                        }
                                        if (selectedIndex < 0) {
                                            selectedIndex = (byte) (itemList.size() - 1);
                                            scrollOffset = (byte) Math.max(0, itemList.size() - pageSize);
                                        }
                                    }
                                } else if (Flags.consume(16896)) {
                                    // Stepping forward past the page scrolls one row: from row 4
                                    // at offset 0 with pageSize 5, row 5 gives offset 1; past the
                                    // last row both go back to 0.
                                    if (pendingAction == -1) {
                                        selectedIndex++;
                                        if ((selectedIndex - scrollOffset) >= pageSize) {
                                            scrollOffset++;
                                        }
                                        if (selectedIndex > (itemList.size() - 1)) {
                                            selectedIndex = 0;
                                            scrollOffset = 0;
                                        }
                                    }
                                } else if (Flags.consume(131136)) {
                                    if (pendingAction == -1) {
                                        currentCode = actionCodes[selectedIndex];
                                        if (currentCode != 13) {
                                            initScript(currentCode, mode, 0);
                                        }
                                        idle = false;
                                    }
                                } else if (Flags.consume(524288)) {
                                    applyPendingState();
                                } else if (Flags.consume(262144) && pendingAction != -1) {
                                    // The sms script is loaded on first use and kept in the static
                                    // smsScript, so later presses reuse it.
                                    if (smsScript == null) {
                                        smsScript = SpriteCache.loadScript("/gamess/sms.s", resourceLoader);
                                    }
                                    smsScript.callFunctionByName("send");
                                }
                            } else if (cursorCell != null) {
                                // 首页
                                cursorCell.handleKeyInput();
                                // As in move, mode follows the tab cursor every frame at layout 0.
                                mode = drawOrder[cursorCell.cursor];
                                if (Flags.consume(131136)) {
                                    if (mode != 0) {
                                        cursorCell.focused = false;
                                        tabs[cursorCell.cursor].focused = true;
                                        tabs[cursorCell.cursor].active = true;
                                        ScrollGrid.activate(tabs[cursorCell.cursor]);
                                        tabs[cursorCell.cursor].scrolling = true;
                                        tabs[cursorCell.cursor].hoverTicks = 0;
                                    } else {
                                        prevButton.focused = true;
                                    }
                                    layout++;
                                } else if (Flags.consume(524288)) {
                                    openScreen(0);
                                }
                            }
                            break;
                        }
                        case 1: {
                            // Keys and dialogChoice resolve the dialog question the same way move
                            // does.
                            if (GameScreen.dialogActive) {
                                if (Flags.consume(524288) || GameScreen.dialogChoice == 2) {
                                    GameScreen.clearDialog(false);
                                } else if (Flags.consume(262144) || GameScreen.dialogChoice == 1) {
                                    GameScreen.clearDialog(false);
                                    switch (mode) {
                                        case 3: // 重置
                                            if (Item.money >= player.level * 50) {
                                                startTime = System.currentTimeMillis();
                                                messageTimer = 0;
                                                message = "重置成功";
                                                billingPending = true;
                                                Item.addMoney(-player.level * 50);
                                                releaseResources();
                                                tabs[3].cursor = 0;
                                            } else {
                                                startTime = System.currentTimeMillis();
                                                messageTimer = 0;
                                                message = "金钱不足";
                                                billingPending = true;
                                            }
                                            break;
                                        case 4: // 删除
                                            if (canDelete) {
                                                SpriteCache.loadScript("/npc/delMission.s", GameScreen.mapScreen).callFunctionByName("main");
                                                bottomPanel = null;
                                            } else {
                                                startTime = System.currentTimeMillis();
                                                messageTimer = 0;
                                                message = "该任务不可删除";
                                                billingPending = true;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            } else if (choiceListOpen) {
                                // The choice list takes the row keys first; 131136 then acts on
                                // the highlighted row.
                                handleKeys();
                                if (mode == 1) {
                                    if (Flags.consume(131136)) {
                                        if (actionType == 0) {
                                            nextButton.cursor = 0;
                                            // Option 0 moves focus to nextButton from row 0, with
                                            // focusIndex reset to -2.
                                            focusIndex = -2;
                                            tabs[1].focused = false;
                                            nextButton.focused = true;
                                            nextButton.active = true;
                                            ScrollGrid.activate(nextButton);
                                            nextButton.scrolling = true;
                                            nextButton.hoverTicks = 0;
                                            layout++;
                                        } else if (actionType == 1) {
                                            String s = Item.fullMessage(1);
                                            if (s == null) {
                                                Item.equipItem(player, tabs[1].selection, null, 0);
                                            } else {
                                                startTime = System.currentTimeMillis();
                                                messageTimer = 0;
                                                message = s;
                                                billingPending = true;
                                            }
                                            tabs[1].focused = true;
                                        } else if (actionType == 2) {
                                            tabs[1].focused = true;
                                        }
                                        // Every exit from the option list calls setItems with
                                        // nulls, on confirm and on back alike.
                                        setItems((int[]) null, (short[]) null, (byte[]) null);
                                    } else if (Flags.consume(524288)) {
                                        setItems((int[]) null, (short[]) null, (byte[]) null);
                                        tabs[1].focused = true;
                                    }
                                } else if (mode == 8) {
                                    if (Flags.consume(131136)) {
                                        if (highlight) {
                                            // Same purchase rules as move: room for the kind, then
                                            // money, with chest stock restocked.
                                            if (actionType == 0) {
                                                String s = Item.fullMessage(inventoryItems[bagCells[1].selection].kind);
                                                if (s != null) {
                                                    startTime = System.currentTimeMillis();
                                                    messageTimer = 0;
                                                    message = s;
                                                    billingPending = true;
                                                } else if (Item.money >= inventoryItems[bagCells[1].selection].price) {
                                                    Item.addMoney(-inventoryItems[bagCells[1].selection].price);
                                                    if (inventoryItems[bagCells[1].selection].chestType == 6) {
                                                        inventoryItems[bagCells[1].selection].openChest(inventoryItems[bagCells[1].selection].itemId);
                                                        String s2 = "得到" + inventoryItems[bagCells[1].selection].name;
                                                        startTime = System.currentTimeMillis();
                                                        messageTimer = 0;
                                                        message = s2;
                                                        billingPending = true;
                                                        Item.addToBackpack(inventoryItems[bagCells[1].selection]);
                                                        // 商品栏放回一个新的同类物品
                                                        short id = inventoryItems[bagCells[1].selection].chestIndex;
                                                        inventoryItems[bagCells[1].selection] = new Item();
                                                        inventoryItems[bagCells[1].selection].openChest(id);
                                                    } else {
                                                        String s2 = "得到" + inventoryItems[bagCells[1].selection].name;
                                                        startTime = System.currentTimeMillis();
                                                        messageTimer = 0;
                                                        message = s2;
                                                        billingPending = true;
                                                        Item.addToBackpack(inventoryItems[bagCells[1].selection]);
                                                    }
                                                    buildIndexLists(true, true, false);
                                                } else {
                                                    startTime = System.currentTimeMillis();
                                                    messageTimer = 0;
                                                    message = "金钱不足";
                                                    billingPending = true;
                                                }
                                            }
                                            bagCells[1].focused = true;
                                        } else {
                                            if (actionType == 0) {
                                                String s = "得到金钱 : " + (int) Item.backpack[okButton.selection].sellPrice;
                                                startTime = System.currentTimeMillis();
                                                messageTimer = 0;
                                                message = s;
                                                billingPending = true;
                                                Item.addMoney(Item.backpack[okButton.selection].sellPrice);
                                                Item.removeBackpack(okButton.selection);
                                                buildIndexLists(true, true, true);
                                            }
                                            okButton.focused = true;
                                        }
                                        setItems((int[]) null, (short[]) null, (byte[]) null);
                                    }
                                } else if (mode == 11 && Flags.consume(131136)) {
                                    if (highlight) {
                                        if (actionType == 0) {
                                            String s = Item.fullMessage(Item.bag[bagCells[1].selection].kind);
                                            if (s == null) {
                                                Item.addToBackpack(Item.bag[bagCells[1].selection]);
                                                Item.removeEquip(bagCells[1].selection);
                                            } else {
                                                startTime = System.currentTimeMillis();
                                                messageTimer = 0;
                                                message = s;
                                                billingPending = true;
                                            }
                                            buildIndexLists(true, false, false);
                                        }
                                        bagCells[1].focused = true;
                                    } else {
                                        if (actionType == 0) {
                                            String s = Item.fullMessage(5);
                                            if (s == null) {
                                                Item.addToBag(Item.backpack[okButton.selection]);
                                                Item.removeBackpack(okButton.selection);
                                            } else {
                                                startTime = System.currentTimeMillis();
                                                messageTimer = 0;
                                                message = s;
                                                billingPending = true;
                                            }
                                            buildIndexLists(true, false, false);
                                        }
                                        okButton.focused = true;
                                    }
                                    setItems((int[]) null, (short[]) null, (byte[]) null);
                                }
                            } else if (busy) {
                                // Result stages close on a key once messageTimer reaches 5 and
                                // Flags.reset() returns true.
                                if (enhanceStage == 2 || enhanceStage == 3 || enhanceStage == 4) {
                                    // 结果提示显示中
                                    if (messageTimer >= 5 && Flags.reset()) {
                                        busy = false;
                                        idle = true;
                                        if (enhanceStage == 2) {
                                            layout--;
                                            okButton.focused = true;
                                        }
                                    }
                                } else if (Flags.consume(524288)) {
                                    busy = false;
                                    idle = true;
                                } else if (Flags.consume(262144)) {
                                    // The stone count is printed before the checks run.
                                    if (mode == 9) {
                                        System.out.println("Prop.strenMaterials =" + Item.stoneCount);
                                        // Level 15 is the cap, and each failing check ends the
                                        // busy state without spending anything.
                                        if (currentSlot.enhanceLevel >= 15) {
                                            startTime = System.currentTimeMillis();
                                            messageTimer = 0;
                                            message = "该装备已强化到满级";
                                            billingPending = true;
                                            busy = false;
                                            idle = true;
                                        } else if (currentSlot.getMoneyCost() > Item.money) {
                                            startTime = System.currentTimeMillis();
                                            messageTimer = 0;
                                            message = "金钱不足";
                                            billingPending = true;
                                            busy = false;
                                            idle = true;
                                        } else if (currentSlot.getStoneCost() > Item.stoneCount) {
                                            startTime = System.currentTimeMillis();
                                            messageTimer = 0;
                                            message = "强化石不足";
                                            billingPending = true;
                                            busy = false;
                                            idle = true;
                                        } else {
                                            Item.addMoney(-currentSlot.getMoneyCost());
                                            Item.addStackedItems(-currentSlot.getStoneCost());
                                            if (currentSlot.enhance()) {
                                                enhanceStage = 3;
                                                buildIndexLists(false, false, false);
                                            } else enhanceStage = 4;
                                            messageTimer = 0;
                                        }
                                    } else if (mode == 10) {
                                        if (okButton.selection != -1) {
                                            String s = Item.fullMessage(3);
                                            if (s == null) {
                                                gemCount = currentSlot.randomBonus();
                                                Item.addStackedItems(gemCount);
                                                Item.removeBackpack(okButton.selection);
                                                buildIndexLists(false, false, false);
                                                currentSlot = null;
                                                enhanceStage = 2;
                                            } else {
                                                startTime = System.currentTimeMillis();
                                                messageTimer = 0;
                                                message = s;
                                                billingPending = true;
                                            }
                                        }
                                        messageTimer = 0;
                                    }
                                }
                            } else {
                                // Page actions at layout 1; modes 8, 9, 10 and 11 end input for
                                // the frame, and the others fall through to the sub-tab grid.
                                switch (mode) {
                                    case 0:
                                        prevButton.handleKeyInput();
                                        if (Flags.consume(524288)) {
                                            layout--;
                                            prevButton.focused = false;
                                            prevButton.hoverTicks = 0;
                                        }
                                        break;
                                    case 6:
                                        if (tabs[cursorCell.cursor].cursor == 0) {
                                            // The settings keys are tested with isSet rather than
                                            // consume.
                                            if (Flags.isSet(65664)) {
                                                GameScreen.volume += 5;
                                                if (GameScreen.volume > 100) GameScreen.volume = 100;
                                                GameScreen.setMusicVolume(GameScreen.volume);
                                            } else if (Flags.isSet(32800)) {
                                                GameScreen.volume -= 5;
                                                if (GameScreen.volume < 0) GameScreen.volume = 0;
                                                GameScreen.setMusicVolume(GameScreen.volume);
                                            }
                                        } else if (tabs[cursorCell.cursor].cursor == 1 && Flags.isSet(262144)) {
                                            // With a mapScreen that has a dungeonStage, the menu
                                            // returns via openScreen(0) and finishTouch. Otherwise
                                            // it goes to openScreen(1).
                                            if (GameScreen.mapScreen != null && GameScreen.mapScreen.dungeonStage != null) {
                                                openScreen(0);
                                                Hero.finishTouch();
                                            } else {
                                                openScreen(1);
                                            }
                                        }
                                        break;
                                    case 8:
                                    case 11:
                                        if (highlight) bagCells[1].handleKeyInput();
                                        else okButton.handleKeyInput();
                                        if (Flags.consume(524288)) {
                                            layout--;
                                            if (highlight) {
                                                bagCells[1].active = false;
                                                bagCells[1].focused = false;
                                                bagCells[0].focused = true;
                                                bagCells[0].active = true;
                                                ScrollGrid.activate(bagCells[0]);
                                                bagCells[0].scrolling = true;
                                                bagCells[0].hoverTicks = 0;
                                            } else {
                                                okButton.active = false;
                                                okButton.focused = false;
                                                tabs[2].focused = true;
                                                tabs[2].active = true;
                                                ScrollGrid.activate(tabs[2]);
                                                tabs[2].scrolling = true;
                                                tabs[2].hoverTicks = 0;
                                            }
                                        } else if (Flags.consume(131136)) {
                                            if (highlight) {
                                                if (bagCells[1].selection != -1) {
                                                    bagCells[1].focused = false;
                                                    if (mode == 8) {
                                                        setItems(new int[]{8, 2}, new short[]{49, 49}, new byte[]{21, 21});
                                                    } else if (mode == 11) {
                                                        setItems(new int[]{20, 2}, new short[]{49, 49}, new byte[]{21, 21});
                                                    }
                                                }
                                            } else if (okButton.selection != -1) {
                                                okButton.focused = false;
                                                if (mode == 8) {
                                                    setItems(new int[]{9, 2}, new short[]{49, 49}, new byte[]{21, 21});
                                                } else {
                                                    setItems(new int[]{19, 2}, new short[]{49, 49}, new byte[]{21, 21});
                                                }
                                            }
                                        }
                                        break input;
                                    case 9:
                                    case 10:
                                        if (Flags.consume(524288)) {
                                            layout--;
                                            currentSlot = null;
                                            okButton.focused = true;
                                        } else if (Flags.consume(131136)) {
                                            busy = true;
                                            idle = false;
                                            if (mode == 9) {
                                                enhanceStage = 1;
                                            } else if (mode == 10) {
                                                enhanceStage = 0;
                                            }
                                        }
                                        break input;
                                    default:
                                        break;
                                }
                                // The sub-tab grid reads keys first; then back, 131136 and 262144
                                // are tested in that order.
                                if (tabs[cursorCell.cursor] != null) {
                                    tabs[cursorCell.cursor].handleKeyInput();
                                    if (Flags.consume(524288)) {
                                        if (!tabs[cursorCell.cursor].frozen) {
                                            layout--;
                                            tabs[cursorCell.cursor].active = false;
                                            tabs[cursorCell.cursor].focused = false;
                                            cursorCell.focused = true;
                                            cursorCell.active = true;
                                            ScrollGrid.activate(cursorCell);
                                            cursorCell.scrolling = true;
                                            cursorCell.hoverTicks = 0;
                                        } else tabs[cursorCell.cursor].frozen = false;
                                    } else if (Flags.consume(131136)) {
                                        switch (mode) {
                                            case 1:
                                                tabs[1].focused = false;
                                                setItems(new int[]{11, 10, 2}, new short[]{49, 49, 49}, new byte[]{21, 21, 21});
                                                break;
                                            case 2:
                                                tabs[cursorCell.cursor].focused = false;
                                                okButton.focused = true;
                                                okButton.active = true;
                                                ScrollGrid.activate(okButton);
                                                okButton.scrolling = true;
                                                okButton.hoverTicks = 0;
                                                layout++;
                                                break;
                                            case 3:
                                                if (tabs[cursorCell.cursor].cursor < 2) {
                                                    tabs[cursorCell.cursor].focused = false;
                                                    learnCells[tabs[cursorCell.cursor].cursor].focused = true;
                                                    learnCells[tabs[cursorCell.cursor].cursor].active = true;
                                                    ScrollGrid.activate(learnCells[tabs[cursorCell.cursor].cursor]);
                                                    learnCells[tabs[cursorCell.cursor].cursor].scrolling = true;
                                                    learnCells[tabs[cursorCell.cursor].cursor].hoverTicks = 0;
                                                    layout++;
                                                }
                                                break;
                                            case 4:
                                                if (tabs[cursorCell.cursor].cursor != 2) {
                                                    tabs[cursorCell.cursor].focused = false;
                                                    selectList.focused = true;
                                                    selectList.active = true;
                                                    ScrollGrid.activate(selectList);
                                                    selectList.scrolling = true;
                                                    selectList.hoverTicks = 0;
                                                    layout++;
                                                }
                                                break;
                                            case 7:
                                                tabs[cursorCell.cursor].focused = false;
                                                backButton.focused = true;
                                                backButton.active = true;
                                                ScrollGrid.activate(backButton);
                                                backButton.scrolling = true;
                                                backButton.hoverTicks = 0;
                                                layout++;
                                                break;
                                            default:
                                                break;
                                        }
                                    } else if (Flags.consume(262144)) {
                                        // 262144 on sub-tab 2 asks the reset or abandon question;
                                        // the reset dialog text includes player.level * 100.
                                        switch (mode) {
                                            case 3:
                                                if (tabs[cursorCell.cursor].cursor == 2) {
                                                    GameScreen.showDialogText("需消耗" + player.level * 100 + "金钱");
                                                }
                                                break;
                                            case 4:
                                                if (tabs[cursorCell.cursor].cursor == 2) {
                                                    if (bottomPanel != null) {
                                                        GameScreen.showDialogText("是否放弃该支线任务");
                                                    } else {
                                                        startTime = System.currentTimeMillis();
                                                        messageTimer = 0;
                                                        message = "目前无支线任务";
                                                        billingPending = true;
                                                    }
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        case 2: {
                            if (GameScreen.dialogActive) {
                                if (mode == 2) {
                                    // Confirming runs script code 15, which returns to mode 2
                                    // layout 2.
                                    if (Flags.consume(262144) || GameScreen.dialogChoice == 1) {
                                        GameScreen.clearDialog(false);
                                        initScript(15, mode, 2);
                                        okButton.focused = true;
                                    } else if (Flags.consume(524288) || GameScreen.dialogChoice == 2) {
                                        GameScreen.clearDialog(false);
                                        okButton.focused = true;
                                        idle = true;
                                    }
                                }
                            } else if (choiceListOpen) {
                                handleKeys();
                                if (mode == 2 && Flags.consume(131136)) {
                                    if (actionType == 0 && tabs[cursorCell.cursor].cursor == 0) {
                                        // The level requirement is checked before the capacity
                                        // check. Item.hasLoaded is set once the level passes, even if
                                        // the capacity check then blocks the equip.
                                        if (player.level < Item.backpack[okButton.selection].rarity) {
                                            startTime = System.currentTimeMillis();
                                            messageTimer = 0;
                                            message = "等级不足";
                                            billingPending = true;
                                        } else {
                                            Item.hasLoaded = true;
                                            String s = Item.fullMessage(1);
                                            if (s == null) {
                                                // After equip() the counts are adjusted here: one
                                                // fewer in the backpack, one more equipped.
                                                // numberFont is read from the same slot
                                                // afterwards.
                                                Item.backpack[okButton.selection].initRandom();
                                                Item.propCount--;
                                                Item.equipCount++;
                                                numberFont = Item.backpack[okButton.selection];
                                                startTime = System.currentTimeMillis();
                                                messageTimer = 0;
                                                // A null message with billingPending set still opens the
                                                // popup timer, which blocks input until it is
                                                // dismissed.
                                                message = null;
                                                billingPending = true;
                                                // Category 4 items also trigger checkAchievements(6) with
                                                // the item's tier.
                                                if (numberFont.element == 4) {
                                                    checkAchievements(6, numberFont.tier);
                                                }
                                                buildIndexLists(true, false, false);
                                            } else {
                                                startTime = System.currentTimeMillis();
                                                messageTimer = 0;
                                                message = s;
                                                billingPending = true;
                                            }
                                        }
                                    }
                                    okButton.focused = true;
                                    setItems((int[]) null, (short[]) null, (byte[]) null);
                                }
                            } else {
                                switch (mode) {
                                    case 1:
                                        // Equipment picker: back returns to the slot cells and
                                        // clears the differences; confirm equips the chosen
                                        // backpack item into the selected slot.
                                        nextButton.handleKeyInput();
                                        if (Flags.consume(524288)) {
                                            layout--;
                                            nextButton.active = false;
                                            focusIndex = -2;
                                            nextButton.focused = false;
                                            tabs[1].focused = true;
                                            tabs[1].active = true;
                                            ScrollGrid.activate(tabs[1]);
                                            tabs[1].scrolling = true;
                                            tabs[1].hoverTicks = 0;
                                            selections = new int[10];
                                        } else if (Flags.consume(131136)) {
                                            if (nextButton.selection == -1) {
                                                startTime = System.currentTimeMillis();
                                                messageTimer = 0;
                                                message = "无可用装备";
                                                billingPending = true;
                                            } else {
                                                Item.equipItem(player, tabs[1].selection, Item.backpack[nextButton.selection], nextButton.selection);
                                                focusIndex = -2;
                                            }
                                        }
                                        break;
                                    case 2:
                                        okButton.handleKeyInput();
                                        if (Flags.consume(524288)) {
                                            layout--;
                                            okButton.active = false;
                                            okButton.focused = false;
                                            tabs[cursorCell.cursor].focused = true;
                                            tabs[cursorCell.cursor].active = true;
                                            ScrollGrid.activate(tabs[cursorCell.cursor]);
                                            tabs[cursorCell.cursor].scrolling = true;
                                            tabs[cursorCell.cursor].hoverTicks = 0;
                                        } else if (Flags.consume(131136) && tabs[cursorCell.cursor].cursor == 0 && okButton.selection != -1) {
                                            okButton.focused = false;
                                            setItems(new int[]{0, 2}, new short[]{49, 49}, new byte[]{21, 21});
                                        }
                                        break;
                                    case 3:
                                        // Back returns from a skill grid to the sub-tabs; 131136
                                        // opens the learn detail or the shortcut list.
                                        learnCells[tabs[cursorCell.cursor].cursor].handleKeyInput();
                                        if (Flags.consume(524288)) {
                                            layout--;
                                            learnCells[tabs[cursorCell.cursor].cursor].active = false;
                                            learnCells[tabs[cursorCell.cursor].cursor].focused = false;
                                            tabs[cursorCell.cursor].focused = true;
                                            tabs[cursorCell.cursor].active = true;
                                            ScrollGrid.activate(tabs[cursorCell.cursor]);
                                            tabs[cursorCell.cursor].scrolling = true;
                                            tabs[cursorCell.cursor].hoverTicks = 0;
                                        } else if (Flags.consume(131136)) {
                                            if (tabs[cursorCell.cursor].cursor == 0) {
                                                // 技能学习：左侧当前等级说明，右侧加点后的说明
                                                layout++;
                                                setActive(false);
                                                leftLabels = buildDescription((SkillInfo) learnCells[0].hoverTarget, ((SkillInfo) learnCells[0].hoverTarget).rarity);
                                                if (Hero.levelUps > 0 && ((SkillInfo) learnCells[0].hoverTarget).rarity < ((SkillInfo) learnCells[0].hoverTarget).chance) {
                                                    bonus = 1;
                                                }
                                                rightLabels = buildDescription((SkillInfo) learnCells[0].hoverTarget, ((SkillInfo) learnCells[0].hoverTarget).rarity + bonus);
                                            } else if (tabs[cursorCell.cursor].cursor == 1) {
                                                layout++;
                                                ScrollGrid target;
                                                // Shortcut cursors 0 to 4 use dialogButtons[0] and 5 and
                                                // up use dialogButtons[1]. The same split is repeated in
                                                // state 3 and must stay identical, or the list that
                                                // got focus differs from the one that reads the
                                                // keys.
                                                if (learnCells[tabs[cursorCell.cursor].cursor].cursor > 4) {
                                                    target = dialogButtons[1];
                                                } else {
                                                    target = dialogButtons[0];
                                                }
                                                learnCells[tabs[cursorCell.cursor].cursor].focused = false;
                                                target.focused = true;
                                                target.active = true;
                                                ScrollGrid.activate(target);
                                                target.scrolling = true;
                                                target.hoverTicks = 0;
                                            }
                                        }
                                        break;
                                    case 4:
                                        selectList.handleKeyInput();
                                        if (Flags.consume(524288)) {
                                            layout--;
                                            selectList.active = false;
                                            selectList.focused = false;
                                            tabs[cursorCell.cursor].focused = true;
                                            tabs[cursorCell.cursor].active = true;
                                            ScrollGrid.activate(tabs[cursorCell.cursor]);
                                            tabs[cursorCell.cursor].scrolling = true;
                                            tabs[cursorCell.cursor].hoverTicks = 0;
                                        }
                                        break;
                                    case 7:
                                        if (Flags.consume(524288)) {
                                            layout--;
                                            backButton.active = false;
                                            backButton.focused = false;
                                            tabs[cursorCell.cursor].focused = true;
                                            tabs[cursorCell.cursor].active = true;
                                            ScrollGrid.activate(tabs[cursorCell.cursor]);
                                            tabs[cursorCell.cursor].scrolling = true;
                                            tabs[cursorCell.cursor].hoverTicks = 0;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        }
                        case 3: {
                            if (mode == 3) {
                                // Detail panel keys: 65664 adds a level, 32800 removes one, back
                                // closes, and 131136 or 262144 learns.
                                if (tabs[cursorCell.cursor].cursor == 0) {
                                    if (Flags.consume(65664)) {
                                        // Extra levels are capped by both the points left and the
                                        // skill's maxLevel. For example, with 3 points, level 8
                                        // and maxLevel 10, bonus starts at 1, can rise to 2
                                        // (8 + 2 = 10), and cannot go higher.
                                        if (Hero.levelUps - bonus > 0) {
                                            byte level = ((SkillInfo) learnCells[0].hoverTarget).rarity;
                                            if (bonus + level < ((SkillInfo) learnCells[0].hoverTarget).chance) {
                                                bonus++;
                                                rightLabels = buildDescription((SkillInfo) learnCells[0].hoverTarget, ((SkillInfo) learnCells[0].hoverTarget).rarity + bonus);
                                            }
                                        }
                                    } else if (Flags.consume(32800)) {
                                        if (bonus > 0) {
                                            bonus--;
                                            rightLabels = buildDescription((SkillInfo) learnCells[0].hoverTarget, ((SkillInfo) learnCells[0].hoverTarget).rarity + bonus);
                                        }
                                    } else if (Flags.consume(524288)) {
                                        layout--;
                                        setActive(true);
                                    } else if (Flags.consume(131136) || Flags.consume(262144)) {
                                        if (player.level < ((SkillInfo) learnCells[0].hoverTarget).startLevel) {
                                            startTime = System.currentTimeMillis();
                                            messageTimer = 0;
                                            message = "等级不足无法学习";
                                            billingPending = true;
                                        } else {
                                            ((SkillInfo) learnCells[0].hoverTarget).rarity += bonus;
                                            Hero.levelUps -= bonus;
                                            // Type 3 skills apply their effect at once through
                                            // SkillEffect. Other types go to BattleScene.learnSkill.
                                            if (((SkillInfo) learnCells[0].hoverTarget).trigger == 3) {
                                                new SkillEffect(null, player).configure((SkillInfo) learnCells[0].hoverTarget);
                                            } else {
                                                BattleScene.learnSkill((SkillInfo) learnCells[0].hoverTarget);
                                            }
                                        }
                                        setActive(true);
                                        layout--;
                                    }
                                } else if (tabs[cursorCell.cursor].cursor == 1) {
                                    ScrollGrid target;
                                    // Must match the dialogButtons choice made when focus entered this
                                    // list in state 2.
                                    if (learnCells[tabs[cursorCell.cursor].cursor].cursor > 4) {
                                        target = dialogButtons[1];
                                    } else {
                                        target = dialogButtons[0];
                                    }
                                    target.handleKeyInput();
                                    if (Flags.consume(524288)) {
                                        layout--;
                                        target.active = false;
                                        target.focused = false;
                                        learnCells[tabs[cursorCell.cursor].cursor].focused = true;
                                        learnCells[tabs[cursorCell.cursor].cursor].active = true;
                                        ScrollGrid.activate(learnCells[tabs[cursorCell.cursor].cursor]);
                                        learnCells[tabs[cursorCell.cursor].cursor].scrolling = true;
                                        learnCells[tabs[cursorCell.cursor].cursor].hoverTicks = 0;
                                    } else if (Flags.consume(131136) && target.selection != -1) {
                                        // Assigns the highlighted skill to the shortcut slot under
                                        // the learn grid's cursor.
                                        BattleScene.setSlot(learnCells[tabs[cursorCell.cursor].cursor].cursor, target.selection);
                                    }
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                default:
                    break;
            }
        } else if (GameScreen.cueActive) {
            // The cue advances on keys while it shows.
            GameScreen.tickAutoAdvanceWithKey();
        } else {
            // The 393280 mask dismisses the popup once messageTimer reaches 5, restarting overlay
            // if set.
            if (Flags.consume(393280) && messageTimer >= 5) {
                billingPending = false;
                if (overlay != null) {
                    overlay.setRunning(true);
                    overlay = null;
                }
            }
        }
    }

    /**
     * Opens the strengthen page: s 0 gives mode 9 (enhance) and any other value mode 10
     * (break-down). okButton is built here only when no page has made it yet, 23 pixels lower with
     * two visible rows for s 0 or three rows for s 1; an existing grid keeps its earlier position.
     * Ends by rebuilding listIndexA, the list modes 9 and 10 draw from.
     */
    public final void openStrengthenPanel(int s) {
        // 设置菜单消息定时器为0
        messageTimer = 0;
        // 设置暂停为假
        paused = false;
        // 设置状态为0
        state = 0;
        // 设置菜单层为0
        zOrder = 0;
        // 菜单类型为装备强化
        if (s == 0)
            mode = 9;
        else
            mode = 10;
        // 强化特效
        buttonBar = SpriteCache.getSprite("/ui/strengflash.sprite", "/ui/strengflash.png");

        // The 35 cells, bar geometry and focus are set only when the grid is created here.
        if (okButton == null) {
            if (s == 0)
                okButton = new ScrollGrid(this, (byte) 14, 7, panelX + 17 + 12, panelY + 115 + 23,
                        18, 18, 3, 5);
            else if (s == 1)
                okButton = new ScrollGrid(this, (byte) 14, 7, panelX + 17 + 12, panelY + 115, 18,
                        18, 3, 5);
            // 设置材料格子滚动条
            if (s == 0) {
                okButton.visibleRows = 2;
                okButton.barX = (short) (panelX + 17 + 192 - 22);
                okButton.barY = (short) (panelY + 115 + 23 - 2);
                okButton.barWidth = 4;
                okButton.barHeight = 45;
            } else if (s == 1) {
                okButton.visibleRows = 3;
                okButton.barX = (short) (panelX + 17 + 192 - 22);
                okButton.barY = (short) (panelY + 115 - 2);
                okButton.barWidth = 4;
                okButton.barHeight = 67;
            }
            for (int i = 0; i < 35; i++) {
                okButton.labels.addElement("");
                okButton.itemCount += 1;
            }

            okButton.itemAreas = new Rect2[35];
            okButton.focused = true;
            okButton.active = true;
        }

        buildIndexLists(false, false, false);
    }

    /**
     * Opens the shop (mode 8) with stock ids min to max inclusive: type 0 builds each through
     * initById and type 1 through Item.create; any other type leaves the slots null.
     */
    public final void openItemRange(int min, int max, int type) {
        // [起始ID,结束ID(包括同等)]
        // 恢复消息定时器
        messageTimer = 0;
        zOrder = 0;
        state = 0;
        // 关闭暂停
        paused = false;
        mode = 8;

        buildIndexLists(true, true, true); 

        highlight = true;
        // 初始化操作的物品格子
        bagCells = new ScrollGrid[2];

        // bagCells is replaced on every opening, so the top cell is always rebuilt and the stock
        // cells are built on the next draw.
        if (bagCells[0] == null) {
            bagCells[0] = new ScrollGrid(this, (byte) 5, 1, panelX + 17, panelY + 35,
                    167, 23 + 38, 0, 0);
            bagCells[0].labels.addElement("");
            bagCells[0].itemCount += 1;
            bagCells[0].focused = true;
            bagCells[0].active = true;
            bagCells[0].itemAreas = new Rect2[1];
        }

        // tabs[2] is kept if it already exists, so its labels come from whichever page built it
        // first since clearButtons; the depot builds it with two tabs.
        if (tabs[2] == null) {
            tabs[2] = new ScrollGrid(this, (byte) 23, 4, panelX + 17, panelY + 35 + 46 + 34, 41,
                    18, 2, 0);
            tabs[2].labels.addElement("12");
            tabs[2].itemCount += 1;
            tabs[2].labels.addElement("11");
            tabs[2].itemCount += 1;
            tabs[2].labels.addElement("13");
            tabs[2].itemCount += 1;
            tabs[2].labels.addElement("14");
            tabs[2].itemCount += 1;

            tabs[2].focused = false;
            tabs[2].active = false;
            tabs[2].itemAreas = new Rect2[4];
        }

        layout = 0;

        // Pages of 7 are rounded up from max - min + 2, at least 2, which always leaves an empty
        // slot: ids 100 to 112 (13 items) give 14 / 7 = 2 pages and 14 slots, ids 100 to 113 give
        // 15 / 7 rounded up to 3 pages and 21 slots.
        int focus = Math.max(((max - min + 2) / 7) + (((max - min + 2) % 7 == 0) ? 0 : 1), 2);// 最少2页
        // 创建物品容器
        inventoryItems = new Item[focus * 7];

        for (int k = 0, id = min; id <= max; id++) {

            if (type == 0) {
                inventoryItems[k] = new Item();
                inventoryItems[k].initById(id);
            } else if (type == 1) {
                inventoryItems[k] = Item.create(id);
            }
            k++;
        }
    }

    /**
     * Runs key input each frame only once onHidden has set state 1, the menu is unpaused and paint
     * has set interactive.
     */
    @Override
    public final void update() {
        // 菜单没暂停，菜单可实时激活，菜单可触屏操作
        if (state == 1 && !paused) {
            if (interactive) {
                handleInput();
            }
        }
    }

    /**
     * Counts frames for popups through messageTimer while unpaused. In mode 12 it clears busy and,
     * once run has set pending, pushes true for 1 or false for 0 onto the sms script, restarts it
     * and ends the wait.
     */
    @Override
    public final void release() {
        if (paused)
            return;
        messageTimer += 1;

        switch (mode) {
            case 12:
                if (busy) {
                    busy = false;
                }
                // 短信处理
                if (awaitingChoice) {
                    if (pending != -1) {
                        if (pending == 1) {
                            smsScript.pushBoolean(true);
                        } else {
                            smsScript.pushBoolean(false);
                        }

                        smsScript.setRunning(true);

                        awaitingChoice = false;
                        sendThread = null;
                    }
                }
                break;
        }
    }

    /**
     * Sets state 1, the only state in which update and move take input.
     */
    @Override
    public final void onHidden() {
        state = 1;
    }

    /**
     * Resets learned skills: every skill but kinds 1 and 17 returns its levels to Hero.levelUps
     * and goes back to 0, so skills at 3 and 2 refund 5 points. Shortcut entries marked 2 are
     * cleared, the percentage bonuses zeroed and the hero's values recalculated.
     */
    public final void releaseResources() {
        if (equipments != null) {
            for (int q = 0; q < equipments.length; q++) {
                if (equipments[q].kind != 1 && equipments[q].kind != 17) {
                    Hero.levelUps += equipments[q].rarity;
                    equipments[q].rarity = 0;
                }
            }
        }

        for (int q = 0; q < BattleScene.dataBuffer.length; q++) {
            if (BattleScene.dataBuffer[q] == 2)
                BattleScene.dataBuffer[q] = 0;
        }

        BattleScene.eventTable = null;
        Hero.attackBonusPct = 0;
        Hero.defenseBonusPct = 0;
        Hero.hpPct = 0;
        Hero.skillPct = 0;
        Hero.critDamagePct = 0;
        // recalcHp and recalcBonus run after the bonuses are zeroed, so they see the reset values.
        player.recalcHp();
        player.recalcBonus();
        player.partner = null;
        player.hitTimer = 0;
        player.hitX = 0;
        player.hitY = 0;
        player.hitFrame = 0;
    }

    /**
     * 如何操作
     */
    public final void openHelpView() {
        // Opens the tabbed menu: sets the hero, builds the eight-cell tab strip labelled from
        // altDrawOrder and the help text view, puts the hand on the first tab, rebuilds the item
        // lists, loads skills and missions 0 and 1 with their goal texts, and sets the help
        // entries. mode is not set here.
        player = BattleScene.player;

        // 恢复定时器
        paused = false;
        messageTimer = 0;
        zOrder = 0;

        // 激活该菜单
        state = 0;
        // 制作格子左边标签指示器
        if (cursorCell == null) {
            cursorCell = new ScrollGrid(this, (byte) 11, 8, panelX + 29, panelY + 8, 14, 13, 1, 0);
            // 设置格子指示器高亮颜色
            cursorCell.highlightColor = 0xACACAC;
            // 设置格子指示器覆盖颜色
            cursorCell.frameColor = 0xACACAC;
            cursorCell.scrollDelta = 3947833;
            cursorCell.dragSteps = 3947833;

            String name = "";
            int lim = altDrawOrder.length;
            for (int s = 0; s < lim; s++) {

                // The label is the slot number from altDrawOrder, not the loop index.
                name = "" + altDrawOrder[s];// 给予编号

                cursorCell.labels.addElement(name);
                cursorCell.itemCount += 1;
            }

            cursorCell.itemAreas = new Rect2[lim];

        }
        cursorCell.focused = true;// 格子要获焦点

        // 制作返回按钮
        if (backButton == null) {
            backButton = new ScrollGrid(this, (byte) 22, 1, panelX + 17, panelY + 35, 167, 0, 0, 0);
            backButton.labels.addElement("");
            backButton.itemCount += 1;
            backButton.scrollLimit = 165;
            backButton.active = false;
            backButton.focused = false;
        }
        cursorCell.cursor = 0;// 默认选中
        // The hand starts 3 pixels in from the first tab cell's bottom-right; that cell is 14x13
        // at (panelX + 29, panelY + 8).
        originPos[0] = panelX + 29 + 14 - 3;
        originPos[1] = panelY + 8 + 13 - 3;
        clickPos[0] = originPos[0];
        clickPos[1] = originPos[1];

        focusIndex = 0;// 计数

        buildIndexLists(true, true, true);
        
        loadSkills();

        // 打开一个窗口,获取指定索引的配置
        detailDialog = BattleScene.findMission(0);
        buildInfoText(detailDialog);

        bottomPanel = BattleScene.findMission(1);
        buildInfoText(bottomPanel);

        // 帮助提示说明
        helpTexts = new String[][]{
            // 属性
            {"人物属性", "力量：影响人物物防与战士攻击" + "/n" + "敏捷：影响人物致命与魔统士攻击" + "/n"
                + "智慧：影响人物魔防与恢复魔力速度" + "/n" + "体质：影响人物生命值与生命恢复速度" + "/n" + "物攻：决定人物的攻击力大小" + "/n"
                + "物防：减少怪物普通攻击对你造成的伤害" + "/n" + "魔防：减少怪物魔法攻击对你造成的伤害" + "/n" + "致命：决定你对怪物的暴击几率"},
            // 技能
            {"人物技能", "人物技能分为四个类型" + "/n" + "主动技能：需要放在快捷栏上按对应键释放技能效果" + "/n"
                + "被动技能：加点成功后直接发生作用的技能" + "/n" + "触发技能：角色攻击时，有一定几率自动释放技能效果" + "/n"
                + "终结技能：普通攻击后自动连接普通攻击而释放的技能" + "/n" + "在学习技能后，主动技能与终结技能需要在设置中设置" + "/n"
                + "按左右键可以确定需要设置技能的键位/n" + "如果5个技能全满时可以使用数字1键循环释放"},
            // 成就
            {"成就系统", "完成成就可以获得对应的技能点，可以到公会相应NPC处兑换奖励"},
            // 任务
            {"任务系统", "分支任务每次只能接取一个，如果一个任务没完成时想要接取另一个任务,需要放弃当前任务。再接取其他分支任务。"},
            // 副本
            {"副本系统",
            "每一个副本有3种难度可供选择，副本评价分为“菜鸟”“老鸟”“精英”“至尊”“神将”。评价越高奖励越好，影响副本评价的因素是通过杀敌获得的副本积分，敌人对你造成的伤害次数以及当前副本获得的最大连击数。确保消灭全部敌人获得的评价会越好。"},
            // 宝箱
            {"宝箱系统",
            "宝箱分为“青铜”“白银”“黑铁”“黄金”“白金”五个级别，级别越高的宝箱得到高级装备的几率会越高。"},
            // 强化
            {"分解与强化",
            "装备可以到专门的商人处进行强化与分解，分解可以得到分解石，是强化时需要使用的道具，强化最大等级为15级。"}};

    }

    /**
     * Opens the depot (mode 11): rebuilds listIndexA and allIds, makes the upper column active and
     * builds a new top cell. tabs[2] is built with two tabs only if it does not yet exist.
     */
    public final void openSlotsView() {
        // 恢复提示定时器
        messageTimer = 0;
        zOrder = 0;
        state = 0;
        // 取消暂停
        paused = false;
        mode = 11;

        buildIndexLists(true, false, false);
        highlight = true;

        bagCells = new ScrollGrid[2];
        // 创建背包格子
        if (bagCells[0] == null) {
            bagCells[0] = new ScrollGrid(this, (byte) 5, 1, panelX + 17, panelY + 35, 167,
                    84, 0, 0);
            bagCells[0].labels.addElement("");
            bagCells[0].itemCount += 1;
            bagCells[0].focused = true;
            bagCells[0].active = true;
            bagCells[0].itemAreas = new Rect2[1];
        }

        // 创建按钮格子
        if (tabs[2] == null) {
            tabs[2] = new ScrollGrid(this, (byte) 24, 4, panelX + 17, panelY + 35 + 102, 41, 18, 2,
                    0);
            tabs[2].labels.addElement("12");
            tabs[2].itemCount += 1;
            tabs[2].labels.addElement("11");
            tabs[2].itemCount += 1;

            tabs[2].focused = false;
            tabs[2].active = false;
            tabs[2].itemAreas = new Rect2[2];
        }

        // 设置layout布局为0
        layout = 0;
    }

    /**
     * Sets the 201x230 panel, centres it and derives pageSize: on a 240x320 screen panelX is 19
     * and panelY 45, and with fontLineHeight 14 pageSize is 210 / 20 = 10.
     */
    public final void computeLayout() {
        // 菜单的长宽，像素单位
        panelWidth = 201;

        panelHeight = 230;

        // 根据屏幕大小和菜单大小来计算菜单初始位置
        panelY = (short) ((GameScreen.screenHeight - panelHeight) >> 1);
        panelX = (short) ((GameScreen.screenWidth - panelWidth) >> 1);

        // 根据上面计算得到页面大小
        pageSize = (byte) ((panelHeight - 20) / (GameScreen.fontLineHeight + 6));
    }

    /**
     * Loads the tab arrow sprite and preloads several images; paint uses arrowSprite on tab pages,
     * so this must run before them.
     */
    public final void loadSprites() {

        arrowSprite = SpriteCache.getSprite("/ui/main_arrow.sprite", "/ui/main_arrow");
        SpriteCache.getImage(64);
        SpriteCache.getImage(63);
        SpriteCache.getImage(59);
        SpriteCache.getImage(40);
        SpriteCache.getImage(41);
    }

    /**
     * Drops the tab, item, skill and shortcut grids, the shop and bag state and the backdrop, so
     * the next opening rebuilds them; cursorCell, prevButton, selectList, backButton and
     * playerView are kept. The hand goes back to the first tab position used by openHelpView.
     */
    public final void clearButtons() {
        for (int q = 0; q < tabs.length; q++) {
            tabs[q] = null;
        }

        okButton = null;
        nextButton = null;
        for (int q = 0; q < learnCells.length; q++) {
            learnCells[q] = null;
        }

        for (int q = 0; q < dialogButtons.length; q++) {
            dialogButtons[q] = null;
        }

        bagCells = null;
        inventoryItems = null;
        currentSlot = null;
        gemCount = 0;
        layout = 0;
        idle = true;
        backdrop = null;
        originPos[0] = panelX + 29 + 14 - 3;
        originPos[1] = panelY + 8 + 13 - 3;
        clickPos[0] = originPos[0];
        clickPos[1] = originPos[1];
    }

    /**
     * 提升属性
     */
    public final void openStrengthMode() {
        // 人物实例
        player = BattleScene.player;

        // Opens the option list (mode 12) with row 0 selected, no note pending and 12 as the
        // return mode, so a finished script comes back to this list. The hand is reset to the
        // first tab position.
        paused = false;

        messageTimer = 0;

        zOrder = 0;
        // 激活该菜单
        state = 0;

        // 隐藏指针
        GameScreen.pointerVisible = false;

        // 设置菜单类型
        mode = 12;

        actionType = 0;
        // 选中的索引
        selectedIndex = 0;

        // pendingAction -1 makes paint draw the option list rather than a note.
        pendingAction = -1;
        nextAction = mode;

        originPos[0] = panelX + 29 + 14 - 3;
        originPos[1] = panelY + 8 + 13 - 3;
        clickPos[0] = originPos[0];
        clickPos[1] = originPos[1];
    }

    /**
     * Background send: picks the billing point from pendingAction and stores 1 or 0 in pending,
     * which release hands to the waiting script. The description sent includes the current time.
     */
    @Override
    public final void run() {
        int audits = mapBillingType();
        pending = (byte) (WebNetInterface.SMSBillingPoint(audits, "发送短信" + System.currentTimeMillis()) ? 1 : 0);
    }
}
