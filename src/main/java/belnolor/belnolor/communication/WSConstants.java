/*
 * Keeps one shared WSConstants that caches the signed-in Firebase user's profile and builds server
 * URLs and environment flags from Android string resources. Construction fetches the user once,
 * stamps the record with the device language and app version and writes it back, then registers a
 * change listener that keeps the cached user current. When no user was signed in at construction,
 * later getInstance calls retry the fetch and listener until one is registered. logout drops the
 * shared instance so the next getInstance builds a fresh one.
 */
package belnolor.belnolor.communication;

import android.content.Context;

import com.google.firebase.auth.FirebaseAuth;

import java.util.Locale;

import belnolor.belnolor.R;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.profile.dtos.User;

public class WSConstants {

    private static WSConstants instance = null;
    private static final String prodBelnolorUrl = "https://audit.api.example:8000";
    private static final String testsBelnolorUrl = "http://tests.api.example:8000";
    public static String devApiVersion = "1.5";
    public static String productionApiVersion = "1.5";
    /**
     * Empty by default; while it stays empty getUser does not set an app version on the user.
     */
    public static String appVersion = "";
    private static final String appEngineURL = "https://dev-project.example";

    private User user;
    private boolean userListenerAdded = false;

    /**
     * While the cached user is still null and no change listener is registered yet, a call starts
     * a fetch and registers a change listener for the current Firebase user.
     */
    public static WSConstants getInstance() {
        // Created lazily on first call, with no synchronization around the check.
        if (instance == null) {
            instance = new WSConstants();
        } else if (instance.isUserNull() && !instance.userListenerAdded) {
            instance.getUser();
            instance.addUserListener();
        }

        return instance;
    }

    public void logout(){
        // Only clears the static reference; the next getInstance constructs a new object and
        // fetches the user again.
        instance = null;
    }

    public WSConstants() {
        // Both calls do nothing when FirebaseAuth has no current user, leaving user null.
        getUser();
        addUserListener();
    }

    private void getUser() {
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            Firebase_DAL.getInstance().getUser(
                    FirebaseAuth.getInstance().getCurrentUser().getUid(),
                    (value) -> {
                        if (value.exists()) {
                            user = value.toObject(User.class);
                            if(user != null){
                                user.setLanguage(Locale.getDefault().getLanguage());
                                user.setId(value.getId());
                                // An appVersion of "2.3" is stored as "android v2.3".
                                if (!appVersion.equalsIgnoreCase("")) {
                                    user.setAppVersion(String.format("android v%s", appVersion));
                                }
                                // Writes the record back so the stored profile carries this
                                // device's language and app version.
                                Firebase_DAL.getInstance().updateUser(user.getId(), user);
                            }
                        }
                    },
                    (onFailure) -> {
                    }
            );
        }
    }

    private void addUserListener(){
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            // Set only once a user is signed in, so getInstance stops retrying after a listener is
            // in place.
            userListenerAdded = true;
            Firebase_DAL.getInstance().addUserChangeListener(
                    FirebaseAuth.getInstance().getCurrentUser().getUid(),
                    (snapshot, e) -> {
                        if (snapshot != null && snapshot.exists()) {
                            // Each snapshot replaces the whole cached user; language and app
                            // version are not reapplied here.
                            user = snapshot.toObject(User.class);
                            user.setId(snapshot.getId());
                        }
                    });
        }
    }


    public String getBelnolorUrl(Context context) {
        // Joins the base URL and API version with "/v", so a version resource of "1.5" gives base
        // + "/v1.5".
        return context.getString(R.string.belnolor_url) + "/v" + context.getString(R.string.belnolor_api_version);
    }

    public String getMicromobilityUrl(Context context) {
        return context.getString(R.string.micromobility_url);
    }

    public String getBFFUrl(Context context) {
        return context.getString(R.string.bff_url);
    }

    public String getApiVersion(Context context) {
        return context.getString(R.string.belnolor_api_version);
    }

    public Boolean isProduction(Context context) {
        // Only the exact lowercase string "true" counts; "True" or "1" give false.
        return context.getString(R.string.is_production).equals("true");
    }

    public Boolean isTests(Context context) {
        return context.getString(R.string.isTests).equals("true");
    }

    public boolean isUserNull(){
        return user == null;
    }


}
