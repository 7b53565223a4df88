package com.pelnolio.secureqrcode;

import android.util.Base64;

import com.pelnolio.secureqrcode.model.QrKeyMaterial;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lib.crypto.key.util.KeyUtil;

/**
 * <p>
 * This class handle the encryption of the information
 * </p>
 */
class AesCipher {
    private String keyText;
    private String helpText;
    private String signingKey;
    private KeyRing keyRing;
    /**
     * <p>
     * Store the secret key that will be used to encrypt the data.
     * </p>
     */
    private static SecretKeySpec secretKey;

    /**
     * <p>
     * Final static string that hold the InitVector to be loaded thru the AES/CBC/PKCS7PADDING mode
     * </p>
     */
    private static final String ivSpec = "19card4b12jcar11";

    /**
     * <p>
     * This method is used to set an secret key to be used to encrypt the information
     * </p>
     *
     * @param mybytes Array of bytes with the secret key to encrypt
     */
    private static void setSecretKey(byte[] mybytes) {
        secretKey = new SecretKeySpec(mybytes, "AES");
    }
    /**
     * <p>
     * This method is used to get the current key text in string format.
     * </p>
     *
     * @return Key text received in string format
     */
    private String getKeyText() {
        return this.keyText;
    }

    /**
     * <p>
     * This method is used to establish the current key text.
     * </p>
     *
     * @param myKeyText String with key text to establish
     */
    void setKeyText(String myKeyText) {
        this.keyText = myKeyText;
    }

    /**
     * <p>
     * This method is used to get the current helper text in string format.
     * </p>
     *
     * @return Helper text received in String format
     */
    String getHelpText() {
        return this.helpText;
    }

    /**
     * <p>
     * This method is used to establish the current helper text.
     * </p>
     *
     * @param myHelpText String with helper text to establish
     */
    void setHelpText(String myHelpText) {
        this.helpText = myHelpText;
    }


    private void setSigningKey(String signingKey){
        this.signingKey = signingKey;
    }

    String getSigningKey() { return  this.signingKey; }

    void loadKeys() {
        QrKeyMaterial key = keyRing.pollKey();
        if (key == null) {
            throw new NullPointerException("No more keys to retrieve");
        }
        byte[] secret = key.getKey();
        byte[] helper = key.getIv();
        setSigningKey(KeyUtil.toHex(secret));
        setSecretKey(secret);
        setHelpText(KeyUtil.toHex(helper));
    }

    void buildKeyRing() {
        byte[] secret = KeyUtil.fromHex(getKeyText());
        byte[] helper = KeyUtil.fromHex(getHelpText());
        keyRing = new KeyRing(secret, helper);
    }


    /**
     * <p>
     * This method receive a string that will be encrypted using AES/CBC/PKCS7PADDING and returned in Base64
     * </p>
     *
     * @param strToEncrypt The char sequence reveived in string format to encrypt
     */
    static String encrypt(String strToEncrypt) {
        String encString = null;
        try {
            IvParameterSpec ivParameterSpec = new IvParameterSpec(ivSpec.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7PADDING");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
            encString = Base64.encodeToString(cipher.doFinal(strToEncrypt.getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT).replace("\n", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encString;
    }
}
