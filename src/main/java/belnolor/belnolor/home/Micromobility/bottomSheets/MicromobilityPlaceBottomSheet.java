/*
 * Shows one micromobility place in a bottom sheet in one of two modes: browsing a nearby place's
 * vehicles through setLayout, fed from MicromobilityViewModel, or picking a dock to end a ride
 * through setLayoutReturn, fed from EndRideInfo_DTO.Location. Both modes follow the same order:
 * setLoading hides the content behind a running shimmer, then a setLayout variant fills the texts,
 * builds the RecyclerView with a MicromobilityAdapter, stops the shimmer and reveals the scroll
 * view. User actions leave through BikesPlaceListener, which is the hosting Context cast in
 * onAttach. In end-ride mode, radioButtonSaved and positionSaved hold the single dock choice that
 * the open-dock button reports, and views bound in onCreateView must exist before any public
 * setter runs.
 */
package belnolor.belnolor.home.Micromobility.bottomSheets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;

import java.util.ArrayList;

import belnolor.belnolor.R;
import belnolor.belnolor.compoundViews.SolidButton;
import belnolor.belnolor.home.Micromobility.MicromobilityViewModel;
import belnolor.belnolor.home.Micromobility.adapters.MicromobilityAdapter;
import belnolor.belnolor.home.Micromobility.dtos.EndRideInfo_DTO;
import belnolor.belnolor.home.Micromobility.dtos.MicromobilityItem;
import belnolor.belnolor.home.Micromobility.dtos.Micromobility_DTO;
import belnolor.belnolor.home.Micromobility.dtos.ReportProblem_DTO;
import belnolor.belnolor.home.promotion.controllers.ClickListener;
import belnolor.belnolor.utils.DividerItemDecorator;
import belnolor.belnolor.utils.Utils;

public class MicromobilityPlaceBottomSheet extends Fragment {
    /**
     * Assigned in onAttach; every click path calls it without a null check, so clicks before
     * attach would fail.
     */
    private BikesPlaceListener mCallBack;
    /**
     * Radio button currently checked in the end-ride list; null until the first pick, then used to
     * uncheck the previous choice so only one stays checked.
     */
    private RadioButton radioButtonSaved = null;
    /**
     * Adapter position of the chosen dock, -1 until a dock is picked; read at click time and
     * passed to endRide.
     */
    private int positionSaved = -1;

    private TextView titleTV, bodyTV, infoTV, info2TV, bikesTV, docksTV;
    private RecyclerView micromobilityRV;
    private CardView microRV;
    private SolidButton positiveTV;
    private ImageView reportIV;
    private ConstraintLayout optionsLayout, availableDocksCL;
    private NestedScrollView scrollView;
    private ShimmerFrameLayout mShimmerViewContainer;
    private View line;
    /**
     * elapsedRealtime of the last accepted open-dock tap, used for the 1000 ms debounce.
     */
    private long mLastClickTime = 0;
    /**
     * Makes onStart add its layout listener only once per fragment instance, even if the fragment
     * is started again.
     */
    private boolean started = false;

    public MicromobilityPlaceBottomSheet() {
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
        View view = inflater.inflate(R.layout.layout_micromobility_bottom_sheet, container, false);

        titleTV = view.findViewById(R.id.titleTV);
        bodyTV = view.findViewById(R.id.bodyTV);
        optionsLayout = view.findViewById(R.id.optionsLayout);
        micromobilityRV = view.findViewById(R.id.micromobilityRV);
        reportIV = view.findViewById(R.id.reportIV);
        positiveTV = view.findViewById(R.id.positiveTV);
        positiveTV.setButton(R.string.open_dock, SolidButton.TextSize.LARGE);
        // The open-dock button stays disabled until a dock radio is picked in setAdapterEndRide.
        positiveTV.setEnable(false);
        scrollView = view.findViewById(R.id.scrollView);
        mShimmerViewContainer = view.findViewById(R.id.shimmer_view_container);
        infoTV = view.findViewById(R.id.infoTV);
        info2TV = view.findViewById(R.id.info2TV);
        bikesTV = view.findViewById(R.id.bikesTV);
        microRV = view.findViewById(R.id.microRV);
        line = view.findViewById(R.id.line);

        docksTV = view.findViewById(R.id.docksTV);
        availableDocksCL = view.findViewById(R.id.availableDocksCL);

        // An empty listener makes the root clickable, so taps on the sheet are consumed here
        // instead of reaching views underneath.
        view.setOnClickListener(v -> {
        });

        return view;
    }

    /**
     * Swaps the content for the shimmer placeholder; setLayout and setLayoutReturn undo each of
     * these steps at their end.
     */
    public void setLoading() {
        micromobilityRV.setVisibility(View.GONE);
        reportIV.setVisibility(View.GONE);
        scrollView.setVisibility(View.INVISIBLE);
        mShimmerViewContainer.setVisibility(View.VISIBLE);
        mShimmerViewContainer.startShimmerAnimation();
    }

    public void disableButton() {
        // Does nothing before onCreateView has bound the button or while it is not visible.
        if (positiveTV != null && positiveTV.getVisibility() == View.VISIBLE) {
            positiveTV.setEnable(false);
        }
    }

    /**
     * End-ride mode: getDocks() must be non-null; an empty list shows the no-options text, hides
     * microRV, and setAdapterEndRide then sets no adapter.
     */
    public void setLayoutReturn(EndRideInfo_DTO.Location location, ReportProblem_DTO reportProblem_dto) {
        if (location.getName() != null)
            titleTV.setText(String.valueOf(location.getName()));

        line.setVisibility(View.GONE);
        info2TV.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps infoTV's space in the layout while info2TV shows the
        // message.
        infoTV.setVisibility(View.INVISIBLE);

        if(location.getDocks().size()==0){
            microRV.setVisibility(View.GONE);
            info2TV.setText(R.string.no_options_available);
        } else {
            info2TV.setText(R.string.showing_available_bikes);
            microRV.setVisibility(View.VISIBLE);
        }

        availableDocksCL.setVisibility(View.GONE);

        // The report tap forwards the DTO given by the caller unchanged.
        reportIV.setOnClickListener(v -> mCallBack.reportProblemBottomSheet(reportProblem_dto));

        optionsLayout.setVisibility(View.VISIBLE);
        // The cast needs reportIV to sit directly in a ConstraintLayout; this mode gives it a 130
        // dp bottom margin, and setLayout does not reset it.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) reportIV.getLayoutParams();
        layoutParams.setMargins(0, 0, 0, (int) Utils.convertDpToPixel(130));
        reportIV.setLayoutParams(layoutParams);

        LinearLayoutManager linearManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        micromobilityRV.setLayoutManager(linearManager);
        micromobilityRV.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                getContext(),
                DividerItemDecoration.VERTICAL
        );
        Drawable dividerDrawable = getResources().getDrawable(R.drawable.shape_scheduled_divider_small);
        dividerItemDecoration.setDrawable(dividerDrawable);
        micromobilityRV.addItemDecoration(dividerItemDecoration);

        LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(getContext(), R.anim.layout_animation_fall_down);
        micromobilityRV.setLayoutAnimation(controller);
        setAdapterEndRide(location.getDocks(), location);

        mShimmerViewContainer.stopShimmerAnimation();
        mShimmerViewContainer.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
        micromobilityRV.setVisibility(View.VISIBLE);
        reportIV.setVisibility(View.VISIBLE);
    }

    /**
     * Browse mode: both view model getters and the item's option list must be non-null.
     */
    public void setLayout(MicromobilityViewModel micromobilityViewModel) {
        Micromobility_DTO micromobility_dto = micromobilityViewModel.getNearbyMicromobility();
        MicromobilityItem micromobilityItem = micromobilityViewModel.getMicromobilityItem();

        line.setVisibility(View.VISIBLE);

        if (micromobilityItem.getName() != null)
            titleTV.setText(String.valueOf(micromobilityItem.getName()));

        // Only GROUP items change infoTV's text; other types keep the text from the layout.
        if (micromobilityItem.getType() != null && micromobilityItem.getType().equals(MicromobilityItem.Type.GROUP))
            infoTV.setText(R.string.showing_available_bikes);

        // Builds the report DTO at tap time from the first option's operator id; with no options
        // the tap does nothing.
        reportIV.setOnClickListener(v -> {
            if (micromobilityItem.getOptions().size() > 0) {
                ReportProblem_DTO reportProblem_dto = new ReportProblem_DTO("", "", micromobility_dto.getId(),
                        micromobilityItem.getOptions().get(0).getOperator().getId());
                reportProblem_dto.setLocationName(micromobilityItem.getName());
                mCallBack.reportProblemBottomSheet(reportProblem_dto);
            }
        });

        // Numbers options from 1 in list order, so three options get 1, 2 and 3; this mutates the
        // items held by the view model.
        int i = 1;
        for (MicromobilityItem.Options option : micromobilityItem.getOptions()) {
            option.setDocaNumber(i);
            i++;
        }


        // The free-dock row is hidden when the nearby DTO reports -1, although docksTV below shows
        // the item's own count; nothing here makes the row visible again.
        if (micromobility_dto.getNumberOfFreeDocks() == -1)
            availableDocksCL.setVisibility(View.GONE);

        docksTV.setText(String.valueOf(micromobilityItem.getNumberOfFreeDocks()));

        if (micromobilityItem.getOptions().size() == 0) {
            infoTV.setVisibility(View.GONE);
            microRV.setVisibility(View.GONE);
        } else {
            infoTV.setVisibility(View.VISIBLE);
            microRV.setVisibility(View.VISIBLE);
        }

        // The bikes count is the number of options, not a value from the DTO.
        bikesTV.setText(String.valueOf(micromobilityItem.getOptions().size()));

        LinearLayoutManager linearManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        micromobilityRV.setLayoutManager(linearManager);
        micromobilityRV.setItemAnimator(new DefaultItemAnimator());

        // Uses the project's DividerItemDecorator with the drawable from ContextCompat, whereas
        // end-ride mode uses the library DividerItemDecoration.
        DividerItemDecorator dividerItemDecoration = new DividerItemDecorator(
                ContextCompat.getDrawable(
                        getContext(),
                        R.drawable.shape_scheduled_divider_small
                )
        );
        micromobilityRV.addItemDecoration(dividerItemDecoration);

        LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(getContext(), R.anim.layout_animation_fall_down);
        micromobilityRV.setLayoutAnimation(controller);
        setAdapter(micromobilityItem.getOptions(), micromobilityItem.getName());

        // Reveal sequence mirroring setLoading, run after the adapter is set so the fall-down
        // layout animation plays on the filled list.
        mShimmerViewContainer.stopShimmerAnimation();
        mShimmerViewContainer.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
        micromobilityRV.setVisibility(View.VISIBLE);
        reportIV.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        // Stops the shimmer when the fragment leaves the foreground so it does not keep animating
        // off screen.
        mShimmerViewContainer.stopShimmerAnimation();
        super.onPause();
    }

    /**
     * An empty list sets no adapter, so any adapter from an earlier call stays attached.
     */
    private void setAdapter(final ArrayList<MicromobilityItem.Options> itemsList, String name) {
        if (itemsList.size() > 0) {
            MicromobilityAdapter myArrayAdapter = new MicromobilityAdapter(itemsList, new ClickListener() {
                @Override
                public void onPositionClicked(int position) {
                    // Stamps the place name on the option before handing it to the listener, so
                    // the receiver knows which place it came from.
                    itemsList.get(position).setLocationName(name);
                    mCallBack.clickedChosenMicromobility(itemsList.get(position));
                }

                @Override
                public void onPositionClicked(int position, RadioButton radioButton) {
                }

                @Override
                public void onPositionClicked(int position, CheckBox checkBox) {
                }
            });
            micromobilityRV.setAdapter(myArrayAdapter);
        }
    }

    /**
     * Only the radio-button callback is used here; plain-position and checkbox clicks are ignored.
     */
    private void setAdapterEndRide(final ArrayList<EndRideInfo_DTO.Location.Docks> list, EndRideInfo_DTO.Location location) {
        if (list.size() > 0) {
            MicromobilityAdapter myArrayAdapter = new MicromobilityAdapter(list, location, new ClickListener() {
                @Override
                public void onPositionClicked(int position) {
                }

                @Override
                public void onPositionClicked(int position, RadioButton radioButton) {
                    // On the first pick the open-dock listener is installed once; it reads
                    // positionSaved when tapped, so later picks change the reported dock without
                    // reinstalling it.
                    if (radioButtonSaved == null) {
                        radioButtonSaved = radioButton;
                        radioButtonSaved.setChecked(true);

                        positiveTV.setOnClickListener(v -> {
                            // Debounce: with an accepted tap at 5000 ms, a tap at 5600 is ignored
                            // (600 < 1000) and one at 6000 is accepted (1000 is not < 1000).
                            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                                return;
                            }
                            mLastClickTime = SystemClock.elapsedRealtime();

                            mCallBack.endRide(positionSaved);
                        });
                    } else {
                        // Unchecks the previous button before checking the new one; tapping the
                        // same row again unchecks it and then checks it again.
                        radioButtonSaved.setChecked(false);
                        radioButtonSaved = radioButton;
                        radioButtonSaved.setChecked(true);

                    }
                    // Runs for both branches, so the button is enabled and the position updated on
                    // every pick.
                    positionSaved = position;
                    positiveTV.setEnable(true);
                }

                @Override
                public void onPositionClicked(int position, CheckBox checkBox) {
                }
            });
            micromobilityRV.setAdapter(myArrayAdapter);
        }
    }

    public ConstraintLayout getOptionsLayout() {
        return optionsLayout;
    }

    /**
     * Sheet height is 44 dp plus the measured title, body and options heights plus 16 dp; the
     * measured heights are 0 until a layout pass has run.
     */
    public int getTotalHeightPx() {
        return (int) Utils.convertDpToPixel(44)
                + titleTV.getMeasuredHeight()
                + bodyTV.getMeasuredHeight()
                + optionsLayout.getMeasuredHeight()
                + (int) Utils.convertDpToPixel(16);
    }

    public void setOptionsElevation() {
        // Gives optionsLayout a 4 dp shadow, converted to pixels.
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
            // A host that does not implement the interface fails at attach time, with the cast
            // error rethrown under a custom message.
            mCallBack = (BikesPlaceListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement MicroPlaceListener");
        }
    }

    /**
     * Callbacks the hosting Context must implement; endRide receives positionSaved, the adapter
     * position of the chosen dock.
     */
    public interface BikesPlaceListener {
        void reportProblemBottomSheet(ReportProblem_DTO reportProblem_dto);

        void clickedChosenMicromobility(MicromobilityItem.Options option);

        void endRide(int current);

    }
}
