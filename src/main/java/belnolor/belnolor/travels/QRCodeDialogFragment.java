/*
 * Shows a fare's QR data as an Aztec barcode in a dialog, along with its ticket and trip numbers.
 * newInstance stores the QRCode as a JSON string in the fragment arguments. onCreate parses that
 * string back into the qrCode field, which onCreateDialog then reads, so the fragment must be
 * built through newInstance and created before its dialog. onCreateDialog logs an analytics event,
 * encodes a JSON payload into a square bitmap and puts it in the image view.
 */
package belnolor.belnolor.travels;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.R;
import belnolor.belnolor.routes.dto.Fare_DTO;

public class QRCodeDialogFragment extends DialogFragment {
    public static final String QRCODE_EXTRA = "qrCode";
    private Fare_DTO.QRCode qrCode;
    /***************** Analytics ********************/
    private FirebaseAnalytics mFirebaseAnalytics;

    public static QRCodeDialogFragment newInstance(Fare_DTO.QRCode qrCode) {
        QRCodeDialogFragment fragment = new QRCodeDialogFragment();
        Bundle args = new Bundle();
        // Passing the object as JSON text lets it go into the Bundle arguments.
        args.putString(QRCODE_EXTRA, qrCode.getJSONObject().toString());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the key is missing, the empty default makes the JSONObject constructor throw. That
        // exception is only printed, and the object is kept as constructed.
        String qrCodeString = getArguments().getString(QRCODE_EXTRA, "");
        // Rebuild the QR code from the JSON passed in the arguments
        qrCode = new Fare_DTO.QRCode() {{try {fromBelnolorPlatform(new JSONObject(qrCodeString));} catch (JSONException e) {e.printStackTrace();}}};
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.ThemeDialogCustom);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View bodyView = inflater.inflate(R.layout.fragment_qrcode_dialog, null);
        dialog.setContentView(bodyView);

        // The analytics event is logged only while a context is attached.
        if (getContext() != null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
            Bundle bundle = new Bundle();
            mFirebaseAnalytics.logEvent("scheduledtrip_ticketdetail_qrcode_tap", bundle);
        }

        ImageView imageView = (ImageView) bodyView.findViewById(R.id.imageIV);
        TextView reservationTitleTV = (TextView) bodyView.findViewById(R.id.reservationTitleTV);
        TextView reservationTV = (TextView) bodyView.findViewById(R.id.reservationTV);
        TextView ticketTitleTV = (TextView) bodyView.findViewById(R.id.ticketTitleTV);
        TextView ticketTV = (TextView) bodyView.findViewById(R.id.ticketTV);
        TextView codeTitleTV = (TextView) bodyView.findViewById(R.id.codeTitleTV);
        TextView codeTV = (TextView) bodyView.findViewById(R.id.codeTV);
        ticketTV.setText(String.valueOf(qrCode.getTicketNo()));
        codeTV.setText(String.valueOf(qrCode.getTripId()));

            /*********************************************** QRCode **********************************************/
        MultiFormatWriter multiFormatWriter=new MultiFormatWriter();
        try {
            // The barcode payload carries just these three fields, not the whole JSON used in the
            // arguments.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("data", qrCode.getData());
            jsonObject.put("ticketNo", qrCode.getTicketNo());
            jsonObject.put("tripId", qrCode.getTripId());
            float dp = 175f;
            // This converts 175dp to physical pixels for a square code. At a display density of
            // 2.0, for example, pixels is 350.
            int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
            BitMatrix bitMatrix = multiFormatWriter.encode(jsonObject.toString(), BarcodeFormat.AZTEC, pixels, pixels);
            final Bitmap bitmap = Bitmap.createBitmap(pixels, pixels, Bitmap.Config.RGB_565);
            for (int i = 0; i<pixels; i++) {
                for(int j = 0; j<pixels; j++) {
                    // Set cells are painted in the theme's dark primary colour and the rest in
                    // opaque white. The matrix is read one cell per bitmap pixel.
                    bitmap.setPixel(i, j, bitMatrix.get(i,j)?getResources().getColor(R.color.colorPrimaryDark):0xFFFFFFFF);
                }
            }

            // Show the generated code in the ImageView
            imageView.post(new Runnable() {
                public void run() {
                    imageView.setImageBitmap(bitmap);
                }
            });
        } catch (WriterException e) {
            // On either failure the image stays empty, but the text fields are already filled and
            // the dialog is still returned.
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Tapping outside the dialog closes it.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
}
