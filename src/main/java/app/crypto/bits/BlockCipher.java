/*
 * Holds two key bit buffers and forwards block encryption, byte processing and byte-array
 * encryption to static CipherOps methods, supplying the stored keys where those calls take them.
 * Keys can be given as hex strings, byte arrays or ready BitBuffers; the string and byte forms are
 * converted through CipherOps before reaching the BitBuffer constructor. The no-argument
 * constructor uses a fixed pair of hex keys.
 */
package app.crypto.bits;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class BlockCipher {
    private BitBuffer firstKey;
    private BitBuffer secondKey;
    
    public BlockCipher() {
        this("C0C0C0C000000000C0C0C0C000000000","00000000000000FF00000000000000FF");
    }
    
    /**
     * Stores the buffers by reference, so changes made to them through other references also
     * affect this cipher.
     */
    public BlockCipher(BitBuffer firstKey, BitBuffer secondKey) {
        this.firstKey = firstKey;
        this.secondKey = secondKey;
    }
    
    public BlockCipher(String firstKey, String secondKey) {
        this(CipherOps.hexToBits(firstKey),CipherOps.hexToBits(secondKey));
    }
    
    public BlockCipher(byte[] firstKey, byte[] secondKey) {
        this(CipherOps.bytesToBits(firstKey),CipherOps.bytesToBits(secondKey));
    }
    
    /**
     * Encrypts one block with the given subkeys, combined with the first key.
     *
     * @param bitsPlainblock
     * @param bitsSubKeys
     * @return
     */
    public BitBuffer encryptBlock(BitBuffer bitsPlainblock, BitBuffer bitsSubKeys) {
        // Only the first key is passed; the second is not used here.
        return CipherOps.encryptBlock(bitsPlainblock, bitsSubKeys, this.firstKey);
    }
    
    public byte[] processBytes(byte[] plainBytes) {
        // Uses neither stored key.
        return CipherOps.processBytes(plainBytes);
    }

    public byte[] encryptWithKeys(byte[] plainKeys, byte[] bytePlainword) 
            throws InvalidAlgorithmParameterException, InvalidKeyException, 
            NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, 
            IllegalBlockSizeException, NoSuchPaddingException {
        // Passes the caller's key bytes together with both stored keys, and any checked crypto
        // exception from CipherOps propagates unchanged.
        return CipherOps.encrypt(plainKeys, bytePlainword, this.firstKey, this.secondKey);
    }
}
