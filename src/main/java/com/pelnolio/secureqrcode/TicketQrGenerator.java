/*
 * Builds the JSON payload for a ticket QR code from a server key response.
 * generateTicketQrFromResponse parses the response through JsonConverter, copies card data,
 * GMT-formatted generation, expiration and obliteration times, status and last obliterations into
 * the serialized fields, keeps the two QR keys and refresh settings in transient fields, sets slot
 * 1 and serializes. generateTicketQr later recomputes only the slot for another slot number from
 * the stored generation time, frequency and offset.
 */
package com.pelnolio.secureqrcode;

import com.pelnolio.secureqrcode.model.QrKeyResponse;
import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

class TicketQrGenerator {

	private static final String TICKET_TYPE = "TICKET";

	@SerializedName("card")
	private String card;

	@SerializedName("slot")
	private String slot;

	@SerializedName("generation")
	private String generation;

	@SerializedName("expiration")
	private String expiration;

	/**
	 * Serialized with the payload and also read by isSuccessful.
	 */
	@SerializedName("status")
	private int status;

	@SerializedName("oblTime")
	private String obligationTime;

	@SerializedName("lastObl")
	private String[] lastObligations;

	/**
	 * Transient, so Gson leaves these keys and settings out of the payload.
	 */
	private transient String qrKey;
	private transient String qrKeyTwo;
	private transient int refreshSlotsNumber;
	private transient int refreshFrequency;
	private transient int offsetMillis;
	private final transient SimpleDateFormat dateFormatter =
			new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	private void setExpiration(String expiration) {
		this.expiration = expiration;
	}

	private void setLastObligations(String[] lastObligations) {
		this.lastObligations = lastObligations;
	}

	// Start of the given refresh slot, counted from the generation timestamp.
	private String slotTimestamp(int whatSlot) {

		Date date;
		try {
			date = dateFormatter.parse(getGeneration());
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}

		// Slot start in milliseconds after generation; frequency 15 and slot 3 give 45000 ms.
		long slotOffset = (long)getRefreshFrequency() * whatSlot * 1000;

		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		// Adds the clock offset and one more second before formatting; with a 2 s offset, 12:00:00
		// plus 45000 + 2000 + 1000 ms gives 12:00:48, and the pattern drops milliseconds.
		cal.add(Calendar.MILLISECOND, (int)(slotOffset + offsetMillis + 1000));

		return (dateFormatter.format(cal.getTime()));
	}

	private void setGeneration(String generation) {
		this.generation = generation;
	}

	private void setRefreshFrequency(int refreshFrequency) {
		this.refreshFrequency = refreshFrequency;
	}

	private void setQrKey(String qrKey) {
		this.qrKey = qrKey;
	}

	private void setRefreshSlotsNumber(int refreshSlotsNumber) {
		this.refreshSlotsNumber = refreshSlotsNumber;
	}

	private void setQrKeyTwo(String qrKeyTwo) {
		this.qrKeyTwo = qrKeyTwo;
	}

	private void setStatus(int status) {
		this.status = status;
	}

	private void setObligationTime(String obligationTime) {
		this.obligationTime = obligationTime;
	}

	private String getGeneration() {
		return generation;
	}

	private void setSlot(String slot) {
		this.slot = slot;
	}

	private void setCard(String card) {
		this.card = card;
	}

	/**
	 * Reuses every other field as last set; only the slot changes between calls.
	 */
	String generateTicketQr(int whatSlot) {
		setSlot(slotTimestamp(whatSlot));
		JsonConverter jsonConverter = new JsonConverter(this, null, null,
				null);
		return jsonConverter.toJson(JsonConverter.TICKET_QR);
	}

	String generateTicketQrFromResponse(String qrKeysResponse, String nfcData, String qrData, int offsetSeconds) {
		JsonConverter jsonConverter = new JsonConverter(null, null, null, null);
		jsonConverter.fromJson(JsonConverter.QR_KEY_RESPONSE, qrKeysResponse);
		QrKeyResponse response = jsonConverter.getQrKeyResponse();
		// Whole seconds turned into milliseconds, applied to every slot timestamp computed from
		// now on.
		offsetMillis = offsetSeconds * 1000;

		// deal with time zones
		dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));

		setCard(nfcData);
		String qrKeyGeneration = dateFormatter.format(response.getGenerationTimestamp());
		String qrKeyExpiration = dateFormatter.format(response.getExpirationTimestamp());
		String obliterationTimestamp = dateFormatter.format(response.getObliterationTimestamp());

		setGeneration(qrKeyGeneration);
		setExpiration(qrKeyExpiration);
		setRefreshSlotsNumber(response.getRefreshSlotsNumber());
		setRefreshFrequency(response.getRefreshFrequency());
		setSlot(slotTimestamp(1));
		setStatus(response.getStatus());
		setObligationTime(obliterationTimestamp);
		// Stores the response's array itself, so the payload lists exactly what the server sent.
		setLastObligations(response.getLastObliteration());
		// Needs at least two entries in the response's key array.
		setQrKey(response.getQrKey()[0]);
		setQrKeyTwo(response.getQrKey()[1]);

		jsonConverter = new JsonConverter(this, null, null, null);
		return jsonConverter.toJson(JsonConverter.TICKET_QR);
	}

	boolean isSuccessful() {
		// Any 2xx status counts as success: 200 and 299 pass, 199 and 300 do not.
		return (status >= 200 && status < 300);
	}

	String getQrKey() {
		return qrKey;
	}

	String getQrKeyTwo() {
		return qrKeyTwo;
	}

	int getRefreshFrequency() {
		return refreshFrequency;
	}

	int getRefreshSlotsNumber() {
		return refreshSlotsNumber;
	}

}
