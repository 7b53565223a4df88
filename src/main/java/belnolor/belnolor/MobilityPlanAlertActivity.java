/*
 * Forwards its launch intent to MainActivity as an invitation-open action, then finishes itself.
 */
package belnolor.belnolor;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import belnolor.belnolor.travelCards.enterprise.InvitationBottomSheetDialog;

public class MobilityPlanAlertActivity extends AppCompatActivity {

	private String TAG = "MobilityPlanAlertActivity";

	@Override protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		Log.d( TAG, "onCreate: " );

		handleIntent();
	}

	@Override
	protected void onNewIntent( Intent intent ) {
		super.onNewIntent( intent );
		Log.d( TAG, "onNewIntent: " );
		// setIntent makes getIntent return the new intent, so handleIntent forwards the latest
		// extras rather than those from the first launch.
		setIntent(intent);
		handleIntent();
	}

	private void handleIntent() {
		Intent i = new Intent(this, MainActivity.class);
		Log.d( TAG, "handleIntent: OPEN_ALERT" );
		i.setAction(InvitationBottomSheetDialog.OPEN_INVITATION_ACTION);
		// Body and title are copied only when a data extra is present; without it MainActivity
		// receives the action alone.
		if ( getIntent().hasExtra( "data" ) ) {
			i.putExtra( "data", getIntent().getStringExtra( "data" ) );
			i.putExtra( "body", getIntent().getStringExtra( "body" ) );
			i.putExtra( "title", getIntent().getStringExtra( "title" ) );
		}
		i.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		startActivity( i );
		overridePendingTransition( R.anim.fade_in, R.anim.fade_none );
		finish();
	}
}
