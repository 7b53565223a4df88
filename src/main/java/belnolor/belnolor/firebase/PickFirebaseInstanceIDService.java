/*
 * Receives refreshed FCM registration tokens and passes each one to Firebase_DAL together with the
 * current Firebase user's uid and the application context.
 */
package belnolor.belnolor.firebase;

import android.content.Context;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class PickFirebaseInstanceIDService extends FirebaseMessagingService {

    private static final String TAG = "PickFirebaseIIDService";

    @Override
    public void onNewToken(String refreshedToken) {
        super.onNewToken(refreshedToken);
        Log.d(TAG, "Refreshed token");
        refreshedTokenToServer(refreshedToken);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Incoming messages are left to the base class and are not handled here.
        super.onMessageReceived(message);

    }

    private void refreshedTokenToServer(String refreshedToken) {
        Log.i(TAG, "sending token to server");
        Context context =  this.getApplicationContext();
        // The token is stored under the signed-in user's uid. The false flag and the context are
        // passed straight through to addFirebaseToken.
        Firebase_DAL.getInstance().addFirebaseToken(FirebaseAuth.getInstance().getCurrentUser().getUid(),refreshedToken,false,context);
    }
}
