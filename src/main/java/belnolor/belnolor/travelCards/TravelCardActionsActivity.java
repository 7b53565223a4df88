/*
 * Shows one travel card and runs buying, recharging, loading, cancelling, changing and restoring
 * its fares. The card comes in as a Parcelable extra. On resume the screen fetches the card's
 * products and purchase history, and each user action starts a child activity with its own request
 * code. onActivityResult routes every result to the next step, so a typical flow runs: check NFC,
 * scan the card, refresh the card from the server, then act on the fresh card. Fields such as
 * travelCard, products, scanToActionListener and the stored cancel ids carry state across those
 * activity hops. Subclasses supply the screen through the abstract callbacks.
 */
package belnolor.belnolor.travelCards;

import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import androidx.fragment.app.FragmentTransaction;

import com.android.volley.VolleyError;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.Errors;
import belnolor.belnolor.R;
import belnolor.belnolor.communication.CommunicationUtils;
import belnolor.belnolor.communication.RESTListener;
import belnolor.belnolor.communication.WSConstants;
import belnolor.belnolor.communication.WSListResponse;
import belnolor.belnolor.communication.WSResponse;
import belnolor.belnolor.home.navigation.GenericImageWithTwoBtnsFragment;
import belnolor.belnolor.home.trip.buyLongRoute.ConfirmationActivity;
import belnolor.belnolor.travelCards.controllers.GetPriceError_ENUM;
import belnolor.belnolor.travelCards.controllers.GetProductsListener;
import belnolor.belnolor.travelCards.controllers.SaveListener;
import belnolor.belnolor.travelCards.controllers.ScanToActionListener;
import belnolor.belnolor.travelCards.controllers.TravelCardsNotificationsUtils;
import belnolor.belnolor.travelCards.controllers.UpdateProductsListener;
import belnolor.belnolor.travelCards.controllers.WorkingModes_ENUM;
import belnolor.belnolor.travelCards.dal.GenericListener;
import belnolor.belnolor.travelCards.dal.Webservices_DAL;
import belnolor.belnolor.travelCards.dal.dto.Checkout_DTO;
import belnolor.belnolor.travelCards.dal.dto.PassFare_DTO;
import belnolor.belnolor.travelCards.dal.dto.Pass_DTO;
import belnolor.belnolor.travelCards.dal.dto.ProdSettings_DTO;
import belnolor.belnolor.travelCards.dal.dto.Product_DTO;
import belnolor.belnolor.travelCards.dal.dto.TravelCardsState_DTO;
import belnolor.belnolor.utils.CurrencyUtils;
import belnolor.belnolor.utils.DialogUtils;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.SimpleBottomSheetDialog;
import belnolor.belnolor.utils.Utils;

/**
 * The scan prompt from scanToAction is answered through onPositiveClick and onNegativeClick. Fare
 * sheets call back into addNewFare, changeToFare and the two product-list getters. The two-button
 * result fragment calls the three TwoBtn callbacks near the end. Subclasses must implement the
 * abstract hooks; the base class calls them at fixed points in each flow.
 */
public abstract class TravelCardActionsActivity extends PickActivity implements
        ChangeFareBottomSheetDialog.ChangeFareBottomSheetListener,
        NewFareBottomSheetDialog.NewFareBottomSheetListener,
        SimpleBottomSheetDialog.SimpleBottomSheetListener,
        GenericImageWithTwoBtnsFragment.GenericImageWithTwoBtnListener {

    private static final String TAG = "TravelCardActions";

    /**
     * Set as the Intent action when the activity for the balance-based product is started.
     * rechargeFare and addNewFare use the buy action, and startZappingForRecharge uses the
     * recharge action.
     */
    protected static final String RECHARGE_ZAPPING_ACTION = "rechargeZapping";
    protected static final String BUY_ZAPPING_ACTION = "buyZapping";

    /**
     * Request codes for startActivityForResult. onActivityResult dispatches on these values, so
     * they must stay distinct from one another. The protected ones are visible to subclasses,
     * which may launch activities with them and still have the result handled here.
     */
    private static final int ADD_NEW_FARE_CODE = 100;
    private static final int CANCEL_FARE_CODE = 101;
    protected static final int BUY_FARE = 102;
    private static final int TURN_NFC_LOAD_CODE = 103;
    private static final int TURN_NFC_CANCEL_CODE = 104;
    private static final int BUY_ZAPPING_CODE = 105;
    private static final int RECHARGE_ZAPPING_CODE = 106;
    private static final int BUY_NAVEGANTE_MUNICIPAL = 107;
    private static final int BUY_NAVEGANTE_METRO = 108;
    private static final int TURN_NFC_READ_CODE = 109;
    private static final int SCAN_TO_ACTION_CODE = 110;
    private static final int SCAN_TO_LOAD_COMPLETE_CODE = 111;
    private static final int SCAN_TO_CANCEL_CODE = 112;
    private static final int SCAN_TO_CANCEL_COMPLETE_CODE = 113;
    private static final int CANCEL_CONDITIONS_CODE = 114;
    private static final int TURN_NFC_READ_CANCEL_CODE = 115;
    private static final int CHANGE_CONDITIONS_CODE = 116;
    private static final int TURN_NFC_READ_CHANGE_CODE = 117;
    private static final int UPGRADE_NAVEGANTE_MUNICIPAL = 118;
    private static final int UPGRADE_NAVEGANTE_METRO = 119;
    private static final int TURN_NFC_UPGRADE_CODE = 120;
    protected static final int SCAN_TO_UPGRADE_COMPLETE_CODE = 121;
    protected static final int BUY_CASCAIS_30_DIAS = 122;
    private static final int SCAN_TO_UPDATE_CODE = 123;
    protected static final int BUY_FARE2 = 124;
    private static final int SCAN_TO_CANCEL_COMPLETE_CODE_ = 125;

    /**
     * Extra key used both ways: onCreate reads the card under it, and most child-activity launches
     * pass the current card under the same key.
     */
    public static final String TRAVEL_CARD_KEY = "travelCard";

    /**
     * The card being shown. updateCard and updateCardActions replace it with a whole new object.
     * Most methods dereference it without a null check, so they assume onCreate received a card.
     */
    protected Pass_DTO travelCard;

    /**
     * Product catalogue for this card, filled by getProducts. It stays null until the first
     * success, and onResume asks again while it is null or empty. rechargeFare's balance-product
     * branch iterates it directly, so it must be loaded before that path runs.
     */
    protected ArrayList<Product_DTO> products;
    /**
     * One-shot callback that an action arms before a card scan. updateCardActions invokes it with
     * the refreshed card and then sets it to null. The cancel paths, the error paths and the
     * no-NFC dialog also set it to null, so a later refresh cannot fire a stale action.
     */
    protected ScanToActionListener scanToActionListener;
    /**
     * Only ever set back to null inside the getProducts callbacks; nothing in this class invokes
     * it.
     */
    protected UpdateProductsListener updateProductsListener;
    /**
     * Notified only when getProducts fails without an Errors object.
     */
    protected NewProductsListener newProductsListener;

    /**
     * Name of the product whose load is in progress. buyComplete sets it, and the abandon paths
     * set it to null: a refused load, a cancelled load scan, a pending load cancelled from the
     * result, or a balance top-up over the limit.
     */
    protected String productNameLoading;
    /**
     * Holds the Errors from the failing getProducts callback. It is stored before onGetProducts
     * runs, so the subclass can render the error in the same callback it uses for success.
     */
    protected Errors errors_;
    /**
     * Re-entrancy guard for getProducts. It is true while a products request is in flight and
     * reset in each of the three callbacks, so repeated onResume calls do not stack requests.
     */
    protected boolean enter = false;
    /**
     * Formatter with a two-digit month and a four-digit year in the device locale, exposed to
     * subclasses through getExpiralFormat.
     */
    private SimpleDateFormat expiralFormat = new SimpleDateFormat("MM/yyyy", Locale.getDefault());
    /**
     * Purchase history, null until getCardHistory succeeds. onResume refetches only while it is
     * null, so a failed fetch is retried on the next resume.
     */
    protected ArrayList<PassFare_DTO> historyPassFares;
    /**
     * True while the purchase history is being shown with a loading indicator. The error paths of
     * getCardHistory, updateCard and cancelPendingLoad then hide the indicator and reset the flag.
     * cancelPendingLoad's error path shows its error dialog whether or not the flag is set.
     */
    protected boolean showPurchaseHistory = false;
    /**
     * With pickTransactionId_, remembered by showCancelConditions for cards whose pass id is not
     * 1. onTryAgainTwoBtnListener can then relaunch the cancel step with the same ids after a
     * failed delete.
     */
    protected String cardLoadId_;
    protected String pickTransactionId_;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // getParcelableExtra gives null when the extra is missing; onResume then skips both
        // fetches.
        travelCard = intent.getParcelableExtra(TRAVEL_CARD_KEY);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The left operand of each && checks travelCard and, in the first pair, products for null
        // before products.size() is read. getProducts itself drops calls that arrive while a
        // request is pending.
        if ((travelCard != null && products == null) || (travelCard != null && products.size() == 0)) {
            getProducts();
        }
        // History is fetched once. After a successful load historyPassFares is non-null and this
        // branch is skipped on later resumes.
        if (travelCard != null && historyPassFares == null) {
            getCardHistory();
        }

    }

    //region Utils
    protected void showPassFullDialog() {
        // Information dialog with a no-op listener. getPrice shows it when the server reports
        // NO_SLOT, meaning the card has no free fare slot.
        DialogUtils.showSecondaryInfoDialog(this, getLayoutInflater(), new DialogUtils.PositiveDialogListener() {
            @Override
            public void onPositiveClick() {

            }
        }, getString(R.string.maximum_fares_title), getString(R.string.maximum_fares_msg), getString(R.string.ok), true, false);
    }

    /**
     * Posts the language, card serial number and scannable pass id, then rebuilds historyPassFares
     * from the "data" array and calls onGetCardHistory. Failures stay silent unless
     * showPurchaseHistory is set.
     */
    protected void getCardHistory() {
        JSONObject body = new JSONObject();
        // A failing put is only logged, and the request is still sent with whichever fields were
        // added before the failure.
        try {
            body.put("language", Locale.getDefault().getLanguage());
            body.put("cardSerialNumber", travelCard.getSerialNumber());
            body.put("scannablePassId", travelCard.getScannablePassId());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        CommunicationUtils.makePostCallToPlatform(TravelCardActionsActivity.this,
                new RESTListener() {
                    @Override
                    public void onResponse(WSResponse wsResponse) {
                        Log.d(TAG, "onResponse: SUCCESS ON CALL: " + wsResponse.getRestCall());
                        JSONObject response = wsResponse.getResponse();
                        try {
                            String code = response.getString("code");
                            // Only code "000" counts as success. Any other code leaves
                            // historyPassFares unchanged and is handled as an error.
                            if (code.trim().equalsIgnoreCase("000")) { //SUCESSO
                                JSONArray passFaresArr = response.getJSONArray("data");
                                // The list is replaced before parsing. If an element fails, the
                                // JSONException thrown inside the anonymous initializer propagates
                                // to the catch below, and historyPassFares is left non-null with
                                // only the items parsed so far.
                                historyPassFares = new ArrayList<PassFare_DTO>();
                                for (int i = 0; i < passFaresArr.length(); i++) {
                                    final int finalI = i;
                                    // Each item is an anonymous PassFare_DTO whose instance
                                    // initializer calls fromBelnolorPlatform. finalI copies the
                                    // loop index because the initializer can only capture
                                    // effectively final locals.
                                    historyPassFares.add(new PassFare_DTO() {
                                        {
                                            fromBelnolorPlatform(passFaresArr.getJSONObject(finalI));
                                        }
                                    });
                                }

                                // The loading indicator belongs to the history screen, so it is
                                // hidden here only when that screen asked for it.
                                if (showPurchaseHistory) {
                                    showLoading(false);
                                }
                                onGetCardHistory();
                            } else {
                                // Routes a non-success code into this listener's own onError with
                                // null arguments, so a bad code and a transport failure are
                                // handled the same way.
                                onError(wsResponse.getRestCall(), null, null, null);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String s, VolleyError volleyError, String s1, Exception e) {
                        // Without a pending history display the failure is ignored, and
                        // historyPassFares keeps its previous value, which is null on the first
                        // attempt.
                        if (showPurchaseHistory) {
                            showPurchaseHistory = false;
                            DialogUtils.showDefaultErrorDialog(TravelCardActionsActivity.this, getLayoutInflater());
                            showLoading(false);
                        }
                    }

                    @Override
                    public void onListResponse(WSListResponse wsListResponse) {

                    }
                }, body, WSConstants.getInstance().getBFFUrl(this) + "/travelCards/history/get",
                5000, 0, String.valueOf(System.currentTimeMillis()));
    }

    /**
     * Central place where a fresh card takes effect. It replaces the field, saves the card to the
     * private prefs, refreshes notifications at the card's stored index, lets the subclass redraw,
     * and only then resolves a pending scan action. A pending action therefore always sees the
     * saved, current card.
     */
    protected void updateCardActions(Pass_DTO card) {

        travelCard = card;
        TravelCardsPersistence_DAL.saveTravelCard(travelCard,
                getSharedPreferences(TravelCardsPersistence_DAL.TRAVEL_CARDS_PREFS, Context.MODE_PRIVATE));
        TravelCardsNotificationsUtils.updateTravelCardNotifications(travelCard,
                TravelCardsPersistence_DAL.getTravelCardIndex(travelCard.getCardId(), travelCard.getCardNumber(),
                        getSharedPreferences(TravelCardsPersistence_DAL.TRAVEL_CARDS_PREFS, Context.MODE_PRIVATE)),
                TravelCardActionsActivity.this);
        onCardUpdated();
        // The pending action is cleared even when it is not run, so a blacklisted card ends the
        // flow rather than leaving the action armed for the next refresh.
        if (scanToActionListener != null) {
            showLoading(false);
            if (!card.isBlacklisted()) {
                scanToActionListener.scanComplete(travelCard);
            }
            scanToActionListener = null;
        }

        // The disabled-card dialog appears on every refresh of a blacklisted card, whether or not
        // a scan action was pending.
        if (card.isBlacklisted()) {

            DialogUtils.showDefaultInfoDialogWithImage(TravelCardActionsActivity.this, getLayoutInflater(), new DialogUtils.DefaultDialogListener() {
                @Override
                public void onNegativeClick() {

                }

                @Override
                public void onPositiveClick() {

                }
            }, R.drawable.bg_pass_expired,
                    getString(R.string.card_details_disabled_title),
                    getString(R.string.card_disabled_msg),
                    getString(R.string.ok),
                    null,
                    false, true);
        }
    }

    /**
     * Asks the server for the current card by serial number. A success passes the first element of
     * "data" to updateCardActions, which also completes any pending scan action.
     * SCAN_TO_ACTION_CODE, SCAN_TO_UPDATE_CODE, SCAN_TO_CANCEL_CODE, buyComplete and the
     * two-button completion all end up here.
     */
    protected void updateCard() {

        JSONObject body = new JSONObject();
        try {
            body.put("cardSerialNumber", travelCard.getSerialNumber());
            body.put("language", Utils.getCurrentLocale(this).getLanguage());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CommunicationUtils.makePostCallToPlatform(TravelCardActionsActivity.this,
                new RESTListener() {
                    @Override
                    public void onResponse(WSResponse wsResponse) {
                        Log.d(TAG, "updateCard onResponse: SUCCESS ON CALL: " + wsResponse.getRestCall());

                        Log.d(TAG, "updateCard " + wsResponse.getResponse());
                        JSONObject response = wsResponse.getResponse();
                        try {
                            String code = response.getString("code");
                            if (code.trim().equalsIgnoreCase("000")) { //SUCESSO
                                final JSONArray passesArr = response.getJSONArray("data");
                                // Only index 0 of "data" is used. An empty array makes
                                // getJSONObject(0) throw inside the initializer, and the catch
                                // below only logs it.
                                travelCard = new Pass_DTO() {
                                    {
                                        fromBelnolorPlatform(passesArr.getJSONObject(0));
                                    }
                                };
                                updateCardActions(travelCard);
                            } else {
                                onError(wsResponse.getRestCall(), null, null, null);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String s, VolleyError volleyError, String s1, Exception e) {
                        // A failed refresh during a scan action shows the generic error and drops
                        // the action. The history check below can show a second dialog if both
                        // states are active.
                        if (scanToActionListener != null) {
                            showLoading(false);
                            DialogUtils.showDefaultErrorDialog(TravelCardActionsActivity.this, getLayoutInflater());
                            scanToActionListener = null;
                        }
                        if (showPurchaseHistory) {
                            showPurchaseHistory = false;
                            DialogUtils.showDefaultErrorDialog(TravelCardActionsActivity.this, getLayoutInflater());
                            showLoading(false);
                        }
                    }

                    @Override
                    public void onListResponse(WSListResponse wsListResponse) {

                    }
                }, body, WSConstants.getInstance().getBFFUrl(this) + "/travelCards/user/get",
                30000, 0, String.valueOf(System.currentTimeMillis()));
    }

    /**
     * Requests the catalogue for this card and has three outcomes. On success the list is stored
     * and onGetProducts runs. A plain failure keeps the old list and notifies newProductsListener.
     * A failure with Errors stores them in errors_ and still calls onGetProducts, so the subclass
     * renders either state from one hook. Each outcome resets enter and hides loading.
     */
    protected void getProducts() {
        if (!enter) {
            enter = true;
            Webservices_DAL.getInstance(this).getProducts(new GetProductsListener() {
                @Override
                public void onGetProductsOk(ArrayList<Product_DTO> products) {
                    enter = false;
                    TravelCardActionsActivity.this.products = products;

                    TravelCardActionsActivity.this.onGetProducts();
                    showLoading(false);
                    if (updateProductsListener != null) {
                        updateProductsListener = null;
                    }
                }

                @Override
                public void onGetProductsFail() {
                    enter = false;

                    if (updateProductsListener != null) {
                        updateProductsListener = null;
                    }

                    if (newProductsListener != null) {
                        newProductsListener.newProducts();
                    }

                    showLoading(false);
                }

                @Override
                public void onGetProductsFail(Errors errors) {
                    enter = false;
                    errors_ = errors;
                    TravelCardActionsActivity.this.onGetProducts();
                    showLoading(false);
                    if (updateProductsListener != null) {
                        updateProductsListener = null;
                    }
                }
            }, travelCard.getSerialNumber(), travelCard.getScannablePassId(), "", travelCard.getSessionId(), getString(R.string.isCascais).equalsIgnoreCase("true"));
        }
    }

    /**
     * Arms the one-shot action, then asks the user to scan. The flow continues in onPositiveClick
     * when the user confirms, or ends in onNegativeClick.
     */
    protected void scanToAction(ScanToActionListener listener) {
        scanToActionListener = listener;

        SimpleBottomSheetDialog.newInstance(
                getString(R.string.scan_card_dialog_title),
                getString(R.string.scan_card_dialog_msg),
                getString(R.string.scan_card),
                getString(R.string.cancel),
                true).show(getSupportFragmentManager(), "ScanToAction");
    }

    @Override
    public void onPositiveClick() {
        // Three outcomes. With no NFC hardware the no-NFC dialog shows and the action is dropped.
        // With NFC off, the turn-on screen is started under TURN_NFC_READ_CODE, whose OK result
        // calls scanToAction again with the same listener. With NFC on, a READ_CARD scan starts
        // under SCAN_TO_ACTION_CODE; its OK result calls updateCard, and the refreshed card
        // reaches the listener in updateCardActions.
        if (NfcAdapter.getDefaultAdapter(this) != null) {
            if (!NfcAdapter.getDefaultAdapter(this).isEnabled()) {
                Intent intent = new Intent(this, TurnNFCActivity.class);
                startActivityForResult(intent, TURN_NFC_READ_CODE);
            } else {

                Intent intent = new Intent(this, ScanCardActivity.class);
                intent.putExtra("mode", WorkingModes_ENUM.READ_CARD.name());
                intent.putExtra("cardName", travelCard.getLayout());
                intent.putExtra("showScanCompleted", false);
                intent.putExtra("scannablePassID", travelCard.getScannablePassId());
                intent.putExtra("cardSerialNumber", travelCard.getSerialNumber());
                intent.putExtra("cardNumber", travelCard.getCardNumber());
                intent.putExtra("cardID", travelCard.getCardId());
                startActivityForResult(intent, SCAN_TO_ACTION_CODE);
            }
        } else {
            //SHOW POPUP NO NFC
            showNoNfcDialog();
        }
    }

    @Override
    public void onNegativeClick() {
        // Dropping the action here means a later card refresh will not trigger it.
        scanToActionListener = null;
    }

    /**
     * Pending and pending-mobility fares cannot be recharged. An OK fare can be recharged only if
     * it has no expiry date and does have recharge details, for example an open fare with a
     * recharge offer. EXPIRING and EXPIRED fares are always rechargeable, and any other state
     * falls through to false.
     */
    protected boolean canRecharge(Pass_DTO.Transaction_DTO product) {

        TravelCardsState_DTO.TravelCardFareState fareState = TravelCardsUtils.getCardFareStateType(product);
        if (fareState == TravelCardsState_DTO.TravelCardFareState.PENDING || fareState == TravelCardsState_DTO.TravelCardFareState.PENDING_MOBILITY) {
            return false;
        } else {
            switch (fareState) {
                case OK:
                    return product.getExpireDate() == null && product.getRechargeDetails() != null;
                case EXPIRING:
                case EXPIRED:
                    return true;
            }
        }
        return false;

    }

    /**
     * Returns the index of the first transaction whose name matches case-insensitively, skipping
     * unnamed ones, or -1 when none match. loadFare passes the result straight to get(), so on
     * that path the name must exist on the card.
     */
    protected int getProductNameIndex(String productName) {
        for (int i = 0; i < travelCard.getTransactions().size(); i++) {
            Pass_DTO.Transaction_DTO transaction = travelCard.getTransactions().get(i);
            if (transaction.getProductName() != null) {
                if (transaction.getProductName().equalsIgnoreCase(productName))
                    return i;
            }
        }
        return -1;
    }

    /**
     * Like getProductNameIndex, but it also requires a cardLoadId that is present and, after
     * trimming, is not the literal "undefined". Only such a transaction can be restored; -1 means
     * none qualifies.
     */
    protected int getProductNameIndexToRestore(String productName) {
        for (int i = 0; i < travelCard.getTransactions().size(); i++) {
            Pass_DTO.Transaction_DTO transaction = travelCard.getTransactions().get(i);
            if (transaction.getProductName() != null && transaction.getProductName().equalsIgnoreCase(productName)) {
                if (transaction.getCardLoadId() != null && !transaction.getCardLoadId().trim().equalsIgnoreCase("undefined"))
                    return i;
            }
        }
        return -1;
    }

    //endregion

    //region Recharge flow

    public void rechargeFare(String productId, String productName, Pass_DTO.RechargeDetails_DTO charge, boolean isRecharge) {

        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        if (cal.get(Calendar.DAY_OF_MONTH) >= 7) {
            cal.add(Calendar.MONTH, 1);
            cal.getTime();
        }

        // Builds the recharge or purchase checkout from an existing fare's recharge details. The
        // profile name falls back to "" when missing. The operator string is one of two fixed
        // literals, chosen by whether productName contains "30".
        Checkout_DTO passCheckout;
        if (travelCard != null
                && travelCard.getProfile()
                != null && travelCard.getProfile().getName() != null) {
            passCheckout = new Checkout_DTO(travelCard.getLayout(), travelCard.getScannablePassId(), travelCard.getProfile().getName(), travelCard.getHolder().getName(),
                    productId, productName, productName.contains("30") ? "MobiCascais" : "Fertagus", charge.getFare().getValue(), charge.getProdSettings(), travelCard.getSerialNumber(),
                    isRecharge ? Checkout_DTO.Type.RECHARGE : Checkout_DTO.Type.PURCHASE, charge.getFare().getCurrency());
        } else {
            passCheckout = new Checkout_DTO(travelCard.getLayout(), travelCard.getScannablePassId(), "", travelCard.getHolder().getName(),
                    productId, productName, productName.contains("30") ? "MobiCascais" : "Fertagus", charge.getFare().getValue(), charge.getProdSettings(), travelCard.getSerialNumber(),
                    isRecharge ? Checkout_DTO.Type.RECHARGE : Checkout_DTO.Type.PURCHASE, charge.getFare().getCurrency());
        }

        // Cards whose scannable pass id is above 2 also get the agency name from the first listed
        // operator, but only when it has a name.
        if (travelCard.getScannablePassId() > 2 && travelCard.getOperators() != null &&
                travelCard.getOperators().size() > 0 && travelCard.getOperators().get(0).getName() != null) {
            passCheckout.setAgencyName(travelCard.getOperators().get(0).getName());
        }

        // A recharge carries the cardLoadId of the fare being topped up, so the charge applies to
        // that existing fare.
        if (isRecharge) {
            passCheckout.setCardLoadId(charge.getCardLoadId());
        }


        // The balance product does not get a server price here. Its catalogue entry supplies the
        // variation id and price, and its purchase activity is started under BUY_ZAPPING_CODE.
        // Every other product goes to getPrice with buy set to !isRecharge.
        if (productName.equalsIgnoreCase("Zapping")) {
            for (int i = 0; i < products.size(); i++) {
                Product_DTO product = products.get(i);
                if (product.getProductName().equalsIgnoreCase("Zapping")) {
                    passCheckout.setProdSettings(product.getVariations() != null ? new ProdSettings_DTO(product.getVariations().getId(), null) : null);
                    passCheckout.setPrice(product.getPrice());

                    Intent intent = new Intent(this, ZappingActivity.class);
                    intent.putExtra("values", product.getVariations());
                    intent.putExtra("scannablePassID", travelCard.getScannablePassId());
                    intent.putExtra(TRAVEL_CARD_KEY, travelCard);
                    intent.putExtra("passCheckout", passCheckout);
                    intent.setAction(BUY_ZAPPING_ACTION);
                    startActivityForResult(intent, BUY_ZAPPING_CODE);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            }
        } else {
            getPrice(passCheckout, !isRecharge);
        }
    }

    //endregion

    //region Buy flow
    @Override
    public void addNewFare(Product_DTO product, boolean isRecharge) {

        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        if (cal.get(Calendar.DAY_OF_MONTH) >= 7) {
            cal.add(Calendar.MONTH, 1);
            cal.getTime();
        }
        // Two checkout shapes. Cards with pass id above 2 use the shorter constructor, with a
        // fixed provider literal, the first operator's name or "", and settings only when the
        // product has variations. Other cards use the long constructor with holder and profile
        // data, as in rechargeFare.
        Checkout_DTO checkout;

        if (travelCard.getScannablePassId() > 2) {
            checkout = new Checkout_DTO(travelCard.getScannablePassId(), "TransitPay", product.getProductId(),
                    product.getProductName(), product.getPrice(), travelCard.getSerialNumber(),
                    isRecharge ? Checkout_DTO.Type.RECHARGE : Checkout_DTO.Type.PURCHASE,
                    "", "", "", travelCard.getOperators() != null &&
                    travelCard.getOperators().size() > 0 && travelCard.getOperators().get(0).getName() != null ? travelCard.getOperators().get(0).getName() : "",
                    product.getCurrency());
            if (product.getVariations() != null) {
                checkout.setProdSettings(new ProdSettings_DTO(product.getVariations().getId(), null));
            }
        } else {
            if (travelCard.getProfile() != null && travelCard.getProfile().getName() != null) {
                checkout = new Checkout_DTO(travelCard.getLayout(), travelCard.getScannablePassId(), travelCard.getProfile().getName(), travelCard.getHolder().getName(),
                        product.getProductId(), product.getProductName(), product.getProductName().contains("30") ? "MobiCascais" : "Fertagus", product.getPrice(), product.getVariations() != null ? new ProdSettings_DTO(product.getVariations().getId(), null) : null,
                        travelCard.getSerialNumber(), isRecharge ? Checkout_DTO.Type.RECHARGE : Checkout_DTO.Type.PURCHASE, product.getCurrency());
            } else {
                checkout = new Checkout_DTO(travelCard.getLayout(), travelCard.getScannablePassId(), "", travelCard.getHolder().getName(),
                        product.getProductId(), product.getProductName(), product.getProductName().contains("30") ? "MobiCascais" : "Fertagus", product.getPrice(), product.getVariations() != null ? new ProdSettings_DTO(product.getVariations().getId(), null) : null,
                        travelCard.getSerialNumber(), isRecharge ? Checkout_DTO.Type.RECHARGE : Checkout_DTO.Type.PURCHASE, product.getCurrency());
            }

        }

        // For a recharge, the fare being recharged is the one at the subclass's current fare
        // index, and its cardLoadId goes into the checkout.
        if (isRecharge) {
            Pass_DTO.Transaction_DTO fare = TravelCardActionsActivity.this.travelCard.getTransactions().get(getFareIndex());
            checkout.setCardLoadId(fare.getCardLoadId());
        }

        // Routing, first match wins. The balance product either recharges the card's existing
        // balance transaction or opens its purchase activity. A product with variations opens the
        // activity that receives the "zones" extra. A pass id above 2 goes straight to
        // goToCheckout2. A new purchase opens the intro activity with title, message and URL.
        // Anything left, which is a recharge, goes to getPrice.
        if (product.getProductName().equalsIgnoreCase("Zapping")) {
            if (isRecharge) {
                for (int i = 0; i < travelCard.getTransactions().size(); i++) {
                    Pass_DTO.Transaction_DTO transaction = travelCard.getTransactions().get(i);
                    if (transaction.getProductName().equalsIgnoreCase("Zapping")) {
                        rechargeZapping(i, true);
                        break;
                    }
                }
            } else {
                Intent intent = new Intent(this, ZappingActivity.class);
                intent.putExtra("values", product.getVariations());
                intent.putExtra("scannablePassID", travelCard.getScannablePassId());
                intent.putExtra(TRAVEL_CARD_KEY, travelCard);
                intent.putExtra("passCheckout", checkout);
                intent.setAction(BUY_ZAPPING_ACTION);
                intent.putExtra("updated", true);
                startActivityForResult(intent, BUY_ZAPPING_CODE);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        } else if (product.getVariations() != null) {
            Intent intent = new Intent(this, NaveganteMunicipalActivity.class);
            // The extra key follows the product's pass id: "miFareCheckout" above 2, otherwise
            // "passCheckout". These are the same two keys the two checkout paths use.
            intent.putExtra(product.getScannablePassId() > 2 ? "miFareCheckout" : "passCheckout", checkout);
            intent.putExtra("zones", product.getVariations());
            intent.putExtra(TRAVEL_CARD_KEY, travelCard);
            startActivityForResult(intent, BUY_NAVEGANTE_MUNICIPAL);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else if (product.getScannablePassId() > 2) {
            product.setCardSerialNumber(travelCard.getSerialNumber());
            goToCheckout2(checkout);
        } else if (!isRecharge) {
            Intent intent = new Intent(this, NaveganteMetropolitanoActivity.class);
            intent.putExtra("passCheckout", checkout);
            intent.putExtra(NaveganteMetropolitanoActivity.TITLE_EXTRA, checkout.getProductName());
            intent.putExtra(TRAVEL_CARD_KEY, travelCard);
            String message;
            // The message and URL come from the one product id checked here, then from whether the
            // name equals the metropolitan string resource, with a third resource as the fallback.
            if (checkout.getProductID().equalsIgnoreCase("cascais30dias")) {
                message = product.getDesc();
            } else if (checkout.getProductName().equalsIgnoreCase(getString(R.string.navegante_metropolitano))) {
                message = getString(R.string.navegante_metro_intro_msg);
            } else {
                message = getString(R.string.navegante_metro_65_intro_msg);
            }
            intent.putExtra(NaveganteMetropolitanoActivity.MESSAGE_EXTRA, message);
            String url;
            if (checkout.getProductID().equalsIgnoreCase("cascais30dias")) {
                url = getString(R.string.viver_cascais_url);
            } else if (checkout.getProductName().equalsIgnoreCase(getString(R.string.navegante_metropolitano))) {
                url = getString(R.string.navegantes_url);
            } else {
                url = getString(R.string.navegantes_65_url);
            }
            intent.putExtra(NaveganteMetropolitanoActivity.URL_EXTRA, url);

            // That same product id picks BUY_CASCAIS_30_DIAS instead of BUY_NAVEGANTE_METRO. Both
            // codes lead to buyComplete in onActivityResult.
            startActivityForResult(intent, checkout.getProductID().equalsIgnoreCase("cascais30dias") ? BUY_CASCAIS_30_DIAS : BUY_NAVEGANTE_METRO);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else {
            getPrice(checkout, false);
        }

    }

    //endregion

    public abstract void onCardUpdated();

    /**
     * Shared month/year formatter for subclasses that display expiry dates.
     */
    public SimpleDateFormat getExpiralFormat() {
        return expiralFormat;
    }

    @Override
    public List<Product_DTO> getAvailablePassFares() {
        return products;
    }

    @Override
    public String getOperatorUrl() {
        return travelCard != null && travelCard.getOperators() != null &&
                travelCard.getOperators().size() > 0 ? travelCard.getOperators().get(0).getURL() : "";
    }

    @Override
    public Pass_DTO getTravelCard() {
        return travelCard;
    }

    //region Price calculation
    protected void getPrice(Checkout_DTO checkout, boolean buy) {
        // With buy false, this is a recharge check before asking the server. It looks for the
        // card's fare that matches either by product settings, in its recharge details or its
        // pending load, or by product name. canRecharge and the expiry date then decide what is
        // allowed. A purchase (buy true) skips all checks.
        boolean isRecharge = false;
        boolean isExpire = false;
        if (!buy) {
            Pass_DTO.Transaction_DTO f = null;

            // f is set back to null at the end of every pass that does not break, so after the
            // loop a non-null f always means a match.
            for (int i = 0; i < travelCard.getTransactions().size(); i++) {

                f = travelCard.getTransactions().get(i);
                if ((checkout.getProdSettings() != null &&
                        ((f.getRechargeDetails() != null && f.getRechargeDetails().getProdSettings() != null
                                && f.getRechargeDetails().getProdSettings().equals(checkout.getProdSettings())) ||
                                (f.getPendingLoad() != null && f.getPendingLoad().getProdSettings() != null
                                        && f.getPendingLoad().getProdSettings().equals(checkout.getProdSettings()))))
                        || checkout.getProductName().equalsIgnoreCase(f.getProductName())) {
                    break;
                }

                f = null;
            }

            //Verificar se tml pode ser vendido.
            isRecharge = true;
            // With no matching fare, isRecharge stays true and isExpire stays false, so the
            // recharge is allowed to proceed.
            if (f != null) {

                isRecharge = canRecharge(f);
                isExpire = f.getExpireDate() != null && f.getExpireDate().getDateWithTz().before(new Date());
            }

            // Only cards with pass id 1 or 2 are stopped here. Other pass ids continue to the
            // server even when canRecharge said no.
            if ((!isRecharge && travelCard.getScannablePassId() == 2) ||
                    (!isRecharge && travelCard.getScannablePassId() == 1)) {
                DialogUtils.showSecondaryInfoDialog(this, getLayoutInflater(), new DialogUtils.PositiveDialogListener() {
                    @Override
                    public void onPositiveClick() {

                    }
                }, getString(R.string.recharge_inactive_title), getString(R.string.recharge_inactive_msg),
                        getString(R.string.ok), true, false);
                return;
            }
        }
        // The loading indicator stays up until a response branch hides it. The early-return cases
        // hide it themselves, and the OK and no-status paths reach the hide at the end of
        // onResponse.
        showLoading(true);
        checkout.setCharge(buy);
        checkout.setExpired(isExpire);
        Webservices_DAL.getInstance(TravelCardActionsActivity.this).getPrice(travelCard.getSessionId(), checkout.getProductID(), checkout.getProdSettings(), travelCard.getSerialNumber(), travelCard.getScannablePassId(), new RESTListener() {

            @Override
            public void onResponse(WSResponse wsResponse) {
                try {
                    // The "status" string is mapped through GetPriceError_ENUM. A missing status
                    // shows the generic error dialog.
                    String status = wsResponse.getResponse().has("status") ? wsResponse.getResponse().getString("status") : null;
                    if (status != null) {
                        GetPriceError_ENUM error = GetPriceError_ENUM.getError(status);
                        switch (error) {
                            case OK:
                                String productName = wsResponse.getResponse().getString("name");
                                String price = wsResponse.getResponse().getString("price");
                                String mbwayPosID = wsResponse.getResponse().has("mbwayPosID") ? wsResponse.getResponse().getString("mbwayPosID") : null;
                                String evoMerchantID = wsResponse.getResponse().has("evoMerchantID") ? wsResponse.getResponse().getString("evoMerchantID") : null;
                                // Optional numeric fields default to -1, and optional strings
                                // default to null, when absent from the response.
                                long validFrom = wsResponse.getResponse().has("validFrom") ? wsResponse.getResponse().getLong("validFrom") : -1;
                                long validUntil = wsResponse.getResponse().has("validUntil") ? wsResponse.getResponse().getLong("validUntil") : -1;
                                int renewDay = wsResponse.getResponse().has("renewDay") ? wsResponse.getResponse().getInt("renewDay") : -1;

                                String detailID = !wsResponse.getResponse().has("detailID") ? null : wsResponse.getResponse().getString("detailID");

                                checkout.setValidFrom(validFrom);
                                checkout.setValidUntil(validUntil);
                                checkout.setRenewDay(renewDay);
                                checkout.setProductName(productName);
                                // The price arrives as a string and is parsed into a double for
                                // the checkout.
                                checkout.setPrice(Double.parseDouble(price));
                                checkout.setMbwayPosId(mbwayPosID);
                                checkout.setEvoMerchantId(evoMerchantID);
                                // The server's detailID is attached to the existing settings, or
                                // to a new empty settings object when the checkout had none.
                                if (checkout.getProdSettings() != null) {
                                    checkout.getProdSettings().setDetailID(detailID);
                                } else {
                                    checkout.setProdSettings(new ProdSettings_DTO() {{
                                        setDetailID(detailID);
                                    }});
                                }

                                // Pass ids 1 and 2 confirm under BUY_FARE with the "passCheckout"
                                // key. All other ids confirm under BUY_FARE2 with
                                // "miFareCheckout".
                                if (checkout.getScannablePassId() == 1 || checkout.getScannablePassId() == 2) {
                                    goToCheckout(checkout);
                                } else {
                                    goToCheckout2(checkout);
                                }


                                break;
                            case NOT_AVAILABLE:
                            case TOO_MUCH:
                                DialogUtils.showDefaultErrorDialog(TravelCardActionsActivity.this, getLayoutInflater());
                                showLoading(false);
                                return;
                            case NO_SLOT:
                                showPassFullDialog();
                                showLoading(false);
                                return;
                            case ALREADY_IN_CARD:
                                DialogUtils.showSecondaryInfoDialog(TravelCardActionsActivity.this, getLayoutInflater(), new DialogUtils.PositiveDialogListener() {
                                    @Override
                                    public void onPositiveClick() {

                                    }
                                }, getString(R.string.recharge_inactive_title), getString(R.string.recharge_inactive_msg), getString(R.string.ok), true, false);
                                showLoading(false);
                                return;
                        }

                    } else {
                        DialogUtils.showDefaultErrorDialog(TravelCardActionsActivity.this, getLayoutInflater());
                    }
                } catch (JSONException e) {
                    DialogUtils.showDefaultErrorDialog(TravelCardActionsActivity.this, getLayoutInflater());
                    e.printStackTrace();
                }
                showLoading(false);
            }

            @Override
            public void onError(String s, VolleyError volleyError, String s1, Exception e) {
                showLoading(false);
                DialogUtils.showDefaultErrorDialog(TravelCardActionsActivity.this, getLayoutInflater());
            }

            @Override
            public void onListResponse(WSListResponse wsListResponse) {

            }
        }, this);
    }

    /**
     * Confirmation for pass ids 1 and 2. The OK result comes back as BUY_FARE and reaches
     * buyComplete with the "passCheckout" extra.
     */
    private void goToCheckout(Checkout_DTO checkout) {
        Intent intent = new Intent(TravelCardActionsActivity.this, ConfirmationActivity.class);
        intent.putExtra("passCheckout", checkout);
        startActivityForResult(intent, BUY_FARE);
    }

    /**
     * Confirmation for the other pass ids. onActivityResult reads the "miFareCheckout" extra for
     * BUY_FARE2. A non-recharge checkout that has settings first calls onBackPressed, before the
     * confirmation starts.
     */
    private void goToCheckout2(Checkout_DTO checkout) {
        if (checkout.getProdSettings() != null) {
            if (checkout.getType() != Checkout_DTO.Type.RECHARGE) {
                onBackPressed();
            }

        }
        Intent intent = new Intent(TravelCardActionsActivity.this, ConfirmationActivity.class);
        intent.putExtra("miFareCheckout", checkout);
        startActivityForResult(intent, BUY_FARE2);
    }
    //endregion

    public void rechargeZapping(int index, boolean buy) {
        // Recharges the balance transaction at index. The catalogue product with the same name
        // supplies the top-up amounts. When buy is true, the current balance plus the first
        // variation parameter's valueID must stay strictly below the maximum allowed balance.
        Pass_DTO.Transaction_DTO transaction_dto = travelCard.getTransactions().get(index);
        Product_DTO newZapping = null;
        if (products != null) {
            for (int i = 0; i < products.size(); i++) {
                if (products.get(i).getProductName().equalsIgnoreCase(transaction_dto.getProductName())) {
                    newZapping = products.get(i);
                    break;
                }
            }
        }

        if (newZapping != null) {
            // Example: balance 1500, valueID "1000", maximum 4000 gives 2500 < 4000, so the top-up
            // proceeds. With a maximum of 2500 the test fails, and the dialog shows 1500 / 100.0 =
            // 15.00 formatted in the balance currency.
            if (!buy || (buy && transaction_dto.getBalanceDetails().getCurrentBalance() + Double.parseDouble(newZapping.getVariations().getParameters().get(0).getValueID())
                    < transaction_dto.getBalanceDetails().getMaxAllowedBalance())) {

                // The checkout is always of type RECHARGE and targets the existing transaction
                // through its cardLoadId.
                Checkout_DTO checkout_dto = new Checkout_DTO(travelCard.getLayout(), travelCard.getScannablePassId(),
                        travelCard.getProfile() != null && travelCard.getProfile().getName() != null ? travelCard.getProfile().getName() : "",
                        travelCard.getHolder().getName(),
                        newZapping.getProductId(), newZapping.getProductName(), getString(R.string.recharge), newZapping.getPrice(), new ProdSettings_DTO(newZapping.getVariations().getId(), null),
                        travelCard.getSerialNumber(), Checkout_DTO.Type.RECHARGE, newZapping.getCurrency());
                checkout_dto.setCardLoadId(transaction_dto.getCardLoadId());
                startZappingForRecharge(newZapping, checkout_dto, transaction_dto, index, buy);
            } else {
                DialogUtils.showDefaultInfoDialog(this, getLayoutInflater(), new DialogUtils.DefaultDialogListener() {
                    @Override
                    public void onNegativeClick() {

                    }

                    @Override
                    public void onPositiveClick() {

                    }
                }, getString(R.string.zapping_max_balance_title), String.format(getString(R.string.zapping_max_balance_msg), CurrencyUtils.setCurrency(transaction_dto.getBalanceDetails().getCurrency()).format(transaction_dto.getBalanceDetails().getCurrentBalance() / 100.0)),
                        null, getString(R.string.ok), "", false, true);
                productNameLoading = null;
            }
        } else {
            // With no catalogue match, the checkout has null product fields, a price of -1 and
            // empty settings. The activity then starts without the "values" extra.
            Checkout_DTO checkout_dto = new Checkout_DTO(travelCard.getLayout(), travelCard.getScannablePassId(),
                    travelCard.getProfile() != null && travelCard.getProfile().getName() != null ? travelCard.getProfile().getName() : "",
                    travelCard.getHolder().getName(),
                    null, null, getString(R.string.recharge), -1, new ProdSettings_DTO(null, null),
                    travelCard.getSerialNumber(), Checkout_DTO.Type.RECHARGE, null);
            checkout_dto.setCardLoadId(transaction_dto.getCardLoadId());
            startZappingForRecharge(null, checkout_dto, transaction_dto, index, buy);
        }
    }


    /**
     * Starts the balance activity under RECHARGE_ZAPPING_CODE with the transaction, the card, the
     * last read date and the checkout. With buy, it also adds "updated" and "cardData". Top-up
     * values are added only when there is no pending load and a catalogue product was found.
     */
    private void startZappingForRecharge(Product_DTO newZapping, Checkout_DTO checkout, Pass_DTO.Transaction_DTO transaction, int index, boolean buy) {
        Intent intent = new Intent(this, ZappingActivity.class);
        intent.putExtra("zapping", (Parcelable) travelCard.getTransactions().get(index));
        intent.putExtra("lastRead", travelCard.getReadDate());
        intent.putExtra(TRAVEL_CARD_KEY, travelCard);
        intent.putExtra("scannablePassID", travelCard.getScannablePassId());
        intent.putExtra("cardSerialNumber", travelCard.getSerialNumber());
        intent.putExtra("passCheckout", checkout);
        intent.setAction(RECHARGE_ZAPPING_ACTION);
        if (buy) {
            intent.putExtra("updated", true);
            intent.putExtra("cardData", travelCard);
        }
        if (transaction.getPendingLoad() == null) {
            if (newZapping != null) {
                intent.putExtra("values", newZapping.getVariations());
            }
        }

        startActivityForResult(intent, RECHARGE_ZAPPING_CODE);

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Cards with pass id 1 first show the cancel conditions; accepting them leads through
     * CANCEL_CONDITIONS_CODE to scanToCancel. Other cards skip the scan: the ids are stored for a
     * retry, and the cancel-complete screen opens with "noScan" under
     * SCAN_TO_CANCEL_COMPLETE_CODE_, whose OK result deletes the fare on the server.
     */
    protected void showCancelConditions(String cardLoadId, String pickTransactionId) {

        if (travelCard.getScannablePassId() == 1) {
            Intent intent = new Intent(this, CardConditionsActivity.class);
            intent.setAction(CardConditionsActivity.CANCEL_CONDITIONS_ACTION);
            intent.putExtra("cardLoadID", cardLoadId);
            intent.putExtra("pickTransactionId", pickTransactionId);
            startActivityForResult(intent, CANCEL_CONDITIONS_CODE);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else {
            cardLoadId_ = cardLoadId;
            pickTransactionId_ = pickTransactionId;
            Intent intent = new Intent(this, ScanToCancelComplete.class);
            intent.putExtra("cardLoadID", cardLoadId);
            intent.putExtra("noScan", true);
            intent.putExtra("pickTransactionId", pickTransactionId);
            showLoading(true);
            startActivityForResult(intent, SCAN_TO_CANCEL_COMPLETE_CODE_);
        }

    }

    /**
     * Accepting the change conditions comes back as CHANGE_CONDITIONS_CODE and continues in
     * scanToChange with the returned cardLoadID.
     */
    protected void showChangeConditions(String cardLoadId) {

        Intent intent = new Intent(this, CardConditionsActivity.class);
        intent.setAction(CardConditionsActivity.CHANGE_CONDITIONS_ACTION);
        intent.putExtra("cardLoadID", cardLoadId);
        startActivityForResult(intent, CHANGE_CONDITIONS_CODE);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    protected void showNoNfcDialog() {

        // Clearing the action first means that whatever was waiting on a scan is abandoned along
        // with the dialog.
        scanToActionListener = null;
        DialogUtils.showDefaultInfoDialogWithImage(TravelCardActionsActivity.this, getLayoutInflater(), new DialogUtils.DefaultDialogListener() {
            @Override
            public void onNegativeClick() {

            }

            @Override
            public void onPositiveClick() {

            }
        }, R.drawable.ic_no_nfc,
                getString(R.string.no_nfc_title),
                getString(R.string.no_nfc_msg),
                getString(R.string.ok),
                "",
                false, true);
    }

    /**
     * Arms an action that, after the scan and refresh, checks whether the fare can be changed on
     * the fresh card. It then opens the change sheet, or shows a dialog whose OK calls
     * onChangeFareCompleted. canChangeFare returns true here unless a subclass overrides it.
     */
    protected void scanToChange(String cardLoadId) {
        scanToActionListener = travelCard -> {
            if (canChangeFare(cardLoadId)) {
                showChangeFare(cardLoadId);
            } else {
                DialogUtils.showDefaultInfoDialog(TravelCardActionsActivity.this, getLayoutInflater(), new DialogUtils.DefaultDialogListener() {
                    @Override
                    public void onNegativeClick() {

                    }

                    @Override
                    public void onPositiveClick() {
                        onChangeFareCompleted();
                    }
                }, getString(R.string.cant_change_title), getString(R.string.cant_change_msg), null, getString(R.string.ok), "", false, true);
            }
        };
        // With NFC off, TURN_NFC_READ_CHANGE_CODE calls scanToChange again using the cardLoadID
        // from the result data, which re-arms the action. With NFC on, the scan comes back through
        // SCAN_TO_ACTION_CODE and updateCard.
        if (NfcAdapter.getDefaultAdapter(this) != null) {
            if (!NfcAdapter.getDefaultAdapter(this).isEnabled()) {
                Intent intent = new Intent(this, TurnNFCActivity.class);
                intent.putExtra("cardLoadID", cardLoadId);
                startActivityForResult(intent, TURN_NFC_READ_CHANGE_CODE);
            } else {

                Intent intent = new Intent(this, ScanCardActivity.class);
                intent.putExtra("mode", WorkingModes_ENUM.READ_TO_CHANGE.name());
                intent.putExtra("cardName", travelCard.getLayout());
                intent.putExtra("showScanCompleted", false);
                intent.putExtra("scannablePassID", travelCard.getScannablePassId());
                intent.putExtra("cardSerialNumber", travelCard.getSerialNumber());
                intent.putExtra("cardNumber", travelCard.getCardNumber());
                intent.putExtra("cardID", travelCard.getCardId());
                startActivityForResult(intent, SCAN_TO_ACTION_CODE);
            }
        } else {
            //SHOW POPUP NO NFC
            showNoNfcDialog();
        }
    }

    /**
     * True only for a pending load that is changeable and whose expiry is later than now. The &&
     * order means the pending load is checked for null before its fields are read.
     */
    public boolean canChangeFareBought(Pass_DTO.Transaction_DTO transaction_dto) {
        return (transaction_dto.getPendingLoad() != null &&
                canChangeFare(transaction_dto.getPendingLoad().getCardLoadId())) &&
                transaction_dto.getPendingLoad().getExpireDate().getDateWithTz().after(new Date());
    }

    @Override
    public void changeToFare(Product_DTO newFare, String cardLoadId) {
        // Builds an UPGRADE checkout from the fare that cardLoadId identifies. The previous
        // product carries the old cardLoadId, product, settings and fare value, so the new price
        // can later be compared against it. An unknown cardLoadId shows the generic error dialog.
        Pass_DTO.Transaction_DTO fareToCancel = getTransactionByCardLoadId(cardLoadId);

        if (fareToCancel != null) {
            Calendar cal = Calendar.getInstance(TimeZone.getDefault());
            if (cal.get(Calendar.DAY_OF_MONTH) >= 7) {
                cal.add(Calendar.MONTH, 1);
                cal.getTime();
            }

            Checkout_DTO checkout = new Checkout_DTO(travelCard.getLayout(),
                    travelCard.getProfile() != null && travelCard.getProfile().getName() != null ? travelCard.getProfile().getName() : "", travelCard.getHolder().getName(), newFare.getProductId(),
                    newFare.getProductName(), "Fertagus", newFare.getPrice(), newFare.getVariations() != null ? new ProdSettings_DTO(newFare.getVariations().getId(), null) : null,
                    travelCard.getSerialNumber(), Checkout_DTO.Type.UPGRADE, new Checkout_DTO.PreviousProduct_DTO(cardLoadId, fareToCancel.getProductId(), fareToCancel.getProductName(),
                    fareToCancel.getRechargeDetails().getProdSettings()),
                    fareToCancel.getRechargeDetails().getFare().getValue(), newFare.getCurrency());

            // A new fare with variations goes to the activity that takes "zones", under
            // UPGRADE_NAVEGANTE_MUNICIPAL. Otherwise the intro activity opens under
            // UPGRADE_NAVEGANTE_METRO. Both results reach buyComplete.
            if (newFare.getVariations() != null) {
                Intent intent = new Intent(this, NaveganteMunicipalActivity.class);
                intent.putExtra("passCheckout", checkout);
                intent.putExtra("zones", newFare.getVariations());
                intent.putExtra(TRAVEL_CARD_KEY, travelCard);
                startActivityForResult(intent, UPGRADE_NAVEGANTE_MUNICIPAL);
            } else {
                Intent intent = new Intent(this, NaveganteMetropolitanoActivity.class);
                intent.putExtra("passCheckout", checkout);
                intent.putExtra(NaveganteMetropolitanoActivity.TITLE_EXTRA, checkout.getProductName());
                intent.putExtra(TRAVEL_CARD_KEY, travelCard);
                String message;
                if (checkout.getProductName().equalsIgnoreCase(getString(R.string.navegante_metropolitano))) {
                    message = getString(R.string.navegante_metro_intro_msg);
                } else {
                    message = getString(R.string.navegante_metro_65_intro_msg);
                }
                intent.putExtra(NaveganteMetropolitanoActivity.MESSAGE_EXTRA, message);
                String url;
                if (checkout.getProductName().equalsIgnoreCase(getString(R.string.navegante_metropolitano))) {
                    url = getString(R.string.navegantes_url);
                } else {
                    url = getString(R.string.navegantes_65_url);
                }
                intent.putExtra(NaveganteMetropolitanoActivity.URL_EXTRA, url);
                startActivityForResult(intent, UPGRADE_NAVEGANTE_METRO);
            }
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else {
            DialogUtils.showDefaultErrorDialog(this, getLayoutInflater());
        }
    }

    @Override
    public List<Product_DTO> getChangeablePassFares() {
        return products;
    }
    //endRegion

    //region ScanToCancel flow
    protected void scanToCancel(String cardLoadId, String pickTransactionId) {
        // After the scan and refresh, the action checks canCancelFare against the fresh card. If
        // allowed, it opens the cancel-complete screen under SCAN_TO_CANCEL_COMPLETE_CODE, whose
        // OK result runs cancelFare(cardLoadId, pickTransactionId) in UNLOAD_CARD mode. If not, it
        // shows a dialog whose OK calls onCancelFareCompleted.
        scanToActionListener = new ScanToActionListener() {
            @Override
            public void scanComplete(Pass_DTO travelCard) {
                if (canCancelFare(cardLoadId)) {
                    Intent intent = new Intent(TravelCardActionsActivity.this, ScanToCancelComplete.class);
                    intent.putExtra("cardLoadID", cardLoadId);
                    intent.putExtra("pickTransactionId", pickTransactionId);
                    startActivityForResult(intent, SCAN_TO_CANCEL_COMPLETE_CODE);
                } else {
                    DialogUtils.showDefaultInfoDialogWithImage(TravelCardActionsActivity.this, getLayoutInflater(), new DialogUtils.DefaultDialogListener() {
                        @Override
                        public void onNegativeClick() {

                        }

                        @Override
                        public void onPositiveClick() {
                            onCancelFareCompleted();
                        }
                    }, R.drawable.bg_pass_cancel_unload, getString(R.string.cant_cancel_title),
                            getString(R.string.cant_cancel_msg), getString(R.string.ok), null, false, true);
                }
            }
        };
        // Like scanToChange, this skips the bottom sheet and goes straight to the NFC check. A
        // disabled adapter returns through TURN_NFC_READ_CANCEL_CODE, which calls scanToCancel
        // again with the ids read from the result data.
        if (NfcAdapter.getDefaultAdapter(this) != null) {
            if (!NfcAdapter.getDefaultAdapter(this).isEnabled()) {
                Intent intent = new Intent(this, TurnNFCActivity.class);
                intent.putExtra("cardLoadID", cardLoadId);
                intent.putExtra("pickTransactionId", pickTransactionId);
                startActivityForResult(intent, TURN_NFC_READ_CANCEL_CODE);
            } else {

                Intent intent = new Intent(this, ScanCardActivity.class);
                intent.putExtra("mode", WorkingModes_ENUM.READ_TO_CANCEL.name());
                intent.putExtra("cardName", travelCard.getLayout());
                intent.putExtra("showScanCompleted", false);
                intent.putExtra("scannablePassID", travelCard.getScannablePassId());
                intent.putExtra("cardSerialNumber", travelCard.getSerialNumber());
                intent.putExtra("cardNumber", travelCard.getCardNumber());
                intent.putExtra("cardID", travelCard.getCardId());
                startActivityForResult(intent, SCAN_TO_ACTION_CODE);
            }
        } else {
            //SHOW POPUP NO NFC
            showNoNfcDialog();
        }
    }

    /**
     * Returns the first transaction whose cardLoadId matches, ignoring case, or null. A null
     * argument never matches because equalsIgnoreCase(null) is false.
     */
    public Pass_DTO.Transaction_DTO getTransactionByCardLoadId(String cardLoadId) {
        Pass_DTO.Transaction_DTO fareToCancel = null;
        for (Pass_DTO.Transaction_DTO transaction_dto : travelCard.getTransactions()) {
            if (transaction_dto.getCardLoadId() != null && transaction_dto.getCardLoadId().equalsIgnoreCase(cardLoadId)) {
                fareToCancel = transaction_dto;
                break;
            }
        }
        return fareToCancel;
    }

    /**
     * Cancellable means the fare exists, has cancel details and is flagged cancellable. If it has
     * a deadline, the deadline in milliseconds must be at or after now; a deadline exactly equal
     * to now still allows cancelling. With no deadline the answer is true.
     */
    public boolean canCancelFare(String cardLoadId) {
        if (cardLoadId != null) {
            Pass_DTO.Transaction_DTO oldFare = getTransactionByCardLoadId(cardLoadId);
            if (oldFare != null && oldFare.getCancelDetails() != null &&
                    oldFare.getCancelDetails().isCancellable()) {

                if (oldFare.getCancelDetails().getCancelUntilDate() != null) {
                    Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
                    if (oldFare.getCancelDetails().getCancelUntilDate() != null) {
                        long maxTime = oldFare.getCancelDetails().getCancelUntilDate().getCalendar().getTimeInMillis();

                        return maxTime >= calendar.getTimeInMillis();
                    }
                }

                return true;
            }
        }
        return false;
    }
    //endregion

    //region Load flow
    protected void scanToLoad(String productName, String productId, ProdSettings_DTO settings_dto, String pickTransactionId, WorkingModes_ENUM mode) {
        // Unlike cancel and change, loading goes through the bottom-sheet prompt in scanToAction.
        // After the refresh, a loadable fare opens the load-complete screen under
        // SCAN_TO_LOAD_COMPLETE_CODE, whose OK result calls loadFare with the mode it returns.
        scanToAction(new ScanToActionListener() {
            @Override
            public void scanComplete(Pass_DTO travelCard) {
                if (canLoadFare(productName)) {
                    Intent intent = new Intent(TravelCardActionsActivity.this, ScanToLoadCompleteActivity.class);
                    intent.putExtra("productName", productName);
                    intent.putExtra("productId", productId);
                    intent.putExtra("prodSettings", settings_dto);
                    intent.putExtra("mode", mode.toString());
                    intent.putExtra("pickTransactionId", pickTransactionId);
                    startActivityForResult(intent, SCAN_TO_LOAD_COMPLETE_CODE);
                } else {
                    // A refused load clears productNameLoading. Either button reports
                    // onLoadFareFail; the second one also opens the card's renew URL, or a fixed
                    // resource URL when the card has none.
                    productNameLoading = null;
                    DialogUtils.showDefaultInfoDialogWithImage(TravelCardActionsActivity.this, getLayoutInflater(), new DialogUtils.DefaultDialogListener() {
                        @Override
                        public void onNegativeClick() {
                            onLoadFareFail();
                            Utils.openUrl(TravelCardActionsActivity.this.travelCard.getRenewCardUrl() != null ? TravelCardActionsActivity.this.travelCard.getRenewCardUrl() : getString(R.string.lisboa_viva_url), -1, TravelCardActionsActivity.this);
                        }

                        @Override
                        public void onPositiveClick() {
                            onLoadFareFail();
                        }
                    }, R.drawable.bg_pass_expired, getString(R.string.fare_already_recharged_title),
                            getString(R.string.fare_already_recharged_msg),
                            getString(R.string.ok),
                            getString(R.string.more_info_key_link),
                            false, true);
                }
            }
        });
    }

    protected boolean canLoadFare(String productName) {
        // Only the first transaction with that name decides. A fare is loadable if it has a
        // pending load, or if its issued flag is present, false, and it has a cardLoadId.
        // Transactions without a name are skipped.
        for (Pass_DTO.Transaction_DTO transaction : travelCard.getTransactions()) {
            if (transaction.getProductName() != null && transaction.getProductName().equalsIgnoreCase(productName)) {
                return transaction.getPendingLoad() != null || (transaction.isHasIsIssued() && !transaction.isIssued() && transaction.getCardLoadId() != null);
            }
        }
        return false;
    }

    /**
     * With NFC off, every argument goes to the turn-on screen, and its TURN_NFC_LOAD_CODE result
     * calls loadFare again with them. With NFC on, the card scan runs in the given mode under
     * ADD_NEW_FARE_CODE. An OK result completes the load; any other result may cancel the pending
     * load or report failure.
     */
    protected void loadFare(String prodShowName, String productId, ProdSettings_DTO prodSettings, String pickTransactionId,
                            WorkingModes_ENUM mode) {
        if (!NfcAdapter.getDefaultAdapter(this).isEnabled()) {
            Intent intent = new Intent(this, TurnNFCActivity.class);
            intent.putExtra("productID", productId);
            if (prodSettings != null)
                intent.putExtra("prodSettings", prodSettings);
            intent.putExtra("mode", mode.name());
            intent.putExtra("prodShowName", prodShowName);
            intent.putExtra("pickTransactionId", pickTransactionId);
            startActivityForResult(intent, TURN_NFC_LOAD_CODE);
        } else {
            Intent intent = new Intent(this, ScanCardActivity.class);
            intent.putExtra("mode", mode.name());
            intent.putExtra("productID", productId);
            intent.putExtra("cardName", travelCard.getLayout());
            intent.putExtra("correlationID", travelCard.getCorrelationId());
            intent.putExtra("sessionID", travelCard.getSessionId());
            intent.putExtra("cardID", travelCard.getCardId());
            intent.putExtra("prodShowName", prodShowName);
            intent.putExtra("cardSerialNumber", travelCard.getSerialNumber());
            intent.putExtra("scannablePassID", travelCard.getScannablePassId());
            intent.putExtra("cardNumber", travelCard.getCardNumber());
            intent.putExtra("pickTransactionId", pickTransactionId);
            // getProductNameIndex must find prodShowName on the card; -1 would make get() throw.
            // The flag is true when that fare has a mobility plan.
            intent.putExtra("loadMobility", travelCard.getTransactions().get(getProductNameIndex(prodShowName)).getMobilityPlan() != null);
            // A restore targets the first same-named transaction with a usable cardLoadId, as
            // chosen by getProductNameIndexToRestore.
            if (mode == WorkingModes_ENUM.RESTORE) {
                intent.putExtra("cardLoadID", travelCard.getTransactions().get(getProductNameIndexToRestore(prodShowName)).getCardLoadId());
            }
            if (prodSettings != null) {
                intent.putExtra("prodSettings", prodSettings);
            }
            startActivityForResult(intent, ADD_NEW_FARE_CODE);
        }
    }
    //endregion

    //region Fare action

    protected void upgradeFare(String cardLoadId, String prodShowName, String productId, ProdSettings_DTO prodSettings,
                               WorkingModes_ENUM mode, boolean buyNewTravelCard) {
        // Same shape as loadFare, but it also carries the fare's cardLoadID and the paidForUpgrade
        // flag through the NFC detour. loadMobility is always false for upgrades.
        if (!NfcAdapter.getDefaultAdapter(this).isEnabled()) {
            Intent intent = new Intent(this, TurnNFCActivity.class);
            intent.putExtra("productID", productId);
            if (prodSettings != null)
                intent.putExtra("prodSettings", prodSettings);
            intent.putExtra("mode", mode.name());
            intent.putExtra("prodShowName", prodShowName);
            intent.putExtra("cardLoadID", cardLoadId);
            intent.putExtra("paidForUpgrade", buyNewTravelCard);
            startActivityForResult(intent, TURN_NFC_UPGRADE_CODE);
        } else {
            Intent intent = new Intent(this, ScanCardActivity.class);
            intent.putExtra("mode", mode.name());
            intent.putExtra("cardLoadID", cardLoadId);
            intent.putExtra("productID", productId);
            intent.putExtra("cardName", travelCard.getLayout());
            intent.putExtra("correlationID", travelCard.getCorrelationId());
            intent.putExtra("sessionID", travelCard.getSessionId());
            intent.putExtra("cardID", travelCard.getCardId());
            intent.putExtra("prodShowName", prodShowName);
            intent.putExtra("cardSerialNumber", travelCard.getSerialNumber());
            intent.putExtra("scannablePassID", travelCard.getScannablePassId());
            intent.putExtra("cardNumber", travelCard.getCardNumber());
            intent.putExtra("loadMobility", false);
            intent.putExtra("paidForUpgrade", buyNewTravelCard);
            // For RESTORE_UPGRADE this putExtra replaces the cardLoadID set above with the
            // restorable transaction's id, since the same key is used.
            if (mode == WorkingModes_ENUM.RESTORE_UPGRADE) {
                intent.putExtra("cardLoadID", travelCard.getTransactions().get(getProductNameIndexToRestore(prodShowName)).getCardLoadId());
            }
            if (prodSettings != null) {
                intent.putExtra("prodSettings", prodSettings);
            }
            startActivityForResult(intent, ADD_NEW_FARE_CODE);
        }
    }

    public abstract void onLoadFareFail();

    public abstract void onGetCardHistory();

    /**
     * Called with true before network or scan steps and with false when they end. Some paths call
     * it more than once, so subclass implementations should tolerate repeats.
     */
    public abstract void showLoading(boolean show);

    public abstract void onGetProducts();

    public abstract void onLoadFareCompleted();

    public abstract void onCancelPendingLoad(String productName);

    public abstract void showChangeFare(String cardLoadId);

    /**
     * Confirms before cancelling a fare that was bought but not yet loaded. Only the confirm
     * button acts.
     */
    protected void showCancelDialog(String productName, Pass_DTO.PendingLoad_DTO pendingLoadDTO) {
        DialogUtils.showDefaultDangerDialog(this, getLayoutInflater(), new DialogUtils.DefaultDialogListener() {
            @Override
            public void onNegativeClick() {

            }

            @Override
            public void onPositiveClick() {
                cancelPendingLoad(pendingLoadDTO, productName);
            }
        }, getString(R.string.cancel_fare_title),
                String.format(getString(R.string.cancel_fare_msg), productName),
                getString(R.string.yes_cancel),
                getString(R.string.no), false, true);
    }

    /**
     * Cancels a pending load on the server using its product id, pick transaction id and optional
     * settings. The URL comes from getBelnolorUrl, a different base URL from the other requests
     * here. A trimmed status of "ok", ignoring case, calls onCancelPendingLoad; anything else
     * shows the generic error and closes a pending history display.
     */
    protected void cancelPendingLoad(Pass_DTO.PendingLoad_DTO pendingLoadDTO, String productName) {
        JSONObject body = new JSONObject();
        try {
            body.put("cardSerialNumber", travelCard.getSerialNumber());
            body.put("productId", pendingLoadDTO.getProductId());
            body.put("pickTransactionId", pendingLoadDTO.getPickTransactionId());
            if (pendingLoadDTO.getProdSettings() != null)
                body.put("prodSettings", pendingLoadDTO.getProdSettings().getJSONObject());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        CommunicationUtils.makePostCallToPlatform(TravelCardActionsActivity.this,
                new RESTListener() {
                    @Override
                    public void onResponse(WSResponse wsResponse) {
                        Log.d(TAG, "onResponse: SUCCESS ON: " + wsResponse.getRestCall());
                        JSONObject response = wsResponse.getResponse();
                        try {
                            String status = response.getString("status");
                            if (status.trim().equalsIgnoreCase("ok")) { //SUCESSO
                                onCancelPendingLoad(productName);
                            } else {
                                DialogUtils.showDefaultErrorDialog(TravelCardActionsActivity.this, getLayoutInflater());
                                if (showPurchaseHistory) {
                                    showPurchaseHistory = false;
                                    showLoading(false);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String s, VolleyError volleyError, String s1, Exception e) {
                        DialogUtils.showDefaultErrorDialog(TravelCardActionsActivity.this, getLayoutInflater());
                        if (showPurchaseHistory) {
                            showPurchaseHistory = false;
                            showLoading(false);
                        }
                    }

                    @Override
                    public void onListResponse(WSListResponse wsListResponse) {

                    }
                }, body, WSConstants.getInstance().getBelnolorUrl(this) + "/passes/user/fare/cancel",
                20000, 0, String.valueOf(System.currentTimeMillis()));
    }

    /**
     * Starts the UNLOAD_CARD scan directly for the given fare, without its own NFC check. Its OK
     * result under CANCEL_FARE_CODE calls onCancelFareCompleted.
     */
    protected void cancelFare(String cardLoadId, String pickTransactionId) {

        Intent intent = new Intent(this, ScanCardActivity.class);
        intent.putExtra("mode", WorkingModes_ENUM.UNLOAD_CARD.name());
        intent.putExtra("cardName", travelCard.getLayout());
        intent.putExtra("correlationID", travelCard.getCorrelationId());
        intent.putExtra("sessionID", travelCard.getSessionId());
        intent.putExtra("scannablePassID", travelCard.getScannablePassId());
        intent.putExtra("cardLoadID", cardLoadId);
        intent.putExtra("cardSerialNumber", travelCard.getSerialNumber());
        intent.putExtra("cardNumber", travelCard.getCardNumber());
        intent.putExtra("pickTransactionId", pickTransactionId);
        startActivityForResult(intent, CANCEL_FARE_CODE);
    }

    /**
     * Cancels the fare at the subclass's current index after confirmation. A pending load is
     * cancelled on the server only. A loaded fare needs an UNLOAD_CARD scan. With NFC off,
     * TURN_NFC_CANCEL_CODE calls this method again, which reopens the confirmation dialog.
     */
    protected void cancelFare() {

        DialogUtils.showDefaultDangerDialog(this, getLayoutInflater(), new DialogUtils.DefaultDialogListener() {
            @Override
            public void onNegativeClick() {

            }

            @Override
            public void onPositiveClick() {

                // getFareIndex is read again on each access, so the index must not change while
                // the dialog is open.
                if (travelCard.getTransactions().get(getFareIndex()).getPendingLoad() != null) {
                    Pass_DTO.PendingLoad_DTO pendingLoadDTO = travelCard.getTransactions().get(getFareIndex()).getPendingLoad();
                    cancelPendingLoad(pendingLoadDTO, travelCard.getTransactions().get(getFareIndex()).getProductName());
                } else {
                    if (NfcAdapter.getDefaultAdapter(TravelCardActionsActivity.this).isEnabled()) {
                        Intent intent = new Intent(TravelCardActionsActivity.this, ScanCardActivity.class);
                        intent.putExtra("mode", WorkingModes_ENUM.UNLOAD_CARD.name());
                        intent.putExtra("cardName", travelCard.getLayout());
                        intent.putExtra("correlationID", travelCard.getCorrelationId());
                        intent.putExtra("sessionID", travelCard.getSessionId());
                        intent.putExtra("scannablePassID", travelCard.getScannablePassId());
                        intent.putExtra("cardLoadID", travelCard.getTransactions().get(getFareIndex()).getCardLoadId());
                        intent.putExtra("cardSerialNumber", travelCard.getSerialNumber());
                        intent.putExtra("cardNumber", travelCard.getCardNumber());
                        intent.putExtra("pickTransactionId", travelCard.getTransactions().get(getFareIndex()).getPickTransactionId());
                        startActivityForResult(intent, CANCEL_FARE_CODE);
                    } else {
                        Intent intent = new Intent(TravelCardActionsActivity.this, TurnNFCActivity.class);
                        startActivityForResult(intent, TURN_NFC_CANCEL_CODE);
                    }
                }
            }
        }, getString(R.string.cancel_fare_title), String.format(getString(R.string.cancel_fare_msg), travelCard.getTransactions().get(getFareIndex()).getProductName()),
                getString(R.string.yes_cancel),
                getString(R.string.no), false, true);
    }

    public abstract void onCancelFareCompleted();

    public abstract void onChangeFareCompleted();

    /**
     * Index into travelCard's transactions for the fare the subclass has selected. It must be in
     * range wherever the base class calls it.
     */
    public abstract int getFareIndex();

    public abstract void setFareIndex(int index);

    public abstract void onStartLoadFare();

    /**
     * Applies a finished purchase. The bought transaction replaces the first same-named one or is
     * inserted at the front; the fare index is set, and the card is saved and notifications
     * refreshed. Then either the card is physically loaded or upgraded (pass ids below 3), or the
     * card is refreshed from the server (ids above 2).
     */
    protected void buyComplete(Checkout_DTO checkout_dto) {
        productNameLoading = checkout_dto.getTransaction().getProductName();

        // A card with no transaction list gets an empty one, so the search loop and the insert
        // both work.
        if (travelCard.getTransactions() == null) {
            travelCard.setTransactions(new ArrayList<>());
        }

        boolean found = false;
        for (int i = 0; i < travelCard.getTransactions().size(); i++) {

            if (travelCard.getTransactions().get(i).getProductName().equalsIgnoreCase(checkout_dto.getTransaction().getProductName())) {
                travelCard.getTransactions().set(i, checkout_dto.getTransaction());
                setFareIndex(i);
                found = true;
                break;
            }
        }
        if (!found) {
            // A new fare goes to position 0, so the fare index set just below points at it.
            travelCard.getTransactions().add(0, checkout_dto.getTransaction());
            setFareIndex(0);
        }

        TravelCardsPersistence_DAL.saveTravelCard(travelCard,
                getSharedPreferences(TravelCardsPersistence_DAL.TRAVEL_CARDS_PREFS, Context.MODE_PRIVATE));
        TravelCardsNotificationsUtils.updateTravelCardNotifications(travelCard,
                TravelCardsPersistence_DAL.getTravelCardIndex(travelCard.getCardId(), travelCard.getCardNumber(),
                        getSharedPreferences(TravelCardsPersistence_DAL.TRAVEL_CARDS_PREFS, Context.MODE_PRIVATE)),
                TravelCardActionsActivity.this);
        onStartLoadFare();
        // A null or empty product id means nothing is loaded onto the card here. Names containing
        // "30" finish at once through onLoadFareCompleted, without a scan.
        if (checkout_dto.getProductID() != null && !checkout_dto.getProductID().equals("")) {
            if (checkout_dto.getScannablePassId() < 3) {
                if (checkout_dto.getProductName().contains("30")) {
                    onLoadFareCompleted();
                } else {
                    // Without a previous product it is a plain LOAD_CARD. With one, upgradeFare
                    // uses the new pending load. It passes true for paidForUpgrade when the new
                    // price exceeds the old product's price; for example 40 against 30 gives true,
                    // and 30 against 30 gives false.
                    if (checkout_dto.getPreviousProduct() == null) {
                        loadFare(checkout_dto.getTransaction().getProductName(),
                                checkout_dto.getProductID(),
                                checkout_dto.getProdSettings(), checkout_dto.getPickTransactionId(), WorkingModes_ENUM.LOAD_CARD);
                    } else {
                        upgradeFare(checkout_dto.getTransaction().getPendingLoad().getCardLoadId(),
                                checkout_dto.getTransaction().getPendingLoad().getProductName(),
                                checkout_dto.getTransaction().getPendingLoad().getProductId(),
                                checkout_dto.getTransaction().getPendingLoad().getProdSettings(), WorkingModes_ENUM.UNLOAD_UPGRADE,
                                checkout_dto.getPrice() > checkout_dto.getProductUpgradingPrice());
                    }
                }
            }
        }

        // Cards with pass id above 2 are not loaded by scanning here; their state is refreshed
        // from the server instead.
        if (checkout_dto.getScannablePassId() > 2) {
            updateCard();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // savedOnServer stays true unless the result explicitly carries the flag as false, so
        // results without the extra are treated as saved.
        boolean savedOnServer = true;
        if (resultCode == RESULT_OK) {

            if (data != null && data.hasExtra("savedOnServer")) {
                savedOnServer = data.getBooleanExtra("savedOnServer", false);
            }

            // A result that was not saved, other than from the update scan itself, goes to the
            // retry dialog. data is non-null here because it held the flag.
            if (!savedOnServer && requestCode != SCAN_TO_UPDATE_CODE) {
                String cardLoadId = data.getStringExtra("cardLoadID");
                String productId = data.getStringExtra("productID");
                Pass_DTO dto = data.getParcelableExtra("cardData");
                ProdSettings_DTO settings_dto = data.getParcelableExtra("prodSettings");
                String pickTransactionId = data.getStringExtra("pickTransactionId");
                showContentUnavailable(dto, settings_dto, productId, cardLoadId, pickTransactionId, true);
            } else {

                // After the update scan, a saved result refreshes the card and shows the success
                // dialog. An unsaved one shows the dialog again in its "update card" form, which
                // leads back to this same scan.
                if (requestCode == SCAN_TO_UPDATE_CODE) {
                    if (savedOnServer) {
                        showLoading(true);
                        updateCard();
                        DialogUtils.showDefaultInfoDialog(TravelCardActionsActivity.this, getLayoutInflater(), new DialogUtils.DefaultDialogListener() {
                            @Override
                            public void onNegativeClick() {

                            }

                            @Override
                            public void onPositiveClick() {

                            }
                        }, getString(R.string.loading_successful), getString(R.string.card_content_available), null, getString(R.string.ok), null, false, true);
                    } else {
                        showContentUnavailable(null, null, null, null, null, false);
                    }
                } else if (requestCode == ADD_NEW_FARE_CODE) {
                    onLoadFareCompleted();

                } else if (requestCode == CANCEL_FARE_CODE) {
                    onCancelFareCompleted();

                } else if (requestCode == BUY_ZAPPING_CODE ||
                        requestCode == RECHARGE_ZAPPING_CODE ||
                        requestCode == BUY_NAVEGANTE_MUNICIPAL ||
                        requestCode == BUY_NAVEGANTE_METRO ||
                        requestCode == BUY_FARE ||
                        requestCode == BUY_FARE2 ||
                        requestCode == UPGRADE_NAVEGANTE_METRO ||
                        requestCode == UPGRADE_NAVEGANTE_MUNICIPAL ||
                        requestCode == BUY_CASCAIS_30_DIAS) {

                    // updateCardActions replaces travelCard with the returned card before the
                    // session and correlation ids are set. Setting them first would write them
                    // onto the old object and lose them.
                    if (requestCode == BUY_ZAPPING_CODE || requestCode == RECHARGE_ZAPPING_CODE) {
                        updateCardActions((Pass_DTO) data.getParcelableExtra("cardData"));
                        String sessionId = data.getStringExtra("sessionID");
                        String correlationID = data.getStringExtra("correlationID");
                        travelCard.setCorrelationId(correlationID);
                        travelCard.setSessionId(sessionId);
                    }

                    // Only BUY_FARE2 results use the "miFareCheckout" key; every other purchase
                    // code reads "passCheckout".
                    Checkout_DTO checkout_dto = requestCode == BUY_FARE2 ? (Checkout_DTO) data.getParcelableExtra("miFareCheckout") : (Checkout_DTO) data.getParcelableExtra("passCheckout");
                    buyComplete(checkout_dto);
                } else if (requestCode == TURN_NFC_LOAD_CODE) {

                    Bundle bundle = data.getExtras();
                    // The mode comes back in the TurnNFCActivity result, as loadFare passed it.
                    // LOAD_CARD is used when the result has none.
                    WorkingModes_ENUM mode = WorkingModes_ENUM.valueOf(bundle.getString("mode", WorkingModes_ENUM.LOAD_CARD.name()));
                    loadFare(data.getStringExtra("prodShowName"),
                            data.getStringExtra("productID"),
                            (ProdSettings_DTO) data.getParcelableExtra("prodSettings"), data.getStringExtra("pickTransactionId"),
                            mode);

                } else if (requestCode == TURN_NFC_UPGRADE_CODE) {
                    Bundle bundle = data.getExtras();
                    // As on the load path, the mode is read from the TurnNFCActivity result,
                    // with UNLOAD_UPGRADE as the fallback.
                    WorkingModes_ENUM mode = WorkingModes_ENUM.valueOf(bundle.getString("mode", WorkingModes_ENUM.UNLOAD_UPGRADE.name()));
                    upgradeFare(data.getStringExtra("cardLoadID"),
                            data.getStringExtra("prodShowName"),
                            data.getStringExtra("productID"),
                            (ProdSettings_DTO) data.getParcelableExtra("prodSettings"),
                            mode,
                            data.getBooleanExtra("paidForUpgrade", false));

                } else if (requestCode == TURN_NFC_CANCEL_CODE) {

                    cancelFare();

                } else if (requestCode == TURN_NFC_READ_CODE) {

                    // NFC is now on, so scanToAction shows the scan prompt again with the listener
                    // that is still armed.
                    scanToAction(scanToActionListener);

                } else if (requestCode == SCAN_TO_ACTION_CODE) {
                    // The scan succeeded. Refreshing the card lets updateCardActions run the armed
                    // action on the fresh data.
                    showLoading(true);
                    updateCard();
                } else if (requestCode == SCAN_TO_LOAD_COMPLETE_CODE) {

                    // valueOf needs the "mode" extra that scanToLoad passed out; a missing or
                    // unknown name makes it throw.
                    WorkingModes_ENUM mode = WorkingModes_ENUM.valueOf(data.getStringExtra("mode"));
                    loadFare(data.getStringExtra("productName"),
                            data.getStringExtra("productId"),
                            (ProdSettings_DTO) data.getParcelableExtra("prodSettings"), data.getStringExtra("pickTransactionId"), mode);

                } else if (requestCode == CANCEL_CONDITIONS_CODE) {
                    // Both the conditions screen and the NFC detour return the ids in their
                    // result, and both continue the same cancel flow.
                    scanToCancel(data.getStringExtra("cardLoadID"), data.getStringExtra("pickTransactionId"));
                } else if (requestCode == TURN_NFC_READ_CANCEL_CODE) {
                    scanToCancel(data.getStringExtra("cardLoadID"), data.getStringExtra("pickTransactionId"));
                } else if (requestCode == CHANGE_CONDITIONS_CODE) {
                    // Both the change conditions and the NFC detour continue into the same change
                    // flow with the returned cardLoadID.
                    scanToChange(data.getStringExtra("cardLoadID"));
                } else if (requestCode == TURN_NFC_READ_CHANGE_CODE) {
                    scanToChange(data.getStringExtra("cardLoadID"));
                } else if (requestCode == SCAN_TO_CANCEL_CODE) {
                    showLoading(true);
                    updateCard();
                } else if (requestCode == SCAN_TO_CANCEL_COMPLETE_CODE) {
                    cancelFare(data.getStringExtra("cardLoadID"), data.getStringExtra("pickTransactionId"));
                } else if (requestCode == SCAN_TO_CANCEL_COMPLETE_CODE_) {
                    // The fare is deleted on the server only when both ids came back. Success or
                    // failure then shows the two-button result fragment, whose buttons continue in
                    // the TwoBtn callbacks.
                    if (data != null && data.hasExtra("cardLoadID") && data.hasExtra("pickTransactionId")) {
                        showLoading(true);

                        Webservices_DAL.getInstance(this).deleteFare(data.getStringExtra("cardLoadID"), data.getStringExtra("pickTransactionId"), travelCard.getScannablePassId(), TravelCardActionsActivity.this, new GenericListener() {
                            @Override
                            public void onSuccess() {
                                showLoading(false);
                                uhOhErrorSuccess(true, "", "", null);
                            }

                            @Override
                            public void onError() {
                                showLoading(false);
                                uhOhErrorSuccess(false, "", "", null);
                            }
                        });
                    }
                }
            }
        } else {
            // A load scan that did not finish looks for the pending load with the same product id
            // and equal settings, or with null settings on both sides. The result either asks for
            // that load to be cancelled, optionally showing the purchase history, or just reports
            // the failure. Only the first match is handled.
            if (requestCode == ADD_NEW_FARE_CODE) {
                if (data != null && data.getExtras() != null) {
                    ProdSettings_DTO settings = data.getParcelableExtra("prodSettings");
                    String productId = data.getStringExtra("productID");
                    for (Pass_DTO.Transaction_DTO transaction : travelCard.getTransactions()) {
                        if (transaction.getPendingLoad() != null &&
                                transaction.getPendingLoad().getProductId().equalsIgnoreCase(productId) &&
                                (((settings == null && transaction.getPendingLoad().getProdSettings() == null) ||
                                        (transaction.getPendingLoad().getProdSettings() != null &&
                                                transaction.getPendingLoad().getProdSettings().equals(settings))))) {
                            if (data.getBooleanExtra("toCancel", false)) {
                                productNameLoading = null;
                                cancelPendingLoad(transaction.getPendingLoad(), transaction.getProductName());
                                showPurchaseHistory = data.getBooleanExtra("goToHistory", false);
                                if (showPurchaseHistory)
                                    showLoading(true);
                            } else {
                                onLoadFareFail();
                            }

                            break;
                        }
                    }
                }

            } else if (requestCode == SCAN_TO_LOAD_COMPLETE_CODE) {
                productNameLoading = null;
            } else if (requestCode == CANCEL_CONDITIONS_CODE) {
                // Backing out of the conditions, the NFC prompt or the scan abandons the action
                // that was waiting on the scan.
                scanToActionListener = null;
            } else if (requestCode == TURN_NFC_READ_CODE || requestCode == TURN_NFC_READ_CANCEL_CODE) {
                scanToActionListener = null;
            } else if (requestCode == SCAN_TO_ACTION_CODE) {
                scanToActionListener = null;
            } else if (requestCode == RECHARGE_ZAPPING_CODE || requestCode == BUY_ZAPPING_CODE) {
                // Leaving the balance activity without OK can still have changed the card. When it
                // reports "updated" with card data, that card is applied.
                if (data != null && data.getExtras() != null && data.getExtras().getBoolean("updated", false)) {
                    Pass_DTO card = data.getExtras().getParcelable("cardData");
                    if (card != null) {
                        updateCardActions(card);
                    }
                }
            }
        }
    }

    /**
     * Shows the result in a fragment placed in root_frame and added to the back stack, so back
     * navigation removes it. Empty title or message strings fall back to default resources; the
     * callers in this class pass empty strings. The "url" extra is added only on failure, and only
     * when encodedValues is non-null.
     */
    private void uhOhErrorSuccess(boolean success, String title, String message, String encodedValues) {
        if (getSupportFragmentManager() != null) {

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            GenericImageWithTwoBtnsFragment fragment = new GenericImageWithTwoBtnsFragment();
            Bundle bundle = new Bundle();
            if (success) {
                bundle.putString("title", title.isEmpty() ? getString(R.string.success) : title);
                bundle.putString("message", "");
                bundle.putString("firstButton", getString(R.string.ok));
                bundle.putString("secondButton", "");
                bundle.putInt("image", R.drawable.layer_scan_success);
            } else {
                bundle.putString("title", title.isEmpty() ? getString(R.string.uh_oh) : title);
                bundle.putString("message", message.isEmpty() ? getString(R.string.unable_complete_card_migration_process_msg) : message);
                bundle.putString("firstButton", getString(R.string.try_again));
                bundle.putString("secondButton", getString(R.string.cancel));
                bundle.putInt("image", R.drawable.bg_pass_not_found);
                if (encodedValues != null) {
                    bundle.putString("url", encodedValues);
                }
            }

            fragment.setArguments(bundle);
            transaction.replace(R.id.root_frame, fragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    private void showContentUnavailable(Pass_DTO card, ProdSettings_DTO settings_dto, String productId, String cardLoadId, String pickTransactionId, boolean showTryAgain) {
        // Two modes. With showTryAgain, the positive button retries the save: the whole card when
        // one is given, otherwise the single transaction. With it off, the positive button starts
        // a fresh READ_CARD scan under SCAN_TO_UPDATE_CODE.
        showLoading(false);
        DialogUtils.showDefaultInfoDialog(this, getLayoutInflater(), new DialogUtils.DefaultDialogListener() {
            @Override
            public void onNegativeClick() {

            }

            @Override
            public void onPositiveClick() {

                if (showTryAgain) {
                    SaveListener saveListener = new SaveListener() {
                        @Override
                        public void onSaveComplete() {
                            // A successful save refreshes the card and confirms. A failed save
                            // reopens this dialog in its non-retry form, so the next step becomes
                            // an update scan.
                            showLoading(true);
                            updateCard();
                            DialogUtils.showDefaultInfoDialog(TravelCardActionsActivity.this, getLayoutInflater(), new DialogUtils.DefaultDialogListener() {
                                @Override
                                public void onNegativeClick() {

                                }

                                @Override
                                public void onPositiveClick() {

                                }
                            }, getString(R.string.loading_successful), getString(R.string.card_content_available), null, getString(R.string.ok), null, false, true);
                        }

                        @Override
                        public void onSaveFailed() {
                            showContentUnavailable(null, null, null, null, null, false);
                        }
                    };
                    if (card != null) {
                        Webservices_DAL.getInstance(TravelCardActionsActivity.this).saveCard(card, TravelCardActionsActivity.this, saveListener);
                    } else {
                        Webservices_DAL.getInstance(TravelCardActionsActivity.this).saveTransactions(settings_dto, travelCard.getSerialNumber(), travelCard.getCardId(), productId, cardLoadId, pickTransactionId, true, TravelCardActionsActivity.this, saveListener);
                    }
                } else {
                    //Open screen to update the card.
                    Intent intent = new Intent(TravelCardActionsActivity.this, ScanCardActivity.class);
                    intent.putExtra("mode", WorkingModes_ENUM.READ_CARD.name());
                    intent.putExtra("cardName", travelCard.getLayout());
                    intent.putExtra("showScanCompleted", false);
                    intent.putExtra("scannablePassID", travelCard.getScannablePassId());
                    intent.putExtra("cardSerialNumber", travelCard.getSerialNumber());
                    intent.putExtra("cardNumber", travelCard.getCardNumber());
                    intent.putExtra("cardID", travelCard.getCardId());
                    intent.putExtra("pickTransactionId", pickTransactionId);
                    startActivityForResult(intent, SCAN_TO_UPDATE_CODE);
                }

            }
        }, getString(showTryAgain ? R.string.card_content_unavailable : R.string.content_still_unavailable),
                getString(showTryAgain ? R.string.card_content_unavailable_msg : R.string.content_still_unavailable_msg), null,
                getString(showTryAgain ? R.string.try_again : R.string.update_card),
                getString(R.string.cancel),
                false, true);
    }

    @Override
    public void onTryAgainTwoBtnListener() {
        //recall scan complete.
        onBackPressed();
        // Pops the result fragment and reopens the cancel-complete screen with the ids stored by
        // showCancelConditions. Its result goes through the same delete step again.
        Intent intent = new Intent(TravelCardActionsActivity.this, ScanToCancelComplete.class);
        intent.putExtra("cardLoadID", cardLoadId_);
        intent.putExtra("noScan", true);
        intent.putExtra("pickTransactionId", pickTransactionId_);
        startActivityForResult(intent, SCAN_TO_CANCEL_COMPLETE_CODE_);
    }

    @Override
    public void onCancelTwoBtnListener() {
        onBackPressed();
        onBackPressed();
    }

    @Override
    public void onCompletedTwoBtnListener() {
        // After navigating back, the subclass is told the cancel finished and the card is
        // refreshed from the server, so the cancelled fare disappears.
        onBackPressed();
        onBackPressed();
        onCancelFareCompleted();
        updateCard();
    }

    /**
     * Returns true for every cardLoadId. scanToChange and canChangeFareBought both rely on it, and
     * it is public, so a subclass can override it to narrow which fares may change.
     */
    public boolean canChangeFare(String cardLoadId) {
        return true;
    }
//endregion

}
