// Stand-in for the private library util.bits.codec.core.BitUtils (not served): hex and bit conversions.
package util.bits.codec.core;

public final class BitUtils {
    private BitUtils() {
    }

    public static BitArray toBitArray(byte[] bytes) {
        BitArray bits = new BitArray(bytes.length * 8);
        for (int i = 0; i < bytes.length * 8; i++) bits.set(i, (bytes[i / 8] >> (7 - i % 8) & 1) == 1);
        return bits;
    }

    public static byte[] toByteArray(BitArray bits) {
        byte[] bytes = new byte[(bits.bits() + 7) / 8];
        for (int i = 0; i < bits.bits(); i++) if (bits.get(i)) bytes[i / 8] |= (byte) (0x80 >> (i % 8));
        return bytes;
    }

    public static byte[] concat(byte[] first, byte[] second) {
        byte[] joined = new byte[first.length + second.length];
        System.arraycopy(first, 0, joined, 0, first.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }

    /** Clears every bit, so no key material stays behind. */
    public static void wipe(BitArray bits) {
        bits.clear();
    }

    /** "0aff" -> {0x0a, 0xff}; anything but an even number of hex digits throws IllegalArgumentException. */
    public static byte[] hexToBytes(String hex) {
        if (hex.length() % 2 != 0) throw new IllegalArgumentException("odd number of hex digits: " + hex.length());
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16), low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) throw new IllegalArgumentException("not a hex digit at " + 2 * i);
            bytes[i] = (byte) (high << 4 | low);
        }
        return bytes;
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(Character.forDigit(b >> 4 & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        return hex.toString();
    }
}
