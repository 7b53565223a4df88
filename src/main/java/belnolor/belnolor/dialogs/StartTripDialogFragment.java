/*
 * Asks the user about an upcoming trip, lets them pick how many minutes before it a reminder
 * should fire, and schedules that reminder. One view has two modes, a message mode and a picker
 * mode with a horizontal, snapping list of 5 to 60 minutes, and the positive button switches
 * between them. selectedIndex is the shared state: item taps, the layout manager callback and the
 * next/back arrows write it, while button labels and scheduleNotification read it. The trip start
 * time and a remind value travel in the arguments under TIME and REMIND.
 */
package belnolor.belnolor.dialogs;

import android.app.Dialog;
import android.app.PendingIntent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.profile.dtos.TripNotifications_DTO;
import belnolor.belnolor.utils.NotificationsUtils;
import belnolor.belnolor.utils.Slider.SliderLayoutManager;
import belnolor.belnolor.utils.Utils;

public class StartTripDialogFragment extends DefaultDialogFragment {

    private RecyclerView spinnerRV;
    private ImageView dotIV;

    /**
     * -1 means no minute choice yet; any other value is an index into adapterList, not a minute
     * count.
     */
    private int selectedIndex = -1;
    private List<Integer> adapterList;
    /**
     * scheduleNotification treats startTime as milliseconds and initialRemind as seconds.
     */
    private long startTime = -1;
    private long initialRemind = -1;
    private PendingIntent notificationIntent;


    public static StartTripDialogFragment newInstance(Boolean cancelable, String posText, String negText,
                                                   int imageResId, String title, String message, int dialogNum,long time, long remindTime) {
        Bundle bundle = new Bundle();
        StartTripDialogFragment fragment = new StartTripDialogFragment();
        bundle.putString(POSITIVE_EXTRA, posText);
        bundle.putString(NEGATIVE_EXTRA, negText);

        bundle.putInt(IMAGE_RES_ID_EXTRA, imageResId);
        bundle.putString(TITLE_EXTRA, title);
        bundle.putString(MESSAGE_EXTRA, message);
        bundle.putBoolean(CANCELABLE_EXTRA, cancelable);
        bundle.putInt(DIALOG_NUM_EXTRA, dialogNum);
        bundle.putLong("TIME",time);
        bundle.putLong("REMIND",remindTime);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getLong returns 0 for a missing key, not the field initializer -1. Callers must pass -1
        // explicitly to reach the no-reminder path of the negative button.
        startTime = getArguments().getLong("TIME");
        initialRemind = getArguments().getLong("REMIND");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.MyCustomMaterialTheme));

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.fragment_start_trip_dialog, null);
        builder.setView(view);

        ImageView imageIV = view.findViewById(R.id.imageIV);
        TextView titleTV = view.findViewById(R.id.titleTV);
        TextView messageTV = view.findViewById(R.id.messageTV);
        posBtn = view.findViewById(R.id.posBtn);
        negBtn = view.findViewById(R.id.negBtn);
        imageIV.setImageResource(imageResId);
        titleTV.setText(title);
        messageTV.setText(message);
        posBtn.setText(posText);
        negBtn.setText(negText);

        dotIV = view.findViewById(R.id.dotIV);

        // Each of the four views is hidden when its text is empty.
        titleTV.setVisibility(title.equals("") ? View.GONE : View.VISIBLE);
        messageTV.setVisibility(message.equals("") ? View.GONE : View.VISIBLE);
        posBtn.setVisibility(posText.equals("") ? View.GONE : View.VISIBLE);
        negBtn.setVisibility(negText.equals("") ? View.GONE : View.VISIBLE);

        // The positive button toggles modes. From message mode it opens the picker and relabels
        // every view. From picker mode it closes the picker and shows the chosen minutes on the
        // button.
        View.OnClickListener onClickListener = v -> {
            if(v.getId()==posBtn.getId()){
                if(spinnerRV.getVisibility() == View.GONE){
                    negBtn.setText(R.string.cancel);
                    dotIV.setVisibility(View.VISIBLE);
                    spinnerRV.setVisibility(View.VISIBLE);
                    posBtn.setText(R.string.remind);
                    messageTV.setText(R.string.min_before_leave);
                    titleTV.setText(R.string.remind_me);
                    // The scroll is posted so it runs after the newly visible list is laid out.
                    // With nothing chosen it goes to position 1, the 10-minute entry.
                    spinnerRV.post(() -> spinnerRV.smoothScrollToPosition(selectedIndex==-1? 1 : selectedIndex));
                }
                else{
                    negBtn.setText(negText);
                    dotIV.setVisibility(View.GONE);
                    spinnerRV.setVisibility(View.GONE);
                    // For example, selectedIndex 2 gives adapterList value 15, which is formatted
                    // into remind_min_before.
                    posBtn.setText(String.format(getString(R.string.remind_min_before),adapterList.get(selectedIndex)));
                    messageTV.setText(message);
                    titleTV.setText(title);

                }
            }
            else if(v.getId()==negBtn.getId()){
                // In message mode this button ends the dialog. With no picked index and
                // initialRemind -1 it reports onPositiveClick; otherwise it schedules the reminder
                // and reports onNegativeClick. fragmentListener is told when set, and mCallback
                // otherwise. In picker mode the button only cancels the picker, restores the
                // original texts and clears selectedIndex.
                if(spinnerRV.getVisibility() == View.GONE) {
                    if (selectedIndex == -1 && initialRemind ==-1) {
                        if (fragmentListener != null) {
                            fragmentListener.onPositiveClick(dialogNum);
                        } else
                            mCallback.onPositiveClick(dialogNum);
                    } else {
                        scheduleNotification();
                        if (fragmentListener != null)
                            fragmentListener.onNegativeClick(dialogNum);
                        else
                            mCallback.onNegativeClick(dialogNum);
                    }
                    dismiss();
                }
                else {
                    dotIV.setVisibility(View.GONE);
                    spinnerRV.setVisibility(View.GONE);
                    posBtn.setText(posText);
                    negBtn.setText(negText);
                    messageTV.setText(message);
                    titleTV.setText(title);
                    selectedIndex=-1;
                }
            }
        };

        posBtn.setOnClickListener(onClickListener);
        negBtn.setOnClickListener(onClickListener);

        spinnerRV = view.findViewById(R.id.spinnerRV);

        // The minute choices run in steps of 5, so index i holds (i+1)*5.
        adapterList = Arrays.asList(5,10,15,20,25,30,35,40,45,50,55,60);

        // Tapping an item scrolls to it and selects it at once.
        ReminderAdapter adapter = new ReminderAdapter(adapterList, (itemView, position) -> {
            spinnerRV.smoothScrollToPosition(position);
            selectedIndex = position;
        });

        // The side padding is half the screen width minus 40dp. For example, if
        // convertDpToPixel(40) gives 120 on a 1080px-wide screen, the padding is 540 - 120 =
        // 420px.
        int padding = Utils.getScreenWidth(getContext())/2 - (int)Utils.convertDpToPixel(40);

        spinnerRV.setPadding(padding, 0, padding, 0);
        SliderLayoutManager sliderLayoutManager = new SliderLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        // The layout manager's callback overwrites selectedIndex with the position it reports, so
        // scrolling changes the selection as well as tapping does.
        sliderLayoutManager.setCallBack(position -> selectedIndex = position);
        sliderLayoutManager.onAttachedToWindow(spinnerRV);



        spinnerRV.setLayoutManager(sliderLayoutManager);
        spinnerRV.setAdapter(adapter);

        // LinearSnapHelper makes scrolling settle with the item closest to the center aligned to
        // it.
        LinearSnapHelper snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView(spinnerRV);

        LinearLayout nextLayout = view.findViewById(R.id.nextLayout);
        LinearLayout backLayout = view.findViewById(R.id.backLayout);

        // Next adds one and back subtracts one, clamped to 0..11. For example, back from -1 gives
        // -2, which clamps to 0, and next from 11 stays at 11.
        View.OnClickListener onNextBackListener = v -> {
            selectedIndex = (v.getId() == nextLayout.getId() ? selectedIndex+1: selectedIndex-1);
            if(selectedIndex >= adapterList.size())
                selectedIndex  = adapterList.size()-1;
            else if(selectedIndex<0){
                selectedIndex = 0;
            }
            spinnerRV.smoothScrollToPosition(selectedIndex);
        };

        nextLayout.setOnClickListener(onNextBackListener);
        backLayout.setOnClickListener(onNextBackListener);
        // Create the AlertDialog object and return it
        AlertDialog realDialog = builder.create();

        // The cancelable flag is applied only to taps outside the dialog.
        realDialog.setCanceledOnTouchOutside(cancelable);

        return realDialog;
    }

    /**
     * Schedules one TRIP_REMINDER and saves it with the trip's notifications. The lead time comes
     * from the picked minutes, or else from initialRemind in seconds. For example, index 2 (15
     * min) gives startTime - 900000, and initialRemind 600 gives startTime - 600000. The largest
     * choice, 60 × 60000 = 3600000, still fits int arithmetic. The id is startTime in seconds plus
     * the type's ordinal, so a given trip and type always get the same id.
     */
    private void scheduleNotification(){
        // When the fragment has no context, nothing is scheduled or saved.
        if(getContext()!=null) {
            long timeLeft = startTime - (selectedIndex != -1 ? adapterList.get(selectedIndex) * 60000 : initialRemind * 1000);
            NotificationsUtils.scheduleNotification(getContext(), startTime, timeLeft, (int)(startTime/1000)+NotificationsUtils.NotificationType.TRIP_REMINDER.ordinal() , NotificationsUtils.NotificationType.TRIP_REMINDER);
            NotificationsUtils.saveTripNotifications(new TripNotifications_DTO(startTime,Arrays.asList(timeLeft), NotificationsUtils.NotificationType.TRIP_REMINDER),getContext());

        }
    }


}
