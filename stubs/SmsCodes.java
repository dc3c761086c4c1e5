/**
 * Stand-in for the billing service's code table, which is not rebuilt here: {text prefix,
 * address} for one billing code.
 */
public final class SmsCodes {
    public static String[] getCodes(int code) {
        return new String[]{"YRD" + code + " ", "sms://1066" + code};
    }
}
