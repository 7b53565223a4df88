/*
 * Collects a card number, an MM/YY expiry and a CVV, checks them on the device, then sends them
 * through CommunicationUtils to get a payment token and stores a masked card record for the
 * signed-in user through Firebase_DAL. Control runs from the add button to addCard. An optional
 * WebView step follows, and it ends when a page starts loading at the redirect URL, which calls
 * confirmCaptureCard. The flow finishes in addPaymentMethod. Three error flags are shared by the
 * button handler, validateExpiration and the focus listener, which uses them to pick each field's
 * styling. Afterwards the fragment either opens ChoosePaymentMethod with the booking, route or
 * checkout object it received, or reports the new method to the host and pops itself; if it is
 * paused at that moment, onResume performs the step.
 */
package belnolor.belnolor.home.navigation;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.R;
import belnolor.belnolor.communication.CaptureCardListener;
import belnolor.belnolor.communication.CommunicationUtils;
import belnolor.belnolor.communication.ConfirmCaptureCardListener;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.home.park.dto.ParkCheckout_DTO;
import belnolor.belnolor.home.trip.ChoosePaymentMethod;
import belnolor.belnolor.listeners.PaymentMethodListener;
import belnolor.belnolor.profile.dtos.Payment_Method_Firebase;
import belnolor.belnolor.routes.dto.Booking_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.travelCards.dal.dto.Checkout_DTO;
import belnolor.belnolor.utils.CreditCardNumberTextWatcher;
import belnolor.belnolor.utils.CreditCardType;
import belnolor.belnolor.utils.SimpleBottomSheetDialog;
import belnolor.belnolor.utils.Utils;

/**
 * Needs a host activity that implements PaymentMethodListener and an arguments bundle at creation,
 * because both are used without a null check.
 */
public class AddCreditCardFragment extends Fragment {

    /**
     * Host activity cast in onAttach; told when the screen is closed from the toolbar and when a
     * method is added without a checkout to return to.
     */
    private PaymentMethodListener mCallback;
    private Toolbar toolbar;
    private TextView numberTV, expirationTV, cvvTV, errorMsgTV, errorExpireTV, errorCVVTV;
    private ConstraintLayout containerCardLayout, containerExpireLayout, containerCVVLayout;
    private EditText cardET, expireET, cvvET;
    private ImageView deleteCardIV, infoCVVIV;
    private Route_DTO route;
    private String token;
    private ParkCheckout_DTO parkCheckout;
    /**
     * Error flags are set by the add button and validateExpiration and read by the focus listener,
     * so a field keeps its red styling until its input becomes acceptable.
     */
    private boolean errorCardLayout = false;
    private boolean errorExpireLayout = false;
    private boolean errorCVVLayout = false;
    private NestedScrollView scrollView;
    private Button addCardBtn;
    private ImageView cardIV;
    private Booking_DTO booking;
    private Checkout_DTO passCheckout;
    private FirebaseAnalytics firebaseAnalytics;
    private LinearLayout loadingLayout;
    private ConstraintLayout containerWebView;
    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_card, container, false);
        numberTV = view.findViewById(R.id.numberTV);
        expirationTV = view.findViewById(R.id.expirationTV);
        cvvTV = view.findViewById(R.id.cvvTV);
        errorMsgTV = view.findViewById(R.id.errorMsgTV);
        errorExpireTV = view.findViewById(R.id.errorExpireTV);
        errorCVVTV = view.findViewById(R.id.errorCVVTV);
        containerCardLayout = view.findViewById(R.id.containerCardLayout);
        containerExpireLayout = view.findViewById(R.id.containerExpireLayout);
        containerCVVLayout = view.findViewById(R.id.containerCVVLayout);
        infoCVVIV = view.findViewById(R.id.infoCVVIV);
        deleteCardIV = view.findViewById(R.id.deleteCardIV);
        cardET = view.findViewById(R.id.cardET);
        expireET = view.findViewById(R.id.expireET);
        cvvET = view.findViewById(R.id.cvvET);
        scrollView = view.findViewById(R.id.scrollView);
        addCardBtn = view.findViewById(R.id.addCardBtn);
        loadingLayout = view.findViewById(R.id.loadingLayout);
        containerWebView = view.findViewById(R.id.containerWebView);
        webView = view.findViewById(R.id.webView);

        cardIV = view.findViewById(R.id.cardIV);

        // getArguments() is dereferenced directly, so the fragment must always be created with a
        // bundle, even an empty one.
        if (getArguments().containsKey("routeAddCardBooking")) {
            // Anonymous subclass whose instance initializer decodes the JSON; if the string is
            // malformed the exception is only printed and an undecoded DTO is still kept.
            booking = new Booking_DTO() {{
                try {
                    decode(new JSONObject(getArguments().getString("routeAddCardBooking")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }};
        }

        if (getArguments().containsKey("routeAddCardRoute")) {
            route = new Route_DTO() {{
                try {
                    decode(new JSONObject(getArguments().getString("routeAddCardRoute")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }};
        }

        if (getArguments().containsKey("routeAddCardPass"))
            passCheckout = getArguments().getParcelable("routeAddCardPass");

        if (getArguments().containsKey("routeAddCardPark"))
            parkCheckout = getArguments().getParcelable("routeAddCardPark");

        // Shares passCheckout with the "routeAddCardPass" key and is read later, so if both keys
        // are present this one wins.
        if (getArguments().containsKey("routeAddCardTrevo"))
            passCheckout = getArguments().getParcelable("routeAddCardTrevo");

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            // requireContext() throws IllegalStateException when the fragment is detached; the
            // catch at the end of this method then pops the fragment.
            firebaseAnalytics = FirebaseAnalytics.getInstance(requireContext());

            toolbar = view.findViewById(R.id.toolbar);

            toolbar.setNavigationIcon(ContextCompat.getDrawable(requireContext(), R.mipmap.arrow_back_purple_eva));
            toolbar.setNavigationOnClickListener(v -> {
                // Pops the fragment before notifying the host, so the callback runs after this
                // screen has left the back stack.
                getParentFragmentManager().popBackStackImmediate();
                mCallback.onAddPaymentMethodClose();
            });

            cardET.addTextChangedListener(new CreditCardNumberTextWatcher(cardET, cardIV));
            // Clearing the text also runs the card number watcher, which receives both cardET and
            // cardIV.
            deleteCardIV.setOnClickListener(v -> cardET.setText(""));

            // The keyboard's Done action on the expiry field moves focus to the CVV field and
            // consumes the event.
            expireET.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    cvvET.requestFocus();
                    return true;
                }
                return false;
            });

            TextWatcher expireTextWatcher = new TextWatcher() {
                // Last text this watcher wrote; the comparison below skips the callback that
                // setText itself triggers, which would otherwise recurse.
                private String current = "";
                Calendar cal = Calendar.getInstance();

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    if (!s.toString().equals(current)) {
                        // Removes every character that is not a digit (dots included), so the
                        // slash the watcher added earlier is also stripped before re-formatting.
                        String clean = s.toString().replaceAll("[^\\d.]|\\.", "");

                        // Cursor position after the edit; at 3 it sits next to the slash, so it is
                        // pushed past it when typing and pulled back when deleting.
                        int sel = start + count;
                        if (sel == 3) {
                            if (count > before) {
                                sel = sel + 1;
                            } else {
                                sel = sel - 1;
                            }
                        }
                        // A first digit of 2 to 9 cannot start a two-digit month, so it is
                        // zero-padded: typing "5" gives "05", the cursor moves from 1 to 3, and
                        // the result becomes "05/".
                        if (clean.length() == 1) {
                            int month = Integer.parseInt(clean);
                            if (month > 1) {
                                sel = sel + 2;
                                clean = String.format("%02d", month);
                            }
                        } else if (clean.length() == 2) {
                            int Mn = Integer.parseInt(clean);
                            // A two-digit month above 12 keeps only its first digit: "13" becomes
                            // "1".
                            if (Mn > 12) {
                                clean = clean.substring(0, 1);
                            }
                        } else if (clean.length() == 3) {
                            int Mn = Integer.parseInt(clean.substring(0, 2));
                            if (Mn > 12) {
                                Mn = Integer.parseInt(clean.substring(0, 1));
                                int Day = Integer.parseInt(clean.substring(1, 3));
                                clean = String.format("%02d%02d", Mn, Day);
                            }
                        }
                        // Once four digits exist the month is clamped to 1..12 and anything past
                        // four digits is dropped: "0026" becomes "0126", "12345" becomes "1234".
                        if (clean.length() >= 4) {

                            int month = Integer.parseInt(clean.substring(0, 2));
                            int year = Integer.parseInt(clean.substring(2, 4));

                            if (month < 1) {
                                month = 1;
                            } else
                                month = Math.min(month, 12);

                            cal.set(Calendar.MONTH, month - 1);

                            year += 2000;
                            cal.set(Calendar.YEAR, year);

                            clean = String.format("%02d%02d", month, year - 2000);
                        }

                        // Inserts the slash after the month: "05" becomes "05/", "123" becomes
                        // "12/3".
                        if (clean.length() >= 2)
                            clean = String.format("%s/%s", clean.substring(0, 2),
                                    clean.length() > 2 ? clean.substring(2) : "");

                        sel = sel < 0 ? 0 : sel;
                        current = clean;
                        expireET.setText(current);
                        // The cursor is clamped to the new text length, since formatting may have
                        // shortened the text.
                        expireET.setSelection(sel < current.length() ? sel : current.length());

                        // Only a full "MM/YY" is checked here, without clearing focus, and then
                        // the CVV field takes over.
                        if (current.length() == 5) {
                            validateExpiration(clean.replaceAll("/", ""), false);
                            cvvET.requestFocus();
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            };
            expireET.addTextChangedListener(expireTextWatcher);

            // One listener serves all three fields; it fires for both the field losing focus and
            // the one gaining it.
            View.OnFocusChangeListener focusChangeListener = (view1, hasFocus) -> {
                // When focus has left all three fields, the keyboard is hidden and the button
                // takes focus.
                if (!cardET.hasFocus() && !expireET.hasFocus() && !cvvET.hasFocus()) {
                    Utils.hideKeyboard(view1, requireContext());
                    addCardBtn.requestFocus();
                }
                if (view1.getId() == cardET.getId()) {
                    // An earlier error is cleared only once the field holds at least 19
                    // characters; otherwise the error shape stays, with the message shown while
                    // the field is unfocused.
                    if (!errorCardLayout || cardET.getText().length() >= 19) {
                        errorCardLayout = false;
                        containerCardLayout.setBackgroundResource(hasFocus ? R.drawable.shape_edit_profile : R.drawable.shape_default_profile);
                        if (!hasFocus) {
                            errorMsgTV.setVisibility(View.GONE);
                        }
                    } else {
                        containerCardLayout.setBackgroundResource(hasFocus ? R.drawable.shape_error_textview : R.drawable.shape_error_default);
                        if (!hasFocus) {
                            errorMsgTV.setVisibility(View.VISIBLE);
                        }
                    }
                    // The delete icon appears only while the card field is focused and not empty.
                    deleteCardIV.setVisibility(hasFocus && cardET.getText().length() > 0 ? View.VISIBLE : View.GONE);
                } else if (view1.getId() == expireET.getId()) {
                    // The expiry error clears once the text has at least 5 characters and, without
                    // the slash, is not in the past.
                    if (!errorExpireLayout || (expireET.getText().length() >= 5 && !isExpirationExpired(expireET.getText().toString().replaceAll("/", "")))) {
                        errorExpireLayout = false;
                        containerExpireLayout.setBackgroundResource(hasFocus ? R.drawable.shape_edit_profile : R.drawable.shape_default_profile);
                        if (!hasFocus) {
                            errorExpireTV.setVisibility(View.GONE);
                        }
                    } else {
                        containerExpireLayout.setBackgroundResource(hasFocus ? R.drawable.shape_error_textview : R.drawable.shape_error_default);
                        if (!hasFocus) {
                            errorExpireTV.setVisibility(View.VISIBLE);
                        }
                    }
                } else if (view1.getId() == cvvET.getId()) {
                    // The CVV error clears once at least 3 characters are entered.
                    if (!errorCVVLayout || cvvET.getText().length() >= 3) {
                        errorCVVLayout = false;
                        containerCVVLayout.setBackgroundResource(hasFocus ? R.drawable.shape_edit_profile : R.drawable.shape_default_profile);
                        if (!hasFocus) {
                            errorCVVTV.setVisibility(View.GONE);
                        }
                    } else {
                        containerCVVLayout.setBackgroundResource(hasFocus ? R.drawable.shape_error_textview : R.drawable.shape_error_default);
                        if (!hasFocus) {
                            errorCVVTV.setVisibility(View.VISIBLE);
                        }
                    }
                }
            };

            cardET.setOnFocusChangeListener(focusChangeListener);
            expireET.setOnFocusChangeListener(focusChangeListener);
            cvvET.setOnFocusChangeListener(focusChangeListener);

            addCardBtn.setOnClickListener(v -> {
                // Spaces are removed from the card number before its type and length are checked.
                String card = cardET.getText().toString().replaceAll(" ", "");
                CreditCardType cardType = CreditCardType.detect(card);
                String expire = expireET.getText().toString().replaceAll("/", "");
                String cvv = cvvET.getText().toString();

                // Fewer than 4 digits always fails; a detected card type also enforces its own
                // minimum length, while an undetected type only needs the 4 digits.
                if (card.length() < 4 || (cardType != null && card.length() < cardType.getMinLength())) {
                    errorMsgTV.setVisibility(View.VISIBLE);
                    errorMsgTV.setText(getString(R.string.required_field));
                    containerCardLayout.setBackgroundResource(R.drawable.shape_error_default);
                    deleteCardIV.setVisibility(View.GONE);
                    errorCardLayout = true;
                    cardET.clearFocus();
                    Utils.hideKeyboard(containerCardLayout, requireContext());
                } else {
                    errorCardLayout = false;
                }
                // Runs on every press, so a blank or past expiry sets errorExpireLayout and hides
                // the keyboard.
                validateExpiration(expire, true);
                if (cvv.length() < 3) {
                    errorCVVTV.setVisibility(View.VISIBLE);
                    errorCVVTV.setText(getString(R.string.required_field));
                    containerCVVLayout.setBackgroundResource(R.drawable.shape_error_default);
                    errorCVVLayout = true;
                    cvvET.clearFocus();
                    Utils.hideKeyboard(containerCVVLayout, requireContext());
                } else {
                    errorCVVLayout = false;
                }

                // The card is sent only when all three flags are clear and the activity's
                // "hasBackPressed" extra is not true; the form is then swapped for the loading
                // view until a callback restores or replaces it.
                if (!errorCVVLayout && !errorExpireLayout && !errorCardLayout && getActivity() != null && !getActivity().getIntent().getBooleanExtra("hasBackPressed", false)) {
                    addCard();
                    scrollView.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.VISIBLE);
                }
            });

            infoCVVIV.setOnClickListener(v -> {
                SimpleBottomSheetDialog.newInstance(getString(R.string.card_cvv_title), getString(R.string.card_cvv_msg), getString(R.string.ok), null, false).show(getChildFragmentManager(), "CVV");
            });

            // Pages loaded later in onRedirect run with JavaScript enabled.
            webView.getSettings().setJavaScriptEnabled(true);
        } catch (IllegalStateException e) {
            // Reached if the fragment lost its context during setup; the pop is skipped when the
            // manager is already destroyed, because popping then would throw.
            if (!getParentFragmentManager().isDestroyed()) {
                getParentFragmentManager().popBackStackImmediate();
            }
        }
    }

    /**
     * Takes the expiry as four digits without the slash. A missing or non-numeric value shows
     * "required", and a past date shows the expired message. requestFocus is true only for the
     * button press, which also clears focus and hides the keyboard.
     */
    private void validateExpiration(String expire, boolean requestFocus) {
        if (expire.length() == 4 && Utils.isNumeric(expire)) {
            if (!isExpirationExpired(expire)) {
                errorExpireLayout = false;
            } else {
                errorExpireTV.setVisibility(View.VISIBLE);
                errorExpireTV.setText(getString(R.string.card_expiration_expired));
                containerExpireLayout.setBackgroundResource(R.drawable.shape_error_default);
                errorExpireLayout = true;
                if (requestFocus) {
                    expireET.clearFocus();
                    Utils.hideKeyboard(containerExpireLayout, requireContext());
                }
            }
        } else {
            errorExpireTV.setVisibility(View.VISIBLE);
            errorExpireTV.setText(getString(R.string.required_field));
            containerExpireLayout.setBackgroundResource(R.drawable.shape_error_default);
            errorExpireLayout = true;
            if (requestFocus) {
                expireET.clearFocus();
                Utils.hideKeyboard(containerExpireLayout, requireContext());
            }
        }
    }

    private void addCard() {
        // The field holds "MM/YY": substring(3) is the two-digit year, made four digits by adding
        // 2000 ("05/27" sends "2027" and "05"); the card number goes without spaces.
        CommunicationUtils.captureCardEncrypted(cardET.getText().toString().replaceAll(" ", ""), String.valueOf(Integer.parseInt(expireET.getText().toString().substring(3)) + 2000), expireET.getText().toString().substring(0, 2), cvvET.getText().toString(),
                new CaptureCardListener() {
                    @Override
                    public void onCaptureCardComplete(String paymentToken) {
                        // The token is stored only while the fragment still has an activity and
                        // the "hasBackPressed" extra is not true.
                        if (getActivity() != null && getActivity().getIntent() != null && !getActivity().getIntent().getBooleanExtra("hasBackPressed", false)) {
                            addPaymentMethod(paymentToken);
                        }
                    }

                    @Override
                    public void onRedirect(String redirectHtml, String paymentToken, String redirectURL) {
                        // Used when the card needs an extra web step: the HTML is shown in the
                        // WebView, and navigation to redirectURL marks the step as done.
                        webView.setWebViewClient(new WebViewClient() {
                            @Override
                            public void onPageFinished(WebView view, String url) {
                                super.onPageFinished(view, url);
                                // Pages other than redirectURL replace the loading view with the
                                // WebView once they finish loading.
                                if (!url.equalsIgnoreCase(redirectURL)) {
                                    loadingLayout.setVisibility(View.GONE);
                                    containerWebView.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                                // The check runs when the page starts loading, so the confirm call
                                // is made without waiting for the redirect page to finish; the URL
                                // match ignores case.
                                if (url.equalsIgnoreCase(redirectURL)) {
                                    loadingLayout.setVisibility(View.VISIBLE);
                                    containerWebView.setVisibility(View.GONE);
                                    confirmCaptureCard(paymentToken);
                                }
                            }

                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                                // Returning false keeps every link and redirect inside this
                                // WebView, so onPageStarted sees the redirect URL.
                                return false;
                            }
                        });
                        // The HTML is passed as base64 so characters such as '#' or '%' in the
                        // markup are not read as URL syntax by loadData.
                        webView.loadData(Base64.encodeToString(redirectHtml.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT), "text/html; charset=utf-8", "base64");
                    }

                    @Override
                    public void onCaptureCardFail(String error) {
                        // On failure the loading view is hidden and the form returned with its
                        // entries, so the user can try again.
                        if (getActivity() != null && getActivity().getIntent() != null && !getActivity().getIntent().getBooleanExtra("hasBackPressed", false)) {
                            loadingLayout.setVisibility(View.GONE);
                            scrollView.setVisibility(View.VISIBLE);
                        }
                    }
                }, requireContext());
    }

    private void confirmCaptureCard(String chargeToken) {
        // The confirm call is skipped if the fragment is no longer attached.
        if (getContext() != null) {
            CommunicationUtils.confirmCaptureCard(chargeToken, new ConfirmCaptureCardListener() {
                        @Override
                        public void onConfirmOk(String token) {
                            // The token from the confirm step, not the first payment token, is the
                            // one stored.
                            addPaymentMethod(token);
                        }

                        @Override
                        public void onConfirmFail(String error) {
                            loadingLayout.setVisibility(View.GONE);
                            scrollView.setVisibility(View.VISIBLE);
                        }
                    }
                    , getContext());
        }
    }

    /**
     * Takes "MMYY". A month out of 1..12 is clamped, and the two-digit year counts as 20YY. A
     * later year is never expired and an earlier one always is. Within the current year only an
     * earlier month counts, so a card that expires this month still passes.
     */
    private boolean isExpirationExpired(String expire) {
        Calendar curDate = Calendar.getInstance();
        Calendar date = Calendar.getInstance();
        String month = expire.substring(0, 2);
        String year = expire.substring(2, 4);

        int monthNumber = Integer.parseInt(month);
        int yearNumber = Integer.parseInt(year);

        if (monthNumber < 1) {
            monthNumber = 1;
        } else
            monthNumber = Math.min(monthNumber, 12);

        date.set(Calendar.MONTH, monthNumber - 1);

        yearNumber += 2000;
        date.set(Calendar.YEAR, yearNumber);

        if (date.get(Calendar.YEAR) > curDate.get(Calendar.YEAR)) {
            return false;
        }
        if (date.get(Calendar.YEAR) < curDate.get(Calendar.YEAR)) {
            return true;
        }
        return date.get(Calendar.MONTH) < curDate.get(Calendar.MONTH);
    }

    /**
     * Committing a fragment transaction after state is saved throws IllegalStateException, so
     * while paused the work after a successful save is kept in these flags and run in onResume.
     */
    boolean mIsStateAlreadySaved = false;
    boolean mPendingShowDialog = false;
    boolean mPendingShowDialog2 = false;

    public void onSaveInstanceState(Bundle state){
        Log.d("Teg","onSaveInstanceState Called");
        super.onSaveInstanceState(state);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Set on every pause, so callbacks that arrive while the screen is hidden postpone their
        // fragment changes.
        mIsStateAlreadySaved = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        mIsStateAlreadySaved = false;

        // Deferred navigation to ChoosePaymentMethod, built the same way as the immediate path in
        // addPaymentMethod.
        if(mPendingShowDialog){
            mPendingShowDialog = false;
            FragmentManager fragmentManager = this.getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            ChoosePaymentMethod fragmentNextFragment = new ChoosePaymentMethod();

            Bundle bundle = new Bundle();
            // Only one object is passed, in the order booking, route, pass checkout, park
            // checkout, with the first non-null one winning.
            if (booking != null)
                bundle.putString("chooseRoutePaymentBooking", booking.getJSONObject().toString());
            else if (route != null)
                bundle.putString("chooseRoutePayment", route.getJSONObject().toString());
            else if (passCheckout != null)
                bundle.putParcelable("choosePassPayment", passCheckout);
            else if (parkCheckout != null)
                bundle.putParcelable("chooseParkPayment", parkCheckout);
            fragmentNextFragment.setArguments(bundle);
            fragmentTransaction.replace(R.id.root_frame, fragmentNextFragment);
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragmentTransaction.addToBackStack(null);
            Log.d("Teg","Fragment Transaction Commit");
            fragmentTransaction.commit();
        }
        else if(mPendingShowDialog2){
            mPendingShowDialog2 = false;
            if (getActivity() != null && getActivity().getIntent() != null && !getActivity().getIntent().getBooleanExtra("hasBackPressed", false)) {
                getParentFragmentManager().popBackStackImmediate();
            }
        }

        // super.onResume() comes last, after any deferred transaction has been committed.
        super.onResume();
    }

    private void addPaymentMethod(String token) {
        String number = cardET.getText().toString().replaceAll(" ", "");
        StringBuilder sb = new StringBuilder();
        // Keeps the first six and last four digits and replaces the rest with 'x':
        // "1234567890123456" becomes "123456xxxxxx3456".
        for (int i = 6; i < number.length() - 4; ++i) {
            sb.append("x");
        }
        sb.insert(0, number.substring(0, 6));
        sb.append(number.substring(number.length() - 4));
        number = sb.toString();
        // The type is detected from the masked number, so only its six leading digits affect the
        // issuer; an unknown type is stored as "-1".
        CreditCardType cardType = CreditCardType.detect(number);
        String expiration= expireET.getText().toString();

        HashMap<String, String> cardToken = new HashMap<>();
        cardToken.put("cardNumber", number);
        cardToken.put("cardToken", token);
        cardToken.put("issuer", cardType != null ? String.valueOf(cardType.getIssuer()) : "-1");
        cardToken.put("validThru", expiration);
        HashMap<String, HashMap<String, String>> tokens = new HashMap<>();
        // The card details are stored under key "2" of the tokens map passed to
        // Payment_Method_Firebase.
        tokens.put("2", cardToken);
        Payment_Method_Firebase paymentMethod = new Payment_Method_Firebase(tokens, number, 1);
        String paymentId = paymentMethod.getDetail();

        // Stored under the signed-in user's id, so a user must be logged in; the lambda runs only
        // after a successful write.
        Firebase_DAL.getInstance().addNewPaymentMethod(FirebaseAuth.getInstance().getCurrentUser().getUid(), paymentId, paymentMethod, unused -> {
            Log.d("AddCreditCardFragment", "onSuccess: Payment method added with id: " + paymentId);

            paymentMethod.setId(paymentId);
            if (booking != null || route != null || passCheckout != null || parkCheckout != null) {
                // A booking, route or checkout in the arguments means the flow continues to
                // ChoosePaymentMethod, deferred if the fragment is paused.
                if(mIsStateAlreadySaved){
                    mPendingShowDialog = true;
                }
                else
                {
                    FragmentManager fragmentManager = this.getActivity().getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                    ChoosePaymentMethod fragmentNextFragment = new ChoosePaymentMethod();

                    Bundle bundle = new Bundle();
                    if (booking != null)
                        bundle.putString("chooseRoutePaymentBooking", booking.getJSONObject().toString());
                    else if (route != null)
                        bundle.putString("chooseRoutePayment", route.getJSONObject().toString());
                    else if (passCheckout != null)
                        bundle.putParcelable("choosePassPayment", passCheckout);
                    else if (parkCheckout != null)
                        bundle.putParcelable("chooseParkPayment", parkCheckout);
                    fragmentNextFragment.setArguments(bundle);
                    fragmentTransaction.replace(R.id.root_frame, fragmentNextFragment);
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    fragmentTransaction.addToBackStack(null);
                    Log.d("Teg","Fragment Transaction Commit");
                    fragmentTransaction.commit();
                }

            } else {
                // Without a checkout the host is notified at once, and only the pop waits for
                // onResume when paused.
                if(mIsStateAlreadySaved) {
                    mCallback.onPaymentMethodAdded(paymentMethod);
                    mPendingShowDialog2 = true;
                }
                else
                {
                    mCallback.onPaymentMethodAdded(paymentMethod);
                    if (getActivity() != null && getActivity().getIntent() != null && !getActivity().getIntent().getBooleanExtra("hasBackPressed", false)) {
                        getParentFragmentManager().popBackStackImmediate();
                    }
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // Fails fast with a clearer message when the host activity does not implement
            // PaymentMethodListener.
            mCallback = (PaymentMethodListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement PaymentMethodListener");
        }
    }
}
