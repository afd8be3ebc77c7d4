/*
 * Loads a binary sprite resource into three short tables: image regions, frame layouts built from
 * region quads, rectangles and points, and sequences that list frames, with optional per-frame
 * delays. load fills the tables and sets loaded. The copy constructor shares those same arrays and
 * only resets its own playback state. Playback state is animIndex plus frameIndex. update and
 * advanceFrame move frameIndex, and tickRepeat counts completed passes. drawFrame resolves the
 * current frame through getPoseIndex, places each quad according to the sequence's effect id and
 * hands it to SpriteCache, either drawn at once or queued.
 */
package com.basic;

import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.graphics.Graphics;

public final class Sprite {
    /**
     * Indexed as [quad rot][sequence effect id] in drawFrame to give the single mirror mode passed
     * to SpriteCache; both indexes must be in 0..7.
     */
    private static byte[][] transformTable = new byte[][]{
            {0, 1, 2, 3, 4, 5, 6, 7},
            {1, 0, 3, 2, 5, 4, 7, 6},
            {2, 3, 0, 1, 6, 7, 4, 5},
            {3, 2, 1, 0, 7, 6, 5, 4},
            {4, 6, 5, 7, 0, 2, 1, 3},
            {5, 7, 4, 6, 1, 3, 0, 2},
            {6, 4, 7, 5, 2, 0, 3, 1},
            {7, 5, 6, 4, 3, 1, 2, 0}};
    private static byte[][] cornerTable = new byte[][]{
            {6, 5, 2, 1},
            {7, 4, 3, 0},
            {4, 7, 0, 3},
            {5, 6, 1, 2},
            {1, 2, 5, 6},
            {0, 3, 4, 7},
            {3, 0, 7, 4},
            {2, 1, 6, 5}};
    /**
     * Set by tickRepeat once the last frame of a pass is reached, and consumed when the frame
     * wraps back to the start.
     */
    private boolean cycleDone;
    /**
     * For one-frame sequences, tickRepeat toggles this flag so that a pass counts on every second
     * call.
     */
    private boolean pingPending;
    /**
     * Position within the current sequence, not an index into frames; getPoseIndex does that
     * mapping.
     */
    private short animIndex;
    private short frameIndex;
    private short[] clipRect;
    /**
     * Time in milliseconds at which the current timed frame started, compared against its delay in
     * update.
     */
    private long lastTime;
    private boolean frameStarted;
    private boolean paused;
    private short anchorX;
    private short anchorY;
    public boolean reversed;
    /**
     * Every pass counter reset (setSequence, or tickRepeat finishing) restores repeatCount to this
     * value.
     */
    private byte defaultRepeat = 1;
    public byte repeatCount;
    /**
     * While true, an untimed sequence does not advance on the next update, so its first frame is
     * shown at least once. drawFrame also clears it.
     */
    private boolean firstFrame;
    /**
     * When true, drawing goes through SpriteCache.splitFrames and addFrame by region index instead
     * of passing source rectangles.
     */
    boolean batched;
    private short regionCount;
    /**
     * Each row is [x, y, width, height] of a source rectangle in the image named by pngName.
     */
    public short[][] regions;
    private short frameCount;
    /**
     * Each row is [total length, quad count, rect count, point count, four extent values] followed
     * by quads of 4 shorts (region index, x, y, rot), rects of 4 and points of 2.
     */
    private short[][] frames;
    private short sequenceCount;
    /**
     * Each row is [total length, entry count, type, effect id] followed by entries. Type 1 entries
     * are (frame index, delay) pairs; any other type stores bare frame indices.
     */
    private short[][] sequences;
    public String spritePath;
    public String pngName;
    public short imageHandle;
    public boolean loaded;

    public Sprite() {
        this.positionEnabled = true;
        this.reversed = false;
        this.repeatCount = this.defaultRepeat;
        this.firstFrame = true;
    }

    /**
     * Shares the source's region, frame and sequence arrays, so both sprites see the same data.
     * Playback starts fresh, and loaded is forced true.
     */
    public Sprite(Sprite sprite) {
        this.positionEnabled = true;
        this.reversed = false;
        this.repeatCount = this.defaultRepeat;
        this.firstFrame = true;
        this.batched = sprite.batched;
        this.regionCount = sprite.regionCount;
        this.regions = sprite.regions;
        this.frameCount = sprite.frameCount;
        this.frames = sprite.frames;
        this.sequenceCount = sprite.sequenceCount;
        this.sequences = sprite.sequences;
        this.spritePath = sprite.spritePath;
        this.pngName = sprite.pngName;
        this.imageHandle = sprite.imageHandle;
        this.loaded = true;
    }

    /**
     * Wraps in both directions: with 4 entries, forward 3 becomes 0 and reversed 0 becomes 3.
     * Clearing frameStarted makes update restart the delay timer.
     */
    private void advanceFrame() {
        if (this.reversed) {
            --this.frameIndex;
            if (this.frameIndex < 0)
                this.frameIndex = (short) (sequences[this.animIndex][1] - 1);
            this.frameStarted = false;
        } else {
            this.frameIndex = (short) ((frameIndex + 1) % sequences[this.animIndex][1]);
            this.frameStarted = false;
        }
    }

    private int getPoseIndex() {
        // Entries are two shorts wide for type 1 sequences, so entry k is read at 4 + 2k;
        // otherwise it is at 4 + k.
        return (this.sequences[this.animIndex][2] != 1 ? 0 : 1) != 0 ? this.sequences[this.animIndex][this.frameIndex * 2 + 4] : this.sequences[this.animIndex][this.frameIndex + 4];
    }

    public final int getPosX() {
        return this.posX;
    }

    public final void setSequence(int index) {
        // Re-selecting the current sequence does nothing, so calling this every tick does not
        // restart the animation.
        if (index != this.animIndex) {
            if (index < 0 || index >= this.sequenceCount)
                throw new IndexOutOfBoundsException();
            this.animIndex = (short) index;
            // Reversed playback starts from the last entry, so it counts down to 0.
            if (this.reversed) {
                this.frameIndex = (short) (sequences[this.animIndex][1] - 1);
            } else {
                this.frameIndex = 0;
            }
            this.frameStarted = false;
            this.firstFrame = true;
            this.cycleDone = false;
            this.pingPending = false;
            this.repeatCount = this.defaultRepeat;
        }
    }

    private boolean positionEnabled = true;
    private short posX;
    private short posY;

    /**
     * Values are truncated to short; drawFrame overwrites them whenever positionEnabled is true.
     */
    public final void setPosition(int x, int y) {
        this.posX = (short) x;
        this.posY = (short) y;
    }

    public final void drawAt(int x, int y, int priority) {
        // A null Graphics makes drawFrame queue the frame in SpriteCache rather than draw it.
        this.drawFrame((Graphics) null, x, y, priority);
    }

    public final void setPngName(String pngName) {
        this.pngName = pngName;
        // Only the image handle changes here; regions split earlier for a batched sprite are not
        // redone.
        this.imageHandle = SpriteCache.indexOfName(pngName);
    }

    public final void load(String path, String pngName) {
        try {
            // Normalises the path, so "hero" becomes "/hero.sprite" before it is opened as a
            // resource.
            if (path.endsWith(".sprite") == false) {
                path = path + ".sprite";
            }
            if (path.startsWith("/") == false) {
                path = "/" + path;
            }
            spritePath = path;
            this.pngName = pngName;
            this.imageHandle = SpriteCache.indexOfName(this.pngName);
            InputStream in = BeginMidlet.getActiveMidlet().openResource(path);
            DataInputStream in2 = new DataInputStream(in);
            int temp = in2.readInt();
            // The stream must start with this exact int, then a matching version byte and a flag
            // byte with its low bit set; otherwise loading stops.
            if (temp != 1397772888) {
                throw new Exception("invalid SpriteX format\n");
            }
            if (in2.readByte() != 34) {
                throw new Exception("version no matching\n");
            }
            if ((in2.readByte() & 1) != 1) {
                throw new Exception("byte sequence error\n");
            }


            this.regionCount = (short) in2.readInt();
            this.regions = new short[this.regionCount][4];
            for (int i = 0; i < this.regionCount; i++) {
                this.regions[i][0] = (short) in2.readShort();
                this.regions[i][1] = (short) in2.readShort();
                this.regions[i][2] = (short) in2.readShort();
                this.regions[i][3] = (short) in2.readShort();

            }

            this.frameCount = (short) in2.readInt();
            this.frames = new short[this.frameCount][];
            for (int i = 0; i < this.frameCount; i++) {
                int quadCount = in2.readInt(), rectCount = in2.readInt(), pointCount = in2.readInt();
                // Header of 8 plus each part's width, e.g. 2 quads, 1 rect and 3 points give 8 + 8
                // + 4 + 6 = 26 shorts.
                int totalSize = 8 + quadCount * 4 + rectCount * 4 + pointCount * 2;
                this.frames[i] = new short[totalSize];
                this.frames[i][0] = (short) totalSize;
                this.frames[i][1] = (short) quadCount;
                this.frames[i][2] = (short) rectCount;
                this.frames[i][3] = (short) pointCount;

                this.frames[i][4] = (short) in2.readShort();
                this.frames[i][5] = (short) in2.readShort();
                this.frames[i][6] = (short) in2.readShort();
                this.frames[i][7] = (short) in2.readShort();

                int index = 8;
                for (int j = 0; j < quadCount; j++) {
                    this.frames[i][index + 0] = (short) in2.readShort();
                    this.frames[i][index + 1] = (short) in2.readShort();
                    this.frames[i][index + 2] = (short) in2.readShort();
                    this.frames[i][index + 3] = (short) in2.readShort();
                    index += 4;
                }
                for (int j = 0; j < rectCount; j++) {
                    this.frames[i][index + 0] = (short) in2.readShort();
                    this.frames[i][index + 1] = (short) in2.readShort();
                    this.frames[i][index + 2] = (short) in2.readShort();
                    this.frames[i][index + 3] = (short) in2.readShort();
                    index += 4;
                }
                for (int j = 0; j < pointCount; j++) {
                    this.frames[i][index + 0] = (short) in2.readShort();
                    this.frames[i][index + 1] = (short) in2.readShort();
                    index += 2;
                }
            }

            this.sequenceCount = (short) in2.readInt();
            this.sequences = new short[this.sequenceCount][];
            for (int i = 0; i < this.sequenceCount; i++) {
                int length = in2.readInt();

                byte type = in2.readByte();
                int totalSize;
                if (type == 1) {
                    // Timed sequences store two shorts per entry, so 3 entries of type 1 need 4 +
                    // 6 = 10 shorts, against 7 for any other type.
                    totalSize = 4 + length * 2;
                } else {
                    totalSize = 4 + length;
                }
                this.sequences[i] = new short[totalSize];
                this.sequences[i][0] = (short) totalSize;
                this.sequences[i][1] = (short) length;
                this.sequences[i][2] = type;
                // Read as an int but kept as a short; drawFrame uses it as the effect id for
                // placing quads.
                this.sequences[i][3] = (short) in2.readInt();
                int index = 4;
                if (type == 1) {
                    for (int j = 0; j < length; j++) {
                        this.sequences[i][index] = (short) in2.readShort();
                        this.sequences[i][index + 1] = (short) in2.readShort();
                        index += 2;
                    }
                } else {
                    for (int j = 0; j < length; j++) {
                        this.sequences[i][index] = (short) in2.readShort();
                        index++;
                    }
                }
            }
            // Batched sprites register their regions with the cache before use, so addFrame can
            // refer to them by index.
            if (this.batched) {
                SpriteCache.splitFrames(this.imageHandle, this.regions);
            }
            this.loaded = true;
            in.close();
        } catch (Exception ex) {
            System.out.println("Resource getKSprite wrong sprite : " + path + " png:" + pngName);
            ex.printStackTrace();

        }
    }

    public final void draw(Graphics g, int x, int y) {
        this.drawFrame(g, x, y, 0);
    }

    public final void drawFrame(Graphics g, int x, int y, int priority) {
        if (firstFrame) {
            firstFrame = false;
        }
        // 1. 判断是否锁定虚拟坐标

        if (positionEnabled) {
            // The position is recorded even when nothing is loaded, so getPosX, getPosY and
            // collision use the last draw point.
            this.posX = (short) x;
            this.posY = (short) y;
        }

        if (loaded == false) {
            return;
        }

        int offX = x - this.anchorX;
        int offY = y - this.anchorY;
        // The priority minus the anchor is passed as the last argument to queueFrame and addFrame.
        int triX = priority - this.anchorY;
        int frameIdx = getPoseIndex();
        int wallCnt = this.frames[frameIdx][1];
        int p0 = 8;
        // Only the quads are drawn; rects and points in the frame are read by getBounds, getPart
        // and getFrameRegionId.
        for (int i = 0; i < wallCnt; i++, p0 += 4) {
            short rIdx = this.frames[frameIdx][p0 + 0];
            int dx = this.frames[frameIdx][p0 + 1] + offX;
            int dy =  this.frames[frameIdx][p0 + 2] + offY;
            short rot = this.frames[frameIdx][p0 + 3];
            short rx = this.regions[rIdx][0], ry = this.regions[rIdx][1];
            short rw = this.regions[rIdx][2];
            int rh = this.regions[rIdx][3];

            // 根据变换计算绘制位置
            int destX, destY, destWidth, destHeight;
            short effectId = this.sequences[this.animIndex][3];
            // Without bit 4 of rot, width and height are swapped, which the effect cases use when
            // mirroring.
            if ((rot & 4) != 0) {
                destWidth = rw;
                destHeight = rh;
            } else {
                destWidth = rh;
                destHeight = rw;
            }
            // diffX and diffY are the negated quad offsets from the anchored origin, so the effect
            // cases can mirror the quad about offX and offY.
            int diffX = offX - dx, diffY = offY - dy;
            switch (sequences[this.animIndex][3]) {
                case 0:
                {
                    destX = dx;
                    destY = dy;
                    break;
                }
                case 1:
                {
                    destX = dx;
                    destY = offY - (destWidth - diffY);
                    break;
                }
                case 2:
                {
                    // Mirrors horizontally: with offX 100, a quad x of 10 and destHeight 20, dx is
                    // 110 and diffX is -10, so destX = 100 - (20 + 10) = 70.
                    destX = offX - (destHeight - diffX);
                    destY = dy;
                    break;
                }
                case 3:
                {
                    destX = offX - (destHeight - diffX);
                    destY = offY - (destWidth - diffY);
                    break;
                }
                case 4:
                {
                    // Swaps the axes: the quad's y offset becomes its x offset and the reverse.
                    destX = offX - diffY;
                    destY = offY - diffX;
                    break;
                }
                case 5:
                {
                    destX = offX - (destWidth - diffY);
                    destY = offY - diffX;
                    break;
                }
                case 6:
                {
                    destX = offX - diffY;
                    destY = offY - (destHeight - diffX);
                    break;
                }
                case 7:
                {
                    destX = offX - (destWidth - diffY);
                    destY = offY - (destHeight - diffX);
                    break;
                }
                default:
                    destX = dx;
                    destY = dy;
            }

            // 剪裁并推入批处理队列
            byte mirrorMode = transformTable[rot][effectId];
            if (clipRect != null) {
                // Only the bottom edge is clipped: with destY 90, rh 20 and clipRect[3] 100, the
                // height becomes 10.
                if ((destY + rh) > clipRect[3]) {
                    rh = clipRect[3] - destY;
                }
                if (!batched) {
                    // Clipped frames are always queued, even when a Graphics is given.
                    SpriteCache.queueFrame(this.imageHandle, destX, destY, rx, ry, rw, rh, 0, mirrorMode, triX);
                } else {
                    SpriteCache.splitFrames(this.imageHandle, this.regions);
                    SpriteCache.addFrame(this.imageHandle, destX, destY, rIdx, rw, rh, mirrorMode, triX);
                }
            }
            // 普通绘制路径
            else {
                if (!batched) {
                    // A frame is drawn at once only when a Graphics is given, the sprite is not
                    // batched and no clip is set.
                    if (g == null) {
                        SpriteCache.queueFrame(this.imageHandle, destX, destY, rx, ry, rw, rh, 0, mirrorMode, triX);
                    } else {
                        SpriteCache.renderFrame(g, this.imageHandle, destX, destY, rx, ry, rw, rh, 18, mirrorMode);
                    }
                } else {
                    SpriteCache.splitFrames(this.imageHandle, this.regions);
                    SpriteCache.addFrame(this.imageHandle, destX, destY, rIdx, rw, rh, mirrorMode, triX);
                }
            }
        }

    }

    public final void setClip(short[] clipRect) {
        this.clipRect = clipRect;
    }

    /**
     * Uses the first rect of each sprite's current frame, moved by each sprite's position. If
     * either rect has zero width or height, there is no hit.
     */
    public final boolean collidesWith(Sprite other) {
        short[] bounds = this.getBounds();
        short[] otherBounds = other.getBounds();
        boolean hit;
        if (bounds[2] != 0 && bounds[3] != 0 && otherBounds[2] != 0 && otherBounds[3] != 0) {
            int left = this.posX + bounds[0];
            int top = this.posY + bounds[1];
            short width = bounds[2];
            short height = bounds[3];
            short otherX = other.posX;
            hit = GameUtil.isIntersecting(left, top, width, height, otherBounds[0] + otherX, other.posY + otherBounds[1], otherBounds[2], otherBounds[3]);
        } else {
            hit = false;
        }
        return hit;
    }

    public final int getPosY() {
        return this.posY;
    }

    public final void setFrame(int index) {
        // The index must lie within the current sequence's entry count; otherwise it throws.
        if (index >= 0 && index < this.sequences[this.animIndex][1]) {
            this.frameIndex = (short) index;
            this.frameStarted = false;
        } else {
            throw new IndexOutOfBoundsException();
        }
    }

    public final void drawWithAnchor(int x, int y) {
        // The y coordinate doubles as the priority value passed on to the cache.
        this.drawFrame((Graphics) null, x, y, y);
    }

    public final int getAnimIndex() {
        return this.animIndex;
    }

    /**
     * Returns a copy of the index-th rect of the current frame, or null when index is not below
     * the rect count, which covers any index when there are no rects.
     */
    public final short[] getPart(int index) {
        short[] part = new short[4];
        int pose = this.getPoseIndex();
        short rectCount = this.frames[pose][2];
        int quadCount = this.frames[pose][1];
        if (index >= rectCount) {
            part = null;
        } else if (rectCount != 0) {
            // Rects start after the 8-short header and all quads, e.g. with 2 quads, rect 1 starts
            // at 8 + 8 + 4 = 20.
            System.arraycopy(this.frames[pose], 8 + quadCount * 4 + index * 4, part, 0, part.length);
        }

        return part;
    }

    public final int getSequenceCount() {
        return this.sequenceCount;
    }

    public final int getFrameIndex() {
        return this.frameIndex;
    }

    public final boolean isLastFrame() {
        return this.frameIndex == this.sequences[this.animIndex][1] - 1;
    }

    /**
     * Returns true once repeatCount full passes have completed, then resets the count. It must be
     * called each tick together with update, because it catches the last frame when it is shown
     * and counts the pass once the index wraps back.
     */
    public final boolean tickRepeat() {
        boolean done = true;
        if (this.repeatCount > 0) {
            // A one-frame sequence never changes index, so a pass is marked on every second call:
            // the first call sets pingPending, and the second marks the cycle.
            if (this.sequences[this.animIndex][1] == 1) {
                if (this.pingPending) {
                    this.cycleDone = true;
                    this.pingPending = false;
                } else {
                    this.pingPending = true;
                }
            } else if (this.reversed) {
                if (this.frameIndex == 0) {
                    this.cycleDone = true;
                }
            } else if (this.frameIndex >= this.sequences[this.animIndex][1] - 1) {
                this.cycleDone = true;
            }
        }

        // A pass only counts once the index is back at its starting entry. For 3 forward frames,
        // reaching entry 2 marks it, and the next call at entry 0 decrements.
        if (this.cycleDone && (this.reversed ? this.frameIndex == this.sequences[this.animIndex][1] - 1 : this.frameIndex == 0)) {
            this.cycleDone = false;
            --this.repeatCount;
            if (this.repeatCount <= 0) {
                this.repeatCount = this.defaultRepeat;
                return done;
            }
        }

        done = false;
        return done;
    }

    public final void update() {
        if ((!this.paused ? 1 : 0) != 0) {
            long now = System.currentTimeMillis();
            if ((!this.paused ? 1 : 0) != 0) {
                // Timed sequences step when the elapsed time reaches the current entry's delay.
                // For example, with a delay of 100 and 120 ms passed, one step is taken and the
                // timer restarts. At most one step is taken per call.
                if ((this.sequences[this.animIndex][2] == 1 ? 1 : 0) != 0) {
                    if (!this.frameStarted) {
                        this.frameStarted = true;
                        this.lastTime = now;
                    }

                    short delay = this.sequences[this.animIndex][this.frameIndex * 2 + 4 + 1];
                    if ((now - this.lastTime) >= delay) {
                        this.advanceFrame();
                        this.lastTime = now;
                    }
                } else {
                    if (!this.frameStarted) {
                        this.frameStarted = true;
                    }
                    // Untimed sequences step once per call, except the first call after a reset of
                    // firstFrame.
                    if (this.firstFrame) {
                        this.firstFrame = false;
                    } else {
                        this.advanceFrame();
                    }
                }
            }
        }
    }

    public final int getSequenceLength() {
        return this.sequences[this.animIndex][1];
    }

    /**
     * Returns the first rect of the current frame, or all zeros when the frame has none, which
     * collidesWith treats as no hit.
     */
    public final short[] getBounds() {
        short[] bounds = new short[4];
        int pose = this.getPoseIndex();
        short rectCount = this.frames[pose][2];
        int quadCount = this.frames[pose][1];
        if (rectCount != 0) {
            System.arraycopy(this.frames[pose], 8 + quadCount * 4, bounds, 0, bounds.length);
        }

        return bounds;
    }

    public final int getWidth() {
        int pose = this.getPoseIndex();
        int left = this.frames[pose][6] + this.posX;
        // posX cancels out, so the width is just extent value 7 minus extent value 6 of the frame.
        return this.frames[pose][7] + this.posX - left;
    }

    public final int getHeight() {
        int pose = this.getPoseIndex();
        int top = this.frames[pose][4] + this.posY;
        // Likewise, the height is extent value 5 minus extent value 4, regardless of posY.
        return this.frames[pose][5] + this.posY - top;
    }

    public final int getFrameRegionId() {
        // Frames with no points throw.
        if (this.frames[this.sequences[this.animIndex][this.sequences[this.animIndex][2] == 1 ? this.frameIndex * 2 + 4 : this.frameIndex + 4]][3] <= 0) {
            throw new ArrayIndexOutOfBoundsException();
        } else {
            // Otherwise it returns the second short of the first point. With 1 quad and 2 rects,
            // that short sits at 8 + 4 + 8 + 1 = 21.
            return this.frames[this.sequences[this.animIndex][this.sequences[this.animIndex][2] == 1 ? this.frameIndex * 2 + 4 : this.frameIndex + 4]][this.frames[this.sequences[this.animIndex][this.sequences[this.animIndex][2] == 1 ? this.frameIndex * 2 + 4 : this.frameIndex + 4]][1] * 4 + this.frames[this.sequences[this.animIndex][this.sequences[this.animIndex][2] == 1 ? this.frameIndex * 2 + 4 : this.frameIndex + 4]][2] * 4 + 8 + 0 + 1];
        }
    }
}
