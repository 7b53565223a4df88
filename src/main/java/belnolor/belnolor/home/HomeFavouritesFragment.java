/*
 * Shows the user's saved places as a list whose first two rows are the Home and Work slots,
 * followed by one starred row per other favorite. fillAdapter rebuilds two parallel lists on every
 * refresh. favorites holds the stored records in query order, and favouritesList holds the display
 * rows, each carrying the index of its record in favorites, or -1 for an unset slot. Tapping an
 * unset slot or the add button opens SearchActivity for a result, and onActivityResult saves or
 * forwards the chosen place and calls fillAdapter again. Tapping a set row broadcasts that place
 * as JSON for another component to route to.
 */
package belnolor.belnolor.home;

import static android.app.Activity.RESULT_OK;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.adapters.FavouriteAdapter;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.home.favorites.FavoriteActivity;
import belnolor.belnolor.home.favorites.Favorite_DTO;
import belnolor.belnolor.home.search.SearchActivity;
import belnolor.belnolor.home.search.SearchInMapFragment;
import belnolor.belnolor.trip.Place_DTO;
import belnolor.belnolor.utils.CustomSnackBar;
import belnolor.belnolor.utils.Type;

public class HomeFavouritesFragment extends Fragment implements FavouriteAdapter.FavouriteListener{
    private static String TAG = "HomeFavouritesFragment";
    public static String FAVORITE_PREFS = "favoritePreferences";
    public static String FAVORITE_KEY = "favoriteKey";
    /**
     * Display rows backing favAdapter; rows 0 and 1 are reserved for Home and Work, and later rows
     * are other favorites appended in query order.
     */
    private List<Shortcut> favouritesList;
    private FavouriteAdapter favAdapter;
    private RecyclerView favRV;
    private LinearLayout containerRV;
    private TextView addFavoriteContainer;
    private LinearLayoutManager mLayoutManager;
    private ItemTouchHelper mItemTouchHelper;
    private FirebaseAnalytics mFireBaseAnalytics;
    /**
     * Fixed row positions of the Home and Work slots in favouritesList; onItemClick and
     * fillAdapter both depend on these two rows being added first.
     */
    final int HOME_POSITION = 0;
    final int WORK_POSITION = 1;

    /**
     * Stored favorite records in the order the query returned them; a Shortcut's index points into
     * this list, so it has to be rebuilt together with favouritesList.
     */
    private List<Favorite_DTO> favorites = new ArrayList<>();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_favourites, container, false);
        mLayoutManager = new LinearLayoutManager(getContext());


        favRV = rootView.findViewById(R.id.favRV);
        favRV.setHasFixedSize(true);

        mFireBaseAnalytics = FirebaseAnalytics.getInstance(getContext());

        favRV.setLayoutManager(mLayoutManager);

        // Binds the adapter with the two placeholder rows right away; real data is filled in when
        // the asynchronous query returns.
        fillAdapter();

        containerRV = rootView.findViewById(R.id.containerRV);
        addFavoriteContainer = rootView.findViewById(R.id.addFavoriteContainer);

        // Opening search with SEARCH_FAVORITE and REQUEST_ADD_FAVORITE makes the chosen place come
        // back through onActivityResult, which hands it to addFavorite for naming.
        addFavoriteContainer.setOnClickListener(v -> {
            // Set home or work or another address
            Intent i = new Intent(getContext(), SearchActivity.class);
            i.setAction(SearchActivity.ACTION_GET_NEW_PLACE);
            i.putExtra(SearchActivity.EXTRA_SHOW_MY_LOCATION, true);
            i.putExtra(SearchInMapFragment.SEARCH_TYPE_KEY, SearchInMapFragment.SEARCH_FAVORITE);
            startActivityForResult(i, SearchActivity.REQUEST_ADD_FAVORITE);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        return rootView;
    }

    private void fillAdapter() {
        // Skipped when the fragment is not attached, since getString below needs a context.
        if(getContext() != null) {
            // Both lists start empty on each call and a new adapter is bound to the new
            // favouritesList, so rows from the previous load are dropped.
            favorites = new ArrayList<>();
            favouritesList = new ArrayList<>();

            // Home and Work always start as placeholders with index -1, which onItemClick reads as
            // not yet set.
            favouritesList.add(new Shortcut(getString(R.string.home), getString(R.string.tap_to_set), R.drawable.ic_home_eva, -1));
            favouritesList.add(new Shortcut(getString(R.string.work), getString(R.string.tap_to_set), R.drawable.ic_work_eva, -1));

            favAdapter = new FavouriteAdapter(favouritesList, this);
            favRV.setAdapter(favAdapter);


            // Set favorites list
            Firebase_DAL.getInstance().getAllFavorites(FirebaseAuth.getInstance().getCurrentUser().getUid(), task -> {
                // On a failed query nothing more happens, so only the two placeholder rows stay
                // shown.
                if (task.isSuccessful()) {
                    for (QueryDocumentSnapshot document : task.getResult()) {
                        Log.d(TAG, "onComplete: " + document.getId() + " => " + document.getData());

                        // A document with a place field is read as is, taking its Firebase id from
                        // its own documentID field when present and its local id from the document
                        // id.
                        if (document.getData().get("place") != null) {
                            Favorite_DTO favorite = document.toObject(Favorite_DTO.class);
                            if (document.getData().get("name") != null) {
                                favorite.setNameFavorite(document.getData().get("name").toString());
                            }
                            if (document.getData().get("documentID") != null) {
                                favorite.setDocumentIdFirebase(document.getData().get("documentID").toString());
                            }
                            favorite.decode(document.getData());
                            favorite.setDocumentID(document.getId());
                            favorites.add(favorite);
                        } else {
                            // A document without a place field is rewritten: its document id
                            // becomes the Firebase id, the local id is set to the current time in
                            // milliseconds, and it is deleted and then added again under that same
                            // id through Firebase_DAL, with no listener on the add.
                            Favorite_DTO favorite = document.toObject(Favorite_DTO.class);
                            if (document.getData().get("name") != null) {
                                favorite.setNameFavorite(document.getData().get("name").toString());
                            }
                            favorite.setDocumentIdFirebase(document.getId());
                            favorite.decode(document.getData());
                            favorite.setDocumentID(String.valueOf(System.currentTimeMillis()));

                            Firebase_DAL.getInstance().deleteFavorite(FirebaseAuth.getInstance().getCurrentUser().getUid(), favorite.getDocumentIdFirebase(), aVoid -> Log.d(TAG, "FavoriteSnapshot successfully deleted!"), e -> Log.d(TAG, "Error deleting FavoriteSnapshot!"));
                            Firebase_DAL.getInstance().addFavorite(FirebaseAuth.getInstance().getCurrentUser().getUid(), favorite.getDocumentIdFirebase(), favorite, null);
                            favorites.add(favorite);
                        }
                    }

                    // Checked again because the fragment may have been detached while the query
                    // ran.
                    if (getContext() != null) {
                        if (favorites.size() > 0) {

                            // Example: results [other A, home, other B] give Home index 1, Work
                            // index -1, then A with index 0 at row 2 and B with index 2 at row 3.
                            for (int i = 0; i < favorites.size(); i++) {
                                Favorite_DTO favorite = favorites.get(i);

                                // Only these exact Firebase ids fill the fixed slots; a match
                                // replaces the placeholder text with its street, or with
                                // secondaryText when the street is empty.
                                if (favorite.getDocumentIdFirebase().equals("belnolor-work")) {
                                    favouritesList.get(WORK_POSITION).setImageResId(R.drawable.ic_work_eva);
                                    favouritesList.get(WORK_POSITION).setDescription(!favorite.getStreet().isEmpty() ? favorite.getStreet() : favorite.secondaryText());
                                    favouritesList.get(WORK_POSITION).setIndex(i);
                                } else if (favorite.getDocumentIdFirebase().equals("belnolor-home")) {
                                    favouritesList.get(HOME_POSITION).setImageResId(R.drawable.ic_home_eva);
                                    favouritesList.get(HOME_POSITION).setDescription(!favorite.getStreet().isEmpty() ? favorite.getStreet() : favorite.secondaryText());
                                    favouritesList.get(HOME_POSITION).setIndex(i);
                                } else {
                                    // Any other favorite gets a new starred row after the fixed
                                    // slots, titled with its name.
                                    favouritesList.add(new Shortcut(favorite.getNameFavorite(), !favorite.getStreet().isEmpty() ? favorite.getStreet() : favorite.secondaryText(), R.mipmap.ic_star_eva, i));
                                }
                            }
                        }

                        // favAdapter holds this same favouritesList, so this notify shows the rows
                        // appended or changed above.
                        favAdapter.notifyDataSetChanged();
                    }

                    if (favouritesList.isEmpty()) {
                        containerRV.setVisibility(View.GONE);
                    } else {
                        containerRV.setVisibility(View.VISIBLE);
                    }

                }
            });
        }
    }

    /**
     * Sends the place as Gson JSON in a local broadcast with action favoriteClicked under the
     * extra place; this fragment starts no route itself.
     */
    private void startRouteToFavorite(Place_DTO.MyPlace favorite) {
        Gson gson = new Gson();
        String placeJSON = gson.toJson(favorite);

        Intent intent = new Intent("favoriteClicked");
        intent.putExtra("place", placeJSON);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK, such as a cancelled search, are ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == SearchActivity.REQUEST_SET_HOME || requestCode == SearchActivity.REQUEST_SET_WORK) {
                boolean isHome = requestCode == SearchActivity.REQUEST_SET_HOME;
                CustomSnackBar.Companion.infoToast(
                        requireActivity(),
                        getString(isHome ? R.string.home_added : R.string.work_added),
                        false,
                        Type.SUCCESS,
                        true,
                        R.drawable.ic_checkmark_circle_small
                );
                // The returned place arrives as a string extra that MyPlace parses; it is then
                // copied field by field into a new favorite.
                Place_DTO.MyPlace place = new Place_DTO.MyPlace(data.getStringExtra(SearchActivity.PLACE_KEY));
                Favorite_DTO favoriteDTO = new Favorite_DTO(place.getDocumentID(), place.getName(), place.getStreet(), place.getCity(), place.getDistrict(), place.getLatitude(), place.getLongitude(), place.getGooglePlaceId(), place.getPlace_types(), place.getCountry_id(), place.getCountry_full(), place.getPostal_code(), place.getCityBounds());
                // The Firebase id comes from string resources; fillAdapter puts this record in a
                // fixed slot only if the resource text equals the literal id it compares against.
                favoriteDTO.setDocumentIdFirebase(getString(isHome ? R.string.favorite_home : R.string.favorite_work));
                // Home and Work rows take their title from the placeholder text, so no name is
                // stored.
                favoriteDTO.setNameFavorite("");
                // The list is refreshed only from the save's success callback, so the new slot
                // appears after the write completes.
                Firebase_DAL.getInstance().addFavorite(FirebaseAuth.getInstance().getCurrentUser().getUid(), getString(isHome ? R.string.favorite_home : R.string.favorite_work), favoriteDTO, aVoid -> {
                    if (mFireBaseAnalytics != null) {
                        mFireBaseAnalytics.logEvent(isHome ? "favHome_added" : "favWork_added", new Bundle());
                    }
                    favAdapter.notifyDataSetChanged();
                    fillAdapter();
                });
            } else if (requestCode == SearchActivity.REQUEST_ADD_FAVORITE) {
                // A place picked from the add button is not saved here; addFavorite opens
                // FavoriteActivity, whose own result then triggers the refresh below.
                Place_DTO.MyPlace favorite = new Place_DTO.MyPlace(data.getStringExtra(SearchActivity.PLACE_KEY));
                addFavorite(favorite);
            } else if (requestCode == FavoriteActivity.REQUEST_ADD_FAVORITE) {
                CustomSnackBar.Companion.infoToast(
                        requireActivity(),
                        getString(R.string.favourite_added),
                        false,
                        Type.SUCCESS,
                        true,
                        R.drawable.ic_checkmark_circle_small
                );

                // Reloads everything so the new row and its index are rebuilt from stored data.
                fillAdapter();
            } else if (requestCode == FavoriteActivity.REQUEST_EDIT_FAVORITE) {
                if (resultCode == RESULT_OK) {
                    // FavoriteActivity marks a deletion with EXTRA_DELETE; any other OK result
                    // counts as an edit.
                    if (data.hasExtra(FavoriteActivity.EXTRA_DELETE)) {
                        CustomSnackBar.Companion.infoToast(
                                requireActivity(),
                                getString(R.string.favourite_deleted),
                                false,
                                Type.SUCCESS,
                                true,
                                R.drawable.ic_checkmark_circle_small
                        );
                    } else {
                        CustomSnackBar.Companion.infoToast(
                                requireActivity(),
                                getString(R.string.favourite_edited),
                                false,
                                Type.SUCCESS,
                                true,
                                R.drawable.ic_checkmark_circle_small
                        );
                    }

                    fillAdapter();
                }
            }
        }
    }

    /**
     * Copies the place into a favorite and passes it as JSON to FavoriteActivity, started for
     * REQUEST_ADD_FAVORITE so its result returns to onActivityResult.
     */
    public void addFavorite(Place_DTO.MyPlace place) {
        Favorite_DTO favorite = new Favorite_DTO(place.getDocumentID(), place.getName(), place.getStreet(), place.getCity(), place.getDistrict(), place.getLatitude(), place.getLongitude(), place.getGooglePlaceId(), place.getPlace_types(), place.getCountry_id(), place.getCountry_full(), place.getPostal_code(), place.getCityBounds());

        Intent i = new Intent(getContext(), FavoriteActivity.class).setAction(FavoriteActivity.ACTION_ADD_FAVORITE);
        i.putExtra(FavoriteActivity.EXTRA_FAVORITE, favorite.getJSON());
        startActivityForResult(i, FavoriteActivity.REQUEST_ADD_FAVORITE);
        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * A Home or Work row with index -1 opens search to set it; any other row, including a set Home
     * or Work, routes to the favorite its index points at.
     */
    @Override
    public void onItemClick(int position) {
        if (position == HOME_POSITION && favouritesList.get(HOME_POSITION).getIndex() == -1) {
            startActivityForFavorites(SearchActivity.EXTRA_HOME, SearchActivity.REQUEST_SET_HOME);
        } else if (position == WORK_POSITION && favouritesList.get(WORK_POSITION).getIndex() == -1) {
            startActivityForFavorites(SearchActivity.EXTRA_WORK, SearchActivity.REQUEST_SET_WORK);
        } else {
            startRouteToFavorite(favorites.get(favouritesList.get(position).getIndex()));
        }
        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Same search launch as the add button, but with the slot extra and a slot-specific request
     * code, so onActivityResult knows which slot to save.
     */
    private void startActivityForFavorites(String extra, int extraRequest) {
        // Set home or work address
        Intent i = new Intent(getContext(), SearchActivity.class);
        i.setAction(SearchActivity.ACTION_GET_NEW_PLACE);
        i.putExtra(SearchActivity.EXTRA_SHOW_MY_LOCATION, true);
        i.putExtra(SearchInMapFragment.SEARCH_TYPE_KEY, SearchInMapFragment.SEARCH_FAVORITE);
        i.putExtra(extra, extra);
        startActivityForResult(i, extraRequest);
    }

    /**
     * Passes the Firebase id of the row's favorite and the row position to FavoriteActivity; the
     * row's index must point at a loaded record.
     */
    @Override
    public void onEditClick(int position) {
        Intent i = new Intent(getContext(), FavoriteActivity.class).setAction(FavoriteActivity.ACTION_EDIT_FAVORITE);
        i.putExtra(FavoriteActivity.EXTRA_FAVORITE, favorites.get(favouritesList.get(position).getIndex()).getDocumentIdFirebase());
        i.putExtra(FavoriteActivity.EXTRA_POSITION, position);
        startActivityForResult(i, FavoriteActivity.REQUEST_EDIT_FAVORITE);
        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        favAdapter.notifyItemChanged(position);
    }
}
