/*
 * Draws black full-screen transitions chosen by setEffect. Effects 0 to 3 use a grid of 16-pixel
 * cells whose marks grow, or shrink when reversed, column by column. Effects 4 and 5 use bands
 * that close from the top and bottom edges or open back out. update moves the progress and sets
 * the static done flag, while draw both paints and steps each cell's size, so for the grid effects
 * both must run every frame for done to be reached. setEffect must be called first, since it
 * builds the grid.
 */
package game.battle;

import com.basic.GameScreen;

import java.lang.reflect.Array;

import javax.microedition.graphics.Graphics;

public final class TransitionEffect {
    /**
     * Shared by every instance; setEffect clears it and update sets it again when the effect ends.
     */
    public static boolean done = true;
    public static boolean paused = false;
    public boolean reversed;
    private byte[][] cells;
    private byte cellWidth;
    private byte cellHeight;
    private short cols;
    private short rows;
    private byte effect;
    private boolean horizontal;
    private int progress;
    private int drawCount;
    private int timeout = 8000;

    /**
     * width is the cell's current size. Marks centred in the cell grow from a 2-pixel dot through
     * cross-like shapes to a 13-pixel square; above 13 the whole 16-pixel cell is filled from its
     * corner, and 0 or less draws nothing. drawCount gains one per filled rectangle.
     */
    private void drawCell(Graphics g, int x, int y, int width) {
        switch (width) {
            case 1:
            case 2:
                x += (cellWidth - 2) / 2;
                y += (cellHeight - 2) / 2;

                g.fillRect(x, y, 2, 2);
                drawCount++;
                break;

            case 3:
            case 4:
                x += (cellWidth - 4) / 2;
                y += (cellHeight - 4) / 2;
                g.fillRect(x + 1, y, 2, 2 * 2);
                g.fillRect(x, y + 1, 2 * 2, 2);
                drawCount += 2;
                break;

            case 5:
            case 6:
                x += (cellWidth - 6) / 2;
                y += (cellHeight - 6) / 2;
                g.fillRect(x + 1 * 2, y, 2, 3 * 2);
                g.fillRect(x, y + 1 * 2, 3 * 2, 2);
                g.fillRect(x + 1, y + 1, 2 * 2, 2 * 2);
                drawCount += 3;
                break;

            case 7:
            case 8:
                x += (cellWidth - 8) / 2;
                y += (cellHeight - 8) / 2;
                g.fillRect(x + 1 * 3, y, 2, 4 * 2);
                g.fillRect(x, y + 1 * 3, 4 * 2, 2);
                g.fillRect(x + 1, y + 1, 3 * 2, 3 * 2);
                drawCount += 3;
                break;

            case 9:
            case 10:
                x += (cellWidth - 10) / 2;
                y += (cellHeight - 10) / 2;
                g.fillRect(x + 1 * 3, y, 3, 9);
                g.fillRect(x, y + 1 * 3, 9, 3);
                g.fillRect(x + 1, y + 1, 2 * 2 + 3, 2 * 2 + 3);
                drawCount += 3;
                break;

            case 11:
            case 12:
            case 13:
                x += (cellWidth - 13) / 2;
                y += (cellHeight - 13) / 2;
                g.fillRect(x, y, 13, 13);
                drawCount++;
                break;
        }

        if (width > 13) {
            g.fillRect(x, y, 16, 16);
            drawCount++;
        }
    }

    public final void update() {
        if (!done) {
            switch (effect) {
                case 0:
                case 1:
                case 2:
                case 3:
                    progress++;
                    if (reversed) {
                        // progress moves one column per update, and the effect ends when the last
                        // column's first cell is full, or empty when reversed; on a screen 240
                        // wide, cols is 240 / 16 + 2 = 17.
                        if (cells[cols - 1][0] <= 0) {
                            done = true;
                        }
                    } else {
                        if (cells[cols - 1][0] >= cellWidth) {
                            done = true;
                        }
                    }
                    break;

                case 4:
                case 5:
                    if (reversed) {
                        // Bands move 8 pixels per update; reversed bands shrink until progress
                        // reaches 0, and the others grow until they meet at half the screen
                        // height.
                        progress -= 8;
                        if (progress <= 0) {
                            done = true;
                        }
                    } else {
                        progress += 8;
                        if (progress >= GameScreen.screenHeight / 2) {
                            done = true;
                        }
                    }
                    break;
            }
        }
    }

    public final void setEffect(int cur) {
        effect = (byte) cur;

        // Even numbers are reversed: 0, 2 and 4 uncover the screen, while 1, 3 and 5 cover it.
        reversed = cur % 2 == 0;
        done = false;
        paused = false;

        switch (cur) {
            case 0:
            case 1:
                horizontal = true;
                break;

            case 2:
            case 3:
                horizontal = false;
                break;

            case 4:
                // Starting 16 pixels past half the height makes the two bands overlap, so the
                // screen begins fully covered.
                progress = (GameScreen.screenHeight / 2) + 2 * 8;
                break;

            case 5:
                progress = 0;
                break;
        }

        if (cur < 4) {
            cellWidth = 16;
            cellHeight = 16;
            cols = (short) (GameScreen.screenWidth / cellWidth + 2);
            rows = (short) (GameScreen.screenHeight / cellWidth + 1);
            int[] dims = new int[]{cols, rows};
            // Reflection builds the same cols-by-rows array as new byte[cols][rows].
            cells = (byte[][]) Array.newInstance(byte.class, dims);

            for (int i = 0; i < cells.length; i++) {
                for (int j = 0; j < cells[i].length; j++) {
                    if (reversed) {
                        cells[i][j] = cellWidth;
                    } else {
                        cells[i][j] = 0;
                    }
                }
            }
            progress = 0;
        }
        timeout = 8000;
    }

    public final void draw(Graphics g) {
        drawCount = 0;
        int x, y;
        g.setColor(0x000000);
        switch (effect) {
            case 0:
            case 1:
            case 2:
            case 3:
                for (int i = 0; i < cells.length; i++) {
                    for (int j = 0; j < cells[i].length; j++) {
                        if (horizontal) {
                            x = cellWidth * i;
                        } else {
                            // Effects 2 and 3 sweep leftwards, with column 0 placed 16 pixels past
                            // the screen's right edge.
                            x = GameScreen.screenWidth + 16 - cellWidth * i;
                        }

                        y = cellHeight * j;
                        // A column changes once progress has passed it, and its size moves by one
                        // per draw call rather than per update.
                        if (progress > i) {
                            if (reversed) {
                                cells[i][j] = (byte) (cells[i][j] - 1);
                                if (cells[i][j] == 0) {
                                    continue;
                                }
                            } else {
                                cells[i][j] = (byte) (cells[i][j] + 1);
                            }

                            // Each cell is painted twice, once half a cell up and once one and a
                            // half cells left, which staggers the marks between rows.
                            drawCell(g, x, y - (cellWidth / 2), cells[i][j]);
                            drawCell(g, x - (cellWidth + (cellWidth / 2)), y, cells[i][j]);
                        } else {
                            if (reversed) {
                                drawCell(g, x, y - (cellWidth / 2), cellWidth);
                                drawCell(g, x - (cellWidth + (cellWidth / 2)), y, cellWidth);
                            }
                        }
                    }
                }
                break;

            case 4:
            case 5:
                // Each band is a solid block of height progress, followed after 2-pixel gaps by a
                // 7-pixel stripe and a 3-pixel stripe; the bottom band mirrors these at 9 and 14
                // pixels above its edge.
                g.fillRect(0, 0, GameScreen.screenWidth, progress);
                g.fillRect(0, progress + 2, GameScreen.screenWidth, 7);
                g.fillRect(0, progress + 11, GameScreen.screenWidth, 3);

                g.fillRect(0, GameScreen.screenHeight - progress, GameScreen.screenWidth, progress);

                g.fillRect(0, GameScreen.screenHeight - progress - ((2 + 3) * 2 - 1), GameScreen.screenWidth, 7);

                g.fillRect(0, GameScreen.screenHeight - progress - (((2 + 3) * 3) - 1), GameScreen.screenWidth, 3);
                break;
        }
    }
}
