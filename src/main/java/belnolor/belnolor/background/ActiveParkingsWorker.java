/*
 * Fetches the active parkings through ParkWS_DAL, saves them to SharedPreferences, broadcasts the
 * outcome and reports to WorkManager. doWork blocks on a one-count latch until one of the two
 * callbacks runs. The success callback sets a shared flag before releasing the latch, which is how
 * awaitOutcome tells the two outcomes apart. An error callback, or no callback within the wait,
 * leads to a retry.
 */
package belnolor.belnolor.background;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import belnolor.belnolor.home.park.ParkWS_DAL;
import belnolor.belnolor.home.park.ParkingsPersistence_DAL;
import belnolor.belnolor.home.park.controllers.GetActiveParkingsListener;
import belnolor.belnolor.home.park.dto.ActiveParking_DTO;

public class ActiveParkingsWorker extends Worker {

    public static String ACTION_PARKINGS_UPDATE_OK = "parkingsUpdateOK";
    public static String ACTION_PARKINGS_UPDATE_FAILED = "parkingsUpdateFailed";

    private final static String WORK_RESULT = "work_result";
    private final static String TAG = "ParkingsWorker";


    /**
     * Receives the fetched list in the success callback, alongside the copy saved to
     * SharedPreferences.
     */
    private List<ActiveParking_DTO> parkings = new ArrayList<>();

    public ActiveParkingsWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicBoolean succeeded = new AtomicBoolean(false);
        ParkWS_DAL.getActiveParkings(new GetActiveParkingsListener() {
            @Override
            public void onGetActiveParkings(List<ActiveParking_DTO> parkings) {
                ActiveParkingsWorker.this.parkings = parkings;
                //salvar nas SP
                ParkingsPersistence_DAL.saveParkings(parkings, getApplicationContext().getSharedPreferences(ParkingsPersistence_DAL.PARKING_PREFS, Context.MODE_PRIVATE));

                //enviar um broadcast a dizer que correu bem
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(ACTION_PARKINGS_UPDATE_OK));
                getApplicationContext().sendBroadcast(new Intent(ACTION_PARKINGS_UPDATE_OK));
                // Set before countDown, so the waiting thread sees true as soon as await returns.
                succeeded.set(true);
                latch.countDown();

            }

            @Override
            public void onGetActiveParkingsError(String message) {
                // A null message is simply not logged; the failure broadcasts go out either way.
                if (message != null) {
                    Log.d(TAG, "onError: " + message);
                }

                //enviar um broadcast a dizer que correu mal
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(ACTION_PARKINGS_UPDATE_FAILED));
                getApplicationContext().sendBroadcast(new Intent(ACTION_PARKINGS_UPDATE_FAILED));
                // The flag stays false here, so this run ends in a retry.
                latch.countDown();

            }

        }, getApplicationContext());

        // Asks for a retry unless the parkings were fetched and stored.
        if (!BackgroundUtils.awaitOutcome(latch, succeeded)) {
            return ListenableWorker.Result.retry();
        }
        Data dataToReturn = new Data.Builder()
                .putString(WORK_RESULT, "Jobs Finished")
                .build();
        return ListenableWorker.Result.success(dataToReturn);

    }
}
