/*
 * Loads a tile map from a resource in stages and paints it. loadMap opens the .m stream. loadStep
 * must then be called with steps 0 to 3 in order: dimensions, tile set names and layers; object
 * records passed to the Handler; FrameInfo entries and Sprite tile sets; and finally the pixel
 * size and the shared TileScroller. Each cell is an int with a tile set number in bits 12 to 15, a
 * flag in bits 9 to 11 and a tile number in bits 0 to 8, both numbers one above the index so zero
 * means empty. basePath, scroller and the render flags are static, so all instances share them.
 */
package game2;

import com.basic.BeginMidlet;
import com.basic.GameScreen;
import com.basic.GameUtil;
import com.basic.SpriteCache;

import java.io.IOException;
import java.io.InputStream;
import javax.microedition.graphics.Graphics;
import javax.microedition.graphics.Image;

public final class TileMap {
    /**
     * Directory part of the last path given to loadMap; FrameInfo.load prefixes each frame path
     * with it.
     */
    public static String basePath;
    private static String mapPath;
    /**
     * Created in loadStep step 3 only if null, so it carries over between maps until release
     * clears it.
     */
    private static TileScroller scroller;
    /**
     * Copied into the scroller's dirty flag when the scroller is created.
     */
    public static boolean smoothScroll = false;
    /**
     * Selects the frame-cache paths in Sprite.draw and in shiftTileSets.
     */
    public static boolean fullRedraw = false;
    /**
     * Map size in pixels, columnCount or rowCount times 16, set in step 3; setViewPosition clamps
     * against it.
     */
    public short pixelWidth;
    public short pixelHeight;

    /**
     * Screen position where the view is drawn; paint adds it to the clip rectangle and to the
     * first cell's offset.
     */
    private short originX;
    private short originY;

    private int columnCount;
    private int rowCount;
    /**
     * Map pixel at the view's top-left corner, kept inside the map by setViewPosition.
     */
    public int viewX;
    public int viewY;
    private int viewWidth;
    private int viewHeight;

    private Sprite[] tileSets;
    private TileLayer[] layers;
    private FrameInfo[] objects;
    private Handler listener;
    /**
     * True from a successful loadMap until loadStep runs step 3; loadStep does nothing while it is
     * false.
     */
    private boolean loading;
    /**
     * Read in order by steps 0 to 2 and closed at the end of step 2.
     */
    private InputStream stream = null;  //map文件.m
    private String[] tileSetNames = null;
    /**
     * paint copies the buffer to the screen when phase % 3 is 0 or 2 and queues layer tiles when
     * it is 0 or 1; at its initial value 0 both happen.
     */
    private byte phase = 0;

    /**
     * Decodes one cell: for 0x2405 the set number is 2, so tileSets[1], and the tile number is 5,
     * so frame 4. Returns null for an empty cell, an unloaded set or a frame outside the set.
     */
    public final Tile getTile(int layerOrder, int cellX, int cellY) {
        Tile tile = null;
        if ((layerOrder < 0) || (layerOrder > layers.length)) {
            throw new IndexOutOfBoundsException();
        }
        TileLayer tileLayer = this.layers[layerOrder];
        int i = (tileLayer.getCell(cellX, cellY) >> 12 & 0xF) - 1;
        if (i >= 0) {
            Sprite tileSetSpi = null;
            if (tileSets != null && i <= tileSets.length - 1) {
                tileSetSpi = tileSets[i];
            }
            if (tileSetSpi != null) {
                int tileId = (tileLayer.getCell(cellX, cellY) >> 0 & 0x1FF) - 1;
                if ((tileId >= 0) && (tileSetSpi.frames != null) && (tileId >= 0) && (tileId < tileSetSpi.frames.length)) {
                    tile = tileSetSpi.frames[tileId];
                }
            }
        }
        return tile;
    }

    /**
     * Clamps each axis so the view stays on the map: with pixelWidth 320 and viewWidth 240, x 100
     * becomes 80. A view wider than the map pins to 0.
     */
    public final void setViewPosition(int x, int y) {
        if (x < 0) {
            this.viewX = 0;
        } else if (this.viewWidth + x > this.pixelWidth) {
            this.viewX = (this.pixelWidth - this.viewWidth);
            if (this.viewX < 0) {
                this.viewX = 0;
            }
        } else {
            this.viewX = x;
        }
        if (y < 0) {
            this.viewY = 0;
        } else if (this.viewHeight + y > this.pixelHeight) {
            this.viewY = (this.pixelHeight - this.viewHeight);
            if (this.viewY < 0) {
                this.viewY = 0;
            }
        } else {
            this.viewY = y;
        }
    }

    public final void setListener(Handler listener) {
        this.listener = listener;
    }

    /**
     * Works out the visible cell range, updates the scroller's ring buffer and copies it to the
     * screen, then queues the tiles of every layer from index 1 up through Sprite.draw with a null
     * Graphics.
     */
    public final void paint(Graphics graphics) {
        int startPixel = this.viewX / 16;   //每个tile宽16像素
        int startRow = this.viewY / 16;     //每个tile高16像素
        int endPixel = (this.viewX + this.viewWidth) / 16;
        int endRow = (this.viewY + this.viewHeight) / 16;
        // Clamps the cell range to the map, so a view past the edge still iterates valid cells.
        startPixel = Math.max(0, startPixel);
        startPixel = Math.min(this.columnCount - 1, startPixel);
        endPixel = Math.max(0, endPixel);
        endPixel = Math.min(this.columnCount - 1, endPixel);
        startRow = Math.max(0, startRow);
        startRow = Math.min(this.rowCount - 1, startRow);
        endRow = Math.max(0, endRow);
        endRow = Math.min(this.rowCount - 1, endRow);
        // Screen position of the first visible cell: viewX 37 with originX 0 gives startPixel 2
        // and offsetX 32 - 37 = -5, so that cell shows 5 pixels cut off on the left.
        int offsetX = this.originX + startPixel * 16 - this.viewX;
        int offsetY = this.originY + startRow * 16 - this.viewY;

        // Keeps everything drawn below inside the view rectangle on screen.
        graphics.canvas.clipRect(this.originX, this.originY, this.viewWidth + this.originX, this.viewHeight + this.originY);
        if (scroller != null) {
            TileScroller tmpScroller;
            scroller.dirty = false;
            tmpScroller = scroller;
            // The scroller follows the view position; markX and markY hold the position of the
            // previous paint.
            tmpScroller.tileOffsetX = viewX;
            tmpScroller.tileOffsetY = viewY;

            // Tile coordinates of the current and previous view positions; the buffer is only
            // repainted when the current tile differs from lastX and lastY.
            int currentAtileX = tmpScroller.tileOffsetX / tmpScroller.cellWidth;
            int currentAtileY = tmpScroller.tileOffsetY / tmpScroller.cellHeight;
            int currentCtileX = tmpScroller.markX / tmpScroller.cellWidth;
            int currentCtileY = tmpScroller.markY / tmpScroller.cellHeight;

            /*
                currentAtileX与currentCtileX相等的那部分是【不变】的
                所以需要单独绘制的是剩下的部分
            */
            if ((currentAtileX != tmpScroller.lastX) || (currentAtileY != tmpScroller.lastY)) {
                //首次绘制或移动超过缓冲区格数时整体重绘，否则只重绘新露出的行和列
                if (tmpScroller.lastX == -1 && tmpScroller.lastY == -1 || Math.abs(currentAtileX - currentCtileX) >= tmpScroller.scrollX || Math.abs(currentAtileY - currentCtileY) >= tmpScroller.scrollY) {
                    // Repaints the whole scrollX by scrollY window of cells starting at the
                    // current tile.
                    tmpScroller.paintCells(currentAtileX, currentAtileY, currentAtileX + tmpScroller.scrollX, currentAtileY + tmpScroller.scrollY);
                } else {
                    // Partial repaint. The first paintCells covers the newly exposed columns at
                    // full buffer height, the second the newly exposed rows at full buffer width.
                    // Moving right from markX 0 to tileOffsetX 20 with 16-pixel cells and scrollX
                    // 17 gives a column range of 17 to 18.
                    int initAtileX = (tmpScroller.tileOffsetX >= tmpScroller.markX ? currentCtileX : currentAtileX);
                    int initAtileY = (tmpScroller.tileOffsetY >= tmpScroller.markY ? currentCtileY : currentAtileY);
                    int markerCtriX = currentAtileX + currentCtileX - initAtileX;
                    int markerCtileY = currentAtileY + currentCtileY - initAtileY;
                    int markerAtileX = initAtileX;
                    if (tmpScroller.markX < tmpScroller.tileOffsetX) {
                        markerAtileX += tmpScroller.scrollX;
                    }
                    int markerCtileX = markerCtriX;
                    markerCtileX += markerAtileX - initAtileX;
                    // When the column range comes out empty, it is widened by one cell in the
                    // direction of motion.
                    if (markerAtileX == markerCtileX) {
                        if (tmpScroller.tileOffsetX > tmpScroller.markX) {
                            markerAtileX--;
                        } else if (tmpScroller.tileOffsetX < tmpScroller.markX) {
                            markerCtileX++;
                        }
                    }
                    int markerAtileY = initAtileY;
                    if (tmpScroller.markY <= tmpScroller.tileOffsetY) {
                        markerAtileY = markerCtileY;
                    }
                    tmpScroller.paintCells(markerAtileX, markerAtileY, markerCtileX, tmpScroller.scrollY + markerAtileY);
                    int tmpMarker = tmpScroller.scrollX + initAtileX;
                    if (tmpScroller.markY < tmpScroller.tileOffsetY) {
                        initAtileY += tmpScroller.scrollY;
                    }
                    if (tmpScroller.markY < tmpScroller.tileOffsetY) {
                        markerCtileY = tmpScroller.scrollY + markerCtileY;
                    }
                    // Same one-cell widening for the row range.
                    if (initAtileY == markerCtileY) {
                        if (tmpScroller.tileOffsetY > tmpScroller.markY) {
                            initAtileY--;
                        } else if (tmpScroller.tileOffsetY < tmpScroller.markY) {
                            markerCtileY++;
                        }
                    }
                    tmpScroller.paintCells(markerCtriX, initAtileY, tmpMarker, markerCtileY);
                }
                // Records the tile and pixel position just painted, so the next paint compares
                // against them.
                tmpScroller.lastX = currentAtileX;
                tmpScroller.lastY = currentAtileY;
                tmpScroller.markX = tmpScroller.tileOffsetX;
                tmpScroller.markY = tmpScroller.tileOffsetY;
            } else {
                // Still within the same tile: only the pixel marks move and no cells are
                // repainted.
                tmpScroller.markX = tmpScroller.tileOffsetX;
                tmpScroller.markY = tmpScroller.tileOffsetY;
            }
            if ((this.phase % 3 == 0) || (this.phase % 3 == 2)) {
                // The buffer wraps around, so the view's start inside it is the offset modulo its
                // size. With buffer width 272 and tileOffsetX 300 the split falls at pixel 28, and
                // the four calls copy the four pieces around that point.
                int initPixelX = tmpScroller.tileOffsetX % tmpScroller.viewWidth;
                int initPixelY = tmpScroller.tileOffsetY % tmpScroller.viewHeight;

                int offsetPixelX = tmpScroller.viewWidth - initPixelX;
                int offsetPixelY = tmpScroller.viewHeight - initPixelY;
                int targetPixelX = tmpScroller.viewWidth - offsetPixelX;
                int targetPixelY = tmpScroller.viewHeight - offsetPixelY;

                //缓冲区是环形的，分四块贴到屏幕上
                tmpScroller.drawClipped(graphics, 0, 0, offsetPixelX, offsetPixelY, -initPixelX, -initPixelY);
                tmpScroller.drawClipped(graphics, offsetPixelX, 0, targetPixelX, offsetPixelY, offsetPixelX, -initPixelY);
                tmpScroller.drawClipped(graphics, 0, offsetPixelY, offsetPixelX, targetPixelY, -initPixelX, offsetPixelY);
                tmpScroller.drawClipped(graphics, offsetPixelX, offsetPixelY, targetPixelX, targetPixelY, offsetPixelX, offsetPixelY);
            }
        }
        if (this.layers != null) {
            // Starts at 1, so this loop never queues tiles from layer 0.
            for (int layerIndex = 1; layerIndex < this.layers.length; layerIndex++) {
                //逐层遍历layers
                if ((layerIndex < 0) || (layerIndex > this.layers.length)) {
                    throw new IndexOutOfBoundsException();
                }
                TileLayer tileLayer = this.layers[layerIndex];
                // A null layer returns from paint, so any later layers are not queued either.
                if (tileLayer == null) {
                    return;
                }

                // Each cell moves the draw position by the layer's own step instead of a fixed 16
                // pixels.
                int stepPixelX = tileLayer.stepX;
                int stepPixelY = tileLayer.stepY;

                int iterPosX;
                int iterPosY = offsetY; //初始y像素值

                for (int yIndex = startRow; yIndex <= endRow; yIndex++) {
                    iterPosX = offsetX;//初始x像素值
                    for (int xIndex = startPixel; xIndex <= endPixel; xIndex++) {
                        int cell = tileLayer.getCell(xIndex, yIndex);
                        int tileSetIndex = cell >> 12 & 0xF; //从12位开始，取4位
                        if (tileSetIndex != 0) {
                            tileSetIndex--;
                            Sprite tileSetSpi = null;
                            if (tileSets != null && tileSetIndex <= tileSets.length - 1) {
                                tileSetSpi = tileSets[tileSetIndex];
                            }

                            if (tileSetSpi != null) {
                                // The tile number is decoded here with its flag bits; an
                                // out-of-range index makes getTile return null, and nothing is
                                // drawn.
                                int tileIndex = ((cell >> 0 & 0x1FF) - 1);
                                int tileFlag = ((cell >> 9) & 0x7);
                                Tile tile = tileSetSpi.getTile(tileIndex);
                                if (tile != null && (this.phase % 3 == 0 || this.phase % 3 == 1)) {
                                    //此处才进行图片的绘制
                                    tileSetSpi.draw(null, iterPosX, iterPosY, tileIndex, tileFlag);
                                }
                            }
                        }
                        iterPosX += stepPixelX;
                    }
                    iterPosY += stepPixelY;
                }
            }
        }
    }


    /**
     * Runs one loading stage and returns true while loading was still active when called. After
     * step 3, or any step above 3, loading is cleared, so later calls return false. A read
     * IOException is printed and the step carries on with what it has.
     */
    public final boolean loadStep(int step) {
        boolean nextStep = false;
        if (this.loading) {
            nextStep = true;
            switch (step) {
                case 0:
                    try {
                        this.columnCount = GameUtil.readUnsignedShort(this.stream);
                        this.rowCount = GameUtil.readUnsignedShort(this.stream);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // The name count is read before the names; the names are turned into Sprite
                    // loads in step 2.
                    int tileSetNumber = 0;
                    try {
                        tileSetNumber = GameUtil.readUnsignedShort(this.stream);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    this.tileSetNames = new String[tileSetNumber];
                    for (int index = 0; index < tileSetNumber; index++) {
                        this.tileSetNames[index] = GameUtil.readUtfString(this.stream);
                    }
                    TileLayer[] loadedTileLayers = new TileLayer[2];
                    int realLayerCount = 0;
                    // Up to two layers, each preceded by a byte that must be 1 for the layer data
                    // to follow.
                    for (int index = 0; index < 2; index++) {
                        try {
                            if (GameUtil.readByte(this.stream) == 1) {
                                loadedTileLayers[index] = TileLayer.load(this.stream);
                                realLayerCount++;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    //赋值给真正的layers管理
                    this.layers = new TileLayer[realLayerCount];
                    // The array length is the number of layers flagged present, so getLayerCount
                    // reports only those.
                    for (int index = 0; index < realLayerCount; index++) {
                        this.layers[index] = loadedTileLayers[index];
                    }
                    break;
                case 1:
                    try {
                        // Each record is passed straight to the listener and not stored, so
                        // setListener must come before this step.
                        int objCount = GameUtil.readUnsignedShort(this.stream);
                        for (int index = 0; index < objCount; index++) {
                            int type = GameUtil.readByte(this.stream);
                            int tiggerObject = GameUtil.readByte(this.stream);
                            int posX = GameUtil.readUnsignedShort(this.stream);
                            int posY = GameUtil.readUnsignedShort(this.stream);
                            String objectIniPath = GameUtil.readUtfString(this.stream);
                            int cmd = GameUtil.readInt(this.stream, 1);
                            this.listener.handle(type, tiggerObject, posX, posY, objectIniPath, cmd);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    // Frame records follow the object records in the stream, so steps 0 and 1 must
                    // have read their parts first.
                    this.objects = FrameInfo.load(this.stream);
                    this.tileSets = new Sprite[this.tileSetNames.length];
                    // A set that fails to load leaves a null entry; getTile, paint and release all
                    // allow for it.
                    for (int i = 0; i < this.tileSetNames.length; i++) {
                        System.out.println("tileSetName = /map" + this.tileSetNames[i]);
                        //实际地图资源存放路径。
                        this.tileSets[i] = Sprite.load("/map" + this.tileSetNames[i]);
                    }

                    try {
                        // The stream is finished after this step; step 3 reads nothing from it.
                        this.stream.close();
                        this.stream = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                case 3:
                    // The short cast wraps sizes above 32767 pixels, which is more than 2047
                    // cells.
                    this.pixelWidth = (short) (this.columnCount * 16);
                    this.pixelHeight = (short) (this.rowCount * 16);
                    if (scroller == null) {
                        scroller = new TileScroller(this);
                        scroller.dirty = smoothScroll;
                        scroller.setBounds(0, 0, Math.min(GameScreen.screenWidth, this.pixelWidth), Math.min(GameScreen.screenHeight, this.pixelHeight));
                        //按屏幕尺寸计算缓冲区的格子数，多留出滚动用的格子
                        short screenWidth = GameScreen.screenWidth;
                        short screenHeight = GameScreen.screenHeight;
                        // Buffer cells cover the screen plus one spare, plus one more if the
                        // screen is not a whole number of cells. Screen width 240 with 16-pixel
                        // cells gives 16 cells, 256 pixels; width 250 gives 17 cells, 272 pixels.
                        scroller.scrollX = screenWidth / scroller.cellWidth + 1;
                        if (screenWidth % scroller.cellWidth != 0) {
                            scroller.scrollX++;
                        }
                        scroller.scrollY = screenHeight / scroller.cellHeight + 1;
                        if (screenHeight % scroller.cellHeight != 0) {
                            scroller.scrollY++;
                        }
                        scroller.viewWidth = scroller.scrollX * scroller.cellWidth;
                        scroller.viewHeight = scroller.scrollY * scroller.cellHeight;
                        scroller.tileImage = Image.createImage(scroller.viewWidth, scroller.viewHeight);
                        Image buffer = scroller.tileImage;
                        scroller.canvas = new Graphics(buffer.bitmap);
                        scroller.canvas.setColor(0);
                        scroller.canvas.fillRect(0, 0, scroller.viewWidth, scroller.viewHeight);
                    }
                    // Runs even for a reused scroller, so it fits this map's size before reset.
                    scroller.setBounds(0, 0, Math.min(GameScreen.screenWidth, this.pixelWidth), Math.min(GameScreen.screenHeight, this.pixelHeight));
                    scroller.reset();
                // Step 3 falls through to here, which ends loading.
                default:
                    this.loading = false;
                    break;
            }
        }
        return nextStep;
    }

    /**
     * Sets basePath and opens the matching .m resource. "/maps/town.ini" gives basePath "/maps"
     * and opens "/maps/town.m". A slash at index 0 or no slash gives basePath "". Returns whether
     * the stream opened, which is also the new loading state.
     */
    public final boolean loadMap(String configFileName) {
        boolean mapLoading = false;
        mapPath = configFileName;
        int temPos = configFileName.lastIndexOf('/');
        basePath = null;
        if (temPos <= 0) {
            basePath = "";
        } else {
            basePath = configFileName.substring(0, temPos);
        }
        if (configFileName.endsWith(".ini")) {
            configFileName = configFileName.substring(0, configFileName.length() - 4) + ".m";
        }
        this.stream = BeginMidlet.getActiveMidlet().openResource(configFileName);
        if (this.stream != null) {
            mapLoading = true;
        }
        this.loading = mapLoading;
        if (!this.loading) {
            System.out.println("地图文件读取错误  " + configFileName);
        }

        return this.loading;
    }

    public final FrameInfo[] getObjects() {
        return this.objects;
    }

    public final int getLayerCount() {
        return this.layers.length;
    }

    public final Sprite getTileSet(int i) {
        if (this.tileSets == null || i > this.tileSets.length - 1) {
            return null;
        }
        return this.tileSets[i];
    }

    /**
     * Negative sizes are stored as 0.
     */
    public final void setViewSize(int viewWidth2, int viewHeight2) {
        if (viewWidth2 < 0) {
            this.viewWidth = 0;
        } else {
            this.viewWidth = viewWidth2;
        }
        if (viewHeight2 < 0) {
            this.viewHeight = 0;
        } else {
            this.viewHeight = viewHeight2;
        }
    }


    public final int getColumnCount() {
        return this.columnCount;
    }

    /**
     * Adds offset to every tile set's imageId. With fullRedraw the set's tiles are rebuilt and
     * every cell of that set with a nonzero flag, across all layers, is requested from the cache
     * under the set's image id. Without fullRedraw the set is only marked dirty.
     */
    public final void shiftTileSets(int offset) {
        if (this.tileSets != null) {
            int length = this.tileSets.length;
            for (int setIndex = 0; setIndex < length; setIndex++) {
                if (this.tileSets[setIndex] != null) {
                    // Moves each set to another SpriteCache slot; the image id shifted here is the
                    // one the rebuilds and queued draws use.
                    this.tileSets[setIndex].imageId += offset;
                    if (fullRedraw) {
                        SpriteCache.buildTiles(this.tileSets[setIndex].imageId);
                        int imageId = this.tileSets[setIndex].imageId;
                        for (int layerIndex = 0; layerIndex < this.layers.length; layerIndex++) {
                            TileLayer tileLayer = this.layers[layerIndex];
                            for (int column = 0; column < tileLayer.columns; column++) {
                                for (int row = 0; row < tileLayer.rows; row++) {
                                    int cell = tileLayer.getCell(column, row);
                                    int tileSetIndex = (cell >> 12) & 15;
                                    // Only this set's cells, whose frames are cached under its id.
                                    if (tileSetIndex == setIndex + 1) {
                                        Sprite sprite;
                                        int spriteIndex = tileSetIndex - 1;
                                        if (this.tileSets == null || spriteIndex > this.tileSets.length - 1) {
                                            sprite = null;
                                        } else {
                                            sprite = this.tileSets[spriteIndex];
                                        }
                                        if (sprite != null) {
                                            int tileIndex = ((cell >> 0) & 511) - 1;
                                            int tileFlag = (cell >> 9) & 7;
                                            Tile tile = null;
                                            if (sprite.frames != null && tileIndex >= 0 && tileIndex < sprite.frames.length) {
                                                tile = sprite.frames[tileIndex];
                                            }
                                            // The frame is requested under the remapped index from
                                            // sprite.indices, the same mapping Sprite.draw
                                            // applies.
                                            if (tile != null && tileFlag != 0 && tileIndex <= sprite.indices.length - 1 && tileIndex >= 0) {
                                                SpriteCache.getFrame(imageId, sprite.indices[tileIndex], tileFlag, false);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        SpriteCache.markDirty(this.tileSets[setIndex].imageId);
                    }
                } else {
                    System.out.println("---tileSets null----------  " + setIndex);
                }
            }
        }
    }

    /**
     * Goes through setViewPosition, so the result is clamped to the map.
     */
    public final void scrollBy(int dx, int dy) {
        setViewPosition(this.viewX + dx, this.viewY + dy);
    }

    public final int getRowCount() {
        return this.rowCount;
    }

    public final TileLayer getBaseLayer() {
        if (this.layers.length < 0) {
            throw new IndexOutOfBoundsException();
        }
        // Layer 0, which the layer loop in paint skips.
        return this.layers[0];
    }

    public final int getViewX() {
        return this.viewX;
    }

    public final int getViewY() {
        return this.viewY;
    }

    /**
     * Drops the shared scroller, so the next step 3 builds a new buffer, and clears each loaded
     * set's frame table in SpriteCache.
     */
    public final void release() {
        scroller = null;
        if (this.tileSets != null) {
            int length = this.tileSets.length;
            for (int i = 0; i < length; i++) {
                // A tile set that failed to load left its entry null.
                if (this.tileSets[i] != null) {
                    SpriteCache.resetFrameTable(this.tileSets[i].imageId);
                }
            }
        }
        this.tileSets = null;
        this.layers = null;
        this.objects = null;
    }
}
