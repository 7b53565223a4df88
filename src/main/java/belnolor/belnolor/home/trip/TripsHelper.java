/*
 * Builds the full-screen dialogs that show a trip's ticket codes, and turns fares and pass
 * checkouts into payment entries. QR items come from a fare's own code, from its first option's
 * seat-selection extras, or from raw JSON. A dialog then fills each item's bitmap in one of two
 * ways: through Main4Sign requests made after a token fetch, or through Trip_WS in createQrCode.
 * It refreshes the matching RecyclerView row as each image arrives. The itemId field is shared
 * state: the dialogs write each code's data there before createQrCode reads it by index. The
 * static helpers build CheckoutPayment_DTO entries, decide whether a payment is split, and group
 * amounts per merchant.
 */
package belnolor.belnolor.home.trip;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.android.volley.VolleyError;
import com.facebook.FacebookSdk;
import com.pelnolio.secureqrcode.Main4Sign;
import com.pelnolio.secureqrcode.listener.ObservableTicketAndProccess;
import com.google.zxing.BarcodeFormat;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.R;
import belnolor.belnolor.communication.CommunicationUtils;
import belnolor.belnolor.communication.RESTListener;
import belnolor.belnolor.communication.WSConstants;
import belnolor.belnolor.communication.WSListResponse;
import belnolor.belnolor.communication.WSResponse;
import belnolor.belnolor.home.trip.dtos.CheckoutPayment_DTO;
import belnolor.belnolor.home.trip.dtos.EvoPayment_DTO;
import belnolor.belnolor.home.trip.dtos.VivaWalletPayment_DTO;
import belnolor.belnolor.home.trip.dtos.VivaWallet_DTO;
import belnolor.belnolor.myCascais.controllers.GetMasaiTokenListener;
import belnolor.belnolor.myCascais.dal.MyCascaisWS_DAL;
import belnolor.belnolor.routes.dto.Extra_DTO;
import belnolor.belnolor.routes.dto.Fare_DTO;
import belnolor.belnolor.routes.dto.Option_DTO;
import belnolor.belnolor.routes.dto.PaymentOption_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.routes.dto.Ticket_DTO;
import belnolor.belnolor.travelCards.dal.dto.Checkout_DTO;
import belnolor.belnolor.travelCards.dal.dto.Pass_DTO;
import belnolor.belnolor.travels.adapters.QRCodesAdapter;
import belnolor.belnolor.travels.dto.QRCode_DTO;
import belnolor.belnolor.utils.DialogUtils;
import belnolor.belnolor.utils.EqualSpacingItemDecoration;
import belnolor.belnolor.utils.QRCodeImageTask;
import belnolor.belnolor.utils.SnapOnScrollListener;
import belnolor.belnolor.utils.Utils;

@SuppressWarnings("ALL")
public class TripsHelper
{
    /**
     * Used for resources, shared preferences, network calls and dialog creation, so it has to be a
     * context that can show a Dialog, such as an Activity.
     */
    private Context context;

    public TripsHelper(Context context)
    {
        this.context = context;
    }

    /**
     * Holds each code's data, indexed by its position in the list last passed to a dialog. Both
     * dialogs overwrite it, and createQrCode reads it, so a retry reads whatever the most recent
     * dialog stored. With 100 slots, a dialog can take at most 100 codes.
     */
    private String[] itemId = new String[100];
    /**
     * Returns the non-staging endpoint when either the production or the tests string resource
     * reads "true" in any letter case. Otherwise it returns the staging endpoint.
     */
    public String get4SignUrl(){
        if (context.getString(R.string.is_production).equalsIgnoreCase("true") ||
                context.getString(R.string.isTests).equalsIgnoreCase("true")) {
            return  "https://4ticketing.4cloud.pt/4SIGN/api/ticket/getqrkeyticket";
        } else {
            return  "http://4ticketing-staging.4cloud.pt/4SIGN/api/ticket/getqrkeyticket";
        }
    }

    /**
     * The result always starts with one code for the fare itself and is followed by any
     * seat-selection extra codes, so it is never empty. The last constructor argument of each item
     * is the negation of shouldUse4Sign.
     */
    public List<QRCode_DTO> getFareQRCodes(Fare_DTO fare, JSONObject item, int tripId, boolean shouldUse4Sign){
        List<QRCode_DTO> qrCodes = new ArrayList<>();

        if(fare.getQrCode() != null && fare.getQrCode().getData()  != null) {
            // Format text exactly "aztec" (case-sensitive) gives AZTEC, and anything else gives
            // QR_CODE. A null format would throw here.
            qrCodes.add(new QRCode_DTO(
                    fare.getQrCode().getData(),
                    fare.getQrCode().getFormat().equals("aztec") ? BarcodeFormat.AZTEC : BarcodeFormat.QR_CODE,
                    fare.getQrCode().getBookingId(),
                    fare.getQrCode().getTicketNo(),
                    fare.getQrCode().getTripId(),
                    !shouldUse4Sign));
        } else {
            // When the fare carries no code data, the whole item JSON text becomes the code data,
            // always in QR_CODE format. The booking and ticket ids come from the fare, and the
            // trip id comes from the argument.
            qrCodes.add(new QRCode_DTO(
                    item.toString(),
                    BarcodeFormat.QR_CODE,
                    fare.getBookingId(),
                    fare.getTicketNo(),
                    tripId,
                    !shouldUse4Sign));
        }

        // Only the first option's extras are scanned. An extra item adds a code only when it
        // requires seat selection and has a non-null QR code, appended in extras-then-items order.
        if (fare.getOptions().size() > 0) {
            if(fare.getOptions().get(0).getExtras().size() > 0) {
                for (int i = 0; i < fare.getOptions().get(0).getExtras().size(); i++) {
                    for (Extra_DTO.Item extra : fare.getOptions().get(0).getExtras().get(i).getItems()) {
                        if (extra.isRequiresSeatSelection()) {
                            if (extra.getQrCode() != null) {
                                qrCodes.add(new QRCode_DTO(
                                        extra.getQrCode().getData(),
                                        extra.getQrCode().getFormat().equals("aztec") ? BarcodeFormat.AZTEC : BarcodeFormat.QR_CODE,
                                        extra.getQrCode().getBookingId(),
                                        extra.getQrCode().getTicketNo(),
                                        extra.getQrCode().getTripId(),
                                        !shouldUse4Sign));
                            }
                        }
                    }
                }
            }
        }

        return qrCodes;
    }

    /**
     * Posts the card serial and UI language to the travel-cards endpoint. On a "000" code it
     * parses the first element of the data array into a Pass_DTO. Nothing is returned, and no
     * caller is notified.
     */
    protected void updateCard(int cardSerialNumber) {
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("cardSerialNumber", cardSerialNumber);
            jsonParams.put("language", Utils.getCurrentLocale(context).getLanguage());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        CommunicationUtils.makePostCallToPlatform(context, new RESTListener() {
            @Override
            public void onResponse(WSResponse response) {
                Log.d(TAG, "onResponse: SUCCESS ON CALL: " + response.getRestCall());
                Log.d(TAG, "updateCard " + response.getResponse());
                JSONObject object = response.getResponse();

                try {
                    // The code is trimmed and compared ignoring case. Any other code leaves the
                    // response unprocessed.
                    if (object.getString("code").trim().equalsIgnoreCase("000")) {
                        JSONArray arr = object.getJSONArray("data");
                        // Double-brace initialisation: an anonymous subclass whose initialiser
                        // parses the first array element. An empty data array throws JSONException
                        // inside it, which the catch below handles.
                        Pass_DTO pass_dto = new Pass_DTO() {{
                            fromBelnolorPlatform(arr.getJSONObject(0));
                        }};
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void onListResponse(WSListResponse response) {

            }

            @Override
            public void onError(String callName, VolleyError error, String method, Exception e) {

            }
        }, jsonParams, WSConstants.getInstance().getBFFUrl(context) + "/travelCards/user/get", 30000, 0, String.valueOf(System.currentTimeMillis()));
    }

    private String TAG = "TripsHelper";

    /**
     * Returns the dialog without showing it. Codes are filled asynchronously, either by 4Sign
     * ticket requests or by Trip_WS calls, and each arriving bitmap updates its row in place. The
     * qrCodes list is mutated in place (bitmap, data, ok and foreground flags), so the caller's
     * list reflects what the dialog shows.
     */
    public Dialog createQRCodeDialog(List<QRCode_DTO> qrCodes, int cardSerialNumber, boolean shouldUse4Sign, Activity activity, QRCodeCreateListener listener) {
        // A translucent full-screen theme with no title, so the layout's background area is what
        // the user taps to close.
        Dialog activateExtraDialog = new Dialog(context, android.R.style.Theme_Translucent);
        activateExtraDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activateExtraDialog.setCancelable(true);
        activateExtraDialog.setContentView(R.layout.fragment_qrcode_dialog);

        ProgressBar loadingBar = (ProgressBar) activateExtraDialog.findViewById(R.id.loadingBar);
        TextView numberTV = (TextView) activateExtraDialog.findViewById(R.id.numberTV);
        ConstraintLayout layout = (ConstraintLayout) activateExtraDialog.findViewById(R.id.layout);

        // Cancelling, rather than dismissing, fires the cancel listener that the 4Sign branch sets
        // to stop timers. After that the card data is re-requested.
        layout.setOnClickListener(view -> {
            activateExtraDialog.cancel();
            updateCard(cardSerialNumber);
        });

        RecyclerView qrCodesRV = activateExtraDialog.findViewById(R.id.qrCodesRV);
        // A horizontal list with a LinearSnapHelper shows one code at a time. The same snapHelper
        // feeds the scroll listener that updates the counter.
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        qrCodesRV.setLayoutManager(layoutManager);
        SnapHelper snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView(qrCodesRV);

        // The flag defaults to true when it has never been stored, so the 4Sign branch runs
        // whenever shouldUse4Sign is set, unless isMobi was explicitly saved as false.
        boolean isMobi = context.getSharedPreferences("shouldUse4Sign", Context.MODE_PRIVATE).getBoolean("isMobi", true);

        if(shouldUse4Sign && isMobi){
            Log.d(TAG, "createQRCodeDialog: enter mobi1");
            // The spinner stays up and the list stays hidden until the first bitmap arrives.
            loadingBar.setVisibility(View.VISIBLE);
            qrCodesRV.setVisibility(View.GONE);
            numberTV.setVisibility(View.GONE);
            // Collects every Main4Sign whose request was sent, so cancelling the dialog can stop
            // their timers. Any exception from stopTimer is logged so the remaining instances are
            // still stopped.
            List<Main4Sign> main4Sign = new ArrayList<>();
            activateExtraDialog.setOnCancelListener(dialogInterface -> {
                for(Main4Sign sign1: main4Sign) {
                    try{
                        sign1.stopTimer();
                    }catch (Exception e){e.printStackTrace();}
                }
            });
            for (int i = 0; i < qrCodes.size(); i++) {
                // Stored even in this branch because tapping a row retries through createQrCode,
                // which reads itemId by position.
                itemId[i] = qrCodes.get(i).getQrCodeData();
                ObservableTicketAndProccess sign = new ObservableTicketAndProccess();
                // A copy of the loop variable that the callbacks below can capture.
                int index = i;
                sign.setOnTicketListener((status, ticket) ->{
                    Log.d(TAG, "onTicketCreated: "+ticket);
                    // Status 201 is the only success. The returned ticket replaces the item's data
                    // and is rendered into the bitmap.
                    if (status == 201) {
                        // The image width is the screen width in pixels minus 100dp converted to
                        // pixels.
                        float imageWidth = context.getResources().getDisplayMetrics().widthPixels - Utils.convertDpToPixel(100);
                        QRCodeImageTask imageTask = new QRCodeImageTask(index, imageWidth, context.getResources().getColor(R.color.colorPrimaryDark), context, (position, bitmap) -> {
                            // A null bitmap changes nothing, so the spinner keeps showing.
                            if (bitmap != null) {
                                loadingBar.setVisibility(View.GONE);
                                qrCodesRV.setVisibility(View.VISIBLE);
                                if (qrCodes.size() > 1) {
                                    numberTV.setVisibility(View.VISIBLE);
                                }

                                // position is the index handed to QRCodeImageTask, so it names the
                                // same item as index.
                                qrCodes.get(position).setBitmap(bitmap);
                                qrCodes.get(position).setQrCodeData(ticket);
                                qrCodes.get(position).setOk(true);

                                // The adapter is set only at the end of this method, so an early
                                // callback skips the refresh. post queues notifyItemChanged on the
                                // view's UI thread.
                                if(qrCodesRV.getAdapter() != null) {
                                    qrCodesRV.post(() -> qrCodesRV.getAdapter().notifyItemChanged(position));
                                }
                            }
                        });
                        imageTask.execute(ticket,qrCodes.get(index).getBarcodeFormat().toString());
                    } else {
                        // On a failed ticket this dialog marks the item and shows an error, but
                        // leaves the spinner as it is.
                        qrCodes.get(index).setOk(false);
                        DialogUtils.showDefaultErrorDialog(context, LayoutInflater.from(context));
                    }
                });
                // The Handler uses the calling thread's looper. Every token fetch is scheduled
                // after the same 1000 ms delay, not staggered by index.
                Handler handler = new Handler();
                int finalI = i;
                handler.postDelayed(() -> MyCascaisWS_DAL.getInstance(context).getMasaiToken(new GetMasaiTokenListener() {
                    @Override
                    public void onToken(String token) {
                        Main4Sign newQRCode = new Main4Sign(activity, sign, get4SignUrl());
                        try {
                            // The item's data must be JSON object text. A parse failure hides the
                            // spinner and shows an error, and the Main4Sign is then not added to
                            // the stop list.
                            newQRCode.requestTicketQR(new JSONObject(qrCodes.get(finalI).getQrCodeData()), token,null);
                            main4Sign.add(newQRCode);
                        } catch (JSONException e) {
                            loadingBar.setVisibility(View.GONE);
                            DialogUtils.showDefaultErrorDialog(context,LayoutInflater.from(context));
                            e.printStackTrace();

                        }
                    }

                    @Override
                    public void onFailure(String error) {
                        loadingBar.setVisibility(View.GONE);
                        DialogUtils.showDefaultErrorDialog(context,LayoutInflater.from(context));
                    }
                },context),1000);
            }
        }else {
            Log.d(TAG, "createQRCodeDialog: enter not mobi1");
            loadingBar.setVisibility(View.VISIBLE);
            qrCodesRV.setVisibility(View.GONE);
            numberTV.setVisibility(View.GONE);
            // A one-element array, so the callbacks can flip it. All codes share it, and so only
            // the first failure shows a dialog.
            boolean[] error = new boolean[]{false};
            for(int i = 0; i<qrCodes.size();i++) {
                itemId[i] = qrCodes.get(i).getQrCodeData();
                // One Trip_WS request is issued per code, and each updates its own row
                // independently.
                createQrCode(activateExtraDialog, loadingBar, numberTV, qrCodesRV, qrCodes, error, i);

            }
        }



        // The second spacing value grows from 32dp to 73dp whenever there is more than one code.
        qrCodesRV.addItemDecoration(new EqualSpacingItemDecoration((int) Utils.convertDpToPixel(32),
                (int) Utils.convertDpToPixel(qrCodes.size() > 1 ? 73 : 32),
                (int) Utils.convertDpToPixel(32),
                0));

        // Tapping a row re-fetches that code through createQrCode with a fresh error flag. This
        // happens in either branch and uses the itemId slot at that position.
        qrCodesRV.setAdapter(new QRCodesAdapter(qrCodes, position -> {
            boolean[] itemError = {false};
            createQrCode(activateExtraDialog, loadingBar, numberTV, qrCodesRV, qrCodes, itemError, position);
        }));

        // The counter starts at position 1 out of the list size, using the format string resource.
        numberTV.setText(String.format(context.getString(R.string.qr_code_count), 1, qrCodes.size()));
        if(qrCodes.size() == 1) {
            numberTV.setVisibility(View.GONE);
        } else {
            // In 4Sign mode the counter is revealed only when the first bitmap arrives, in the
            // image callback.
            if(!shouldUse4Sign){
                numberTV.setVisibility(View.VISIBLE);
            }
        }

        // Each snap updates the counter to the snapped zero-based position plus one.
        qrCodesRV.addOnScrollListener(new SnapOnScrollListener(snapHelper, SnapOnScrollListener.Behavior.NOTIFY_ON_SCROLL, position -> numberTV.setText(String.format(context.getString(R.string.qr_code_count), position + 1, qrCodes.size()))));

        return activateExtraDialog;
    }

    /**
     * Same dialog as createQRCodeDialog, but the codes are built here from every passenger fare.
     * Tapping the background only cancels, with no card refresh. A failed ticket also hides the
     * spinner.
     */
    public Dialog createQRCodeForPassengersDialog(List<Fare_DTO> allPassengersFares, boolean shouldUse4Sign, Activity activity) {
        Dialog activateExtraDialog = new Dialog(context, android.R.style.Theme_Translucent);
        activateExtraDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activateExtraDialog.setCancelable(true);
        activateExtraDialog.setContentView(R.layout.fragment_qrcode_dialog);

        ProgressBar loadingBar = (ProgressBar) activateExtraDialog.findViewById(R.id.loadingBar);
        TextView numberTV = (TextView) activateExtraDialog.findViewById(R.id.numberTV);
        ConstraintLayout layout = (ConstraintLayout) activateExtraDialog.findViewById(R.id.layout);

        layout.setOnClickListener(view -> activateExtraDialog.cancel());

        RecyclerView qrCodesRV = activateExtraDialog.findViewById(R.id.qrCodesRV);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        qrCodesRV.setLayoutManager(layoutManager);
        SnapHelper snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView(qrCodesRV);


        // Unlike getFareQRCodes there is no fallback: a fare without code data adds no code of its
        // own, so an empty input or fares without data give an empty list. Codes are grouped
        // passenger by passenger: each fare's code comes first, then its first option's
        // seat-selection extras.
        List<QRCode_DTO> qrCodes = new ArrayList<>();
        for(Fare_DTO fare: allPassengersFares) {
            if(fare.getQrCode() != null && fare.getQrCode().getData() != null) {
                qrCodes.add(new QRCode_DTO(
                        fare.getQrCode().getData(),
                        fare.getQrCode().getFormat().equals("aztec") ? BarcodeFormat.AZTEC : BarcodeFormat.QR_CODE,
                        fare.getQrCode().getBookingId(),
                        fare.getQrCode().getTicketNo(),
                        fare.getQrCode().getTripId(),
                        !shouldUse4Sign));
            }

            if (fare.getOptions().size() > 0) {
                if(fare.getOptions().get(0).getExtras().size() > 0) {
                    for (int i = 0; i < fare.getOptions().get(0).getExtras().size(); i++) {
                        for (Extra_DTO.Item extra : fare.getOptions().get(0).getExtras().get(i).getItems()) {
                            if (extra.isRequiresSeatSelection()) {
                                if (extra.getQrCode() != null) {
                                    qrCodes.add(new QRCode_DTO(
                                            extra.getQrCode().getData(),
                                            extra.getQrCode().getFormat().equals("aztec") ? BarcodeFormat.AZTEC : BarcodeFormat.QR_CODE,
                                            extra.getQrCode().getBookingId(),
                                            extra.getQrCode().getTicketNo(),
                                            extra.getQrCode().getTripId(),
                                            !shouldUse4Sign));
                                }
                            }
                        }
                    }
                }
            }
        }

        // Same preference and default as the single-fare dialog.
        boolean isMobi = context.getSharedPreferences("shouldUse4Sign", Context.MODE_PRIVATE).getBoolean("isMobi", true);

        if(shouldUse4Sign && isMobi){
            Log.d(TAG, "createQRCodeDialog: enter mobi");
            loadingBar.setVisibility(View.VISIBLE);
            qrCodesRV.setVisibility(View.GONE);
            numberTV.setVisibility(View.GONE);
            List<Main4Sign> main4Sign = new ArrayList<>();
            activateExtraDialog.setOnCancelListener(dialogInterface -> {
                for(Main4Sign sign1: main4Sign) {
                    try{
                        sign1.stopTimer();
                    }catch (Exception e){e.printStackTrace();}
                }
            });
            for (int i = 0; i < qrCodes.size(); i++) {
                // Filled so that a row tap, which goes through createQrCode, can re-fetch this
                // code.
                itemId[i] = qrCodes.get(i).getQrCodeData();
                ObservableTicketAndProccess sign = new ObservableTicketAndProccess();
                int index = i;
            sign.setOnTicketListener((status, ticket) ->{
                Log.d(TAG, "onTicketCreated: "+ticket);
                if (status == 201) {
                    float imageWidth = context.getResources().getDisplayMetrics().widthPixels - Utils.convertDpToPixel(100);
                    QRCodeImageTask imageTask = new QRCodeImageTask(index, imageWidth, context.getResources().getColor(R.color.colorPrimaryDark), context, (position, bitmap) -> {
                        if (bitmap != null) {
                            loadingBar.setVisibility(View.GONE);
                            qrCodesRV.setVisibility(View.VISIBLE);
                            if (qrCodes.size() > 1) {
                                numberTV.setVisibility(View.VISIBLE);
                            }

                            qrCodes.get(position).setBitmap(bitmap);
                            qrCodes.get(position).setQrCodeData(ticket);
                            qrCodes.get(position).setOk(true);

                            if(qrCodesRV.getAdapter() != null) {
                                qrCodesRV.post(() -> qrCodesRV.getAdapter().notifyItemChanged(position));
                            }
                        }
                    });
                    imageTask.execute(ticket,qrCodes.get(index).getBarcodeFormat().toString());
                } else {
                    // Unlike the single-fare dialog, a failed ticket here also hides the spinner.
                    loadingBar.setVisibility(View.GONE);
                    qrCodes.get(index).setOk(false);
                    DialogUtils.showDefaultErrorDialog(context, LayoutInflater.from(context));
                }
            });
            // Each token fetch waits the same 1000 ms; the flow after it matches the single-fare
            // dialog.
            Handler handler = new Handler();
                int finalI = i;
                handler.postDelayed( () -> MyCascaisWS_DAL.getInstance(context).getMasaiToken(new GetMasaiTokenListener() {
                @Override
                public void onToken(String token) {
                    Main4Sign newQRCode = new Main4Sign(activity, sign, get4SignUrl());
                    try {
                        // The fare code data must parse as a JSON object to be sent as the ticket
                        // request.
                        newQRCode.requestTicketQR(new JSONObject(qrCodes.get(finalI).getQrCodeData()), token,null);
                        main4Sign.add(newQRCode);
                    } catch (JSONException e) {
                        loadingBar.setVisibility(View.GONE);
                        DialogUtils.showDefaultErrorDialog(context,LayoutInflater.from(context));
                        e.printStackTrace();

                    }
                }

                @Override
                public void onFailure(String error) {
                    loadingBar.setVisibility(View.GONE);
                    DialogUtils.showDefaultErrorDialog(context,LayoutInflater.from(context));
                }
            },context),1000);
            }
        }else {
            Log.d(TAG, "createQRCodeDialog: enter not mobi");
            loadingBar.setVisibility(View.VISIBLE);
            qrCodesRV.setVisibility(View.GONE);
            numberTV.setVisibility(View.GONE);
            // One flag is shared by all codes so that at most one error dialog appears.
            boolean[] error = new boolean[]{false};
            for(int i = 0; i<qrCodes.size();i++) {
                itemId[i] = qrCodes.get(i).getQrCodeData();
                createQrCode(activateExtraDialog, loadingBar, numberTV, qrCodesRV, qrCodes, error, i);

            }
        }



        qrCodesRV.addItemDecoration(new EqualSpacingItemDecoration((int) Utils.convertDpToPixel(32),
                (int) Utils.convertDpToPixel(qrCodes.size() > 1 ? 73 : 32),
                (int) Utils.convertDpToPixel(32),
                0));

        // Row taps retry through createQrCode in either branch, as in the single-fare dialog.
        qrCodesRV.setAdapter(new QRCodesAdapter(qrCodes, position -> {
            boolean[] itemError = {false};
            createQrCode(activateExtraDialog, loadingBar, numberTV, qrCodesRV, qrCodes, itemError, position);
        }));

        numberTV.setText(String.format(context.getString(R.string.qr_code_count), 1, qrCodes.size()));
        if(qrCodes.size() == 1) {
            numberTV.setVisibility(View.GONE);
        } else {
            if(!shouldUse4Sign){
                numberTV.setVisibility(View.VISIBLE);
            }
        }

        qrCodesRV.addOnScrollListener(new SnapOnScrollListener(snapHelper, SnapOnScrollListener.Behavior.NOTIFY_ON_SCROLL, position -> numberTV.setText(String.format(context.getString(R.string.qr_code_count), position + 1, qrCodes.size()))));

        return activateExtraDialog;
    }

    /**
     * Fetches a fresh code for itemId[index] through Trip_WS, renders it, and stores bitmap and
     * data on qrCodes[index]. It then starts a timer that sets the item's foreground flag when the
     * server's expiry time passes. The error array is shared between calls, so only the first
     * failure among them shows a dialog.
     */
    private void createQrCode(Dialog dialog, ProgressBar loadingBar, TextView numberTV, RecyclerView qrCodesRV, List<QRCode_DTO> qrCodes, boolean[] error, int index){
        // The Trip_WS instance is obtained with the application context from FacebookSdk, while
        // dialogs still use this helper's context.
        Trip_WS.getInstance(FacebookSdk.getApplicationContext()).getQrCode(itemId[index], new Trip_WS.QrCodeListener() {
            @Override
            public void onGenericError() {
                // The spinner is hidden on every failure, but the dialog appears only when the
                // shared flag is still false.
                loadingBar.setVisibility(View.GONE);
                if(!error[0]) {
                    DialogUtils.showDefaultErrorDialog(context, LayoutInflater.from(context));
                }
                error[0] = true;
            }

            @Override
            public void onInternetError() {
                loadingBar.setVisibility(View.GONE);
                if(!error[0]) {
                    // The no-internet dialog's positive button dismisses the whole QR dialog, not
                    // just the error.
                    DialogUtils.showDefaultNoInternetErrorsDialog(context, LayoutInflater.from(context), new DialogUtils.PositiveDialogListener() {
                        @Override
                        public void onPositiveClick() {
                            dialog.dismiss();
                        }
                    });
                }
                error[0] = true;
            }

            @Override
            public void onSuccess(String expires, String qrCode) {
                // Rendering follows the same path as the 4Sign branch: once the bitmap exists, the
                // spinner hides, the list shows, and the row refreshes.
                float imageWidth = context.getResources().getDisplayMetrics().widthPixels - Utils.convertDpToPixel(100);
                QRCodeImageTask imageTask = new QRCodeImageTask(index, imageWidth, context.getResources().getColor(R.color.colorPrimaryDark), context, (position, bitmap) -> {
                    if(bitmap != null) {
                        loadingBar.setVisibility(View.GONE);
                        qrCodesRV.setVisibility(View.VISIBLE);
                        if(qrCodes.size() > 1) {
                            numberTV.setVisibility(View.VISIBLE);
                        }

                        qrCodes.get(position).setBitmap(bitmap);
                        qrCodes.get(position).setQrCodeData(qrCode);
                        qrCodes.get(position).setOk(true);

                        if(qrCodesRV.getAdapter() != null) {
                            qrCodesRV.post(() -> qrCodesRV.getAdapter().notifyItemChanged(position));
                        }
                    }
                });
                imageTask.execute(qrCode,qrCodes.get(index).getBarcodeFormat().toString());

                // expires is read as epoch seconds. For example, expires "500" at now 440 gives
                // 60, so the timer runs 60000 ms. A non-numeric value makes parseLong throw.
                long unixTime = System.currentTimeMillis() / 1000L;
                Long expiration = Long.parseLong(expires) - unixTime;
                // Ticks every second but does nothing on each tick. Only the finish marks the item
                // and refreshes its row.
                new CountDownTimer(expiration * 1000, 1000) {
                    @Override
                    public void onFinish() {
                        qrCodes.get(index).setForeground(true);
                        if(qrCodesRV.getAdapter() != null) {
                            qrCodesRV.post(() -> qrCodesRV.getAdapter().notifyItemChanged(index));
                        }
                    }

                    @Override
                    public void onTick(long millisUntilFinished) {

                    }
                }.start();

                // Clears the flag right away so a newly fetched code shows without it until its
                // own timer ends.
                qrCodes.get(index).setForeground(false);
                if(qrCodesRV.getAdapter() != null) {
                    qrCodesRV.post(() -> qrCodesRV.getAdapter().notifyItemChanged(index));
                }
            }
        });
    }

    /**
     * A linear scan that compares ticket ids with equals. It returns false for an empty list. Each
     * fare in the list must have a non-null ticket id.
     */
    public static boolean containsFare(List<Fare_DTO> allPassengersFares, String ticketId) {
        for(Fare_DTO fare: allPassengersFares) {
            if (fare.getTicketId().equals(ticketId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * For each leg index in the legs-to-tickets map, taken in the map's iteration order, it takes
     * the leg's first fares. Only legs whose first agency name equals companyId count, and only
     * legs with a non-null fare. It takes as many fares as the leg has ticket ids, skipping any
     * ticket id already collected. For example, a matching leg with two ticket ids and fares [f1,
     * f2] adds both, unless one of their ticket ids is already present.
     */
    public List<Fare_DTO> getAllPassengersFares(Route_DTO dto, String companyId) {
        List<Fare_DTO> allPassengersFares = new ArrayList<>();

        for(Map.Entry<Integer, List<String>> entry: dto.getLegsTickets().entrySet()) {
            List<Ticket_DTO> newTickets = new ArrayList<>();
            for (int i = 0; i < entry.getValue().size(); i++) {
                // The agency test does not depend on i, so newTickets ends up with all of the
                // leg's tickets or none. Only its size is used below.
                if (dto.getLegs().get(entry.getKey()).getRecommendedTransitDetails().getLine().getAgencies().get(0).getName().equals(companyId)) {
                    newTickets.add(dto.getTickets().get(entry.getValue().get(i)));
                }
            }

            if (dto.getLegs().get(entry.getKey()).getRecommendedTransitDetails().getFare() != null) {
                for (int x = 0; x < newTickets.size(); x++) {
                    if (dto.getLegs().get(entry.getKey()).getRecommendedTransitDetails().getLine().getAgencies().get(0).getName().equals(companyId)) {
                        // Fares are read by the same index, so the leg's fare list must have at
                        // least as many entries as the leg has tickets, or get throws.
                        Fare_DTO fare = dto.getLegs().get(entry.getKey()).getRecommendedTransitDetails().getFares().get(x);
                        if(!containsFare(allPassengersFares, fare.getTicketId())) {
                            allPassengersFares.add(fare);
                        }
                    }
                }
            }
        }

        return allPassengersFares;
    }

    /**
     * Adds one entry only for a non-credit fare with a positive value. Payment options are added
     * in order: MB WAY POS id, then EVO merchant id. Ids that are null or blank after trimming are
     * skipped.
     */
    public static void setFareToCheckoutList(List<CheckoutPayment_DTO> checkoutList, Fare_DTO fare, boolean shouldUse4Sign) {
        double value = fare.getValue();
        if (!fare.isCredit() && fare.getValue() > 0) {
            List<PaymentOption_DTO> optionsList = new ArrayList<PaymentOption_DTO>();
            if (fare.getMbwayPosId() != null && !fare.getMbwayPosId().trim().equalsIgnoreCase("")) {
                optionsList.add(new PaymentOption_DTO(PaymentOption_DTO.PaymentType.MBWAY_POS_ID, fare.getMbwayPosId()));
            }
            if (fare.getEvoMerchantId() != null && !fare.getEvoMerchantId().trim().equalsIgnoreCase("")) {
                optionsList.add(new PaymentOption_DTO(PaymentOption_DTO.PaymentType.EVO_MERCHANT_ID, fare.getEvoMerchantId()));
            }

            // The positive check above uses the undiscounted value. A promo then subtracts its
            // amount, so a value of 5.0 with a promo of 1.5 is checked out as 3.5.
            if (fare.isPromo()) {
                value = fare.getValue() - fare.getPromoValue();
            }
            // The last argument picks one of two fixed labels, depending on shouldUse4Sign.
            checkoutList.add(new CheckoutPayment_DTO(optionsList,
                    value,
                    fare.getAgencyName(),
                    fare.getCurrency(),
                    shouldUse4Sign ? "MobiCascais" : "Belnolor"));
        }
    }

    /**
     * The amount is the option's fare value, or 0 when it is credit, plus the paid extras. For
     * example, fare 2.0 plus a seat_choosing extra of quantity 2 at 0.5 gives 3.0. An entry is
     * added only when that total is positive. The payment options come from the fare, not from the
     * option.
     */
    public static void setFareOptionToCheckoutList(List<CheckoutPayment_DTO> checkoutList, Fare_DTO fare, Option_DTO fareOption, boolean shouldUse4Sign) {
        double value = fareOption.isCredit() ? 0 : fareOption.getFareValue();

        for (Extra_DTO extra : fareOption.getExtras()) {
            // A seat_choosing extra is priced by its own quantity and value. Any other extra is
            // priced item by item, each item's quantity times its value.
            if (extra.getType() == Extra_DTO.Type.seat_choosing) {
                if (extra.getQuantity() > 0) {
                    value += extra.getQuantity() * extra.getValue();
                }
            } else {
                for (Extra_DTO.Item item : extra.getItems()) {
                    if (item.getQuantity() > 0) {
                        value += item.getQuantity() * item.getValue();
                    }
                }
            }
        }

        if (value > 0) {
            List<PaymentOption_DTO> optionsList = new ArrayList<>();
            if (fare.getMbwayPosId() != null && !fare.getMbwayPosId().trim().equalsIgnoreCase("")) {
                optionsList.add(new PaymentOption_DTO(PaymentOption_DTO.PaymentType.MBWAY_POS_ID, fare.getMbwayPosId()));
            }
            if (fare.getEvoMerchantId() != null && !fare.getEvoMerchantId().trim().equalsIgnoreCase("")) {
                optionsList.add(new PaymentOption_DTO(PaymentOption_DTO.PaymentType.EVO_MERCHANT_ID, fare.getEvoMerchantId()));
            }

            checkoutList.add(new CheckoutPayment_DTO(optionsList,
                    value,
                    fare.getAgencyName(),
                    fare.getCurrency(),
                    shouldUse4Sign ? "MobiCascais" : "Belnolor"));
        }
    }

    /**
     * For an UPGRADE checkout, the already-held product's price is subtracted. For example, price
     * 30 with upgrading price 20 gives 10. Other types are charged the full price. Zero or
     * negative results add nothing.
     */
    public static void setPassCheckoutToCheckoutList(List<CheckoutPayment_DTO> checkoutList, Checkout_DTO checkout, boolean shouldUse4Sign) {
        double value = checkout.getPrice();
        value = value - (checkout.getType() == Checkout_DTO.Type.UPGRADE ? checkout.getProductUpgradingPrice() : 0);
        if(value > 0) {
            List<PaymentOption_DTO> optionsList = new ArrayList<PaymentOption_DTO>();
            if (checkout.getMbwayPosId() != null && !checkout.getMbwayPosId().trim().equalsIgnoreCase("")) {
                optionsList.add(new PaymentOption_DTO(PaymentOption_DTO.PaymentType.MBWAY_POS_ID, checkout.getMbwayPosId()));
            }
            if (checkout.getEvoMerchantId() != null && !checkout.getEvoMerchantId().trim().equalsIgnoreCase("")) {
                optionsList.add(new PaymentOption_DTO(PaymentOption_DTO.PaymentType.EVO_MERCHANT_ID, checkout.getEvoMerchantId()));
            }

            checkoutList.add(new CheckoutPayment_DTO(optionsList,
                    value,
                    checkout.getProductDescription(),
                    checkout.getCurrency(),
                    shouldUse4Sign ? "MobiCascais" : "Belnolor"));
        }
    }

    /**
     * Returns true when any checkout lacks an MB WAY option, or when two checkouts carry different
     * MB WAY values. Once true, it never returns to false. For example, two checkouts with MB WAY
     * "a" and "b" give true, both "a" give false, and an empty list gives false. A single checkout
     * with MB WAY gives false, because the inner loop skips itself.
     */
    public static boolean isSplitPayment(List<CheckoutPayment_DTO> checkoutList) {
        boolean isSplitPayment = false;

        for(int i = 0; i < checkoutList.size(); i++) {
            CheckoutPayment_DTO checkout = checkoutList.get(i);

            // The lookup uses a type-only PaymentOption_DTO, so finding the option relies on
            // PaymentOption_DTO's equals matching by type.
            if(checkout.getPaymentOptions().contains(new PaymentOption_DTO(PaymentOption_DTO.PaymentType.MBWAY_POS_ID))) {
                int index = checkout.getPaymentOptions().indexOf(new PaymentOption_DTO(PaymentOption_DTO.PaymentType.MBWAY_POS_ID));

                for(int j = 0; j < checkoutList.size(); j++) {
                    if(j == i) {
                        continue;
                    }

                    CheckoutPayment_DTO checkoutToCompare = checkoutList.get(j);
                    if(checkoutToCompare.getPaymentOptions().contains(new PaymentOption_DTO(PaymentOption_DTO.PaymentType.MBWAY_POS_ID))) {
                        int indexToCompare = checkoutToCompare.getPaymentOptions().indexOf(new PaymentOption_DTO(PaymentOption_DTO.PaymentType.MBWAY_POS_ID));

                        // Values are compared with equals, so a null MB WAY value on this checkout
                        // would throw.
                        if(!checkout.getPaymentOptions().get(index).getValue().equals(checkoutToCompare.getPaymentOptions().get(indexToCompare).getValue())) {
                            isSplitPayment = true;
                            break;
                        }
                    }
                }
            } else {
                // A checkout without an MB WAY option counts as split
                isSplitPayment = true;
            }

            if(isSplitPayment && checkout.getPaymentOptions().contains(new PaymentOption_DTO(PaymentOption_DTO.PaymentType.EVO_MERCHANT_ID))) {
                int index = checkout.getPaymentOptions().indexOf(new PaymentOption_DTO(PaymentOption_DTO.PaymentType.EVO_MERCHANT_ID));

                // Stops at the first checkout with a different EVO merchant; the result is not kept
                for(int j = 0; j < checkoutList.size(); j++) {
                    if(j == i) {
                        continue;
                    }

                    CheckoutPayment_DTO checkoutToCompare = checkoutList.get(j);
                    if(checkoutToCompare.getPaymentOptions().contains(new PaymentOption_DTO(PaymentOption_DTO.PaymentType.EVO_MERCHANT_ID))) {
                        int indexToCompare = checkoutToCompare.getPaymentOptions().indexOf(new PaymentOption_DTO(PaymentOption_DTO.PaymentType.EVO_MERCHANT_ID));

                        if(!checkout.getPaymentOptions().get(index).getValue().equals(checkoutToCompare.getPaymentOptions().get(indexToCompare).getValue())) {
                            break;
                        }
                    }
                }
            }
        }

        return isSplitPayment;
    }

    /**
     * Builds one EvoPayment_DTO per checkout and merges any that equal an earlier one by adding
     * its amount to it. Each checkout must carry an EVO merchant option, otherwise indexOf gives
     * -1 and get throws.
     */
    public static List<EvoPayment_DTO> convertCheckoutsToSplitPayment(List<CheckoutPayment_DTO> checkoutList, String token) {
        List<EvoPayment_DTO> splitList = new ArrayList<>();
        for(int i = 0; i < checkoutList.size(); i++) {
            CheckoutPayment_DTO checkout = checkoutList.get(i);

            // The amount becomes minor units: 12.75 times 100 gives 1275. stripTrailingZeros does
            // not change the intValue result.
            EvoPayment_DTO payment = new EvoPayment_DTO(
                    BigDecimal.valueOf(checkout.getAmount()).multiply(BigDecimal.valueOf(100)).stripTrailingZeros().intValue(),
                    checkout.getDescription(),
                    checkout.getCurrency(),
                    token,
                    checkout.getPaymentOptions().get(checkout.getPaymentOptions().indexOf(new PaymentOption_DTO(PaymentOption_DTO.PaymentType.EVO_MERCHANT_ID))).getValue()
            );

            // Equality is whatever EvoPayment_DTO's equals defines. Merged amounts go into the
            // first matching entry, which keeps its own description.
            if(splitList.contains(payment)) {
                int index = splitList.indexOf(payment);
                splitList.get(index).setAmount(splitList.get(index).getAmount() + payment.getAmount());
            } else {
                splitList.add(payment);
            }
        }

        return splitList;
    }

    /**
     * Sums the amounts and groups them per EVO merchant id into VivaWallet_DTO entries, merging
     * equal entries as the EVO conversion does. The same EVO-option precondition applies.
     */
    public static VivaWalletPayment_DTO convertCheckoutsToSplitPaymentViva(List<CheckoutPayment_DTO> checkoutList, String customTrns) {
        List<VivaWallet_DTO> vivaList = new ArrayList<>();
        int totalAmount = 0;
        for(int i = 0; i < checkoutList.size(); i++) {
            CheckoutPayment_DTO checkout = checkoutList.get(i);
            // intValue keeps whole units and drops the fraction, so 12.75 becomes 12. The total
            // and each entry are built from these truncated values.
            int amount = BigDecimal.valueOf(checkout.getAmount()).intValue();
            totalAmount+=amount;
            VivaWallet_DTO viva = new VivaWallet_DTO(
                    amount,
                    checkout.getPaymentOptions().get(checkout.getPaymentOptions().indexOf(new PaymentOption_DTO(PaymentOption_DTO.PaymentType.EVO_MERCHANT_ID))).getValue()
            );

            if(vivaList.contains(viva)) {
                int index = vivaList.indexOf(viva);
                vivaList.get(index).setAmount(vivaList.get(index).getAmount() + viva.getAmount());
            } else {
                vivaList.add(viva);
            }
        }

        // The total is the sum of the truncated amounts and equals the sum of the grouped entries.
        return new VivaWalletPayment_DTO(customTrns, totalAmount, vivaList);

    }

    /**
     * A callback that receives a created code as a string.
     */
    public interface QRCodeCreateListener {
        void onQRCodeCreated(String qrCode);
    }
}
