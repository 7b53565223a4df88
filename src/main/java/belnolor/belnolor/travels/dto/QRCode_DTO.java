/*
 * Carries the payload and format for a ZXing barcode, together with the reservation, ticket number
 * and trip id it belongs to. The constructor fills those fields plus the isOk flag. The rendered
 * Bitmap and the foreground flag are set afterwards through their setters, so a new instance has
 * no bitmap and foreground is false.
 */
package belnolor.belnolor.travels.dto;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;

public class QRCode_DTO {

    private String qrCodeData;
    private BarcodeFormat barcodeFormat;
    private String reservation;
    private String ticketNumber;
    private int tripId;
    private boolean isOk;
    private boolean foreground = false;
    /**
     * Stays null until setBitmap is called; nothing in this class renders it from qrCodeData.
     */
    private Bitmap bitmap;

    public QRCode_DTO(String qrCodeData, BarcodeFormat barcodeFormat, String reservation, String ticketNumber, int tripId, boolean isOk) {
        this.qrCodeData = qrCodeData;
        this.barcodeFormat = barcodeFormat;
        this.reservation = reservation;
        this.ticketNumber = ticketNumber;
        this.tripId = tripId;
        this.isOk = isOk;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public BarcodeFormat getBarcodeFormat() {
        return barcodeFormat;
    }

    public void setBarcodeFormat(BarcodeFormat barcodeFormat) {
        this.barcodeFormat = barcodeFormat;
    }

    public String getQrCodeData() {
        return qrCodeData;
    }

    public void setQrCodeData(String qrCodeData) {
        this.qrCodeData = qrCodeData;
    }

    public String getReservation() {
        return reservation;
    }

    public void setReservation(String reservation) {
        this.reservation = reservation;
    }

    public String getTicketNumber() {
        return ticketNumber;
    }

    public void setTicketNumber(String ticketNumber) {
        this.ticketNumber = ticketNumber;
    }

    public int getTripId() {
        return tripId;
    }

    public void setTripId(int tripId) {
        this.tripId = tripId;
    }

    public boolean isOk() {
        return isOk;
    }

    /**
     * The setter is named setOk while the getter is isOk, which fits the usual bean naming for a
     * boolean field called isOk.
     */
    public void setOk(boolean ok) {
        isOk = ok;
    }

    public boolean isForeground() {
        return foreground;
    }

    public void setForeground(boolean foreground) {
        this.foreground = foreground;
    }
}
