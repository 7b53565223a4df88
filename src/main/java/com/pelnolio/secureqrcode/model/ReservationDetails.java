/*
 * Gson-mapped reservation record with five string fields; setObjId, setIdentifier and setData
 * write the same fields as setReservationId, setIdentification and setBody, so whichever setter
 * runs last decides the value.
 */
package com.pelnolio.secureqrcode.model;

import com.google.gson.annotations.SerializedName;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ReservationDetails {
	@SerializedName("ReservationID")
	private String reservationId;
	@SerializedName("TravelerID")
	private String travelerId;
	@SerializedName("Identification")
	private String identification;
	@SerializedName("body")
	private String body;
	@SerializedName("Code")
	private String code;

	/**
	 * Lowercase two-digit hex per byte: 0x05 becomes "105" and then "05".
	 */
	private static String toHex(byte[] bytes) {
		StringBuilder stringBuilder = new StringBuilder();

		for (int i = 0; i < bytes.length; i++)
			stringBuilder.append(Integer.toString((bytes[i] & 0xFF) + 0x100, 16).substring(1));

		return stringBuilder.toString();
	}

	/**
	 * Hashes the UTF-8 bytes of value and returns 64 lowercase hex characters; throws
	 * NoSuchAlgorithmException if SHA-256 is unavailable.
	 */
	private String sha256(String value) throws NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		return toHex(digest.digest(value.getBytes(StandardCharsets.UTF_8)));
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setIdentification(String identification) {
		this.identification = identification;
	}

	public void setReservationId(String reservationId) {
		this.reservationId = reservationId;
	}

	public void setTravelerId(String travelerId) {
		this.travelerId = travelerId;
	}

	public void setObjId(String objId) {
		this.reservationId = objId;
	}

	public void setIdentifier(String identifier) {
		this.identification = identifier;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setData(String data) {
		this.body = data;
	}
}
