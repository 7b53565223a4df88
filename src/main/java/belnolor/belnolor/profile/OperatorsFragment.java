/*
 * Lists transport operators from two parallel string resources, names and links, in a divided
 * vertical list and opens the chosen operator's link when a row is tapped. While the screen is
 * shown it requests a light status bar; leaving by back press or by the toolbar arrow restores the
 * stable fullscreen flags without it. The host must implement AccountListener, which receives the
 * home menu action.
 */
package belnolor.belnolor.profile;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.listeners.AccountListener;
import belnolor.belnolor.profile.adapters.OperatorsAdapter;
import belnolor.belnolor.profile.dtos.Operator_DTO;
import belnolor.belnolor.utils.BaseFragment;
import belnolor.belnolor.utils.Utils;

public class OperatorsFragment extends BaseFragment {
    private RecyclerView operatorsRV;
    private List<Operator_DTO> operatorsList;
    private AccountListener mCallback;

    @Override
    public boolean onBackPressed() {
        // Drops the light-status-bar flag set in onViewCreated before the base class handles the
        // back press.
        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        return super.onBackPressed();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        // Requests dark status bar icons for this screen while keeping the stable fullscreen
        // layout.
        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_operators, container, false);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.ic_left_arrow_purple));
        toolbar.setNavigationOnClickListener((v -> {
            // Restores the same flags as onBackPressed, since this path pops the back stack
            // without going through it.
            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getFragmentManager().popBackStackImmediate();
        }));

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        operatorsRV = view.findViewById(R.id.operatorsRV);
        operatorsRV.setLayoutManager(layoutManager);
        // The list is built once from resources and not changed afterwards.
        operatorsRV.setHasFixedSize(true);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), RecyclerView.VERTICAL);
        dividerItemDecoration.setDrawable(getContext().getResources().getDrawable(R.drawable.shape_rv_divider));
        operatorsRV.addItemDecoration(dividerItemDecoration);

        setOperatorsAdapter();

        return view;
    }

    private void setOperatorsAdapter(){
        operatorsList = new ArrayList<>();
        // Names and links are matched by index, so operators_link_array needs at least as many
        // entries as operators_array or the loop throws IndexOutOfBoundsException; extra links are
        // ignored.
        List<String> operators = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.operators_array)));
        List<String> operatorsLinks = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.operators_link_array)));

        for (int i = 0; i < operators.size(); i++) {
            operatorsList.add(new Operator_DTO(operators.get(i), operatorsLinks.get(i)));
        }

        // The click position indexes operatorsList, which is the same list handed to the adapter,
        // so rows and links stay in step.
        OperatorsAdapter operatorsAdapter = new OperatorsAdapter(operatorsList, position -> {
            Utils.openUrl(operatorsList.get(position).getURL(), -1, getContext());
        });
        operatorsRV.setAdapter(operatorsAdapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mCallback = (AccountListener) context;
        } catch (ClassCastException e){
            throw new ClassCastException(context.toString() + " must implement AccountListener");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is passed to the host's onAccountClick and consumed by returning true; any other
        // item goes to the base handling.
        if (item.getItemId() == android.R.id.home) {
            mCallback.onAccountClick();
        } else return super.onOptionsItemSelected(item);
        return true;
    }
}
