package game.battle;

import app.item.Hero;
import app.item.Item;
import app.item.Rect2;
import app.net.ScriptEngine;
import app.net.ScriptListener;
import com.basic.Dialog;
import com.basic.GameScreen;
import com.basic.GameUtil;
import com.basic.Sprite;
import com.basic.SpriteCache;
import com.basic.Widget;
import java.util.Vector;

public final class GameMenu extends Widget implements ScriptListener, Runnable {

    public byte displayMode;
    public short panelX, panelY;
    static short panelWidth, panelHeight;
    private static String message;
    private static byte[] actionCodes;
    public static String[][] labels;
    private static ScriptEngine activeDialog;
    public static int archiveCount;
    private static byte selectedIndex;
    public static byte mode;
    public static byte noteIndex;
    public static boolean paused;
    public static boolean billingPending;
    public static boolean playerControlling = true;
    public static boolean confirmed = false;
    private static boolean idle = true;
    private static byte pendingAction = -1;
    private static byte currentCode = 0;
    private static byte nextAction = 0;
    public static byte pending = -1;
    private static Thread sendThread;
    private static boolean awaitingChoice;
    public static ScriptEngine smsClient;
    private byte layout;
    private Vector itemList = new Vector<>();
    private byte noteMoney;
    private byte scrollOffset;
    private boolean interactive;
    private boolean busy;
    private Rect2 confirmArea, cancelArea;
    private Rect2[] buttonAreas;
    ListWidget[] tabs = new ListWidget[8];
    private ListWidget bagCell;
    ListWidget cursorCell;
    private String[] noteTexts;
    private String noteSuffix = "";
    private ListWidget selectList;
    private javax.microedition.graphics.Image backdrop;
    private int[] allIds;
    private Item numberFont;
    private String phone, message2;
    private Sprite arrowSprite;
    private Hero player;
    Dialog detailDialog;
    Dialog bottomPanel;
    public static boolean dialogConfirmed;
    private static long startTime;
    public static short messageTimer;


    @Override
    public final void onEvent(ScriptEngine script, String methodName) {
        System.out.println("method =" + methodName);
        if (methodName.equals("setNoteOption")) {
            int optionCount = script.nextInt();
            actionCodes = new byte[optionCount];
            itemList.removeAllElements();
            scrollOffset = 0;
            // The loop counts down but writes to slot optionCount - i - 1, so the codes fill from
            // index 0 upward in the order they arrive. With three options, i = 2, 1, 0 fills slots
            // 0, 1 and 2.
            for (int i = optionCount - 1; i >= 0; i--) {
                // Each option is read as a code and then a label. Codes above 127 wrap when cast
                // to byte.
                actionCodes[optionCount - i - 1] = (byte) script.nextInt();
                itemList.addElement(script.nextString());
            }
            // There is one hit area per option label, so this is sized after the list is filled.
            buttonAreas = new Rect2[itemList.size()];
            mode = 12;
        } else if (methodName.equals("getCanBuy")) {
            // This always answers true, and no check is made here.
            script.pushBool(true);
        } else if (methodName.equals("getSelect")) {
            script.pushInt(currentCode);
        } else if (methodName.equals("getNoteState")) {
            script.pushInt(pendingAction);
        } else if (methodName.equals("setNoteInfo")) {
            String rawText = script.nextString();
            // The second string is read and dropped so that the integer reads after it line up
            // with the script's arguments.
            script.nextString();
            noteTexts = GameUtil.split(rawText, '|');
            noteMoney = (byte) script.nextInt();
            pendingAction = (byte) script.nextInt();
            // This runs only after noteMoney and pendingAction have been stored.
            noteSuffix = buildNoteText();
            mode = 12;
        } else if (methodName.equals("sendSms")) {
            System.out.println("短信状态：" + (int) pendingAction);
            // The script is halted and kept in smsClient while the send thread runs.
            script.setRunning(false);
            smsClient = script;
            // The arguments are taken as the message first, then the number.
            message2 = script.nextString();
            phone = script.nextString();
            idle = false;
            // pending is reset before the thread starts, because setCue treats any other value as
            // a finished send.
            pending = -1;
            (sendThread = new Thread(this)).start();
            awaitingChoice = true;
            startTime = System.currentTimeMillis();
            messageTimer = 0;
            message = "发送中...";
            billingPending = true;
        } else if (methodName.equals("updateInfo")) {
            String updateText = script.nextString();
            // As in setNoteInfo, the second string is read only to keep the argument order.
            script.nextString();
            noteTexts = GameUtil.split(updateText, '|');
        } else if (methodName.equals("setCue")) {
            script.setRunning(script.nextBool());
            GameScreen.cueScript = script;
            // A value other than -1 means a send result has arrived, so the sending overlay is
            // dropped. If nextAction is also -1, painting is paused.
            if (pending != -1) {
                billingPending = false;
                if (nextAction == -1) {
                    paused = true;
                }
            }
            GameScreen.showCueMessage(script.nextString(), 2000, 200);
        } else if (methodName.equals("return")) {
            applyPendingState();
        } else if (methodName.equals("returnSend")) {
            busy = true;
        } else if (methodName.equals("getNoteMoney")) {
            script.pushInt(noteMoney);
        } else if (methodName.equals("setCanUserBox")) {
            Item.hasLoaded = script.nextBool();
            Settings.refresh();
        } else if (methodName.equals("setCanSelectRole")) {
            Item.inBattle = script.nextBool();
            Settings.refresh();
        } else if (methodName.equals("initNote")) {
            GameScreen.bringToFront(this);
            GameScreen.beginPause();
            // The arguments are read in this order: next action, then selected index.
            nextAction = (byte) script.nextInt();
            selectedIndex = (byte) script.nextInt();
            initScript(selectedIndex, nextAction, 0);
            activeDialog = script;
            paused = false;
            script.setRunning(false);
        }
    }

    @Override
    public final void paint(javax.microedition.graphics.Graphics graphics) {
        // While paused nothing is drawn and interactive is left as it was.
        if (paused) {
            return;
        }
        short x = this.panelX, y = this.panelY;
        // The note screen (mode 12) draws its own window, so the shared frame, buttons and cursor
        // are skipped.
        if (mode != 12) {
            drawWindow(x, y, panelWidth, panelHeight, 0, 5914657, (byte) 5, 2000);
            drawWindow(x + 4, y + 28, panelWidth - 8, panelHeight - 32, 0, 0, (byte) 3, 2000);
            // The hit areas are made on the first paint only. They keep that position even if
            // panelX or panelY change later.
            if (confirmArea == null) {
                confirmArea = new Rect2(x + 3, y + panelHeight - 20, 25, 20, 0);
            }
            if (cancelArea == null) {
                cancelArea = new Rect2(x + panelWidth - 28, y + panelHeight - 20, 25, 20, 1);
            }
            // Modes 9 and 10 draw no confirm or cancel icons.
            if (mode != 9 && mode != 10) {
                SpriteCache.drawRegion(81, x + 3, y + panelHeight - 20, 0, 0, 19, 15, 0, 0, 2012);
                SpriteCache.drawRegion(81, x + panelWidth - 3, y + panelHeight - 20, 0, 15, 19, 15, 1, 0, 2012);
            }
            if (mode != 8 && mode != 9 && mode != 10 && mode != 11) {
                if (cursorCell != null) {
                    cursorCell.draw();
                }
                // A focused cursor shows frame 0 and animates it. Otherwise frame 1 is drawn
                // still.
                if (cursorCell != null && cursorCell.focused) {
                    arrowSprite.setFrame(0);
                    arrowSprite.advance();
                    arrowSprite.draw(GameScreen.screenWidth >> 1, y + 23, 2000);
                } else {
                    arrowSprite.setFrame(1);
                    arrowSprite.draw(GameScreen.screenWidth >> 1, y + 23, 2000);
                }
                if (backdrop == null) {
                    backdrop = SpriteCache.createImage(88, 92, 68);
                }
                if (layout == 0) {
                    // The backdrops form a two-by-two grid: i / 2 picks the column and i % 2 the
                    // row. For i = 3 the image lands at (x + 98, y + 126).
                    for (int i = 0; i < 4; ++i) {
                        SpriteCache.drawImage(backdrop, x + 10 + i / 2 * 88, y + 34 + i % 2 * 92, 0, 2010);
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
                drawWindow(left, top, panelWidth - 34, 65, 13600053, 13600053, (byte) 2, 2000);
                SpriteCache.drawSprite(59, left + 5, top + 5, 0);
                for (int bar = 0; bar < 3; bar++) {
                    int barY = bar * 18 + (top + 6);
                    SpriteCache.drawSprite(39, left + 78, barY + 9, 0);
                    int ratio;
                    int barSprite;
                    switch (bar) {
                        case 0:
                            // 血条
                            drawSlot(left + 52, barY, 42, 0, 4, (short) 2000);
                            GameUtil.drawNumber(153, "" + player.hp, left + 78, barY + 3, 7, 7, 2000, 1, 0);
                            SpriteCache.drawRegion(153, left + 115, barY + 3, 70, 0, 7, 7, 0, 0, 2000);
                            GameUtil.drawNumber(153, "" + player.getMaxHp(), left + 123, barY + 3, 7, 7, 2000, 1, 0);
                            // The bars use per-mille ratios. For example, 50 of 200 hp gives 250,
                            // so the fill is a quarter of the frame width.
                            ratio = player.hp * 1000 / player.getMaxHp();
                            barSprite = 60;
                            break;
                        case 1:
                            // 魔法条
                            drawSlot(left + 52, barY, 42, 1, 4, (short) 2000);
                            GameUtil.drawNumber(153, "" + (int) player.mp, left + 86, barY + 3, 7, 7, 2000, 1, 0);
                            SpriteCache.drawRegion(153, left + 115, barY + 3, 70, 0, 7, 7, 0, 0, 2000);
                            GameUtil.drawNumber(153, "" + (int) player.maxMp, left + 123, barY + 3, 7, 7, 2000, 1, 0);
                            ratio = player.mp * 1000 / player.maxMp;
                            barSprite = 65;
                            break;
                        default:
                            // 经验条
                            drawSlot(left + 52, barY, 42, 3, 4, (short) 2000);
                            ratio = player.exp * 1000 / player.getLevelUpExp(player.level);
                            // The per-mille value is shown as a whole percent, so 734 becomes
                            // "73%".
                            GameUtil.drawNumber(153, ratio / 10 + "%", left + 123, barY + 3, 7, 7, 2000, 1, 0);
                            barSprite = 79;
                            break;
                    }
                    int barHeight = SpriteCache.getFrameHeight(barSprite);
                    SpriteCache.drawRegion(barSprite, left + 78, barY + 9, 0, 0, SpriteCache.getFrameWidth(barSprite) * ratio / 1000, barHeight, 0, 0, 2000);
                }
                int levelY = top + 51;
                drawSlot(left + 3, levelY, 42, 2, 4, (short) 2000);
                GameUtil.drawNumber(153, "" + (int) player.level, left + 31, levelY + 5, 7, 7, 2000, 1, 0);
                int sectionY = top + 74;
                drawFrame(left, sectionY, panelWidth - 34, 39);
                for (int stat = 0; stat < 4; stat++) {
                    // The stats sit in two columns 91 apart and two rows 21 apart. Stat 3 is drawn
                    // at (left + 92, sectionY + 25).
                    int statX = left + 1 + stat % 2 * 91;
                    int statY = sectionY + 4 + stat / 2 * 21;
                    drawBox(statX, statY, 72, 12);
                    drawSlot(statX + 1, statY - 1, 51, stat + 0, 14, (short) 2000);
                    short statValue;
                    switch (stat) {
                        case 0: statValue = player.strength; break;
                        case 1: statValue = player.agility; break;
                        case 2: statValue = player.intelligence; break;
                        case 3: statValue = player.vitality; break;
                        default: statValue = 0; break;
                    }
                    GameUtil.drawNumber(153, "" + (int) statValue, statX + 46, statY + 4, 7, 7, 2000, 1, 0);
                }
                if (bagCell == null) {
                    bagCell = new ListWidget(this, (byte) 25, 2, left, sectionY + 3, 70, 10, 20, 11);
                    // Difficulty 0 and 1 add differently worded first two lines. Any other value
                    // leaves only the six shared lines.
                    if (Settings.difficulty == 0) {
                        bagCell.items.addElement("影响人物物防与攻击");
                        // itemCount is bumped after each addElement so that it always matches the
                        // vector size.
                        bagCell.itemCount++;
                        bagCell.items.addElement("影响人物致命");
                        bagCell.itemCount++;
                    } else if (Settings.difficulty == 1) {
                        bagCell.items.addElement("影响人物物防");
                        bagCell.itemCount++;
                        bagCell.items.addElement("影响人物致命与攻击");
                        bagCell.itemCount++;
                    }
                    bagCell.items.addElement("影响人物魔防与魔力恢复速度");
                    bagCell.itemCount++;
                    bagCell.items.addElement("影响人物生命值与生命恢复速度");
                    bagCell.itemCount++;
                    bagCell.items.addElement("决定人物的攻击力大小");
                    bagCell.itemCount++;
                    bagCell.items.addElement("减少怪物普通攻击对你造成的伤害");
                    bagCell.itemCount++;
                    bagCell.items.addElement("减少怪物魔法攻击对你造成的伤害");
                    bagCell.itemCount++;
                    bagCell.items.addElement("决定你对怪物的暴击几率");
                    bagCell.itemCount++;
                    bagCell.focused = false;
                    bagCell.active = true;
                    bagCell.itemAreas = new Rect2[8];
                }
                bagCell.draw();
                sectionY += 43;
                drawFrame(left, sectionY, panelWidth - 34, 65);
                for (int stat = 0; stat < 4; stat++) {
                    int statX = left + 1 + stat % 2 * 91;
                    int statY = sectionY + 3 + stat / 2 * 21;
                    drawBox(statX, statY, 72, 12);
                    // This uses the same grid as the block above, with label frames 4 to 7.
                    drawSlot(statX + 1, statY - 1, 51, stat + 4, 14, (short) 2000);
                    int value;
                    switch (stat) {
                        case 0: value = player.getAttack(); break;
                        case 1: value = player.getDefense(); break;
                        case 2: value = player.getMagicDefense(); break;
                        case 3: value = player.critRate; break;
                        default: value = 0; break;
                    }
                    GameUtil.drawNumber(153, "" + value, statX + 46, statY + 4, 7, 7, 2000, 1, 0);
                }
                int powerX = left + 35;
                int powerY = sectionY + 49;
                drawBox(powerX, powerY, 105, 12);
                drawSlot(powerX + 1, powerY - 1, 48, 0, 7, (short) 2000);
                GameUtil.drawNumber(153, "" + player.getPower(), powerX + 60, powerY + 4, 7, 7, 2000, 1, 0);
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
                    tabs[4] = new ListWidget(this, (byte) 18, 3, left, top - 22, 52, 18, 3, 0);
                    tabs[4].items.addElement("1");
                    tabs[4].itemCount++;
                    tabs[4].items.addElement("2");
                    tabs[4].itemCount++;
                    tabs[4].items.addElement("3");
                    tabs[4].itemCount++;
                    tabs[4].focused = false;
                    tabs[4].active = false;
                    tabs[4].itemAreas = new Rect2[3];
                }
                tabs[4].draw();
                drawBox(left, top, panelWidth - 34, 160);
                // On the third tab the highlight moves down to the lower title row.
                drawFrame(left + 1, tabs[4].cursor != 2 ? top + 2 : top + 55, panelWidth - 36, GameScreen.fontLineHeight + 3);
                if (tabs[4].cursor == 0) {
                    if (detailDialog != null) {
                        drawText(detailDialog.title, left + (panelWidth - 36 >> 1), top + 3, 5584662, 16768957, 2, 2000);
                    }
                } else if (tabs[4].cursor == 1) {
                    if (bottomPanel != null) {
                        drawText(bottomPanel.title, left + (panelWidth - 36 >> 1), top + 3, 5584662, 16768957, 2, 2000);
                    }
                } else if (tabs[4].cursor == 2) {
                    if (bottomPanel != null) {
                        drawText(bottomPanel.title, (panelWidth - 36 >> 1) + left, top + 56, 5584662, 16768957, 2, 2000);
                        // These breaks leave the whole switch, so the select list is never drawn
                        // on the third tab.
                        break;
                    }
                    drawText("无", (panelWidth - 36 >> 1) + left, top + 56, 5584662, 16768957, 2, 2000);
                    break;
                }
                if (selectList == null) {
                    selectList = new ListWidget(this, (byte) 19, 1, left + 5, GameScreen.fontLineHeight + top + 5, 152, 0, 0, 0);
                    selectList.items.addElement("0");
                    selectList.itemCount++;
                    selectList.items.addElement("1");
                    selectList.itemCount++;
                    selectList.items.addElement("2");
                    selectList.itemCount++;
                    selectList.scrollLimit = 91;
                    selectList.focused = false;
                    selectList.active = false;
                    selectList.itemAreas = new Rect2[3];
                }
                selectList.draw();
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
                    tabs[6] = new ListWidget(this, (byte) 20, 1, left - 5, top, 175, GameScreen.fontLineHeight + 3, 0, 4);
                    tabs[6].items.addElement("Sound");
                    tabs[6].itemCount++;
                    tabs[6].items.addElement("MainMenu");
                    tabs[6].itemCount++;
                    tabs[6].scrollLimit = (short) (GameScreen.fontLineHeight * 3 + 12);
                    tabs[6].focused = false;
                    tabs[6].active = false;
                    tabs[6].itemAreas = new Rect2[2];
                }
                tabs[6].draw();
                break;
            }
			case 7:
				drawTaskPanel(panelX, panelY);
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
				// The note screen draws only while no send is in progress and no cue is showing.
				// Otherwise control goes back to the player.
				if (!billingPending && !GameScreen.cueActive) {
					GameScreen.beginPause();
					drawWindow(baseX, baseY, panelWidth, panelHeight, 4868682, 0, (byte) 4, 2000);
					// With no pending action, the option list is shown 15 pixels lower. Otherwise
					// the note text is shown.
					if (pendingAction == -1) {
						baseY += 15;
						drawListPanel(baseX, baseY);
						break;
					}
					SpriteCache.setClip(baseX + 21, baseY + 30, panelWidth - 35, panelHeight - 65);
					// The text is clipped to the panel interior, and noteIndex must be a valid
					// index into noteTexts.
					GameUtil.drawWrappedText(noteTexts[noteIndex] + noteSuffix, baseX + 21, baseY + 30, panelWidth - 40, panelHeight - 70, 0, 16777215);
					SpriteCache.resetClip();
					// Each label is drawn twice, one pixel apart, with the colour-0 copy
					// underneath, which gives it a shadow.
					SpriteCache.drawString("点播", baseX + 5, baseY + panelHeight - 5, 4, 0, 2000);
					SpriteCache.drawString("点播", baseX + 5, baseY + panelHeight - 6, 4, 16711680, 2000);
					SpriteCache.drawString("返回", baseX + panelWidth - 5 + 1, baseY + panelHeight - 5, 5, 0, 2000);
					SpriteCache.drawString("返回", baseX + panelWidth - 5, baseY + panelHeight - 6, 5, 16777215, 2000);
					break;
				}
				playerControlling = true;
				break;
			}
			default:
				break;
		}

		// The sending overlay is drawn after the mode content so that it covers it.
		if (billingPending) {
			drawPanel(panelX + 3, panelY + panelHeight / 2 - 24, panelWidth - 6, GameScreen.fontLineHeight + 10, 16777215, 13290409, (byte) 3);
			drawPanel(panelX + 5, panelY + panelHeight / 2 - 22, panelWidth - 10, GameScreen.fontLineHeight + 6, 16711637, 16711637, (byte) 1);
			// With no message set, the numberFont label is shown after "得到:" instead.
			if (message == null) {
				SpriteCache.drawString("得到:", panelX + 15, panelY + panelHeight / 2 - 20, 0, 0, 2000);
				numberFont.drawLabel(panelX + panelWidth / 2, panelY + panelHeight / 2 - 20, 2, 2000);
			} else {
				SpriteCache.drawString(message, panelX + panelWidth / 2, panelY + panelHeight / 2 - 20, 2, 0, 2000);
			}
		}
		flushDraw();
		// This is set only when a paint runs to the end.
		interactive = true;
	}
}
