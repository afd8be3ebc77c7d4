package game.battle;

import app.item.Hero;
import app.item.Item;
import app.item.Rect2;
import app.item.SkillEffect;
import app.item.SkillInfo;
import app.net.ScriptEngine;
import app.net.ScriptListener;

import com.basic.ConfigData;
import com.basic.Flags;
import com.basic.GameScreen;
import com.basic.GameUtil;
import com.basic.SpriteCache;
import com.basic.Widget;

public final class GameMenu extends Widget implements ScriptListener, Runnable {

    public static Rect2[] hitBoxes;
    static short panelWidth;
    private static GameScreen resourceLoader;
    private static long startTime;
    private static Rect2[] hotspots;
    private static short[] itemData;
    private static byte[] itemTypes;
    private static int[] itemIndices;
    private static String message;
    public static ScriptEngine smsClient;
    public static boolean paused;
    public static String[][] labels;
    public static int archiveCount;
    public static byte mode;
    public static short messageTimer;
    public static byte actionType;
    public static boolean confirmed;
    public static boolean billingPending;
    public static boolean needsRefresh;
    public static String[][] helpTexts;
    public static boolean enabled = true;
    public static boolean selectionActive = false;
    private static boolean idle = true;
    private static byte currentCode = 0;
    private static byte nextAction = 0;
    private static byte nextSubState = 0;
    private byte focusIndex;
    private int[] listIndexA;
    private int[] allIds;
    private int[] buyIds;
    private int[] listIndexD;
    private boolean interactive;
    private Item currentSlot;
    private int gemCount;
    private int confirmX;
    private int confirmY;
    private int closeX;
    private int closeY;
    private int stateTicks;
    private SkillEffect descriptionBuilder;
    private ListWidget backButton;
    private javax.microedition.graphics.Image backdrop;
    ListWidget focusButton;
    ConfigData bottomPanel;
    public short panelX;
    public short panelY;
    ListWidget[] tabs = new ListWidget[8];
    private boolean dialogVisible = false;
    private int enhanceStage = 0;
    private ListWidget[] tabButtons = new ListWidget[3];

    // Applies the state to the button row belonging to the focused tab.
    private void setActive(final boolean active) {
        // The focused tab's selected index picks a tab, and that tab's own selected index picks
        // one of the three button rows.
        this.tabButtons[this.tabs[this.focusButton.selectedIndex].selectedIndex].active = active;
        this.tabButtons[this.tabs[this.focusButton.selectedIndex].selectedIndex].focused = active;
        idle = active;
        this.stateTicks = 0;
    }

    private void buildIndexLists(final boolean b, final boolean b2, final boolean b3) {
        if (Item.backpack != null) {
            needsRefresh = true;
            // Each scratch array holds backpack.length / 4 indices, so no single kind may occupy
            // more than a quarter of the slots. A 40-slot backpack allows 10 per kind.
            final int[] array = new int[Item.backpack.length / 4];
            final int[] array2 = new int[Item.backpack.length / 4];
            final int[] array3 = new int[Item.backpack.length / 4];
            final int[] array4 = new int[Item.backpack.length / 4];
            int n = 0;
            int n2 = 0;
            int n3 = 0;
            int n4 = 0;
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
            // The kind-1 list is rebuilt on every call. The other three lists are rebuilt only
            // when their flag is set and otherwise keep their earlier contents.
            this.listIndexA = new int[n3];
            System.arraycopy(array, 0, this.listIndexA, 0, n3);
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
        // The array must hold at least 10 entries. The slot order here matches the icon cells
        // chosen in drawPanelFrame, so both switches must change together.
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
            // Each slot holds the second item's total for the attribute minus the first item's. A
            // null item counts as having none of the attributes.
            array[i] = n7 - n8;
            if (i == 0) {
                n4 = (short)array[i];
                // Only difficulties 0 and 1 feed a growth bonus into slot 4. For any other
                // difficulty n stays 0.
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
                // Slots 0 to 3 must be computed before slots 4 to 8, which add bonuses taken from
                // them. For example, a slot-3 difference of 2 adds 10 to slot 8.
                n5 = array[i] * 5;
            }
            else if (i == 4) {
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

    public static void setItems(final int[] indices, final short[] data, final byte[] types) {
        // A null index list clears the selection, the hotspots and any confirmation. A non-null
        // list starts the selection at entry 0.
        if (indices != null) {
            itemData = data;
            itemTypes = types;
            actionType = 0;
            selectionActive = true;
            itemIndices = indices;
        }
        else {
            selectionActive = false;
            hotspots = null;
            confirmed = false;
        }
    }

    private String[][] buildDescription(final SkillInfo skillInfo, final int n) {
        String[][] array = null;
        // One builder is created on first use and reloaded for every description.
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
                array[2][0] = getTypeName(this.descriptionBuilder.exType);
                array[2][1] = "" + this.descriptionBuilder.exValue;
                break;
            }
            case 2: {
                this.descriptionBuilder.loadHitBoxes(skillInfo.target, n);
                (array = new String[1][2])[0][0] = getTypeName(this.descriptionBuilder.exType);
                // Type 7 shows the builder's power as a percentage. Other types look up the entry
                // whose id matches, where a 1 in its second column adds a percent sign. If no
                // entry matches, the value stays null.
                if (this.descriptionBuilder.exType == 7) {
                    array[0][1] = this.descriptionBuilder.power + "%";
                    break;
                }
                for (int i = 0; i < this.descriptionBuilder.entries.length; ++i) {
                    if (this.descriptionBuilder.exType == this.descriptionBuilder.entries[i][0]) {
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
        // The result is null for any trigger other than 1 to 4.
        return array;
    }

    public static void selectHotspot(final float n, final float n2) {
        int n3 = 0;
        while (GameMenu.hotspots != null && n3 < GameMenu.hotspots.length) {
            if (GameMenu.hotspots[n3] != null && GameUtil.isOverlapMixed(n, n2, GameMenu.hotspots[n3].x, GameMenu.hotspots[n3].y, GameMenu.hotspots[n3].width, GameMenu.hotspots[n3].height)) {
                // A tap on a hotspot first selects its type, and a second tap on the same type
                // confirms. Only the first overlapping hotspot counts.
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

    public static void drawLabel(final int n, final int n2) {
        drawIconCell(n, n2, 52, 5, 6, 2000);
    }

    public static void drawProgressBar(final int n, final int n2, final int n3, final int n4) {
        if (GameMenu.hitBoxes == null) {
            (GameMenu.hitBoxes = new Rect2[2])[0] = new Rect2();
            GameMenu.hitBoxes[0].width = 25;
            GameMenu.hitBoxes[0].height = 25;
            GameMenu.hitBoxes[1] = new Rect2();
            GameMenu.hitBoxes[1].width = 25;
            GameMenu.hitBoxes[1].height = 25;
        }
        // The two 25x25 hit boxes sit over the minus sign left of the bar and the plus sign right
        // of it. They are allocated once and only moved afterwards.
        GameMenu.hitBoxes[0].x = n - 20;
        GameMenu.hitBoxes[0].y = n2 - 10;
        GameMenu.hitBoxes[1].x = n + n3;
        GameMenu.hitBoxes[1].y = n2 - 10;
        SpriteCache.fillRect(n, n2, n3, 10, true, 0, 5584662, 2000);
        // n4 is a percentage of the inner width; a 102-pixel bar at 50 fills 50 pixels.
        SpriteCache.fillRect(n + 1, n2 + 1, (n3 - 2) * n4 / 100, 8, true, 0, 16768957, 2000);
        SpriteCache.fillRect(n + n3 + 1, n2 + 4, 6, 2, true, 0, 16777215, 2000);
        SpriteCache.fillRect(n + n3 + 3, n2 + 2, 2, 6, true, 0, 16777215, 2000);
        SpriteCache.fillRect(n - 6, n2 + 4, 5, 2, true, 0, 16777215, 2000);
    }

    public static void drawIcon(final int n, final int n2, final int n3, final int n4, final int n5) {
        final short n6 = (short)n;
        short n7;
        if (n4 != 0) {
            // Fill height in pixels out of 16, scaled through 1000 to keep integer precision. 30
            // of 60 gives 30000 / 60 = 500, times 16 is 8000, divided by 1000 is 8 pixels. A zero
            // maximum draws no fill instead of dividing by zero.
            n7 = (short)(n5 * 1000 / n4 * 16 / 1000);
        }
        else {
            n7 = 0;
        }
        int n8 = 0;
        if (BattleScene.difficulty == 0) {
            n8 = 74;
        }
        else if (BattleScene.difficulty == 1) {
            n8 = 75;
        }
        // The sheet has 4 cells of 16 pixels per row, so index n sits at column n % 4, row n / 4.
        // Sheet 0 is used for difficulties other than 0 and 1.
        SpriteCache.queueFrame(n8, n2, n3, n6 % 4 * 16, n6 / 4 * 16, 16, 16, 0, 0, 2000);
        if (n7 != 0) {
            // The overlay uses cell n + 16, four rows further down. It draws only that cell's
            // bottom n7 pixels, so the fill rises from the bottom of the icon.
            SpriteCache.queueFrame(n8, n2, n3 + 16 - n7, (n6 + 16) % 4 * 16, 16 - n7 + (n6 + 16) / 4 * 16, 16, n7, 0, 0, 2000);
        }
    }

    private static void startMessage(final String message) {
        GameMenu.startTime = System.currentTimeMillis();
        GameMenu.messageTimer = 0;
        GameMenu.message = message;
        // Starting a message restarts its timer and marks billing as pending.
        GameMenu.billingPending = true;
    }

    private static String getTypeName(final int n) {
        String s = null;
        // Ids 1 and 3 share a label, and unknown ids give null.
        switch (n) {
            case 3: {
                s = "\u653b\u51fb";
                break;
            }
            case 4: {
                s = "\u9632\u5fa1";
                break;
            }
            case 1: {
                s = "\u653b\u51fb";
                break;
            }
            case 6: {
                s = "\u7729\u6655";
                break;
            }
            case 2: {
                s = "\u8840\u91cf";
                break;
            }
            case 5: {
                s = "\u81f4\u547d";
                break;
            }
            case 7: {
                s = "\u6982\u7387";
                break;
            }
            case 10: {
                s = "\u65e0\u654c";
                break;
            }
            case 8: {
                s = "\u66b4\u51fb\u4f24\u5bb3";
                break;
            }
        }
        return s;
    }

    private void drawPanelFrame(final int n, final int n2) {
        // Nothing is drawn unless the dialog is visible. The backdrop image is built on first use
        // and then reused.
        if (this.dialogVisible) {
            if (this.backdrop == null) {
                this.backdrop = SpriteCache.createSolidImage(93, 99, 68);
            }
            // Tiles a 2x2 grid of 93x99 backdrops: i / 2 picks the column and i % 2 the row.
            for (int i = 0; i < 4; ++i) {
                SpriteCache.addImage(this.backdrop, this.panelX + 7 + i / 2 * 93, this.panelY + 28 + i % 2 * 99, 0, 2000);
            }
            // Centres the 150-pixel panel; a panelWidth of 240 gives an offset of 45.
            int n3 = this.panelX + (panelWidth - 150 >> 1);
            drawBox(n3, n, 150, n2, 16777215, 13290409, (byte)3, 2000);
            drawBox(n3 + 2, n + 2, 146, n2 - 4, 16711637, 16711637, (byte)1, 2000);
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
                drawBox(n5, n6, 140, n4, 16759363, 16759363, (byte)2, 2000);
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
                drawPanelBox(n3 + 5, n + 28, 140, n7, 16759363, 16759363, (byte)2);
                this.currentSlot.playAnimAt(n3 + 8, n + 28 + n7 - 17, 2000);
                this.currentSlot.drawLabel(n3 + 35, n + 28 + 1, 0, 2000);
                if (this.enhanceStage == 3) {
                    int n8 = n + 28 + 3 + n7;
                    drawPanelBox(n3 + 5, n8, 140, 18, 16759363, 16759363, (byte)2);
                    final int n9 = n3 + 9;
                    final int n10 = n8 + 3;
                    final short n11 = this.currentSlot.lastEnhance[0];
                    int n12 = 0;
                    // Maps the attribute id to the same slot index that computeStats uses for it,
                    // so the icon matches the stat list. An unknown id falls back to cell 0.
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
                    drawIconCell(n9, n10, 51, n12, 14, 2000);
                    final String string = "" + (int)this.currentSlot.lastEnhance[1];
                    final int n13 = n9 + 35;
                    GameUtil.drawNumber(153, string, n13 + 3, n10 + 5, 7, 7, 2000, 1, 0);
                    SpriteCache.queueFrame(36, n3 + 73, n10, 6, 0, 6, 9, 0, 0, 2000);
                    // lastEnhance[2] is an index into attributes, so the number shown is that
                    // attribute's current value.
                    GameUtil.drawNumber(154, "" + (int)this.currentSlot.attributes[this.currentSlot.lastEnhance[2]][1], n3 + 88, n10 + 5, 7, 7, 2000, 1, 0);
                }
            }
            // The button positions are updated only in stages 0 and 1. Other stages keep the last
            // stored values.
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

    private void initScript(final int n, final int n2, final int n3) {
        nextAction = (byte)n2;
        nextSubState = (byte)n3;
        // An action of -1 clears idle before the script runs.
        if (nextAction == -1) {
            idle = false;
        }
        currentCode = (byte)n;
        actionType = 0;
        this.focusIndex = 0;
        GameScreen.pointerVisible = false;
        // The script is loaded once and reused, while "main" runs on every call.
        if (GameMenu.smsClient == null) {
            GameMenu.smsClient = SpriteCache.loadScript("/gamess/sms.s", GameMenu.resourceLoader);
        }
        GameMenu.smsClient.callFunctionByName("main");
    }

    private static void drawFrame(final int n, final int n2, final int n3, final int n4) {
        drawBox(n, n2, n3, n4, 16759363, 16759363, (byte)2, 2000);
    }

    private void drawItemList(final int n, final int n2) {
        final int n3 = n + 17;
        final int n4 = n2 + 35;
        if (this.tabs[5] == null) {
            this.tabs[5] = new ListWidget(this, (byte)6, 1, n3 - 5, n4, 160, GameScreen.fontLineHeight + 3, 0, 4);
            if (labels != null) {
                for (int i = 0; i < labels.length; ++i) {
                    this.tabs[5].labels.addElement("" + i);
                    final ListWidget listWidget = this.tabs[5];
                    ++listWidget.itemCount;
                }
                final short scrollLimit = (short)(GameScreen.fontLineHeight * 4 + 12);
                this.tabs[5].scrollLimit = scrollLimit;
                // The rows that fit below the scroll limit, plus one, capped at the label count.
                // With a 16-pixel font the limit is 76, (160 - 76) / 23 + 1 gives 4 rows, and the
                // bar is 72 + 3 * 23 = 141 pixels tall.
                this.tabs[5].visibleRows = (byte)Math.min((160 - scrollLimit) / (GameScreen.fontLineHeight + 7) + 1, labels.length);
                final ListWidget listWidget2 = this.tabs[5];
                final int n5 = scrollLimit - 4;
                final int n6 = (this.tabs[5].visibleRows - 1) * (GameScreen.fontLineHeight + 7);
                listWidget2.barX = (short)(n3 + 173);
                listWidget2.barY = (short)n4;
                listWidget2.barWidth = 4;
                listWidget2.barHeight = (short)(n5 + n6);
            }
            this.tabs[5].focused = false;
            this.tabs[5].active = false;
            // Sized from labels outside the null check, so labels must be set before the list is
            // first drawn.
            this.tabs[5].itemAreas = new Rect2[labels.length];
        }
        this.tabs[5].drawList();
        final int n7 = n3 + 47;
        final int n8 = n4 + 160 + 5;
        drawIconCell(n7, n8, 48, 6, 7, 2000);
        GameUtil.drawNumber(153, "" + archiveCount, n7 + 48 + 5, n8 + 5, 7, 7, 2000, 0, 0);
    }

    private void openScreen(final int n) {
        paused = true;
        mode = 99;
        enabled = true;
        this.interactive = false;
        this.listener.onPointer(this.index, n, 0);
    }

    private void drawSkillList(final int n, final int n2) {
        final int n3 = n + 17;
        final int n4 = n2 + 35;
        if (this.tabs[7] == null) {
            this.tabs[7] = new ListWidget(this, (byte)21, 1, n3 - 5, n4, 160, GameScreen.fontLineHeight + 3, 0, 4);
            if (helpTexts != null) {
                for (int i = 0; i < helpTexts.length; ++i) {
                    this.tabs[7].labels.addElement("" + i);
                    final ListWidget listWidget = this.tabs[7];
                    ++listWidget.itemCount;
                }
                // With a 16-pixel font, 176 / 23 gives at most 7 rows and a bar 7 * 23 = 161
                // pixels tall.
                this.tabs[7].visibleRows = (byte)Math.min(176 / (GameScreen.fontLineHeight + 7), helpTexts.length);
                final ListWidget listWidget2 = this.tabs[7];
                final int n5 = this.tabs[7].visibleRows * (GameScreen.fontLineHeight + 7);
                listWidget2.barX = (short)(n3 + 175);
                listWidget2.barY = (short)n4;
                listWidget2.barWidth = 4;
                listWidget2.barHeight = (short)n5;
            }
            this.tabs[7].focused = false;
            this.tabs[7].active = false;
            // Sized from helpTexts outside the null check, so helpTexts must be set before the
            // list is first drawn.
            this.tabs[7].itemAreas = new Rect2[helpTexts.length];
        }
        // Focus 0 or 1 shows the help list and 2 shows the back button list. Any other value draws
        // neither.
        if (this.focusIndex <= 1) {
            this.tabs[7].drawList();
        }
        else if (this.focusIndex == 2) {
            this.backButton.drawList();
        }
    }

    public static void handleKeys() {
        if (Flags.consume(8200)) {
            // Moves the selection with wrap-around at both ends. itemIndices must already have
            // been set by setItems.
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
}
