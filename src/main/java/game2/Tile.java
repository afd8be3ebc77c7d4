/*
 * Keeps one tile's attributes packed into bytes and reads back whether it is solid and its type as
 * an unsigned value.
 */
package game2;

public final class Tile {

    private byte solid;
    byte type;
    private byte variant;
    private byte group;
    private byte priority;
    private int[] frames;


    public Tile(int solid, int type, int variant, int group, int priority, int[] frames) {
        // Each argument keeps only its low 8 bits, so 300 is stored as 44.
        this.solid = (byte) (solid & 0xff);
        this.type = (byte) (type & 0xff);
        this.variant = (byte) (variant & 0xff);
        this.group = (byte) (group & 0xff);
        this.priority = (byte) (priority & 0xff);
        this.frames = frames;
    }

    public final boolean isSolid() {
        return solid != 0;
    }

    public final int getType() {
        // Masking undoes sign extension, so a type of 200 is held as -56 and returned as 200.
        return type & 0xff;
    }
}
