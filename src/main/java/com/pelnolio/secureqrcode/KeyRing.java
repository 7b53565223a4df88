package com.pelnolio.secureqrcode;

import com.pelnolio.secureqrcode.model.QrKeyMaterial;

import java.util.Arrays;
import java.util.HashMap;

import lib.crypto.key.util.KeyUtil;

/**
 * <p>
 * This class derives and hands out the keys used for the QR codes
 * </p>
 */
public class KeyRing {

    private int mask;
    private int lowestBit;
    private final int minLevel = 3;
    private final int maxLevel = 21;    // highest level
    private final int levelOne = 1;
    private final int levelTwo = 2;
    private final int levelThree = 3;
    private final int levelFour = 4;
    private HashMap<Integer, QrKeyMaterial> keys;

    public KeyRing(byte[] secret, byte[] helper) {
        keys = buildKeys(secret,helper);
    }

    /**
     * <p>
     * This method receive a single mask bit and returns the level (1 to 21) linked to this bit. Level 0 is returned if no such bit exists.
     * </p>
     *
     * @param bit The bit whose level has to be returned:
     *              <p>
     *              Ex. bit 1 (2^0) returns level 21; bit 64 (2^6) returns level 15, bit 262144 (2^18) returns level 3
     * @return Level corresponding to the bit passed in argument (int).
     */
    private int levelForBit(int bit) {
        switch (bit) {
            case 256:
                return 13;
            case 2:
                return 20;
            case 524288:
                return 2;
            case 16:
                return 17;
            case 128:
                return 14;
            case 64:
                return 15;
            case 1048576:
                return 1;
            case 4096:
                return 9;
            case 32768:
                return 6;
            case 4:
                return 19;
            case 1024:
                return 11;
            case 8192:
                return 8;
            case 1:
                return 21;
            case 131072:
                return 4;
            case 2048:
                return 10;
            case 32:
                return 16;
            case 262144:
                return 3;
            case 65536:
                return 5;
            case 8:
                return 18;
            case 16384:
                return 7;
            case 512:
                return 12;
        }
        return 0;
    }

    /**
     * <p>
     * Method to change the mask according to the operation. This method will also change the current mask and lowest_bit class attributes.
     * </p>
     *
     * @param mask Mask that will be changed.
     * @param lowestBitIndex Exponent of the power of 2 added by operation 3
     * @param operation should be 1, 2, 3 or 4. Each of these is related to one possible operation
     *                  <p>
     *                  1 - reset the mask to 1
     *                  <p>
     *                  2 - multiply the mask by two
     *                  <p>
     *                  3 - add 2^lowestBitIndex to the mask
     *                  <p>
     *                  4 - zero your mask.
     *                  <p>
     * @return The three low bytes of the new mask
     */
    private byte[] updateMask(int mask, int lowestBitIndex, int operation){
        int increment = 1;
        byte[] updated = new byte[3];
        switch (operation) {
            case 1:
                mask = increment;
                break;
            case 2:
                mask *= 2;
                break;
            case 3:
                mask += (int) Math.pow(2, lowestBitIndex);
                break;
            case 4:
                mask = 0;
            default:
        }
        this.mask = mask;
        this.lowestBit = Integer.lowestOneBit(mask);

        updated[0] = (byte)((mask>>16)&0xFF);;
        updated[1] = (byte)((mask>>8)&0xFF);;
        updated[2] = (byte)(mask&0xFF);;

        return updated;
    }

    private QrKeyMaterial deriveKey(byte[] secret, byte[] helper, int mask, int shift) {
        byte[] prefix;
        try {
            // current intIV
            prefix = Arrays.copyOfRange(helper, 0, 7);
            byte[] maskBytes = updateMask(mask, shift, 3);
            // the level byte of the helper goes into the first mask byte
            maskBytes[0] |= helper[7];
            // concat current ivSpec and mask
            byte[] iv = new byte[prefix.length + maskBytes.length];
            System.arraycopy(prefix, 0, iv, 0, prefix.length);
            System.arraycopy(maskBytes, 0, iv, prefix.length, maskBytes.length);
            byte[] aes = null;
            if (Integer.bitCount(this.mask) <= 3) {
                String ivSpec = "C0C0C0C000000000C0C0C0C000000000";
                String xor = "0000000000FF00000000000000FF0000";
                aes = KeyUtil.toKeyBytes(KeyUtil.deriveSessionKey(secret, iv, ivSpec, xor));
            }
            QrKeyMaterial key = new QrKeyMaterial();
            key.setKey(aes);
            key.setIv(iv);
            key.setLowestBit(this.lowestBit);
            key.setMask(this.mask);
            return key;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * <p>
     * Takes the key of the highest level left, first deriving the keys of the levels below it that it covers,
     * and removes it from the ring.
     * </p>
     * <p>
     * @return The key taken, or null when no key is left
     */
    public QrKeyMaterial pollKey() {
        QrKeyMaterial key = firstAvailableKey();
        if (key == null)
            return null;
        int level = levelForBit(key.getLowestBit());
        int cost = (int) (Math.log(key.getLowestBit()) / Math.log(2));
        byte[] secret = key.getKey();
        byte[] helper = key.getIv();
        int mask = key.getMask();
        if (level != levelOne && cost != 0 && Integer.bitCount(key.getMask()) < 3) {
            int i = 0;
            // i only advances once a missing level has been filled
            while (i < cost) {
                QrKeyMaterial curr = deriveKey(secret, helper, mask, i);
                int currLevel = levelForBit(curr.getLowestBit());
                if (keys.get(currLevel) == null) {
                    keys.put(currLevel, curr);
                    i++;
                }
            }
        }

        keys.remove(level);
        return key;
    }

    private QrKeyMaterial firstAvailableKey() {
        for(int i = maxLevel; i > 0; i--)
            if (keys.get(i) != null)
                return keys.get(i);
        return null;
    }

    /**
     * <p>
     * Builds the initial keys, one for each level from 21 down to 1.
     * </p>
     * <p>
     * @return Returns a HashMap with the keys built until the first failure
     */
    public HashMap<Integer, QrKeyMaterial> buildKeys(byte[] secret, byte[] intIV) {
        byte[] newIV = null;
        this.keys = new HashMap<>();
        // initial ticket level (ie last byte)
        byte lastByte = intIV[7];
        int mask = 0;
        for (int i = maxLevel; i > 0; i--) {
            // continue from the iv of the previous level
            if (newIV != null) {
                intIV = newIV;
            }
            try {
                // current intIV
                byte[] prefix = Arrays.copyOfRange(intIV, 0, 7);
                byte[] maskBytes;
                if (i == maxLevel)
                    maskBytes = updateMask(mask, 0, 1);
                else
                    maskBytes = updateMask(mask, 0, 2);
                // the initial level byte goes into the first mask byte
                maskBytes[0] |= lastByte;
                // concat
                byte[] iv = new byte[prefix.length + maskBytes.length];
                System.arraycopy(prefix, 0, iv, 0, prefix.length);
                System.arraycopy(maskBytes, 0, iv, prefix.length, maskBytes.length);
                String ivSpec = "C0C0C0C000000000C0C0C0C000000000";
                String xor = "0000000000FF00000000000000FF0000";
                byte[] aes = KeyUtil.toKeyBytes(KeyUtil.deriveSessionKey(secret, iv, ivSpec, xor));

                QrKeyMaterial key = new QrKeyMaterial();
                key.setKey(aes);
                key.setIv(iv);
                key.setLowestBit(this.lowestBit);
                key.setMask(this.mask);
                keys.put(i, key);
                newIV = Arrays.copyOf(iv, iv.length);
                // store mask for later iterations
                mask = this.mask;
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
        return this.keys;
    }
}
