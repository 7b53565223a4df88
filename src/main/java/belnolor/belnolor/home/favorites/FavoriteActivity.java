/*
 * Hosts a FavoriteFragment in add or edit mode, chosen by the launching intent's action, and
 * receives the fragment's FavoriteListener callbacks. New, edited and deleted favorites are
 * written to Firebase under the signed-in user's uid; the activity then sets a result for its
 * caller and finishes. Adding and deleting wait for Firebase's success callback, while editing
 * does not.
 */
package belnolor.belnolor.home.favorites;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;

import java.io.Serializable;

import belnolor.belnolor.R;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.UiUtils;

public class FavoriteActivity extends PickActivity implements FavoriteListener {
    /**
     * Intent actions that pick the mode; the same strings are put into the fragment's arguments as
     * true flags.
     */
    public static String ACTION_ADD_FAVORITE = "addFavorite";
    public static String ACTION_EDIT_FAVORITE = "editFavorite";
    public static String EXTRA_FAVORITE = "favorite";
    public static String EXTRA_POSITION = "position";
    public static String EXTRA_DELETE = "delete";
    /**
     * Request codes for callers that start this activity for a result.
     */
    public static int REQUEST_ADD_FAVORITE = 201;
    public static int REQUEST_EDIT_FAVORITE = 202;
    private static final String TAG = "FavoriteActivity";
    private FirebaseAnalytics mFireBaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.root_fragment);
        View vg = findViewById(R.id.root_frame);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, vg);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction updateTransaction = fragmentManager.beginTransaction();

        // The intent must carry an action. An action other than the two known ones, or an intent
        // without extras, leaves the transaction empty.
        if (getIntent().getAction().equals(ACTION_ADD_FAVORITE)) {
            FavoriteFragment addFavoriteFragment = new FavoriteFragment();

            if (getIntent().getExtras() != null) {
                Bundle bundle = getIntent().getExtras();
                bundle.putBoolean(ACTION_ADD_FAVORITE, true);
                addFavoriteFragment.setArguments(bundle);

                updateTransaction.replace(R.id.root_frame, addFavoriteFragment, "AddFavoriteFragment");
            }
        } else if (getIntent().getAction().equals(ACTION_EDIT_FAVORITE)) {
            if (getIntent().getExtras() != null) {
                Bundle bundle = getIntent().getExtras();
                bundle.putBoolean(ACTION_EDIT_FAVORITE, true);
                FavoriteFragment editFavoriteFragment = new FavoriteFragment();
                editFavoriteFragment.setArguments(bundle);
                updateTransaction.replace(R.id.root_frame, editFavoriteFragment, "EditFavoriteFragment");
            }
        }

        // On recreation the fragment manager restores the existing fragment, so the transaction is
        // committed only on first creation; committing again would stack a second copy.
        if (savedInstanceState == null) {
            updateTransaction.commit();
        }

        mFireBaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    public void onNewFavorite(Favorite_DTO favoriteDTO) {
        // The caller receives the encoded favorite under "place". The result is set before the
        // save and again once it succeeds, and the screen closes only on success.
        Intent intent = new Intent().putExtra("place", (Serializable) favoriteDTO.encode());
        setResult(RESULT_OK, intent);

        // Requires a signed-in user, since the result of getCurrentUser() is dereferenced
        // directly.
        Firebase_DAL.getInstance().addFavorite(FirebaseAuth.getInstance().getCurrentUser().getUid(),
                favoriteDTO.getDocumentIdFirebase(), favoriteDTO, v -> {
                    setResult(RESULT_OK, intent);
                    mFireBaseAnalytics.logEvent("saveFav_tap", new Bundle());
                    finish();
                });
    }

    @Override
    public void onEditFavorite(Favorite_DTO favoriteDTO, int position, int action) {
        Intent intent = new Intent();

        if (action == FavoriteFragment.ACTION_EDITED) {
            mFireBaseAnalytics.logEvent("saveFav_tap", new Bundle());
            // The update is issued without waiting for Firebase, and the result intent carries no
            // extras.
            Firebase_DAL.getInstance().updateFavorite(FirebaseAuth.getInstance().getCurrentUser().getUid(), favoriteDTO);
            setResult(RESULT_OK, intent);
            finish();
        } else if (action == FavoriteFragment.ACTION_DELETED) {
            Firebase_DAL.getInstance().deleteFavorite(FirebaseAuth.getInstance().getCurrentUser().getUid(),
                    favoriteDTO.getDocumentIdFirebase(),
                    (OnSuccessListener<Void>) v -> {
                        Log.d(TAG, "FavoriteSnapshot successfully deleted!");
                        // EXTRA_DELETE holds the string "true", not a boolean, so callers must
                        // read it as a string. On failure the activity finishes without setting a
                        // result here.
                        intent.putExtra(EXTRA_DELETE, "true");
                        setResult(RESULT_OK, intent);
                        finish();
                    }, e -> {
                        Log.d(TAG, "Error deleting FavoriteSnapshot!");
                        finish();
                    });
        }
    }

    @Override
    public void onDismiss() {
        finish();
    }
}
