package game.battle;

import app.net.ScriptEngine;
import app.net.ScriptListener;

import app.item.Hero;
import app.item.Item;
import app.item.Rect2;

import com.basic.ConfigData;
import com.basic.GameUtil;
import com.basic.Sprite;
import com.basic.SpriteCache;
import com.basic.Widget;
import com.tencent.webnet.PreSMSReturn;
import com.tencent.webnet.WebNetInterface;

public final class GameMenu extends Widget implements ScriptListener, Runnable {
    public static ScriptEngine smsClient;
    private static ScriptEngine activeDialog;

    private boolean busy2 = false;
    public static byte mode;
    public static byte subMode;
    private byte subState;
    private static byte pendingAction = -1;
    private static byte nextAction = 0;
    private static byte nextSubState = 0;
    private ListWidget equipCell;
    private ListWidget propList;
    private int[] selections = new int[10];
    private int[] listIndexA;
    private int[] allIds;
    private int[] buyIds;
    private int[] listIndexD;
    public static String[][] achievements;
    public static int archiveCount;
    public static boolean hidden;
    public static boolean menuOpen;
    public static boolean enabled = true;
    public static boolean active2 = false;
    public static int[] clickPos = new int[2];
    public static boolean needsRefresh;
    Item[] inventoryItems;
    private Item currentSlot;
    private ListWidget[] bagCells;
    static short cursorX;
    static short cursorY;
    private Sprite buttonBar;
    private int focusIndex;
    private Hero player;
    private Sprite playerView;
    public byte displayMode;
    private boolean highlight;
    private static boolean idle = true;

    ConfigData bottomPanel;
    ListWidget[] tabs = new ListWidget[8];

    // Item detail panel; mode 9 also shows the item's stat rows.
    private void drawAttributePanel(int x, int y) {
        int width = 167;
        int height = 46;
        int headerH = 68;
        int left = x + 17;
        int top = y + 35;

        drawPanel(left, top, width, height, 13600053, 13600053, (byte) 2, 2000);

        this.buttonBar.drawAt(this.cursorX / 2 + x, top + height, 2000);
        this.buttonBar.update();

        if (mode == 9) {
            SpriteCache.queueFrame(54, this.cursorX / 2 + x, y + 6, 0, 21, 57, 21, 2, 0, 2000);
            // Mode 9 stacks a stat block under the detail panel: top moves from y+35 to y+88.
            top += height + 7;
            height = 47;
            drawPanel(left, top, width, height, 4868682, 0, (byte) 2, 2000);
            SpriteCache.addRect(left + 3, top, left + 3 + 37, top, 0, 2000);

            SpriteCache.queueFrame(54, left + 4, top - 5, 0, 63, 57, 21, 0, 0, 2000);

            SpriteCache.queueFrame(48, left + 6, top + 8 + 2, 0, 39, 48, 13, 0, 0, 2000);
            SpriteCache.queueFrame(48, left + 6, top + 8 + 17 + 2, 0, 52, 48, 13, 0, 0, 2000);
            SpriteCache.queueFrame(48, left + 81 + 6, top + 8 + 17 + 2, 0, 65, 48, 13, 0, 0, 2000);
            if (this.currentSlot != null) {
                this.currentSlot.playAnimAt(left + 76, y + 50, 2000);
                GameUtil.drawNumber(153, "" + this.currentSlot.getHealth(), left + 58, top + 10 + 5, 7, 7, 2000, 1, 0);
                GameUtil.drawNumber(153, "" + this.currentSlot.getAttack(), left + 58, top + 17 + 10 + 5, 7, 7, 2000, 1, 0);
                GameUtil.drawNumber(153, "" + this.currentSlot.getSuccessRate() + "%", left + 127, top + 17 + 10 + 5, 7, 7, 2000, 1, 0);
                // Tap point sits 5px up-left of the item animation. It works out to y+61 in both
                // modes.
                this.clickPos[0] = left + 92 - 5;
                this.clickPos[1] = y + 35 + 31 - 5;
            }
            // Both branches leave the gold row at the same height. Mode 9 gives y+136+45+1 and the
            // other gives y+113+68+1, both y+182.
            top += 48;
            height = 45;
        } else {
            SpriteCache.queueFrame(54, this.cursorX / 2 + x, y + 6, 0, 42, 57, 21, 2, 0, 2000);
            if (this.currentSlot != null) {
                this.currentSlot.playAnimAt(left + 76, y + 50, 2000);
                this.clickPos[0] = left + 92 - 5;
                this.clickPos[1] = top + 31 - 5;
            }
            top += 78;
            height = headerH;
        }
        drawPanel(left, top, width, height, 13600053, 13600053, (byte) 2);
        // Gold row under the stat block.
        drawPanel(left, top + height + 1, width, 17, 4868682, 0, (byte) 2);
        SpriteCache.queueFrame(48, left + 33, top + height + 1 + 2, 0, 13, 48, 13, 0, 0, 2000);
        int textX = left + 33 + 48 + 3;
        int textY = top + height + 3 + 5;
        GameUtil.drawNumber(153, "" + Item.money, textX, textY, 7, 7, 2000, 1, 0);

        // The left tab frame is picked by mode: row 39 (3*13) for mode 9, row 26 otherwise.
        SpriteCache.queueFrame(53, x + 3, y + this.cursorY - 20, 0, (mode == 9 ? 3 : 2) * 13, 25, 13, 0, 0, 2000);
        SpriteCache.queueFrame(53, x + this.cursorX - 3, y + this.cursorY - 20, 0, 13, 25, 13, 1, 0, 2000);

        // needsRefresh is static and shared by every panel. The panel that rebuilds its labels
        // clears it.
        if (needsRefresh) {
            this.propList.clearLabels();
            if (this.listIndexA != null) {
                for (int i = 0; i < this.listIndexA.length; i++) {
                    // setElementAt needs slot i to already exist, so listIndexA must not be longer
                    // than propList's labels.
                    this.propList.labels.setElementAt("prop" + this.listIndexA[i], i);
                }
            }
            needsRefresh = false;
        }
        this.propList.drawList();

        if (mode == 9) {
            drawPanelFrame(y + 73, 83);
        } else {
            drawPanelFrame(y + 73, 73);
        }
    }

    // Depot panel.
    private void drawDepotPanel(int x, int y) {
        int panelW = this.cursorX - 31;
        int left = x + 17;
        int top = y + 35;

        SpriteCache.queueFrame(54, this.cursorX / 2 + x, y + 6, 0, 84, 57, 21, 2, 0, 2000);
        this.bagCells[0].drawList();

        // Built on first draw with 21 blank cells. Later frames only overwrite labels and never
        // add any.
        if (this.bagCells[1] == null) {
            // Pre-allocate 21 empty slots.
            this.bagCells[1] = new ListWidget(this, (byte) 13, 7, left + 12, top + 10, 18, 18, 3, 5);
            for (int i = 0; i < 21; i++) {
                this.bagCells[1].labels.addElement("");
                this.bagCells[1].itemCount++;
            }
            this.bagCells[1].focused = false;
            this.bagCells[1].active = false;
            this.bagCells[1].itemAreas = new Rect2[21];
        }
        this.bagCells[1].drawList();
        // This runs before the prop list below clears needsRefresh, so both lists rebuild in the
        // same frame. Moving it after that block would skip it.
        if (needsRefresh) {
            for (int i = 0; i < this.bagCells[1].labels.size(); i++) {
                this.bagCells[1].labels.setElementAt("", i);
            }
            if (Item.bag != null) {
                // Cells map one-to-one to Item.bag indices, so Item.bag must have at most 21
                // entries or setElementAt throws.
                for (int i = 0; i < Item.bag.length; i++) {
                    if (Item.bag[i] != null) {
                        this.bagCells[1].labels.setElementAt("depot" + i, i);
                    }
                }
            }
        }

        this.tabs[2].drawList();
        drawPanel(left, top + 123, panelW, 45,
                !this.highlight ? 13600053 : 9461029,
                !this.highlight ? 13600053 : 9461029, (byte) 2);

        // Pre-allocate 35 list slots.
        if (this.propList == null) {
            this.propList = new ListWidget(this, (byte) 14, 7, left + 12, top + 125, 18, 18, 3, 5);
            for (int i = 0; i < 35; i++) {
                this.propList.labels.addElement("");
                this.propList.itemCount++;
            }
            this.propList.visibleRows = 2;
            this.propList.barX = (short) (left + 174);
            this.propList.barY = (short) (top + 123);
            this.propList.barWidth = 4;
            this.propList.barHeight = 46;
            this.propList.focused = false;
            this.propList.active = false;
            this.propList.itemAreas = new Rect2[35];
        }
        if (needsRefresh) {
            int[] ids;
            this.propList.clearLabels();
            // Tab cursor 0-3 selects the id list. Any other value leaves the list blank.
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
                    this.propList.labels.setElementAt("prop" + ids[i], i);
                }
            }
            needsRefresh = false;
        }
        this.propList.drawList();
        drawCaption(-1, 77, 2000);
    }

    // Shop panel.
    private void drawShopPanel(int x, int y) {
        int left = x + 17;
        int top = y + 35;

        SpriteCache.queueFrame(54, this.cursorX / 2 + x, y + 6, 0, 0, 57, 21, 2, 0, 2000);
        this.bagCells[0].drawList();

        // Built once from the first 14 inventoryItems, so that array needs at least 14 entries at
        // first draw. Empty entries become blank cells.
        if (this.bagCells[1] == null) {
            this.bagCells[1] = new ListWidget(this, (byte) 13, 7, left + 12, top + 10, 18, 18, 3, 5);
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

        // Price shows only while the grid is active and has a selection. The selection indexes
        // inventoryItems directly.
        if (this.bagCells[1].active && this.bagCells[1].selection != -1) {
            GameUtil.drawNumber(153, "" + this.inventoryItems[this.bagCells[1].selection].price, left + 94 + 48 + 3, top + 64 + 5, 7, 7, 2000, 1, 0);
        }
        this.tabs[2].drawList();

        drawPanel(left, top + 101, this.cursorX - 31, 68,
                !this.highlight ? 13600053 : 9461029,
                !this.highlight ? 13600053 : 9461029, (byte) 2);

        SpriteCache.queueFrame(48, left + 33, top + 171, 0, 13, 48, 13, 0, 0, 2000);
        GameUtil.drawNumber(153, "" + Item.money, left + 33 + 48 + 3, top + 171 + 5, 7, 7, 2000, 1, 0);

        // Pre-allocate 35 list slots.
        if (this.propList == null) {
            this.propList = new ListWidget(this, (byte) 14, 7, left + 12, top + 103, 18, 18, 3, 5);
            for (int i = 0; i < 35; i++) {
                this.propList.labels.addElement("");
                this.propList.itemCount++;
            }
            this.propList.visibleRows = 3;
            this.propList.barX = (short) (left + 174);
            this.propList.barY = (short) (top + 99);
            this.propList.barWidth = 4;
            this.propList.barHeight = 70;
            this.propList.focused = false;
            this.propList.active = false;
            this.propList.itemAreas = new Rect2[35];
        }
        if (needsRefresh) {
            int[] ids;
            this.propList.clearLabels();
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
                    this.propList.labels.setElementAt("prop" + ids[i], i);
                }
            }
            needsRefresh = false;
        }
        this.propList.drawList();
        drawCaption(-1, 77, 2000);
    }

    // Equipment panel: hero doll, stat column and the items that fit the selected slot.
    private void drawEquipPanel(int x, int y) {
        int panelW = 167;
        int dollH = 142;
        int statsX_off = 78;
        int left = x + 17;
        int top = y + 35;

        drawPanel(left, top, statsX_off, dollH, 16759363, 16759363, (byte) 2, 2000);
        SpriteCache.addImageSprite(40, left + 5, top + 23, 0);

        // Made on first draw and reused afterwards. Only its own animation is advanced here.
        if (this.playerView == null) {
            this.playerView = SpriteCache.cloneSprite(this.player.sprite);
            this.playerView.setSequence(0);
        }
        this.playerView.drawFrame(null, left + 5 + 34, top + 23 + 62, 2000);
        this.playerView.update();

        // Six slot tabs, where index 1 is a blank cell. With the cursor on 1, filterMode stays 0.
        if (this.tabs[1] == null) {
            this.tabs[1] = new ListWidget(this, (byte) 12, 3, left + 5, top + 26, 22, 22, 1, 43);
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

        // Stats are recomputed only when the highlighted candidate changes. focusIndex remembers
        // the last one.
        if (this.equipCell != null && this.equipCell.focused && this.equipCell.selection != this.focusIndex) {
            // No candidate (-1) compares the equipped item against nothing.
            if (this.equipCell.selection == -1) {
                computeStats(this.selections, Item.equipped[this.tabs[1].selection], null);
            } else {
                computeStats(this.selections, Item.equipped[this.tabs[1].selection], Item.backpack[this.equipCell.selection]);
            }
            this.focusIndex = this.equipCell.selection;
        }

        // Hero attributes
        int statsX = left + statsX_off + 2;
        drawFrame(statsX, top, 87, dollH);
        statsX += 3;
        int statY = top + 2;
        int barX = statsX;
        int barY = statY;
        // Ten rows at a 14px pitch (12 bar + 2 gap) take 140px, which fits inside the 142px doll
        // frame.
        for (int i = 0; i < 10; i++) {
            int val;
            int iconId;
            switch (i) {
                case 0:
                    val = this.player.strength;
                    iconId = 0;
                    break;
                case 1:
                    val = this.player.agility;
                    iconId = 1;
                    break;
                case 2:
                    val = this.player.intellect;
                    iconId = 2;
                    break;
                case 3:
                    val = this.player.luck;
                    iconId = 3;
                    break;
                case 4:
                    val = this.player.vitality;
                    iconId = 4;
                    break;
                case 5:
                    val = this.player.spirit;
                    iconId = 5;
                    break;
                case 6:
                    val = this.player.charm;
                    iconId = 6;
                    break;
                case 7:
                    val = this.player.speed;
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
            // selections holds the change the candidate would bring. The shown value is base plus
            // change.
            val += this.selections[i];
            drawBar(barX, barY, statsX_off + 3, 12);
            drawSlotIcon(barX + 1, barY - 1, 51, iconId, 14, (short) 2000);
            int textColor = 153;
            // The sign of the change picks the arrow frame and text colour: 154 up, 155 down, 153
            // unchanged.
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
        drawBar(left, top, panelW, 32);
        if (this.equipCell == null) {
            this.equipCell = new ListWidget(this, (byte) 13, 7, left + 10, top + 7, 18, 18, 3, 0);
            this.equipCell.itemCount = 7;
            this.equipCell.focused = false;
            this.equipCell.active = false;
            this.equipCell.itemAreas = new Rect2[7];
        }

        int filterMode = 0;
        switch (this.tabs[1].cursor) {
            case 0:
                // Slot 0 depends on difficulty. Difficulty 0 gives 1, difficulty 1 gives 2, and
                // anything else leaves 0.
                if (Settings.difficulty == 0) {
                    filterMode = 1;
                } else if (Settings.difficulty == 1) {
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

        // The candidate list is rebuilt on every frame from Item.backpack. needsRefresh does not
        // gate it.
        this.equipCell.labels.removeAllElements();
        this.equipCell.totalCount = 0;
        int filledCount = 0;
        if (Item.backpack != null) {
            for (int i = 0; i < Item.backpack.length; i++) {
                Item item = Item.backpack[i];
                // Only kind-1 items whose position matches the selected slot are listed. Each
                // label carries the backpack index.
                if (item != null && item.kind == 1 && item.position == filterMode) {
                    this.equipCell.labels.addElement("prop" + i);
                    this.equipCell.totalCount++;
                    filledCount++;
                }
            }
        }
        // Pads with blanks up to seven cells. If more than seven items match, all of them are kept
        // with no padding.
        for (int i = filledCount; i < 7; i++) {
            this.equipCell.labels.addElement("");
            this.equipCell.totalCount++;
        }
        this.equipCell.drawList();
        drawCaption(-1, 77, 2000);

    }

    /**
     * Asks the SMS billing service for the text of the billing point picked by pendingAction.
     * Lines are trimmed and joined with the two-character marker "/n", not a real newline. A
     * failed request or any exception returns "", never null.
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

    private static int mapBillingType() {
        // Several actions share one billing type: 10, 15 and 16 all map to 4. Any other action,
        // including -1, maps to 0.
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
     * Clears both busy flags so the next request can start.
     */
    private void resetFlags() {
        this.busy2 = false;
        idle = true;
    }

    /**
     * The order of checks matters. No pending action (-1) wins over nextAction and falls back to
     * screen 12.
     */
    private void applyPendingState() {
        if (pendingAction == -1) {
            // The paused dialog is resumed and then dropped, so it is resumed only once.
            if (activeDialog != null) {
                activeDialog.setRunning(true);
                activeDialog = null;
            }
            openScreen(12);
            return;
        }
        // Action 12 only clears the pending action. mode and subState stay as they are.
        if (nextAction == 12) {
            pendingAction = -1;
            idle = true;
            return;
        }
        if (nextAction == -1) {
            if (activeDialog != null) {
                activeDialog.setRunning(true);
                activeDialog = null;
            }
            openScreen(12);
            return;
        }
        // Any other action becomes the new mode, together with its queued sub-state.
        mode = nextAction;
        this.subState = nextSubState;
        idle = true;
    }
}
