package com.pelnolio.secureqrcode.model;

public class QrKeyMaterial {

	private byte[] firstKey;
	private byte[] secondKey;
	private int refreshFrequency;
	private int refreshSlotsNumber;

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
