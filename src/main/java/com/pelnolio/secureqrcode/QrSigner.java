/*
 * Computes and checks HMAC signatures over a data string, with the signing key rotated by a date
 * according to a mode. computeHmac builds the rotated key either with combine or by XOR against a
 * SHA-1 of the formatted date, then signs; verify recomputes the signature and compares hex
 * strings.
 */
package com.pelnolio.secureqrcode;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import util.bits.codec.core.BitArray;
import util.bits.codec.core.BitUtils;

public class QrSigner {

	private final String keyHex = "MASTER_KEY_HEX_PLACEHOLDER";
	
	public static final int MODE_DAILY = 1;
	public static final int MODE_MINUTE = 2;
	public static final int MODE_SECOND = 3;
	
	/**
	 * Two lowercase hex digits per byte: adding 0x100 forces three digits and the first is
	 * dropped, so 0x0A becomes "10a" and then "0a".
	 */
	private static String toHex(byte[] bytes) {
		StringBuilder stringBuilder = new StringBuilder();

		for (int i = 0; i < bytes.length; i++)
			stringBuilder.append(Integer.toString((bytes[i] & 0xFF) + 0x100, 16).substring(1));

		return stringBuilder.toString();
	}
	
	private static byte[] sha1(String value) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			return md.digest(value.getBytes());
		} catch(NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return null;
	}
	
	// Xors the upper half of the master key with the given key and the lower half with the SHA-1 of the value.
	public String combine(String key, String value) {
		BitArray masterKeySuffix = BitUtils.toBitArray(BitUtils.hexToBytes(keyHex));
		BitArray keySuffix = BitUtils.toBitArray(BitUtils.hexToBytes(key));
		BitArray upperHalf = masterKeySuffix.get(128, 256);
		upperHalf.xor(keySuffix);
		
		BitArray masterKeyPrefix = BitUtils.toBitArray(Objects.requireNonNull(sha1(value)));
		BitArray valueSuffix = masterKeySuffix.get(0, 128);
		valueSuffix.xor(masterKeyPrefix);
		
		// The key-mixed half comes first and the digest-mixed half second, returned as hex.
		byte[] result = BitUtils.concat(BitUtils.toByteArray(upperHalf), BitUtils.toByteArray(valueSuffix));
		
		BitUtils.wipe(upperHalf);
		BitUtils.wipe(valueSuffix);
		
		return BitUtils.bytesToHex(result);
	}

	String computeHmac(String data, String key, Date date, int mode) throws InvalidKeyException, NoSuchAlgorithmException {
		byte[] passwordBytes = key.getBytes();
		SecretKeySpec signingKey;
		String hmacAlgorithm = "HmacSHA256";
		
		// Daily mode combines the key with the date as yyyy_MM_dd and signs with HmacSHA1, using
		// the hex text's bytes as the key; dates are formatted in the JVM default zone, so signer
		// and verifier must share it.
		if(mode == MODE_DAILY) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd", Locale.getDefault());
			String rotatedKey = combine(key, sdf.format(date));

			hmacAlgorithm = "HmacSHA1";
			signingKey = new SecretKeySpec(rotatedKey.getBytes(), hmacAlgorithm);
		} else if(mode == MODE_MINUTE) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd HH:mm", Locale.getDefault());

			byte[] currentDateBytes = sha1(sdf.format(date));
			
			// Only the first 20 bytes, the SHA-1 length, are XORed, so the key must be at least 20
			// bytes long or indexing throws; later bytes stay unchanged.
			for(int i = 0; i < currentDateBytes.length; i++) {
				passwordBytes[i] ^= currentDateBytes[i];
			}
			
			String rotatedKey = BitUtils.bytesToHex(passwordBytes);
			signingKey = new SecretKeySpec(rotatedKey.getBytes(), hmacAlgorithm);
		} else if(mode == MODE_SECOND) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());

			byte[] currentDateBytes = sha1(sdf.format(date));

			for(int i = 0; i < currentDateBytes.length; i++) {
				passwordBytes[i] ^= currentDateBytes[i];
			}
			
			String rotatedKey = BitUtils.bytesToHex(passwordBytes);
			signingKey = new SecretKeySpec(rotatedKey.getBytes(), hmacAlgorithm);
		} else {
			signingKey = new SecretKeySpec(key.getBytes(), hmacAlgorithm);
		}
		
		Mac mac = Mac.getInstance(hmacAlgorithm);
		mac.init(signingKey);

		return toHex(mac.doFinal(data.getBytes()));
	}
	
	boolean verify(String authHash, String data, String key, Date date, int mode) {
		String messageHash = null;
		
		try {
			messageHash = computeHmac(data, key, date, mode);
		} catch(Exception e) {
			e.printStackTrace();
		}
	
		// A failed computation leaves messageHash null, which makes the comparison false; it is
		// case-sensitive against toHex's lowercase output.
		return authHash.equals(messageHash);
	}

}
