/*
 * Shows a bottom sheet that lists support phone numbers; tapping a row passes that number to the
 * host activity and closes the sheet. newInstance turns the phones into one JSON string in the
 * arguments, onCreate parses them back into phonesList, and onCreateView binds that list to a
 * RecyclerView under a header. When the dialog is shown, setupHeight waits for the list's first
 * layout and sizes the sheet to the header plus the list, capped at the screen height. The host
 * activity must implement PhoneSupportListener, because onAttach casts the context to it and
 * throws otherwise.
 */
package belnolor.belnolor.home.trip;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import belnolor.belnolor.R;
import belnolor.belnolor.home.trip.adapters.PhoneSupportAdapter;
import belnolor.belnolor.routes.dto.Agency_DTO;
import belnolor.belnolor.utils.DividerItemDecorationWithoutLastItem;

public class PhoneSupportBottomSheetDialog extends BottomSheetDialogFragment {

    private RecyclerView phoneSupportRV;

    private ConstraintLayout headerLayout;

    private PhoneSupportListener mCallBack;

    public interface PhoneSupportListener {
        void makeCall(String number);
    }

    public PhoneSupportBottomSheetDialog(){}
    /**
     * Starts empty so the adapter always gets a list; onCreate replaces it with the parsed phones
     * when arguments exist.
     */
    private List<Agency_DTO.Phone_DTO> phonesList=new ArrayList<>();

    /**
     * Stores each phone's getJSONObject output in one JSON array string under "phonesList", the
     * key onCreate reads; an empty list gives an empty array and an empty sheet.
     */
    public static PhoneSupportBottomSheetDialog newInstance(List<Agency_DTO.Phone_DTO> legMode) {
        PhoneSupportBottomSheetDialog phoneSupportBottomSheetDialog=new PhoneSupportBottomSheetDialog();
        Bundle args=new Bundle();

        JSONArray jsonArray=new JSONArray();
        for (Agency_DTO.Phone_DTO phone:legMode) {
            jsonArray.put(phone.getJSONObject());
        }

        args.putString("phonesList",jsonArray.toString());
        phoneSupportBottomSheetDialog.setArguments(args);
        return phoneSupportBottomSheetDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            try {
                // A malformed array or element is only logged by the catch below, and phones added
                // before the failing element stay in phonesList.
                final JSONArray array=new JSONArray(getArguments().getString("phonesList"));
                phonesList=new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    final int index = i;
                    // An anonymous Phone_DTO subclass fills itself in its instance initializer;
                    // index is a final copy of i because the initializer can only capture
                    // effectively final locals.
                    phonesList.add(new Agency_DTO.Phone_DTO(){{
                        fromBelnolorPlatform(array.getJSONObject(index));
                    }});
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phone_support_bottom_sheet_dialog, container, false);

        headerLayout = v.findViewById(R.id.headerLayout);
        phoneSupportRV =v.findViewById(R.id.phoneSupportRV);

        //Instantiate the new layout manager
        final LinearLayoutManager layout = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        //Set the correctly configured linearLayoutmanager
        phoneSupportRV.setLayoutManager(layout);
        phoneSupportRV.setHasFixedSize(true);

        // The adapter reports the tapped position; the number at that position goes to the host,
        // then the sheet is dismissed.
        PhoneSupportAdapter adapter=new PhoneSupportAdapter(phonesList, position -> {
            mCallBack.makeCall(phonesList.get(position).getNumber());
            dismiss();
        });

        phoneSupportRV.setAdapter(adapter);
        phoneSupportRV.setItemAnimator(new DefaultItemAnimator());

        DividerItemDecorationWithoutLastItem itemDecor = new DividerItemDecorationWithoutLastItem(ContextCompat.getDrawable(getContext(), R.drawable.shape_basic300_divider));
        phoneSupportRV.addItemDecoration(itemDecor);

        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Sizing waits for the show listener, when the fragment's view is already inside the
        // dialog and the design_bottom_sheet container can be found.
        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
            setupHeight(d);

        });
        return dialog;
    }


    /**
     * Example on a 2000 px screen: a header of 200 plus a list of 600 gives 800, so the height is
     * 800 and the peek is min(800, 1000) = 800, fully open; a header of 200 plus a list of 2500
     * gives 2700, above 2000, so the height is 2000 and the peek is 1000.
     */
    private void setupHeight(BottomSheetDialog d) {
        int screenHeight = getWindowHeight();
        FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
        BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
        final ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();

        // The list's height is only known after layout, so this waits for the next global layout
        // and removes itself first so the sizing runs once.
        phoneSupportRV.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                phoneSupportRV.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int  totalHeight = phoneSupportRV.getHeight()+headerLayout.getHeight();

                if (layoutParams != null) {
                    if (totalHeight > screenHeight) {
                        layoutParams.height = screenHeight;
                        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        behavior.setPeekHeight(screenHeight/2);
                    } else {
                        layoutParams.height = totalHeight;
                        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        behavior.setPeekHeight(Math.min(totalHeight,screenHeight/2));
                    }
                }
            }
        });
        bottomSheet.setLayoutParams(layoutParams);
    }

    /**
     * Returns the default display's height in pixels; the cast needs the fragment's context to be
     * an Activity.
     */
    private int getWindowHeight() {
        // Screen height in pixels
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mCallBack = (PhoneSupportListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + "must implement PhoneSupportListener");
        }
    }

    @Override
    public int getTheme() {
        return R.style.BottomSheetDialogBasic10016dpRadiusTheme;
    }
}
