/*
 * Shows a bottom sheet listing ticket options and passes the tapped option to the host activity.
 * newInstance stores the options in the arguments as one JSON string, and onCreate decodes them
 * back into ticketOptions. onViewCreated binds them to a vertical RecyclerView, and onAttach binds
 * the host as the listener. When the dialog is shown, setupHeight sizes the sheet to its measured
 * content, capped at the window height.
 */
package belnolor.belnolor.travels;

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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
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
import belnolor.belnolor.travels.adapters.TicketOptionsAdapter;
import belnolor.belnolor.travels.dto.TicketOption_DTO;

public class TicketOptionsBottomSheetDialog extends BottomSheetDialogFragment {
    // Data
    private List<TicketOption_DTO> ticketOptions;
    /**
     * Set in onAttach from the host context; the item click uses it, so it must be bound before
     * any option can be tapped.
     */
    private TicketOptionsListener mCallBack;


    // UI
    private TextView closeTV;
    private RecyclerView optionsRV;
    private ConstraintLayout headerLayout;


    public TicketOptionsBottomSheetDialog() {
    }

    /**
     * The options travel as a JSON array string, so the arguments can be rebuilt when the fragment
     * is recreated. Each DTO's getJSONObject output must be readable by its decode. An empty list
     * gives an empty array, and a null list throws NullPointerException in the loop.
     */
    public static TicketOptionsBottomSheetDialog newInstance(List<TicketOption_DTO> dataset) {

        TicketOptionsBottomSheetDialog fragment = new TicketOptionsBottomSheetDialog();
        Bundle args = new Bundle();
        JSONArray array = new JSONArray();

        for (TicketOption_DTO itemType: dataset) {
            array.put(itemType.getJSONObject());
        }

        args.putString("ticketOptions", array.toString());
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The list is rebuilt on every onCreate. The try wraps the whole loop, so a bad entry ends
        // parsing there and keeps only the options decoded before it.
        ticketOptions = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(getArguments().getString("ticketOptions"));

            for (int x = 0; x < array.length(); x++) {
                // The anonymous subclass below can capture only an effectively final variable, and
                // the loop counter x changes on every pass.
                int finalX = x;
                // Double-brace initialization: an anonymous TicketOption_DTO subclass whose
                // initializer calls decode, so a JSONException from decode reaches the catch
                // below.
                ticketOptions.add(new TicketOption_DTO() {{
                    decode(array.getJSONObject(finalX));
                }});
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ticket_options_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        closeTV = view.findViewById(R.id.closeTV);
        closeTV.setOnClickListener(v -> dismiss());


        optionsRV = view.findViewById(R.id.optionsRV);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(),
                RecyclerView.VERTICAL, false);
        optionsRV.setLayoutManager(layoutManager);


        TicketOptionsAdapter adapter;
        // The adapter reports a position in ticketOptions. That option goes to the host, then the
        // sheet closes.
        adapter = new TicketOptionsAdapter(ticketOptions, id -> {
            mCallBack.onClick(ticketOptions.get(id));
            dismiss();
        });
        optionsRV.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.shape_basic300_divider));
        optionsRV.addItemDecoration(dividerItemDecoration);
        optionsRV.setAdapter(adapter);
        optionsRV.setHasFixedSize(true);

        // Kept only so setupHeight can add the header's height to the content height.
        headerLayout = view.findViewById(R.id.headerLayout);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Sizing waits until the dialog is shown, because the design_bottom_sheet container exists
        // only then. By that time onViewCreated has set optionsRV, closeTV and headerLayout.
        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
            setupHeight(d);
        });
        return dialog;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            //Parent activity will automatically subscribe to callbacks
            mCallBack = (TicketOptionsListener) context;
        } catch (ClassCastException e) {
            //Parent activity does not implement the listener
            throw new ClassCastException(context.toString()
                    + "must implement TicketOptionsListener");
        }
    }

    /**
     * Waits for the list's first layout, adds the list, close button and header heights, and sizes
     * the sheet from that total. Example with a 2000 px window: content 1500 gives height 1500 and
     * peek min(1500, 1000) = 1000; content 2400 gives height 2000 and peek 1000. Both branches
     * leave the sheet collapsed.
     */
    private void setupHeight(BottomSheetDialog bottomSheetDialog) {
        FrameLayout bottomSheet = (FrameLayout) bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
        BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
        ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
        int windowHeight = getWindowHeight();
        optionsRV.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself first, so the heights are measured once;
                        // later relayouts do not resize the sheet.
                        optionsRV.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int contentHeight = optionsRV.getHeight() + closeTV.getHeight() + headerLayout.getHeight();
                        if (layoutParams != null) {
                            if (contentHeight > windowHeight) {
                                layoutParams.height = windowHeight;
                                behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                                behavior.setPeekHeight(windowHeight / 2);
                            } else {
                                layoutParams.height = contentHeight;

                                behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                                behavior.setPeekHeight(Math.min(contentHeight, windowHeight / 2));
                            }
                        }
                    }
                }
        );
        bottomSheet.setLayoutParams(layoutParams);
    }

    /**
     * The context is cast to Activity, so a non-Activity context throws ClassCastException. The
     * result is the default display's full height in pixels, not the space left below any system
     * bars.
     */
    private int getWindowHeight() {
        // Calculate window height for fullscreen use
        DisplayMetrics displayMetrics = new DisplayMetrics();
        (((Activity) getContext())).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    @Override
    public int getTheme() {
        return R.style.BottomSheetDialog8dpRadiusTheme;
    }

    /**
     * The host activity must implement this, or onAttach throws.
     */
    public interface TicketOptionsListener {
        void onClick(TicketOption_DTO option);
    }
}
