package com.pelnolio.secureqrcode;

import com.pelnolio.secureqrcode.model.QrKeyResponse;
import com.pelnolio.secureqrcode.model.ReservationDetails;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

/**
 * This is the class used to convert from java objects to JSON string or coverting JSON string back to Java Objects.
 */
public class JsonConverter {

    /**
     * <p>
     * Ticket QR object to convert
     * </p>
     */
    private TicketQrGenerator ticketQr;

    /**
     * <p>
     * Payment QR object to convert
     * </p>
     */
    private PaymentQrGenerator paymentQr;

    /**
     * <p>
     * QR key response object to convert
     * </p>
     */
    private QrKeyResponse qrKeyResponse;

    /**
     * <p>
     * QR key request object to convert
     * </p>
     */
    private ReservationDetails qrKeyRequest;

    public static final String TICKET_QR = "TicketQR";
    public static final String PAYMENT_QR = "PaymentQR";
    public static final String QR_KEY_RESPONSE = "QrKeyResponse";
    public static final String QR_KEY_REQUEST = "QrKeyRequest";
    private static final String WRONG_OBJECT = "Passing wrong object";

    /**
     * <p>
     * Class constructor
     * </p>
     * @param ticketQr reference which may be required like ticketQr in class converter
     */
    public JsonConverter(TicketQrGenerator ticketQr, PaymentQrGenerator paymentQr, QrKeyResponse qrKeyResponse, ReservationDetails qrKeyRequest) {
        setQrKeyResponse(qrKeyResponse);
        setTicketQr(ticketQr);
        setPaymentQr(paymentQr);
        setQrKeyRequest(qrKeyRequest);
    }


    /**
     * <p>
     * This setter stores the payment QR object.
     * </p>
     * @param paymentQr reference to the Payment_QR type object
     */
    private void setPaymentQr(PaymentQrGenerator paymentQr) {
        this.paymentQr = paymentQr;
    }

    /**
     * <p>
     * This setter stores the ticket QR object.
     * </p>
     * @param ticketQr reference to the Ticket_QR class object
     */
    private void setTicketQr(TicketQrGenerator ticketQr) {
        this.ticketQr = ticketQr;
    }

    private void setQrKeyRequest(ReservationDetails qrKeyRequest) {
        this.qrKeyRequest = qrKeyRequest;
    }

    /**
     * <p>
     * This setter stores the QR key response object.
     * </p>
     * @param qrKeyResponse reference to the QrKeyResponse type object
     */
    private void setQrKeyResponse(QrKeyResponse qrKeyResponse) { this.qrKeyResponse = qrKeyResponse; }

    /**
     * <p>
     * This getter retrieve the advanced QR Key info
     * </p>
     */
    QrKeyResponse getQrKeyResponse() { return qrKeyResponse; }

    /**
     * <p>
     * This method returns a Ticket QR object if found
     * </p>
     * @return ticketQr
     */
    TicketQrGenerator getTicketQr() { return ticketQr; }

    /**
     * <p>
     * This method returns a Payment QR object if found
     * </p>
     * @return paymentQr
     */
    PaymentQrGenerator getPaymentQr() { return paymentQr; }

    /**
     * <p>
     * Return the QR key request object
     * </p>
     */
    private ReservationDetails getQrKeyRequest() {
        return qrKeyRequest;
    }


/**
 * <p>
 * This method converts the object selected by its key into a JSON string.
 * </p>
 * @param object The key of the object (TicketQR, PaymentQR, QrKeyResponse or QrKeyRequest)
 */

    public String toJson(String object) {
        Gson gson = new Gson();
        switch (object) {
            case TICKET_QR:
                return gson.toJson(getTicketQr());
            case PAYMENT_QR:
                return gson.toJson(getPaymentQr());
            case QR_KEY_RESPONSE:
                return gson.toJson(getQrKeyResponse());
            case QR_KEY_REQUEST:
                return gson.toJson(getQrKeyRequest());
            default:
                return WRONG_OBJECT;
        }

    }

/**
 * <p>
 * This method parses a JSON string into the object selected by its key
 * </p>
 * @param object The key of the object (TicketQR, PaymentQR or QrKeyResponse)
 * @param stringObject JSON String object to be parsed to Java object
 */
    public void fromJson(String object, String stringObject) {
        GsonBuilder converter = new GsonBuilder();
        converter.registerTypeAdapter(Date.class, new DateAdapter());
        Gson gson = converter.create();
        if (object.equals(TICKET_QR))
            setTicketQr(gson.fromJson(stringObject, TicketQrGenerator.class));
        else if (object.equals(PAYMENT_QR))
            setPaymentQr(gson.fromJson(stringObject, PaymentQrGenerator.class));
        else if (object.equals(QR_KEY_RESPONSE)) {
            setQrKeyResponse(gson.fromJson(stringObject, QrKeyResponse.class));
        }
    }
}
