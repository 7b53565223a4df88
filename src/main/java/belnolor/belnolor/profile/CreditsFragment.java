/*
 * Shows the signed-in user's credits in a list, fetching them from the platform when a connection
 * check passes and falling back to credits cached in shared preferences when offline or when the
 * call fails. onResume drives loading: an empty or null list triggers initAdapter, while a list
 * that already has items is only rebound through setAdapter. initAdapter posts the user's id,
 * parses the reply into Credit_DTO objects and replaces the cache with them. setAdapter then
 * builds a fresh adapter and switches between the description and empty views. The host activity
 * must implement AccountListener, which receives back navigation and item clicks.
 */
package belnolor.belnolor.profile;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.R;
import belnolor.belnolor.communication.CommunicationUtils;
import belnolor.belnolor.communication.RESTListener;
import belnolor.belnolor.communication.WSConstants;
import belnolor.belnolor.communication.WSListResponse;
import belnolor.belnolor.communication.WSResponse;
import belnolor.belnolor.listeners.AccountListener;
import belnolor.belnolor.listeners.ListItemClickListener;
import belnolor.belnolor.profile.adapters.CreditsAdapter;
import belnolor.belnolor.routes.dto.Credit_DTO;
import belnolor.belnolor.trip.Credits_DAL;
import belnolor.belnolor.utils.BaseFragment;
import belnolor.belnolor.utils.CheckConnection;
import belnolor.belnolor.utils.FragmentLifecycle;

public class CreditsFragment extends BaseFragment implements FragmentLifecycle,
        ListItemClickListener {

    private String TAG = "CreditsFragment";
    private Toolbar toolbar;
    private RecyclerView creditsRV;
    private TextView emptyTV;
    private SwipeRefreshLayout refreshLayout;
    private SwipeRefreshLayout refreshEmptyLayout;
    private CreditsAdapter creditsAdapter;
    /**
     * Null until the first load. Each load replaces it as a whole rather than appending, and
     * onClick indexes into it.
     */
    private List<Credit_DTO> credits;
    private LinearLayout creditsDescLayout;

    /**
     * Set in onAttach; both the toolbar's navigation click and onClick depend on it being present.
     */
    private AccountListener callBack;

    /**
     * Appends the credits path to the base URL that WSConstants resolves for the given context.
     */
    public static String getCreditsURL(Context context) {
        return WSConstants.getInstance().getBelnolorUrl(context) +
                "/trips/credits";
    }

    @Override
    public boolean onBackPressed() {
        // Resets the flags to stable plus fullscreen only, which drops the light status bar flag
        // set in onViewCreated before the fragment is left.
        getActivity().getWindow().getDecorView().setSystemUiVisibility(View
                .SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        return super.onBackPressed();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR only exists from API 23 (M), so older devices get only
        // the two layout flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_credits, container, false);

        this.toolbar = view.findViewById(R.id.toolbar);
        this.toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.ic_left_arrow_purple));
        // Mirrors onBackPressed's flag reset, but then passes control to the host through
        // onAccountClick instead of calling super.onBackPressed.
        this.toolbar.setNavigationOnClickListener(v -> {
            getActivity().getWindow().getDecorView().setSystemUiVisibility(View
                    .SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            callBack.onAccountClick();
        });
        this.emptyTV = view.findViewById(R.id.emptyTV);

        this.creditsRV = view.findViewById(R.id.creditsRV);

        refreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        refreshEmptyLayout = view.findViewById(R.id.swipeRefreshEmptyLayout);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(),
                RecyclerView.VERTICAL, false);

        this.creditsRV.setLayoutManager(linearLayoutManager);
        this.creditsRV.setHasFixedSize(true);
        this.creditsRV.setItemAnimator(new DefaultItemAnimator());

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(),
                DividerItemDecoration.VERTICAL);

        Drawable dividerDrawable = getContext().getResources().getDrawable(R.drawable.shape_legs_divider);

        dividerItemDecoration.setDrawable(dividerDrawable);

        creditsRV.addItemDecoration(dividerItemDecoration);

        this.creditsDescLayout = view.findViewById(R.id.creditsDescLayout);

        // One listener serves both swipe layouts, so pulling on either the list or the empty view
        // reloads from the network; setAdapter stops both spinners afterwards.
        SwipeRefreshLayout.OnRefreshListener onRefreshListener = () -> {

            Log.i(TAG, "onRefresh called from SwipeRefreshLayout");

            initAdapter();
        };

        refreshLayout.setOnRefreshListener(onRefreshListener);
        refreshEmptyLayout.setOnRefreshListener(onRefreshListener);

        return view;
    }

    private void initAdapter() {

        if (getContext() != null) {

            CheckConnection checkConnection = new CheckConnection(getContext());

            try {
                // get() blocks the calling thread until the connection check finishes. If it
                // throws, the exception is only printed and setAdapter is not reached on that
                // path.
                if (checkConnection.execute().get().isConnected()) {
                    RESTListener restListener = new RESTListener() {
                        @Override
                        public void onResponse(WSResponse response) {
                            Log.d(TAG, "SUCCESS ON " + response.getRestCall() + " CALL");

                            JSONObject jsonObject = response.getResponse();

                            // The fragment may have been detached by the time the reply arrives;
                            // with no context the reply is dropped.
                            if (getContext() != null) {
                                // The cache is cleared before parsing. If a JSONException follows,
                                // the cache stays empty, credits holds whatever was parsed up to
                                // that point, and setAdapter is not called.
                                Credits_DAL.clearCredits(getContext().getSharedPreferences(Credits_DAL.CREDITS_PREFS, Context.MODE_PRIVATE));

                                try {

                                    credits = new ArrayList<>();

                                    // Expects a reply shaped like {"data": {"credits": [ ... ]}}.
                                    // Each array element becomes one Credit_DTO, in array order.
                                    JSONArray creditsJA = jsonObject.getJSONObject("data").getJSONArray("credits");

                                    for (int i = 0; i < creditsJA.length(); i++) {

                                        final JSONObject creditObj = creditsJA.getJSONObject(i);

                                        // This anonymous subclass runs fromBelnolorPlatform in its
                                        // instance initializer, so each credit is filled from its
                                        // JSON object as it is built. That is also why creditObj
                                        // is final: the initializer captures it.
                                        Credit_DTO credit = new Credit_DTO() {{
                                            fromBelnolorPlatform(creditObj);
                                        }};

                                        credits.add(credit);
                                    }

                                    // Saved only after the whole array has parsed, so the cache
                                    // matches the latest complete reply.
                                    Credits_DAL.saveCredits(credits, getContext().getSharedPreferences(Credits_DAL.CREDITS_PREFS, Context.MODE_PRIVATE));

                                    // Called on the thread that delivers the callback, since it
                                    // touches views.
                                    setAdapter();

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onError(String s, VolleyError error, String s2, Exception e) {
                            Log.e(TAG, "ERROR ON CREDITS CALL", e);

                            if (getContext() != null) {
                                // On any error, the list from the last saved reply is shown
                                // instead.
                                credits = Credits_DAL.getCredits(getContext().getSharedPreferences(Credits_DAL.CREDITS_PREFS, Context.MODE_PRIVATE));

                                setAdapter();
                            }
                        }

                        // This call only produces single responses, so list responses are ignored.
                        @Override
                        public void onListResponse(WSListResponse wsListResponse) {

                        }
                    };

                    JSONObject requestJO;

                    try {
                        requestJO = new JSONObject();

                        // The request body is {"user": <uid>}. This requires a signed-in Firebase
                        // user, because getCurrentUser() returns null when nobody is signed in.
                        requestJO.put("user", FirebaseAuth.getInstance().getCurrentUser().getUid());

                        // The last argument is the current time in milliseconds, as a string.
                        CommunicationUtils.makePostCallToPlatform(getContext(), restListener, requestJO,
                                getCreditsURL(getContext()), 5000, 1, String.valueOf(System.currentTimeMillis()));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    // No connectivity: show the cached credits without making a network call.
                    credits = Credits_DAL.getCredits(getContext().getSharedPreferences(Credits_DAL.CREDITS_PREFS, Context.MODE_PRIVATE));

                    setAdapter();
                }

            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        } else {
            // Without a context nothing can be fetched or read, so an empty list is bound and the
            // empty text is shown.
            credits = new ArrayList<>();

            setAdapter();
        }
    }

    private void setAdapter() {

        // A new adapter is built on every call rather than notifying the old one. It is given the
        // current credits list.
        this.creditsAdapter = new CreditsAdapter(credits, this);

        this.creditsRV.setAdapter(this.creditsAdapter);

        // For example, null or 0 items hides the description and shows emptyTV, while 3 items
        // shows the description and hides emptyTV.
        boolean hasCredits = this.credits != null && this.credits.size() > 0;

        this.creditsDescLayout.setVisibility(hasCredits ? View.VISIBLE : View.GONE);
        emptyTV.setVisibility(hasCredits ? View.GONE : View.VISIBLE);

        // Both spinners are stopped, whichever layout started the refresh.
        refreshLayout.setRefreshing(false);
        refreshEmptyLayout.setRefreshing(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Once a non-empty list is loaded, returning to the fragment only rebinds it and does not
        // fetch again; only a swipe refetches. A list that is still empty retries the fetch on
        // every resume.
        if (this.credits == null || this.credits.size() == 0) {
            initAdapter();
        } else {
            setAdapter();
        }
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
    }

    @Override
    public void onPauseFragment() {

    }

    @Override
    public void onResumeFragment() {

        // Called through FragmentLifecycle when the fragment becomes current, so the same load
        // rule as onResume applies.
        Log.d(TAG, "onResume called");

        onResume();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        try {
            // If the cast fails, a new ClassCastException is thrown whose message names the
            // context, so attaching to a host without AccountListener fails at once.
            callBack = (AccountListener) context;

        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement AccountListener");
        }
    }

    @Override
    public void onClick(int position) {
        // The position indexes the same credits list the adapter was built from, so rows and items
        // line up.
        callBack.onCreditClick(credits.get(position));
    }
}
