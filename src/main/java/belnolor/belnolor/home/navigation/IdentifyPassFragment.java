/*
 * Shows a form for entering an identification number for a travel card, with a clear icon and a
 * validate button that is enabled only while the field has text. An optional card in the arguments
 * supplies the id and URL that go with the number. Pressing the button shows a loading layout,
 * clears the button label, hides the keyboard and passes the number, card id and URL to the host
 * activity's listener. onResume restores the label and hides the loading layout, so coming back to
 * this screen resets it.
 */
package belnolor.belnolor.home.navigation;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import belnolor.belnolor.R;
import belnolor.belnolor.compoundViews.FormItem;
import belnolor.belnolor.compoundViews.SolidButton;
import belnolor.belnolor.travelCards.dal.dto.TravelCard_DTO;
import belnolor.belnolor.utils.Utils;

public class IdentifyPassFragment extends Fragment {

    // CONST
    public static final String AVAILABLE_CARD = "availableCard";

    private IdentifyPassListener mCallBack;
    private EditText idET;
    private SolidButton addBtn;
    private ImageView deleteIdIV;
    private FormItem containerId;
    private LinearLayout loadingLayout;
    private Toolbar toolbar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.identify_pass_fragment, container, false);

        //Toolbars
        toolbar = (Toolbar)view.findViewById(R.id.toolbar);
        Drawable backDrawable = getResources().getDrawable(R.mipmap.arrow_back_purple_eva);
        toolbar.setNavigationIcon(backDrawable);
        toolbar.setNavigationOnClickListener(v -> getParentFragmentManager().popBackStackImmediate());

        // Init Elements
        containerId = (FormItem) view.findViewById(R.id.containerId);
        // The form item builds its input field and returns the EditText that the rest of this
        // method uses.
        idET = containerId.setLabel(R.string.enter_travel_card_no,-1,-1,R.string.enter_personal_id_no,-1);
        deleteIdIV = containerId.getRightIcon();
        containerId.setAsterisk();
        addBtn = (SolidButton) view.findViewById(R.id.addBtn);
        addBtn.setButton(R.string.validate_info, SolidButton.TextSize.LARGE);
        // The button starts disabled because the field starts empty, and the watcher below enables
        // it.
        addBtn.setEnable(false);
        loadingLayout = (LinearLayout)view.findViewById(R.id.loadingLayout);

        TravelCard_DTO.Card_DTO availableCard = null;
        if (getArguments() != null && getArguments().containsKey(AVAILABLE_CARD)) {
            availableCard =  getArguments().getParcelable(AVAILABLE_CARD);
        }

        // Listener on IdET
        idET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear icon is shown on any text change, including the change that empties
                // the field.
                deleteIdIV.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The button state follows the field after every edit. Example: typing one
                // character enables it, and pressing the clear icon empties the field and disables
                // it again.
                if (idET.length() == 0) {
                    addBtn.setEnable(false);
                } else {
                    addBtn.setEnable(true);
                }
            }
        });

        deleteIdIV.setOnClickListener(v -> {
            idET.setText("");
        });
        // Copied into an effectively final local so the click lambda can capture it, because
        // availableCard is reassigned above.
        TravelCard_DTO.Card_DTO finalAvailableCard = availableCard;
        addBtn.setOnClickListener(view1 -> {
            loadingLayout.setVisibility(View.VISIBLE);
            // The label is cleared while loading is shown. onResume puts the label back.
            addBtn.setText("");
            Utils.hideKeyboard(view1, getContext());
            // Without a card the host receives -1 as the id and null as the URL. Otherwise it
            // receives the card's id and URL.
            mCallBack.btnClickIdentifyPass(idET.getText().toString(), finalAvailableCard != null ? finalAvailableCard.getId(): -1,finalAvailableCard != null ? finalAvailableCard.getUrl(): null);
        });

        return view;
    }

    @Override
    public void onResume() {
        // Resets the loading state left by a previous press, so the form is usable again on
        // return.
        addBtn.setText(getString(R.string.validate_info));
        loadingLayout.setVisibility(View.GONE);
        super.onResume();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This makes sure that the container activity has implemented
        // the callback interface.
        try {
            // The host activity must implement IdentifyPassListener. Otherwise the
            // ClassCastException is rethrown with a message naming the context.
            mCallBack = (IdentifyPassListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement MainListener");
        }
    }

    // MAIN HOLDER INTERFACE
    public interface IdentifyPassListener {
        /**
         * Receives the typed number, the card id or -1, and the card URL or null.
         */
        void btnClickIdentifyPass(String idNumber, int scannablePassId, String alternativeCardUrl);
    }
}
