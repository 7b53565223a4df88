package belnolor.belnolor;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import belnolor.belnolor.realtime.RealtimeAlertBottomSheetDialog;

/**
 * Opened from a realtime trip-alert notification. Forwards the alert's "data" to MainActivity with
 * the open-alert action and then finishes, so it never stays on the back stack.
 */
public class RealtimeAlertActivity extends AppCompatActivity {

	private String TAG = "RealtimeAlertActivity";

	@Override protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		Log.d( TAG, "onCreate: " );

		handleIntent();
	}

	@Override
	protected void onNewIntent( Intent intent ) {
		super.onNewIntent( intent );
		Log.d( TAG, "onNewIntent: " );
		setIntent(intent);
		handleIntent();
	}

	private void handleIntent() {
		Intent i = new Intent(this, MainActivity.class);
		Log.d( TAG, "handleIntent: OPEN_ALERT" );
		i.setAction(RealtimeAlertBottomSheetDialog.OPEN_ALERT_ACTION);
		if ( getIntent().hasExtra( "data" ) ) {
			i.putExtra( "data", getIntent().getStringExtra( "data" ) );
		}
		i.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		startActivity( i );
		overridePendingTransition( R.anim.fade_in, R.anim.fade_none );
		finish();
	}
}
