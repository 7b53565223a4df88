/*
 * Works as a layoutless relay: on creation, or when reused with a new intent, it builds a
 * MainActivity intent with action OPEN_SCHEDULE_NOTIFICATION, starts it and finishes itself. Four
 * flags are copied from the incoming intent, each only if present. For the travel card,
 * micromobility and park flags, the matching detail extras are copied only when the flag is true.
 */
package belnolor.belnolor;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import belnolor.belnolor.home.Micromobility.dtos.MicromobilityNotification_DTO;
import belnolor.belnolor.home.park.dto.ParkNotification_DTO;
import belnolor.belnolor.travelCards.dal.dto.TravelCardPushNotification_DTO;

public class ScheduleNotificationActivity extends AppCompatActivity {

    public static final String OPEN_SCHEDULE_NOTIFICATION = "OpenSchedules";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ScheduleNotActivity", "onCreate: ");
        handleIntent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("ScheduleNotActivity", "onNewIntent: ");
        // setIntent makes getIntent inside handleIntent return the new extras instead of the ones
        // from the first launch.
        setIntent(intent);
        handleIntent();
    }

    private void handleIntent() {
        Intent intent = new Intent(ScheduleNotificationActivity.this, MainActivity.class);
        intent.setAction(OPEN_SCHEDULE_NOTIFICATION);
        // Copying a flag only when it is present lets MainActivity tell an absent flag apart from
        // a false one.
        if (getIntent().hasExtra("isScheduled")) {
            intent.putExtra("isScheduled", getIntent().getBooleanExtra("isScheduled", true));
        }
        if (getIntent().hasExtra("goToWallet")) {
            intent.putExtra("goToWallet", getIntent().getBooleanExtra("goToWallet", true));
        }
        if (getIntent().hasExtra("goToTravelCard")) {
            boolean goToTravelCard = getIntent().getBooleanExtra("goToTravelCard", true);
            intent.putExtra("goToTravelCard", goToTravelCard);
            if(goToTravelCard) {
                intent.putExtra("cardId", getIntent().getStringExtra("cardId"));
                intent.putExtra("productName", getIntent().getStringExtra("productName"));
                // When TYPE is missing, the ordinal of PENDING_RECHARGE_EXPIRED is used.
                intent.putExtra("TYPE", getIntent().getIntExtra("TYPE", TravelCardPushNotification_DTO.Type.PENDING_RECHARGE_EXPIRED.ordinal()));
            }
        }
        if (getIntent().hasExtra("microNot")) {
            boolean microNot = getIntent().getBooleanExtra("microNot", true);
            intent.putExtra("microNot", microNot);
            if(microNot){
                intent.putExtra("microId",getIntent().getStringExtra("microId"));
                intent.putExtra("expireTime", getIntent().getStringExtra("expireTime"));
                intent.putExtra("vehicle", getIntent().getStringExtra("vehicle"));
                intent.putExtra("TYPE", getIntent().getIntExtra("TYPE", MicromobilityNotification_DTO.MicroState.EXPIRED.ordinal()));
            }
        }
        if (getIntent().hasExtra("parkNot")) {
            boolean parkNot = getIntent().getBooleanExtra("parkNot", true);
            intent.putExtra("parkNot", parkNot);
            if(parkNot){
                intent.putExtra("parkId",getIntent().getStringExtra("parkId"));
                // The park block reads expireTime as a long, defaulting to the current time, while
                // the micromobility block reads it as a String. It writes to the same expireTime,
                // vehicle and TYPE keys, so when both flags are true, these later values replace
                // the micromobility ones.
                intent.putExtra("expireTime", getIntent().getLongExtra("expireTime", System.currentTimeMillis()));
                intent.putExtra("vehicle", getIntent().getStringExtra("vehicle"));
                intent.putExtra("TYPE", getIntent().getIntExtra("TYPE", ParkNotification_DTO.ParkState.EXPIRED.ordinal()));
            }
        }
        // CLEAR_TOP removes any activities above an existing MainActivity in the task before it is
        // shown.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_none);
        // Finishing right away keeps this relay out of the back stack.
        finish();
    }
}
