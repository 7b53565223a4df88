/*
 * Lets the signed-in user pick one of their stored tax numbers, or opt out of using one, and hands
 * the choice to the host activity through GetTaxID. onAttach casts the host to GetTaxID.
 * onCreateView builds the list and starts an asynchronous Firestore fetch, and the fetch callback
 * fills taxNumbers and installs the adapter. Choosing an item or opting out reports to the host,
 * then removes this fragment with a plain remove transaction. Adding a number swaps in
 * TaxNumberFragment on the back stack.
 */
package belnolor.belnolor.home.trip;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import belnolor.belnolor.R;
import belnolor.belnolor.explore.GetTaxID;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.listeners.AccountListener;
import belnolor.belnolor.profile.TaxNumberFragment;
import belnolor.belnolor.profile.dtos.TaxNumber;

public class Choose_Tax_Number extends Fragment {

    private static final String TAG = "ProfilePaymentFragment";
    private RecyclerView taxNumbersRV;
    /**
     * Filled only inside the fetch callback; the click handler indexes into it by adapter
     * position, so the list and the adapter must stay in step.
     */
    private List<TaxNumber> taxNumbers;
    private AdapterRVChooseTaxNumber adapter;
    private TextView addTaxNumberTV, dontUseTaxIdTV;
    private AccountListener callBack;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Argument key put into the bundle given to TaxNumberFragment when it is opened from this
     * screen; it is public and static, so code outside this class can read the same key.
     */
    public static String ORIGIN_CHOOSE_TAX = "originChooseTax";
    private Toolbar toolbar;
    /**
     * Host activity cast in onAttach; every selection and opt-out is forwarded through it.
     */
    private GetTaxID getTaxID;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.activity_choose__tax_number, container, false);

        toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.arrow_back_purple_eva));
        // The back arrow removes this fragment directly instead of popping the back stack, so
        // nothing is reported to the host.
        toolbar.setNavigationOnClickListener(v -> {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(this);
            ft.commit();
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);

        taxNumbersRV = rootView.findViewById(R.id.taxNumbersRV);
        taxNumbersRV.setLayoutManager(layoutManager);
        taxNumbersRV.setHasFixedSize(true);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(getResources().getDrawable(R.drawable.shape_rv_divider));
        taxNumbersRV.addItemDecoration(itemDecoration);
        // Starts the fetch now; the RecyclerView has no adapter until Firestore answers, and gets
        // none if the query fails.
        setTaxNumbersAdapter();

        addTaxNumberTV = rootView.findViewById(R.id.addTaxNumberTV);

        dontUseTaxIdTV = rootView.findViewById(R.id.dontUseTaxIdTV);

        // Opting out reports noUseTaxID(true) to the host before this fragment removes itself.
        dontUseTaxIdTV.setOnClickListener(view -> {
            noUseTaxID(true);
            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(this);
            ft.commit();
        });


        addTaxNumberTV.setOnClickListener(view -> {
            addTaxNumber();
        });

        return rootView;
    }

    public void addTaxNumber() {

        if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            TaxNumberFragment taxNumberFragment = new TaxNumberFragment();

            Bundle args = new Bundle();
            args.putString(ORIGIN_CHOOSE_TAX, "");
            taxNumberFragment.setArguments(args);

            // Replaces whatever occupies root_frame and records the step as editTaxNumber, so Back
            // returns to this screen.
            ft.replace(R.id.root_frame, taxNumberFragment);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.addToBackStack("editTaxNumber");
            ft.commit();

        }

    }

    private void setTaxNumbersAdapter() {

        // A fresh list on each call, so a repeated fetch does not append to old results.
        taxNumbers = new ArrayList<>();

        // Requires a signed-in user, because getCurrentUser() returns null otherwise and getUid()
        // would throw.
        Firebase_DAL.getInstance().getAllTaxNumbers(FirebaseAuth.getInstance().getCurrentUser().getUid(),
                task -> {
                    if (task.isSuccessful()) {
                        for (DocumentSnapshot document : task.getResult()) {
                            Log.d(TAG, "onComplete: " + document.getId() + " => " + document.getData());

                            TaxNumber taxNumber = new TaxNumber();
                            try {
                                // toObject throws when a document's fields cannot be mapped onto
                                // TaxNumber, which sends that document down the rebuild path.
                                taxNumber = document.toObject(TaxNumber.class);

                            } catch (Exception e) {
                                // Document not in the current format: rebuild it from its raw fields and store it again

                                Map<String, Object> taxMap = document.getData();

                                // String.valueOf turns a missing name or number into the text
                                // "null". A missing preferred key defaults to false, so a document
                                // holding only name and number becomes a non-preferred entry.
                                taxNumber = new TaxNumber(String.valueOf(taxMap.get("name")), String.valueOf(taxMap.get("number")),
                                        taxMap.containsKey("preferred") ? (boolean) taxMap.get("preferred") : false);
                                taxNumber.setId(document.getId());
                                // Writes the rebuilt object back so a later read can map it
                                // directly; the write is not awaited.
                                Firebase_DAL.getInstance().updateTaxNumber(FirebaseAuth.getInstance().getCurrentUser().getUid(), taxNumber);

                            } finally {

                                // Runs for both the mapped and the rebuilt object, so every list
                                // entry carries its document id, the value later passed to the
                                // host on selection.
                                taxNumber.setId(document.getId());
                                taxNumbers.add(taxNumber);

                            }
                        }

                        // Reads number, name and id at the tapped position and forwards them with
                        // the flag true. A failing host call is only logged, and the fragment is
                        // removed either way.
                        adapter = new AdapterRVChooseTaxNumber(taxNumbers, position -> {

                            String number = taxNumbers.get(position).getNumber();
                            String name = taxNumbers.get(position).getName();
                            String id = taxNumbers.get(position).getId();
                            try {
                                getTaxID(number, name, id, true);
                            } catch (Exception e) {
                                Log.d("Error Message", e.getLocalizedMessage());
                            }

                            FragmentManager fm = getActivity().getSupportFragmentManager();
                            FragmentTransaction ft = fm.beginTransaction();
                            ft.remove(this);
                            ft.commit();

                        });

                        taxNumbersRV.setAdapter(adapter);
                        adapter.notifyDataSetChanged();

                    } else {
                        // On failure only a warning is logged; no adapter is set.
                        Log.w(TAG, "Error getting documents.", task.getException());
                    }
                });

    }


    /**
     * Passes its arguments unchanged, in the same order, to the host's GetTaxID.getTaxID.
     */
    private void getTaxID(String taxNumber, String taxID, String id, boolean nif) {

        getTaxID.getTaxID(taxNumber, taxID, id, nif);
    }

    private void noUseTaxID(boolean noUseNIF) {

        getTaxID.noUseTaxID(noUseNIF);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Make sure that container activity implement the callback interface
        try {
            // A host that does not implement GetTaxID fails here at attach time with a descriptive
            // ClassCastException, not later on the first selection.
            getTaxID = (GetTaxID) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement GetTaxID");
        }
    }
}
