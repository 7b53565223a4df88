/*
 * Builds the JSON payload for a payment QR code from a server key response.
 * generatePaymentQrFromResponse parses the response through JsonConverter, formats its timestamps
 * in GMT, stores transfer and phone data, keeps the two QR keys and refresh settings in transient
 * fields, sets the refresh slot to slot 1 and serializes the object. generatePaymentQr later
 * recomputes only the slot timestamp for another slot and serializes again, so it relies on the
 * generation timestamp, frequency and offset stored by the first call.
 */
package com.pelnolio.secureqrcode;

import com.pelnolio.secureqrcode.model.QrKeyResponse;
import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class PaymentQrGenerator {
	@SerializedName("TransferID")
	private String transferId;
	@SerializedName("PhoneNumber")
	private String phoneNumber;
	@SerializedName("RefreshTimeSlot")
	private String refreshTimeSlot;
	@SerializedName("GenerationTimestamp")
	private String generationTimestamp;
	@SerializedName("ExpirationTimestamp")
	private String expirationTimestamp;
	/**
	 * Transient, so Gson leaves these keys and refresh settings out of the serialized payload;
	 * callers read them through the getters.
	 */
	private transient String qrKey;
	private transient String qrKeyTwo;
	private transient int refreshSlotsNumber;
	private transient int refreshFrequency;
	private transient int offsetMillis;
	private final transient SimpleDateFormat dateFormatter =
			new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	private void setExpirationTimestamp(String expirationTimestamp) {
		this.expirationTimestamp = expirationTimestamp;
	}

	// Start of the given refresh slot, counted from the generation timestamp.
	private String slotTimestamp(int whatSlot) {

		Date date;
		try {
			date = dateFormatter.parse(getGenerationTimestamp());
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
		// Slot start in milliseconds after generation; the long cast makes the multiplication run
		// in long arithmetic.
		long slotOffset = (long)getRefreshFrequency() * whatSlot * 1000;
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		// Adds the slot offset, the clock offset and one extra second: frequency 30, slot 2 and
		// offset 5 s give 60000 + 5000 + 1000 = 66000 ms, so 12:00:00 becomes 12:01:06; the int
		// cast limits the total to about 24 days.
		cal.add(Calendar.MILLISECOND, (int)(slotOffset + offsetMillis + 1000));

		System.out.println(" Slot Timestamp : " +cal.getTime());
		return dateFormatter.format(cal.getTime());
	}

	private void setGenerationTimestamp(String generationTimestamp) {
		this.generationTimestamp = generationTimestamp;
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

	private String getGenerationTimestamp() {
		return generationTimestamp;
	}

	private void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	private void setRefreshTimeSlot(String refreshTimeSlot) {
		this.refreshTimeSlot = refreshTimeSlot;
	}

	private void setTransferId(String transferId) {
		this.transferId = transferId;
	}

	String getQrKey() {
		return qrKey;
	}

	String generatePaymentQr(int whatSlot) {
		setRefreshTimeSlot(slotTimestamp(whatSlot));
		JsonConverter jsonConverter = new JsonConverter(null, this, null,
				null);
		return jsonConverter.toJson(JsonConverter.PAYMENT_QR);
	}

	String generatePaymentQrFromResponse(String qrKeyResponse, String transferId, String phoneNumber, int
			offsetSeconds) {
		JsonConverter jsonConverter = new JsonConverter(null, null, null, null);
		jsonConverter.fromJson(JsonConverter.QR_KEY_RESPONSE, qrKeyResponse);
		QrKeyResponse response = jsonConverter.getQrKeyResponse();
		offsetMillis = offsetSeconds * 1000;

		// deal with time zones
		dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));

		setTransferId(transferId);
		setPhoneNumber(phoneNumber);
		// Formatting in GMT after the setTimeZone call means these strings and the slot timestamps
		// later parsed back from them use one zone.
		String qrKeyGeneration = dateFormatter.format(response.getGenerationTimestamp());
		String qrKeyExpiration = dateFormatter.format(response.getExpirationTimestamp());
		setGenerationTimestamp(qrKeyGeneration);
		setExpirationTimestamp(qrKeyExpiration);
		setRefreshSlotsNumber(response.getRefreshSlotsNumber());
		setRefreshFrequency(response.getRefreshFrequency());
		setRefreshTimeSlot(slotTimestamp(1));
		// The response must carry at least two keys, otherwise indexing throws
		// ArrayIndexOutOfBoundsException.
		setQrKey(response.getQrKey()[0]);
		setQrKeyTwo(response.getQrKey()[1]);

		jsonConverter = new JsonConverter(null, this, null, null);
		return jsonConverter.toJson(JsonConverter.PAYMENT_QR);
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
