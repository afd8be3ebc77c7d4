package game.battle;

import app.net.ScriptListener;

import com.basic.ConfigData;
import com.basic.DataTable;
import com.basic.GameScreen;
import com.basic.GameUtil;
import com.basic.SpriteCache;
import com.basic.Widget;

import app.item.Hero;
import app.item.Item;
import app.item.Rect2;
import app.item.SkillEffect;
import app.item.SkillInfo;

import java.util.Vector;

/**
 * Menu widget that draws tabbed list, skill and prop pages. Grids are created lazily on first draw
 * and reused afterwards.
 */
public final class GameMenu extends Widget
        implements ScriptListener, Runnable {
    ConfigData infoBlock;
    ScrollGrid[] tabs = new ScrollGrid[8];
    private ScrollGrid[] learnCells = new ScrollGrid[3];
    private ScrollGrid[] dialogButtons = new ScrollGrid[2];
    private Vector menuItems = new Vector();
    public static String[][] labels;
    private int[] listIndexA;
    private int[] allIds;
    private int[] buyIds;
    private int[] listIndexD;
    private ScrollGrid okButton;
    public short panelX;
    static short cursorX;
    static short cursorY;
    public byte displayMode;
    private byte layout;
    private Rect2[] buttonAreas;
    private static byte selectedIndex;
    private byte scrollOffset;
    private byte pageSize;
    public static int archiveCount;
    public static SkillInfo[] equipments;
    private int bonus;
    private String[][] leftLabels;
    private String[][] rightLabels;
    public static boolean active2 = false;
    public static int[] clickPos = new int[2];
    public static boolean needsRefresh;


    private void drawListPanel(int t, int i1) {
        int j1 = menuItems.size();
        if (j1 == 0)
            return;
        // Scroll arrows appear only when all rows, each fontHeight + 11 pixels, do not fit in
        // cursorY. The up arrow shows when rows are hidden above, the down arrow when rows remain
        // past the page.
        if ((GameScreen.fontLineHeight + 11) * j1 + 20 > cursorY) {
            if (scrollOffset > 0) {
                SpriteCache.drawFrame(38, GameScreen.screenWidth / 2, i1 + 8, 17, 0, 2000);
            }
            if (scrollOffset + pageSize < j1) {
                SpriteCache.drawFrame(37, GameScreen.screenWidth / 2, -14 + i1 + cursorY, 33, 0, 2000);
            }
        }
        int l2 = Math.min(scrollOffset + pageSize, j1);
        for (int i3 = scrollOffset; i3 < l2; i3++) {
            int j3 = t + 17;
            int k3 = i1 + (i3 - scrollOffset) * (GameScreen.fontLineHeight + 11);
            // Hit areas are created lazily per row index and kept, so buttonAreas must have at
            // least one slot per menu item.
            if (buttonAreas != null && buttonAreas[i3] == null)
                buttonAreas[i3] = new Rect2(j3, k3, cursorX - 34, GameScreen.fontLineHeight + 5, i3);
            int l3;
            if (selectedIndex == i3) {
                drawBorderedRect(j3, k3 - 2, cursorX - 34, GameScreen.fontLineHeight + 5, 0xffba43, 0xffba43, (byte) 2, 2000);
                // Records a point near the right end of the selected row for use outside this
                // method.
                clickPos[0] = j3 + (cursorX - 34) - 10;
                clickPos[1] = GameScreen.fontLineHeight + k3 - 5;
                l3 = 0xffdfbd;
            } else {
                drawBorderedRect(j3, k3, cursorX - 34, GameScreen.fontLineHeight + 5, 0xcf8535, 0xcf8535, (byte) 2, 2000);
                l3 = 0x80705f;
            }
            drawText((String) menuItems.elementAt(i3), panelX + (cursorX / 2), k3 + 2, 0x553716, l3, 2, 2000);
        }

        // Each caption is drawn twice, dark first and one pixel lower, giving a shadow under the
        // coloured copy.
        SpriteCache.addText("\u786E\u5B9A", t + 5, (i1 - 15) + cursorY - 5, 4, 0, 2000);
        SpriteCache.addText("\u786E\u5B9A", t + 5, (i1 - 15) + cursorY - 6, 4, 0xff0000, 2000);
        SpriteCache.addText("\u8FD4\u56DE", (t + cursorX) - 5 + 1, (i1 - 15) + cursorY - 5, 5, 0, 2000);
        SpriteCache.addText("\u8FD4\u56DE", (t + cursorX) - 5, (i1 - 15) + cursorY - 6, 5, 0xffffff, 2000);
    }

    private void drawSkillTab(int i, int j) {
        int k = i + 17;
        int l = j + 58;
        // The sub-tab grid is built once with three entries, and its cursor 0, 1 or 2 selects
        // which page below is drawn.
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
            drawBorderedRect(k, l, cursorX - 34, 144, 0xcf8535, 0xcf8535, (byte) 2, 2000);
            int x = k + 1;
            for (int i1 = 0; i1 < 4; i1++) {
                drawTile(x, l + 6, 51, i1 + 10, 14, (short) 2000);
                x += 43;
                if (i1 < 3) {
                    SpriteCache.addRect(x - 4, l + 16, x - 4, l + 16 + 123, 0xffba43, 2000);
                }
            }

            int px = k + 47;
            int py = l + 144 + 5;
            drawTile(px, py, 48, 2, 7, (short) 2000);
            GameUtil.drawNumber(153, "" + (int) Hero.levelUps, px + 48 + 5, py + 5, 7, 7, 2000, 0, 0);
            if (learnCells[0] == null) {
                // The += shifts k only on the first build. Later frames keep k unshifted, and it
                // is not used again in this branch.
                learnCells[0] = new ScrollGrid(this, (byte) 16, 4, k += 11, l + 25, 18, 18, 24, 13);
                // One cell per equipment slot, so loadSkills must have run before this tab is
                // drawn.
                for (int j1 = 0; j1 < equipments.length; j1++) {
                    learnCells[0].labels.addElement("" + j1);
                    learnCells[0].itemCount++;
                }

                learnCells[0].focused = false;
                learnCells[0].active = false;
                learnCells[0].itemAreas = new Rect2[equipments.length];
            }
            learnCells[0].drawList();
            if (layout == 3)
                drawDetailPanel(i, j);
        } else if (tabs[3].cursor == 1) {
            drawPanelFrame(k, l, cursorX - 34, 160, 0, 0, (byte) 2);
            drawPanelBody(k, l, cursorX - 34, 90);
            drawPanelBody(k, l + 90 + 4, cursorX - 34, 66);
            SpriteCache.addFrame(k + 2, l + 2, cursorX - 30 - 8, 12, true, 0, 0xffba43, 2000);
            drawTile((k + 64) - 11, l + 2, 52, 3, 6, (short) 2000);
            SpriteCache.addFrame(k + 2, l + 90 + 4 + 2, cursorX - 30 - 8, 12, true, 0, 0xffba43, 2000);
            drawTile((k + 64) - 11, l + 90 + 4 + 2, 52, 4, 6, (short) 2000);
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
            // Slots whose buffer value is 2 show the skill from tileFlags; all others are blanked
            // each frame.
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
            // Rebuilt every frame. Only skills with rarity above 0 are shown: kind 1 goes to the
            // first grid and kind 4 to the second, in equipment order.
            for (k1 = 0; k1 < equipments.length; k1++)
                if (equipments[k1].rarity > 0)
                    if (equipments[k1].kind == 1) {
                        dialogButtons[0].labels.setElementAt("Skill" + k1, l1);
                        l1++;
                    } else if (equipments[k1].kind == 4) {
                        dialogButtons[1].labels.setElementAt("Skill" + k1, i2);
                        i2++;
                    }

            // Blank the slots after the last one filled, up to 6 and 2, so a name from an earlier
            // frame does not stay on screen.
            while (l1 < 6)
                dialogButtons[0].labels.setElementAt("", l1++);
            while (i2 < 2)
                dialogButtons[1].labels.setElementAt("", i2++);

            dialogButtons[0].drawList();
            dialogButtons[1].drawList();
        } else if (tabs[3].cursor == 2) {
            drawPanelBody(k, l, cursorX - 34, 144);
            GameUtil.drawTextAt("\u662F\u5426\u91CD\u7F6E\u6240\u6709\u5DF2\u5B66\u6280\u80FD", k + (cursorX - 34 >> 1), (l + 144 / 2) - 20, cursorX - 54, 2, 0xffffff, 2000);
            SpriteCache.addText("\u662F", k + 2, l + 144, 4, 0xffffff, 2000);
            SpriteCache.addText("\u5426", (k + cursorX) - 36, l + 144, 5, 0xffffff, 2000);
        }
    }

    public static void loadArchives() {
        archiveCount = 0;
        DataTable dt = GameUtil.loadTable("/gamedb/archives.db");
        labels = new String[dt.getRowCount()][6];
        // Table rows are fetched by 1-based string keys. Columns 1 to 5 are copied, and the sixth
        // field always starts as "0".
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

    private void drawDetailPanel(int x, int y) {
        int lineHeight = GameScreen.fontLineHeight + 3;
        int dw = 147;
        int dh = 125;
        // Centres the 147x125 box in the cursorX by cursorY area, because the shift binds after
        // the subtraction. For example cursorX 227 gives bx = x + 40.
        int bx = (cursorX - dw >> 1) + x;
        int by = (cursorY - dh >> 1) + y;

        drawBorderedRect(bx, by, dw, dh, 0xffffff, 0xcacba9, (byte) 3, 2000);
        drawBorderedRect(bx + 2, by + 2, dw - 4, dh - 4, 0xfeffd5, 0xfeffd5, (byte) 1, 2000);
        int sx = bx + 5;
        int sy = by + 5;
        int rw = dw - 10;
        int sh1 = dh - GameScreen.fontLineHeight - 26 - 3;
        drawBorderedRect(sx, sy, rw, lineHeight, 0xffba43, 0xffba43, (byte) 3, 2000);
        sy += lineHeight + 3;
        drawBorderedRect(sx, sy, rw, sh1, 0xffba43, 0xffba43, (byte) 3, 2000);
        sx += 4;
        sy += 3;
        for (int i = 0; i < leftLabels.length; i++)
            if (leftLabels[i][0] != null) {
                SpriteCache.addText(leftLabels[i][0], sx, sy, 0, 0xcf8535, 2000);
                int tw = GameScreen.font.measureWidth(leftLabels[i][0]);
                GameUtil.drawNumber(153, leftLabels[i][1], sx + tw + 3, sy + 7, 7, 7, 2000, 0, 0);
                int cx = sx + (tw / 2) + 68;
                SpriteCache.queueFrame(36, cx, sy + 5, 6, 0, 6, 9, 0, 0, 2000);
                GameUtil.drawNumber(154, rightLabels[i][1], cx + 10, sy + 7, 7, 7, 2000, 0, 0);
                sy += GameScreen.fontLineHeight;
            }

        SpriteCache.queueFrame(53, bx + 4, by + dh - 3, 0, 0, 25, 13, 4, 0, 2000);
        SpriteCache.queueFrame(53, bx + dw - 4, by + dh - 3, 0, 13, 25, 13, 5, 0, 2000);

        // Needs learnCells[0].hoverTarget to hold a SkillInfo, and rightLabels to have at least as
        // many rows as leftLabels.
        drawSkillIcon((SkillInfo) learnCells[0].hoverTarget, bx + 10, by + 5 + lineHeight - 20);
        SpriteCache.addText(((SkillInfo) learnCells[0].hoverTarget).name, bx + 10 + 16 + 4, by + 7, 0, 0xffffff, 2000);

        int ly = (lineHeight - 9 >> 1) + (by + 5);
        by += 5;
        int ry = by + (lineHeight - 13 >> 1);
        SpriteCache.queueFrame(36, bx + 100, ly, 0, 0, 6, 9, 0, 0, 2000);
        SpriteCache.addFrame(bx + 100 + 7, ry, 18, 13, true, 0, 0, 2000);
        // The level shown is the skill's rarity plus this menu's bonus.
        GameUtil.drawNumber(153, ((SkillInfo) learnCells[0].hoverTarget).rarity + bonus + "",
                bx + 100 + 9, ry + 3, 7, 7, 2000, 0, 0);
        bx += 100;
        SpriteCache.queueFrame(36, bx + 7 + 18 + 1, ly, 6, 0, 6, 9, 0, 0, 2000);
    }

    /**
     * Loads once and is kept for later calls. Difficulty 0 uses skill ids 1 to 16 and difficulty 1
     * uses ids 17 to 32, always 16 entries. Only ids 1 and 17 start with rarity 1 and are
     * configured; every other skill starts at rarity 0.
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
                equipments[i].id = (byte) skills[i];
                String[] sa = SkillEffect.loadRecord(0, skills[i]);
                equipments[i].name = sa[1];
                equipments[i].kind = (byte) Integer.parseInt(sa[2]);
                equipments[i].slot = (byte) Integer.parseInt(sa[3]);
                equipments[i].startLevel = (byte) Integer.parseInt(sa[4]);
                equipments[i].chance = (byte) Integer.parseInt(sa[5]);
                equipments[i].target = (byte) Integer.parseInt(sa[6]);
                equipments[i].summary = equipments[i].detail = sa[7];
                // Column 8 holds "power" or "power,seconds". For example "40,5" gives bonusPower
                // 40 and durationSeconds 5, while "40" leaves durationSeconds untouched.
                String[] sb = GameUtil.split(sa[8], ',');
                equipments[i].bonusPower = Integer.parseInt(sb[0]);
                if (sb.length > 1)
                    equipments[i].durationSeconds = Integer.parseInt(sb[1]);
                if (equipments[i].id == 1 || equipments[i].id == 17) {
                    equipments[i].rarity = 1;
                    equipSkill.configure(equipments[i]);
                }
            }
    }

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
        drawBorderedRect(l, j1, cursorX - 31, 140, 0xcf8535, 0xcf8535, (byte) 2, 2000);
        int mx = l + 47;
        int my = j1 + 140 + 5;
        drawTile(mx, my, 48, 1, 7, (short) 2000);
        GameUtil.drawNumber(153, Item.money + "", mx + 48 + 5, my + 5, 7, 7, 2000, 0, 0);
        if (okButton == null) {
            // As with the skill grid, the += offset applies only when the grid is first built.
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
        // The 35 prop labels are rebuilt only when needsRefresh is set, then the flag is cleared,
        // so a tab switch or a change to the id lists must set it again. An unmatched cursor or a
        // null list leaves the grid cleared.
        if (needsRefresh) {
            okButton.clearLabels();
            // Cursor order follows the tab labels "12", "11", "13", "14", so cursor 0 shows allIds
            // and cursor 1 shows listIndexA.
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
            if (ai != null)
                for (int i1 = 0; i1 < ai.length; i1++)
                    okButton.labels.setElementAt("prop" + ai[i1], i1);

            needsRefresh = false;
        }
        okButton.drawList();
        drawHeaderBar(-1, 77, 2000);
    }
}
