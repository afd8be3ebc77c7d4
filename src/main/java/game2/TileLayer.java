/*
 * Reads a grid of 16-bit cell values from a stream and answers per-cell lookups. load reads four
 * unsigned shorts (horizontal step, vertical step, columns, rows), then columns times rows cell
 * values stored row by row, and getCell indexes them.
 */
package game2;

import com.basic.GameUtil;

import java.io.IOException;
import java.io.InputStream;

public final class TileLayer {
    int stepX;
    int stepY;
    int columns;
    int rows;
    private short[] cells;

    private TileLayer(int stepX2, int stepY2, int columns2, int rows2, short[] cells2) {
        this.stepX = stepX2;
        this.stepY = stepY2;
        this.columns = columns2;
        this.rows = rows2;
        this.cells = cells2;
    }

    public static TileLayer load(InputStream inputStream) {
        TileLayer tileLayer = null;
        // A null stream, or an IOException part way through reading, makes load return null.
        if (inputStream == null) {
            return null;
        }
        try {
            int stepX3 = GameUtil.readUnsignedShort(inputStream);
            int stepY3 = GameUtil.readUnsignedShort(inputStream);
            int columns3 = GameUtil.readUnsignedShort(inputStream);
            int rows3 = GameUtil.readUnsignedShort(inputStream);
            int len = columns3 * rows3;
            short[] basicPatterns = new short[len];
            for (int index = 0; index < len; index++) {
                basicPatterns[index] = (short) GameUtil.readUnsignedShort(inputStream);
            }
            tileLayer = new TileLayer(stepX3, stepY3, columns3, rows3, basicPatterns);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return tileLayer;
    }


    public final int getCell(int cellX, int cellY) {
        if ((cellX < 0) || (cellX >= this.columns) || (cellY < 0) || (cellY >= this.rows)) {
            throw new IndexOutOfBoundsException();
        }
        // Cells are row-major, so with 10 columns cell (3, 2) is index 2*10+3 = 23.
        int cellIndex = (this.columns * cellY) + cellX;
        // The short is sign-extended, so stored values above 32767 come back negative.
        int cellValue = this.cells[cellIndex];
        return cellValue;
    }
}
