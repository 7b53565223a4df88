/*
 * Mutable holder for QR key data: two key arrays, a key and IV pair, refresh frequency and slot
 * count, and the ints lowestBit and mask. Each getter returns the stored field as is and each
 * setter stores the given reference, so byte arrays are shared with callers, not copied. Unset
 * arrays stay null and unset ints stay zero.
 */
package com.pelnolio.secureqrcode.model;

public class QrKeyMaterial {

	private byte[] firstKey;
	private byte[] secondKey;
	private int refreshFrequency;
	private int refreshSlotsNumber;
	private byte[] key;
	private byte[] iv;
	private int lowestBit;
	private int mask;

	public byte[] getKey() {
		return key;
	}

	public void setKey(byte[] key) {
		this.key = key;
	}

	public byte[] getIv() {
		return iv;
	}

	public void setIv(byte[] iv) {
		this.iv = iv;
	}

	public int getLowestBit() {
		return lowestBit;
	}

	public void setLowestBit(int lowestBit) {
		this.lowestBit = lowestBit;
	}

	public int getMask() {
		return mask;
	}

	public void setMask(int mask) {
		this.mask = mask;
	}

	public void setRefreshSlotsNumber(int refreshSlotsNumber) {
		this.refreshSlotsNumber = refreshSlotsNumber;
	}

	public void setFirstKey(byte[] firstKey) {
		this.firstKey = firstKey;
	}

	public byte[] getFirstKey() {
		return firstKey;
	}

	public void setRefreshFrequency(int refreshFrequency) {
		this.refreshFrequency = refreshFrequency;
	}

	public void setSecondKey(byte[] secondKey) {
		this.secondKey = secondKey;
	}

	public byte[] getSecondKey() {
		return secondKey;
	}

	public int getRefreshSlotsNumber() {
		return refreshSlotsNumber;
	}

	public int getRefreshFrequency() {
		return refreshFrequency;
	}
}
