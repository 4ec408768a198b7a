// Stand-in for the player library's number helpers.
package util;

public final class MathUtils {
    public static long clamp(long value, long min, long max) {
        return Math.max(min, Math.min(value, max));
    }

    /**
     * Index of the last element below value (or equal to it when inclusive) in a sorted array;
     * never below 0.
     */
    public static int floorIndex(long[] array, long value, boolean inclusive) {
        int index = -1;
        while (index + 1 < array.length && (array[index + 1] < value || inclusive && array[index + 1] == value)) {
            index++;
        }
        return Math.max(0, index);
    }
}
