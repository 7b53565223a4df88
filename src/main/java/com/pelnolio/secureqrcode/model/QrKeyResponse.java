/*
 * Gson target for the server's QR key response; each SerializedName gives the JSON key a field is
 * read from, and the getters expose the parsed values with no setters. The payment and ticket
 * generators format its dates in GMT and take the first two QrKey entries, and the ticket
 * generator also copies status and obliteration data.
 */
package com.pelnolio.secureqrcode.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class QrKeyResponse {
	@SerializedName("QrKey")
	private String[] qrKey;

	@SerializedName("QrGenerationTimestamp")
	private Date generationTimestamp;

	@SerializedName("QrRefreshFrequency")
	private int refreshFrequency;

	@SerializedName("QrRefreshSlotsNumber")
	private int refreshSlotsNumber;

	@SerializedName("QrExpirationTimestamp")
	private Date expirationTimestamp;

	@SerializedName("QrStatus")
	private int status;

	@SerializedName("QrObliterationTimestamp")
	private Date obliterationTimestamp;

	@SerializedName("QrLastObliteration")
	private String[] lastObliteration;

	public Date getExpirationTimestamp() {
		return expirationTimestamp;
	}

	public Date getGenerationTimestamp() {
		return generationTimestamp;
	}

	public String[] getQrKey() {
		return qrKey;
	}

	public String[] getLastObliteration() {
		return lastObliteration;
	}

	public Date getObliterationTimestamp() {
		return obliterationTimestamp;
	}

	public int getRefreshFrequency() {
		return refreshFrequency;
	}

	public int getRefreshSlotsNumber() {
		return refreshSlotsNumber;
	}

	public int getStatus() {
		return status;
	}
}
