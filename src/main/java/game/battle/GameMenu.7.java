package game.battle;

import app.item.Hero;
import app.item.Item;
import app.item.SkillEffect;
import app.item.SkillInfo;
import app.net.ScriptEngine;
import app.net.ScriptListener;
import com.basic.Flags;
import com.basic.GameScreen;
import com.basic.Panel;
import com.basic.Sprite;
import com.basic.SpriteCache;
import com.basic.Widget;
import java.util.Vector;

/**
 * In-game menu driven by state, mode and focusIndex. mode is the open tab and focusIndex is how
 * deep focus sits within it.
 */
public final class GameMenu extends Widget implements ScriptListener, Runnable {
    private static GameScreen resourceLoader;
    private static long startTime;
    private static String message;
    private static byte[] actionCodes;
    private static byte selectedIndex;
    private static boolean awaitingChoice;
    public static ScriptEngine smsClient;
    public static boolean enabled;
    public static String[][] achievements;
    public static int slotCount;
    public static byte mode;
    /**
     * Reset to 0 whenever a popup opens; dismissal and result stages wait until it reaches 5.
     */
    public static short messageTimer;
    public static byte option;
    public static boolean hidden;
    public static boolean menuOpen;
    public static boolean canDelete = true;
    public static boolean needsRedraw = true;
    public static boolean listVisible = false;
    private static boolean idle = true;
    private static byte pendingAction = -1;
    private static byte currentCode = 0;
    public static byte pending = -1;
    /**
     * Focus depth: 0 is the home list or first column, and each step into a list adds 1, up to 3
     * in the skill detail.
     */
    private byte focusIndex;
    private ListWidget prevButton;
    private ListWidget nextButton;
    private ListWidget okButton;
    private Item equippedItem;
    private ScriptEngine overlay;
    Item[] inventoryItems;
    private boolean busy2;
    private Item currentSlot;
    private int gemCount;
    private int bonus;
    private ListWidget[] bagCells;
    /**
     * Skill levels to be added on confirm; the right-hand description previews level +
     * extraLevels.
     */
    private int extraLevels;
    private String[][] leftLabels;
    private String[][] rightLabels;
    private ListWidget selectList;
    private ListWidget backButton;
    private Sprite buttonBar;
    private int pendingSlot;
    private Hero player;
    private byte scrollOffset;
    private byte pageSize;
    /**
     * Column choice in modes 8 and 11: true is the bagCells side, false is the tabs[2]/okButton
     * side.
     */
    private boolean highlight;
    ListWidget cursorCell;
    Panel topPanel;
    Panel bottomPanel;
    public short tick;
    private byte rowCount = 3;
    // 首页列表光标 -> 菜单模式
    private byte[] tabModes = {0, 1, 2, 3, 4, 5, 6, 7};
    ListWidget[] tabs = new ListWidget[8];
    private boolean busy = false;
    /**
     * Enhance and gem flow: 0 and 1 await confirmation, 2 to 4 show a result.
     */
    private int enhanceStage = 0;
    private ListWidget[] learnCells = new ListWidget[3];
    private ListWidget[] slotCells = new ListWidget[2];
    private int[] selections = new int[10];
    private Vector itemList = new Vector<>();

    /**
     * Handles one frame of key input. Each level consumes its keys through Flags, and the 524288
     * mask steps back one level in every branch. Every focusIndex++ on entering a level must be
     * paired with a focusIndex-- on the way out.
     */
    public final void handleInput() {
        // While awaitingChoice is set, all input is dropped until pending holds something other
        // than -1.
        if (awaitingChoice && GameMenu.pending == -1) return;
        // Menu navigation runs only when no message popup (menuOpen) and no cue is active.
        // Otherwise input goes to the cue or to dismissing the popup.
        if (!menuOpen && !GameScreen.cueActive) {
            input:
            switch (state) {
                case 1: {
                    switch (focusIndex) {
                        case 0: {
                            if (mode == 8 || mode == 11) {
                                // Either mask toggles between the two columns, moving full focus
                                // over.
                                if (Flags.consume(8192) || Flags.consume(16384)) {
                                    // 左右切换两列
                                    highlight = !highlight;
                                    if (highlight) {
                                        tabs[2].active = false;
                                        tabs[2].focused = false;
                                        bagCells[0].focused = true;
                                        bagCells[0].active = true;
                                        ListWidget.activate(bagCells[0]);
                                        bagCells[0].scrolling = true;
                                        bagCells[0].hoverTicks = 0;
                                    } else {
                                        bagCells[0].active = false;
                                        bagCells[0].focused = false;
                                        tabs[2].focused = true;
                                        tabs[2].active = true;
                                        ListWidget.activate(tabs[2]);
                                        tabs[2].scrolling = true;
                                        tabs[2].hoverTicks = 0;
                                    }
                                } else if (Flags.consume(131136)) {
                                    if (highlight) {
                                        bagCells[0].focused = false;
                                        bagCells[1].focused = true;
                                        bagCells[1].active = true;
                                        ListWidget.activate(bagCells[1]);
                                        bagCells[1].scrolling = true;
                                        bagCells[1].hoverTicks = 0;
                                    } else {
                                        tabs[2].focused = false;
                                        okButton.focused = true;
                                        okButton.active = true;
                                        ListWidget.activate(okButton);
                                        okButton.scrolling = true;
                                        okButton.hoverTicks = 0;
                                    }
                                    // Entering either column's second list adds one focus level.
                                    focusIndex++;
                                } else if (Flags.consume(524288)) {
                                    openScreen(0);
                                } else {
                                    if (highlight) bagCells[0].handleKeyInput();
                                    else tabs[2].handleKeyInput();
                                }
                            } else if (mode == 9 || mode == 10) {
                                okButton.handleKeyInput();
                                if (Flags.consume(131136)) {
                                    if (okButton.selection != -1) {
                                        focusIndex++;
                                        currentSlot = (Item) okButton.hoverTarget;
                                        okButton.focused = false;
                                    }
                                } else if (Flags.consume(524288)) {
                                    openScreen(0);
                                }
                            } else if (mode == 12) {
                                if (Flags.consume(8200)) {
                                    // Navigation and confirm are ignored while pendingAction is
                                    // set. In that state only the 524288 and 262144 masks do
                                    // anything.
                                    if (pendingAction == -1) {
                                        // selectedIndex and scrollOffset move together so the
                                        // selection stays inside the window of pageSize rows.
                                        // Going up past row 0 wraps to the last row. For example,
                                        // with 7 items and pageSize 5, the selection wraps to 6
                                        // and the offset to 2.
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
                                    if (pendingAction == -1) {
                                        selectedIndex++;
                                        // Moving down scrolls once the selection reaches pageSize
                                        // rows below the offset. Passing the last row wraps both
                                        // the selection and the offset back to 0.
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
                                        // Code 13 starts no script but still sets idle to false.
                                        if (currentCode != 13) {
                                            initScript(currentCode, mode, 0);
                                        }
                                        idle = false;
                                    }
                                } else if (Flags.consume(524288)) {
                                    applyPendingState();
                                } else if (Flags.consume(262144) && pendingAction != -1) {
                                    // The sms script is loaded on first use and kept in the static
                                    // smsClient, so later presses reuse it.
                                    if (smsClient == null) {
                                        smsClient = SpriteCache.loadScript("/gamess/sms.s", resourceLoader);
                                    }
                                    smsClient.callFunctionByName("send");
                                }
                            } else if (cursorCell != null) {
                                // 首页
                                cursorCell.handleKeyInput();
                                // mode follows the home cursor on every call, before any confirm.
                                // So when focus leaves the home list, mode is already the entry
                                // for the chosen tab.
                                mode = tabModes[cursorCell.cursor];
                                if (Flags.consume(131136)) {
                                    if (mode != 0) {
                                        cursorCell.focused = false;
                                        tabs[cursorCell.cursor].focused = true;
                                        tabs[cursorCell.cursor].active = true;
                                        ListWidget.activate(tabs[cursorCell.cursor]);
                                        tabs[cursorCell.cursor].scrolling = true;
                                        tabs[cursorCell.cursor].hoverTicks = 0;
                                    } else {
                                        // Mode 0 focuses prevButton without the activate and
                                        // scroll reset that other tabs get.
                                        prevButton.focused = true;
                                    }
                                    focusIndex++;
                                } else if (Flags.consume(524288)) {
                                    openScreen(0);
                                }
                            }
                            break;
                        }
                        case 1: {
                            if (GameScreen.dialogActive) {
                                // dialogChoice 2 counts like the 524288 mask and 1 like the 262144
                                // mask. Both clear the dialog before acting on it.
                                if (Flags.consume(524288) || GameScreen.dialogChoice == 2) {
                                    GameScreen.clearDialog(false);
                                } else if (Flags.consume(262144) || GameScreen.dialogChoice == 1) {
                                    GameScreen.clearDialog(false);
                                    switch (mode) {
                                        case 3: // 重置
                                            // Reset costs 50 money per hero level, so level 12
                                            // costs 600. The >= check lets an exact balance pay.
                                            if (Item.money >= player.level * 50) {
                                                startTime = System.currentTimeMillis();
                                                messageTimer = 0;
                                                message = "重置成功";
                                                menuOpen = true;
                                                // Deduct before releaseResources, then put the reset
                                                // tab's cursor back to row 0.
                                                Item.addMoney(-player.level * 50);
                                                releaseResources();
                                                tabs[3].cursor = 0;
                                            } else {
                                                startTime = System.currentTimeMillis();
                                                messageTimer = 0;
                                                message = "金钱不足";
                                                menuOpen = true;
                                            }
                                            break;
                                        case 4: // 删除
                                            if (canDelete) {
                                                SpriteCache.loadScript("/npc/delMission.s", GameScreen.mapScreen).callFunctionByName("main");
                                                // bottomPanel is cleared after the script runs. A
                                                // later abandon request in mode 4 then reports that
                                                // there is no side mission.
                                                bottomPanel = null;
                                            } else {
                                                startTime = System.currentTimeMillis();
                                                messageTimer = 0;
                                                message = "该任务不可删除";
                                                menuOpen = true;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            } else if (listVisible) {
                                handleKeys();
                                if (mode == 1) {
                                    if (Flags.consume(131136)) {
                                        if (option == 0) {
                                            nextButton.cursor = 0;
                                            // Option 0 moves focus to nextButton from row 0, with
                                            // pendingSlot reset to -2.
                                            pendingSlot = -2;
                                            tabs[1].focused = false;
                                            nextButton.focused = true;
                                            nextButton.active = true;
                                            ListWidget.activate(nextButton);
                                            nextButton.scrolling = true;
                                            nextButton.hoverTicks = 0;
                                            focusIndex++;
                                        } else if (option == 1) {
                                            // fullMessage returns null when the action may go
                                            // ahead; otherwise its text is shown as the popup.
                                            // Option 1 passes a null item to equipItem for the
                                            // selected slot.
                                            String s = Item.fullMessage(1);
                                            if (s == null) {
                                                Item.equipItem(player, tabs[1].selection, null, 0);
                                            } else {
                                                startTime = System.currentTimeMillis();
                                                messageTimer = 0;
                                                message = s;
                                                menuOpen = true;
                                            }
                                            tabs[1].focused = true;
                                        } else if (option == 2) {
                                            tabs[1].focused = true;
                                        }
                                        // Every exit from the option list calls setItemData with
                                        // nulls, on confirm and on back alike.
                                        setItemData((int[]) null, (short[]) null, (byte[]) null);
                                    } else if (Flags.consume(524288)) {
                                        setItemData((int[]) null, (short[]) null, (byte[]) null);
                                        tabs[1].focused = true;
                                    }
                                } else if (mode == 8) {
                                    if (Flags.consume(131136)) {
                                        // highlight picks the column: true means the shop side
                                        // (bagCells[1]), false means the backpack side (okButton).
                                        // The same flag picks which index the purchase or sale
                                        // uses.
                                        if (highlight) {
                                            if (option == 0) {
                                                String s = Item.fullMessage(inventoryItems[bagCells[1].selection].kind);
                                                if (s != null) {
                                                    startTime = System.currentTimeMillis();
                                                    messageTimer = 0;
                                                    message = s;
                                                    menuOpen = true;
                                                } else if (Item.money >= inventoryItems[bagCells[1].selection].price) {
                                                    Item.addMoney(-inventoryItems[bagCells[1].selection].price);
                                                    if (inventoryItems[bagCells[1].selection].chestType == 6) {
                                                        inventoryItems[bagCells[1].selection].openChest(inventoryItems[bagCells[1].selection].itemId);
                                                        String s2 = "得到" + inventoryItems[bagCells[1].selection].name;
                                                        startTime = System.currentTimeMillis();
                                                        messageTimer = 0;
                                                        message = s2;
                                                        menuOpen = true;
                                                        Item.addToBackpack(inventoryItems[bagCells[1].selection]);
                                                        // 商品栏放回一个新的同类物品
                                                        short id = inventoryItems[bagCells[1].selection].chestIndex;
                                                        // Read chestIndex before this line, because the next
                                                        // line replaces the slot. The new Item means the
                                                        // shop slot no longer refers to the object just
                                                        // passed to addToBackpack, so the shop keeps
                                                        // offering the same kind of chest.
                                                        inventoryItems[bagCells[1].selection] = new Item();
                                                        inventoryItems[bagCells[1].selection].openChest(id);
                                                    } else {
                                                        String s2 = "得到" + inventoryItems[bagCells[1].selection].name;
                                                        startTime = System.currentTimeMillis();
                                                        messageTimer = 0;
                                                        message = s2;
                                                        menuOpen = true;
                                                        Item.addToBackpack(inventoryItems[bagCells[1].selection]);
                                                    }
                                                    setPanelState(true, true, false);
                                                } else {
                                                    startTime = System.currentTimeMillis();
                                                    messageTimer = 0;
                                                    message = "金钱不足";
                                                    menuOpen = true;
                                                }
                                            }
                                            bagCells[1].focused = true;
                                        } else {
                                            if (option == 0) {
                                                // Price and entry are read before removeBackpack
                                                // shifts the backpack.
                                                String s = "得到金钱 : " + (int) Item.backpack[okButton.selection].sellPrice;
                                                startTime = System.currentTimeMillis();
                                                messageTimer = 0;
                                                message = s;
                                                menuOpen = true;
                                                Item.addMoney(Item.backpack[okButton.selection].sellPrice);
                                                Item.removeBackpack(okButton.selection);
                                                setPanelState(true, true, true);
                                            }
                                            okButton.focused = true;
                                        }
                                        setItemData((int[]) null, (short[]) null, (byte[]) null);
                                    }
                                } else if (mode == 11 && Flags.consume(131136)) {
                                    if (highlight) {
                                        if (option == 0) {
                                            // Going from bag to backpack checks room with the
                                            // item's kind. Going from backpack to bag checks kind
                                            // 5. The item is added before it is removed from its
                                            // source.
                                            String s = Item.fullMessage(Item.bag[bagCells[1].selection].kind);
                                            if (s == null) {
                                                Item.addToBackpack(Item.bag[bagCells[1].selection]);
                                                Item.removeEquip(bagCells[1].selection);
                                            } else {
                                                startTime = System.currentTimeMillis();
                                                messageTimer = 0;
                                                message = s;
                                                menuOpen = true;
                                            }
                                            setPanelState(true, false, false);
                                        }
                                        bagCells[1].focused = true;
                                    } else {
                                        if (option == 0) {
                                            String s = Item.fullMessage(5);
                                            if (s == null) {
                                                Item.addToBag(Item.backpack[okButton.selection]);
                                                Item.removeBackpack(okButton.selection);
                                            } else {
                                                startTime = System.currentTimeMillis();
                                                messageTimer = 0;
                                                message = s;
                                                menuOpen = true;
                                            }
                                            setPanelState(true, false, false);
                                        }
                                        okButton.focused = true;
                                    }
                                    setItemData((int[]) null, (short[]) null, (byte[]) null);
                                }
                            } else if (busy) {
                                if (enhanceStage == 2 || enhanceStage == 3 || enhanceStage == 4) {
                                    // 结果提示显示中
                                    if (messageTimer >= 5 && Flags.reset()) {
                                        busy = false;
                                        idle = true;
                                        if (enhanceStage == 2) {
                                            focusIndex--;
                                            okButton.focused = true;
                                        }
                                    }
                                } else if (Flags.consume(524288)) {
                                    busy = false;
                                    idle = true;
                                } else if (Flags.consume(262144)) {
                                    if (mode == 9) {
                                        System.out.println("Prop.strenMaterials =" + Item.totalGained);
                                        // In this flow getHealth() is the money cost and
                                        // getAttack() the enhancement-stone cost. Level 15 is the
                                        // cap, and each failing check ends the busy state without
                                        // spending anything.
                                        if (currentSlot.enhanceLevel >= 15) {
                                            startTime = System.currentTimeMillis();
                                            messageTimer = 0;
                                            message = "该装备已强化到满级";
                                            menuOpen = true;
                                            busy = false;
                                            idle = true;
                                        } else if (currentSlot.getHealth() > Item.money) {
                                            startTime = System.currentTimeMillis();
                                            messageTimer = 0;
                                            message = "金钱不足";
                                            menuOpen = true;
                                            busy = false;
                                            idle = true;
                                        } else if (currentSlot.getAttack() > Item.totalGained) {
                                            startTime = System.currentTimeMillis();
                                            messageTimer = 0;
                                            message = "强化石不足";
                                            menuOpen = true;
                                            busy = false;
                                            idle = true;
                                        } else {
                                            Item.addMoney(-currentSlot.getHealth());
                                            Item.addCurrency(-currentSlot.getAttack());
                                            // Money and stones are already spent here, so a failed
                                            // enhance (stage 4) still costs the full price. Stage
                                            // 3 also refreshes the panels.
                                            if (currentSlot.enhance()) {
                                                enhanceStage = 3;
                                                setPanelState(false, false, false);
                                            } else enhanceStage = 4;
                                            messageTimer = 0;
                                        }
                                    } else if (mode == 10) {
                                        if (okButton.selection != -1) {
                                            String s = Item.fullMessage(3);
                                            if (s == null) {
                                                // The value from randomBonus is added as currency,
                                                // and the chosen backpack entry is removed. Then
                                                // currentSlot is cleared, so the result stage has to
                                                // step focus back.
                                                gemCount = currentSlot.randomBonus();
                                                Item.addCurrency(gemCount);
                                                Item.removeBackpack(okButton.selection);
                                                setPanelState(false, false, false);
                                                currentSlot = null;
                                                enhanceStage = 2;
                                            } else {
                                                startTime = System.currentTimeMillis();
                                                messageTimer = 0;
                                                message = s;
                                                menuOpen = true;
                                            }
                                        }
                                        // Runs even when nothing is selected, restarting the
                                        // message count.
                                        messageTimer = 0;
                                    }
                                }
                            } else {
                                switch (mode) {
                                    case 0:
                                        prevButton.handleKeyInput();
                                        if (Flags.consume(524288)) {
                                            focusIndex--;
                                            prevButton.focused = false;
                                            prevButton.hoverTicks = 0;
                                        }
                                        break;
                                    case 6:
                                        if (tabs[cursorCell.cursor].cursor == 0) {
                                            // isSet rather than consume, so the volume keeps
                                            // changing while the key stays held. It moves in steps
                                            // of 5, clamped to 0 to 100.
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
                                            // With a mapScreen that has a copyView, the menu
                                            // returns via openScreen(0) and finishTouch. Otherwise
                                            // it goes to openScreen(1).
                                            if (GameScreen.mapScreen != null && GameScreen.mapScreen.copyView != null) {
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
                                            focusIndex--;
                                            if (highlight) {
                                                bagCells[1].active = false;
                                                bagCells[1].focused = false;
                                                bagCells[0].focused = true;
                                                bagCells[0].active = true;
                                                ListWidget.activate(bagCells[0]);
                                                bagCells[0].scrolling = true;
                                                bagCells[0].hoverTicks = 0;
                                            } else {
                                                okButton.active = false;
                                                okButton.focused = false;
                                                tabs[2].focused = true;
                                                tabs[2].active = true;
                                                ListWidget.activate(tabs[2]);
                                                tabs[2].scrolling = true;
                                                tabs[2].hoverTicks = 0;
                                            }
                                        } else if (Flags.consume(131136)) {
                                            if (highlight) {
                                                if (bagCells[1].selection != -1) {
                                                    bagCells[1].focused = false;
                                                    if (mode == 8) {
                                                        setItemData(new int[]{8, 2}, new short[]{49, 49}, new byte[]{21, 21});
                                                    } else if (mode == 11) {
                                                        setItemData(new int[]{20, 2}, new short[]{49, 49}, new byte[]{21, 21});
                                                    }
                                                }
                                            } else if (okButton.selection != -1) {
                                                okButton.focused = false;
                                                if (mode == 8) {
                                                    setItemData(new int[]{9, 2}, new short[]{49, 49}, new byte[]{21, 21});
                                                } else {
                                                    setItemData(new int[]{19, 2}, new short[]{49, 49}, new byte[]{21, 21});
                                                }
                                            }
                                        }
                                        // Modes 8 and 11 skip the shared tab handling below, so
                                        // their keys are not handled twice.
                                        break input;
                                    case 9:
                                    case 10:
                                        if (Flags.consume(524288)) {
                                            focusIndex--;
                                            currentSlot = null;
                                            okButton.focused = true;
                                        } else if (Flags.consume(131136)) {
                                            // Confirming starts the busy flow. Stage 1 waits for
                                            // the enhance confirm, and stage 0 waits for the gem
                                            // confirm.
                                            busy = true;
                                            idle = false;
                                            if (mode == 9) {
                                                enhanceStage = 1;
                                            } else if (mode == 10) {
                                                enhanceStage = 0;
                                            }
                                        }
                                        // Modes 9 and 10 also skip the shared tab handling.
                                        break input;
                                    default:
                                        break;
                                }
                                if (tabs[cursorCell.cursor] != null) {
                                    tabs[cursorCell.cursor].handleKeyInput();
                                    if (Flags.consume(524288)) {
                                        // A frozen tab swallows one 524288 press, which only
                                        // unfreezes it. The next press steps back to the home
                                        // list.
                                        if (!tabs[cursorCell.cursor].frozen) {
                                            focusIndex--;
                                            tabs[cursorCell.cursor].active = false;
                                            tabs[cursorCell.cursor].focused = false;
                                            cursorCell.focused = true;
                                            cursorCell.active = true;
                                            ListWidget.activate(cursorCell);
                                            cursorCell.scrolling = true;
                                            cursorCell.hoverTicks = 0;
                                        } else tabs[cursorCell.cursor].frozen = false;
                                    } else if (Flags.consume(131136)) {
                                        switch (mode) {
                                            case 1:
                                                tabs[1].focused = false;
                                                setItemData(new int[]{11, 10, 2}, new short[]{49, 49, 49}, new byte[]{21, 21, 21});
                                                break;
                                            case 2:
                                                tabs[cursorCell.cursor].focused = false;
                                                okButton.focused = true;
                                                okButton.active = true;
                                                ListWidget.activate(okButton);
                                                okButton.scrolling = true;
                                                okButton.hoverTicks = 0;
                                                focusIndex++;
                                                break;
                                            case 3:
                                                // Reset-tab rows 0 and 1 open learnCells. Row 2 is
                                                // handled only by the 262144 mask, as the reset
                                                // dialog.
                                                if (tabs[cursorCell.cursor].cursor < 2) {
                                                    tabs[cursorCell.cursor].focused = false;
                                                    learnCells[tabs[cursorCell.cursor].cursor].focused = true;
                                                    learnCells[tabs[cursorCell.cursor].cursor].active = true;
                                                    ListWidget.activate(learnCells[tabs[cursorCell.cursor].cursor]);
                                                    learnCells[tabs[cursorCell.cursor].cursor].scrolling = true;
                                                    learnCells[tabs[cursorCell.cursor].cursor].hoverTicks = 0;
                                                    focusIndex++;
                                                }
                                                break;
                                            case 4:
                                                // Row 2 of the quest tab is the abandon action, so
                                                // it does not open selectList.
                                                if (tabs[cursorCell.cursor].cursor != 2) {
                                                    tabs[cursorCell.cursor].focused = false;
                                                    selectList.focused = true;
                                                    selectList.active = true;
                                                    ListWidget.activate(selectList);
                                                    selectList.scrolling = true;
                                                    selectList.hoverTicks = 0;
                                                    focusIndex++;
                                                }
                                                break;
                                            case 7:
                                                tabs[cursorCell.cursor].focused = false;
                                                backButton.focused = true;
                                                backButton.active = true;
                                                ListWidget.activate(backButton);
                                                backButton.scrolling = true;
                                                backButton.hoverTicks = 0;
                                                focusIndex++;
                                                break;
                                            default:
                                                break;
                                        }
                                    } else if (Flags.consume(262144)) {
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
                                                        menuOpen = true;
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
                                    // Confirming the dialog runs script 15 for this mode with
                                    // argument 2, then gives focus back to okButton.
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
                            } else if (listVisible) {
                                handleKeys();
                                if (mode == 2 && Flags.consume(131136)) {
                                    if (option == 0 && tabs[cursorCell.cursor].cursor == 0) {
                                        // The level requirement is checked before the capacity
                                        // check. Item.dirty is set once the level passes, even if
                                        // the capacity check then blocks the equip.
                                        if (player.level < Item.backpack[okButton.selection].requiredLevel) {
                                            startTime = System.currentTimeMillis();
                                            messageTimer = 0;
                                            message = "等级不足";
                                            menuOpen = true;
                                        } else {
                                            Item.dirty = true;
                                            String s = Item.fullMessage(1);
                                            if (s == null) {
                                                // After equip() the counts are adjusted here: one
                                                // fewer in the backpack, one more equipped.
                                                // equippedItem is read from the same slot
                                                // afterwards.
                                                Item.backpack[okButton.selection].equip();
                                                Item.backpackSize--;
                                                Item.equipCount++;
                                                equippedItem = Item.backpack[okButton.selection];
                                                startTime = System.currentTimeMillis();
                                                messageTimer = 0;
                                                // A null message with menuOpen set still opens the
                                                // popup timer, which blocks input until it is
                                                // dismissed.
                                                message = null;
                                                menuOpen = true;
                                                // Category 4 items also trigger setAction(6) with
                                                // the item's tier.
                                                if (equippedItem.category == 4) {
                                                    setAction(6, equippedItem.tier);
                                                }
                                                setPanelState(true, false, false);
                                            } else {
                                                startTime = System.currentTimeMillis();
                                                messageTimer = 0;
                                                message = s;
                                                menuOpen = true;
                                            }
                                        }
                                    }
                                    okButton.focused = true;
                                    setItemData((int[]) null, (short[]) null, (byte[]) null);
                                }
                            } else {
                                switch (mode) {
                                    case 1:
                                        nextButton.handleKeyInput();
                                        if (Flags.consume(524288)) {
                                            focusIndex--;
                                            nextButton.active = false;
                                            pendingSlot = -2;
                                            nextButton.focused = false;
                                            tabs[1].focused = true;
                                            tabs[1].active = true;
                                            ListWidget.activate(tabs[1]);
                                            tabs[1].scrolling = true;
                                            tabs[1].hoverTicks = 0;
                                            // Leaving the equipment list also discards the saved
                                            // selections.
                                            selections = new int[10];
                                        } else if (Flags.consume(131136)) {
                                            // A selection of -1 means the slot has no equipment to
                                            // choose from. Otherwise equipItem gets both the item
                                            // and its backpack index.
                                            if (nextButton.selection == -1) {
                                                startTime = System.currentTimeMillis();
                                                messageTimer = 0;
                                                message = "无可用装备";
                                                menuOpen = true;
                                            } else {
                                                Item.equipItem(player, tabs[1].selection, Item.backpack[nextButton.selection], nextButton.selection);
                                                pendingSlot = -2;
                                            }
                                        }
                                        break;
                                    case 2:
                                        okButton.handleKeyInput();
                                        if (Flags.consume(524288)) {
                                            focusIndex--;
                                            okButton.active = false;
                                            okButton.focused = false;
                                            tabs[cursorCell.cursor].focused = true;
                                            tabs[cursorCell.cursor].active = true;
                                            ListWidget.activate(tabs[cursorCell.cursor]);
                                            tabs[cursorCell.cursor].scrolling = true;
                                            tabs[cursorCell.cursor].hoverTicks = 0;
                                        } else if (Flags.consume(131136) && tabs[cursorCell.cursor].cursor == 0 && okButton.selection != -1) {
                                            okButton.focused = false;
                                            setItemData(new int[]{0, 2}, new short[]{49, 49}, new byte[]{21, 21});
                                        }
                                        break;
                                    case 3:
                                        learnCells[tabs[cursorCell.cursor].cursor].handleKeyInput();
                                        if (Flags.consume(524288)) {
                                            focusIndex--;
                                            learnCells[tabs[cursorCell.cursor].cursor].active = false;
                                            learnCells[tabs[cursorCell.cursor].cursor].focused = false;
                                            tabs[cursorCell.cursor].focused = true;
                                            tabs[cursorCell.cursor].active = true;
                                            ListWidget.activate(tabs[cursorCell.cursor]);
                                            tabs[cursorCell.cursor].scrolling = true;
                                            tabs[cursorCell.cursor].hoverTicks = 0;
                                        } else if (Flags.consume(131136)) {
                                            if (tabs[cursorCell.cursor].cursor == 0) {
                                                // 技能学习：左侧当前等级说明，右侧加点后的说明
                                                focusIndex++;
                                                setSkillPanel(false);
                                                leftLabels = buildDescription((SkillInfo) learnCells[0].hoverTarget, ((SkillInfo) learnCells[0].hoverTarget).level);
                                                if (Hero.skillPoints > 0 && ((SkillInfo) learnCells[0].hoverTarget).level < ((SkillInfo) learnCells[0].hoverTarget).maxLevel) {
                                                    // The preview starts one level ahead only if a point
                                                    // can actually be spent. Otherwise the right column
                                                    // shows the same level as the left.
                                                    extraLevels = 1;
                                                }
                                                rightLabels = buildDescription((SkillInfo) learnCells[0].hoverTarget, ((SkillInfo) learnCells[0].hoverTarget).level + extraLevels);
                                            } else if (tabs[cursorCell.cursor].cursor == 1) {
                                                focusIndex++;
                                                ListWidget target;
                                                // Shortcut cursors 0 to 4 use slotCells[0] and 5 and
                                                // up use slotCells[1]. The same split is repeated in
                                                // state 3 and must stay identical, or the list that
                                                // got focus differs from the one that reads the
                                                // keys.
                                                if (learnCells[tabs[cursorCell.cursor].cursor].cursor > 4) {
                                                    target = slotCells[1];
                                                } else {
                                                    target = slotCells[0];
                                                }
                                                learnCells[tabs[cursorCell.cursor].cursor].focused = false;
                                                target.focused = true;
                                                target.active = true;
                                                ListWidget.activate(target);
                                                target.scrolling = true;
                                                target.hoverTicks = 0;
                                            }
                                        }
                                        break;
                                    case 4:
                                        selectList.handleKeyInput();
                                        if (Flags.consume(524288)) {
                                            focusIndex--;
                                            selectList.active = false;
                                            selectList.focused = false;
                                            tabs[cursorCell.cursor].focused = true;
                                            tabs[cursorCell.cursor].active = true;
                                            ListWidget.activate(tabs[cursorCell.cursor]);
                                            tabs[cursorCell.cursor].scrolling = true;
                                            tabs[cursorCell.cursor].hoverTicks = 0;
                                        }
                                        break;
                                    case 7:
                                        if (Flags.consume(524288)) {
                                            focusIndex--;
                                            backButton.active = false;
                                            backButton.focused = false;
                                            tabs[cursorCell.cursor].focused = true;
                                            tabs[cursorCell.cursor].active = true;
                                            ListWidget.activate(tabs[cursorCell.cursor]);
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
                                if (tabs[cursorCell.cursor].cursor == 0) {
                                    if (Flags.consume(65664)) {
                                        // Extra levels are capped by both the points left and the
                                        // skill's maxLevel. For example, with 3 points, level 8
                                        // and maxLevel 10, extraLevels starts at 1, can rise to 2
                                        // (8 + 2 = 10), and cannot go higher.
                                        if (Hero.skillPoints - extraLevels > 0) {
                                            byte level = ((SkillInfo) learnCells[0].hoverTarget).level;
                                            if (extraLevels + level < ((SkillInfo) learnCells[0].hoverTarget).maxLevel) {
                                                extraLevels++;
                                                rightLabels = buildDescription((SkillInfo) learnCells[0].hoverTarget, ((SkillInfo) learnCells[0].hoverTarget).level + extraLevels);
                                            }
                                        }
                                    } else if (Flags.consume(32800)) {
                                        if (extraLevels > 0) {
                                            extraLevels--;
                                            rightLabels = buildDescription((SkillInfo) learnCells[0].hoverTarget, ((SkillInfo) learnCells[0].hoverTarget).level + extraLevels);
                                        }
                                    } else if (Flags.consume(524288)) {
                                        focusIndex--;
                                        setSkillPanel(true);
                                    } else if (Flags.consume(131136) || Flags.consume(262144)) {
                                        // Too low a level spends no points. In every case the
                                        // detail panel closes and focus steps back.
                                        if (player.level < ((SkillInfo) learnCells[0].hoverTarget).requiredLevel) {
                                            startTime = System.currentTimeMillis();
                                            messageTimer = 0;
                                            message = "等级不足无法学习";
                                            menuOpen = true;
                                        } else {
                                            ((SkillInfo) learnCells[0].hoverTarget).level += extraLevels;
                                            Hero.skillPoints -= extraLevels;
                                            // Type 3 skills apply their effect at once through
                                            // SkillEffect. Other types go to SkillManager.learn.
                                            if (((SkillInfo) learnCells[0].hoverTarget).type == 3) {
                                                new SkillEffect(null, player).apply((SkillInfo) learnCells[0].hoverTarget);
                                            } else {
                                                SkillManager.learn((SkillInfo) learnCells[0].hoverTarget);
                                            }
                                        }
                                        setSkillPanel(true);
                                        focusIndex--;
                                    }
                                } else if (tabs[cursorCell.cursor].cursor == 1) {
                                    ListWidget target;
                                    // Must match the slotCells choice made when focus entered this
                                    // list in state 2.
                                    if (learnCells[tabs[cursorCell.cursor].cursor].cursor > 4) {
                                        target = slotCells[1];
                                    } else {
                                        target = slotCells[0];
                                    }
                                    target.handleKeyInput();
                                    if (Flags.consume(524288)) {
                                        focusIndex--;
                                        target.active = false;
                                        target.focused = false;
                                        learnCells[tabs[cursorCell.cursor].cursor].focused = true;
                                        learnCells[tabs[cursorCell.cursor].cursor].active = true;
                                        ListWidget.activate(learnCells[tabs[cursorCell.cursor].cursor]);
                                        learnCells[tabs[cursorCell.cursor].cursor].scrolling = true;
                                        learnCells[tabs[cursorCell.cursor].cursor].hoverTicks = 0;
                                    } else if (Flags.consume(131136) && target.selection != -1) {
                                        // Binds the skill at the chosen shortcut position
                                        // (learnCells cursor) to the selected entry.
                                        SkillManager.setShortcut(learnCells[tabs[cursorCell.cursor].cursor].cursor, target.selection);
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
            GameScreen.tickAutoAdvanceWithKey();
        } else {
            // A popup closes only after messageTimer reaches 5. Any overlay script paused behind
            // it is resumed and then released.
            if (Flags.consume(393280) && messageTimer >= 5) {
                menuOpen = false;
                if (overlay != null) {
                    overlay.setRunning(true);
                    overlay = null;
                }
            }
        }
    }
}
