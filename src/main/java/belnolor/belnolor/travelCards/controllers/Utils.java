package belnolor.belnolor.travelCards.controllers;

/**
 * Helpers for the card-service answers: the XML carried in their "data" field arrives with its
 * markup escaped, and APDUs travel as hexadecimal text.
 */
public class Utils {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Turns the escaped markup of a card-service answer back into XML. "&amp;" is replaced last, so
     * an escaped entity such as "&amp;lt;" becomes the text "&lt;" and not a tag.
     */
    public static String replaceXMLtags(String xml) {
        if (xml == null) {
            return null;
        }
        return xml.replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&apos;", "'")
                .replace("&amp;", "&");
    }

    /**
     * Upper-case hexadecimal text of the bytes, two digits each, e.g. {0x90, 0x00} gives "9000".
     */
    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            hex[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0F];
            hex[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0F];
        }
        return new String(hex);
    }

    /**
     * Bytes of hexadecimal text, the reverse of toHexString; spaces are ignored and text of odd
     * length is read with a leading zero, so "fff" gives {0x0F, 0xFF}. A character that is not a
     * hex digit throws IllegalArgumentException.
     */
    public static byte[] hexStringToByteArray(String hex) {
        String clean = hex.replace(" ", "");
        if (clean.length() % 2 != 0) {
            clean = "0" + clean;
        }
        byte[] bytes = new byte[clean.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(clean.charAt(i * 2), 16);
            int low = Character.digit(clean.charAt(i * 2 + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Not a hex digit in: " + hex);
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }
}
