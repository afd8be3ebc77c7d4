/*
 * Holds one value tagged by valueType: 0 int, 1 index, 2 string. resolveValue renders it as text,
 * caches that text and sets the tag to 2.
 */
package app.net;

public final class CachedValue {
    byte valueType;

    volatile int intValue;

    volatile int indexValue;

    volatile String stringValue;

    public final String resolveValue() {
        String result = "";
        if (valueType == 0) {
            result = "" + intValue;
        } else if (valueType == 1) {
            result = "" + indexValue;
        } else if (valueType == 2) {
            result = "" + stringValue;
        }
        valueType = 2;
        stringValue = result;
        return result;
    }
}
