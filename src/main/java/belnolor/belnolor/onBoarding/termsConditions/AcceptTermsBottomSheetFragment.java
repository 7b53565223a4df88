/*
 * Provides the bottom-sheet content for the terms screen: a positive and a negative button, plus
 * an optional checkbox row whose text links to the terms and privacy URLs. Button clicks and the
 * ready signal go to the host activity through SimpleBottomSheetListener. The positive button
 * stays disabled until the checkbox is checked. getTotalHeightPx, getOptionsLayout and
 * setOptionsElevation let the host size the sheet. onStart registers a one-shot layout listener
 * that calls onReady, so the host measures only after layout.
 */
package belnolor.belnolor.onBoarding.termsConditions;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import belnolor.belnolor.R;
import belnolor.belnolor.compoundViews.GhostButton;
import belnolor.belnolor.compoundViews.SolidButton;
import belnolor.belnolor.utils.SimpleBottomSheetFragment;
import belnolor.belnolor.utils.Utils;

public class AcceptTermsBottomSheetFragment extends Fragment{

    /**
     * Holds the host activity, cast in onAttach, and receives both clicks and onReady.
     */
    private SimpleBottomSheetFragment.SimpleBottomSheetListener mCallback;
    private LinearLayout optionsLayout;
    private SolidButton positiveButton;
    private GhostButton negativeButton;
    private ConstraintLayout checkLayout;
    private TextView agreeTV;
    private AppCompatCheckBox agreeSwitch;
    /**
     * Ensures the layout listener, and therefore onReady, is registered only on the first onStart
     * of this fragment instance.
     */
    private boolean started = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.layout_bottom_sheet_update_terms, container, false);

        positiveButton = v.findViewById(R.id.positiveButton);
        negativeButton = v.findViewById(R.id.negativeButton);
        optionsLayout = v.findViewById(R.id.optionsLayout);

        // These lambdas rely on mCallback, which onAttach sets before onCreateView runs.
        positiveButton.setOnClickListener((view-> mCallback.onPositiveClick()));
        negativeButton.setOnClickListener((view-> mCallback.onNegativeClick()));
        checkLayout = v.findViewById(R.id.checkLayout);
        agreeTV = v.findViewById(R.id.agreeTV);
        agreeSwitch = v.findViewById(R.id.agreeSwitch);

        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // All five arguments come from string resources, so here the checkbox row with both links
        // is always set up.
        setLayout(getString(R.string.continue_),
                getString(R.string.not_now),
                getString(R.string.update_terms_check),
                getString(R.string.terms_url),
                getString(R.string.privacy_url)
        );


    }

    /**
     * Dereferences the view fields set in onCreateView, so it can only be called after that.
     */
    public void setLayout(@Nullable String positiveBtnText,
                          @Nullable String negativeBtnText,
                          @Nullable String agreeStr,
                          @Nullable String termsUrl,
                          @Nullable String privacyUrl
                                ) {

        positiveButton.setButton(SolidButton.TextSize.LARGE);
        positiveButton.setText(positiveBtnText);

        // A null or empty label removes the negative button from the layout entirely (GONE).
        if(negativeBtnText == null || negativeBtnText.equals("")){
            negativeButton.setVisibility(View.GONE);
        }
        else{
            negativeButton.setLabel(negativeBtnText, SolidButton.TextSize.LARGE);
            negativeButton.setVisibility(View.VISIBLE);
        }

        // When agreement text is given, the checkbox starts unchecked and the positive button
        // disabled. Checking enables the button, and unchecking disables it again.
        if(agreeStr != null){

            agreeSwitch.setChecked(false);
            agreeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> positiveButton.setEnable(isChecked));
            positiveButton.setEnable(false);

            checkLayout.setVisibility(View.VISIBLE);
            SpannableString agreeText;


            agreeText = new SpannableString(agreeStr);



            if(termsUrl != null){
                String[] splitAgreeStr = agreeStr.split(getString(R.string.new_terms));
                agreeText.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        Utils.openUrl(termsUrl, -1, getContext());
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setUnderlineText(false); // set to false to remove underline
                        // ds.linkColor is the TextView's link color, which setLinkTextColor sets
                        // below.
                        ds.setColor(ds.linkColor);
                    }
                }, splitAgreeStr[0].length(), splitAgreeStr[0].length() + getString(R.string.new_terms).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            }

            if(privacyUrl != null){
                // Locates the privacy phrase the same way as the terms phrase, so it too must
                // occur in agreeStr.
                String[] splitAgreeStr = agreeStr.split(getString(R.string.policy));
                agreeText.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        Utils.openUrl(privacyUrl, -1, getContext());

                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setUnderlineText(false); // set to false to remove underline
                        ds.setColor(ds.linkColor);
                    }
                }, splitAgreeStr[0].length(), splitAgreeStr[0].length() + getString(R.string.policy).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            }
            agreeTV.setText(agreeText);
            // LinkMovementMethod is what makes the ClickableSpans respond to taps. A transparent
            // highlight hides the tap background.
            agreeTV.setMovementMethod(LinkMovementMethod.getInstance());
            agreeTV.setHighlightColor(Color.TRANSPARENT);
            agreeTV.setLinkTextColor(ContextCompat.getColor(getContext(), R.color.primary_500_default));

        }
        else{
            // Without agreement text, the checkbox row is hidden and the positive button is
            // enabled immediately.
            positiveButton.setEnable(true);
            checkLayout.setVisibility(View.GONE);
        }
    }

    public LinearLayout getOptionsLayout() {
        return optionsLayout;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This makes sure that the host activity has implemented the callback interface
        // If not, it throws an exception
        try {
            // The context passed here is the host activity, so the host must implement
            // SimpleBottomSheetListener.
            mCallback = (SimpleBottomSheetFragment.SimpleBottomSheetListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement SimpleBottomSheetListener");
        }
    }

    /**
     * Adds both measured heights to 48dp of padding and 58dp of margins. Example at density 2 with
     * an options row of 300px and a check row of 150px: 96+300+150+116 = 662px. Both measured
     * heights are 0 before the first layout.
     */
    public int getTotalHeightPx(){
        int paddingTotal = (int) Utils.convertDpToPixel(48);
        int mandatoryHeight = optionsLayout.getMeasuredHeight();
        int checkHeight = checkLayout.getMeasuredHeight();
        int margins = (int) Utils.convertDpToPixel(58);
        return paddingTotal + mandatoryHeight + checkHeight + margins;
    }

    public void setOptionsElevation(){
        // Applies 4dp of elevation, converted to pixels.
        optionsLayout.setElevation(Utils.convertDpToPixel(4));
    }

    @Override
    public void onStart() {
        super.onStart();

        if(!started) {
            started = true;
            optionsLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removing the listener first makes onReady fire once, on the first layout
                    // pass.
                    optionsLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    mCallback.onReady();
                }
            });
        }
    }
}
