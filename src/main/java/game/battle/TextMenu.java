/*
 * Shows dialogue text one character per paint and, depending on mode, a selectable list, then
 * reports the outcome to the listener. setBounds must come before setText, because setText derives
 * characters per line from the box width set there; setItems, setSize and setPosition prepare the
 * list that drawMenu lays out. setText strips a title and colour escapes and splits the rest into
 * fixed-width lines. paint reveals characters through drawText, while update (keys) and move
 * (touch) complete the current page, turn to the next one or close the box. Once mode reaches 4,
 * paint passes previousMode and the selected index to the listener.
 */
package game.battle;

import com.basic.Flags;
import com.basic.GameScreen;
import com.basic.GameUtil;
import com.basic.Sprite;
import com.basic.SpriteCache;
import com.basic.Widget;
import app.item.Rect2;

import java.util.Vector;

import javax.microedition.graphics.Graphics;
import javax.microedition.graphics.Image;

/**
 * Text box with a typewriter reveal and/or a selectable item list. mode is the box's mode: 1 is
 * text only, 2 is list only, 3 is text then list, and 4 closes. Most fields are static, so all
 * instances share one text, one list and one cursor.
 */
public final class TextMenu extends Widget {
    private static byte previousMode;
    private static boolean optionMade;
    private static boolean closing;
    private static boolean typed;
    public static boolean enabled;
    public static Sprite scrollBar;
    public static byte hideTimer;
    public static byte mode;
    public static boolean boxOpen;
    private static Image bg;
    /**
     * Rows per page; setBounds fixes it at 2.
     */
    private static byte MAX_ROWS;
    /**
     * Rows of the current page, counted from lineStart, that are being revealed or shown.
     */
    private static byte visibleRows;
    private static byte lineStart;
    /**
     * For each line, how many of its characters are revealed so far, capped at MAX_CPL.
     */
    private static byte[] charsPerLine;
    private static String title;
    private static byte lineCount;
    private static byte CHAR_WIDTH = GameScreen.chineseWidth;
    public static final byte fontHeight = GameScreen.fontLineHeight;

    /**
     * Text with the title and escape sequences removed; line n holds characters n*MAX_CPL up to
     * (n+1)*MAX_CPL - 1.
     */
    private static char[] tokenChars= new char[0];
    private static byte MAX_CPL = 8;
    /**
     * Palette chosen by the digit in a colour escape; text starts in entry 0.
     */
    private static int[] rgb = new int[]{0xFFFFCC, 0xFFFF00, 65535, 65280, 0xFF00FF, 12632256, 65535, 16777215, 0x000000};
    /**
     * Holds the list item strings from setItems; its size is the item count used for wrapping and
     * layout.
     */
    private static Vector tokenColorIdx=new Vector();
    private short originX;
    private short originY;
    private byte itemIndex;
    public short width2;
    public short itemHeight;
    public Rect2[] textItemRect;
    private short typeBoxWidth;
    private short typeBoxHeight;
    private short textTop;
    private short textLeft;
    /**
     * Palette index for each character of tokenChars, carried forward from the last escape, or -1
     * before the first one.
     */
    private byte[] tokenColorIndices;
    private byte textBoxPadding = 8;

    public TextMenu(int i, int j) {
        super(i, j);
    }

    /**
     * With tokenChars null, mode 1 paint skips the text, and mode 0 makes paint, update and move
     * do nothing until a mode is set again.
     */
    public static void reset() {
        tokenChars= null;
        //clear menu selection items
        tokenColorIdx.removeAllElements();
        boxOpen = false;
        MAX_CPL = 0;
        title = null;
        lineCount = 0;
        charsPerLine = new byte[0];
        visibleRows = 0;
        lineStart = 0;
        optionMade = false;
        mode = 0;
    }

    /**
     * Any of these key flags acts on the box. Once all text is shown it closes, or in mode 3
     * starts an 8-tick input pause. Otherwise it finishes the current page or turns to the next
     * one.
     */
    private static void typeNextChar() {
        if (Flags.consume(131136)
                || Flags.consume(16896)
                || Flags.consume(8200)
                || Flags.consume(32800)
                || Flags.consume(65664)) {
            if (typed) {
                if (mode == 3) {
                    hideTimer = 8;
                } else {
                    previousMode = mode;
                    mode = 4;
                }
            } else {
                try {
                    int index = lineStart + visibleRows - 1;
                    if (index >= 0 && index < lineCount) {
                        // A full page turns over: with 5 lines and MAX_ROWS 2, lineStart goes from
                        // 0 to 2 and only the new page's first row starts revealing; on the last
                        // page nothing changes.
                        if (visibleRows == MAX_ROWS && charsPerLine[index] >= MAX_CPL) {
                            if (lineStart + MAX_ROWS < lineCount) {
                                lineStart += MAX_ROWS;
                                visibleRows = 1;
                            }
                        } else {
                            // A partly revealed page is completed at once; marking lines past the
                            // end of the text as MAX_CPL does no harm because drawText stops at
                            // the final character.
                            visibleRows = MAX_ROWS;

                            int limit = Math.min(lineStart + visibleRows, lineCount);
                            for (int k = lineStart; k < limit; k++) {
                                charsPerLine[k] = MAX_CPL;
                            }
                        }
                    }
                } catch (Exception e) {
                    GameScreen.appendText(e.toString());
                }
            }
        }
    }

    /**
     * Touch counterpart of typeNextChar: a press inside the text box rectangle closes the box,
     * completes the page or turns it by the same rules.
     */
    private void onPressArea(float tx, float ty) {
        if (GameUtil.isOverlapMixed(tx, ty, textLeft, textTop, typeBoxWidth, typeBoxHeight)) {
            if (typed) {
                if (mode == 3) {
                    hideTimer = 8;
                } else {
                    previousMode = mode;
                    mode = 4;
                }
            } else {
                try {
                    int index = lineStart + visibleRows - 1;
                    if (index >= 0 && index < lineCount) {
                        if (visibleRows == MAX_ROWS && charsPerLine[index] >= MAX_CPL) {
                            if (lineStart + MAX_ROWS < lineCount) {
                                lineStart += MAX_ROWS;
                                visibleRows = 1;
                            }
                        } else {
                            visibleRows = MAX_ROWS;

                            int limit = Math.min(lineStart + visibleRows, lineCount);

                            for (int k = lineStart; k < limit; k++) {
                                charsPerLine[k] = MAX_CPL;
                            }
                        }
                    }
                } catch (Exception e) {
                    GameScreen.appendText(e.toString());
                }
            }
        }
    }

    private void drawText(Graphics g) {
        // Half the inner box size after a 1-pixel border on each side: a box 240 wide gives (238
        // >> 1) = 119, so the tiles sit at offsets 1 and 120.
        short textBoxWidth = (short) (typeBoxWidth - 2 >> 1);
        short textBoxHeight = (short) (typeBoxHeight - 2 >> 1);

        // bg is built once, at the size of the first box drawn, and every instance reuses it
        // afterwards.
        if (bg == null) {
            bg = SpriteCache.createSolidImage(textBoxWidth, textBoxHeight, 187);
        }

        // Tile the background image over the four quarters of the box
        for (int i = 0; i < 4; i++) {
            g.drawImage(bg, textLeft + 1 + i / 2 * textBoxWidth, textTop + 1 + i % 2 * textBoxHeight, 0);
        }

        // Menu background
        GameMenu.drawNinePatch(g, SpriteCache.getImage(70), textLeft, textTop, typeBoxWidth, typeBoxHeight, true, -1);
        // drawNinePatch may leave a clip set, so it is widened to the full screen before the text
        // is drawn.
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        int endLine = Math.min(lineStart + visibleRows, lineCount);

        drawChars:
        {
            if (lineStart < endLine && tokenChars != null) {
                int curCol = rgb[0];
                for (int curLine = lineStart, j = 0; curLine < endLine; curLine++, j++) {
                    for (int curVis = 0; curVis < charsPerLine[curLine]; curVis++) {
                        // A stored palette index switches the colour from this character on; -1
                        // keeps the current one.
                        if ((MAX_CPL * curLine) + curVis < tokenColorIndices.length && tokenColorIndices[(MAX_CPL * curLine) + curVis] != -1) {
                            curCol = rgb[tokenColorIndices[(MAX_CPL * curLine) + curVis]];
                        }

                        g.setColor(curCol);
                        // The column is curVis character widths from the left padding and the row
                        // is j lines below the top padding, so each page starts at the top.
                        g.drawString("" + tokenChars[MAX_CPL * curLine + curVis], textLeft + textBoxPadding + CHAR_WIDTH * curVis, textTop + textBoxPadding + fontHeight * j, 18);

                        // Reached the last character of the text
                        if (MAX_CPL * curLine + curVis >= tokenChars.length - 1) {
                            typed = true;
                            break drawChars;
                        }
                    }
                }

                // Reaching here means the text did not end on screen, so the last visible row
                // gains one character per paint, which drives the typewriter reveal.
                charsPerLine[endLine - 1]++;

                // Reveal one more row once the last visible row is full
                if (charsPerLine[endLine - 1] >= MAX_CPL) {
                    charsPerLine[endLine - 1] = MAX_CPL;
                    visibleRows = (byte) Math.min(visibleRows + 1, MAX_ROWS);
                }
            } else {
                // Nothing to draw counts as fully shown, which lets the box close or go on to its
                // list.
                typed = true;
            }
        }

        if (scrollBar != null) {
            scrollBar.update();
            scrollBar.draw(g, textLeft + typeBoxWidth - 10, textTop + typeBoxHeight - 8);
        }

        if (title != null) {
            // The title tab sits one font line plus 2 pixels above the box and is as wide as the
            // title plus four paddings (32 pixels with padding 8); the clip keeps bg inside its
            // border.
            int x = textLeft + 8;
            int y = (textTop - GameScreen.fontLineHeight) - 2;
            int width = GameScreen.font.measureWidth(title) + (textBoxPadding * 4);
            int h = fontHeight + textBoxPadding;

            g.setClip(x + 1, y + 1, width - 2, h - 2);
            g.drawImage(bg, x, y, 18);
            GameMenu.drawNinePatch(g, SpriteCache.getImage(70), x, y, width, h, true, -1);

            g.setColor(rgb[0]);
            g.drawString(title, (width >> 1) + x, (textBoxPadding >> 1) + y, 17);
        }
    }

    /**
     * Hit rectangles exist only for items drawMenu has drawn. Pressing the selected item confirms
     * and closes; pressing another only selects it, using the index stored in the rectangle's
     * type.
     */
    private void onPressButton(float tx, float ty) {
        if (textItemRect != null) {
            for (int i = 0; i < textItemRect.length; i++) {
                if (textItemRect[i] != null) {
                    if (GameUtil.isOverlapMixed(tx, ty, textItemRect[i].x, textItemRect[i].y, textItemRect[i].width, textItemRect[i].height)) {
                        if (itemIndex == textItemRect[i].type) {
                            previousMode = mode;
                            mode = 4;
                        } else {
                            itemIndex = (byte) textItemRect[i].type;
                        }
                    }
                }
            }
        }
    }

    private void moveSelection() {
        // Selection wraps at both ends: with three items, moving down from 2 gives 0 and moving up
        // from 0 gives 2; the third flag confirms.
        if (Flags.consume(16896)) {
            itemIndex++;
            if (itemIndex >= tokenColorIdx.size()) {
                itemIndex = 0;
            }
        } else if (Flags.consume(8200)) {
            itemIndex--;
            if (itemIndex < 0) {
                itemIndex = (byte) (tokenColorIdx.size() - 1);
            }
        } else if (Flags.consume(131136)) {
            previousMode = mode;
            mode = 4;
        }
    }

    private void drawMenu() {
        int length = tokenColorIdx.size();
        short x = originX;
        short y = originY;
        short width = width2;
        int height = itemHeight * length + 8;

        // Menu border
        GameMenu.drawBorderedPanel(x, y, width, height, 4012860, 10852749, (byte) 2, 2100);

        // Menu outline
        SpriteCache.addPrimitive(x + 2, y + 2, width - 4, height - 4, true, 0, 4402439, 2100);

        // Menu background
        SpriteCache.addPrimitive(x + 3, y + 3, width - 6, height - 6, true, 0, 0, 2100);

        for (int i = 0; i < length; i++) {
            String s = (String) tokenColorIdx.elementAt(i);
            // Rectangles are created the first time each item is drawn and are kept until setItems
            // replaces the array.
            if (textItemRect[i] == null) {
                textItemRect[i] =
                        new Rect2(originX, originY + itemHeight * i + 4, width2, itemHeight, i);
            }

            int color;
            if (i == itemIndex) {
                int textItemWidth = SpriteCache.getWidth(80);
                int textItemHeight = SpriteCache.getHeight(80);
                // The selected row's highlight is cut from image 80 into a left cap, repeated
                // middle strips and a right cap. For width2 108 and a 20-pixel image, middleWidth
                // starts at 51, so the caps become 18 wide and k = (100 - 36) / 16 + 1 = 5 strips
                // of 16 follow the left cap. Narrower rows use the image's two halves instead.
                int middleWidth = (width2 - 8) / 2 + 1;

                int dx = 0;
                int k = 0;
                if (middleWidth >= textItemWidth - 1) {
                    dx = textItemWidth - 2;
                    k = (width2 - 8 - (textItemWidth - 2) * 2) / (textItemWidth - 4) + 1;

                    middleWidth = textItemWidth - 2;
                }

                // Text menu left item
                SpriteCache.queueFrame(80, originX + 4, originY + 4 + itemHeight * i, 0, 0, middleWidth, textItemHeight, 0, 0, 2100);

                // Text menu middle items
                for (int m = 0; m < k; m++) {
                    SpriteCache.queueFrame(80, originX + 4 + dx, originY + 4 + itemHeight * i, 2, 0, textItemWidth - 4, textItemHeight, 0, 0, 2100);
                    dx += textItemWidth - 4;
                }

                // Text menu right item
                SpriteCache.queueFrame(80, originX + width2 - middleWidth - 4, originY + 4 + itemHeight * i, textItemWidth - middleWidth, 0, middleWidth, textItemHeight, 0, 0, 2100);
                color = 4194304;
            } else {
                // Unselected items first get a copy in colour 0, offset by one pixel, as a shadow;
                // the selected item is drawn over its highlight with no shadow.
                SpriteCache.addText(s, originX + width2 / 2 + 1, originY + itemHeight * i + 4 + 1, 2, 0, 2100);
                color = 15856051;
            }

            SpriteCache.addText(s, originX + (width2 / 2), originY + itemHeight * i + 4, 2, color, 2100);
        }
    }

    @Override
    public final void move(float tx, float ty) {
        // While hideTimer runs or the box is closing, each call counts hideTimer down and clears
        // every flag, so input is dropped for that period.
        if (hideTimer <= 0 && !closing) {
            switch (mode) {
                case 1:
                    onPressArea(tx, ty);
                    break;
                case 2:
                    onPressButton(tx, ty);
                    break;
                case 3:
                    if (!typed) {
                        onPressArea(tx, ty);
                    } else {
                        if (optionMade) {
                            onPressButton(tx, ty);
                        }
                    }
                    break;
            }
        } else {
            hideTimer--;

            Flags.flags = 0;
        }
    }

    public final void setPosition(int i, int j) {
        originX = (short) i;
        originY = (short) j;
    }

    public final void setBounds(int i, int j, int k) {
        textLeft = 2;
        textTop = (short) i;
        typeBoxWidth = (short) j;
        typeBoxHeight = (short) k;
        MAX_ROWS = 2;
    }

    public final void setText(String s) {
        closing = false;
        boxOpen = true;

        // not all text has been displayed
        typed = false;

        // calculate maximum char to display in one line
        MAX_CPL = (byte) ((typeBoxWidth - textBoxPadding * 2) / CHAR_WIDTH);
        // Text before a full-width colon (U+FF1A) becomes the title: "Name：Hi" gives the title
        // "Name" and the text "Hi".
        int k = s.indexOf('\uFF1A');
        if (k != -1) {
            title = s.substring(0, k);
            k++;
            s = s.substring(k, s.length());
        } else {
            title = null;
        }

        StringBuffer strBuffer = new StringBuffer(s);
        int len = strBuffer.length();
        int[] tokenColors = new int[len];

        // process each escape sequence in the str buffer
        for (int i = len - 1; i >= 0; i--) {
            tokenColors[i] = -1;

            // if char at position i represents an escape symbol
            if (strBuffer.charAt(i) == '\\') {
                strBuffer.deleteCharAt(i);

                // Mark the token positions to be deleted from the token colors array in the second copy phase 
                tokenColors[i] = -2;
                if (i + 1 < len) {
                    tokenColors[i + 1] = -2;
                    if (i + 2 < len) {
                        tokenColors[i + 2] = strBuffer.charAt(i) - 48;
                    }
                    strBuffer.deleteCharAt(i);
                }
            }
        }

        // Dropping the -2 entries lines the colour indices up with the remaining characters; the
        // carry-forward then turns [-1,-1,2,-1] into [-1,-1,2,2], so "cd" use rgb[2].
        Vector lastTokenColorIdx=new Vector();
        for (int i=0;i<len;i++){
            if (tokenColors[i]!=-2){
                lastTokenColorIdx.addElement(new Integer(tokenColors[i]));
            }
        }
        tokenColorIndices=new byte[lastTokenColorIdx.size()];
        byte last=-1;
        for(int i=0;i<tokenColorIndices.length;i++){
            tokenColorIndices[i]=((Integer)lastTokenColorIdx.elementAt(i)).byteValue();
            if (tokenColorIndices[i]!=-1){
                last=tokenColorIndices[i];
            }else{
                tokenColorIndices[i]=last;
            }
        }

        tokenChars= strBuffer.toString().toCharArray();

        // The line count rounds up: 19 characters at 8 per line make 3 lines.
        lineCount = (byte) (tokenChars.length / MAX_CPL);
        if ((tokenChars.length % MAX_CPL) != 0) {
            lineCount++;
        }
        visibleRows = 1;
        lineStart = 0;
        charsPerLine = new byte[lineCount];
    }

    @Override
    public final void paint(Graphics g) {
        if (!closing) {
            switch (mode) {
                case 1:
                    if (tokenChars != null) {
                        drawText(g);
                    }
                    break;
                case 2:
                    drawMenu();
                    break;
                case 3:
                    drawText(g);
                    // The first paint after the text completes starts an 8-tick pause, during
                    // which update and move drop all input before the list responds.
                    if (typed) {
                        if (!optionMade) {
                            hideTimer = 8;
                            optionMade = true;
                        }
                        drawMenu();
                    }
                    break;
            }

            // closing blocks all later paints, so the listener gets previousMode and itemIndex only
            // once.
            if (mode == 4) {
                closing = true;

                listener.onPointer(index, previousMode, itemIndex);
                typed = false;
            }
        }
    }

    public final void setItems(String[] str) {
        closing = false;
        boxOpen = true;
        itemIndex = 0;
        // A null array is logged and leaves the previous items in place while the box stays marked
        // open.
        if (str == null) {
            GameScreen.appendText("addSelect wrong :null");
            return;
        }
        if (tokenColorIdx != null) {
            tokenColorIdx.removeAllElements();
        } else {
            tokenColorIdx = new Vector();
        }

        int length = str.length;
        for (int i = 0; i < length; i++) {
            tokenColorIdx.addElement(str[i]);
        }

        // A new array drops the old hit rectangles; drawMenu fills it as items are drawn.
        textItemRect = new Rect2[length];
    }

    public final void setSize(int i, int j) {
        width2 = (short) i;
        itemHeight = (short) j;
    }

    @Override
    public final void update() {
        // In mode 3, keys type out the text first and move the list selection only after paint has
        // started the pause.
        if (hideTimer <= 0 && !closing) {
            switch (mode) {
                case 1:
                    typeNextChar();
                    break;
                case 2:
                    moveSelection();
                    break;
                case 3:
                    if (!typed) {
                        typeNextChar();
                    } else {
                        if (optionMade) {
                            moveSelection();
                        }
                    }
                    break;
            }
        } else {
            hideTimer--;

            Flags.flags = 0;
        }
    }

    @Override
    public final void release() {
    }

    @Override
    public final void onHidden() {

        state = 1;
    }
}
