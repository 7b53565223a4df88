/*
 * Drives the place search, the add and edit favourite screens, and the Home and Work rows of the
 * home favourites under Robolectric, with WorkerThreadFilter installed as a shadow. Most tests
 * start from signedInAtCaisDoSodre, which signs in and stores a last location. They then go
 * through searchAndPick: type in the search bar, settle, tap the first suggestion and read the
 * place that SearchActivity returned. The picked place is passed to FavoriteActivity, or to a Home
 * or Work row as the result of the search that row started. Other tests stop the StandIns backend
 * and check that a slow or absent reply does not hold up the add screen and that a screen closed
 * before its data arrives throws nothing. They also check that a search that failed is asked
 * again.
 */
package belnolor.belnolor.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Map;

import belnolor.belnolor.R;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.home.favorites.AddFavoriteFragment;
import belnolor.belnolor.home.favorites.FavoriteActivity;
import belnolor.belnolor.home.favorites.FavoriteItemTouchHelperCallback;
import belnolor.belnolor.home.favorites.Favorite_DTO;
import belnolor.belnolor.home.routes.routesSearch.RoutesSearchActivity;
import belnolor.belnolor.home.routes.routesSearch.RoutesSearchInMapFragment;
import belnolor.belnolor.home.search.SearchActivity;
import belnolor.belnolor.home.search.SearchInMapFragment;
import belnolor.belnolor.testing.StandIns;
import belnolor.belnolor.testing.backend.BackendServer;
import belnolor.belnolor.trip.Place_DTO;
import belnolor.locationservice.MyLocationService;

/** A searched place becomes a favourite, and is offered again among the recent searches. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WorkerThreadFilter.class)
public class FavouritePlacesJobTest {
    /**
     * JUnit builds this rule for each test, and tests use its backend field to stop and restart
     * the server.
     */
    @Rule
    public StandIns standIns = new StandIns();

    private static Context app() {
        return ApplicationProvider.getApplicationContext();
    }

    /**
     * Signs in through StartJobTest.signedIn(true), then writes the last location the location
     * service keeps, at 38.7057, -9.1455 and stamped with the current time; returns the user id
     * that the Firestore paths use.
     */
    private static String signedInAtCaisDoSodre() {
        String uid = StartJobTest.signedIn(true);
        app().getSharedPreferences(MyLocationService.LOCATION_PREFS, Context.MODE_PRIVATE).edit()
                .putString(MyLocationService.LAST_LOCATION_KEY, "{\"lat\":38.7057,\"lng\":-9.1455,\"acc\":10,\"time\":"
                        + System.currentTimeMillis() + ",\"provider\":\"fused\"}").commit();
        return uid;
    }

    /** SearchActivity as the home favourites' "add" opens it. */
    private static SearchActivity favouriteSearch() {
        // ACTION_GET_NEW_PLACE with the favourite search type is the request the home favourites
        // make; settling before returning lets the screen finish starting before the caller types.
        SearchActivity search = StandIns.launch(SearchActivity.class, new Intent(app(), SearchActivity.class)
                .setAction(SearchActivity.ACTION_GET_NEW_PLACE).putExtra(SearchActivity.EXTRA_SHOW_MY_LOCATION, true)
                .putExtra(SearchInMapFragment.SEARCH_TYPE_KEY, SearchInMapFragment.SEARCH_FAVORITE)).get();
        StandIns.settle();
        return search;
    }

    /**
     * Measures the list exactly 1080 wide and at most 4000 tall, then lays it out at its measured
     * height, so getChildAt returns the rows that fit in that height.
     */
    private static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return list;
    }

    /** Types the text in the search bar and taps the first suggestion; returns the place handed back. */
    private static Place_DTO.MyPlace searchAndPick(SearchActivity search, String text) {
        // The search bar is a ViewGroup, and its text field is found by walking the bar's views
        // rather than by id.
        ViewGroup bar = search.findViewById(R.id.searchBar);
        EditText field = findEditText(bar);
        field.setText(text);
        StandIns.settle();
        RecyclerView results = laidOut(search.findViewById(R.id.list_search));
        // The suggestion list must be non-empty before child 0 is tapped, since an empty list has
        // no child 0.
        assertTrue(results.getAdapter().getItemCount() > 0);
        results.getChildAt(0).findViewById(R.id.predictedRow).performClick();
        StandIns.settle();
        // A pick finishes the search with RESULT_OK and the place as a JSON string under
        // PLACE_KEY, which MyPlace parses back.
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        return new Place_DTO.MyPlace(shadowOf(search).getResultIntent().getStringExtra(SearchActivity.PLACE_KEY));
    }

    /**
     * Depth-first: the view itself first, then each child in order, returning the first EditText
     * met, or null if the tree has none.
     */
    private static EditText findEditText(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void searchedPlaceIsSavedAsFavourite() {
        String uid = signedInAtCaisDoSodre();
        Place_DTO.MyPlace place = searchAndPick(favouriteSearch(), "Oceanário");
        assertEquals("Oceanário de Lisboa", place.getName());

        // What the home favourites do with the picked place (HomeFavouritesFragment.addFavorite).
        Favorite_DTO favorite = new Favorite_DTO(place.getDocumentID(), place.getName(), place.getStreet(), place.getCity(), place.getDistrict(),
                place.getLatitude(), place.getLongitude(), place.getGooglePlaceId(), place.getPlace_types(), place.getCountry_id(),
                place.getCountry_full(), place.getPostal_code(), place.getCityBounds());
        // The favourite goes to FavoriteActivity as its JSON under EXTRA_FAVORITE with
        // ACTION_ADD_FAVORITE; the name typed afterwards, Aquário, not the place's name, is what
        // must be stored.
        FavoriteActivity add = StandIns.launch(FavoriteActivity.class, new Intent(app(), FavoriteActivity.class)
                .setAction(FavoriteActivity.ACTION_ADD_FAVORITE).putExtra(FavoriteActivity.EXTRA_FAVORITE, favorite.getJSON())).get();
        StandIns.settle();
        findEditText(add.findViewById(R.id.containerName)).setText("Aquário");
        add.findViewById(R.id.saveTV).performClick();
        StandIns.settle();

        // Saving finishes the screen; the first document in users/<uid>/favorites is then read
        // back, and next() needs at least one to exist.
        assertTrue(add.isFinishing());
        Map<String, Object> saved = FirebaseFirestore.getInstance().collection("users/" + uid + "/favorites")
                .get().getResult().iterator().next().getData();
        assertEquals("Aquário", saved.get(Favorite_DTO.NAME));
    }

    @Test
    public void favouriteWithoutNameIsNotSaved() {
        String uid = signedInAtCaisDoSodre();
        // The same add flow with a favourite built directly and no name typed: saving must leave
        // the screen open and write nothing.
        Favorite_DTO favorite = new Favorite_DTO("1", "Rossio", "Praça Dom Pedro IV", "Lisboa", "Lisboa", 38.7139, -9.1394,
                "place-rossio", java.util.Collections.singletonList("point_of_interest"), "PT", "Portugal", "1100-200", null);
        FavoriteActivity add = StandIns.launch(FavoriteActivity.class, new Intent(app(), FavoriteActivity.class)
                .setAction(FavoriteActivity.ACTION_ADD_FAVORITE).putExtra(FavoriteActivity.EXTRA_FAVORITE, favorite.getJSON())).get();
        StandIns.settle();
        add.findViewById(R.id.saveTV).performClick();
        StandIns.settle();
        assertFalse(add.isFinishing());
        assertFalse(FirebaseFirestore.getInstance().collection("users/" + uid + "/favorites").get().getResult().iterator().hasNext());
    }

    @Test
    public void favouriteSavedBeforeItHasLoadedIsSavedOnceLoaded() {
        String uid = signedInAtCaisDoSodre();
        // The favourite is stored under id fav1 before the edit screen opens with that id; the
        // write's callback does nothing and is not waited for.
        Favorite_DTO stored = new Favorite_DTO("fav1", "Rossio", new Favorite_DTO("1", "Rossio", "Praça Dom Pedro IV", "Lisboa", "Lisboa",
                38.7139, -9.1394, "place-rossio", java.util.Collections.singletonList("point_of_interest"), "PT", "Portugal", "1100-200", null).getJSON());
        Firebase_DAL.getInstance().addFavorite(uid, "fav1", stored, v -> { });
        FavoriteActivity edit = StandIns.launch(FavoriteActivity.class, new Intent(app(), FavoriteActivity.class)
                .setAction(FavoriteActivity.ACTION_EDIT_FAVORITE).putExtra(FavoriteActivity.EXTRA_FAVORITE, "fav1")).get();
        // Save is tapped before any settle, while the favourite may not have loaded, and the
        // screen must then stay open instead of saving.
        findEditText(edit.findViewById(R.id.containerName)).setText("Baixa");
        edit.findViewById(R.id.saveTV).performClick();
        assertFalse(edit.isFinishing());

        // After settling, the name is typed again so the second save holds Baixa whatever loading
        // put in the field; this save finishes the screen and stores Baixa under fav1.
        StandIns.settle();
        findEditText(edit.findViewById(R.id.containerName)).setText("Baixa");
        edit.findViewById(R.id.saveTV).performClick();
        assertTrue(edit.isFinishing());
        assertEquals("Baixa", FirebaseFirestore.getInstance().collection("users/" + uid + "/favorites").document("fav1").get().getResult().get(Favorite_DTO.NAME));
    }

    @Test
    public void placePickedBeforeTheFavouriteHasLoadedLeavesItAsStored() {
        String uid = signedInAtCaisDoSodre();
        // rossio is one place JSON, used both as the stored favourite's place and as the search
        // result handed back.
        String rossio = new Favorite_DTO("1", "Rossio", "Praça Dom Pedro IV", "Lisboa", "Lisboa", 38.7139, -9.1394, "place-rossio",
                java.util.Collections.singletonList("point_of_interest"), "PT", "Portugal", "1100-200", null).getJSON();
        Firebase_DAL.getInstance().addFavorite(uid, "fav1", new Favorite_DTO("fav1", "Rossio", rossio), v -> { });
        FavoriteActivity edit = StandIns.launch(FavoriteActivity.class, new Intent(app(), FavoriteActivity.class)
                .setAction(FavoriteActivity.ACTION_EDIT_FAVORITE).putExtra(FavoriteActivity.EXTRA_FAVORITE, "fav1")).get();
        // Tapping the location field starts a search for a result; the test answers that request
        // with RESULT_OK and the same place before anything settles, so the pick arrives before
        // the stored favourite has loaded.
        findEditText(edit.findViewById(R.id.containerlocationTV)).performClick();
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(SearchActivity.PLACE_KEY, rossio));
        StandIns.settle();
        // The location field must show the place's street, Praça Dom Pedro IV.
        assertEquals("Praça Dom Pedro IV", findEditText(edit.findViewById(R.id.containerlocationTV)).getText().toString());
    }

    @Test
    public void homeClosedBeforeItHasLoadedStaysClosed() {
        String uid = signedInAtCaisDoSodre();
        // A home favourite stored under id belnolor-home with an empty name.
        Firebase_DAL.getInstance().addFavorite(uid, "belnolor-home", new Favorite_DTO("belnolor-home", "", new Favorite_DTO("1", "Rossio", "Praça Dom Pedro IV",
                "Lisboa", "Lisboa", 38.7139, -9.1394, "place-rossio", java.util.Collections.singletonList("point_of_interest"), "PT", "Portugal", "1100-200", null).getJSON()), v -> { });
        // The edit screen is paused, stopped and destroyed with no settle in between, so its
        // loading completes only after it is gone; the test passes if that late completion throws
        // nothing.
        ActivityController<FavoriteActivity> edit = StandIns.launch(FavoriteActivity.class, new Intent(app(), FavoriteActivity.class)
                .setAction(FavoriteActivity.ACTION_EDIT_FAVORITE).putExtra(FavoriteActivity.EXTRA_FAVORITE, "belnolor-home"));
        edit.pause().stop().destroy();
        StandIns.settle();
    }

    /** The add-favourite screen, hosted by FavoriteActivity. */
    private static FavoriteActivity addScreen() {
        // FavoriteActivity opened with ACTION_VIEW serves only as a host; commitNow runs the
        // transaction before returning, so the fragment has started by the time addScreen returns.
        FavoriteActivity host = StandIns.launch(FavoriteActivity.class, new Intent(app(), FavoriteActivity.class).setAction(Intent.ACTION_VIEW)).get();
        AddFavoriteFragment add = new AddFavoriteFragment();
        add.setArguments(new Bundle());
        host.getSupportFragmentManager().beginTransaction().replace(R.id.root_frame, add).commitNow();
        return host;
    }

    @Test
    public void addScreenOpensWhileTheBackEndIsSlow() throws Exception {
        // The backend is stopped and a ServerSocket holds its port without ever accepting, so
        // requests can connect but get no reply, yet the add screen must open within 3000 ms;
        // try-with-resources frees the port at the end.
        standIns.backend.stop();
        try (ServerSocket silent = new ServerSocket(BackendServer.DEFAULT_PORT)) {
            long start = System.currentTimeMillis();
            addScreen();
            assertTrue(System.currentTimeMillis() - start < 3000);
        }
    }

    @Test
    public void addScreenClosedWhileTheBackEndIsDownStaysClosed() {
        // With the backend stopped, the fragment is removed after settling, and then the main
        // looper is run 6 seconds ahead so that delayed work falls due after the fragment is gone;
        // the test passes if nothing throws.
        standIns.backend.stop();
        FavoriteActivity host = addScreen();
        StandIns.settle();
        host.getSupportFragmentManager().beginTransaction().remove(host.getSupportFragmentManager().findFragmentById(R.id.root_frame)).commitNow();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    }

    @Test
    public void swipedRowIsOpaqueAgainOnceCleared() {
        // The swipe callback is driven directly on a bare list and row: onChildDraw gets a -540
        // swipe, half of the 1080-wide row, and clearView must then leave the alpha at exactly 1,
        // with a delta of 0.
        RecyclerView list = new RecyclerView(app());
        RecyclerView.ViewHolder row = new RecyclerView.ViewHolder(new View(app())) { };
        row.itemView.layout(0, 0, 1080, 200);
        FavoriteItemTouchHelperCallback swipe = new FavoriteItemTouchHelperCallback(0, ItemTouchHelper.LEFT, null, app(),
                FavoriteItemTouchHelperCallback.SwipeOption.EDIT);
        swipe.onChildDraw(new Canvas(), list, row, -540, 0, ItemTouchHelper.ACTION_STATE_SWIPE, false);
        swipe.clearView(list, row);
        assertEquals(1f, row.itemView.getAlpha(), 0f);
    }

    @Test
    public void searchedPlaceIsOfferedAmongRecentSearches() {
        signedInAtCaisDoSodre();
        searchAndPick(favouriteSearch(), "Oceanário");

        // A second search screen, opened after the pick, must list the picked place among its
        // recents; findText looks through the first row's views for the exact name.
        SearchActivity again = favouriteSearch();
        RecyclerView recents = laidOut(again.findViewById(R.id.recentRV));
        assertNotNull(recents.getAdapter());
        assertTrue(recents.getAdapter().getItemCount() > 0);
        TextView first = findText(recents.getChildAt(0), "Oceanário de Lisboa");
        assertNotNull(first);
    }

    @Test
    public void placesSavedAsHomeAndWorkFillTheirRows() {
        signedInAtCaisDoSodre();
        // The home sheet's "where to" screen, which holds the home favourites.
        RoutesSearchActivity main = StandIns.launch(RoutesSearchActivity.class, new Intent(app(), RoutesSearchActivity.class)
                .putExtra(RoutesSearchInMapFragment.SEARCH_TYPE_KEY, RoutesSearchInMapFragment.SEARCH_DESTINATION)).get();
        StandIns.settle();
        HomeFavouritesFragment favourites = HomeMapJobTest.find(main.getSupportFragmentManager(), HomeFavouritesFragment.class);
        // Row 0 is Home and row 1 is Work, as the loop below checks; each is set by picking a
        // searched place.
        setRow(main, favourites, 0, "Rossio");
        setRow(main, favourites, 1, "Oceanário");

        RecyclerView rows = laidOut(favourites.getView().findViewById(R.id.favRV));
        assertEquals(2, rows.getAdapter().getItemCount());
        // Each row's description shows the picked place's street, e.g. Rossio gives Rua 1º de
        // Dezembro.
        assertEquals("Rua 1º de Dezembro", ((TextView) rows.getChildAt(0).findViewById(R.id.favDesc)).getText().toString());
        assertEquals("Esplanada Dom Carlos I", ((TextView) rows.getChildAt(1).findViewById(R.id.favDesc)).getText().toString());

        // The favourites screen that each row's edit opens names the place Home, and Work.
        for (int row = 0; row < 2; row++) {
            // The list is laid out afresh on each turn so that getChildAt(row) returns a current
            // child; the edit tap starts FavoriteActivity for a result, and the test launches it
            // with that intent.
            laidOut(favourites.getView().findViewById(R.id.favRV)).getChildAt(row).findViewById(R.id.editIV).performClick();
            FavoriteActivity edit = StandIns.launch(FavoriteActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).get();
            StandIns.settle();
            assertEquals(main.getString(row == 0 ? R.string.home : R.string.work), findEditText(edit.findViewById(R.id.containerName)).getText().toString());
        }
    }

    /** Taps the unset Home or Work row, picks the searched place and hands it back to the row. */
    private static void setRow(RoutesSearchActivity main, HomeFavouritesFragment favourites, int row, String text) {
        // The test launches the started search itself, picks the place, then hands the search's
        // result intent back to main under the same request intent, as happens when the search
        // finishes.
        laidOut(favourites.getView().findViewById(R.id.favRV)).getChildAt(row).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        SearchActivity search = StandIns.launch(SearchActivity.class, request.intent).get();
        StandIns.settle();
        searchAndPick(search, text);
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        StandIns.settle();
    }

    /**
     * Depth-first search for a TextView whose text equals the given string exactly; contentEquals
     * compares with the CharSequence without converting it to a String.
     */
    private static TextView findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void searchThatFailedOnceIsAskedAgainWhenRetyped() throws Exception {
        signedInAtCaisDoSodre();
        SearchActivity search = favouriteSearch();
        EditText field = findEditText(search.findViewById(R.id.searchBar));
        // The first search is typed while the backend is down; after the restart the field is
        // cleared, so typing the same text again is a change, and searchAndPick must then find the
        // place.
        standIns.backend.stop();
        field.setText("Oceanário");
        StandIns.settle();
        standIns.backend.start(BackendServer.DEFAULT_PORT);
        field.setText("");
        assertEquals("Oceanário de Lisboa", searchAndPick(search, "Oceanário").getName());
    }

    @Test
    public void enterTakesTheFirstSuggestion() {
        signedInAtCaisDoSodre();
        SearchActivity search = favouriteSearch();
        EditText field = findEditText(search.findViewById(R.id.searchBar));
        field.setText("Oceanário");
        StandIns.settle();
        // Only the key-down event is sent; after suggestions have loaded, Enter must pick the
        // first one as a tap would, returning RESULT_OK with that place.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        StandIns.settle();
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        assertEquals("Oceanário de Lisboa", new Place_DTO.MyPlace(shadowOf(search).getResultIntent().getStringExtra(SearchActivity.PLACE_KEY)).getName());
    }
}
