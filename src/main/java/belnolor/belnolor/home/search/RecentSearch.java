/*
 * Loads the signed-in user's recent places from Firebase_DAL into a RecyclerView, through one
 * shared instance. fillAdapter skips repeated Google place ids, shows at most five unless all are
 * requested, and toggles the "more" link. Past fifteen entries it deletes the extras from the
 * backend. It then builds a RecentPlacesAdapter whose taps report the list and the tapped position
 * to a UnifiedCallback.
 */
package belnolor.belnolor.home.search;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import belnolor.belnolor.adapters.RecentPlacesAdapter;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.trip.Place_DTO;

public class RecentSearch {
    /**
     * Created lazily by the synchronized getInstance and kept for the life of the process.
     */
    private static RecentSearch instance = null;


    /**
     * The minimum cap is how many places the collapsed view shows. The maximum cap is how many
     * recents are kept before older ones are deleted.
     */
    private final int recentsMinCap = 5,recentsMaxCap=15;

    /**
     * Replaced on each successful load. After a failed load the recycler is given the previous
     * adapter, or null if none was built yet.
     */
    private RecentPlacesAdapter mAdapter;



    private RecentSearch() {
    }

    public interface UnifiedCallback {
        void onPlaceSelected(ArrayList<Place_DTO.MyPlace> myPlacesList, int position);
    }

    public static synchronized RecentSearch getInstance() {
        if (instance == null) {
            instance = new RecentSearch();
        }
        return instance;
    }

    /**
     * Needs a signed-in Firebase user, because the uid is read directly. The views are updated
     * later, inside the asynchronous callback.
     */
    public void fillAdapter(boolean isShow2All, RecyclerView mRecentsRecycler, TextView mRecentsHeader, TextView moreRecents, TextView mEmptyRecentsText, UnifiedCallback callback) {
        ArrayList<Place_DTO.MyPlace> myPlacesList = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        Firebase_DAL.getInstance().
                getLastRecents(FirebaseAuth.getInstance().getCurrentUser().getUid(), task -> {
                    if (task.isSuccessful()) {
                        for (DocumentSnapshot s : task.getResult()) {
                            Place_DTO.MyPlace myPlace = s.toObject(Place_DTO.MyPlace.class);
                            myPlace.setDocumentID(s.getId());
                            // In collapsed mode the loop keeps running but stops adding after five
                            // unique places. Example: eight documents with two repeated place ids
                            // give the first five distinct places.
                            if (isShow2All || myPlacesList.size() < recentsMinCap) {
                                if (ids.contains(myPlace.getGooglePlaceId())) {
                                    continue;
                                }
                                myPlacesList.add(myPlace);
                                ids.add(myPlace.getGooglePlaceId());
                            }
                        }
                        // The link appears once the collapsed list reaches five, even if there are
                        // exactly five recents.
                        if (!isShow2All && myPlacesList.size() >= recentsMinCap)
                            moreRecents.setVisibility(View.VISIBLE);
                        else
                            moreRecents.setVisibility(View.GONE);
                        // Only the show-all list can pass fifteen. Example: 18 entries give
                        // removeCount 3, and each pass deletes the element at index 15 as later
                        // ones shift down, removing entries 15, 16 and 17 locally and in Firebase.
                        if (myPlacesList.size() > recentsMaxCap) {
                            int removeCount = myPlacesList.size() - recentsMaxCap;
                            for (int i = 0; i < removeCount; i++) {
                                Place_DTO.MyPlace myPlace = myPlacesList.get(recentsMaxCap);
                                Firebase_DAL.getInstance().deleteRecent(FirebaseAuth.getInstance().getCurrentUser().getUid(), myPlace.getDocumentID());
                                myPlacesList.remove(myPlace);
                                ids.remove(myPlace.getDocumentID());
                            }
                        }

                        // The click lambda captures the final, trimmed list, so positions reported
                        // to the callback match the rows shown.
                        mAdapter = new RecentPlacesAdapter(myPlacesList, position -> {
                            if (callback != null)
                                callback.onPlaceSelected(myPlacesList, position);
                        });
                    }
                    mRecentsRecycler.setAdapter(mAdapter);
                    // Also reached after a failed load, since the list is then still empty.
                    if (myPlacesList.isEmpty()) {
                        mEmptyRecentsText.setVisibility(View.GONE);
                        mRecentsHeader.setVisibility(View.GONE);
                    }
                });

    }
}
