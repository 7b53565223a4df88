package belnolor.belnolor.home.favorites;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.R;
import belnolor.belnolor.compoundViews.FormItem;
import belnolor.belnolor.compoundViews.OutlineButton;
import belnolor.belnolor.compoundViews.SolidButton;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.home.search.SearchActivity;
import belnolor.belnolor.home.search.SearchInMapFragment;
import belnolor.belnolor.trip.Place_DTO;
import belnolor.belnolor.utils.Utils;

/**
 * The FavoriteFragment is a Fragment that manages the editing of a favorite, and if the case, the creation.
 */
public class FavoriteFragment extends Fragment implements TextView.OnEditorActionListener {

    private FavoriteListener mCallback;

    private EditText locationTV;//click or triggers search in map to edit a favorite place info.

    private Favorite_DTO favorite;//contains all parameters from editing a favorite.

    private Boolean edit = false;//Flag to navigated to editing mode

    private String docId;//reference to firebase document Id

    public static int ACTION_EDITED = 1;
    public static int ACTION_DELETED = 2;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater,container,savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_edit_favorite, container, false);

        final Intent resultIntent = new Intent();

        // Handed back unchanged to the listener so the host can tell which list entry was edited
        // or deleted.
        final int position = requireArguments().getInt(FavoriteActivity.EXTRA_POSITION);

        // In edit mode this is the Firebase document id, checked below against "belnolor-home" and
        // "belnolor-work". In add mode it holds the chosen place as a JSON string, which is parsed
        // for display and passed into the new Favorite_DTO.
        docId = requireArguments().getString(FavoriteActivity.EXTRA_FAVORITE);

        int backgroundDarkTheme = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        getActivity().getWindow().getDecorView().setSystemUiVisibility(backgroundDarkTheme);
        // The keyboard starts hidden. Touching the name field switches the window to
        // adjust-resize.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        //Keeps the content below the status bar
        rootView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
                // The inset is applied as a top margin and the insets are returned unconsumed, so
                // child views still receive them.
                int defaultStatusPadding = windowInsets.getSystemWindowInsetTop();
                // This cast requires the parent container to give the root view margin layout
                // params. Otherwise it throws ClassCastException.
                ViewGroup.MarginLayoutParams params =  ((ViewGroup.MarginLayoutParams) view.getLayoutParams());
                params.topMargin = defaultStatusPadding;
                view.setLayoutParams((params));
                return windowInsets;
            }
        });

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());

        final FormItem nameFL = rootView.findViewById(R.id.containerName);
        OutlineButton deleteTV = rootView.findViewById(R.id.deleteTV);
        SolidButton saveTV = rootView.findViewById(R.id.saveTV);

        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        TextView titleTV = rootView.findViewById(R.id.toolbarTitle);

        FormItem locationFL = rootView.findViewById(R.id.containerlocationTV);

        final InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);

        // When neither key is present, edit stays false and the screen follows the add path.
        if (getArguments() != null && getArguments().containsKey(FavoriteActivity.ACTION_ADD_FAVORITE)){//if action is from creating a new Favorite.
            deleteTV.setVisibility(View.GONE);
        }else if (getArguments() != null && getArguments().containsKey(FavoriteActivity.ACTION_EDIT_FAVORITE)){//else if action is related to edting an existing Favorite.
            edit = true;
        }

        if (edit)
            titleTV.setText(R.string.edit_favorite);
        else
            titleTV.setText(R.string.add_favorite);

        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.ic_close_dark_eva));
        toolbar.setNavigationOnClickListener(v -> {
            Utils.hideKeyboard(v, getContext());
            mCallback.onDismiss();
        });

        final EditText nameET = nameFL.setLabel(R.string.name,R.string.fav_name_error,-1,-1,InputType.TYPE_CLASS_TEXT);//Item for editing the name of the place that the client wants to create

        nameFL.setAsterisk();//Asterisk of mandatory field
        locationFL.setAsterisk();//Asterisk of mandatory field

        final ImageView deleteNameIV = nameFL.getRightIcon();
        deleteTV.setLabel(R.string.delete, SolidButton.TextSize.MEDIUM, SolidButton.Type.DANGER);//Deleting an existing FavoritePlace
        deleteTV.setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

            String title = getResources().getString(R.string.delete_favorite);
            SpannableString titleString = new SpannableString(title);
            titleString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimaryDark)), 0, titleString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            String msg = getResources().getString(R.string.delete_favorite_msg);
            SpannableString msgString = new SpannableString(msg);
            msgString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.grey)), 0, msgString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            builder.setTitle(titleString)
                    .setMessage(msgString)
                    .setNegativeButton(R.string.cancel, null)
                    .setCancelable(false);

            // The positive button reports the favorite loaded by the Firebase callback below. That
            // field is assigned only in edit mode.
            final AlertDialog alertDialog = builder
                    .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Nothing can be deleted before the favorite has been loaded.
                            if (favorite == null)
                                return;
                            //deletes an existing FavoritePlace
                            mCallback.onEditFavorite(favorite, position, ACTION_DELETED);
                            // The result carries an empty intent. The caller learns only that
                            // something changed.
                            getActivity().setResult(Activity.RESULT_OK, resultIntent);
                        }
                    })
                    .create();

            // AlertDialog creates its buttons only when shown, so their colours can only be set
            // from the show listener.
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {

                    Button buttonNegative = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    buttonNegative.setTextColor(getResources().getColor(R.color.informationGreen));

                    Button buttonPositive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    buttonPositive.setTextColor(getResources().getColor(R.color.informationGreen));
                }
            });

            alertDialog.show();

        });

        locationTV = locationFL.setLabel(R.string.location,-1,-1,-1,InputType.TYPE_NULL);//Item for editing the location. It calls searchActivity to retrieve the new location.
        saveTV.setButton(R.string.save, SolidButton.TextSize.MEDIUM);
        saveTV.setOnClickListener(v -> {
            Utils.hideKeyboard(v, getContext());
            // Only an exactly empty name blocks saving. A name of spaces passes.
            if (String.valueOf(nameET.getText()).equals("")){
                nameFL.setVisibilityError(true);
            }else{

                // Home and Work keep an empty custom name. Their label comes from string resources
                // when the favorite is loaded.
                if (edit){//deals with editing an existing favoritePlace

                    // Nothing can be updated before the favorite has been loaded.
                    if (favorite == null)
                        return;

                    //Updates the favorite
                    if (!docId.equals("belnolor-home") && !docId.equals("belnolor-work")){
                        favorite.setNameFavorite(nameET.getText().toString());
                    }else{
                        favorite.setNameFavorite("");
                    }

                    // The incoming docId is written back as the Firebase id, because loading
                    // replaced documentID with a local timestamp.
                    favorite.setDocumentIdFirebase(docId);

                    // The text shown in the location field becomes the place name: the street, or
                    // the secondary text if the street is empty.
                    favorite.setName(String.valueOf(locationTV.getText()));

                    mCallback.onEditFavorite(favorite, position, ACTION_EDITED);
                }else{//deals with creating a new FavoritePlace

                    // The Firebase id is the current time in milliseconds as a string. The place
                    // fields come from the JSON passed in the arguments.
                    favorite = new Favorite_DTO(String.valueOf(System.currentTimeMillis()), nameET.getText().toString(), getArguments().getString(FavoriteActivity.EXTRA_FAVORITE));

                    mCallback.onNewFavorite(favorite);

                    Bundle bundle = new Bundle();
                    // The event is logged with an empty bundle, so it carries no parameters.
                    mFirebaseAnalytics.logEvent("favPlace_added", bundle);

                }
            }

        });

        //Hides the keyboard when the edittext loses the focus
        nameET.setOnFocusChangeListener((v, hasFocus) -> {
            if (!nameET.hasFocus())
                Utils.hideKeyboard(v, getContext());
        });

        // Together with TYPE_NULL, this makes a tap reach the click listener instead of opening a
        // keyboard.
        locationTV.setFocusable(false);//Prevents the edittext to be focused

        // Only edit mode lets the location be changed. In add mode it stays the place that was
        // passed in.
        if (edit){//if in edit mode
            locationTV.setOnClickListener(v -> {
                Intent intent = new Intent(getContext(), SearchActivity.class);
                intent.setAction(SearchActivity.ACTION_GET_NEW_PLACE);
                intent.putExtra(SearchInMapFragment.SEARCH_TYPE_KEY,SearchInMapFragment.SEARCH_FAVORITE);
                intent.putExtra(SearchActivity.EXTRA_SHOW_MY_LOCATION, true);
                // The result comes back to this fragment's onActivityResult under this request
                // code.
                startActivityForResult(intent, SearchActivity.REQUEST_ADD_FAVORITE);

                getActivity().overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
            });

            // Requires a signed-in user, because getCurrentUser() is dereferenced directly.
            Firebase_DAL.getInstance().getFavorite(FirebaseAuth.getInstance().getCurrentUser().getUid(), docId, doc -> {
                // The screen may have been closed before the favorite came back.
                if (!isAdded())
                    return;

                //Transforms the document in the favorite object

                favorite = doc.toObject(Favorite_DTO.class);
                // If the document does not map to Favorite_DTO, the fields stay empty and favorite
                // stays null.
                if (favorite != null) {
                    // "name" and "documentID" are the top-level keys that Favorite_DTO.encode
                    // writes. decode reads the place fields.
                    if (doc.getData().get("name") != null)
                        favorite.setNameFavorite(doc.getData().get("name").toString());

                    if (doc.getData().get("documentID") != null)
                        favorite.setDocumentIdFirebase(doc.getData().get("documentID").toString());

                    favorite.decode(doc.getData());

                    //Gives the favorite a new local document id
                    favorite.setDocumentID(String.valueOf(System.currentTimeMillis()));

                    if (docId.equals("belnolor-home")) {//if it's from Home place
                        favorite.setNameFavorite(getString(R.string.home));
                        nameET.setEnabled(false);//make it uneditable
                        nameET.setBackgroundColor(getResources().getColor(R.color.transparentColor));

                    } else if (docId.equals("belnolor-work")) {//if it's from Work place
                        favorite.setNameFavorite(getString(R.string.work));
                        nameET.setEnabled(false);//make it uneditable
                        nameET.setBackgroundColor(getResources().getColor(R.color.transparentColor));
                    }

                    nameET.setText(favorite.getNameFavorite());
                    locationTV.setText(!favorite.getStreet().isEmpty() ? favorite.getStreet() : favorite.secondaryText());
                }

            });
        }else{//when adding a new favorite
            try {
                // Example: {"street":"Main St","city":"Springfield"} shows "Main St, Springfield".
                // A missing key becomes an empty string, giving ", Springfield".
                JSONObject jsonObject = new JSONObject(docId);//docId contains the place as a JSON String with street and city
                locationTV.setText(String.format("%s, %s", jsonObject.optString("street"), jsonObject.optString("city")));
            } catch (JSONException e) {
                // JSON that cannot be parsed hides the location field rather than failing.
                locationTV.setVisibility(View.GONE);
            }
        }

        //When touching the name edit text, the window resizes for the keyboard.
        nameET.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                deleteNameIV.setVisibility(View.VISIBLE);

                // The error text can end up inside the field. Treat it as empty and restore the
                // normal colour.
                if (nameET.getText().toString().equals(getString(R.string.fav_name_error))){
                    nameET.setText("");
                    nameET.setTextColor(getResources().getColor(R.color.basic_800));
                }

                // Returning false lets the EditText still handle the touch for focus and cursor
                // placement.
                return false;
            }
        });

        // Handling of mandatory field empty label from Editext
        nameET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                nameET.setTextColor(getResources().getColor(R.color.basic_800));
                // The clear-icon listener is rebound on every change. Each binding only clears the
                // text.
                deleteNameIV.setOnClickListener(v -> nameET.setText(""));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mCallback = (FavoriteListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement FavoriteListener");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Only RESULT_OK is handled, and its data is read without a null check. Nothing is changed
        // before the favorite has been loaded.
        if (resultCode == Activity.RESULT_OK && favorite != null){
            String placeJson = data.getStringExtra(SearchActivity.PLACE_KEY);
            final Place_DTO.MyPlace place =  new Place_DTO.MyPlace(placeJson);
            //we populate favorite object with result from search
            if (requestCode == SearchActivity.REQUEST_ADD_FAVORITE){
                // Copies the searched place onto the loaded favorite. Its name, documentID,
                // favorite name and Firebase id are left as they were.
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
            // Runs for any OK result, whatever the request code.
            locationTV.setText(favorite.secondaryText());
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Consumes every editor action, so IME actions get no default handling.
        return true;
    }
}//End of Class
