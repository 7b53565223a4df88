/*
 * Lists the user's credits in a wallet tab, showing the locally cached copy first and replacing it
 * with data fetched from the platform. Fetches start when the fragment resumes, on a swipe of
 * either refresh layout, or when the hosting wallet calls update. If neither a mobile nor a Wi-Fi
 * network is connected, or the request fails, the cached list from shared preferences is shown
 * instead; a successful response replaces the cache. Every path ends in setAdapter, which merges
 * the new list into the displayed one and switches between the list and the empty state. Tapping a
 * row opens CreditDetailsActivity with that credit as JSON.
 */
package belnolor.belnolor.home.navigation;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.R;
import belnolor.belnolor.communication.CommunicationUtils;
import belnolor.belnolor.communication.RESTListener;
import belnolor.belnolor.communication.WSConstants;
import belnolor.belnolor.communication.WSListResponse;
import belnolor.belnolor.communication.WSResponse;
import belnolor.belnolor.listeners.ListItemClickListener;
import belnolor.belnolor.profile.adapters.CreditsAdapter;
import belnolor.belnolor.routes.dto.Credit_DTO;
import belnolor.belnolor.trip.Credits_DAL;

public class CreditsFragment extends Fragment implements ListItemClickListener, WalletActivity.WalletActivityListener  {

    /**
     * The list currently displayed. setAdapter builds it or edits it in place, and onClick indexes
     * it by adapter position.
     */
    private List<Credit_DTO> credits;

    private String TAG = "WalletActivity";

    private RecyclerView creditsRV;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Wraps the empty state so pull-to-refresh still works with no credits. setAdapter keeps
     * exactly one of the two refresh layouts visible.
     */
    private SwipeRefreshLayout refreshEmptyLayout;
    private CreditsAdapter creditsAdapter;
    private LinearLayout creditsDescLayout;
    private ConstraintLayout emptyStateWalletCredits;
    private ConstraintLayout mainLayout;
    private TextView emptyTV;

    /**
     * Endpoint for credit lookups: the platform base URL from WSConstants plus /trips/credits.
     */
    public static String getCreditsURL(Context context) {
        return WSConstants.getInstance().getBelnolorUrl(context) + "/trips/credits";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_credits, container, false);

        creditsRV = rootView.findViewById(R.id.creditsRV);
        refreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        refreshEmptyLayout = rootView.findViewById(R.id.swipeRefreshEmptyLayout);
        creditsDescLayout = rootView.findViewById(R.id.creditsDescLayout);
        emptyStateWalletCredits = rootView.findViewById(R.id.emptyStateWalletCredits);
        mainLayout = rootView.findViewById(R.id.mainLayout);

        LinearLayoutManager llm = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL,false);
        creditsRV.setLayoutManager(llm);
        creditsRV.setItemAnimator(new DefaultItemAnimator());

        DividerItemDecoration decoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        decoration.setDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.shape_legs_divider));
        creditsRV.addItemDecoration(decoration);

        LayoutAnimationController controller =
                AnimationUtils.loadLayoutAnimation(getContext(),
                        R.anim.layout_animation_fall_down);
        creditsRV.setLayoutAnimation(controller);

        // Cached credits are displayed at once, before onResume triggers the network fetch.
        initAdapter();
        // One listener is shared by both refresh layouts, so a swipe on either the list or the
        // empty state refetches.
        SwipeRefreshLayout.OnRefreshListener listener = () -> {
            Log.i(TAG, "onRefresh called from SwipeRefreshLayout");
            getCredits();
        };

        refreshLayout.setOnRefreshListener(listener);
        refreshEmptyLayout.setOnRefreshListener(listener);
        return rootView;
    }

    @Override
    public void update() {
        getCredits();
    }

    private void initAdapter() {
        List<Credit_DTO> credits = Credits_DAL.getCredits(getContext().getSharedPreferences(Credits_DAL.CREDITS_PREFS, Context.MODE_PRIVATE));
        setAdapter(credits);
    }

    private void refresh() {
        refreshLayout.setRefreshing(true);
        getCredits();
    }

    private void getCredits() {


        try {
            // The device counts as offline only when the mobile and Wi-Fi entries are both missing
            // or not connected. In that case the cache is shown and no request is made.
            ConnectivityManager connManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo mobileInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if ((mobileInfo == null || mobileInfo.getState() != NetworkInfo.State.CONNECTED)
                    && (wifiInfo == null || wifiInfo.getState() != NetworkInfo.State.CONNECTED)) {

                // The fragment may be detached; without a context the shared preferences can't be
                // read, so nothing is updated.
                if (getContext() == null) {
                    return;
                }
                List<Credit_DTO> credits = Credits_DAL.getCredits(getContext().getSharedPreferences(Credits_DAL.CREDITS_PREFS, Context.MODE_PRIVATE));
                setAdapter(credits);

            } else {
                try {
                    JSONObject jsonBody = new JSONObject();
                    // The request body carries only the signed-in user's Firebase uid. Any
                    // exception thrown while building or sending the request is printed by the
                    // outer catch, and the list is left unchanged.
                    jsonBody.put("user", FirebaseAuth.getInstance().getCurrentUser().getUid());


                    CommunicationUtils.makePostCallToPlatform(getContext(), new RESTListener() {
                        @Override
                        public void onListResponse(WSListResponse response) {

                        }

                        @Override
                        public void onResponse(WSResponse response) {
                            Log.d(TAG, "SUCCESS ON " + response.getRestCall() + " CALL");
                            JSONObject res = response.getResponse();
                            // The response can arrive after the fragment is detached; in that case
                            // the cache and views are left as they are.
                            if (getContext() == null) {
                                return;
                            }
                            // The cache is cleared before parsing. If data.credits is missing, the
                            // cache stays empty while the displayed list is not changed.
                            Credits_DAL.clearCredits(getContext().getSharedPreferences(Credits_DAL.CREDITS_PREFS, Context.MODE_PRIVATE));

                            List<Credit_DTO> credits = new ArrayList<>();
                            try {
                                JSONArray creditsArr = res.getJSONObject("data").getJSONArray("credits");

                                for (int i = 0; i < creditsArr.length(); i++) {
                                    JSONObject creditJsonObj = creditsArr.getJSONObject(i);
                                    // Each array element becomes a Credit_DTO through
                                    // fromBelnolorPlatform, called from an anonymous subclass's
                                    // instance initializer.
                                    Credit_DTO credit = new Credit_DTO() {{
                                       fromBelnolorPlatform(creditJsonObj);
                                    }};
                                    credits.add(credit);
                                }
                                // Only a fully parsed list reaches the cache and the screen.
                                Credits_DAL.saveCredits(credits, getContext().getSharedPreferences(Credits_DAL.CREDITS_PREFS, Context.MODE_PRIVATE));
                                setAdapter(credits);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(String restCall, VolleyError error, String extraMessage, Exception exception) {

                            // On a failed request the cached credits are shown, so the list still
                            // fills after a server or timeout error.
                            if (getContext() == null) {
                                return;
                            }
                            List<Credit_DTO> credits = Credits_DAL.getCredits(getContext().getSharedPreferences(Credits_DAL.CREDITS_PREFS, Context.MODE_PRIVATE));
                            setAdapter(credits);
                        }
                    }, jsonBody, getCreditsURL(getContext()), 5000, 1, String.valueOf(System.currentTimeMillis()));

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        } catch (Exception e) {
           e.printStackTrace();
        }
    }

    private void setAdapter(List<Credit_DTO> credits) {

        // A fresh list and adapter are built when nothing is shown yet or no adapter exists. The
        // incoming items are copied into a new list, so the in-place edits below never touch the
        // caller's list.
        if (this.credits == null || this.credits.size() == 0 || creditsAdapter == null) {
            this.credits = new ArrayList<>();
            this.credits.addAll(credits);
            creditsAdapter = new CreditsAdapter(this.credits, this);
            creditsRV.setAdapter(creditsAdapter);

        } else {
            // handle notify inserted, removed and changed
            for (int i = 0; i < credits.size(); i++) {
                if (!this.credits.contains(credits.get(i))) {
                    this.credits.add(i, credits.get(i));
                    creditsAdapter.notifyItemInserted(i);
                    creditsAdapter.notifyItemRangeChanged(i, this.credits.size());

                }
            }

            // The remove pass runs from the end, so removing one index does not shift the indices
            // not yet checked. For example, shown [A, B, C] with incoming [A, C] removes index 1.
            // An empty incoming list removes every row here, which then leads to the empty state.
            for (int i = this.credits.size() - 1 ; i >= 0; i--) {
                if (!credits.contains(this.credits.get(i))) {
                    this.credits.remove(i);
                    creditsAdapter.notifyItemRemoved(i);
                    creditsAdapter.notifyItemRangeChanged(i, this.credits.size());
                }
            }
        }

        // Only one refresh layout is visible at a time: the list with its description when there
        // are credits, and the empty state otherwise.
        if (this.credits != null && this.credits.size() > 0) {
            refreshEmptyLayout.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.VISIBLE);
            creditsDescLayout.setVisibility(View.VISIBLE);
            emptyStateWalletCredits.setVisibility(View.GONE);
        } else {
            refreshEmptyLayout.setVisibility(View.VISIBLE);
            refreshLayout.setVisibility(View.GONE);
            creditsDescLayout.setVisibility(View.GONE);

            emptyStateWalletCredits.setVisibility(View.VISIBLE);
        }

        // Both spinners are stopped on every path that reaches here, including the cache
        // fallbacks.
        refreshLayout.setRefreshing(false);
        refreshEmptyLayout.setRefreshing(false);

    }



    @Override
    public void onClick(int itemPosition) {


        Intent intent = new Intent(getContext(), CreditDetailsActivity.class);
        // The credit is passed as its JSON string, which CreditDetailsActivity decodes; the slide
        // used here is reversed when that screen closes.
        intent.putExtra(CreditDetailsActivity.CREDIT_EXTRA, credits.get(itemPosition).getJSONObject().toString());
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);


    }

    @Override
    public void onResume() {
        super.onResume();

        // Shows the spinner and refetches on each resume, including when returning from the
        // details screen.
        refreshLayout.setRefreshing(true);
        getCredits();

    }

    @Override
    public int getBackgroundResource() {
        // Required by WalletActivity.WalletActivityListener; this fragment reports basic_100.
        return R.color.basic_100;
    }
}
