/*
 * Collects a card number, an expiry date and a CVV, formats and checks them as the user types, on
 * focus changes and on submit, and then hands the card to CommunicationUtils.captureCardEncrypted.
 * If the capture succeeds directly, the card is stored in masked form through Firebase_DAL. If it
 * answers with a challenge, the challenge HTML is shown in the WebView, and once that page starts
 * loading redirectURL the capture is confirmed and then stored. After storing, the fragment either
 * pops itself or opens ChoosePaymentMethod with whichever booking, route, pass or park context
 * arrived in its arguments. If onPause has already run, that navigation is put off until onResume
 * through flags. The "hasBackPressed" extra on the activity intent stops several of these steps,
 * and the host activity must implement PaymentMethodListener.
 */
package belnolor.belnolor.home.payment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;

import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.R;
import belnolor.belnolor.communication.CaptureCardListener;
import belnolor.belnolor.communication.CommunicationUtils;
import belnolor.belnolor.communication.ConfirmCaptureCardListener;
import belnolor.belnolor.compoundViews.FormItem;
import belnolor.belnolor.compoundViews.SolidButton;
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
import belnolor.belnolor.utils.CurrencyUtils;
import belnolor.belnolor.utils.DialogUtils;
import belnolor.belnolor.utils.SimpleBottomSheetDialog;
import belnolor.belnolor.utils.Utils;

/**
 * Card entry screen. The three error flags are shared between the submit handler,
 * validateExpiration and the focus listener, so a field's error state stays in place until its
 * input becomes acceptable.
 */
public class AddCreditCardFragment extends Fragment {

    private WebView webView;

    private Toolbar toolbar;
    private EditText cardET, expireET, cvvET;
    private ImageView deleteCardIV, infoCVVIV;
    private SolidButton addCardBtn;
    private FormItem containerCardLayout, containerExpireLayout, containerCVVLayout;
    private NestedScrollView scrollView;
    private LinearLayout loadingLayout;
    private ConstraintLayout containerWebView;
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Each flag is set to true by a failed submit (or by validateExpiration for the expiry). The
     * focus listener clears it once the input passes its length or expiry check. While a flag is
     * true, leaving that field shows the error again.
     */
    private boolean errorCardLayout = false;
    private boolean errorExpireLayout = false;
    private boolean errorCVVLayout = false;
    private String token;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_add_card, container, false);

        //grab components
        containerCardLayout = view.findViewById(R.id.containerCardLayout);
        // setLabel returns the EditText held by the FormItem. TYPE_CLASS_PHONE brings up a numeric
        // phone keypad for all three fields.
        cardET = containerCardLayout.setLabel(R.string.card_number, R.string.required_field, -1,
                R.string.card_hint, InputType.TYPE_CLASS_PHONE);
        // The card item's right icon works as a clear button. The focus listener shows it only
        // while the field has focus and holds text.
        deleteCardIV = containerCardLayout.getRightIcon();
        containerCardLayout.setCompoundDrawablesRelativeWithIntrinsicBounds(
                AppCompatResources.getDrawable(getContext(), R.drawable.ic_credit_card_basic),
                null, null, null, -1, 10);

        containerExpireLayout = view.findViewById(R.id.containerExpireLayout);
        expireET = containerExpireLayout.setLabel(R.string.card_expiration, R.string.required_field, -1,
                R.string.card_expire_hint, InputType.TYPE_CLASS_PHONE);
        // The expiry field shows no right icon.
        containerExpireLayout.getRightIcon().setVisibility(View.GONE);

        containerCVVLayout = view.findViewById(R.id.containerCVVLayout);
        cvvET = containerCVVLayout.setLabel(R.string.card_cvv, R.string.required_field, -1,
                R.string.ccv_placeholder, InputType.TYPE_CLASS_PHONE);
        // The CVV item's right icon becomes a question mark that opens the CVV explanation sheet.
        infoCVVIV = containerCVVLayout.getRightIcon();
        infoCVVIV.setImageResource(R.drawable.ic_question);
        infoCVVIV.setVisibility(View.VISIBLE);
        scrollView = view.findViewById(R.id.scrollView);
        addCardBtn = view.findViewById(R.id.addCardBtn);
        addCardBtn.setButton(R.string.add_card, SolidButton.TextSize.LARGE);
        loadingLayout = view.findViewById(R.id.loadingLayout);
        containerWebView = view.findViewById(R.id.containerWebView);
        webView = view.findViewById(R.id.webView);

        LinearLayout loadingLayout =view.findViewById(R.id.loadingLayout);

        //grab text of card charge payment
        TextView cardChargePayment =view.findViewById(R.id.cardChargePayment);
        // Fetches the verification charge shown to the user. A non-empty currency formats the
        // price with that currency's NumberFormat. An empty currency leaves the text as it is in
        // the layout. Both callbacks hide the loading overlay.
        Payment_WS paymentWS = new Payment_WS();
        paymentWS.getCardChargePayment(getContext(), new Payment_WS.CardChargePaymentListener() {
            @Override
            public void onSuccess(Double price, String currency) {
                if (!currency.isEmpty()) {
                    NumberFormat currencyFormat = CurrencyUtils.setCurrency(currency);
                    cardChargePayment.setText(String.format(getString(R.string.card_verification), currencyFormat.format(price)));
                }
                loadingLayout.setVisibility(View.GONE);
            }

            @Override
            public void onError() {
                cardChargePayment.setText(String.format(getString(R.string.card_verification_general)));
                loadingLayout.setVisibility(View.GONE);
            }
        });

        // getArguments() must be non-null here, so the fragment has to be created with an
        // arguments bundle. The double-brace block creates an anonymous Booking_DTO whose
        // initializer decodes the JSON. If parsing fails, only the stack trace is printed and the
        // object stays non-null but undecoded.
        if (getArguments().containsKey("routeAddCardBooking"))
            booking = new Booking_DTO() {{
                try {
                    decode(new JSONObject(getArguments().getString("routeAddCardBooking")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }};

        // Same pattern for the route. A non-null route later sends navigation to
        // ChoosePaymentMethod with the "chooseRoutePayment" key.
        if (getArguments().containsKey("routeAddCardRoute"))
            route = new Route_DTO() {{
                try {
                    decode(new JSONObject(getArguments().getString("routeAddCardRoute")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }};

        // The pass key and the Trevo key both write to passCheckout. If both are present, the
        // Trevo value wins because it is read last.
        if (getArguments().containsKey("routeAddCardPass"))
            passCheckout = getArguments().getParcelable("routeAddCardPass");

        if (getArguments().containsKey("routeAddCardPark"))
            parkCheckout = getArguments().getParcelable("routeAddCardPark");

        if (getArguments().containsKey("routeAddCardTrevo"))
            passCheckout = getArguments().getParcelable("routeAddCardTrevo");

        return view;
    }

    /**
     * Wires all input behaviour. An IllegalStateException, such as requireContext() throwing while
     * detached, is handled by popping this fragment, but only if the parent manager is still
     * alive.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            firebaseAnalytics = FirebaseAnalytics.getInstance(requireContext());
            toolbar = view.findViewById(R.id.toolbar);
            Drawable drawable = ContextCompat.getDrawable(requireContext(), R.mipmap.arrow_back_purple_eva);
            toolbar.setNavigationIcon(drawable);
            // Back navigation pops this fragment at once and then tells the host the add flow
            // closed.
            toolbar.setNavigationOnClickListener(v -> {
                getParentFragmentManager().popBackStackImmediate();
                mCallback.onAddPaymentMethodClose();
            });

            // Formatting watcher for the card field. Everything that reads the card text later
            // removes spaces first.
            cardET.addTextChangedListener(new CreditCardNumberTextWatcher(cardET));

            deleteCardIV.setOnClickListener(v -> cardET.setText(""));

            // The Done key on the expiry keyboard moves focus to the CVV field instead of closing
            // the keyboard.
            expireET.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    cvvET.requestFocus();
                    return true;
                }
                return false;
            });

            // Rewrites the expiry text into MM/YY on each change. current holds the last text this
            // watcher wrote, so the nested onTextChanged triggered by setText sees equal text and
            // does nothing.
            TextWatcher tw = new TextWatcher() {
                private String current = "";
                private Calendar cal = Calendar.getInstance();

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (!s.toString().equals(current)) {

                        // Keeps only digits, so the slash written earlier is removed and the text
                        // is parsed again from scratch.
                        String clean = s.toString().replaceAll("[^\\d.]|\\.", "");
                        int sel = start + count;
                        // When the cursor would land on position 3, next to the slash, it steps
                        // past the slash when typing and back over it when deleting.
                        if (sel == 3) {
                            if (count > before) {
                                sel++;
                            } else {
                                sel--;
                            }
                        } // This part of method is just for correct backspace behavior
                        // A single first digit above 1 cannot start a two-digit month, so it is
                        // padded. Typing "4" gives clean "04", and later "04/" with the cursor
                        // moved from 1 to 3.
                        if (clean.length() == 1) {
                            int month = Integer.parseInt(clean);
                            if (month > 1) {
                                clean = String.format("%02d", Integer.parseInt(clean));
                                sel = sel + 2;
                            }
                        } else if (clean.length() == 2) {
                            int month = Integer.parseInt(clean);
                            if (month > 12)
                                clean = clean.substring(0, clean.length() - 1);
                        } else if (clean.length() == 3) {
                            int month = Integer.parseInt(clean.substring(0, 2));
                            if (month > 12) {
                                int front = Integer.parseInt(clean.substring(0, 1));
                                int back = Integer.parseInt(clean.substring(1, 3));
                                clean = String.format("%02d%02d", front, back);
                            }
                        }

                        // Only the first four digits count, so "12345" ends as "12/34". The month
                        // is clamped to 1..12, so "0027" becomes "01/27".
                        if (clean.length() >= 4) {
                            int month = Integer.parseInt(clean.substring(0, 2));
                            int year = Integer.parseInt(clean.substring(2, 4));

                            if (month < 1) {
                                month = 1;
                            } else if (month > 12) {
                                month = 12;
                            }
                            cal.set(Calendar.MONTH, month - 1);
                            cal.set(Calendar.YEAR, year + 2000);

                            clean = String.format("%02d%02d", month, year);
                        }

                        // The slash is added as soon as two digits exist, giving "04/" with an
                        // empty year part.
                        if (clean.length() >= 2) {
                            clean = String.format("%s/%s", clean.substring(0, 2),
                                    clean.length() > 2 ? clean.substring(2) : "");
                        }

                        sel = sel < 0 ? 0 : sel;
                        current = clean;
                        expireET.setText(current);
                        expireET.setSelection(sel < current.length() ? sel : current.length());

                        // A full MM/YY (5 characters) is checked without moving focus back, then
                        // the cursor jumps to the CVV field.
                        if (current.length() == 5) {
                            validateExpiration(clean.replaceAll("/", ""), false);
                            cvvET.requestFocus();
                        }
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }


            };
            expireET.addTextChangedListener(tw);

            // One listener serves all three fields. When none of them has focus, the keyboard is
            // hidden and focus is parked on the add button.
            View.OnFocusChangeListener onFocusChangeListener = (v, hasFocus) -> {
                if (!cardET.hasFocus() && !expireET.hasFocus() && !cvvET.hasFocus()) {
                    Utils.hideKeyboard(v, requireContext());
                    addCardBtn.requestFocus();
                }
                if (v.getId() == cardET.getId()) {
                    // The card error stays only while the flag is set and the text has fewer than
                    // 19 characters. Otherwise the flag is cleared. The error view itself changes
                    // only when the field loses focus.
                    if (errorCardLayout && cardET.getText().length() < 19) {
                        if (!hasFocus)
                            containerCardLayout.setVisibilityError(true);
                    } else {
                        errorCardLayout = false;
                        if (!hasFocus)
                            containerCardLayout.setVisibilityError(false);
                    }
                    deleteCardIV.setVisibility((hasFocus && cardET.getText().length() > 0) ? View.VISIBLE : View.GONE);

                } else if (v.getId() == expireET.getId()) {
                    // The expiry error stays while the text is shorter than 5 characters or the
                    // date has passed. The || short-circuit means isExpirationExpired only ever
                    // sees the full four digits.
                    if (errorExpireLayout && (expireET.getText().length() < 5
                            || isExpirationExpired(expireET.getText().toString().replaceAll("/", "")))) {
                        if (!hasFocus) {
                            containerExpireLayout.setVisibilityError(true);
                        }
                    } else {
                        errorExpireLayout = false;
                        if (!hasFocus) {
                            containerExpireLayout.setVisibilityError(false);
                        }
                    }
                } else if (v.getId() == cvvET.getId()) {
                    // The CVV error stays while fewer than 3 characters are entered.
                    if (errorCVVLayout && cvvET.getText().length() < 3) {
                        if (!hasFocus)
                            containerCVVLayout.setVisibilityError(true);
                    } else {
                        errorCVVLayout = false;
                        if (!hasFocus)
                            containerCVVLayout.setVisibilityError(false);
                    }
                }
            };

            cardET.setOnFocusChangeListener(onFocusChangeListener);
            expireET.setOnFocusChangeListener(onFocusChangeListener);
            cvvET.setOnFocusChangeListener(onFocusChangeListener);

            // All three checks run on every press, so every bad field shows its error at the same
            // time. Each failing field sets its flag, drops focus and hides the keyboard.
            addCardBtn.setOnClickListener(v -> {
                String cardNumber = cardET.getText().toString().replaceAll(" ", "");
                CreditCardType cardType = CreditCardType.detect(cardNumber);
                String expirationDate = expireET.getText().toString().replaceAll("/", "");
                String cvv = cvvET.getText().toString();

                // Any card needs at least 4 digits. When CreditCardType.detect finds a type, the
                // number must also reach that type's minimum length. An undetected type only needs
                // 4 digits.
                if (cardNumber.length() < 4 || (cardType != null && cardNumber.length() < cardType.getMinLength())) {
                    containerCardLayout.setVisibilityError(true);
                    deleteCardIV.setVisibility(View.GONE);
                    errorCardLayout = true;
                    cardET.clearFocus();
                    Utils.hideKeyboard(containerCardLayout, requireContext());
                } else {
                    errorCardLayout = false;
                }

                // Expiry checking sets or clears errorExpireLayout inside validateExpiration.
                // Passing true makes it drop focus on failure.
                validateExpiration(expirationDate, true);

                if (cvv.length() < 3) {
                    containerCVVLayout.setVisibilityError(true);
                    errorCVVLayout = true;
                    cvvET.clearFocus();
                    Utils.hideKeyboard(containerCVVLayout, requireContext());
                } else {
                    errorCVVLayout = false;
                }

                if (!errorCVVLayout && !errorExpireLayout && !errorCardLayout) {
                    // Skip if the user has already pressed back
                    if (getActivity() == null || getActivity().getIntent().getBooleanExtra("hasBackPressed",false)) return;
                    // addCard reads the fields while they are still filled. The form is then
                    // swapped for the loading overlay until a capture callback decides what to
                    // show.
                    addCard();
                    scrollView.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.VISIBLE);
                }

            });

            infoCVVIV.setOnClickListener(v -> {
                String title = getString(R.string.card_cvv_title);
                String message = getString(R.string.card_cvv_msg);
                String positive = getString(R.string.ok);

                SimpleBottomSheetDialog dialog = SimpleBottomSheetDialog.newInstance(title, message, positive, null,false);
                dialog.show(getChildFragmentManager(), "CVV");
            });

            // JavaScript is enabled ahead of time for the challenge page that onRedirect may load.
            webView.getSettings().setJavaScriptEnabled(true);

        } catch (IllegalStateException e) {
            if (!getParentFragmentManager().isDestroyed())
                getParentFragmentManager().popBackStackImmediate();
        }
    }

    /**
     * Expects MMYY with no slash. Anything other than four numeric characters shows the field's
     * error, and its text is left unchanged. A valid but past date shows the expired message.
     * requestFocus is true from submit and false from the watcher, so typing can move on to CVV.
     */
    private void validateExpiration(String date, boolean requestFocus) {
        if (date.length() == 4 && Utils.isNumeric(date)) {
            if (!isExpirationExpired(date)) {
                containerExpireLayout.setVisibilityError(false);
                errorExpireLayout = false;
            } else {
                containerExpireLayout.setVisibilityError(true);
                containerExpireLayout.setErrorTV(getString(R.string.card_expiration_expired));
                errorExpireLayout = true;
                if (requestFocus) {
                    expireET.clearFocus();
                    Utils.hideKeyboard(containerExpireLayout, requireContext());
                }
            }
        } else {
            containerExpireLayout.setVisibilityError(true);
            errorExpireLayout = true;
            if (requestFocus) {
                expireET.clearFocus();
                Utils.hideKeyboard(containerExpireLayout, requireContext());
            }
        }
    }

    /**
     * Splits the validated "MM/YY" text. substring(3) is YY, and adding 2000 gives the four-digit
     * year, so "07/29" sends year "2029" and month "07". This relies on submit having checked the
     * MM/YY shape first.
     */
    private void addCard() {
        CommunicationUtils.captureCardEncrypted(
                cardET.getText().toString().replaceAll(" ", ""),
                String.valueOf(Integer.parseInt(expireET.getText().toString().substring(3)) + 2000),
                expireET.getText().toString().substring(0, 2),
                cvvET.getText().toString(),
                new CaptureCardListener() {
                    // A direct capture with no challenge goes straight to storing the masked card,
                    // unless back was already pressed or the activity is gone.
                    @Override
                    public void onCaptureCardComplete(String chargeToken) {
                        // Skip if the user has already pressed back
                        if (getActivity() == null || getActivity().getIntent() == null) return;
                        if (getActivity().getIntent().getBooleanExtra("hasBackPressed", false)) return;
                        addPaymentMethod(chargeToken);
                    }

                    @Override
                    public void onRedirect(String challengeHTML, String chargeToken, String redirectURL) {
                        webView.getSettings().setLoadsImagesAutomatically(true);
                        webView.getSettings().setDomStorageEnabled(true);
                        webView.setWebViewClient(new WebViewClient() {
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                                Log.d("WebViewClient", "shouldOverrideUrlLoading");
                                // Returning false lets the WebView load each navigation itself, so
                                // onPageStarted sees the redirect URL.
                                return false;
                            }

                            @Override
                            public void onPageFinished(WebView view, String url) {
                                Log.d("WebViewClient", "onPageFinished, Percentage - " + webView.getProgress());
                                super.onPageFinished(view, url);
                                // When the redirect URL finishes loading, the WebView is not shown
                                // again, because onPageStarted has already swapped it for the
                                // loading overlay.
                                if (!url.equalsIgnoreCase(redirectURL)) {
                                    loadingLayout.setVisibility(View.GONE);
                                    containerWebView.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                                Log.d("WebViewClient", "onPageStarted, Percentage - " + webView.getProgress());
                                // Any page start shows the WebView. For the redirect URL this is
                                // reversed straight away and confirmCaptureCard runs, once for
                                // each time that URL starts loading.
                                containerWebView.setVisibility(View.VISIBLE);
                                loadingLayout.setVisibility(View.GONE);
                                if (url.equalsIgnoreCase(redirectURL)) {
                                    loadingLayout.setVisibility(View.VISIBLE);
                                    containerWebView.setVisibility(View.GONE);
                                    confirmCaptureCard(chargeToken);
                                }
                            }

                            @Override
                            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                                super.onReceivedError(view, request, error);
                                Log.d("AddCreditCardFragment", "Received error when loading web-view, " + error.getDescription());
                                // Only main-frame failures while the fragment is attached show a
                                // dialog. Failed sub-resources such as images are only logged.
                                // Confirming the dialog restores the form and tells the host the
                                // flow closed.
                                if (request.isForMainFrame() && isAdded() && getActivity() != null) {
                                    DialogUtils.showDefaultInfoDialog(getContext(), getLayoutInflater(),
                                            getString(R.string.error_ocurred_message), error.getDescription().toString(), new DialogUtils.PositiveDialogListener() {
                                                @Override
                                                public void onPositiveClick() {
                                                    loadingLayout.setVisibility(View.GONE);
                                                    scrollView.setVisibility(View.VISIBLE);
                                                    Bundle logBundle = new Bundle();
                                                    logBundle.putString("setWebViewClient", error.getDescription().toString());
                                                    mCallback.onAddPaymentMethodClose();
                                                }
                                            });
                                }
                            }
                        });

                        // Base64 encoding stops characters such as '#' and '%' in the HTML from
                        // being read as URL syntax by loadData.
                        webView.loadData(Base64.encodeToString(challengeHTML.getBytes(StandardCharsets.UTF_8),
                                Base64.DEFAULT), "text/html; charset=utf-8", "base64");
                    }

                    @Override
                    public void onCaptureCardFail(String msg) {
                        // Only restore the form if the user has not already pressed back
                        if (getActivity() != null && getActivity().getIntent() != null) {
                            if (!getActivity().getIntent().getBooleanExtra("hasBackPressed", false)) {
                                loadingLayout.setVisibility(View.GONE);
                                scrollView.setVisibility(View.VISIBLE);
                            }
                        }
                        // The error dialog is shown even when back was already pressed, as long
                        // as the fragment is still attached. Only the form restore is skipped.
                        if (isAdded())
                            DialogUtils.showDefaultErrorDialog(getContext(), getLayoutInflater());
                    }
                }, requireContext());
    }

    /**
     * Does nothing when the fragment has no context, and the loading overlay then stays. A failed
     * confirm restores the form with no error dialog.
     */
    private void confirmCaptureCard(String chargeToken) {
        if (getContext() != null) {
            CommunicationUtils.confirmCaptureCard(chargeToken, new ConfirmCaptureCardListener() {
                @Override
                public void onConfirmOk(String chargeToken) {
                    // The token given by the confirm callback is the one stored.
                    addPaymentMethod(chargeToken);
                }

                @Override
                public void onConfirmFail(String msg) {
                    loadingLayout.setVisibility(View.GONE);
                    scrollView.setVisibility(View.VISIBLE);
                }
            }, getContext());
        }
    }

    /**
     * Treats the card as valid through the whole of its expiry month. The year is compared first,
     * then the month. If the current month is March of the same year, "03" is not expired and "02"
     * is. The two-digit year is read as 2000 + YY. The input needs four leading digits, or
     * parseInt throws. Both callers make sure of that.
     */
    private boolean isExpirationExpired(String date) {
        Calendar expiry = Calendar.getInstance();

        int month = Integer.parseInt(date.substring(0, 2));
        int year = Integer.parseInt(date.substring(2, 4));

        // Clamps an out-of-range month to 1..12 before the month - 1 conversion to Calendar's
        // zero-based months.
        if (month < 1) {
            month = 1;
        } else if (month > 12) {
            month = 12;
        }
        expiry.set(Calendar.MONTH, month - 1);
        expiry.set(Calendar.YEAR, 2000 + year);

        Calendar now = Calendar.getInstance();

        if (expiry.get(Calendar.YEAR) > now.get(Calendar.YEAR)) {
            return false;
        } else if (expiry.get(Calendar.YEAR) < now.get(Calendar.YEAR)) {
            return true;
        } else {
            return expiry.get(Calendar.MONTH) < now.get(Calendar.MONTH);
        }
    }

    /**
     * True between onPause and onResume. While it is true, addPaymentMethod does not navigate,
     * because committing a fragment transaction after state is saved throws IllegalStateException.
     * It sets a pending flag for onResume to act on.
     */
    boolean mIsStateAlreadySaved = false;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d("Teg", "onSaveInstanceState Called");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Marks saved state so later asynchronous callbacks put their navigation off.
        mIsStateAlreadySaved = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Set when a card was stored with a checkout context while paused. onResume then opens
     * ChoosePaymentMethod.
     */
    boolean mPendingShowDialog = false;
    /**
     * Set when a card was stored with no checkout context while paused. onResume then pops this
     * fragment.
     */
    boolean mPendingShowDialog2 = false;

    @Override
    public void onResume() {
        mIsStateAlreadySaved = false;
        if (mPendingShowDialog) {
            mPendingShowDialog = false;
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ChoosePaymentMethod frag = new ChoosePaymentMethod();
            Bundle bundle = new Bundle();
            if (booking != null)
                bundle.putString("chooseRoutePaymentBooking", booking.getJSONObject().toString());
            else if (route != null)
                bundle.putString("chooseRoutePayment", route.getJSONObject().toString());
            else if (passCheckout != null)
                bundle.putParcelable("choosePassPayment", passCheckout);
            else if (parkCheckout != null)
                bundle.putParcelable("chooseParkPayment", parkCheckout);

            frag.setArguments(bundle);
            ft.replace(R.id.root_frame, frag);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.addToBackStack(null);
            Log.d("Teg", "Fragment Transaction Commit");
            ft.commit();
        } else if (mPendingShowDialog2) {
            mPendingShowDialog2 = false;
            if (getActivity() != null && getActivity().getIntent() != null) {
                if (!getActivity().getIntent().getBooleanExtra("hasBackPressed", false))
                    getParentFragmentManager().popBackStackImmediate();
            }
        }
        super.onResume();
    }

    /**
     * Masks the number before storing it: the first 6 and last 4 digits are kept and every digit
     * between becomes "x". A 16-digit number keeps 6 digits, gets 6 x's, then keeps 4 digits. The
     * card type is detected from the masked string, so only its leading digits matter, and an
     * undetected type stores issuer "-1".
     */
    private void addPaymentMethod(String chargeToken) {
        String cardNumber = cardET.getText().toString().replaceAll(" ", "");
        StringBuilder partialCardNumber = new StringBuilder();
        for (int i = 6; i < cardNumber.length() - 4; i++)
            partialCardNumber.append("x");
        partialCardNumber = new StringBuilder(cardNumber.substring(0, 6) + partialCardNumber + cardNumber.substring(cardNumber.length() - 4));
        CreditCardType cardType = CreditCardType.detect(partialCardNumber.toString());
        String validThru = expireET.getText().toString();
        HashMap<String, HashMap<String, String>> cards = new HashMap<>();
        HashMap<String, String> cardInfo = new HashMap<String, String>();
        cardInfo.put("cardNumber", partialCardNumber.toString());
        cardInfo.put("cardToken", chargeToken);
        cardInfo.put("issuer", (cardType != null ? String.valueOf(cardType.getIssuer()) : "-1"));
        cardInfo.put("validThru", validThru);
        // The card entry goes under key "2", and the method is built with the value 1 and the
        // masked number. getDetail() then serves as the id the method is stored under.
        cards.put("2", cardInfo);
        final Payment_Method_Firebase paymentMethod = new Payment_Method_Firebase(cards, partialCardNumber.toString(), 1);
        final String id = paymentMethod.getDetail();
        Firebase_DAL firebase_dal = Firebase_DAL.getInstance();
        // getCurrentUser() must be non-null, so a signed-in user is required. Only the success
        // listener is given, so a failed write leaves the loading overlay on screen.
        firebase_dal.addNewPaymentMethod(FirebaseAuth.getInstance().getCurrentUser().getUid(), id, paymentMethod, new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.d("AddCreditCardFragment", "onSuccess: Payment method added with id: " + id);
                paymentMethod.setId(id);
                // With no checkout context, the host gets the new method and the fragment pops,
                // either at once or through mPendingShowDialog2. With a context,
                // ChoosePaymentMethod replaces root_frame and is added to the back stack, either
                // at once or through mPendingShowDialog.
                if (booking == null && route == null && passCheckout == null && parkCheckout == null) {
                    if (mIsStateAlreadySaved) {
                        mCallback.onPaymentMethodAdded(paymentMethod);
                        mPendingShowDialog2 = true;
                    } else {
                        mCallback.onPaymentMethodAdded(paymentMethod);
                        // Only go back if the user has not already pressed back
                        if (getActivity() != null && getActivity().getIntent() != null) {
                            if (!getActivity().getIntent().getBooleanExtra("hasBackPressed", false))
                                getParentFragmentManager().popBackStackImmediate();
                        }
                    }
                } else {
                    if (mIsStateAlreadySaved) {
                        mPendingShowDialog = true;
                    } else {
                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        ChoosePaymentMethod frag = new ChoosePaymentMethod();
                        Bundle bundle = new Bundle();
                        if (booking != null)
                            bundle.putString("chooseRoutePaymentBooking", booking.getJSONObject().toString());
                        else if (route != null)
                            bundle.putString("chooseRoutePayment", route.getJSONObject().toString());
                        else if (passCheckout != null)
                            bundle.putParcelable("choosePassPayment", passCheckout);
                        else if (parkCheckout != null)
                            bundle.putParcelable("chooseParkPayment", parkCheckout);
                        frag.setArguments(bundle);
                        ft.replace(R.id.root_frame, frag);
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        ft.addToBackStack(null);
                        Log.d("Teg", "Fragment Transaction Commit");
                        ft.commit();
                    }
                }
            }
        });
    }
    
    /**
     * The host activity is cast to PaymentMethodListener here. A host that does not implement it
     * fails at attach with a message naming the context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mCallback = (PaymentMethodListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement PaymentMethodListener");
        }
    }

    /**
     * mCallback is set in onAttach and used by the back button, error dialogs and the Firebase
     * success path. The four context fields below are filled from arguments in onCreateView and
     * decide where navigation goes after a card is stored.
     */
    private PaymentMethodListener mCallback;
    private Booking_DTO booking;
    private Route_DTO route;
    private Checkout_DTO passCheckout;
    private ParkCheckout_DTO parkCheckout;
}
