package game.battle;

import com.basic.GameScreen;
import com.basic.GameUtil;
import com.basic.Mission;
import com.basic.Sprite;
import com.basic.SpriteCache;
import com.basic.Widget;

import app.item.Hero;
import item.Item;
import app.item.Rect2;
import app.item.SkillEffect;
import app.item.SkillInfo;
import script.Script;
import app.net.ScriptListener;

/**
 * Main in-game menu screen: a tabbed panel that hosts item cells, skill trees and option lists.
 */
public final class GameMenu extends Widget implements ScriptListener, Runnable {

	public static Rect2[] hitBoxes;
	static short panelWidth;
	private static GameScreen resourceLoader;
	private static long startTime;
	private static byte[] actionCodes;
	private static byte selectedIndex;
	private static boolean awaitingChoice;
	public static Script smsScript;
	public static boolean paused;
	public static String[][] menuTexts;
	public static int menuIndex;
	public static byte mode;
	public static short messageTimer;
	public static byte actionType;
	public static boolean confirmed;
	public static boolean billingPending;
	public static SkillInfo[] skillList;
	public static boolean needsRefresh;
	public static boolean canDelete = true;
	public static boolean menuEnabled = true;
	public static boolean active2 = false;
	private static boolean idle = true;
	private static byte pendingAction = -1;
	private static byte currentCode = 0;
	public static byte pending = -1;
	private byte layout;
	private ListWidget bagCell;
	private ListWidget equipCell;
	private ListWidget propList;
	private Item numberFont;
	private Script overlay;
	Item[] inventoryItems;
	private boolean interactive;
	private boolean refreshRequested;
	private Rect2[] buttonAreas;
	private Item currentSlot;
	private Rect2 confirmArea;
	private Rect2 cancelArea;
	private int gemCount;
	private int confirmX;
	private int confirmY;
	private int closeX;
	private int closeY;
	private ListWidget[] bagCells;
	private int bonus;
	private String[][] leftLabels;
	private String[][] rightLabels;
	private ListWidget selectList;
	private ListWidget backButton;
	private Sprite sprite;
	private int focusIndex;
	private Hero player;
	public byte subState;
	private boolean highlight;
	ListWidget cursorCell;
	Mission mission;
	Mission bottomPanel;
	public short arrowX;
	public short arrowY;
	private byte pageSize = 3;
	// menu mode shown for each tab position
	private byte[] tabModes = {0, 1, 2, 3, 4, 5, 6, 7};
	private byte[] altTabModes = {0, 1, 4, 2, 3, 5, 6, 7};
	ListWidget[] tabs = new ListWidget[8];
	private boolean busy = false;
	private int enhanceStage = 0;
	private ListWidget[] learnCells = new ListWidget[3];
	private ListWidget[] bindLists = new ListWidget[2];
	private int[] selections2 = new int[10];

	/**
	 * Handles a touch at (x, y). Dialogs swallow input first, then the event is dispatched to the
	 * current menu mode and layout step.
	 */
	@Override
	public final void move(float x, float y) {
		// Input is ignored while paused or not interactive. While awaitingChoice it is also
		// ignored until pending holds a value other than -1.
		if (this.state == 1 && !paused && this.interactive && (!awaitingChoice || pending != -1)) {
			if (!billingPending && !GameScreen.cueActive) {
				// The dispatch label lets any branch end the whole touch with "break dispatch",
				// skipping the cancel/confirm checks further down.
				dispatch: switch (this.state) {
				case 1:
					switch (this.layout) {
					case 0:
						if (mode != 8 && mode != 11) {
							if (mode == 9 || mode == 10) {
								this.propList.handleTouch(x, y);
								if (this.confirmArea != null && GameUtil.isOverlapMixed(x, y, this.confirmArea.x, this.confirmArea.y, this.confirmArea.width, this.confirmArea.height)) {
									if (this.propList.slot3 != -1) {
										++this.layout;
										this.currentSlot = (Item) this.propList.payload;
										this.propList.focused = false;
									}
								} else if (this.cancelArea != null && GameUtil.isOverlapMixed(x, y, this.cancelArea.x, this.cancelArea.y, this.cancelArea.width, this.cancelArea.height)) {
									this.openScreen(0);
								}
							} else if (mode == 12) {
								if (this.buttonAreas != null) {
									for (int i = 0; i < this.buttonAreas.length; ++i) {
										if (this.buttonAreas[i] != null && GameUtil.isOverlapMixed(x, y, this.buttonAreas[i].x, this.buttonAreas[i].y, this.buttonAreas[i].width, this.buttonAreas[i].height)) {
											if (pendingAction == -1) {
												// The first tap on a button only selects it. A
												// second tap on the already selected button runs its
												// action code. Code 13 runs no script, yet still
												// clears idle.
												if (selectedIndex == this.buttonAreas[i].type) {
													currentCode = actionCodes[selectedIndex];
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

								// While an action is pending, the left button resends through the
								// shared sms script. That script is loaded once on first use and
								// then kept in the static field.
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
								this.cursorCell.handleTouch(x, y);
								if (GameUtil.isOverlapMixed(x, y, this.arrowX, this.arrowY, 30, 25)) {
									if (this.cursorCell.itemIndex > 0) {
										--this.cursorCell.itemIndex;
									}
								} else if (GameUtil.isOverlapMixed(x, y, this.arrowX + panelWidth - 30, this.arrowY, 30, 25) && this.cursorCell.itemIndex < this.altTabModes.length - 1) {
									++this.cursorCell.itemIndex;
								}

								// The mode follows the tab cursor after every touch, including
								// touches that did not move it.
								mode = this.tabModes[this.cursorCell.itemIndex];
								// Besides the confirm area, the fixed 171x171 region at (73, 40)
								// also opens the tab. Mode 0 only focuses the bag; every other
								// mode hands the cursor over to its tab list.
								if (this.confirmArea != null && GameUtil.isOverlapMixed(x, y, this.confirmArea.x, this.confirmArea.y, this.confirmArea.width, this.confirmArea.height) || GameUtil.isOverlapMixed(x, y, 73, 40, 171, 171)) {
									if (mode != 0) {
										this.moveItem(this.cursorCell, this.tabs[this.cursorCell.itemIndex]);
									} else {
										this.bagCell.focused = true;
									}

									++this.layout;
								} else if (this.cancelArea != null && GameUtil.isOverlapMixed(x, y, this.cancelArea.x, this.cancelArea.y, this.cancelArea.width, this.cancelArea.height)) {
									this.openScreen(0);
								}
							}
							break;
						}

						// Only modes 8 and 11 get here. highlight selects which side is active:
						// true means the bagCells pair, false means tabs[2] and propList.
						if (this.highlight && this.bagCells[1].hitAreas != null) {
							for (int i = 0; i < this.bagCells[1].hitAreas.length; ++i) {
								if (this.bagCells[1].hitAreas[i] != null && GameUtil.isOverlapMixed(x, y, this.bagCells[1].hitAreas[i].x, this.bagCells[1].hitAreas[i].y, this.bagCells[1].hitAreas[i].width, this.bagCells[1].hitAreas[i].height)) {
									this.bagCells[1].itemIndex = (byte) this.bagCells[1].hitAreas[i].type;
									ListWidget from = this.bagCells[0];
									ListWidget to = this.bagCells[1];
									from.focused = false;
									to.focused = true;
									to.selected = true;
									to.recalcLayout();
									to.needsRedraw = true;
									to.stepCount = 0;
									++this.layout;
									break dispatch;
								}
							}
						} else if (!this.highlight && this.propList.hitAreas != null) {
							for (int i = 0; i < this.propList.hitAreas.length; ++i) {
								if (this.propList.hitAreas[i] != null && GameUtil.isOverlapMixed(x, y, this.propList.hitAreas[i].x, this.propList.hitAreas[i].y, this.propList.hitAreas[i].width, this.propList.hitAreas[i].height)) {
									this.propList.itemIndex = (byte) this.propList.hitAreas[i].type;
									ListWidget from = this.tabs[2];
									ListWidget to = this.propList;
									from.focused = false;
									to.focused = true;
									to.selected = true;
									to.recalcLayout();
									to.needsRedraw = true;
									to.stepCount = 0;
									++this.layout;
									break dispatch;
								}
							}
						}

						// The first hit area of bagCells[0] switches to the bag side. A row in
						// tabs[2] switches to the prop side and sets needsRefresh so the list is
						// rebuilt.
						if (this.bagCells[0].hitAreas != null && this.bagCells[0].hitAreas[0] != null && GameUtil.isOverlapMixed(x, y, this.bagCells[0].hitAreas[0].x, this.bagCells[0].hitAreas[0].y, this.bagCells[0].hitAreas[0].width, this.bagCells[0].hitAreas[0].height)) {
							this.highlight = true;
							this.tabs[2].selected = false;
							ListWidget from = this.tabs[2];
							ListWidget to = this.bagCells[0];
							from.focused = false;
							to.focused = true;
							to.selected = true;
							to.recalcLayout();
							to.needsRedraw = true;
							to.stepCount = 0;
						} else if (this.tabs[2].hitAreas != null) {
							for (int i = 0; i < this.tabs[2].hitAreas.length; ++i) {
								if (this.tabs[2].hitAreas[i] != null && GameUtil.isOverlapMixed(x, y, this.tabs[2].hitAreas[i].x, this.tabs[2].hitAreas[i].y, this.tabs[2].hitAreas[i].width, this.tabs[2].hitAreas[i].height)) {
									this.highlight = false;
									this.tabs[2].itemIndex = (byte) this.tabs[2].hitAreas[i].type;
									this.bagCells[0].selected = false;
									needsRefresh = true;
									ListWidget from = this.bagCells[0];
									ListWidget to = this.tabs[2];
									from.focused = false;
									to.focused = true;
									to.selected = true;
									to.recalcLayout();
									to.needsRedraw = true;
									to.stepCount = 0;
								}
							}
						}

						if (this.cancelArea != null && GameUtil.isOverlapMixed(x, y, this.cancelArea.x, this.cancelArea.y, this.cancelArea.width, this.cancelArea.height)) {
							this.openScreen(0);
						} else if (this.confirmArea != null && GameUtil.isOverlapMixed(x, y, this.confirmArea.x, this.confirmArea.y, this.confirmArea.width, this.confirmArea.height)) {
							if (this.highlight) {
								this.moveItem(this.bagCells[0], this.bagCells[1]);
							} else {
								this.moveItem(this.tabs[2], this.propList);
							}

							++this.layout;
						}
						break;
					case 1:
						if (GameScreen.dialogActive) {
							// dialogChoice 2 counts as cancel and 1 as confirm, just like tapping
							// those areas.
							if (this.cancelArea != null && GameUtil.isOverlapMixed(x, y, this.cancelArea.x, this.cancelArea.y, this.cancelArea.width, this.cancelArea.height) || GameScreen.dialogChoice == 2) {
								GameScreen.clearDialog(false);
							} else if (this.confirmArea != null && GameUtil.isOverlapMixed(x, y, this.confirmArea.x, this.confirmArea.y, this.confirmArea.width, this.confirmArea.height) || GameScreen.dialogChoice == 1) {
								GameScreen.clearDialog(false);
								switch (mode) {
								case 3:
									// A reset costs level * 50 money; a level 12 hero pays 600.
									// The tab cursor then returns to row 0.
									if (Item.money >= this.player.level * 50) {
										this.startMessage("重置成功");
										Item.addMoney(-this.player.level * 50);
										this.releaseResources();
										this.tabs[3].itemIndex = 0;
									} else {
										this.startMessage("金钱不足");
									}
									break;
								case 4:
									if (canDelete) {
										Script script = SpriteCache.loadScript("/npc/delMission.s", GameScreen.mapScreen);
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
						// The touch goes to selectHotspot before confirmed and actionType are read
						// below.
						if (active2) {
							this.selectHotspot(x, y);
							if (mode == 1) {
								if (this.confirmArea != null && GameUtil.isOverlapMixed(x, y, this.confirmArea.x, this.confirmArea.y, this.confirmArea.width, this.confirmArea.height) || confirmed) {
									// actionType 0 opens the equipment picker and starts equipCell
									// at its first row. actionType 1 calls equipItem with a null
									// item, after the capacity check for kind 1 passes.
									if (actionType == 0) {
										this.equipCell.itemIndex = 0;
										this.focusIndex = -2;
										this.moveItem(this.tabs[1], this.equipCell);
										++this.layout;
									} else if (actionType == 1) {
										String message = Item.fullMessage(1);
										if (message == null) {
											Item.equipItem(this.player, this.tabs[1].slot3, null, 0);
										} else {
											this.startMessage(message);
										}

										this.tabs[1].focused = true;
									} else if (actionType == 2) {
										this.tabs[1].focused = true;
									}

									this.setItemData((int[]) null, (short[]) null, (byte[]) null);
								} else if (this.cancelArea != null && GameUtil.isOverlapMixed(x, y, this.cancelArea.x, this.cancelArea.y, this.cancelArea.width, this.cancelArea.height)) {
									this.setItemData((int[]) null, (short[]) null, (byte[]) null);
									this.tabs[1].setActive(true);
								}
							} else if (mode == 8) {
								if (this.confirmArea != null && GameUtil.isOverlapMixed(x, y, this.confirmArea.x, this.confirmArea.y, this.confirmArea.width, this.confirmArea.height) || confirmed) {
									if (this.highlight) {
										if (actionType == 0) {
											// A non-null fullMessage means the item cannot be
											// taken. The message is shown, and no money is
											// charged.
											String message = Item.fullMessage(this.inventoryItems[this.bagCells[1].slot3].kind);
											if (message != null) {
												this.startMessage(message);
											} else if (Item.money >= this.inventoryItems[this.bagCells[1].slot3].price) {
												Item.addMoney(-this.inventoryItems[this.bagCells[1].slot3].price);
												if (this.inventoryItems[this.bagCells[1].slot3].chestType == 6) {
													this.inventoryItems[this.bagCells[1].slot3].openChest(this.inventoryItems[this.bagCells[1].slot3].itemId);
													this.startMessage("得到" + this.inventoryItems[this.bagCells[1].slot3].name);
													Item.addToBackpack(this.inventoryItems[this.bagCells[1].slot3]);
													short chestIndex = this.inventoryItems[this.bagCells[1].slot3].chestIndex;
													// The slot is refilled with a new Item opened from
													// the same chestIndex, so the stall entry stays
													// after a purchase. chestIndex must be read before
													// this line replaces the slot.
													this.inventoryItems[this.bagCells[1].slot3] = new Item();
													this.inventoryItems[this.bagCells[1].slot3].openChest(chestIndex);
												} else {
													this.startMessage("得到" + this.inventoryItems[this.bagCells[1].slot3].name);
													Item.addToBackpack(this.inventoryItems[this.bagCells[1].slot3]);
												}

												this.buildIndexLists(true, true, false);
											} else {
												this.startMessage("金钱不足");
											}
										}

										this.bagCells[1].setActive(true);
									} else {
										if (actionType == 0) {
											// The sell price is read and credited before
											// removeBackpack, because the slot index no longer
											// points at that item afterwards.
											this.startMessage("得到金钱 : " + (int) Item.backpack[this.propList.slot3].sellPrice);
											Item.addMoney(Item.backpack[this.propList.slot3].sellPrice);
											Item.removeBackpack(this.propList.slot3);
											this.buildIndexLists(true, true, true);
										}

										this.propList.setActive(true);
									}

									this.setItemData((int[]) null, (short[]) null, (byte[]) null);
								} else if (this.cancelArea != null && GameUtil.isOverlapMixed(x, y, this.cancelArea.x, this.cancelArea.y, this.cancelArea.width, this.cancelArea.height)) {
									if (this.highlight) {
										this.bagCells[1].setActive(true);
									} else {
										this.propList.setActive(true);
									}

									this.setItemData((int[]) null, (short[]) null, (byte[]) null);
								}
							} else if (mode == 11) {
								if (this.confirmArea != null && GameUtil.isOverlapMixed(x, y, this.confirmArea.x, this.confirmArea.y, this.confirmArea.width, this.confirmArea.height) || confirmed) {
									if (this.highlight) {
										if (actionType == 0) {
											// Mode 11 moves an item between bag and backpack. Each
											// direction first checks the capacity message for the
											// destination kind.
											String message = Item.fullMessage(Item.bag[this.bagCells[1].slot3].kind);
											if (message == null) {
												Item.addToBackpack(Item.bag[this.bagCells[1].slot3]);
												Item.removeEquip(this.bagCells[1].slot3);
											} else {
												this.startMessage(message);
											}

											this.buildIndexLists(true, false, false);
										}

										this.bagCells[1].setActive(true);
									} else {
										if (actionType == 0) {
											String message = Item.fullMessage(5);
											if (message == null) {
												Item.addToBag(Item.backpack[this.propList.slot3]);
												Item.removeBackpack(this.propList.slot3);
											} else {
												this.startMessage(message);
											}

											this.buildIndexLists(true, false, false);
										}

										this.propList.setActive(true);
									}

									this.setItemData((int[]) null, (short[]) null, (byte[]) null);
								} else if (this.cancelArea != null && GameUtil.isOverlapMixed(x, y, this.cancelArea.x, this.cancelArea.y, this.cancelArea.width, this.cancelArea.height)) {
									if (this.highlight) {
										this.bagCells[1].setActive(true);
									} else {
										this.propList.setActive(true);
									}

									this.setItemData((int[]) null, (short[]) null, (byte[]) null);
								}
							}
							break;
						}

						if (this.busy) {
							// stages 2-4 show a result message that closes after a short delay
							if (this.enhanceStage == 2 || this.enhanceStage == 3 || this.enhanceStage == 4) {
								if (messageTimer >= 5) {
									this.resetFlags();
									if (this.enhanceStage == 2) {
										--this.layout;
										this.propList.setActive(true);
									}
								}
								break;
							}

							if (this.cancelArea != null && GameUtil.isOverlapMixed(x, y, this.cancelArea.x, this.cancelArea.y, this.cancelArea.width, this.cancelArea.height) || GameUtil.isOverlapMixed(x, y, this.closeX - 3, this.closeY - 3, 31, 19)) {
								this.resetFlags();
								break;
							}

							if (this.confirmArea != null && GameUtil.isOverlapMixed(x, y, this.confirmArea.x, this.confirmArea.y, this.confirmArea.width, this.confirmArea.height) || GameUtil.isOverlapMixed(x, y, this.confirmX - 3, this.confirmY - 3, 31, 19)) {
								if (mode == 9) {
									// Enhancing stops at level 15. It needs getHealth() money and
									// getAttack() stones, checked against Item.money and
									// Item.totalGained.
									if (this.currentSlot.enhanceLevel >= 15) {
										this.startMessage("该装备已强化到满级");
										this.resetFlags();
									} else if (this.currentSlot.getHealth() > Item.money) {
										this.startMessage("金钱不足");
										this.resetFlags();
									} else if (this.currentSlot.getAttack() > Item.totalGained) {
										this.startMessage("强化石不足");
										this.resetFlags();
									} else {
										// Money and stones are both deducted before enhance()
										// runs, so a failed attempt (stage 4) still costs them.
										// messageTimer is then reset so the result message gets
										// its full display time.
										Item.addMoney(-this.currentSlot.getHealth());
										Item.addCurrency(-this.currentSlot.getAttack());
										if (this.currentSlot.enhance()) {
											this.enhanceStage = 3;
											this.buildIndexLists(false, false, false);
										} else {
											this.enhanceStage = 4;
										}

										messageTimer = 0;
									}
								} else if (mode == 10) {
									// Decomposing removes the backpack item and credits the random
									// gem count. It clears currentSlot and moves to stage 2, whose
									// message closes via the timer above.
									if (this.propList.slot3 != -1) {
										String message = Item.fullMessage(3);
										if (message == null) {
											this.gemCount = this.currentSlot.randomBonus();
											Item.addCurrency(this.gemCount);
											Item.removeBackpack(this.propList.slot3);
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
							this.bagCell.handleTouch(x, y);
							if (this.cancelArea != null && GameUtil.isOverlapMixed(x, y, this.cancelArea.x, this.cancelArea.y, this.cancelArea.width, this.cancelArea.height)) {
								--this.layout;
								this.bagCell.setActive(false);
								this.bagCell.stepCount = 0;
							}
							break;
						case 6:
							// Row 0 of the options tab adjusts volume in steps of 5, clamped to
							// 0..100. At 98, one step up gives 103, which is stored as 100.
							// hitBoxes[1] raises the volume and hitBoxes[0] lowers it.
							if (this.tabs[this.cursorCell.itemIndex].itemIndex == 0) {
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
							if (this.tabs[this.cursorCell.itemIndex].itemIndex == 1 && this.confirmArea != null && GameUtil.isOverlapMixed(x, y, this.confirmArea.x, this.confirmArea.y, this.confirmArea.width, this.confirmArea.height)) {
								// When the map screen has a script name, confirming closes the
								// menu and ends the hero's touch. Otherwise screen 1 is opened.
								if (GameScreen.mapScreen != null && GameScreen.mapScreen.scriptName != null) {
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
							if (this.highlight) {
								this.bagCells[1].handleTouch(x, y);
							} else {
								this.propList.handleTouch(x, y);
							}
							if (this.cancelArea != null && GameUtil.isOverlapMixed(x, y, this.cancelArea.x, this.cancelArea.y, this.cancelArea.width, this.cancelArea.height)) {
								--this.layout;
								if (this.highlight) {
									this.bagCells[1].release();
									this.moveItem(this.bagCells[1], this.bagCells[0]);
									break dispatch;
								}
								this.propList.release();
								this.moveItem(this.propList, this.tabs[2]);
								break dispatch;
							}
							// A pending click on the active list counts as confirm. The action
							// popup is built only when a row is actually selected (slot3 != -1).
							if (this.confirmArea != null && GameUtil.isOverlapMixed(x, y, this.confirmArea.x, this.confirmArea.y, this.confirmArea.width, this.confirmArea.height) || (this.highlight ? this.bagCells[1].pendingClick : this.propList.pendingClick)) {
								if (this.highlight) {
									if (this.bagCells[1].slot3 != -1) {
										this.bagCells[1].setActive(false);
										if (mode == 8) {
											this.setItemData(new int[]{8, 2}, new short[]{49, 49}, new byte[]{21, 21});
										} else if (mode == 11) {
											this.setItemData(new int[]{20, 2}, new short[]{49, 49}, new byte[]{21, 21});
										}
									}
								} else if (this.propList.slot3 != -1) {
									this.propList.setActive(false);
									if (mode == 8) {
										this.setItemData(new int[]{9, 2}, new short[]{49, 49}, new byte[]{21, 21});
									} else {
										this.setItemData(new int[]{19, 2}, new short[]{49, 49}, new byte[]{21, 21});
									}
								}
							}
							break dispatch;
						case 9:
						case 10:
							if (this.cancelArea != null && GameUtil.isOverlapMixed(x, y, this.cancelArea.x, this.cancelArea.y, this.cancelArea.width, this.cancelArea.height)) {
								--this.layout;
								this.currentSlot = null;
								this.propList.setActive(true);
								break dispatch;
							}
							if (this.confirmArea != null && GameUtil.isOverlapMixed(x, y, this.confirmArea.x, this.confirmArea.y, this.confirmArea.width, this.confirmArea.height)) {
								// busy routes later touches to the confirm block above. Stage 1
								// marks an enhance request and stage 0 a decompose request.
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

						// Modes without an early exit fall through to here, where the tab list for
						// the current cursor handles the touch.
						if (this.tabs[this.cursorCell.itemIndex] != null) {
							boolean handled = this.tabs[this.cursorCell.itemIndex].handleTouch(x, y);
							// A click on a list row acts at once for modes 1 and 7. pendingClick
							// is cleared so the same click is not handled again.
							if (this.tabs[this.cursorCell.itemIndex].pendingClick) {
								if (mode == 1) {
									this.tabs[1].setActive(false);
									this.setItemData(new int[]{11, 10, 2}, new short[]{49, 49, 49}, new byte[]{21, 21, 21});
									this.tabs[this.cursorCell.itemIndex].pendingClick = false;
									break;
								}

								if (mode == 7) {
									this.moveItem(this.tabs[this.cursorCell.itemIndex], this.backButton);
									++this.layout;
									this.tabs[this.cursorCell.itemIndex].pendingClick = false;
									break;
								}
							}

							if (!handled) {
								if (this.cancelArea != null && GameUtil.isOverlapMixed(x, y, this.cancelArea.x, this.cancelArea.y, this.cancelArea.width, this.cancelArea.height)) {
									// A suppressed list swallows one cancel tap and clears the
									// flag, instead of closing.
									if (!this.tabs[this.cursorCell.itemIndex].suppressed) {
										--this.layout;
										this.tabs[this.cursorCell.itemIndex].release();
										this.moveItem(this.tabs[this.cursorCell.itemIndex], this.cursorCell);
									} else {
										this.tabs[this.cursorCell.itemIndex].suppressed = false;
									}
								} else if (this.confirmArea != null && GameUtil.isOverlapMixed(x, y, this.confirmArea.x, this.confirmArea.y, this.confirmArea.width, this.confirmArea.height)) {
									switch (mode) {
									case 1:
										this.tabs[1].setActive(false);
										this.setItemData(new int[]{11, 10, 2}, new short[]{49, 49, 49}, new byte[]{21, 21, 21});
										break;
									case 2:
										this.moveItem(this.tabs[this.cursorCell.itemIndex], this.propList);
										++this.layout;
										break;
									case 3:
										// Rows 0 and 1 open their learn cell. Row 2 asks for
										// confirmation first, and that dialog is handled in the
										// layout 1 dialog branch under mode 3.
										if (this.tabs[this.cursorCell.itemIndex].itemIndex < 2) {
											this.moveItem(this.tabs[this.cursorCell.itemIndex], this.learnCells[this.tabs[this.cursorCell.itemIndex].itemIndex]);
											++this.layout;
										} else if (this.tabs[this.cursorCell.itemIndex].itemIndex == 2) {
											GameScreen.showDialogText("需消耗" + this.player.level * 100 + "金钱");
										}
										break;
									case 4:
										// Row 2 asks whether to drop the side mission, but only if
										// one exists. Every other row opens the selection list.
										if (this.tabs[this.cursorCell.itemIndex].itemIndex != 2) {
											this.moveItem(this.tabs[this.cursorCell.itemIndex], this.selectList);
											++this.layout;
										} else if (this.tabs[this.cursorCell.itemIndex].itemIndex == 2) {
											if (this.bottomPanel != null) {
												GameScreen.showDialogText("是否放弃该支线任务");
											} else {
												this.startMessage("目前无支线任务");
											}
										}
										break;
									case 7:
										this.moveItem(this.tabs[this.cursorCell.itemIndex], this.backButton);
										++this.layout;
										break;
									default:
										break;
									}
								}

								switch (mode) {
								case 2:
									if (this.propList.handleTouch(x, y)) {
										this.moveItem(this.tabs[this.cursorCell.itemIndex], this.propList);
										++this.layout;
									}
									break;
								case 3:
									if (this.tabs[this.cursorCell.itemIndex].itemIndex < 2 && this.learnCells[this.tabs[this.cursorCell.itemIndex].itemIndex].handleTouch(x, y)) {
										this.moveItem(this.tabs[this.cursorCell.itemIndex], this.learnCells[this.tabs[this.cursorCell.itemIndex].itemIndex]);
										++this.layout;
									}
									break;
								case 4:
									if (this.tabs[this.cursorCell.itemIndex].itemIndex != 2 && this.selectList.handleTouch(x, y)) {
										this.moveItem(this.tabs[this.cursorCell.itemIndex], this.selectList);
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
						if (GameScreen.dialogActive) {
							if (mode == 2) {
								if (this.confirmArea != null && GameUtil.isOverlapMixed(x, y, this.confirmArea.x, this.confirmArea.y, this.confirmArea.width, this.confirmArea.height) || GameScreen.dialogChoice == 1) {
									GameScreen.clearDialog(false);
									this.initScript(15, mode, 2);
									this.propList.setActive(true);
								} else if (this.cancelArea != null && GameUtil.isOverlapMixed(x, y, this.cancelArea.x, this.cancelArea.y, this.cancelArea.width, this.cancelArea.height) || GameScreen.dialogChoice == 2 || GameScreen.dialogButtons != null && GameUtil.isOverlapMixed(x, y, GameScreen.dialogButtons[1].x, GameScreen.dialogButtons[1].y, GameScreen.dialogButtons[1].width, GameScreen.dialogButtons[1].height)) {
									GameScreen.clearDialog(false);
									this.propList.setActive(true);
									idle = true;
								}
							}
							break;
						}
						if (active2) {
							this.selectHotspot(x, y);
							if (mode == 2 && (this.confirmArea != null && GameUtil.isOverlapMixed(x, y, this.confirmArea.x, this.confirmArea.y, this.confirmArea.width, this.confirmArea.height) || confirmed)) {
								if (actionType == 0 && this.tabs[this.cursorCell.itemIndex].itemIndex == 0) {
									// Using an item requires the hero's level to be at least the
									// item's rarity. On success one item moves from the prop count
									// to the equip count.
									if (this.player.level < Item.backpack[this.propList.slot3].rarity) {
										this.startMessage("等级不足");
									} else {
										Item.hasLoaded = true;
										String message = Item.fullMessage(1);
										if (message == null) {
											Item.backpack[this.propList.slot3].initRandom();
											--Item.propCount;
											++Item.equipCount;
											this.numberFont = Item.backpack[this.propList.slot3];
											this.startMessage(null);
											// Element 4 items also apply a status using their
											// tier.
											if (this.numberFont.element == 4) {
												this.setStatus(6, this.numberFont.tier);
											}

											this.buildIndexLists(true, false, false);
										} else {
											this.startMessage(message);
										}
									}
								}

								this.propList.setActive(true);
								this.setItemData((int[]) null, (short[]) null, (byte[]) null);
							}
							break;
						}
						switch (mode) {
						case 1:
							this.equipCell.handleTouch(x, y);
							if (this.cancelArea != null && GameUtil.isOverlapMixed(x, y, this.cancelArea.x, this.cancelArea.y, this.cancelArea.width, this.cancelArea.height)) {
								--this.layout;
								this.equipCell.release();
								this.focusIndex = -2;
								this.moveItem(this.equipCell, this.tabs[1]);
								// Leaving the picker starts selections2 from an empty array.
								this.selections2 = new int[10];
							} else if (this.confirmArea != null && GameUtil.isOverlapMixed(x, y, this.confirmArea.x, this.confirmArea.y, this.confirmArea.width, this.confirmArea.height) || this.equipCell.pendingClick) {
								this.equipCell.pendingClick = false;
								if (this.equipCell.slot3 == -1) {
									this.startMessage("无可用装备");
								} else {
									// The backpack slot index is passed along with the item, so
									// equipItem can take the item out of that slot.
									Item.equipItem(this.player, this.tabs[1].slot3, Item.backpack[this.equipCell.slot3], this.equipCell.slot3);
									this.focusIndex = -2;
								}
							}
							break;
						case 2:
							this.propList.handleTouch(x, y);
							if (this.cancelArea != null && GameUtil.isOverlapMixed(x, y, this.cancelArea.x, this.cancelArea.y, this.cancelArea.width, this.cancelArea.height)) {
								--this.layout;
								this.propList.release();
								this.moveItem(this.propList, this.tabs[this.cursorCell.itemIndex]);
							} else if (this.confirmArea != null && GameUtil.isOverlapMixed(x, y, this.confirmArea.x, this.confirmArea.y, this.confirmArea.width, this.confirmArea.height) || this.propList.pendingClick) {
								this.propList.pendingClick = false;
								if (this.tabs[this.cursorCell.itemIndex].itemIndex == 0 && this.propList.slot3 != -1) {
									this.propList.setActive(false);
									this.setItemData(new int[]{0, 2}, new short[]{49, 49}, new byte[]{21, 21});
								}
							}
							break;
						case 3:
							this.learnCells[this.tabs[this.cursorCell.itemIndex].itemIndex].handleTouch(x, y);
							if (this.cancelArea != null && GameUtil.isOverlapMixed(x, y, this.cancelArea.x, this.cancelArea.y, this.cancelArea.width, this.cancelArea.height)) {
								--this.layout;
								this.learnCells[this.tabs[this.cursorCell.itemIndex].itemIndex].release();
								this.moveItem(this.learnCells[this.tabs[this.cursorCell.itemIndex].itemIndex], this.tabs[this.cursorCell.itemIndex]);
							} else if (this.confirmArea != null && GameUtil.isOverlapMixed(x, y, this.confirmArea.x, this.confirmArea.y, this.confirmArea.width, this.confirmArea.height) || this.learnCells[this.tabs[this.cursorCell.itemIndex].itemIndex].pendingClick) {
								if (this.tabs[this.cursorCell.itemIndex].itemIndex == 0) {
									++this.layout;
									this.setPanelState(false);
									this.leftLabels = this.buildDescription((SkillInfo) this.learnCells[0].payload, ((SkillInfo) this.learnCells[0].payload).rarity);
									// The preview starts with one extra level when experience is
									// available and the skill is below its cap (chance).
									if (Hero.expTotal > 0 && ((SkillInfo) this.learnCells[0].payload).rarity < ((SkillInfo) this.learnCells[0].payload).chance) {
										this.bonus = 1;
									}

									this.rightLabels = this.buildDescription((SkillInfo) this.learnCells[0].payload, ((SkillInfo) this.learnCells[0].payload).rarity + this.bonus);
								} else if (this.tabs[this.cursorCell.itemIndex].itemIndex == 1) {
									++this.layout;
									this.moveItem(this.learnCells[this.tabs[this.cursorCell.itemIndex].itemIndex], this.learnCells[this.tabs[this.cursorCell.itemIndex].itemIndex].itemIndex > 4 ? this.bindLists[1] : this.bindLists[0]);
								}
							}
							break;
						case 4:
							this.selectList.handleTouch(x, y);
							if (this.cancelArea != null && GameUtil.isOverlapMixed(x, y, this.cancelArea.x, this.cancelArea.y, this.cancelArea.width, this.cancelArea.height)) {
								--this.layout;
								this.selectList.release();
								this.moveItem(this.selectList, this.tabs[this.cursorCell.itemIndex]);
							}
							break;
						case 7:
							if (this.cancelArea != null && GameUtil.isOverlapMixed(x, y, this.cancelArea.x, this.cancelArea.y, this.cancelArea.width, this.cancelArea.height)) {
								--this.layout;
								this.backButton.release();
								this.moveItem(this.backButton, this.tabs[this.cursorCell.itemIndex]);
							}
							break;
						default:
							break;
						}
						break;
					case 3:
						switch (mode) {
						case 3:
							if (this.tabs[this.cursorCell.itemIndex].itemIndex == 0) {
								if (GameUtil.isOverlapMixed(x, y, 213, 65, 15, 15)) {
									// Each plus tap needs one more experience point and must keep
									// rarity + bonus below chance. With rarity 2, chance 5 and
									// expTotal 4, bonus can reach 2, since rarity + bonus must
									// stay below 5.
									if (Hero.expTotal - this.bonus > 0) {
										byte currentLevel = ((SkillInfo) this.learnCells[0].payload).rarity;
										if (this.bonus + currentLevel < ((SkillInfo) this.learnCells[0].payload).chance) {
											++this.bonus;
											this.rightLabels = this.buildDescription((SkillInfo) this.learnCells[0].payload, ((SkillInfo) this.learnCells[0].payload).rarity + this.bonus);
										}
									}
								} else if (GameUtil.isOverlapMixed(x, y, 177, 65, 15, 15)) {
									if (this.bonus > 0) {
										--this.bonus;
										this.rightLabels = this.buildDescription((SkillInfo) this.learnCells[0].payload, ((SkillInfo) this.learnCells[0].payload).rarity + this.bonus);
									}
								} else if (this.cancelArea != null && GameUtil.isOverlapMixed(x, y, this.cancelArea.x, this.cancelArea.y, this.cancelArea.width, this.cancelArea.height) || GameUtil.isOverlapMixed(x, y, 200, 161, 30, 20)) {
									--this.layout;
									this.setPanelState(true);
								} else if (this.confirmArea != null && GameUtil.isOverlapMixed(x, y, this.confirmArea.x, this.confirmArea.y, this.confirmArea.width, this.confirmArea.height) || GameUtil.isOverlapMixed(x, y, 87, 161, 30, 20)) {
									if (this.player.level < ((SkillInfo) this.learnCells[0].payload).startLevel) {
										this.startMessage("等级不足无法学习");
									} else {
										((SkillInfo) this.learnCells[0].payload).rarity += this.bonus;
										Hero.expTotal -= this.bonus;
										if (((SkillInfo) this.learnCells[0].payload).trigger == 3) {
											new SkillEffect(null, this.player).configure((SkillInfo) this.learnCells[0].payload);
										} else {
											Settings.learnSkill((SkillInfo) this.learnCells[0].payload);
										}
									}

									this.setPanelState(true);
									--this.layout;
								}
							} else if (this.tabs[this.cursorCell.itemIndex].itemIndex == 1) {
								ListWidget target;
								// Learn cell rows above 4 bind into the second list, rows 0..4
								// into the first.
								if (this.learnCells[this.tabs[this.cursorCell.itemIndex].itemIndex].itemIndex > 4) {
									target = this.bindLists[1];
								} else {
									target = this.bindLists[0];
								}

								target.handleTouch(x, y);
								if (this.cancelArea != null && GameUtil.isOverlapMixed(x, y, this.cancelArea.x, this.cancelArea.y, this.cancelArea.width, this.cancelArea.height)) {
									--this.layout;
									target.release();
									this.moveItem(target, this.learnCells[this.tabs[this.cursorCell.itemIndex].itemIndex]);
								} else if (this.confirmArea != null && GameUtil.isOverlapMixed(x, y, this.confirmArea.x, this.confirmArea.y, this.confirmArea.width, this.confirmArea.height) && target.slot3 != -1) {
									// Binding only happens once a target row is selected.
									Settings.bindSkill(this.learnCells[this.tabs[this.cursorCell.itemIndex].itemIndex].itemIndex, target.slot3);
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
				// While a cue is shown, a touch only advances it.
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
}
