package belnolor.belnolor.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import belnolor.belnolor.R;
import belnolor.belnolor.dto.CheckConnection_DTO;

/**
 * Checks in the background whether the back end can be reached. Without a connected network the
 * device is offline; with one, the platform's address is asked for: any HTTP answer means
 * connected, while a failed request means the check failed (error) and may be retried.
 */
public class CheckConnection extends AsyncTask<Void, Void, CheckConnection_DTO> {

    private static final String TAG = "CheckConnection";
    private static final int TIMEOUT_MS = 5000;

    private final Context context;

    public CheckConnection(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    protected CheckConnection_DTO doInBackground(Void... voids) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm != null ? cm.getActiveNetworkInfo() : null;
        if (networkInfo == null || !networkInfo.isConnected()) {
            return new CheckConnection_DTO(false, false);
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(context.getString(R.string.belnolor_url)).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("HEAD");
            connection.getResponseCode();
            return new CheckConnection_DTO(true, false);
        } catch (IOException | IllegalArgumentException e) {
            Log.w(TAG, "back end not reached", e);
            return new CheckConnection_DTO(false, true);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
