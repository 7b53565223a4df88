/*
 * Loads one stored favorite from Firestore using the document id in the arguments, and lets the
 * user rename it, choose a new place for it, or delete it. The loaded favorite is kept in a field.
 * The form is filled from it, and all later edits are written into that same object. Edits and
 * deletions reach the host through FavoriteListener.onEditFavorite, together with the list
 * position from the arguments and ACTION_EDITED or ACTION_DELETED, and each is followed by
 * onDismiss. Choosing a place starts SearchActivity for a result, and onActivityResult copies the
 * chosen place into the favorite. When the view is created, a background connection check starts
 * and hides the layout when the device is offline.
 */
package belnolor.belnolor.home.favorites;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;

import belnolor.belnolor.R;
import belnolor.belnolor.dto.CheckConnection_DTO;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.home.search.SearchActivity;
import belnolor.belnolor.home.search.SearchInMapFragment;
import belnolor.belnolor.trip.Place_DTO;
import belnolor.belnolor.utils.CheckConnection;
import belnolor.belnolor.utils.Utils;

public class EditFavoriteFragment extends Fragment implements TextView.OnEditorActionListener {

    public static String EXTRA_EDIT_ACTION = "editAction";
    /**
     * Codes passed as the third argument of onEditFavorite: 1 means the favorite was edited and 2
     * means it was deleted.
     */
    public static int ACTION_EDITED = 1;
    public static int ACTION_DELETED = 2;
    private Toolbar toolbar;
    private EditText nameET,favoriteET;
    private TextView saveTV,locationTV;
    private ImageView deleteNameIV;
    private ConstraintLayout containerNameTV, deleteLayout,closeLayout,locationLayout;
    private Favorite_DTO favorite;
    private RecyclerView suggestionsRV;
    private LinearLayout linearLayout, linear_sugestionsTV;
    private String docId;
    private TextInputLayout NameLayout;
    private boolean isConnected = true;
    private FavoriteListener mCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View rootView = inflater.inflate(R.layout.fragment_edit_favorite, container, false);

        if (Build.VERSION.SDK_INT < 23) {
            getActivity().getWindow().setStatusBarColor(ContextCompat.getColor(getContext(),R.color.greyColor));
        } else if (Build.VERSION.SDK_INT >= 23) {
            getActivity().getWindow().setStatusBarColor(ContextCompat.getColor(getContext(),R.color.whiteColor));
            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        // The screen opens in the keyboard-hidden state. Touching the name field later switches
        // the window to ADJUST_RESIZE.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // This intent carries no extras. The delete dialog returns it with RESULT_OK so the
        // calling activity learns that something changed.
        Intent resultIntent = new Intent();

        // Bundle.getInt returns 0 when the key is missing, so the position defaults to the first
        // item.
        int position = getArguments().getInt(FavoriteActivity.EXTRA_POSITION);

        // docId is used three ways: to load the document, to compare against the fixed home and
        // work ids, and as the document id written back on save. It must not be null, because
        // equals is called on it.
        docId = getArguments().getString(FavoriteActivity.EXTRA_FAVORITE);

        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.ic_close_dark_eva));
        toolbar.setNavigationOnClickListener((View v) ->{
            Utils.hideKeyboard(v, getContext());
            mCallback.onDismiss();
        });

        containerNameTV = (ConstraintLayout) rootView.findViewById(R.id.containerNameTV);
        deleteNameIV = (ImageView) rootView.findViewById(R.id.deleteNameIV);
        deleteLayout = (ConstraintLayout) rootView.findViewById(R.id.deleteLayout);

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Toggles the keyboard with SHOW_FORCED even though the window was just set to the hidden
        // state, so the keyboard still opens on entry.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);


        toolbar.inflateMenu(R.menu.delete_menu);
        // For the delete item the listener shows a confirmation dialog and returns false. For any
        // other item it returns true.
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.action_delete) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                String text = getResources().getString(R.string.delete_favorite);
                Spannable title = new SpannableString(text);
                // Both spans cover the whole text, from 0 to length, so the title is fully in the
                // primary dark color and the message is fully grey.
                title.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimaryDark)), 0, title.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                String text_msg = getResources().getString(R.string.delete_favorite_msg);
                Spannable msg = new SpannableString(text_msg);
                msg.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.grey)), 0, msg.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The cancel button has a null listener, so it only closes the dialog. Because the
                // dialog is not cancelable, back presses and outside touches leave it open and
                // only its buttons close it.
                builder.setTitle(title)
                        .setMessage(msg)
                        .setNegativeButton(R.string.cancel, null)
                        .setCancelable(false);
                final AlertDialog calendar_dialog = builder.
                        setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Nothing can be deleted before the favorite has been loaded.
                                if (favorite == null)
                                    return;
                                // The order is: tell the host to delete, set RESULT_OK with the
                                // empty intent, then close the screen.
                                mCallback.onEditFavorite(favorite, position, ACTION_DELETED);
                                getActivity().setResult(Activity.RESULT_OK, resultIntent);
                                mCallback.onDismiss();
                            }
                        })
                        .create();
                // Button colors are set in onShow because AlertDialog builds its buttons when it
                // is shown, and getButton would not return them earlier.
                calendar_dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface arg0) {
                        calendar_dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.informationGreen));
                        calendar_dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.informationGreen));
                    }
                });
                calendar_dialog.show();
                return false;
            }
            return true;
        });

        favoriteET = (EditText) rootView.findViewById(R.id.favoriteET);
        linearLayout = (LinearLayout) rootView.findViewById(R.id.linear);
        saveTV = (TextView) rootView.findViewById(R.id.saveTV);
        saveTV.setOnClickListener((View v) ->{
            Utils.hideKeyboard(v, getContext());
           // This uses the same rule as the add screen: an empty name or the error message itself
           // counts as missing.
           if(String.valueOf(favoriteET.getText()).equals("") || String.valueOf(favoriteET.getText()).equals(getString(R.string.fav_name_error))){
               favoriteET.setText(getString(R.string.fav_name_error));
               // The color is set after setText because setText fires onTextChanged, which resets
               // the color to basic_800. If these two lines were swapped, the error would appear
               // in the normal color.
               favoriteET.setTextColor(getResources().getColor(R.color.danger_500_default));
           }else if (favorite != null) {
               // For the fixed ids the name is stored as an empty string rather than the localized
               // label shown in the field. For example, with docId "belnolor-home" the field shows
               // the home label but nameFavorite is saved as "".
               if(!docId.equals("belnolor-home") && !docId.equals("belnolor-work")) {
                   favorite.setNameFavorite(favoriteET.getText().toString());
               }else{

                   favorite.setNameFavorite("");
               }
               favorite.setDocumentIdFirebase(docId);
               // The favorite's name field gets the visible location label, whether that label
               // came from the street, from secondaryText, or from a newly chosen place.
               favorite.setName(String.valueOf(locationTV.getText()));
               mCallback.onEditFavorite(favorite, position, ACTION_EDITED);
               mCallback.onDismiss();
           }
        });

        // The listener hides the keyboard as soon as the name field loses focus. v is the view
        // whose focus changed.
        View.OnFocusChangeListener listener = (View v, boolean hasFocus) -> {
            if (!favoriteET.hasFocus()) {
                Utils.hideKeyboard(v, getContext());
            }
        };
        favoriteET.setOnFocusChangeListener(listener);

        locationTV = (TextView) rootView.findViewById(R.id.locationTV);
        locationLayout = (ConstraintLayout) rootView.findViewById(R.id.containerlocationTV);
        locationTV.setOnClickListener((View v) ->{
            // Opens the place search in favorite mode with the device location offered. The chosen
            // place comes back to onActivityResult under REQUEST_ADD_FAVORITE.
            Intent addFavorite = new Intent(getContext(), SearchActivity.class).setAction(SearchActivity.ACTION_GET_NEW_PLACE);
            addFavorite.putExtra(SearchInMapFragment.SEARCH_TYPE_KEY, SearchInMapFragment.SEARCH_FAVORITE);
            addFavorite.putExtra(SearchActivity.EXTRA_SHOW_MY_LOCATION,true);
            startActivityForResult(addFavorite, SearchActivity.REQUEST_ADD_FAVORITE);
            getActivity().overridePendingTransition (R.anim.fade_in,R.anim.fade_out);
        });

        // favorite is assigned only in this callback. Save, delete and the place-picker result do
        // nothing until it is set.
        Firebase_DAL.getInstance().getFavorite
                (FirebaseAuth.getInstance().getCurrentUser().getUid(),docId, (DocumentSnapshot documentSnapshot) -> {
                    // The screen may have been closed before the favorite came back.
                    if (!isAdded())
                        return;
                    // toObject maps the document fields. Then the raw "name" and "documentID"
                    // entries, when present, overwrite nameFavorite and documentIdFirebase, and
                    // decode receives the full data map.
                    favorite = documentSnapshot.toObject(Favorite_DTO.class);
                    if ( documentSnapshot.getData().get("name") != null) {
                        favorite.setNameFavorite(documentSnapshot.getData().get("name").toString());
                    }

                    if (documentSnapshot.getData().get("documentID") != null) {
                        favorite.setDocumentIdFirebase(documentSnapshot.getData().get("documentID").toString());
                    }

                    favorite.decode(documentSnapshot.getData());
                    // The local documentID is replaced by the current time in milliseconds. The
                    // Firestore identity survives only through docId, which save writes to
                    // documentIdFirebase.
                    favorite.setDocumentID(String.valueOf(System.currentTimeMillis()));

                    // The fixed ids "belnolor-home" and "belnolor-work" get a localized label and
                    // a disabled, transparent name field.
                    if(docId.equals("belnolor-home")) {
                        favorite.setNameFavorite(getString(R.string.home));
                        favoriteET.setEnabled(false);
                        favoriteET.setBackgroundColor(getResources().getColor(R.color.transparentColor));
                    }
                    else if(docId.equals("belnolor-work")) {
                        favorite.setNameFavorite(getString(R.string.work));
                        favoriteET.setEnabled(false);
                        favoriteET.setBackgroundColor(getResources().getColor(R.color.transparentColor));
                    }

                    favoriteET.setText(favorite.getNameFavorite());
                    // The street is shown when it is non-empty, otherwise secondaryText. getStreet
                    // must return a non-null value for isEmpty to be called.
                    locationTV.setText(!favorite.getStreet().isEmpty() ? favorite.getStreet() : favorite.secondaryText());

                });

        favoriteET.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // A touch switches the window to ADJUST_RESIZE, highlights the field's container,
                // and shows the clear icon. If the field still holds the error message, it is
                // emptied and its color is reset.
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                containerNameTV.setBackgroundResource(R.drawable.shape_edit_profile);
                deleteNameIV.setVisibility(View.VISIBLE);

                if (favoriteET.getText().toString().equals(getString(R.string.fav_name_error))) {
                    favoriteET.setText("");
                    favoriteET.setTextColor(getResources().getColor(R.color.basic_800));
                }

                return false;
            }
        });
        favoriteET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Every text change resets the color to basic_800, so red is kept only by the
                // order of the calls at save time.
                favoriteET.setTextColor(getResources().getColor(R.color.basic_800));

                // The clear listener is re-registered on every change, so the clear icon has no
                // effect until the text has changed once.
                deleteNameIV.setOnClickListener((View v)->{
                    favoriteET.setText("");
                });
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        checkConnection();

        return rootView;
    }

    private void checkConnection()
    {
        // The result is handled in onPostExecute, on the main thread, so the screen is not held
        // up while the check waits on the network.
        CheckConnection task = new CheckConnection(getActivity()) {
            @Override
            protected void onPostExecute(CheckConnection_DTO checkConnection_dto) {
                if (checkConnection_dto.isConnected())
                    isConnected=true;
                else if (!checkConnection_dto.isConnected() && !checkConnection_dto.isError())
                {
                    isConnected=false;
                    // linear_sugestionsTV is never assigned in this class, so the null check skips
                    // it. linearLayout is found in onCreateView before checkConnection is called,
                    // so it is set by the time this runs.
                    if (linear_sugestionsTV != null) {
                        linear_sugestionsTV.setVisibility(View.INVISIBLE);
                    }
                    linearLayout.setVisibility(View.INVISIBLE);
                }
                else
                {
                    // The check itself failed, so try again later
                    isConnected=false;
                    // This retries every 5000 ms until a check finishes without error or the
                    // fragment is gone.
                    new Handler().postDelayed(()->{
                        if (isAdded())
                            checkConnection();
                    },5000L);

                }
            }
        };
        task.execute();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mCallback = (FavoriteListener) context;

        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement FavoriteListener");
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Every editor action is reported as handled and nothing else is done.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result is used only when the activity returned RESULT_OK and the favorite has already
        // loaded. The place arrives as a string extra under PLACE_KEY and is parsed by the MyPlace
        // constructor.
        if ( resultCode == Activity.RESULT_OK && favorite != null) {
            Place_DTO.MyPlace place = new Place_DTO.MyPlace(data.getStringExtra(SearchActivity.PLACE_KEY));

            if (requestCode == SearchActivity.REQUEST_ADD_FAVORITE) {
                // Every location field of the favorite is replaced with the chosen place's values,
                // which must be non-null for the latitude and longitude calls to work.
                favorite.setCity(place.getCity());
                favorite.setLatitude(place.getLocation().getLatitude());
                favorite.setLongitude(place.getLocation().getLongitude());
                favorite.setGooglePlaceId(place.getGooglePlaceId());
                favorite.setStreet(place.getStreet());
                favorite.setCountry_id(place.getCountry_id());
                favorite.setCountry_full(place.getCountry_full());
                favorite.setPostal_code(place.getPostal_code());
                favorite.setCityBounds(place.getCityBounds());
                favorite.setPlace_types(place.getPlace_types());
                favorite.setDistrict(place.getDistrict());
            }

            // The label is refreshed from secondaryText for any request code that returned
            // RESULT_OK, even when none of the favorite's fields were changed.
            locationTV.setText(favorite.secondaryText());
        }
    }

    private void validate(TextView v){}
}
