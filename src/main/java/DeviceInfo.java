/**
 * What the device tells the game: its billing type (0 sends the SMS texts built from SmsCodes,
 * 1 takes them from the code table), the name of its game-centre entry, and the five parts that
 * every SMS text carries.
 */
public final class DeviceInfo {
    private static int type = 0;
    private static String deviceName = "更多游戏";
    private static String[] parts = {"0", "0", "0", "0", "0"};
    private GameMidlet midlet;

    public DeviceInfo(GameMidlet midlet) {
        this.midlet = midlet;
    }

    public static int getType() {
        return type;
    }

    public static String getDeviceName() {
        return deviceName;
    }

    public static String getFirstPart() {
        return parts[0];
    }

    public static String getSecondPart() {
        return parts[1];
    }

    public static String getThirdPart() {
        return parts[2];
    }

    public static String getFourthPart() {
        return parts[3];
    }

    public static String getFifthPart() {
        return parts[4];
    }

    /**
     * The code table: {text, address} of the SMS for one offer number.
     */
    public final String[] getStrings(int number, int channel) {
        return SmsCodes.getCodes(number);
    }
}
