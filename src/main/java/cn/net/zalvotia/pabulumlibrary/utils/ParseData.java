package cn.net.zalvotia.pabulumlibrary.utils;

public class ParseData {

    /**
     * The bytes as hex text, e.g. "AC 04 10"; null gives "null".
     */
    public static String arr2Str(byte[] b) {
        if (b == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", x & 0xFF));
        }
        return sb.toString();
    }
}
