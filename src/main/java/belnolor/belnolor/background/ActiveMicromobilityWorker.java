/*
 * Fetches the list of active micromobility rides through Micromobility_Info_WS, saves it to
 * SharedPreferences, broadcasts the outcome and reports to WorkManager. doWork blocks its thread
 * on a one-count latch until one of the two callbacks runs. The success callback records the
 * result in a shared flag before releasing the latch. A failed fetch, or one that never answers in
 * time, ends in a retry.
 */
package belnolor.belnolor.background;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import belnolor.belnolor.home.Micromobility.GetActiveMicromolityListener;
import belnolor.belnolor.home.Micromobility.MicromobilityPersistence_DAL;
import belnolor.belnolor.home.Micromobility.Micromobility_Info_WS;
import belnolor.belnolor.home.Micromobility.dtos.ActiveMicromobility_DTO;

public class ActiveMicromobilityWorker extends Worker {

    /**
     * Action strings for the outcome broadcasts; each is sent both through LocalBroadcastManager
     * and as an app-wide broadcast, so receivers registered either way are notified.
     */
    public static String ACTION_MICROMOBILITY_UPDATE_OK = "microUpdateOK";
    public static String ACTION_MICROMOBILITY_UPDATE_FAILED = "microUpdateFailed";

    private final static String WORK_RESULT = "work_result";
    private final static String TAG = "MicroWorker";

    public ActiveMicromobilityWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        // One count, so whichever callback runs first releases doWork.
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicBoolean succeeded = new AtomicBoolean(false);
        Micromobility_Info_WS.getInstance(getApplicationContext()).getActiveMicromobility(new GetActiveMicromolityListener() {
            @Override
            public void onGetActiveMicromobility(List<ActiveMicromobility_DTO> activeMicromobilities) {
                //salvar nas SP
                MicromobilityPersistence_DAL.saveMicromobility(activeMicromobilities, getApplicationContext().getSharedPreferences(MicromobilityPersistence_DAL.MICROMOBILITY_PREFS, Context.MODE_PRIVATE));

                //enviar um broadcast a dizer que correu bem
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(ACTION_MICROMOBILITY_UPDATE_OK));
                getApplicationContext().sendBroadcast(new Intent(ACTION_MICROMOBILITY_UPDATE_OK));
                // Set before countDown, so the waiting thread reads true once await returns.
                succeeded.set(true);
                latch.countDown();

            }

            @Override
            public void onGetActiveMicromobilityError() {
                //enviar um broadcast a dizer que correu mal
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(ACTION_MICROMOBILITY_UPDATE_FAILED));
                getApplicationContext().sendBroadcast(new Intent(ACTION_MICROMOBILITY_UPDATE_FAILED));
                // The flag stays false, so awaitOutcome reports failure and the worker asks for a
                // retry.
                latch.countDown();
            }

        }, getApplicationContext());

        // Asks for a retry unless the rides were fetched and stored.
        if (!BackgroundUtils.awaitOutcome(latch, succeeded)) {
            return ListenableWorker.Result.retry();
        }
        // The output Data carries only a fixed status string under WORK_RESULT.
        Data dataToReturn = new Data.Builder()
                .putString(WORK_RESULT, "Jobs Finished")
                .build();
        return ListenableWorker.Result.success(dataToReturn);

    }
}
