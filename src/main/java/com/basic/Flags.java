/*
 * Holds one static bit set: isMuted is true while bit 1 is clear, consume reports and then clears
 * the given bits, and reset clears the set only when it holds a value other than 0 or 1.
 */
package com.basic;

public final class Flags {
    public static int flags = 0;
    public static int[] values;

    public static boolean isMuted() {
        return (flags & 1) == 0;
    }

    public static boolean isSet(int mask) {
        return (flags & mask) != 0;
    }

    public static boolean reset() {
        boolean removed;
        if (flags != 1 && flags != 0) {
            flags = 0;
            removed = true;
        } else {
            removed = false;
        }

        return removed;
    }

    public static boolean consume(int mask) {
        boolean result = (flags & mask) != 0;
        flags &= ~mask;
        return result;
    }

}
