/**
 * Boxes one parsed integer until DataReader packs it into short[].
 */
final class NumberNode {
    int value = 0;

    NumberNode(DataReader reader, int val) {
        value = val;
    }
}
