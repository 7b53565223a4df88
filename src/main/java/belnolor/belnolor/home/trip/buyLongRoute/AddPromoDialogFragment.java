/*
 * Runs a dialog where the user types a promo code, adds it to the "promocodes" array of the JSON
 * object the host listener supplies, and posts that object to the platform's trips promocodes
 * apply endpoint. The reply's outgoing tickets, return tickets and promocodes are parsed into DTO
 * lists. These lists reach a listener only when a returned promocode has the entered title and is
 * flagged used; any other outcome shows the input's error state. The listener comes from
 * setAddPromoDialogListener or from the host activity in onAttach, and the setter's one wins. Each
 * request carries a timestamp id kept in a field, so only the reply or error for the latest
 * request is acted on.
 */
package belnolor.belnolor.home.trip.buyLongRoute;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.DialogFragment;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.R;
import belnolor.belnolor.communication.CommunicationUtils;
import belnolor.belnolor.communication.RESTListener;
import belnolor.belnolor.communication.WSConstants;
import belnolor.belnolor.communication.WSListResponse;
import belnolor.belnolor.communication.WSResponse;
import belnolor.belnolor.compoundViews.FormItem;
import belnolor.belnolor.compoundViews.SolidButton;
import belnolor.belnolor.routes.dto.Booking_DTO;
import belnolor.belnolor.routes.dto.PromoTicket_DTO;
import belnolor.belnolor.routes.dto.Promocode_DTO;
import belnolor.belnolor.utils.Utils;

public class AddPromoDialogFragment extends DialogFragment {

    /**
     * Listener given through the setter; sendPromo prefers it over the activity callback.
     */
    private AddPromoDialogListener fragmentListener;
    /**
     * The host activity, cast in onAttach, or null when the activity does not implement the
     * interface; it also supplies the request body in updateWithPromoCode.
     */
    private AddPromoDialogListener mCallback;
    private FormItem containerInsertPromocode;
    private EditText promocodeET;
    private EditText promoET;
    private LinearLayout loadingLayout;
    private ImageView promoIV;
    private SolidButton cancelTV;
    private SolidButton applyTV;
    private static final String TAG = "AddPromoDialogFragment";
    /**
     * Id of the request still awaited, such as "call_" followed by the current milliseconds; it is
     * reset to an empty string once its reply is handled, so a repeated or older reply no longer
     * matches.
     */
    private String lastApplyPromoCall;

    public static AddPromoDialogFragment newInstance() {
        return new AddPromoDialogFragment();
    }

    public void setAddPromoDialogListener(AddPromoDialogListener fragmentListener) {
        this.fragmentListener = fragmentListener;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.MyCustomMaterialTheme));

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_enter_promo_code, null);
        builder.setView(dialogView);

        AlertDialog dialog = builder.create();

        containerInsertPromocode = dialogView.findViewById(R.id.containerInsertPromocode);
        // setLabel hands back the EditText inside the form item, and the code is read from that
        // field when Apply is pressed.
        promocodeET = containerInsertPromocode.setLabel(-1, R.string.error_promocode, -1, R.string.add_promocode, -1);

        promoIV = containerInsertPromocode.getRightIcon();
        promoIV.setImageResource(R.drawable.ic_pricetag_basic_600);
        promoIV.setVisibility(View.VISIBLE);

        applyTV = dialogView.findViewById(R.id.applyTV);
        loadingLayout = dialogView.findViewById(R.id.loadingLayout);
        applyTV.setButton(R.string.apply, SolidButton.TextSize.MEDIUM);
        // Apply starts disabled and becomes enabled only after the user taps the tag icon or
        // touches the field.
        applyTV.setEnable(false);

        // Tapping the right icon empties the field, moves focus to it and swaps the tag icon for a
        // close icon, so a later tap acts as a clear button.
        promoIV.setOnClickListener(clickView -> {
            promocodeET.setText("");
            containerInsertPromocode.requestFocus();
            promoIV.setImageResource(R.mipmap.ic_close_round_grey);
            applyTV.setEnable(true);
            containerInsertPromocode.setVisibilityError(false);
        });

        // Returning false leaves the touch unconsumed, so the EditText still places the cursor and
        // opens the keyboard while this listener resets the error and re-enables Apply.
        promocodeET.setOnTouchListener((touchedView, event) -> {
            promoIV.setImageResource(R.mipmap.ic_close_round_grey);
            containerInsertPromocode.setVisibilityError(false);
            applyTV.setEnable(true);
            return false;
        });

        cancelTV = dialogView.findViewById(R.id.cancelTV);
        cancelTV.setButton(R.string.cancel, SolidButton.TextSize.MEDIUM, SolidButton.Type.BASIC);

        cancelTV.setOnClickListener(clickView -> {
            dismiss();
        });

        return dialog;
    }


    @Override
    public void onResume() {
        super.onResume();
        // The Apply listener is attached on every resume, and each time it replaces the previous
        // one on the same button.
        applyTV.setOnClickListener(view -> {
            // The loading layout stays visible until errorPromocode or sendPromo hides it.
            loadingLayout.setVisibility(View.VISIBLE);
            updateWithPromoCode(promocodeET.getText().toString());
            Utils.hideKeyboard(view, getContext());
            containerInsertPromocode.setVisibilityError(false);
        });
    }

    /**
     * Builds the request, tags it with a fresh id and posts it; the callback then sorts the reply
     * into success or error.
     */
    private void updateWithPromoCode(String promoCode) {
        try {
            // The listener's object must hold a "promocodes" array; if it does not, getJSONArray
            // throws JSONException and the catch at the end shows the error state without sending
            // anything.
            JSONObject promoObject = mCallback.getPromoObject();
            JSONArray promosArray = promoObject.getJSONArray("promocodes");
            promosArray.put(promoCode);
            promoObject.put("promocodes", promosArray);
            String url = WSConstants.getInstance().getBelnolorUrl(getContext()) + "/trips/promocodes/apply";
            // The new id replaces the old one before the call, so replies to earlier Apply taps
            // fail the id checks in onResponse and onError.
            lastApplyPromoCall = "call_" + System.currentTimeMillis();

            CommunicationUtils.makePostCallToPlatform(getContext(), new RESTListener() {
                @Override
                public void onResponse(WSResponse wsResponse) {
                    Log.d(TAG, "book: Book Response RECEIVED");
                    // Replies tagged with any other id are ignored entirely.
                    if (wsResponse.getRequestId().equals(lastApplyPromoCall)){
                        lastApplyPromoCall = "";
                        System.out.println(wsResponse.getResponse().toString());
                        // A one-slot array serves as the loop counter because the anonymous DTO
                        // initializers below may only read effectively final locals; the array
                        // reference stays fixed while its element changes.
                        final int[] i = new int[1];
                        try {
                            // optString gives an empty string when "status" is absent, so a
                            // missing status goes to the error branch; the comparison ignores
                            // case, so "ok" also passes.
                            if (wsResponse.getResponse().optString("status").toUpperCase().equals("OK")) {
                                List<PromoTicket_DTO> outgoingTickets = new ArrayList<>();
                                List<PromoTicket_DTO> returnTickets = new ArrayList<>();
                                List<Promocode_DTO> promocodes = new ArrayList<>();

                                // Return tickets and promocodes are parsed only inside this
                                // branch, so an OK reply without "outgoingTickets" is handled as a
                                // rejected code.
                                if (wsResponse.getResponse().has("outgoingTickets")) {
                                    JSONArray outgoingArr = wsResponse.getResponse().getJSONArray("outgoingTickets");
                                    for (i[0] = 0; i[0] < outgoingArr.length(); i[0]++) {
                                        outgoingTickets.add(new PromoTicket_DTO() {
                                            {
                                                // Each DTO is filled in its instance initializer; a
                                                // JSONException thrown there falls to the catch at
                                                // the end of onResponse.
                                                fromBelnolorPlatform(outgoingArr.getJSONObject(i[0]));
                                            }
                                        });
                                    }

                                    if (wsResponse.getResponse().has("returnTickets")) {
                                        JSONArray returnArr = wsResponse.getResponse().getJSONArray("returnTickets");
                                        for (i[0] = 0; i[0] < returnArr.length(); i[0]++) {
                                            returnTickets.add(new PromoTicket_DTO() {
                                                {
                                                    fromBelnolorPlatform(returnArr.getJSONObject(i[0]));
                                                }
                                            });
                                        }
                                    }

                                    if (wsResponse.getResponse().has("promocodes")) {
                                        JSONArray promosArr = wsResponse.getResponse().getJSONArray("promocodes");
                                        for (i[0] = 0; i[0] < promosArr.length(); i[0]++) {
                                            promocodes.add(new Promocode_DTO() {
                                                {
                                                    fromBelnolorPlatform(promosArr.getJSONObject(i[0]));
                                                }
                                            });
                                        }
                                    }

                                    // The entered code is accepted only if the platform marks it as used
                                    for (Promocode_DTO object : promocodes) {
                                        // Example: entering "SPRING" succeeds only if some
                                        // returned promocode has the title "SPRING" and isUsed
                                        // true; a matching title that is not used, or no match at
                                        // all, ends in errorPromocode.
                                        if (object.getTitle().equals(promoCode) && object.isUsed()) {
                                            sendPromo(outgoingTickets, returnTickets, promocodes);
                                            return;
                                        }
                                    }
                                    errorPromocode();
                                } else {
                                    errorPromocode();
                                }
                            } else {
                                errorPromocode();
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onListResponse(WSListResponse wsListResponse) {
                }
                @Override
                public void onError(String action, VolleyError error, String requestId, Exception e) {
                    // Only a failure of the current request shows the error; failures of
                    // superseded requests are dropped.
                    if (requestId.equals(lastApplyPromoCall)) {
                        errorPromocode();
                    }
                }
            }, promoObject, url, 5000, 1, lastApplyPromoCall);
        } catch (JSONException e) {
            errorPromocode();
        }
    }

    /**
     * Puts the dialog in its rejected state; Apply stays disabled until the user touches the field
     * or taps the icon again.
     */
    private void errorPromocode(){
            loadingLayout.setVisibility(View.GONE);
            containerInsertPromocode.setVisibilityError(true);
            applyTV.setEnable(false);
    }

    /**
     * Hands the parsed lists to the setter's listener if present, otherwise to the activity
     * callback if present, and then closes the dialog whether or not either listener was set.
     */
    private void sendPromo(List<PromoTicket_DTO> outgoingTickets, List<PromoTicket_DTO> returnTickets, List<Promocode_DTO> promocodes){
            loadingLayout.setVisibility(View.GONE);
            if (fragmentListener == null) {
                if (mCallback != null){
                    mCallback.onPromoEntered(outgoingTickets, returnTickets, promocodes, false);
                }
            } else {
                fragmentListener.onPromoEntered(outgoingTickets, returnTickets, promocodes, false);
            }
            getDialog().dismiss();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            // When the activity does not implement the interface, the cast exception is swallowed
            // and mCallback stays null.
            mCallback = (AddPromoDialogListener) activity;
        } catch (ClassCastException ex) {
        }
    }

    /**
     * Contract between this dialog and its host; the dialog calls getPromoObject to build the
     * request and the list-based onPromoEntered to report an accepted code.
     */
    public interface AddPromoDialogListener {
        /**
         * The lists hold the outgoing tickets, the return tickets and the promocodes returned by
         * the platform.
         */
        void onPromoEntered(List<PromoTicket_DTO> outgoingTickets, List<PromoTicket_DTO> returnTickets, List<Promocode_DTO> promocodes, boolean success);

        void onPromoEntered(Booking_DTO bookingObject, String errorTitle);

        /**
         * Returns the request body, which must contain a "promocodes" JSONArray; the entered code
         * is appended to that array.
         */
        JSONObject getPromoObject();

        double getFinalValue();

        Booking_DTO getBooking();

        JSONObject getBookObject();
    }


}
