/*
 * Lists problem types to report as rows inflated from check_radio_button into radioLayout. Tapping
 * a row passes its index and the whole list to ReportProblemListener.clickChoose, while tapping
 * elsewhere on the sheet calls onClick. The listener is the hosting Context, cast in onAttach, and
 * the fragment keeps no selection itself, leaving that to the host.
 */
package belnolor.belnolor.home.Micromobility.bottomSheets;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import belnolor.belnolor.R;
import belnolor.belnolor.compoundViews.SolidButton;
import belnolor.belnolor.home.Micromobility.dtos.ReportProblemTypes_DTO;
import belnolor.belnolor.utils.Utils;

public class ReportProblemBottomSheet extends Fragment {
    private TextView titleTV;
    private ReportProblemListener mCallBack;
    private ConstraintLayout optionsLayout, buttonsLayoutSaved;
    private ImageView savedRadio;
    private SolidButton positiveTV;
    private RadioGroup radioGroup;
    private int savedRadioId;
    private LinearLayout linearContainer, radioLayout;
    private boolean started = false;

    public ReportProblemBottomSheet() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.layout_simple_bottom_sheet_problems, container, false);

        titleTV = view.findViewById(R.id.titleTV);
        linearContainer = view.findViewById(R.id.linearContainer);
        radioLayout = view.findViewById(R.id.radioLayout);

        // Taps on the sheet that do not land on a row reach the root and go to onClick.
        view.setOnClickListener(v -> mCallBack.onClick());

        return view;
    }

    /**
     * Clears earlier rows first, so calling this again replaces the list instead of appending to
     * it; types_list must be non-null.
     */
    public void setLayout(ArrayList<ReportProblemTypes_DTO> types_list) {
        if(radioLayout!=null)
            radioLayout.removeAllViews();

        for (int i = 0; i < types_list.size(); i++) {
            // Copies the loop index into a final local so each row's lambda keeps its own
            // position, for example 0, 1 and 2 for three types.
            final int current =i;
            // Inflated with a null parent, so the row is attached only by the addView call below.
            View includedLayout = getLayoutInflater().inflate(R.layout.check_radio_button, null);
            TextView text = includedLayout.findViewById(R.id.text);
            text.setText(types_list.get(i).getLabel());
            radioLayout.addView(includedLayout);

            includedLayout.setOnClickListener(v -> mCallBack.clickChoose(current, types_list));
        }
    }

    public ConstraintLayout getOptionsLayout() {
        return optionsLayout;
    }

    /**
     * Adds 44 dp and 16 dp to the measured heights; optionsLayout counts as 0 when it is null, and
     * heights are 0 before layout.
     */
    public int getTotalHeightPx() {
        return (int) Utils.convertDpToPixel(44)
                + titleTV.getMeasuredHeight()
                + linearContainer.getMeasuredHeight()
                + (optionsLayout != null ? optionsLayout.getMeasuredHeight() : 0)
                + (int) Utils.convertDpToPixel(16);
    }

    public void setOptionsElevation() {
        optionsLayout.setElevation(Utils.convertDpToPixel(4));
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!started) {
            started = true;
            // The listener only removes itself after the first layout pass and does nothing else.
            titleTV.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    titleTV.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement ReportProblemListener fails at attach time, with the
            // cast error rethrown under a custom message.
            mCallBack = (ReportProblemListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement MicroPlaceListener");
        }
    }

    public interface ReportProblemListener {
        void clickChoose(int position, ArrayList<ReportProblemTypes_DTO> types_list);

        void onClick();
    }
}
