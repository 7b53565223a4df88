/*
 * Runs as a periodic job that fetches nothing: it overwrites the stored invitations with an empty
 * list, broadcasts the OK action both locally and app-wide, and reports success. It has no latch
 * and no callback, so it never waits and never returns a retry.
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

import java.util.ArrayList;
import java.util.List;

import belnolor.belnolor.travelCards.enterprise.InvitationsPersistence_DAL;
import belnolor.belnolor.travelCards.enterprise.dtos.Invitation_DTO;

public class InvitationsWorker extends Worker {

    public static String ACTION_INVITATIONS_UPDATE_OK = "invitationsUpdateOK";
    public static String ACTION_INVITATIONS_UPDATE_FAILED = "invitationsUpdateFailed";

    private final static String WORK_RESULT = "work_result";
    private final static String TAG = "InvitationsWorker";


    private List<Invitation_DTO> invitations = new ArrayList<>();

    public InvitationsWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        //clear the stored invitations
        invitations = new ArrayList<>();
        InvitationsPersistence_DAL.saveInvitations(invitations, getApplicationContext().getSharedPreferences(InvitationsPersistence_DAL.INVITATIONS_PREFS, Context.MODE_PRIVATE));
        // Receivers are told the update succeeded, and they find an empty invitation list in
        // SharedPreferences.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(ACTION_INVITATIONS_UPDATE_OK));
        getApplicationContext().sendBroadcast(new Intent(ACTION_INVITATIONS_UPDATE_OK));

        Data dataToReturn = new Data.Builder()
                .putString(WORK_RESULT, "Jobs Finished")
                .build();
        return ListenableWorker.Result.success(dataToReturn);

    }
}
