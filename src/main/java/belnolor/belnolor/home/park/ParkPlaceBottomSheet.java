/*
 * Shows a parking place's title and place text with a confirm button and an info icon, and reports
 * taps and the first layout to the host through ParkPlaceListener. The host must implement that
 * interface, since onAttach casts the Context to it. Callers should use setLayout,
 * getTotalHeightPx and the other view accessors only after onCreateView has filled the view
 * fields. onReady fires once after the first layout pass, which is when measured heights become
 * valid.
 */
package belnolor.belnolor.home.park;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import belnolor.belnolor.R;
import belnolor.belnolor.compoundViews.SolidButton;
import belnolor.belnolor.utils.Utils;

public class ParkPlaceBottomSheet extends Fragment {

    // UI
    private TextView titleTV;
    private TextView placeTV;
    private SolidButton positiveTV;
    private ConstraintLayout optionsLayout;
    private ImageView infoIV;

    /**
     * Set in onAttach; both click handlers and the layout callback call it without a null check.
     */
    private ParkPlaceListener mCallBack;

    /**
     * Guards onStart so the layout listener is added once per fragment instance, even if the
     * fragment is stopped and started again; a new instance starts at false.
     */
    private boolean started = false;

    public interface ParkPlaceListener {
        void confirmParking();
        void onReady();
        void moreInfo();
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.layout_park_place_bottom_sheet, container, false);

        titleTV = layout.findViewById(R.id.titleTV);
        placeTV = layout.findViewById(R.id.placeTV);
        optionsLayout = layout.findViewById(R.id.optionsLayout);

        infoIV = layout.findViewById(R.id.infoIV);
        infoIV.setOnClickListener(v -> mCallBack.moreInfo());


        positiveTV = layout.findViewById(R.id.positiveTV);
        positiveTV.setButton(R.string.confirm_parking, SolidButton.TextSize.LARGE);
        positiveTV.setAllCaps(false);
        positiveTV.setOnClickListener(v -> mCallBack.confirmParking());
        return layout;
    }

    /**
     * A null or blank argument (for example "  ") leaves the text the view already shows, so a
     * caller can update just one of the two fields.
     */
    public void setLayout(String title, String place){
        if(title != null && !title.trim().equalsIgnoreCase("")){
            titleTV.setText(title);
        }

        if(place != null && !place.trim().equalsIgnoreCase("")){
            placeTV.setText(place);
        }
    }

    public ConstraintLayout getOptionsLayout(){
        return optionsLayout;
    }

    /**
     * Sums a fixed 44 dp and 16 dp with the measured heights of the three views, which are 0
     * before the first layout. Example: title 60 px, place 50 px and options 200 px give 310 px
     * plus both dp values converted to pixels.
     */
    public int getTotalHeightPx(){
        return (int) Utils.convertDpToPixel(44) + titleTV.getMeasuredHeight() + placeTV.getMeasuredHeight() + optionsLayout.getMeasuredHeight() + (int) Utils.convertDpToPixel(16);

    }

    public void setOptionsElevation() {
        optionsLayout.setElevation(Utils.convertDpToPixel(4));
    }

    @Override
    public void onStart() {
        super.onStart();
        if(!started){
            started = true;
            titleTV.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removing the listener first makes onReady fire on the first layout only, not
                    // on every later relayout.
                    titleTV.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    mCallBack.onReady();
                }
            });
        }

    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try{
            mCallBack = (ParkPlaceListener) context;
        }catch(ClassCastException e){
            throw new ClassCastException(context.toString() + " must implement ParkPlaceListener");
        }
    }
}
