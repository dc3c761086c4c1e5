/**
 * One element of the battle field's unit or weapon array: its numbered values, and for a weapon
 * its sin levels and the records that the save keeps.
 */
public final class Box {
    int[] values;
    int[] sinLevels;
    int[] records;

    Box(int size) {
        this.values = new int[size];
    }
}
