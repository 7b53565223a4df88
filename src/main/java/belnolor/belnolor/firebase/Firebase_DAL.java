/*
 * Reads and writes per-user data through Firestore and Firebase Storage, keeping most of it in
 * subcollections under users/{userId}: terms agreements, live trips with their tickets,
 * validations and open-gate requests, favorites, recents, payment methods, tax numbers, vehicles,
 * tokens, and fixed documents under advanced. Callers share one object through getInstance, and
 * its constructor turns on offline persistence before any query runs. Most methods start an
 * asynchronous task and return at once. Results go to caller-supplied listeners or the interfaces
 * declared at the end, or are only logged. Upserts read a document and then choose update or set,
 * and bulk deletes list a collection and delete each document separately, so none of these
 * sequences is atomic.
 */
package belnolor.belnolor.firebase;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import belnolor.belnolor.PreferenceUtils;
import belnolor.belnolor.home.favorites.Favorite_DTO;
import belnolor.belnolor.profile.dtos.Notifications;
import belnolor.belnolor.profile.dtos.Payment_Method_Firebase;
import belnolor.belnolor.profile.dtos.Payment_Method_Old;
import belnolor.belnolor.profile.dtos.RouteFilters;
import belnolor.belnolor.profile.dtos.TaxNumber;
import belnolor.belnolor.profile.dtos.TermsAgreement_DTO;
import belnolor.belnolor.profile.dtos.User;
import belnolor.belnolor.profile.dtos.Vehicle;
import belnolor.belnolor.trip.Place_DTO;
import belnolor.belnolor.trip.firebase.LiveTripOpenGateRequests_DTO;
import belnolor.belnolor.trip.firebase.LiveTripTicketValidation_DTO;
import belnolor.belnolor.trip.firebase.LiveTrip_DTO;
import belnolor.belnolor.utils.DownloadImageTask;

public class Firebase_DAL {
    /**
     * Shared object handed out by getInstance. It stays null until the first call creates it.
     */
    private static Firebase_DAL instance = null;
    private final String TAG = "Firebase_DAL";

    /**
     * Every collection path in this class is resolved against this handle. Callbacks from its
     * tasks arrive after the calling method has already returned.
     */
    private final FirebaseFirestore db;

    /**
     * Firestore accepts settings only before the instance has been used for any other call. That
     * is why they are applied here, right after getInstance and before any method of this class
     * can query.
     */
    public Firebase_DAL() {
        db = FirebaseFirestore.getInstance();
        // With persistence on, reads can come from the local cache and writes are queued while the
        // device is offline. For that reason a success callback does not by itself prove the
        // server has the data.
        FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder()
                .setPersistenceEnabled(true)
                .build();
        db.setFirestoreSettings(settings);
    }

    /**
     * Creates the object on the first call and returns the same one afterwards, so the settings
     * above are applied once for the process.
     */
    public static Firebase_DAL getInstance() {
        if (instance == null) {
            instance = new Firebase_DAL();
        }
        return instance;
    }

    /**
     * Reads every document in users and only logs each id with its data. Nothing reaches the
     * caller, and a failed read is only logged as a warning.
     */
    public void getAllUsers() {
        db.collection("users")
                .get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        for (QueryDocumentSnapshot document : task.getResult()) {
                            Log.d(TAG, document.getId() + " => " + document.getData());
                        }
                    } else {
                        Log.w(TAG, "Error getting documents.", task.getException());
                    }
                });
    }

    // USER

    public void getUser(String userId, OnSuccessListener<DocumentSnapshot> onSuccessListener, OnFailureListener onFailureListener) {
        // One-shot read of users/{userId}. Firestore reports a missing document as a success whose
        // snapshot has exists() false, so the success listener must check exists() before reading
        // fields.
        db.collection("users")
                .document(userId)
                .get()
                .addOnSuccessListener(onSuccessListener)
                .addOnFailureListener(onFailureListener);
    }

    /**
     * The listener fires once with the current user document and again on every later change. The
     * registration returned by addSnapshotListener is not kept or returned, so this class gives
     * callers no way to remove it.
     */
    public void addUserChangeListener(String userId, EventListener<DocumentSnapshot> onSuccessListener) {
        db.collection("users")
                .document(userId)
                .addSnapshotListener(onSuccessListener);
    }

    public void createUser(String userId, User user, OnSuccessListener<Void> onSuccessListener) {
        // set without options replaces the whole document with user.encode(), dropping any field
        // the encoding leaves out. Only success is reported; there is no failure callback.
        db.collection("users/")
                .document(userId)
                .set(user.encode())
                .addOnSuccessListener(onSuccessListener);
    }

    public void updateUser(String userId, User user) {
        // Merge writes only the keys in user.encode() and keeps the other fields of the document.
        // The outcome is only logged, so callers cannot tell whether it succeeded.
        db.collection("users/")
                .document(userId)
                .set(user.encode(), SetOptions.merge())
                .addOnSuccessListener(aVoid -> Log.d(TAG, "onSuccess: User " + userId + " updated!!"))
                .addOnFailureListener(e -> Log.d(TAG, "onFailure: User " + userId + " not updated!!"));
    }

    public void updateMobi(String rawBenefitData){
        try {
            // Nothing is written when no user is signed in. The document id is the signed-in
            // user's uid rather than a parameter.
            if(FirebaseAuth.getInstance().getCurrentUser() != null) {
                DocumentReference docRef = db.collection("users/").document(FirebaseAuth.getInstance().getCurrentUser().getUid());

                // Produces {"mobicascais": {"rawBenefitData": value}}. Because the write uses
                // merge, the user's other top-level fields stay as they are.
                Map<String, Object> finalDataMap = new HashMap<>();
                Map<String, Object> mobiData = new HashMap<>();

                mobiData.put("rawBenefitData", rawBenefitData);

                finalDataMap.put("mobicascais", mobiData);

                // The returned task is not observed, so a failed write is silent. The catch only
                // sees exceptions thrown while the write is being built.
                docRef.set(finalDataMap, SetOptions.merge());
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    // Terms Agreement

    public void getTermsAgreement(String userId, String version, OnSuccessListener<DocumentSnapshot> onSuccessListener, OnFailureListener onFailureListener) {
        // Agreements are stored one document per version under the user, so each version has its
        // own acceptance record.
        db.collection("users/" + userId + "/termsAgreements")
                .document(version)
                .get()
                .addOnSuccessListener(onSuccessListener)
                .addOnFailureListener(onFailureListener);
    }

    public void createTermsAgreement(String userId, String version, TermsAgreement_DTO termsAgreement, OnSuccessListener<Void> onSuccessListener) {
        // set replaces any existing agreement for the same version. No failure listener is
        // attached.
        db.collection("users/" + userId + "/termsAgreements")
                .document(version)
                .set(termsAgreement.encode())
                .addOnSuccessListener(onSuccessListener);
    }

    public void updateTermsAgreement(String userId, TermsAgreement_DTO termsAgreement, TermsListener termsListener) {
        // Upsert keyed by the version stored in the DTO. The existing document is read first
        // because update() fails on a missing document, while set() would overwrite it whole.
        final DocumentReference sfDocRef = db.collection("users/" + userId + "/termsAgreements")
                .document(termsAgreement.getVersion());
        sfDocRef.get().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                DocumentSnapshot document = task.getResult();
                if (document.exists()) {
                    // Only the fields in encode() change; other fields of the stored agreement
                    // stay.
                    sfDocRef.update(termsAgreement.encode())
                            .addOnSuccessListener(aVoid -> {
                                // termsListener may be null. When it is given, it is called after
                                // a successful update or create, but not when the read or the
                                // update fails.
                                if(termsListener != null)
                                    termsListener.onTermsUpdated();
                                    Log.d(TAG, "TermsAgreementSnapshot successfully updated!");
                            })
                            .addOnFailureListener(e -> Log.w(TAG, "Error updating TermsAgreementSnapshot", e));
                } else {
                    Log.d(TAG, "No such document");
                    // The missing document is created under the same version id that the update
                    // path would have used.
                    createTermsAgreement(userId, termsAgreement.getVersion(), termsAgreement, aVoid -> {
                        if(termsListener != null)
                            termsListener.onTermsUpdated();
                        Log.d(TAG, "TermsAgreementSnapshot successfully created!");
                    });
                }
            } else {
                // After a failed read neither update nor create runs, and termsListener is never
                // called.
                Log.d(TAG, "get failed with ", task.getException());
            }
        });
    }

    // Live Trip

    public void addLiveTrip(String userId, String liveTripId, LiveTrip_DTO liveTrip, OnSuccessListener<Void> onSuccessListener) {
        // Full replace of users/{userId}/liveTrips/{liveTripId}. updateLiveTrip also uses it for
        // its create path.
        db.collection("users/" + userId + "/liveTrips")
                .document(liveTripId)
                .set(liveTrip.encode())
                .addOnSuccessListener(onSuccessListener);
    }

    public void getLiveTrip(String userId, String liveTripId, OnSuccessListener<DocumentSnapshot> onSuccessListener) {
        // Only a success listener is attached, so a failed read gives the caller no callback at
        // all.
        db.collection("users/" + userId + "/liveTrips/")
                .document(liveTripId)
                .get()
                .addOnSuccessListener(onSuccessListener);
    }

    public void deleteAllLiveTrips(String userId) {
        // Lists the user's live trips and then issues one delete per document. The deletes run
        // independently, so some may succeed while others fail. If the listing fails, nothing is
        // deleted and nothing is logged.
        db.collection("users/" + userId + "/liveTrips")
                .get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        for (QueryDocumentSnapshot liveTripSnapshot : task.getResult()) {
                            db.collection("users/" + userId + "/liveTrips")
                                    .document(liveTripSnapshot.getId())
                                    .delete()
                                    .addOnSuccessListener(aVoid -> Log.d(TAG, "LiveTripSnapshot successfully deleted!"))
                                    .addOnFailureListener(e -> Log.w(TAG, "Error deleting LiveTripSnapshot"));
                        }
                    }
                });
    }

    public void checkForLiveTrip(String userId, String liveTripId, ExistsListener existsListener){
        // Exactly one callback per call. An existing trip gives true with a one-element list
        // holding its id. A missing trip or a failed read gives false with a null list, so callers
        // must not assume the list is non-null.
        db.collection("users/" + userId + "/liveTrips/")
                .document(liveTripId)
                .get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        DocumentSnapshot document = task.getResult();
                        if (document.exists()) {
                                // singletonList is immutable, so callers cannot add to the list
                                // they receive.
                                existsListener.onComplete(true, Collections.singletonList(document.getId()));
                                Log.d(TAG, "checkForLiveTrip: Live Trip EXISTS");
                        } else {
                            existsListener.onComplete(false, null);
                            Log.d(TAG, "checkForLiveTrip: Live Trip doesn't exists");
                        }
                    }
                    else{
                        existsListener.onComplete(false, null);
                        Log.d(TAG, "checkForLiveTrip: Live Trip doesn't exists");
                    }
                });
    }

    public void updateLiveTrip(String userId, LiveTrip_DTO liveTrip) {
        // Upsert keyed by liveTrip.getDocumentID(). The existing document gets update() with the
        // encoded fields. A missing one is created in full through addLiveTrip.
        final DocumentReference sfDocRef = db.collection("users/" + userId + "/liveTrips")
                .document(liveTrip.getDocumentID());
        sfDocRef.get().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                DocumentSnapshot document = task.getResult();
                if (document.exists()) {
                    sfDocRef.update(liveTrip.encode())
                            .addOnSuccessListener(aVoid -> Log.d(TAG, "LiveTripSnapshot successfully updated!"))
                            .addOnFailureListener(e -> Log.w(TAG, "Error updating LiveTripSnapshot", e));
                } else {
                    // A trip that is not found is written with set() through addLiveTrip, so the
                    // whole encoded DTO is stored.
                    Log.d(TAG, "No such document");
                    addLiveTrip(userId, liveTrip.getDocumentID(), liveTrip, aVoid -> Log.d(TAG, "LiveTripSnapshot successfully created!"));
                }
            } else {
                // A failed read writes nothing and is only logged.
                Log.d(TAG, "get failed with ", task.getException());
            }
        });
    }

    public void addTripValidation(String userId, String liveTripId, String ticketId, LiveTripTicketValidation_DTO validation){
        // Each validation sits under tickets/{ticketId}/validations. The ticket document is
        // checked first so that it exists as a real document next to its subcollection.
        db.collection("users/" + userId + "/liveTrips/" + liveTripId + "/tickets")
                .document(ticketId)
                .get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        DocumentSnapshot document = task.getResult();
                        if (document.exists()) {
                            // The validation id is the validation timestamp in milliseconds, so
                            // 1234 ms gives id "1234". Two validations with the same millisecond
                            // on one ticket write to the same document, and the later set replaces
                            // the earlier.
                            db.collection("users/" + userId + "/liveTrips/" + liveTripId + "/tickets/" + ticketId + "/validations")
                                    .document(String.valueOf(validation.getTimestampRaw().getCalendar().getTimeInMillis()))
                                    .set(validation.encode())
                                    .addOnSuccessListener(aVoid -> Log.d(TAG, "addTripValidation: Added tripValidation to ticketId: " + ticketId));
                        }
                        else {
                            // Firestore queries do not return a parent that exists only through
                            // its subcollections. Without this empty ticket document,
                            // getLiveTripTickets would not list the ticket.
                            db.collection("users/" + userId + "/liveTrips/" + liveTripId + "/tickets/")
                                    .document(ticketId)
                                    .set(new HashMap<String, Object>())
                                    .addOnSuccessListener(aVoid -> {
                                        Log.d(TAG, "addTripValidation: Added Ticket: " + ticketId);
                                        // The validation is written only after the ticket write
                                        // succeeds. If creating the ticket fails, the validation
                                        // is never written.
                                        db.collection("users/" + userId + "/liveTrips/" + liveTripId + "/tickets/" + ticketId + "/validations")
                                                .document(String.valueOf(validation.getTimestampRaw().getCalendar().getTimeInMillis()))
                                                .set(validation.encode())
                                                .addOnSuccessListener(aVoid1 -> Log.d(TAG, "addTripValidation: Added tripValidation to ticketId: " + ticketId));
                                    });
                        }
                    } else {
                        Log.d(TAG, "get failed with ", task.getException());
                    }
                });
    }

    public void addOrUpdateOpenGateRequest(String userId, String liveTripId, String requestId, LiveTripOpenGateRequests_DTO openGateRequest) {
        // Same read-then-update-or-set upsert as updateLiveTrip, for
        // users/{userId}/liveTrips/{liveTripId}/openGateRequests/{requestId}.
        final DocumentReference sfDocRef = db.collection("users/" + userId + "/liveTrips/" + liveTripId + "/openGateRequests/")
                .document(requestId);
        sfDocRef.get().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                DocumentSnapshot document = task.getResult();
                if (document.exists()) {
                    sfDocRef.update(openGateRequest.encode())
                            .addOnSuccessListener(aVoid -> Log.d(TAG, "LiveTripOpenGateRequestSnapshot successfully updated!"))
                            .addOnFailureListener(e -> Log.w(TAG, "Error updating LiveTripOpenGateRequestSnapshot", e));
                } else {
                    // A missing request is created in full with set(), while an existing one only
                    // has its encoded fields updated.
                    db.collection("users/" + userId + "/liveTrips/" + liveTripId + "/openGateRequests")
                            .document(requestId)
                            .set(openGateRequest.encode())
                            .addOnSuccessListener(aVoid -> Log.d(TAG, "LiveTripOpenGateRequestSnapshot successfully created!"));
                }
            } else {
                Log.d(TAG, "get failed with ", task.getException());
            }
        });
    }

    public void getLastLiveTrip(String userId, LiveTripListener listener) {
        // Result flow: load every trip, sort by start time with the newest first, and hand the
        // newest to the listener only while it is still open. In every other case, including a
        // failed read, the listener gets null.
        db.collection("users/" + userId + "/liveTrips")
                .get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        List<LiveTrip_DTO> list = new ArrayList<>();
                        for (QueryDocumentSnapshot snapshot : task.getResult()) {
                            // A document that cannot be converted to LiveTrip_DTO is skipped with
                            // a stack trace, so one bad trip does not stop the others from
                            // loading.
                            try {
                                LiveTrip_DTO liveTrip_dto = snapshot.toObject(LiveTrip_DTO.class);
                            // The Firestore document id is copied onto the DTO so that later
                            // updateLiveTrip calls target the same document.
                            liveTrip_dto.setDocumentID(snapshot.getId());
                                list.add(liveTrip_dto);
                            }
                            catch (RuntimeException e){
                                e.printStackTrace();
                            }
                        }

                        // The comparator returns +1 when n1 < n2, which sorts in descending start
                        // time. For starts of 100 and 200, the trip starting at 200 comes first.
                        // Equal starts keep their relative order, because Collections.sort is
                        // stable.
                        Collections.sort(list, (m1, m2) -> {
                            long n1 = m1.getStartTimestampRaw().getDateWithTz().getTime();
                            long n2 = m2.getStartTimestampRaw().getDateWithTz().getTime();

                            if(n1 != n2) {
                                return n1 < n2 ? +1 : -1;
                            }
                            else {
                                return 0;
                            }
                        });

                        // Only the newest trip is examined. If it has an end timestamp or is
                        // cancelled, the result is null even when an older trip is still open.
                        if(list.size() > 0 && list.get(0).getEndTimestamp() == null && !list.get(0).isTripCancelled()){
                            listener.onLiveTrip(list.get(0));
                        }
                        else{
                            listener.onLiveTrip(null);
                        }

                    } else {
                        // A failed read is reported the same way as having no open trip.
                        listener.onLiveTrip(null);
                    }
                });
    }

    public void getLiveTripTickets(String userId, String liveTripId, LiveTripTicketsListener listener) {
        // Gives the ids of the ticket documents under the trip. Tickets written by
        // addTripValidation are included because it creates a real ticket document. On a failed
        // read the listener is never called.
        db.collection("users/" + userId + "/liveTrips/" + liveTripId + "/tickets")
                .get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        List<String> tickets = new ArrayList<>();
                        for (QueryDocumentSnapshot document : task.getResult()) {
                            tickets.add(document.getId());
                            Log.d(TAG, "getLiveTripTickets: TicketId: " + document.getId());
                        }
                        listener.onTickets(tickets);
                    }
                });
    }

    public void getTicketValidations(String userId, String liveTripId, String ticketId, TicketValidationsListener listener){
        // Converts every validation document under the ticket to a DTO, in the order the query
        // returns them. The listener is called only when the read succeeds.
        db.collection("users/" + userId + "/liveTrips/" + liveTripId + "/tickets/" + ticketId + "/validations")
                .get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        List<LiveTripTicketValidation_DTO> validations = new ArrayList<>();
                        for (QueryDocumentSnapshot document: task.getResult()){
                            validations.add(document.toObject(LiveTripTicketValidation_DTO.class));
                        }
                        listener.onTicketValidations(validations);
                    }
                });
    }

    // Favorites

    public void addFavorite(String userId, String favoriteId, Favorite_DTO favorite, OnSuccessListener<Void> onSuccessListener) {
        // Full replace at users/{userId}/favorites/{favoriteId}. The caller picks the id.
        db.collection("users/" + userId + "/favorites")
                .document(favoriteId)
                .set(favorite.encode())
                .addOnSuccessListener(onSuccessListener);
    }

    public void addFirebaseToken(String userId, String tokenId, boolean huawei, Context context){
        // The document id is tokenId, while the deviceToken field stores
        // PreferenceUtils.id(context) rather than tokenId.
        Map<String, Object> finalDataMap = new HashMap<>();

        finalDataMap.put("deviceToken", PreferenceUtils.id(context));
        // Seconds since the epoch, truncated to int, so 5,999 ms gives 5.
        finalDataMap.put("timestamp", (int) (System.currentTimeMillis() / 1000L));
        finalDataMap.put("isHuawei", huawei);

        // The result of set is not observed, so a failed write is silent.
        db.collection("users/" + userId + "/tokens")
                .document(tokenId)
                .set(finalDataMap);
    }

    public void checkFirebaseToken(String userId, String tokenId, boolean huawei, Context context){
        // Writes the token document only when the read shows it is absent, so an existing document
        // keeps its original timestamp. A failed read writes nothing.
        db.collection("users/" + userId + "/tokens/")
                .document(tokenId)
                .get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        DocumentSnapshot document = task.getResult();
                        if (!document.exists()) {
                            Log.d(TAG, "checkFirebaseToken: Token does not exists");
                            addFirebaseToken(userId, tokenId, huawei, context);
                        } else {
                            Log.d(TAG, "checkFirebaseToken: Token does exists");
                        }
                    }
                });
    }

    public void deleteUserComplete(String userId, OnSuccessListener<Void> onSuccessListener, OnFailureListener onFailureListener, String storageUrl) {
        // Starts every child cleanup and then the user document delete, without waiting for any of
        // them. The listeners report only the delete of the user document. Deleting a Firestore
        // document does not delete its subcollections, so each one is cleared on its own here.
        deletePhoto(userId, storageUrl);
        deleteAdvanced(userId);
        deleteAllFavorites(userId);
        deleteAllLiveTrips(userId);
        deleteAllPaymentMethods(userId);
        deleteAllRecents(userId);
        deleteAllTaxNumbers(userId);
        deleteAllFirebaseTokens(userId);
        deleteAllVehicles(userId);
        db.collection("users/")
                .document(userId)
                .delete()
                .addOnSuccessListener(onSuccessListener)
                .addOnFailureListener(onFailureListener);
    }

    public void deleteUser(String userId){
        // Clears favorites, recents, the notifications document and tokens, then deletes the user
        // document. Live trips, payment methods, tax numbers, vehicles, other documents under
        // advanced and the profile picture are left as they are. The outcome is only logged.
        deleteAllFavorites(userId);
        deleteAllRecents(userId);
        deleteNotifications(userId);
        deleteAllFirebaseTokens(userId);
        db.collection("users/")
                .document(userId)
                .delete()
                .addOnSuccessListener(aVoid -> Log.d(TAG, "User successfully deleted!"))
                .addOnFailureListener(e -> Log.w(TAG, "Error deleting User"));
    }

    public void deleteAdvanced(String userId){
        // Deletes every document under advanced, which includes the fixed notifications and
        // routeFilters documents used further down.
        db.collection("users/" + userId + "/advanced")
                .get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        for (QueryDocumentSnapshot advancedSnapshot : task.getResult()) {
                            db.collection("users/" + userId + "/advanced")
                                    .document(advancedSnapshot.getId())
                                    .delete()
                                    .addOnSuccessListener(aVoid -> Log.d(TAG, "AdvancedSnapshot successfully deleted!"))
                                    .addOnFailureListener(e -> Log.w(TAG, "Error deleting AdvancedSnapshot"));
                        }
                    }
                });
    }

    public void deleteFirebaseToken(String userId, String tokenId){
        // Deletes one token document. Firestore treats deleting a missing document as success, so
        // the success log does not prove the token existed.
        db.collection("users/" + userId + "/tokens/")
                .document(tokenId)
                .delete()
                .addOnSuccessListener(aVoid -> Log.d(TAG, "TokenSnapshot successfully deleted!"))
                .addOnFailureListener(e -> Log.w(TAG, "Error deleting TokenSnapshot"));
    }

    public void deleteAllFirebaseTokens(String userId){
        // Same list-then-delete loop as the other bulk deletes, applied to users/{userId}/tokens.
        db.collection("users/" + userId + "/tokens")
                .get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        for (QueryDocumentSnapshot advancedSnapshot : task.getResult()) {
                            db.collection("users/" + userId + "/tokens")
                                    .document(advancedSnapshot.getId())
                                    .delete()
                                    .addOnSuccessListener(aVoid -> Log.d(TAG, "TokenSnapshot successfully deleted!"))
                                    .addOnFailureListener(e -> Log.w(TAG, "Error deleting TokenSnapshot"));
                        }
                    }
                });
    }

    public void existsFavourite(String userId, String favoriteId, ExistsListener existsListener) {
        // Calls back true with a one-element id list when the favorite exists, and false with an
        // empty (not null) list when it is missing. On a failed read nothing is called back.
        DocumentReference docRef = db.collection("users/" + userId + "/favorites/")
                .document(favoriteId);
        docRef.get().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                DocumentSnapshot document = task.getResult();
                if (document.exists()) {
                    Log.d(TAG, "DocumentSnapshot data: " + document.getData());
                    existsListener.onComplete(true , new ArrayList<String>() {{
                        add(document.getId());
                    }});
                } else {
                    Log.d(TAG, "No such document");
                    existsListener.onComplete(false, new ArrayList<>());
                }
            } else {
                Log.d(TAG, "get failed with ", task.getException());
            }
        });
    }

    public void getAllFavorites(String userId, OnCompleteListener<QuerySnapshot> callback){
        // Passes the raw query task through, so the callback must check isSuccessful before
        // reading the result.
        db.collection("users/" + userId + "/favorites")
                .get()
                .addOnCompleteListener(callback);
    }

    public void getFavorite(String userId, String favoriteId, OnSuccessListener<DocumentSnapshot> onSuccessListener) {
        // Only success is reported. A missing favorite arrives as a snapshot with exists() false.
        db.collection("users/" + userId + "/favorites/")
                .document(favoriteId)
                .get()
                .addOnSuccessListener(onSuccessListener);
    }

    public void deleteFavorite(String userId, String favoriteId) {
        // Fire-and-forget delete. The overload below passes the outcome to the caller instead of
        // the log.
        db.collection("users/" + userId + "/favorites")
                .document(favoriteId)
                .delete()
                .addOnSuccessListener(aVoid -> Log.d(TAG, "FavoriteSnapshot successfully deleted!"))
                .addOnFailureListener(e -> Log.w(TAG, "Error deleting FavoriteSnapshot"));
    }

    public void deleteFavorite(String userId, String favoriteId, OnSuccessListener onSuccessListener, OnFailureListener onFailureListener) {
        // Raw OnSuccessListener, so the callback receives the Void result of the delete.
        db.collection("users/" + userId + "/favorites")
                .document(favoriteId)
                .delete()
                .addOnSuccessListener(onSuccessListener)
                .addOnFailureListener(onFailureListener);
    }

    public void deleteAllFavorites(String userId) {
        // Deletes the favorites one document at a time after listing them. A failed listing
        // deletes nothing.
        db.collection("users/" + userId + "/favorites")
                .get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        for (QueryDocumentSnapshot favoriteSnapshot : task.getResult()) {
                            db.collection("users/" + userId + "/favorites")
                                    .document(favoriteSnapshot.getId())
                                    .delete()
                                    .addOnSuccessListener(aVoid -> Log.d(TAG, "FavoriteSnapshot successfully deleted!"))
                                    .addOnFailureListener(e -> Log.w(TAG, "Error deleting FavoriteSnapshot"));
                        }
                    }
                });
    }

    public void updateFavorite(String userId, Favorite_DTO favorite) {
        // update() needs the document to exist, so a favorite whose id was never added fails and
        // is only logged. The id comes from getDocumentIdFirebase.
        db.collection("users/" + userId + "/favorites")
                .document(favorite.getDocumentIdFirebase())
                .update(favorite.encode())
                .addOnSuccessListener(aVoid -> Log.d(TAG, "FavoriteSnapshot successfully updated!"))
                .addOnFailureListener(e -> Log.w(TAG, "Error updating FavoriteSnapshot", e));
    }

    // Recents

    public void addRecent(String userId, String recentId, Place_DTO.MyPlace place, OnSuccessListener<Void> onSuccessListener) {
        // An empty or null id is replaced by the current time in milliseconds, so 1234 ms gives
        // "1234".
        if (recentId == null || recentId.equals(""))
            recentId = String.valueOf(System.currentTimeMillis());
        // The chosen id is stored on the place before encoding, so the caller's object carries the
        // id the document was written under.
        place.setDocumentID(recentId);
        db.collection("users/" + userId + "/recents")
                .document(recentId)
                .set(place.encode())
                .addOnSuccessListener(onSuccessListener);
    }

    public void getAllRecents(String userId, OnCompleteListener<QuerySnapshot> callback){
        // Passes back the raw query task over all recents in no particular order.
        db.collection("users/" + userId + "/recents")
                .get()
                .addOnCompleteListener(callback);
    }

    public void getLastRecents(String userId, OnCompleteListener<QuerySnapshot> callback){
        // Orders by the string field documentID, so the comparison is by characters: descending
        // puts "999" before "1000", and only ids of equal length, such as millisecond ids, come
        // out newest first. Documents that lack the field are left out by Firestore.
        db.collection("users/" + userId + "/recents")
                .orderBy("documentID", Query.Direction.DESCENDING)
                .get()
                .addOnCompleteListener(callback);
    }

    public void getRecent(String userId, String recentId, OnSuccessListener<DocumentSnapshot> onSuccessListener, OnFailureListener onFailureListener) {
        // An empty or null id calls the failure listener right away with a null exception and does
        // no read. existsRecent relies on this to fall back to its field searches.
        if (recentId == null || recentId.equals("")) {
            onFailureListener.onFailure(null);
        } else {
            db.collection("users/" + userId + "/recents/")
                    .document(recentId)
                    .get()
                    .addOnSuccessListener(onSuccessListener)
                    .addOnFailureListener(onFailureListener);
        }
    }

    private Task<QuerySnapshot> nullQuerySnapshot = new Task<QuerySnapshot>() {
        @Override
        public boolean isComplete() {
            return false;
        }

        @Override
        public boolean isSuccessful() {
            return false;
        }

        @Override
        public boolean isCanceled() {
            return false;
        }

        @Override
        public QuerySnapshot getResult() {
            return null;
        }

        @Override
        public <X extends Throwable> QuerySnapshot getResult(Class<X> aClass) throws X {
            return null;
        }

        @Override
        public Exception getException() {
            return null;
        }

        @Override
        public Task<QuerySnapshot> addOnSuccessListener(OnSuccessListener<? super QuerySnapshot> onSuccessListener) {
            return null;
        }

        @Override
        public Task<QuerySnapshot> addOnSuccessListener(Executor executor, OnSuccessListener<? super QuerySnapshot> onSuccessListener) {
            return null;
        }

        @Override
        public Task<QuerySnapshot> addOnSuccessListener(Activity activity, OnSuccessListener<? super QuerySnapshot> onSuccessListener) {
            return null;
        }

        @Override
        public Task<QuerySnapshot> addOnFailureListener(OnFailureListener onFailureListener) {
            return null;
        }

        @Override
        public Task<QuerySnapshot> addOnFailureListener(Executor executor, OnFailureListener onFailureListener) {
            return null;
        }

        @Override
        public Task<QuerySnapshot> addOnFailureListener(Activity activity, OnFailureListener onFailureListener) {
            return null;
        }
    };

    public void getRecentByLatLng(String userId, Place_DTO.MyPlace place, OnCompleteListener<QuerySnapshot> callback){
        // Equality on both coordinates as stored, so a place whose latitude or longitude differs
        // even slightly does not match.
        db.collection("users/" + userId + "/recents")
                .whereEqualTo("latitude", place.getLocation().getLatitude())
                .whereEqualTo("longitude", place.getLocation().getLongitude())
                .get()
                .addOnCompleteListener(callback);
    }

    public void getRecentByPlaceId(String userId, Place_DTO.MyPlace place, OnCompleteListener<QuerySnapshot> callback){
        // With no place id, the placeholder task is passed back at once on the calling thread, and
        // no query is made.
        if(place.getGooglePlaceId() != null && !place.getGooglePlaceId().equals(""))
            db.collection("users/" + userId + "/recents")
                    .whereEqualTo("googlePlaceId", place.getGooglePlaceId())
                    .get()
                    .addOnCompleteListener(callback);
        else
            callback.onComplete(nullQuerySnapshot);
    }

    public void getRecentByNameOrStreet(String userId, Place_DTO.MyPlace place, OnCompleteListener<QuerySnapshot> callback){
        // The name is searched when present. The street is searched only when the name is null or
        // empty, never both. With neither, the placeholder task is returned.
        if(place.getName() != null && !place.getName().equals("")) {
            db.collection("users/" + userId + "/recents")
                    .whereEqualTo("name", place.getName())
                    .get()
                    .addOnCompleteListener(callback);
        }
        else if(place.getStreet() != null && !place.getStreet().equals("")) {
            db.collection("users/" + userId + "/recents")
                    .whereEqualTo("street", place.getStreet())
                    .get()
                    .addOnCompleteListener(callback);
        }
        else
            callback.onComplete(nullQuerySnapshot);
    }

    public void existsRecent(String userId, Place_DTO.MyPlace place, ExistsListener existsListener) {
        // A null place gives no callback at all.
        if (place != null) {
            // First tries the recent's own document id. Only when that misses does it fall back to
            // three field searches.
            getRecent(userId, place.getDocumentID(),
                    documentSnapshot -> {
                        // A direct hit is reported by itself, without the field searches.
                        if (documentSnapshot.exists()) {
                            existsListener.onComplete(true, new ArrayList<String>() {{
                                add(documentSnapshot.getId());
                            }});
                        } else {
                            // The three queries are nested so they run one after another and add
                            // to the same ids list. A failed query adds nothing and the chain
                            // continues.
                            getRecentByLatLng(userId, place, firstTask -> {
                                List<String> ids = new ArrayList<>();
                                if (firstTask.isSuccessful()) {
                                    for (QueryDocumentSnapshot doc : firstTask.getResult()) {
                                        ids.add(doc.getId());
                                    }
                                }

                                getRecentByPlaceId(userId, place, secondTask -> {
                                    if (secondTask.isSuccessful()) {
                                        for (QueryDocumentSnapshot doc : secondTask.getResult()) {
                                            // Skips ids already collected. If the latitude and
                                            // longitude search found A and the place id search
                                            // finds A and B, the list becomes [A, B].
                                            if(!ids.contains(doc.getId()))
                                                ids.add(doc.getId());
                                        }
                                    }

                                    getRecentByNameOrStreet(userId, place, thirdTask -> {
                                        if (thirdTask.isSuccessful()) {
                                            for (QueryDocumentSnapshot doc : thirdTask.getResult()) {
                                                if(!ids.contains(doc.getId()))
                                                    ids.add(doc.getId());
                                            }
                                        }

                                        // exists is true when any of the three searches matched.
                                        // The list holds every matching id, so there can be more
                                        // than one.
                                        existsListener.onComplete(ids.size() > 0, ids);
                                    });
                                });
                            });
                        }
                    },
                    e -> getRecentByLatLng(userId, place, firstTask -> {
                        List<String> ids = new ArrayList<>();
                        if (firstTask.isSuccessful()) {
                            for (QueryDocumentSnapshot doc : firstTask.getResult()) {
                                ids.add(doc.getId());
                            }
                        }

                        getRecentByPlaceId(userId, place, secondTask -> {
                            if (secondTask.isSuccessful()) {
                                for (QueryDocumentSnapshot doc : secondTask.getResult()) {
                                    if(!ids.contains(doc.getId()))
                                        ids.add(doc.getId());
                                }
                            }

                            getRecentByNameOrStreet(userId, place, thirdTask -> {
                                if (thirdTask.isSuccessful()) {
                                    for (QueryDocumentSnapshot doc : thirdTask.getResult()) {
                                        if(!ids.contains(doc.getId()))
                                            ids.add(doc.getId());
                                    }
                                }

                                existsListener.onComplete(ids.size() > 0, ids);
                            });
                        });
                    }));
        }
    }

    public void deleteRecent(String userId, String recentId) {
        // Deletes one recent. The outcome is only logged.
        db.collection("users/" + userId + "/recents")
                .document(recentId)
                .delete()
                .addOnSuccessListener(aVoid -> Log.d(TAG, "RecentSnapshot successfully deleted!"))
                .addOnFailureListener(e -> Log.w(TAG, "Error deleting RecentSnapshot"));
    }

    public void deleteAllRecents(String userId) {
        // Lists the recents and deletes each one. A failed listing is silent.
        db.collection("users/" + userId + "/recents")
                .get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        for (QueryDocumentSnapshot recentSnapshot : task.getResult()) {
                            db.collection("users/" + userId + "/recents")
                                    .document(recentSnapshot.getId())
                                    .delete()
                                    .addOnSuccessListener(aVoid -> Log.d(TAG, "RecentSnapshot successfully deleted!"))
                                    .addOnFailureListener(e -> Log.w(TAG, "Error deleting RecentSnapshot"));
                        }
                    }
                });
    }

    public void updateRecent(String userId, Place_DTO.MyPlace recent) {
        // update() fails when recent.getDocumentID() names no existing document, and the failure
        // is only logged.
        db.collection("users/" + userId + "/recents")
                .document(recent.getDocumentID())
                .update(recent.encode())
                .addOnSuccessListener(aVoid -> Log.d(TAG, "RecentSnapshot successfully updated!"))
                .addOnFailureListener(e -> Log.w(TAG, "Error updating RecentSnapshot", e));
    }

    // Payment Method (old)

    public void addPaymentMethod(String userId, String paymentMethodId, Payment_Method_Old paymentMethod, OnSuccessListener<Void> onSuccessListener) {
        // Old and new payment method formats are written to the same paymentMethods collection, so
        // one listing can return both.
        db.collection("users/" + userId + "/paymentMethods")
                .document(paymentMethodId)
                .set(paymentMethod.encode())
                .addOnSuccessListener(onSuccessListener);
    }

    // Payment Method (new)

    public void addNewPaymentMethod(String userId, String paymentMethodId, Payment_Method_Firebase paymentMethod, OnSuccessListener<Void> onSuccessListener) {
        // Full replace of the payment method document in the new encoding.
        db.collection("users/" + userId + "/paymentMethods")
                .document(paymentMethodId)
                .set(paymentMethod.encode())
                .addOnSuccessListener(onSuccessListener);
    }

    public void checkAndCleanOldCreditCards(String userId, OldCreditCardListener oldCreditCardListener) {
        // Scans every payment method and deletes each one with type 1 whose acquirers map has the
        // key "1". The listener is called at most once per scan, on the first match, and not at
        // all when the read fails or nothing matches.
        getAllPaymentMethods(userId, task -> {
            if (task.isSuccessful()) {
                boolean found = false;
                for (QueryDocumentSnapshot document : task.getResult()) {
                    // A default object is made first so that the finally block still has an object
                    // when conversion throws.
                    Payment_Method_Firebase pm = new Payment_Method_Firebase();
                    Log.d(TAG, "PaymentMethod onComplete: " + document.getId() + " => " + document.getData());
                    try {
                        pm = document.toObject(Payment_Method_Firebase.class);
                    }
                    catch (Exception e){
                        Log.d("Error", "Document not found");
                    }
                    finally {
                        // finally runs even after a failed conversion, so the default object, with
                        // the document id set, goes through the same check.
                        pm.setId(document.getId());
                        if (pm.getType() == 1 && pm.getAcquirers() != null && pm.getAcquirers().containsKey("1")) {
                            // Each delete starts without waiting, so the listener can fire before
                            // the matching documents are gone.
                            getInstance().deletePaymentMethod(userId, pm.getId());
                            if(!found) {
                                oldCreditCardListener.onOldCreditCard();
                                found = true;
                            }
                        }
                    }
                }
            }
        });
    }

    public void getAllPaymentMethods(String userId, OnCompleteListener<QuerySnapshot> callback){
        // Passes the raw query task over every payment method document back to the caller.
        db.collection("users/" + userId + "/paymentMethods")
                .get()
                .addOnCompleteListener(callback);
    }

    public void getFirstPaymentMethods(String userId, OnCompleteListener<QuerySnapshot> callback){
        // Reads the whole collection with no limit or ordering, the same query as
        // getAllPaymentMethods.
        db.collection("users/" + userId + "/paymentMethods")
                .get()
                .addOnCompleteListener(callback);
    }

    public void getPaymentMethod(String userId, String paymentMethodId, OnSuccessListener<DocumentSnapshot> onSuccessListener) {
        // Only success is reported, and a missing document arrives with exists() false.
        db.collection("users/" + userId + "/paymentMethods/")
                .document(paymentMethodId)
                .get()
                .addOnSuccessListener(onSuccessListener);
    }

    public void updatePaymentMethod(String userId, Payment_Method_Firebase paymentMethod) {
        // update() needs an existing document at paymentMethod.getId(). A failure is only logged.
        db.collection("users/" + userId + "/paymentMethods")
                .document(paymentMethod.getId())
                .update(paymentMethod.encode())
                .addOnSuccessListener(aVoid -> Log.d(TAG, "PaymentMethodSnapshot successfully updated!"))
                .addOnFailureListener(e -> Log.w(TAG, "Error updating PaymentMethodSnapshot", e));
    }

    public void deletePaymentMethod(String userId, String paymentMethodId) {
        // Deletes one payment method. checkAndCleanOldCreditCards also calls it, through
        // getInstance.
        db.collection("users/" + userId + "/paymentMethods")
                .document(paymentMethodId)
                .delete()
                .addOnSuccessListener(aVoid -> Log.d(TAG, "TaxNumberSnapshot successfully deleted!"))
                .addOnFailureListener(e -> Log.w(TAG, "Error deleting TaxNumberSnapshot"));
    }

    public void deleteAllPaymentMethods(String userId) {
        // Same list-then-delete loop over paymentMethods.
        db.collection("users/" + userId + "/paymentMethods")
                .get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        for (QueryDocumentSnapshot paymentMethodSnapshot : task.getResult()) {
                            db.collection("users/" + userId + "/paymentMethods")
                                    .document(paymentMethodSnapshot.getId())
                                    .delete()
                                    .addOnSuccessListener(aVoid -> Log.d(TAG, "PaymentMethodSnapshot successfully deleted!"))
                                    .addOnFailureListener(e -> Log.w(TAG, "Error deleting PaymentMethodSnapshot"));
                        }
                    }
                });
    }

    // Tax Numbers

    public void addTaxNumber(String userId, String taxNumberId, TaxNumber taxNumber, OnSuccessListener<Void> onSuccessListener) {
        // Full replace at the id the caller gives.
        db.collection("users/" + userId + "/taxNumbers")
                .document(taxNumberId)
                .set(taxNumber.encode())
                .addOnSuccessListener(onSuccessListener);
    }

    public void getAllTaxNumbers(String userId, OnCompleteListener<QuerySnapshot> onCompleteListener) {
        // Passes the raw query task back. Callers check isSuccessful themselves.
        db.collection("users/" + userId + "/taxNumbers")
                .get()
                .addOnCompleteListener(onCompleteListener);
    }

    public void getTaxNumber(String userId, String taxNumberId, OnSuccessListener<DocumentSnapshot> onSuccessListener) {
        // Success only, with exists() false for a missing tax number.
        db.collection("users/" + userId + "/taxNumbers/")
                .document(taxNumberId)
                .get()
                .addOnSuccessListener(onSuccessListener);
    }

    public void updateTaxNumber(String userId, TaxNumber taxNumber) {
        // Writes all encoded fields to an existing document. A failure is only logged.
        db.collection("users/" + userId + "/taxNumbers")
                .document(taxNumber.getId())
                .update(taxNumber.encode())
                .addOnSuccessListener(aVoid -> Log.d(TAG, "TaxNumberSnapshot successfully updated!"))
                .addOnFailureListener(e -> Log.w(TAG, "Error updating TaxNumberSnapshot", e));
    }

    public void updateTaxNumberPreferred(String userId, TaxNumber taxNumber) {
        // Changes only the preferred field, so the other stored fields are kept. Setting the other
        // tax numbers to not preferred is left to the caller.
        db.collection("users/" + userId + "/taxNumbers")
                .document(taxNumber.getId())
                .update(TaxNumber.PREFERRED_KEY, taxNumber.isPreferred())
                .addOnSuccessListener(aVoid -> Log.d(TAG, "TaxNumberSnapshot successfully updated!"))
                .addOnFailureListener(e -> Log.w(TAG, "Error updating TaxNumberSnapshot", e));
    }

    public void deleteTaxNumber(String userId, String taxNumberId) {
        // Deletes one tax number. The outcome is only logged.
        db.collection("users/" + userId + "/taxNumbers")
                .document(taxNumberId)
                .delete()
                .addOnSuccessListener(aVoid -> Log.d(TAG, "TaxNumberSnapshot successfully deleted!"))
                .addOnFailureListener(e -> Log.w(TAG, "Error deleting TaxNumberSnapshot"));
    }

    public void deleteAllTaxNumbers(String userId) {
        // Lists the tax numbers and deletes each one.
        db.collection("users/" + userId + "/taxNumbers")
                .get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        for (QueryDocumentSnapshot taxNumberSnapshot : task.getResult()) {
                            db.collection("users/" + userId + "/taxNumbers")
                                    .document(taxNumberSnapshot.getId())
                                    .delete()
                                    .addOnSuccessListener(aVoid -> Log.d(TAG, "TaxNumberSnapshot successfully deleted!"))
                                    .addOnFailureListener(e -> Log.w(TAG, "Error deleting TaxNumberSnapshot"));
                        }
                    }
                });
    }

    // Vehicle

    public void addVehicle(String userId, String documentId, Vehicle vehicle, OnSuccessListener<Void> onSuccessListener) {
        // Full replace at documentId.
        db.collection("users/" + userId + "/vehicles")
                .document(documentId)
                .set(vehicle.encode())
                .addOnSuccessListener(onSuccessListener);
    }

    public void getAllVehicles(String userId, OnCompleteListener<QuerySnapshot> onCompleteListener) {
        // Raw query task over every vehicle document.
        db.collection("users/" + userId + "/vehicles")
                .get()
                .addOnCompleteListener(onCompleteListener);
    }

    public void getVehicle(String userId, String vehicleId, OnSuccessListener<DocumentSnapshot> onSuccessListener) {
        // Success only, with exists() false for a missing vehicle.
        db.collection("users/" + userId + "/vehicles/")
                .document(vehicleId)
                .get()
                .addOnSuccessListener(onSuccessListener);
    }

    public void updateVehicle(String userId, Vehicle vehicle, OnSuccessListener<Void> onSuccessListener) {
        // The caller's listener runs only on success. A failure goes to the log instead.
        db.collection("users/" + userId + "/vehicles")
                .document(vehicle.getId())
                .update(vehicle.encode())
                .addOnSuccessListener(onSuccessListener)
                .addOnFailureListener(e -> Log.w(TAG, "Error updating VehicleSnapshot", e));
    }

    public void updateVehiclePreferred(String userId, Vehicle vehicle) {
        // Writes only the default flag field, leaving the vehicle's other fields as they are.
        db.collection("users/" + userId + "/vehicles")
                .document(vehicle.getId())
                .update(Vehicle.ISDEFAULT_KEY, vehicle.getIsDefault())
                .addOnSuccessListener(aVoid -> Log.d(TAG, "VehicleSnapshot successfully updated!"))
                .addOnFailureListener(e -> Log.w(TAG, "Error updating VehicleSnapshot", e));
    }

    public void deleteVehicle(String userId, String vehicleId) {
        // Deletes one vehicle. The outcome is only logged.
        db.collection("users/" + userId + "/vehicles")
                .document(vehicleId)
                .delete()
                .addOnSuccessListener(aVoid -> Log.d(TAG, "VehicleSnapshot successfully deleted!"))
                .addOnFailureListener(e -> Log.w(TAG, "Error deleting VehicleSnapshot"));
    }

    public void deleteAllVehicles(String userId) {
        // Lists the vehicles and deletes each one.
        db.collection("users/" + userId + "/vehicles")
                .get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        for (QueryDocumentSnapshot vehicleSnapshot : task.getResult()) {
                            db.collection("users/" + userId + "/vehicles")
                                    .document(vehicleSnapshot.getId())
                                    .delete()
                                    .addOnSuccessListener(aVoid -> Log.d(TAG, "VehicleSnapshot successfully deleted!"))
                                    .addOnFailureListener(e -> Log.w(TAG, "Error deleting VehicleSnapshot"));
                        }
                    }
                });
    }

    // Notifications

    public void deleteNotifications(String userId){
        // Notifications are stored in the fixed document advanced/notifications. The delete's
        // outcome is not observed.
        db.collection("users/" + userId + "/advanced")
                .document("notifications")
                .delete();
    }

    public void saveNotifications(String userId, Notifications notifications, OnSuccessListener<Void> onSuccessListener) {
        // Full replace of the notifications document.
        db.collection("users/" + userId + "/advanced")
                .document("notifications")
                .set(notifications.encode())
                .addOnSuccessListener(onSuccessListener);
    }

    public void getNotifications(String userId, OnSuccessListener<DocumentSnapshot> onSuccessListener) {
        // Success only. A user with no saved notifications gives a snapshot with exists() false.
        db.collection("users/" + userId + "/advanced")
                .document("notifications")
                .get()
                .addOnSuccessListener(onSuccessListener);
    }

    public void updateNotifications(String userId, Notifications notifications, OnCompleteListener onCompleteListener) {
        // update() fails when the document is missing, so saveNotifications must have run first.
        // The complete listener gets both outcomes, in addition to the log listeners.
        db.collection("users/" + userId + "/advanced")
                .document("notifications")
                .update(notifications.encode())
                .addOnCompleteListener(onCompleteListener)
                .addOnSuccessListener(aVoid -> Log.d(TAG, "NotificationsSnapshot successfully updated!"))
                .addOnFailureListener(e -> Log.w(TAG, "Error updating NotificationsSnapshot", e));
    }

    // Route Filters

    public void saveRouteFilters(String userId, RouteFilters routeFilters, OnSuccessListener<Void> onSuccessListener) {
        // The fixed document advanced/routeFilters is fully replaced.
        db.collection("users/" + userId + "/advanced")
                .document("routeFilters")
                .set(routeFilters.encode())
                .addOnSuccessListener(onSuccessListener);
    }

    public void getRouteFilters(String userId, OnSuccessListener<DocumentSnapshot> onSuccessListener) {
        // Success only, with exists() false when nothing has been saved yet.
        db.collection("users/" + userId + "/advanced")
                .document("routeFilters")
                .get()
                .addOnSuccessListener(onSuccessListener);
    }

    public void updateRouteFilters(String userId, RouteFilters routeFilters, OnCompleteListener onCompleteListener) {
        // Needs an existing routeFilters document. The complete listener sees both success and
        // failure.
        db.collection("users/" + userId + "/advanced")
                .document("routeFilters")
                .update(routeFilters.encode())
                .addOnCompleteListener(onCompleteListener)
                .addOnSuccessListener(aVoid -> Log.d(TAG, "RouteFiltersSnapshot successfully updated!"))
                .addOnFailureListener(e -> Log.w(TAG, "Error updating RouteFiltersSnapshot", e));
    }

    // Storage

    public StorageReference getUserPhotoReference(String userId, String storageUrl) {
        // Same object path that uploadPhoto, deletePhoto and downloadPhoto use. storageUrl picks
        // the Storage bucket.
        return FirebaseStorage.getInstance(storageUrl).getReference().child("users/" + userId + "/profilePicture/profile.jpg");
    }

    public void uploadPhoto(String userId, byte[] bytes, OnCompleteListener<Uri> onCompleteListener, String storageUrl) {
        // Each user has one profile picture path, so a new upload overwrites the old one.
        StorageReference myStorage = FirebaseStorage.getInstance(storageUrl).getReference().child("users/" + userId + "/profilePicture/profile.jpg");

        UploadTask uploadTask = myStorage.putBytes(bytes);

        // Chains the upload to a download URL lookup, so the callback gets the file's URL rather
        // than the upload result.
        Task<Uri> urlTask = uploadTask.continueWithTask(task -> {
            if (!task.isSuccessful()) {
                // Rethrowing makes urlTask fail with the upload's own exception instead of asking
                // for the URL of an object that was not written.
                throw task.getException();
            }

            // Continue with the task to get the download URL
            return myStorage.getDownloadUrl();
        });
        urlTask.addOnCompleteListener(onCompleteListener)
               .addOnFailureListener(e -> Log.w(TAG, "Error uploading Photo", e))
               .addOnFailureListener(e -> Log.w(TAG, "Error uploading Photo", e));
    }

    public void uploadPhoto(String userId, Uri imageUri, OnCompleteListener<Uri> onCompleteListener, String storageUrl) {
        // Same chain as the byte-array overload, but the content is read from the file or content
        // Uri.
        StorageReference myStorage = FirebaseStorage.getInstance(storageUrl).getReference().child("users/" + userId + "/profilePicture/profile.jpg");

        UploadTask uploadTask = myStorage.putFile(imageUri);

        Task<Uri> urlTask = uploadTask.continueWithTask(task -> {
            if (!task.isSuccessful()) {
                throw task.getException();
            }

            // Continue with the task to get the download URL
            return myStorage.getDownloadUrl();
        });
        urlTask.addOnCompleteListener(onCompleteListener)
               .addOnFailureListener(e -> Log.w(TAG, "Error uploading Photo", e));
    }

    public void deletePhoto(String userId, String storageUrl) {
        // The result of the delete is not observed, so a missing picture or a failed delete goes
        // unreported.
        StorageReference photoRef = FirebaseStorage.getInstance(storageUrl).getReference().child("users/" + userId + "/profilePicture/profile.jpg");

        photoRef.delete();
    }

    public void downloadPhoto(String userId, ImageView profileImageView, DownloadImageTask.DownloadPhotoListener downloadPhotoListener, String storageUrl, Context context) {
        // Looks up the download URL and then hands it to DownloadImageTask, which receives the
        // target view, the name "profileImage.jpg", the listener and the context.
        StorageReference reference = FirebaseStorage.getInstance(storageUrl).getReference().child("users/" + userId + "/profilePicture/profile.jpg");

        reference.getDownloadUrl().addOnSuccessListener(uri -> {
            Log.d(TAG, "SUCCESS getting Image URI");
            try {
                // new URL throws MalformedURLException only on a malformed string. That case is
                // printed, and no download starts.
                new DownloadImageTask(profileImageView, "profileImage.jpg", downloadPhotoListener, context).execute(new URL(uri.toString()));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        })
        .addOnFailureListener(e -> Log.w(TAG, "Error getting Image URI", e));
    }

    // Listeners

    public interface ExistsListener {
        /**
         * The paths passed are document ids, not full paths. When nothing exists, checkForLiveTrip
         * passes null while existsFavourite and existsRecent pass an empty list.
         */
        void onComplete(boolean exists, List<String> paths);
    }

    public interface TicketValidationsListener {
        /**
         * Gets the validations converted from one ticket's subcollection, only after a successful
         * read.
         */
        void onTicketValidations(List<LiveTripTicketValidation_DTO> validations);
    }

    public interface LiveTripTicketsListener {
        /**
         * Gets ticket document ids, only after a successful read.
         */
        void onTickets(List<String> tickets);
    }

    public interface LiveTripListener {
        /**
         * liveTrip is null when no open trip exists or the read failed.
         */
        void onLiveTrip(LiveTrip_DTO liveTrip);
    }

    public interface OldCreditCardListener {
        /**
         * Called once per scan in checkAndCleanOldCreditCards, on the first matching card.
         */
        void onOldCreditCard();
    }

    public interface TermsListener {
        /**
         * Called after updateTermsAgreement has updated or created the agreement, but not when it
         * fails.
         */
        void onTermsUpdated();
    }

}
