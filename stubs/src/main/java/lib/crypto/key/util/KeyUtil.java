// Stand-in for the private library lib.crypto.key.util.KeyUtil (not served): hex conversion and the per-ticket
// session key. The derivation is ANSI X9.24 DUKPT, which the callers' masks name (key register mask
// C0C0C0C000000000C0C0C0C000000000, data variant 0000000000FF00000000000000FF0000): from the key issued by the QR key
// service and the 10-byte key serial number (the last 21 bits being the counter) to a 16-byte key.
package lib.crypto.key.util;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class KeyUtil {
    private KeyUtil() {
    }

    public static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(Character.forDigit(b >> 4 & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        return hex.toString();
    }

    /** Throws IllegalArgumentException unless given an even number of hex digits. */
    public static byte[] fromHex(String hex) {
        if (hex == null || hex.length() % 2 != 0) throw new IllegalArgumentException("not a hex string");
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16), low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) throw new IllegalArgumentException("not a hex digit at " + 2 * i);
            bytes[i] = (byte) (high << 4 | low);
        }
        return bytes;
    }

    /**
     * The session key (hex) for key serial number ksn: starting from the 16-byte key, one non-reversible step for
     * each counter bit set, highest first, then the variant mask xor'ed in.
     */
    public static String deriveSessionKey(byte[] key, byte[] ksn, String keyMaskHex, String variantMaskHex)
            throws GeneralSecurityException {
        if (key.length != 16 || ksn.length != 10) throw new IllegalArgumentException("need a 16-byte key and a 10-byte KSN");
        byte[] mask = fromHex(keyMaskHex), variant = fromHex(variantMaskHex);
        long register = 0;
        for (int i = 2; i < 10; i++) register = register << 8 | (ksn[i] & 0xFF);
        long counter = register & 0x1FFFFF;
        register &= ~0x1FFFFFL;
        byte[] current = key.clone();
        for (long bit = 0x100000; bit > 0; bit >>= 1) {
            if ((counter & bit) == 0) continue;
            register |= bit;
            current = step(current, register, mask);
        }
        return toHex(xor(current, variant));
    }

    public static byte[] toKeyBytes(String sessionKeyHex) {
        return fromHex(sessionKeyHex);
    }

    /** One DUKPT non-reversible key generation step: right half with the key, left half with the masked key. */
    private static byte[] step(byte[] key, long register, byte[] mask) throws GeneralSecurityException {
        byte[] data = new byte[8];
        for (int i = 0; i < 8; i++) data[i] = (byte) (register >>> (56 - 8 * i));
        byte[] masked = xor(key, mask);
        byte[] next = new byte[16];
        System.arraycopy(half(masked, data), 0, next, 0, 8);
        System.arraycopy(half(key, data), 0, next, 8, 8);
        return next;
    }

    private static byte[] half(byte[] key, byte[] data) throws GeneralSecurityException {
        byte[] left = new byte[8], right = new byte[8], input = new byte[8];
        System.arraycopy(key, 0, left, 0, 8);
        System.arraycopy(key, 8, right, 0, 8);
        for (int i = 0; i < 8; i++) input[i] = (byte) (data[i] ^ right[i]);
        Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(left, "DES"));
        byte[] out = des.doFinal(input);
        for (int i = 0; i < 8; i++) out[i] ^= right[i];
        return out;
    }

    private static byte[] xor(byte[] a, byte[] b) {
        byte[] out = new byte[a.length];
        for (int i = 0; i < a.length; i++) out[i] = (byte) (a[i] ^ b[i % b.length]);
        return out;
    }
}
