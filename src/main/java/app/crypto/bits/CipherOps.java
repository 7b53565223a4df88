package app.crypto.bits;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Bit-level operations behind BlockCipher. Bits are numbered from the most significant bit of the
 * first byte, so hexToBits("80") has bit 0 set. Keys are 128-bit (two-key triple DES) registers,
 * blocks are 64 bits.
 */
class CipherOps {

    private static final int BLOCK_BYTES = 8;

    private CipherOps() {
    }

    static BitBuffer hexToBits(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytesToBits(bytes);
    }

    static BitBuffer bytesToBits(byte[] bytes) {
        BitBuffer bits = new BitBuffer(bytes.length * 8);
        for (int i = 0; i < bytes.length * 8; i++) {
            bits.set(i, (bytes[i / 8] & (0x80 >>> (i % 8))) != 0);
        }
        return bits;
    }

    private static byte[] bitsToBytes(BitBuffer bits) {
        byte[] bytes = new byte[(bits.length() + 7) / 8];
        for (int i = 0; i < bits.length(); i++) {
            if (bits.get(i)) {
                bytes[i / 8] |= (byte) (0x80 >>> (i % 8));
            }
        }
        return bytes;
    }

    private static BitBuffer xor(BitBuffer a, BitBuffer b) {
        BitBuffer out = a.get(0, a.length());
        out.xor(b);
        return out;
    }

    private static BitBuffer concat(BitBuffer left, BitBuffer right) {
        BitBuffer out = new BitBuffer(left.length() + right.length());
        for (int i = 0; i < left.length(); i++) {
            out.set(i, left.get(i));
        }
        for (int i = 0; i < right.length(); i++) {
            out.set(left.length() + i, right.get(i));
        }
        return out;
    }

    /**
     * Single DES of one 64-bit block under a 64-bit key.
     */
    private static BitBuffer des(BitBuffer key, BitBuffer block) {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(bitsToBytes(key), "DES"));
            return bytesToBits(cipher.doFinal(bitsToBytes(block)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * One non-reversible key generation step: the 64-bit block is encrypted under the 128-bit key
     * register as it is (right half of the result) and under the register XOR mask (left half).
     * Each half is R XOR DES(L, block XOR R) for the register halves L and R.
     */
    static BitBuffer encryptBlock(BitBuffer plainBlock, BitBuffer subKeys, BitBuffer mask) {
        BitBuffer right = halfStep(plainBlock, subKeys);
        BitBuffer left = halfStep(plainBlock, xor(subKeys, mask));
        return concat(left, right);
    }

    private static BitBuffer halfStep(BitBuffer block, BitBuffer keyRegister) {
        BitBuffer keyLeft = keyRegister.get(0, 64);
        BitBuffer keyRight = keyRegister.get(64, 128);
        return xor(des(keyLeft, xor(block, keyRight)), keyRight);
    }

    /**
     * Pads with zero bytes to whole 8-byte blocks; input already a whole number of blocks is
     * returned unchanged.
     */
    static byte[] processBytes(byte[] plainBytes) {
        int padded = ((plainBytes.length + BLOCK_BYTES - 1) / BLOCK_BYTES) * BLOCK_BYTES;
        if (padded == plainBytes.length) {
            return plainBytes;
        }
        byte[] out = new byte[padded];
        System.arraycopy(plainBytes, 0, out, 0, plainBytes.length);
        return out;
    }

    /**
     * Encrypts the word with two-key triple DES (ECB) under the 128-bit key XOR the variant mask
     * (secondKey). firstKey is the register mask of encryptBlock and does not enter the variant.
     */
    static byte[] encrypt(byte[] plainKeys, byte[] plainWord, BitBuffer firstKey, BitBuffer secondKey)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        byte[] variant = bitsToBytes(xor(bytesToBits(plainKeys), secondKey));
        byte[] key = new byte[24];
        System.arraycopy(variant, 0, key, 0, 16);
        System.arraycopy(variant, 0, key, 16, 8);
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
        return cipher.doFinal(processBytes(plainWord));
    }
}
