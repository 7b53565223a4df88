/*
 * Shows a bottom-sheet style panel with a title, a message, a primary button, an optional
 * secondary button and an optional agreement checkbox whose text can hold tappable terms and
 * privacy links. The host Activity must implement SimpleBottomSheetListener. onAttach casts it
 * into mCallback, which receives both button clicks and one onReady call after the first layout
 * pass. The setLayout overloads only touch views once onCreateView has found them. They cache the
 * texts they apply so that onCreateView can reapply them, without the agreement row, if the view
 * is rebuilt. getTotalHeightPx reads measured heights, so its values only mean something once
 * layout has run, such as from onReady.
 */
package belnolor.belnolor.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import belnolor.belnolor.R;
import belnolor.belnolor.compoundViews.GhostButton;
import belnolor.belnolor.compoundViews.SolidButton;

public class SimpleBottomSheetFragment extends Fragment {

    /**
     * Set in onAttach from the host Activity; every button click and the onReady notification go
     * through it.
     */
    private SimpleBottomSheetListener mCallback;
    private AppCompatCheckBox agreeSwitch;
    private ConstraintLayout checkLayout;
    private ConstraintLayout optionsLayout;
    private TextView titleTV;
    private TextView messageTV;
    private TextView agreeTV;
    private SolidButton positiveTV;
    private GhostButton negativeTV;
    /**
     * Last texts applied by setLayout after inflation. They start empty and onCreateView reapplies
     * them, so a rebuilt view shows the previous title, message and buttons.
     */
    private String title = "";
    private String message = "";
    private String positiveText = "";
    private String negativeText ="";
    /**
     * Makes onStart register the layout listener only the first time, so onReady is sent once per
     * fragment instance even if the fragment starts again.
     */
    private boolean started = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
       // attachToRoot is false because the fragment manager adds the returned view to the
       // container itself.
       View view = inflater.inflate(R.layout.layout_simple_bottom_sheet, container, false);
       titleTV = view.findViewById(R.id.titleTV);
       messageTV = view.findViewById(R.id.msgTV);
       positiveTV = view.findViewById(R.id.positiveTV);
       // These default labels are set before setLayout runs at the end of this method, which then
       // applies the cached texts to the same buttons.
       positiveTV.setButton(R.string.scan_card, SolidButton.TextSize.LARGE);
       negativeTV = view.findViewById(R.id.negativeTV);
       negativeTV.setLabel(R.string.cancel,SolidButton.TextSize.LARGE);
       optionsLayout = view.findViewById(R.id.optionsLayout);
       positiveTV.setOnClickListener(view1 -> mCallback.onPositiveClick());
       negativeTV.setOnClickListener(view1 -> mCallback.onNegativeClick());

       checkLayout = view.findViewById(R.id.checkLayout);
       agreeTV = view.findViewById(R.id.agreeTV);
       agreeSwitch = view.findViewById(R.id.agreeSwitch);

       // Reapplies the cached texts with null agreement arguments, so the checkbox row is hidden
       // and the primary button enabled. On first creation the cache is still empty, so the
       // secondary button stays hidden until setLayout gets a non-empty negativeText.
       setLayout(title, message, positiveText, negativeText, null, null, null);
       return view;
    }


    /**
     * A null or empty negativeText hides the secondary button. With a non-null agreeMessage the
     * checkbox starts unchecked and the primary button stays disabled until it is checked; with
     * null, the row is hidden and the button enabled. Calls made before onCreateView change
     * nothing and cache nothing.
     */
    public void setLayout(String title, String message, String positiveText, String negativeText, String agreeMessage, String termsURL, String privacyURL) {
        //Solo hacemos el cambio si ya se inflo la vista
        if (titleTV != null) {
            titleTV.setText(title);
            messageTV.setText(message);
            positiveTV.setText(positiveText);
            if (negativeText != null && !negativeText.equals("")) {
                negativeTV.setText(negativeText);
                negativeTV.setVisibility(View.VISIBLE);
            } else {
                negativeTV.setVisibility(View.GONE);
            }

            // Cached only inside this branch, so onCreateView restores only values set after
            // inflation.
            this.title = title;
            this.message = message;
            this.positiveText = positiveText;
            this.negativeText = negativeText;

            if (agreeMessage != null) {
                agreeSwitch.setChecked(false);
                // Each call replaces the previous listener, so checking or unchecking the box
                // directly enables or disables the primary button.
                agreeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> positiveTV.setEnable(isChecked));
                positiveTV.setEnable(false);
                checkLayout.setVisibility(View.VISIBLE);
                SpannableString s = new SpannableString(agreeMessage);
                if (termsURL != null) {
                    // The link starts where the text before the first match of the terms string
                    // ends and covers that string's length. For a terms string "Terms" and a
                    // message "Accept Terms now", first is "Accept ", giving the range 7 to 12.
                    // split treats the terms string as a regular expression. agreeMessage must
                    // contain it, or the range runs past the text and setSpan rejects it.
                    String first = agreeMessage.split(getString(R.string.terms))[0];
                    s.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(@NonNull View widget) {
                            Utils.openUrl(termsURL, -1, getContext());
                        }
                        @Override
                        public void updateDrawState(@NonNull TextPaint ds) {
                            ds.setUnderlineText(false); // set to false to remove underline
                            // Uses the paint's link colour, which the setLinkTextColor call below
                            // sets to primary_500_default.
                            ds.setColor(ds.linkColor);
                        }
                    }, first.length(), first.length() + getString(R.string.terms).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (privacyURL != null) {
                    // Same range rule as the terms link, but using the policy string; both spans
                    // can sit on the one SpannableString.
                    String first = agreeMessage.split(getString(R.string.policy))[0];
                    s.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(@NonNull View widget) {
                            Utils.openUrl(privacyURL, -1, getContext());
                        }
                        @Override
                        public void updateDrawState(@NonNull TextPaint ds) {
                            ds.setUnderlineText(false); // set to false to remove underline
                            ds.setColor(ds.linkColor);
                        }
                    }, first.length(), first.length() + getString(R.string.policy).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                agreeTV.setText(s);
                // LinkMovementMethod is what makes the ClickableSpans react to taps; the
                // transparent highlight removes the tint shown while a link is pressed.
                agreeTV.setMovementMethod(LinkMovementMethod.getInstance());
                agreeTV.setHighlightColor(Color.TRANSPARENT);
                agreeTV.setLinkTextColor(ContextCompat.getColor(getContext(),R.color.primary_500_default));
            } else {
                positiveTV.setEnable(true);
                checkLayout.setVisibility(View.GONE);
            }
        }
    }
    //Message with an element in bold
    public void setLayout(String title, String message, String boldText, String positiveText, String negativeText, String agreeMessage, String termsURL, String privacyURL) {
        // message must contain boldText, which is matched as plain text. Only its
        // first occurrence gets bold and the basic_700 color. For example, message "Pay 2 euros
        // now" with boldText "2 euros" gives init 4 and last 11.
        if (titleTV != null) {
            // Apart from sending this styled builder as the message, this overload does the same
            // work as the seven-argument one.
            SpannableStringBuilder builder = new SpannableStringBuilder(message);
            ForegroundColorSpan colorTitle = new ForegroundColorSpan(ContextCompat.getColor(getContext(),R.color.basic_700));
            int init = message.indexOf(boldText);
            int last = init + boldText.length();
            // INCLUSIVE_INCLUSIVE lets the bold and the colour spread to text inserted at either
            // edge of the range.
            builder.setSpan(new StyleSpan(Typeface.BOLD), init, last,Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            builder.setSpan(colorTitle, init, last,Spannable.SPAN_INCLUSIVE_INCLUSIVE);


            titleTV.setText(title);
            messageTV.setText(builder);
            positiveTV.setText(positiveText);
            if (negativeText != null && !negativeText.equals("")) {
                negativeTV.setText(negativeText);
                negativeTV.setVisibility(View.VISIBLE);
            } else {
                negativeTV.setVisibility(View.GONE);
            }

            this.title = title;
            // Only the plain message is cached, so a rebuilt view restores it through the
            // seven-argument overload without the bold part.
            this.message = message;
            this.positiveText = positiveText;
            this.negativeText = negativeText;

            // Agreement handling matches the seven-argument overload, including the range rule for
            // the terms and policy links.
            if (agreeMessage != null) {
                agreeSwitch.setChecked(false);
                agreeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> positiveTV.setEnable(isChecked));
                positiveTV.setEnable(false);
                checkLayout.setVisibility(View.VISIBLE);
                SpannableString s = new SpannableString(agreeMessage);
                if (termsURL != null) {
                    String first = agreeMessage.split(getString(R.string.terms))[0];
                    s.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(@NonNull View widget) {
                            Utils.openUrl(termsURL, -1, getContext());
                        }
                        @Override
                        public void updateDrawState(@NonNull TextPaint ds) {
                            ds.setUnderlineText(false); // set to false to remove underline
                            ds.setColor(ds.linkColor);
                        }
                    }, first.length(), first.length() + getString(R.string.terms).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (privacyURL != null) {
                    String first = agreeMessage.split(getString(R.string.policy))[0];
                    s.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(@NonNull View widget) {
                            Utils.openUrl(privacyURL, -1, getContext());
                        }
                        @Override
                        public void updateDrawState(@NonNull TextPaint ds) {
                            ds.setUnderlineText(false); // set to false to remove underline
                            ds.setColor(ds.linkColor);
                        }
                    }, first.length(), first.length() + getString(R.string.policy).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                agreeTV.setText(s);
                agreeTV.setMovementMethod(LinkMovementMethod.getInstance());
                agreeTV.setHighlightColor(Color.TRANSPARENT);
                agreeTV.setLinkTextColor(ContextCompat.getColor(getContext(),R.color.primary_500_default));
            } else {
                positiveTV.setEnable(true);
                checkLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns null until onCreateView has run.
     */
    public ConstraintLayout getOptionsLayout() {
        return optionsLayout;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // If the host Context does not implement SimpleBottomSheetListener, attaching fails
            // with a ClassCastException whose message names that context.
            mCallback = (SimpleBottomSheetListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement SimpleBottomSheetListener");
        }
    }

    /**
     * Adds the measured heights of the title, the message, the button area and, when visible, the
     * checkbox row. It then adds fixed spacing of 44dp base and 16dp margin, plus 8dp when the row
     * is visible, each converted through Utils.convertDpToPixel. Example with the row hidden: a
     * 50px title, a 120px message and 150px of buttons give 320px plus the pixel values of 44dp
     * and 16dp. Measured heights are 0 before layout.
     */
    public int getTotalHeightPx(){
        int base = (int) Utils.convertDpToPixel(44);
        int runner = titleTV.getMeasuredHeight();
        int msgLayoutSize = messageTV.getMeasuredHeight();
        int buttonsHeight = optionsLayout.getMeasuredHeight();
        int margin = (int)Utils.convertDpToPixel(16);
        int checkLayoutHeight = 0;
        if (checkLayout.getVisibility() == View.VISIBLE) {
            base += (int) Utils.convertDpToPixel(8);
            checkLayoutHeight =  checkLayout.getMeasuredHeight();
        }
        return base + runner + msgLayoutSize + buttonsHeight + checkLayoutHeight + margin;
    }

    public void setOptionsElevation() {
        // Gives the button area 4dp of elevation, converted to pixels.
        optionsLayout.setElevation(Utils.convertDpToPixel(4));
    }
    //Como la vista se infla despues de alguns instantes debemos esperar hasta que se inflen los componetes
    @Override
    public void onStart() {
        super.onStart();
        if (!started) {
            started = true;
            // A global layout listener fires once the view tree has been laid out, so measured
            // heights are ready when onReady runs.
            titleTV.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed first so that later layout passes do not call onReady again.
                    titleTV.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    mCallback.onReady();
                }
            });
        }
    }

    /**
     * The two click methods match the primary and secondary buttons, and onReady reports the first
     * completed layout.
     */
    public interface SimpleBottomSheetListener {
        void onPositiveClick();
        void onNegativeClick();
        void onReady();
    }
}
