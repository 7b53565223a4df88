/*
 * Shows a vertical list of transport operators, each opening its URL when tapped. onCreate sets up
 * the layout, toolbar and RecyclerView, then setOperatorsAdapter asks Navigation_WS for the active
 * operators. On success the returned list is shown; on error the list is built from two parallel
 * string-array resources. operatorsList is kept in a field so the click lambdas index into the
 * list the adapter shows. Leaving the screen by the toolbar up arrow or by system back both play a
 * slide-out animation.
 */
package belnolor.belnolor.home.navigation;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.home.navigation.listeners.ActiveOperatorsListener;
import belnolor.belnolor.profile.adapters.OperatorsAdapter;
import belnolor.belnolor.profile.dtos.Operator_DTO;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.UiUtils;
import belnolor.belnolor.utils.Utils;

public class ProfileOperatorsActivity extends PickActivity {

    private List<Operator_DTO> operatorsList;
    private RecyclerView operatorsRV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_operators);
        // Keeps the soft keyboard closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        View rootView = findViewById(R.id.rootLayout);

        // Edge-to-edge with light status bar
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, rootView);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_left_arrow_purple);
        }


        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        operatorsRV = findViewById(R.id.operatorsRV);
        operatorsRV.setLayoutManager(layoutManager);
        operatorsRV.setHasFixedSize(true);
        // Draws the custom divider shape between rows instead of the default list divider.
        DividerItemDecoration itemDecoration = new DividerItemDecoration(ProfileOperatorsActivity.this, DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(getResources().getDrawable(R.drawable.shape_rv_divider));
        operatorsRV.addItemDecoration(itemDecoration);
        // The adapter is attached later, from the web service callback, so the list stays empty
        // until one of its two branches runs.
        setOperatorsAdapter();
    }

    private void setOperatorsAdapter(){
        Navigation_WS.getActiveOperators(new ActiveOperatorsListener() {
            @Override
            public void onGetActiveOperators(ArrayList<Operator_DTO> operatorsListRet) {
                // Stored before the adapter is built because the click lambda reads operatorsList
                // at tap time.
                operatorsList = operatorsListRet;
                OperatorsAdapter adapter = new OperatorsAdapter(operatorsList, pos -> {
                    // pos is the tapped row's adapter position, used directly as an index into
                    // operatorsList.
                    Utils.openUrl(operatorsList.get(pos).getURL(), -1, ProfileOperatorsActivity.this);
                });
                operatorsRV.setAdapter(adapter);
            }

            @Override
            public void onError() {
                //Ws error - load hard coded
                operatorsList = new ArrayList<>();
                // The two arrays are paired by index: entry i of the names array goes with entry i
                // of the links array.
                List<String> operators = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.operators_array)));
                List<String> operatorsLinks = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.operators_link_array)));

                // The loop is bounded by the names array, so the links array needs at least as
                // many entries or get(i) throws.
                for (int i=0; i<operators.size(); i++){
                    operatorsList.add( new Operator_DTO(operators.get(i), operatorsLinks.get(i)));
                }

                OperatorsAdapter adapter = new OperatorsAdapter(operatorsList, pos -> Utils.openUrl(operatorsList.get(pos).getURL(), -1, ProfileOperatorsActivity.this));
                operatorsRV.setAdapter(adapter);
            }
        }, ProfileOperatorsActivity.this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                // Called after finish so this slide animation replaces the default exit
                // transition.
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Same slide animation as the toolbar up arrow, so both ways out look alike.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

}
