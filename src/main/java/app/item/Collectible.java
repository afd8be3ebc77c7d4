/*
 * Data holder for a collectible actor: SpriteActor's movement and animation state plus a kind
 * code, numeric values, a byte payload and a label. The constructor records the index and starts
 * state at 2.
 */
package app.item;

import game.battle.BattleScene;

public final class Collectible extends SpriteActor {
    /**
     * Indexed by type: entries 0 and 1 share the box files, and gcType, kdwType and mtongType (2
     * to 4) match the remaining paths; imagePaths runs parallel.
     */
    public static String[] spritePaths = new String[] { "/box.sprite", "/box.sprite", "/gc.sprite", "/kdw.sprite", "/mtong.sprite" };
    public static String[] imagePaths = new String[] { "/box.png", "/box.png", "/gc.png", "/kdw.png", "/mtong.png" };
    private static byte stateIdle = 0;
    private static byte stateOpen = 1;
    public static byte gcType = 2;
    public static byte kdwType = 3;
    public static byte mtongType = 4;
    public static byte typeFive = 5;
    public static byte typeSix = 6;
    public static byte typeSeven = 7;
    public static byte npcKind = 8;
    public static byte collectKind = 9;
    public static byte KIND_MOVE = 10;
    public static byte KIND_FIRE = 11;
    public static byte KIND_BOSS_BOX = 12;
    public byte kind;
    public short valueA;
    public short valueB;
    public byte payloadLength;
    public byte[] payload;
    public short[] values;
    public String label;

    public Collectible(BattleScene bs, int i) {
        super(bs);
        this.label = "";
        index = (short)i;
        state = 2;
    }
}
