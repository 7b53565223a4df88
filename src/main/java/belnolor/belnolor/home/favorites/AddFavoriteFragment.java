/*
 * Shows a form for naming a new favorite place and passes the result to the host activity. The
 * place comes from the fragment arguments under FavoriteActivity.EXTRA_FAVORITE, and this screen
 * adds only a name and a time-based id. onAttach requires the host to implement FavoriteListener.
 * On save the host gets onNewFavorite and then onDismiss; on close it gets only onDismiss. When
 * the view is created, a background connection check starts and stores its result in isConnected.
 */
package belnolor.belnolor.home.favorites;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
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

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import belnolor.belnolor.R;
import belnolor.belnolor.dto.CheckConnection_DTO;
import belnolor.belnolor.utils.CheckConnection;
import belnolor.belnolor.utils.Utils;

public class AddFavoriteFragment extends Fragment {
    private Toolbar toolbar;
    private EditText nameET;
    private TextView saveTV, favDesc;
    private ImageView deleteNameIV;
    private Favorite_DTO favorite;
    private RecyclerView suggestionsRV;
    private LinearLayout linearLayout, linear_sugestionsTV;
    private TextInputLayout NameLayout;
    private ConstraintLayout closeLayout;
    private boolean isConnected = true;
    private FavoriteListener mCallback;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View rootView = inflater.inflate(R.layout.fragment_add_favorite, container, false);

        // ADJUST_RESIZE makes the window shrink when the keyboard opens, so the form is resized
        // rather than covered.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Below API 23 the status bar is grey, otherwise white. Both branches set the
        // light-status-bar flag.
        if (Build.VERSION.SDK_INT < 23) {
            getActivity().getWindow().setStatusBarColor(ContextCompat.getColor(getContext(),R.color.greyColor));
            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else if (Build.VERSION.SDK_INT >= 23) {
            getActivity().getWindow().setStatusBarColor(ContextCompat.getColor(getContext(),R.color.whiteColor));
            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.ic_close_dark_eva));
        toolbar.setNavigationOnClickListener((View v) ->{
            Utils.hideKeyboard(v, getContext());
            mCallback.onDismiss();
        });
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        nameET = (EditText) rootView.findViewById(R.id.nameET);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Toggles the soft keyboard with SHOW_FORCED so it opens as the form appears. Because it
        // is a toggle, a keyboard that is already showing would be hidden instead.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);
        deleteNameIV = (ImageView) rootView.findViewById(R.id.deleteNameIV);
        saveTV = (TextView) rootView.findViewById(R.id.saveTV);
        saveTV.setOnClickListener((View v) ->{
            Utils.hideKeyboard(v, getContext());
           // The error message is written into the field itself, so two cases are rejected: an
           // empty field, and a field that still shows the error. Tapping save on an empty field
           // fills it with the red error text, and tapping again leaves it unchanged.
           if(String.valueOf(nameET.getText()).equals("") || String.valueOf(nameET.getText()).equals(getString(R.string.fav_name_error))){
               nameET.setText(getString(R.string.fav_name_error));
               nameET.setTextColor(getResources().getColor(R.color.danger_500_default));
           }else {
               // The id is the current time in milliseconds as a decimal string. The third
               // argument is the place string from the arguments, so the fragment must have been
               // created with arguments.
               favorite = new Favorite_DTO(String.valueOf(System.currentTimeMillis()),nameET.getText().toString(), getArguments().getString(FavoriteActivity.EXTRA_FAVORITE));
               // The listener receives the favorite before onDismiss. The analytics event is sent
               // with an empty parameter bundle.
               mCallback.onNewFavorite(favorite);
               mCallback.onDismiss();
               mFirebaseAnalytics.logEvent("favPlace_added", new Bundle());
           }
        });

        // Touching the field shows the clear icon and removes a leftover error message so the user
        // can type. Returning false lets the EditText still handle the touch for focus and cursor
        // placement.
        nameET.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                deleteNameIV.setVisibility(View.VISIBLE);

                if (nameET.getText().toString().equals(getString(R.string.fav_name_error))) {
                    nameET.setText("");
                }

                return false;
            }
        });
        nameET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                deleteNameIV.setVisibility(View.VISIBLE);

                // The clear listener is set again on every text change, so the icon does nothing
                // until the text has changed once. Clearing the text fires this callback too, so
                // the icon stays visible.
                deleteNameIV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        nameET.setText("");
                    }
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
        // The result is handled in onPostExecute, on the main thread, so the view is returned
        // without waiting for the check.
        CheckConnection task = new CheckConnection(getActivity()) {
            @Override
            protected void onPostExecute(CheckConnection_DTO checkConnection_dto) {
                if (checkConnection_dto.isConnected())
                    isConnected=true;
                else if (!checkConnection_dto.isConnected() && !checkConnection_dto.isError())
                    isConnected=false;
                else
                {
                    // The check itself failed, so try again later
                    isConnected=false;
                    // This retries every 5000 ms on this thread's looper until a check finishes
                    // without error or the fragment is gone.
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
            // mCallback is set here, before onCreateView runs, so the click listeners can rely on
            // it. A host that does not implement FavoriteListener fails at attach time with a
            // message that names the context.
            mCallback = (FavoriteListener) context;

        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement FavoriteListener");
        }
    }
}
