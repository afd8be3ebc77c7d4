/*
 * Lays out cells in rows and columns, draws each cell in the style its kind calls for once per
 * frame, and moves a cursor in response to pointer clicks and key presses. The owning menu calls
 * drawList each frame and handleClick or handleKeyInput between frames. The input methods only
 * change cursor, firstVisible, pageOffset and the animation counters, and drawList reads them back
 * to place cells, grow the cursor cell and build hit rectangles. Cell content comes from the
 * labels vector, read at pageOffset plus the cell index, so the vector must be long enough for
 * every page. Moving the visible window clears itemAreas, so the next drawList rebuilds the hit
 * rectangles at the new positions.
 */
package game.battle;

import app.item.Item;
import app.item.Rect2;
import app.item.SkillInfo;
import com.basic.ConfigData;
import com.basic.Flags;
import com.basic.GameScreen;
import com.basic.GameUtil;
import com.basic.SpriteCache;

import java.util.Vector;

/**
 * kind selects the drawing case in drawList and also some input rules; for example, in kind 12 the
 * cursor never rests on cell 1. cursor is an index among the itemCount cells of the current page,
 * and the label shown there is labels[pageOffset + cursor].
 */
final class ScrollGrid {

	private byte kind;
	private short left;
	private short top;
	/**
	 * Added to left to get the x of column 0; it starts at 0 and nothing here changes it.
	 */
	private short xOffset;
	private byte columns;
	private short cellWidth;
	private short cellHeight;
	private short colGap;
	private short rowGap;
	/**
	 * Number of cells drawn per page, and the upper bound for cursor moves.
	 */
	byte itemCount;
	byte cursor;
	private GameMenu canvas;
	private boolean ready;
	private boolean paused;
	int frameColor;
	int highlightColor;
	short barX;
	short barY;
	short barWidth;
	short barHeight;
	/**
	 * Height the cursor cell grows to in the expanding kinds, and the cap at which the grow
	 * animation ends.
	 */
	short scrollLimit;
	/**
	 * Current grown height of the cursor cell, between cellHeight and scrollLimit while animating.
	 */
	private short scrollOffset;
	/**
	 * Frames since the grow animation restarted; its square drives the growth.
	 */
	private short scrollTicks;
	int scrollDelta;
	int dragSteps;
	/**
	 * Rows in the scrolling window; -1 means every cell is drawn and the window never moves.
	 */
	byte visibleRows;
	/**
	 * Index of the first drawn cell; it changes only in steps of columns, so starting from 0 it
	 * stays at a row start.
	 */
	private byte firstVisible;
	/**
	 * Slot number parsed from the cursor cell's label in kinds 12 to 14, or -1 when that label is
	 * blank.
	 */
	int selection;
	private String lastText;
	/**
	 * When false, key input is ignored and the cursor gets no frame.
	 */
	boolean active;
	boolean focused;
	private boolean locked;
	boolean frozen;
	/**
	 * Set when a click hits the cell already under the cursor, and cleared when a click moves the
	 * cursor.
	 */
	boolean reselected;
	/**
	 * Counts the frames the cursor cell has been drawn while focused; the popup opens after 10.
	 */
	int hoverTicks;
	/**
	 * Object the popup describes: an Item, a SkillInfo or a String.
	 */
	Object hoverTarget;
	/**
	 * Popup growth from 0 to 3, in thirds of its full size.
	 */
	private int tipLevel;
	/**
	 * True while the cursor cell grows; vertical moves and cell clicks set it.
	 */
	boolean scrolling;
	/**
	 * Hit rectangles indexed by cell. drawList fills empty entries, and each entry's type holds
	 * the cell index, which handleClick copies into cursor.
	 */
	Rect2[] itemAreas;
	/**
	 * Created on the first windowed draw; type 0 moves up, type 1 moves down.
	 */
	private Rect2[] scrollButtons;
	/**
	 * Created once totalCount is nonzero; type 0 pages back, type 1 pages forward.
	 */
	private Rect2[] pageButtons;
	Vector labels;
	/**
	 * Total number of labels when paging; 0 turns paging off, and left and right then wrap around
	 * instead.
	 */
	byte totalCount;
	/**
	 * Index of the label shown in cell 0, kept within 0 to totalCount minus itemCount.
	 */
	private byte pageOffset;
	/**
	 * Set to 1 after a cursor move; drawFrame then draws a thinner border for one frame and clears
	 * it, giving a short pulse.
	 */
	private byte dirty;
	/**
	 * Frame counter that makes the page arrows jiggle by 0 to 2 px.
	 */
	private int wheelTicks;

	/**
	 * Stores the layout narrowed to short and byte, so a coordinate or size above 32767, or a
	 * column count above 127, wraps. Each step right adds width plus colSpacing, and each row down
	 * adds height plus rowSpacing. The grid starts with no window, no paging, cursor 0 and an
	 * empty labels vector, and itemCount starts at 0, so nothing is drawn until it is set.
	 */
	public ScrollGrid(GameMenu menu, byte kind, int cols, int left, int top,
			int width, int height, int colSpacing, int rowSpacing) {
		this.canvas = menu;
		this.rowGap = 1;
		this.colGap = 1;
		this.ready = false;
		this.paused = false;
		this.frameColor = 4408383;
		this.highlightColor = 7697781;
		this.scrollDelta = 0;
		this.dragSteps = 0;
		this.visibleRows = -1;
		this.firstVisible = 0;
		this.lastText = null;
		this.scrolling = false;
		this.totalCount = 0;
		this.pageOffset = 0;
		this.selection = -1;
		this.active = true;
		this.focused = true;
		this.locked = false;
		this.labels = null;
		this.dirty = 0;
		this.frozen = false;
		this.kind = kind;
		this.left = (short) left;
		this.top = (short) top;
		this.columns = (byte) cols;
		this.cellHeight = (short) height;
		this.cellWidth = (short) width;
		this.colGap = (short) colSpacing;
		this.rowGap = (short) rowSpacing;
		this.firstVisible = 0;
		this.pageOffset = 0;
		this.cursor = 0;
		this.itemCount = 0;
		this.labels = new Vector();
		this.xOffset = 0;
		this.hoverTicks = 0;
		this.hoverTarget = null;
		this.tipLevel = 0;
	}

	/**
	 * Draws the cursor highlight around the cell at x, y. The color is white unless the grid is
	 * focused and not locked. The border is 2 px thick, or 1 px for one call after a cursor move;
	 * that call also clears dirty, so a second draw in the same frame gets 2 px.
	 */
	private void drawFrame(int x, int y, int w, int h) {
		int color = 0xffffff;
		if (focused && !locked) {
			// The focused frame color cycles through this 10-entry palette, indexed by
			// GameMenu.messageTimer modulo its length.
			color = new int[] { 0xfffd05, 0xffed05, 0xffcd05, 0xffbd05, 0xffad05,
					0xff9d05, 0xffad05, 0xffbd05, 0xffcd05, 0xffed05 }[GameMenu
					.messageTimer
					% new int[] { 0xfffd05, 0xffed05, 0xffcd05, 0xffbd05, 0xffad05,
							0xff9d05, 0xffad05, 0xffbd05, 0xffcd05, 0xffed05 }.length];
		}
		int thickness;
		if (dirty == 0) {
			thickness = 2;
		} else {
			dirty = 0;
			thickness = 1;
		}
		// These kinds first draw a fixed outer panel placed relative to the menu panel, then a
		// cell border cellHeight plus 12 tall, and ignore w and h. For kind 15 the outer panel is
		// 148 tall for cursor 0 or 2, 164 for cursor 1, and missing for any other cursor.
		if (kind == 10 || kind == 15 || kind == 18 || kind == 23 || kind == 24) {
			if (kind == 10) {
				GameMenu.drawBorderedPanel(canvas.panelX + 14, canvas.panelY + 56, 174,
						144, color, color, (byte) 4);
			} else if (kind == 15) {
				if (cursor == 0 || cursor == 2) {
					GameMenu.drawBorderedPanel(canvas.panelX + 15, canvas.panelY + 56,
							GameMenu.panelWidth - 30, 148, color, color, (byte) 4);
				} else if (cursor == 1) {
					GameMenu.drawBorderedPanel(canvas.panelX + 15, canvas.panelY + 56,
							GameMenu.panelWidth - 30, 164, color, color, (byte) 4);
				}
			} else if (kind == 18) {
				GameMenu.drawBorderedPanel(canvas.panelX + 15, canvas.panelY + 55,
						GameMenu.panelWidth - 30, 164, color, color, (byte) 4);
			} else if (kind == 23) {
				GameMenu.drawBorderedPanel(canvas.panelX + 15, canvas.panelY + 134,
						GameMenu.panelWidth - 27, 72, color, color, (byte) 4);
			} else if (kind == 24) {
				GameMenu.drawBorderedPanel(canvas.panelX + 15, canvas.panelY + 156,
						GameMenu.panelWidth - 27, 49, color, color, (byte) 4);
			}
			GameMenu.drawBorderedPanel(x - thickness, y - thickness, cellWidth + thickness
					+ thickness, cellHeight + 12, color, color, (byte) 4);
		} else {
			// Other kinds outline w by h, grown by thickness on every side; with thickness 2, a
			// 30x20 cell at x, y gets a border at x-2, y-2 that is 34x24.
			GameMenu.drawRectBorder(x - thickness, y - thickness, w + thickness
					+ thickness, h + thickness + thickness, color);
		}
		// A focused frame records its lower-right corner, inset 5 px, in GameMenu.clickPos.
		if (focused) {
			GameMenu.clickPos[0] = x + w - 5;
			GameMenu.clickPos[1] = y + h - 5;
		}
	}

	public final void deactivate() {
		this.active = false;
	}

	public final void setFocused(boolean focused) {
		this.focused = focused;
	}

	/**
	 * Restarts the grow counter and collapses the popup; scrolling is left as it is, so an
	 * animation in progress starts again from tick 0.
	 */
	static void activate(ScrollGrid grid) {
		grid.scrollTicks = 0;
		grid.tipLevel = 0;
	}

	/**
	 * Hit-tests a pointer position against the cell areas, then the scroll buttons, then the page
	 * buttons, and returns true if any of them was hit. The hover counters reset on every call, so
	 * any click closes the popup. Hits on cells and scroll buttons return at once; hits on page
	 * buttons keep the loop going and are reported at the end.
	 */
	@SuppressWarnings("unused")
	final boolean handleClick(float clickX, float clickY) {
		boolean handled = false;
		hoverTicks = 0;
		tipLevel = 0;
		if (itemAreas != null) {
			// Only cells from firstVisible on are tested, and an entry stays null until drawList
			// has placed it.
			for (int i = firstVisible; i < itemCount; i++) {
				if (itemAreas[i] != null
						&& GameUtil.isOverlapMixed(clickX, clickY,
								itemAreas[i].x, itemAreas[i].y,
								itemAreas[i].width, itemAreas[i].height)) {
					// The area's type is the cell index stored when drawList built it, so a match
					// with cursor means a repeat click.
					if (cursor == itemAreas[i].type) {
						reselected = true;
						return true;
					}
					dirty = 1;
					// In kind 12 cell 1 is never selectable, matching the key handlers that step
					// over it.
					if (kind == 12 && itemAreas[i].type == 1) {
						return true;
					}
					cursor = (byte) itemAreas[i].type;
					GameMenu.needsRefresh = true;
					// scrollTicks is not reset here, so if an animation is still running, the
					// newly chosen cell starts partly grown.
					scrolling = true;
					reselected = false;
					return true;
				}
			}
		}
		if (scrollButtons != null) {
			for (int i = 0; i < scrollButtons.length; i++) {
				if (GameUtil.isOverlapMixed(clickX, clickY,
						scrollButtons[i].x, scrollButtons[i].y,
						scrollButtons[i].width, scrollButtons[i].height)) {
					if (scrollButtons[i].type == 0) {
						// Works like the up key: when the cursor is in the window's top row and
						// the window is not at 0, the window moves up a row and the stale areas
						// are cleared.
						if (cursor - columns >= 0) {
							scrolling = true;
							scrollTicks = 0;
							if (visibleRows != -1
									&& cursor / columns == firstVisible / columns) {
								if (firstVisible > 0) {
									firstVisible -= columns;
									if (itemAreas != null) {
										for (int z = 0; z < itemAreas.length; z++) {
											itemAreas[z] = null;
										}
									}
								}
							}
							cursor -= columns;
							dirty = 1;
							// In kind 12, landing on cell 1 moves the cursor on to 0.
							if (kind == 12 && cursor == 1) {
								cursor = 0;
							}
						}
					} else if (scrollButtons[i].type == 1) {
						if (cursor + columns < itemCount) {
							scrolling = true;
							scrollTicks = 0;
							// The window moves down when the cursor is in the bottom visible row.
							// With 2 columns, firstVisible 0 and visibleRows 3, cursor 4 or 5 is
							// in row 2 (0 + 3 - 1), so firstVisible becomes 2.
							if (visibleRows != -1
									&& cursor / columns == firstVisible
											/ columns + visibleRows - 1) {
								if (firstVisible < itemCount) {
									firstVisible += columns;
									if (itemAreas != null) {
										for (int z = 0; z < itemAreas.length; z++) {
											itemAreas[z] = null;
										}
									}
								}
							}
							cursor += columns;
							dirty = 1;
						}
					}
					return true;
				}
			}
		}
		if (pageButtons != null) {
			for (int i = 0; i < pageButtons.length; i++) {
				if (GameUtil.isOverlapMixed(clickX, clickY,
						pageButtons[i].x, pageButtons[i].y,
						pageButtons[i].width, pageButtons[i].height)) {
					handled = true;
					if (pageButtons[i].type == 0) {
						if (pageOffset > 0) {
							pageOffset--;
						}
					} else if (pageButtons[i].type == 1) {
						// For example, 12 labels with 8 cells allow offsets 0 to 4.
						if (pageOffset < totalCount - itemCount) {
							pageOffset++;
						}
					}
				}
			}
		}
		return handled;
	}

	/**
	 * Blanks every label but keeps the vector's size, so drawList's lookups still succeed. In
	 * kinds 12 to 14, a blank label draws an empty cell and sets selection to -1 when it is under
	 * the cursor.
	 */
	public final void clearLabels() {
		for (int i = 0; i < labels.size(); i++) {
			labels.setElementAt("", i);
		}
	}

	/**
	 * Draws the cells from firstVisible on, then the hover popup for the cursor cell. On the way
	 * it advances the grow animation, clamps pageOffset, creates the page and scroll buttons on
	 * first use, and fills empty itemAreas entries, so handleClick only sees cells that have been
	 * drawn. cursorShiftX and yOffset carry a shift from the cursor cell to the cells drawn after
	 * it.
	 */
	@SuppressWarnings("unused")
	final void drawList() {
		int cursorShiftX = 0;
		int yOffset = 0;
		int startX = left + xOffset;
		int drawX;
		// Growth follows ticks squared, floored at cellHeight. With cellHeight 20 and scrollLimit
		// 60, ticks 1 to 4 give 20, then 25, 36 and 49, and tick 8 gives 64, which is clamped to
		// 60 and ends the animation.
		if (scrolling) {
			scrollTicks++;
			scrollOffset = (short) Math.min(scrollLimit,
					Math.max(cellHeight, scrollTicks * scrollTicks));
			if (scrollOffset >= scrollLimit) {
				scrolling = false;
				scrollTicks = 0;
			}
		}
		int idx = firstVisible;
		int prev = 0;
		for (; idx < itemCount; idx++) {
			// A cell left through continue still ends the loop when it was the last one.
			if (prev != 0) {
				break;
			}
			// prev marks the last cell of the window, index firstVisible + visibleRows*columns -
			// 1, so the loop stops after drawing it; for example, firstVisible 2 with 3 rows of 2
			// stops at cell 7.
			if (visibleRows > 0
					&& idx >= firstVisible + visibleRows * columns - 1) {
				prev = 1;
			}
			// For example, totalCount 12, itemCount 8 and pageOffset 6 are clamped to 4, so
			// labels[pageOffset+idx] stays inside the vector.
			if (totalCount != 0 && pageOffset + itemCount > totalCount) {
				pageOffset = (byte) (totalCount - itemCount);
			}
			if (totalCount != 0 && pageButtons == null) {
				pageButtons = new Rect2[2];
				// The back button sits 16 px left of the first cell, and the forward button sits
				// just past itemCount cells laid out in one row.
				pageButtons[0] = new Rect2(startX - 16, top, 16, 16, 0);
				pageButtons[1] = new Rect2((colGap + cellWidth) * itemCount
						+ startX, top, 16, 16, 1);
			}
			String text = labels.elementAt(pageOffset + idx).toString();
			int rowY = idx / columns * (rowGap + cellHeight);
			int colX = idx % columns * (colGap + cellWidth);
			// With a window, positions count from firstVisible, so its first row is drawn at top;
			// with 2 columns and firstVisible 4, cell 7 lands in row 1, column 1.
			if (firstVisible != 0) {
				rowY = (idx - firstVisible) / columns * (rowGap + cellHeight);
				colX = (idx - firstVisible) % columns * (colGap + cellWidth);
			}

			// In kind 17, cell 5 is drawn where cell 7 would go.
			if (kind == 17 && idx == 5) {
				rowY = 7 / columns * (rowGap + cellHeight);
				colX = 7 % columns * (colGap + cellWidth);
			}

			// The scroll bar and its arrow sprites are drawn once per frame, along with the first
			// visible cell.
			if (idx == firstVisible && visibleRows > 0) {
				if (scrollButtons == null) {
					scrollButtons = new Rect2[2];
					scrollButtons[0] = new Rect2(barX + barWidth - 20, barY,
							20, 20, 0);
					scrollButtons[1] = new Rect2(barX + barWidth - 20, barY
							+ barHeight - 20, 20, 20, 1);
				}
				SpriteCache.drawFrame(38, barX + barWidth - 15, barY, 0, 0,
						2000);
				SpriteCache.drawFrame(37, barX + barWidth - 15, barY + barHeight
						- 8, 0, 0, 2000);
				SpriteCache.addPrimitive(barX, barY, barWidth, barHeight, true, 0,
						5914657, 2000);
				// Thumb height is the bar height per row, kept in thousandths. With barHeight 102
				// and 10 cells in 2 columns, 100*1000/5 = 20000 gives a 20 px thumb; cursor 6 is
				// in row 3, so the thumb starts 60 px down.
				int stepHeight = (barHeight - 2) * 1000 / (itemCount / columns);
				int thumbTop = cursor / columns * stepHeight / 1000;
				SpriteCache.addPrimitive(barX + 1, thumbTop + (barY + 1),
						barWidth - 2, stepHeight / 1000, true, 0, 16777215,
						2000);
			}

			// Kinds 11, 19, 22 and 25 get no frame here. Kinds 6 and 20 frame the cursor at its
			// grown height, and otherwise a frozen grid shows no frame.
			if (idx == cursor && active && kind != 11 && kind != 19 && kind != 22 && kind != 25) {
				if (kind == 6 || kind == 20) {
					drawFrame(startX + colX, top + rowY, cellWidth, scrollOffset);
				} else if (!frozen) {
					drawFrame(startX + colX, top + rowY, cellWidth, cellHeight);
				}
			}

			drawX = startX + colX;
			int drawY = top + rowY;
			// The rectangle's type records the cell index, which handleClick later copies into
			// cursor.
			if (itemAreas != null && itemAreas[idx] == null) {
				itemAreas[idx] = new Rect2(drawX, drawY, cellWidth, cellHeight, idx);
			}
			int y;
			switch (kind) {
			case 5:
				GameMenu.drawBorderedPanel(drawX, drawY, cellWidth, cellHeight,
						active ? 13600053 : 9461029, active ? 13600053
								: 9461029, (byte) 2);
				break;
			case 6:
				// Kind 6 stops once idx reaches firstVisible + visibleRows.
				if (idx >= firstVisible + visibleRows) {
					prev = 1;
					break;
				}
				y = 0;
				// The label is a row index into GameMenu.labels. Column 0 is the title and column
				// 1 the description, and a 1 in column 5 marks the entry complete; otherwise the
				// cursor cell shows the value from column 4.
				int index = Integer.parseInt(text);
				if (idx == cursor && focused) {
					itemAreas[idx].y = drawY;
					GameMenu.drawBorderedPanel(drawX, drawY, cellWidth, scrollOffset,
							16759363, 16759363, (byte) 2);
					SpriteCache.enableClip(drawX, drawY, cellWidth, scrollOffset);
					GameUtil.drawText(GameMenu.labels[index][1], drawX + 5, GameScreen.fontLineHeight + drawY + 5,
							cellWidth - 5, GameScreen.fontLineHeight * 2 + 10, 0, 5584662);
					if (Integer.parseInt(GameMenu.labels[index][5]) == 1) {
						GameMenu.drawTextShadow(GameMenu.labels[index][0], drawX
								+ (cellWidth >> 1), drawY + 2, 5584662,
								16398336, 2, 2000);
						SpriteCache.addText("完成", drawX + (cellWidth >> 1),
								GameScreen.fontLineHeight * 3 + drawY + 10, 2, 16398336,
								2000);
					} else {
						GameMenu.drawTextShadow(GameMenu.labels[index][0], drawX
								+ (cellWidth >> 1), drawY + 2, 5584662,
								16768957, 2, 2000);
						SpriteCache.addText("奖励成就点:" + GameMenu.labels[index][4],
								drawX + (cellWidth >> 1), GameScreen.fontLineHeight * 3
										+ drawY + 10, 2, 16777215, 2000);
					}
					SpriteCache.disableClip();
					// Cells drawn later move down by the growth, for example 40 px for cellHeight
					// 20 and scrollOffset 60.
					yOffset = scrollOffset - cellHeight;
					break;
				}
				// Cells off the cursor move their hit area by the same shift, so clicks match
				// where they are drawn.
				itemAreas[idx].y = drawY + yOffset;
				GameMenu.drawPlainPanel(drawX, drawY + yOffset, cellWidth, cellHeight);
				y = 8417375;
				if (Integer.parseInt(GameMenu.labels[index][5]) == 1) {
					y = 16398336;
				}
				GameMenu.drawTextShadow(GameMenu.labels[index][0], drawX
						+ (cellWidth >> 1), drawY + 2 + yOffset, 5584662, y, 2,
						2000);
				break;
			case 21:
				// Kind 21 draws help titles from GameMenu.helpTexts, using the row named by the
				// label, and stops at firstVisible + visibleRows; its cursor cell does not grow.
				if (idx < firstVisible + visibleRows) {
					if (idx == cursor && focused) {
						GameMenu.drawBorderedPanel(drawX, drawY + yOffset, cellWidth,
								cellHeight, 16759363, 16759363, (byte) 2);
						GameMenu.drawTextShadow(GameMenu.helpTexts[Integer.parseInt(text)][0], drawX
								+ (cellWidth >> 1), drawY + 2 + yOffset, 5584662,
								16768957, 2, 2000);
						break;
					}
					GameMenu.drawPlainPanel(drawX, drawY + yOffset, cellWidth, cellHeight);
					y = 8417375;
					GameMenu.drawTextShadow(GameMenu.helpTexts[Integer.parseInt(text)][0], drawX
							+ (cellWidth >> 1), drawY + 2 + yOffset, 5584662, y, 2,
							2000);
					break;
				}
				prev = 1;
				break;
			case 15:
			case 10:
			case 18:
			case 23:
			case 24:
				int borderColor;
				if (focused) {
					borderColor = 11230510;
				} else {
					borderColor = 7815456;
				}
				int numSpacing;
				int textOffset;
				int fontId;
				// The label is a number drawn from image 49, or from image 50 with tighter spacing
				// for kind 18; the cursor cell is 12 px taller and uses frame 0 instead of 1.
				if (kind == 18) {
					numSpacing = 6;
					textOffset = 49;
					fontId = 50;
				} else {
					numSpacing = 21;
					textOffset = 25;
					fontId = 49;
				}
				if (idx == cursor && active) {
					int selectColor;
					selectColor = focused ? (active ? 16759363 : 13600053)
							: 13600053;
					GameMenu.drawBorderedPanel(drawX, drawY, cellWidth, cellHeight + 12, selectColor,
							selectColor, (byte) 2);
					GameMenu.drawScaledImage(drawX + (cellWidth - textOffset) / 2,
							drawY + 3, fontId, 0, Integer.parseInt(text),
							numSpacing, 0, 2000);
					break;
				}
				GameMenu.drawBorderedPanel(drawX, drawY, cellWidth, cellHeight, borderColor,
						borderColor, (byte) 2);
				GameMenu.drawScaledImage(drawX + (cellWidth - textOffset) / 2,
						drawY + 3, fontId, 1, Integer.parseInt(text),
						numSpacing, 0, 2000);
				break;
			case 11:
				// The cursor cell is drawn as a fixed 33x23 tile, and cursorShiftX moves the cells
				// after it right by the difference, for example 2 px for a width of 31. Cells
				// before the cursor are not shifted, and the hit areas follow the shifted x.
				if (idx == cursor) {
					if (dirty != 0) {
						dirty = 0;
					}
					itemAreas[idx].x = drawX + 1;
					GameMenu.drawBorderedPanel(drawX, drawY - 5, 33, 23, 16777215, 16777215, (byte) 2);
					SpriteCache.queueFrame(63, drawX + 1, drawY - 2, 0, Integer.parseInt(text) * 17, 31, 17, 0, 0, 2000);
					cursorShiftX = 33 - cellWidth;
					if (focused) {
						GameMenu.clickPos[0] = drawX + 33 - 5;
						GameMenu.clickPos[1] = drawY - 5 + 23 - 5;
					}
				} else {
					itemAreas[idx].x = drawX + cursorShiftX;
					SpriteCache.queueFrame(64, drawX + cursorShiftX, drawY, Integer.parseInt(text) * cellWidth, 0, cellWidth, cellHeight, 0, 0, 2000);
				}
				break;
			case 20:
				String optionText = null;
				int option;
				// Kind 20 picks an option from the label's prefix; any other prefix leaves option
				// 0 with no text.
				if (text.startsWith("Sound")) {
					optionText = "音乐";
					option = 1;
				} else if (text.startsWith("MainMenu")) {
					// The wording of the return option depends on whether a map screen with a
					// dungeon stage exists.
					if (GameScreen.mapScreen != null && GameScreen.mapScreen.dungeonStage != null) {
						optionText = "回主城";
						option = 2;
					} else {
						optionText = "回主菜单";
						option = 2;
					}
				} else if (text.startsWith("QQForm")) {
					optionText = "QQ社区";
					option = 3;
				} else if (text.startsWith("QQScore")) {
					optionText = "上传积分";
					option = 4;
				} else {
					option = 0;
				}
				// The cursor cell grows as in kind 6 and shows the volume bar or a confirmation
				// line, clipped to its grown height.
				if (idx == cursor && focused) {
					itemAreas[idx].y = drawY;
					GameMenu.drawBorderedPanel(drawX, drawY, cellWidth, scrollOffset,
							16759363, 16759363, (byte) 2);
					SpriteCache.enableClip(drawX, drawY, cellWidth, scrollOffset);
					GameMenu.drawTextShadow(optionText, drawX + (cellWidth >> 1),
							drawY + 2, 5584662, 16768957, 2, 2000);
					if (option == 1) {
						GameMenu.drawProgressBar(drawX + 41, drawY + 31, 89, GameScreen.volume);
					} else if (option == 2) {
						if (GameScreen.mapScreen != null && GameScreen.mapScreen.dungeonStage != null) {
							SpriteCache.addText("确定返回主城", drawX + (cellWidth >> 1),
									GameScreen.fontLineHeight + drawY + 5, 2, 5584662, 2000);
						} else {
							SpriteCache.addText("确定返回主菜单", drawX + (cellWidth >> 1),
									GameScreen.fontLineHeight + drawY + 5, 2, 5584662, 2000);
						}
					} else if (option == 3) {
						SpriteCache.addText("确定进入QQ社区", drawX + (cellWidth >> 1),
								GameScreen.fontLineHeight + drawY + 5, 2, 5584662, 2000);
					} else if (option == 4) {
						SpriteCache.addText("确定上传积分", drawX + (cellWidth >> 1),
								GameScreen.fontLineHeight + drawY + 5, 2, 5584662, 2000);
					}
					SpriteCache.disableClip();
					yOffset = scrollOffset - cellHeight;
					break;
				}
				itemAreas[idx].y = drawY + yOffset;
				GameMenu.drawPlainPanel(drawX, drawY + yOffset, cellWidth, cellHeight);
				GameMenu.drawTextShadow(optionText, drawX + (cellWidth >> 1),
						drawY + 2 + yOffset, 5584662, 8417375, 2, 2000);
				break;
			case 22:
				// Kind 22 is one growing text box showing the body of the help entry chosen by the
				// current tab's cursor, always drawn in the highlight color.
				GameMenu.drawBorderedPanel(drawX, drawY, cellWidth, scrollOffset, 16759363, 16759363, (byte)2);
				SpriteCache.enableClip(drawX, drawY, cellWidth, scrollOffset);
				GameUtil.drawText(GameMenu.helpTexts[canvas.tabs[canvas.cursorCell.cursor].cursor][1], drawX + 5, drawY + 5,
						cellWidth - 10, scrollLimit - 10, 0, 16777215);
				SpriteCache.disableClip();
				GameMenu.clickPos[0] = drawX + cellWidth - 5;
				GameMenu.clickPos[1] = drawY + scrollOffset - 15;
				break;
			case 25:
				// Kind 25 draws nothing itself; it only records the corner and makes the label
				// string the popup text, which shows as popup type 4.
				if (cursor == idx && focused) {
					GameMenu.clickPos[0] = drawX + cellWidth;
					GameMenu.clickPos[1] = drawY + cellHeight;
					hoverTarget = text;
				}
				break;
			case 12:
			case 13:
			case 14:
				// Kind 12 takes its backgrounds from sprite 41 and leaves out cell 1, so every
				// cell after 1 uses the strip one slot earlier; cell 2, for example, reads at
				// cellWidth. Kinds 13 and 14 draw a plain border.
				if (kind == 12) {
					if (idx != 1) {
						SpriteCache.queueFrame(
								41,
								drawX,
								drawY,
								idx <= 0 ? (cellWidth * idx) : (cellWidth * (idx - 1)),
								0, cellWidth, cellHeight, 0, 0, 2000);
					}
				} else if (kind == 13 || kind == 14) {
					GameMenu.drawBorderedPanel(drawX, drawY, cellWidth, cellHeight,
							4861197, 4861197, (byte) 1);
				}
				if (cursor == idx && active) {
					SpriteCache.addPrimitive(drawX + 2, drawY + 2, cellWidth - 4,
							cellHeight - 4, true, 0,
							focused ? 14714404 : 16777215, 2000);
				}
				Object hovered = null;
				int itemType = 0;
				int slot = 0;
				// A label is a prefix plus a slot number naming the item's source: eqiup for
				// equipped, prop for backpack, Skill for GameMenu.equipments, buy for the menu's
				// inventory, depot for the bag.
				if (!"".equals(text)) {
					if (text.startsWith("eqiup")) {
						itemType = 0;
						slot = Integer.parseInt(text.substring(5, text.length()));
						hovered = Item.equipped[slot];
					} else if (text.startsWith("prop")) {
						itemType = 2;
						slot = Integer.parseInt(text.substring(4, text.length()));
						hovered = Item.backpack[slot];
					} else if (text.startsWith("Skill")) {
						itemType = 1;
						slot = Integer.parseInt(text.substring(5, text.length()));
						hovered = GameMenu.equipments[slot];
					} else if (text.startsWith("buy")) {
						itemType = 3;
						slot = Integer.parseInt(text.substring(3, text.length()));
						hovered = canvas.inventoryItems[slot];
					} else if (text.startsWith("depot")) {
						itemType = 2;
						slot = Integer.parseInt(text.substring(5, text.length()));
						hovered = Item.bag[slot];
					}
					if (itemType == 0 || itemType == 2 || itemType == 3) {
						if (hovered != null) {
							if (kind == 12) {
								((Item) hovered).playAnimAt(drawX + 2, drawY + 2, 2000);
							} else {
								// Items of kind 3 or 4 from the backpack or the depot show their
								// count.
								if (itemType == 2
										&& (((Item) hovered).kind == 3 || ((Item) hovered).kind == 4)
										&& ((Item) hovered).sprite != null) {
									GameUtil.drawNumber(156, ((int) ((Item) hovered).count + ""),
											drawX + 17, drawY + 9, 5, 7, 2001, 0, 1);
								}
								((Item) hovered).playAnimAt(drawX, drawY, 2000);
							}
						}
					} else if (itemType == 1) {
						GameMenu.drawSkillIcon(GameMenu.equipments[slot], drawX, drawY);
					}
					if (cursor == idx) {
						hoverTarget = hovered;
					}
				}
				// selection holds the slot from the cursor cell's label, or -1 with no popup
				// target when the label is blank.
				if (cursor == idx) {
					if (!"".equals(text)) {
						selection = slot;
					} else {
						selection = -1;
						hoverTarget = null;
					}
					if (focused) {
						int offsetX;
						// The left arrow shows while pageOffset is above 0, and the right arrow
						// while labels remain beyond this page. Each arrow drawn advances
						// wheelTicks, so it counts twice in a frame when both are shown.
						if (pageOffset != 0) {
							offsetX = startX;
							offsetX -= 2;
							offsetX -= wheelTicks++ % 3;
							y = top;
							SpriteCache.queueFrame(36, offsetX, (cellWidth - 9) / 2 + y,
									0, 0, 6, 9, 1, 0, 2020);
						}
						if (totalCount - (itemCount + pageOffset) > 0) {
							offsetX = startX;
							offsetX += 144;
							offsetX += 2;
							offsetX += wheelTicks++ % 3;
							y = top;
							SpriteCache.queueFrame(36, offsetX, (cellWidth - 9) / 2 + y,
									6, 0, 6, 9, 0, 0, 2020);
						}
					}
				}
				break;
			case 16:
				int skillId = 0;
				skillId = Integer.parseInt(text);
				int borderCol = 4861197;
				// Kind 16: the label indexes GameMenu.equipments; rarity 0 gets a darker border,
				// and the rarity number is drawn at the lower-right corner.
				if (GameMenu.equipments[skillId].rarity == 0) {
					borderCol = 1973790;
				}
				GameMenu.drawBorderedPanel(drawX, drawY, cellWidth, cellHeight, borderCol, borderCol, (byte)1);
				GameMenu.drawSkillIcon(GameMenu.equipments[skillId], drawX, drawY);
				GameUtil.drawNumber(156, (int) GameMenu.equipments[skillId].rarity + "", cellWidth + drawX, cellHeight + drawY, 5, 7, 2000, 1, 4);
				if (idx == cursor) {
					hoverTarget = GameMenu.equipments[skillId];
				}
				break;
			case 17:
				// Cells 0 to 4 get a numbered badge, cells 0 to 3 also get a connector, and cell 5
				// uses another frame plus a label; a Skill label adds its icon.
				if (idx < 5) {
					SpriteCache.queueFrame(41, drawX, drawY, 110, 0, 22, 22, 0, 0, 2000);
					SpriteCache.queueFrame(73, drawX + 8, drawY, (idx + 1) * 7, 0, 7, 7, 4, 0, 2000);
					if (idx < 4) {
						SpriteCache.drawFrame(72, drawX + 23, drawY + 5, 0, 0, 2000);
					}
				} else {
					SpriteCache.queueFrame(41, drawX, drawY, 132, 0, 22, 22, 0, 0, 2000);
					GameMenu.drawLabel(drawX - 7, cellHeight + drawY - 1);
				}
				if (text.startsWith("Skill")) {
					int i = Integer.parseInt(text.substring(5, text.length()));
					GameMenu.drawSkillIcon(GameMenu.equipments[i], drawX + 2, drawY + 2);
				}
				break;
			case 19:
				// Kind 19 ignores row position and stacks from top: 14 px apart when active, or at
				// 0, 60 and 93 px with clipped descriptions 40, 16 and 20 px tall when inactive. y
				// is one sixth of image 52's height, matching the 6 passed to drawStripFrame.
				drawY = top;
				y = SpriteCache.getHeight(52) / 6;
				ConfigData chapter;
				// The cursor of tab 4 chooses which ConfigData supplies the text.
				if (canvas.tabs[4].cursor == 0) {
					chapter = canvas.detailDialog;
				} else {
					chapter = canvas.bottomPanel;
				}
				int descHeight = 0;
				if (active) {
					drawY += idx * 14;
				} else {
					if (idx == 0) {
						descHeight = 40;
					} else if (idx == 1) {
						drawY += 60;
						descHeight = 16;
					} else if (idx == 2) {
						drawY += 93;
						descHeight = 20;
					}
					if (chapter != null) {
						SpriteCache.enableClip(drawX + 2, drawY
								+ y + 3, cellWidth - 4, descHeight);
						Vector tmp = new Vector();
						GameUtil.wrapLines(
								tmp, idx == 0 ? chapter.giver
										: (idx == 1 ? chapter.goalText
												: chapter.place),
								cellWidth - 6);
						int lineOffset = 0;
						for (int v = 0; v < tmp.size(); v++) {
							SpriteCache.addText(
									(String) tmp.elementAt(v), drawX + 2,
									drawY + y + lineOffset + 3, 0, 8275493, 2000);
							lineOffset += GameScreen.fontLineHeight;
							// Lines stop once their total reaches the clip height; with a 12 px
							// line height, a 40 px box gets 4 lines, at offsets 0, 12, 24 and 36.
							if (lineOffset >= descHeight) {
								break;
							}
						}
						SpriteCache.disableClip();
					}
				}
				// The hit area is rewritten every frame here, so itemAreas must be allocated for
				// kind 19.
				itemAreas[idx].x = drawX + 3;
				itemAreas[idx].y = drawY + yOffset;
				itemAreas[idx].width = 151;
				itemAreas[idx].height = 14;
				GameMenu.drawStripFrame(drawX + 3, drawY + yOffset, 52, Integer
						.parseInt(text), 6, (short) 2010);
				SpriteCache.addRect(drawX, drawY + yOffset
						+ y + 1, cellWidth + drawX - 1, drawY
						+ yOffset + y + 1, 16759363, 2010);
				// While the grid is active, the cursor entry opens to scrollOffset plus 11 px and
				// shows its full text.
				if (cursor == idx && active) {
					yOffset = scrollOffset;
					GameMenu.drawBorderedPanel(drawX, drawY, cellWidth, yOffset + 11, 13600053,
							13600053, (byte) 1);
					if (chapter != null) {
						SpriteCache.enableClip(drawX + 2, drawY + y + 2,
								cellWidth - 4, yOffset + 11 - y - 4);
						GameUtil.drawText(idx == 0 ? chapter.giver
								: (idx == 1 ? chapter.goalText : chapter.place),
								drawX + 2, drawY + y + 2, cellWidth - 4, yOffset
										+ 11 - y - 4, 0, 16768957);
						SpriteCache.disableClip();
					}
					GameMenu.clickPos[0] = drawX + cellWidth - 5;
					GameMenu.clickPos[1] = drawY + yOffset + 11 - 10;
				}
				break;
			}
			// After 10 focused frames over a target, the popup grows by a third per frame up to
			// tipLevel 3 and only then gets its contents; while a billing is pending, all of this
			// is skipped.
			if (cursor == idx && focused) {
				if (GameMenu.billingPending) {
					continue;
				}
				hoverTicks++;
				if (hoverTicks > 10 && hoverTarget != null) {
					if (tipLevel < 3) {
						tipLevel++;
					}
					int popupWidth;// size
					int popupHeight;
					int popupType;// 1-4
					// Popup types are 1 for a new Item, 3 for any other Item, 2 for a SkillInfo
					// and 4 for a String. A new equipment Item of kind 1 with 4 attributes and a
					// 12 px line height is (2+4)*12+8 = 80 tall.
					if (hoverTarget instanceof Item) {
						if (((Item) hoverTarget).isNew) {
							if (((Item) hoverTarget).kind == 1) {
								popupHeight = (2 + ((Item) hoverTarget).attributes.length)
										* GameScreen.fontLineHeight + 8;
							} else {
								popupHeight = 80;
							}
							popupType = 1;
							popupWidth = 90;
						} else {
							popupType = 3;
							popupHeight = 122;
							popupWidth = 105;
						}
					} else if (hoverTarget instanceof SkillInfo) {// skill
						popupType = 2;
						popupHeight = 122;
						popupWidth = 105;
					} else {
						popupType = 4;
						popupHeight = 65;
						popupWidth = 80;
					}
					int popupX = 0;
					int popupY = 0;
					// place the popup on the side facing the panel centre
					int centerX = canvas.panelX + (GameMenu.panelWidth >> 1);
					int centerY = canvas.panelY + (GameMenu.panelHeight >> 1);

					// For example, with centre x 160 and width 90, a cell at x 200 gets its popup
					// at 110.
					if (drawX > centerX) {
						popupX = drawX - popupWidth;
					} else if (cellWidth + drawX >= centerX) {
						popupX = cellWidth + drawX - popupWidth;
					} else if (drawX <= centerX) {
						popupX = cellWidth + drawX;
					} else {
						popupX = 0;
					}
					if (drawY > centerY) {
						popupY = drawY - popupHeight;
					} else if (cellHeight + drawY >= centerY) {
						popupY = cellHeight + drawY - popupHeight;
					} else if (drawY <= centerY) {
						popupY = cellHeight + drawY;
					} else {
						popupY = 0;
					}
					// At tipLevel 1, a 90x80 popup is drawn 30x26, in integer thirds.
					GameMenu.drawBorderedPanel(popupX, popupY, tipLevel * popupWidth / 3, tipLevel
							* popupHeight / 3, 12103246, 15788455, (byte) 3, 2010);
					if (tipLevel < 3) {
						continue;
					}
					popupY += 5;
					if (popupType == 1) {
						((Item)hoverTarget).drawLabel(popupWidth / 2 + popupX, popupY, 2, 2010);
						String label = null;
						for (int l = 0; l < ((Item)hoverTarget).attributes.length; l++) {
							popupY += GameScreen.fontLineHeight;
							// Each attribute row holds a code and a value; the code picks a short
							// stat label, and the value is drawn two character widths to the
							// right.
							switch (((Item)hoverTarget).attributes[l][0]) {
							case 9:
								label = "敏捷";
								break;
							case 10:
								label = "体质";
								break;
							case 7:
								label = "力量";
								break;
							case 8:
								label = "智慧";
								break;
							case 1:
								label = "物攻";
								break;
							case 2:
								label = "魔攻";
								break;
							case 3:
								label = "物防";
								break;
							case 4:
								label = "魔防";
								break;
							case 5:
								label = "生命";
								break;
							case 6:
								label = "魔力";
								break;
							case 11:
								label = "致命";
							}
							SpriteCache.addText(label, popupX + 10, popupY, 0, 0, 2010);
							GameUtil.drawNumber(
									153,
									(int) ((Item)hoverTarget).attributes[l][1] + "",
									popupX + 10 + GameScreen.chineseWidth * 2 + 5,
									popupY + 8, 7, 7, 2010, 1, 0);
						}
						popupY += GameScreen.fontLineHeight + 2;
						SpriteCache.addText("评分", popupX + 3, popupY, 0, 16580608,
								2010);
						// A score line follows, showing basePower.
						String text1 = ((Item)hoverTarget).basePower + "";
						popupX += 3;
						GameUtil.drawNumber(153, text1, popupX + GameScreen.chineseWidth * 2
								+ 3, popupY + 8, 7, 7, 2010, 1, 0);
					} else if (popupType == 2) {// skill
						GameMenu.drawTextShadow(((SkillInfo)hoverTarget).name, popupWidth / 2 + popupX,
								popupY, 0, 2424320, 2, 2010);
						popupY += GameScreen.fontLineHeight;
						SpriteCache.enableClip(popupX + 2, popupY,
								popupWidth - 2, popupHeight - GameScreen.fontLineHeight
										- 7);
						GameUtil.drawTextSimple(((SkillInfo)hoverTarget).detail, popupX + 2,
								popupY, popupWidth - 2, popupHeight
										- GameScreen.fontLineHeight - 10, 0, 2010);
						SpriteCache.disableClip();
					} else if (popupType == 3) {
						SpriteCache.enableClip(popupX + 2, popupY,
								popupWidth - 2, popupHeight - 2);
						GameUtil.drawTextSimple(((Item)hoverTarget).description, popupX + 2,
								popupY, popupWidth - 2, popupHeight - 5, 0, 2010);
						SpriteCache.disableClip();
					} else if (popupType == 4) {
						SpriteCache.enableClip(popupX + 4, popupY - 2, popupWidth - 8,
								popupHeight - 6);
						GameUtil.drawTextSimple((String)hoverTarget, popupX + 4, popupY - 2,
								popupWidth - 8, popupHeight - 6, 0, 2010);
						SpriteCache.disableClip();
					}
				}
			}
			if (prev != 0) {
				break;
			}
		}
	}

	/**
	 * Handles one direction per call, checked in the order left, right, up, down; the first
	 * Flags.consume code that returns true decides. Nothing happens while the grid is inactive,
	 * and while frozen only the hover reset runs. Left and right step through cells and page or
	 * wrap at the ends, while up and down move a whole row and restart the grow animation.
	 */
	final void handleKeyInput() {
		if (!active) {
			return;
		} else {
			// When Flags.isMuted() returns true, the popup collapses and the hover count restarts,
			// before the frozen check.
			if (Flags.isMuted()) {
				hoverTicks = 0;
				tipLevel = 0;
			}
			if (frozen) {
				return;
			}
			// Saves the window start so a move can be detected at the end.
			int shown = firstVisible;
			if (Flags.consume(32800)) {
				// Horizontal moves only act when there is more than one column, but the refresh
				// flag is raised anyway.
				if (columns > 1) {
					if (cursor > 0) {
						if (visibleRows != -1
								&& cursor == firstVisible) {
							if (firstVisible > 0) {
								firstVisible -= columns;
							}
						}
						cursor--;
					} else {
						if (totalCount != 0) {
							if (pageOffset > 0) {
								pageOffset--;
							}
						} else {
							cursor = (byte) (itemCount - 1);
							if (visibleRows != -1) {
								// Wraps to the last cell with the window showing the last rows;
								// with 10 cells, 2 columns and 3 rows, this gives cursor 9 and
								// firstVisible (5 - 3) * 2 = 4.
								firstVisible = (byte) (((cursor + 1) / columns - visibleRows) * columns);
							}
						}
					}
					dirty = 1;
					if (kind == 12 && cursor == 1) {
						cursor = 0;
					}
				}
				GameMenu.needsRefresh = true;
			} else if (Flags.consume(65664)) {
				if (columns > 1) {
					if (cursor < itemCount - 1) {
						cursor++;
						// The window moves when the cursor enters the row just below it in
						// firstVisible's column, that is, the first cell of that row.
						if (visibleRows != -1
								&& cursor / columns == firstVisible
										/ columns + visibleRows
								&& cursor % columns == firstVisible
										% columns) {
							firstVisible += columns;
						}
					} else {
						if (totalCount != 0) {
							if (pageOffset < totalCount - itemCount) {
								pageOffset++;
							}
						} else {
							// Wrapping forward returns to the first cell and to the top of the
							// list.
							cursor = 0;
							if (visibleRows != -1) {
								firstVisible = 0;
							}
						}
					}
					dirty = 1;
					// Kind 12 steps over cell 1, going forward to 2.
					if (kind == 12 && cursor == 1) {
						cursor = 2;
					}
				}
				GameMenu.needsRefresh = true;
			} else {// up
				if (Flags.consume(8200)) {
					// Moving a row up restarts the grow animation, and the window follows when the
					// cursor leaves its top row.
					if (cursor - columns >= 0) {
						scrolling = true;
						scrollTicks = 0;
						if (visibleRows != -1
								&& cursor / columns == firstVisible
										/ columns) {
							if (firstVisible > 0) {
								firstVisible -= columns;
							}
						}
						cursor -= columns;
						dirty = 1;
						if (kind == 12 && cursor == 1) {
							cursor = 0;
						}
					}
				} else {// down
					if (Flags.consume(16896) && cursor + columns < itemCount) {
						scrolling = true;
						scrollTicks = 0;
						if (visibleRows != -1
								&& cursor / columns == firstVisible
										/ columns + visibleRows - 1) {
							if (firstVisible < itemCount) {
								firstVisible += columns;
							}
						}
						cursor += columns;
						dirty = 1;
					}
				}
			}
			// A moved window makes the stored hit areas stale, as for the scroll buttons.
			if (firstVisible != shown && itemAreas != null) {
				for (int z = 0; z < itemAreas.length; z++) {
					itemAreas[z] = null;
				}
			}
		}
	}
}
