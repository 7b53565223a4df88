/*
 * Shows the details of the luggage options that carry additional information for one passenger on
 * one leg, then scrolls to the option the caller picked. The passenger index, leg index, direction
 * and option index come from intent extras. The option list is read from the shared
 * BookingViewModel, filtered to options with additional info, and converted into ExtraLuggage_DTO
 * rows for the adapter. The close or up button finishes the activity.
 */
package belnolor.belnolor.home.trip.buyLongRoute;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.home.trip.buyLongRoute.adapters.ExtraLuggageAdapter;
import belnolor.belnolor.home.trip.buyLongRoute.dtos.ExtraLuggage_DTO;
import belnolor.belnolor.home.trip.buyLongRoute.dtos.PassengerLegDetails_DTO;
import belnolor.belnolor.routes.dto.Extra_DTO;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.UiUtils;

public class ExtraLuggageInformationActivity extends PickActivity {

    /**
     * The list object held in the booking model for this passenger and leg; it is read here and
     * never modified.
     */
    private List<Extra_DTO.Item> savedLuggageOptions;

    private int passenger;

    private int legIndex;


    private boolean isReturn;

    /**
     * Extra keys the launcher must use; they are public static but not final, so any code can
     * reassign them.
     */
    public static String PASSENGER_INDEX = "passengerIndex";

    public static String LEG_INDEX = "legIndex";

    public static String IS_RETURN_KEY = "isReturn";

    public static String LUGGAGE_OPTION_INDEX = "luggageOptionIndex";

    /**
     * An index into the unfiltered savedLuggageOptions, not into the displayed rows. It defaults
     * to 0.
     */
    private int luggageOptionIndex;

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_extra_luggage_info);
        View view = findViewById(R.id.rootLayout);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, view);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_dark_eva);
        }
        // getExtras must not be null here. Missing int extras read as 0 and a missing boolean as
        // false, so an incomplete intent silently shows the first passenger's first leg on the
        // outbound trip.
        passenger = getIntent().getExtras().getInt(PASSENGER_INDEX);
        legIndex = getIntent().getExtras().getInt(LEG_INDEX);
        isReturn = getIntent().getExtras().getBoolean(IS_RETURN_KEY);
        luggageOptionIndex = getIntent().getExtras().getInt(LUGGAGE_OPTION_INDEX, 0);
        // The factory is given the process-wide instance from getInstance. The passenger lists
        // read below must already be filled, or the get calls throw.
        SingletonBookingViewModelFactory viewModelFactory = new SingletonBookingViewModelFactory(BookingViewModel.getInstance());
        BookingViewModel bookingViewModel = new ViewModelProvider(ExtraLuggageInformationActivity.this, viewModelFactory).get(BookingViewModel.class);

        // The return list is used when isReturn is set, otherwise the outbound list.
        var passengersDetailsList = isReturn ? bookingViewModel.getReturnPassengerDetailsList() : bookingViewModel.getGoPassengerDetailsList();
        PassengerLegDetails_DTO currPassengerDetails = passengersDetailsList.get(passenger);
        savedLuggageOptions = currPassengerDetails.getLegsLuggageOptionsList().get(legIndex);

        RecyclerView luggageRV = findViewById(R.id.luggageRV);
        luggageRV.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.VERTICAL, false));
        luggageRV.addItemDecoration(new ListPaddingDecoration(this));

        luggageRV.setHasFixedSize(true);
        List<ExtraLuggage_DTO> extraLuggageDTOList = new ArrayList<>();
        int indexToScroll  = 0;
        // Row positions shift because options without additional info are skipped. Example:
        // options [A no info, B info, C info] with luggageOptionIndex 2 show rows [B, C], so
        // indexToScroll becomes 1. If the chosen option has no info, it stays 0.
        for(int i = 0; i< savedLuggageOptions.size(); i++) {
            Extra_DTO.Item currLuggageOption = savedLuggageOptions.get(i);
            if (currLuggageOption.hasAdditionalInfo()) {
                if (i == luggageOptionIndex) {
                    indexToScroll = extraLuggageDTOList.size();
                }
                extraLuggageDTOList.add(
                        new ExtraLuggage_DTO(
                                currLuggageOption.getName(),
                                currLuggageOption.getRuleString(this),
                                currLuggageOption.getDescription(),
                                currLuggageOption.getValue(),
                                currLuggageOption.getId())
                );
            }
        }

        ExtraLuggageAdapter adapter = new ExtraLuggageAdapter(extraLuggageDTOList);
        luggageRV.setAdapter(adapter);


        // An effectively final copy is needed so the anonymous listener can capture the value.
        int finalIndexToScroll = indexToScroll;
        // The scroll waits for the first layout pass so the layout manager has measured its rows.
        luggageRV.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so the scroll happens once and later layouts
                // do not yank the list back.
                luggageRV.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                ((LinearLayoutManager)luggageRV.getLayoutManager()).scrollToPositionWithOffset(finalIndexToScroll, 0);
            }
        });

    }




    /**
     * The home item is the up or close icon set in onCreate; it simply finishes, without any
     * result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle arrow click here
        if (item.getItemId() == android.R.id.home) {
            finish(); // close this activity and return to preview activity (if there is any)
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds bottom space below the last row only, so the final item does not sit flush with the
     * list's bottom edge.
     */
    private static class ListPaddingDecoration extends RecyclerView.ItemDecoration {

        private final int mPadding;

        /**
         * Converted using the display density; for example, at density 2.0 this becomes 48 px.
         */
        private static final int PADDING_IN_DIPS = 24;
        public ListPaddingDecoration(Context context) {
            // Padding in pixels, equivalent to PADDING_IN_DIPS dp.
            mPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PADDING_IN_DIPS, context.getResources().getDisplayMetrics());
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

            int childPosition =  parent.getChildAdapterPosition(view);

            // Views being removed or not yet bound report NO_POSITION and get no offset.
            if (childPosition == RecyclerView.NO_POSITION) {
                return;
            }

            RecyclerView.Adapter adapter = parent.getAdapter();
            if (adapter != null && childPosition == adapter.getItemCount() - 1) {
                // Set bottom margin only for the last item to have a margin treatment
                outRect.bottom = mPadding;
            }
        }
    }

}
