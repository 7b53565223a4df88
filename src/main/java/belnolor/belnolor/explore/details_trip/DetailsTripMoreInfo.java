/*
 * Shows the current trip's detail entries as a divided vertical list in a closable screen, reading
 * the trip from the same view model route as the other details screens.
 */
package belnolor.belnolor.explore.details_trip;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import belnolor.belnolor.R;
import belnolor.belnolor.explore.dtos.Activity_DTO;
import belnolor.belnolor.explore.viewModel.ActivityViewModel;
import belnolor.belnolor.explore.viewModel.SingletonActivityViewModelFactory;
import belnolor.belnolor.utils.PickActivity;

public class DetailsTripMoreInfo extends PickActivity {
    private ArrayList<String> arrayList=new ArrayList<>();
    private Toolbar toolbar;
    private RecyclerView DetailsRV;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView DetailsSightseeingRV;
    private RecyclerView otherRV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details_trip_more_info);

        toolbar=findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.ic_close_purple));
        // The close icon finishes the activity, returning to the previous screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {finish();}
        });

        // The factory wraps ActivityViewModel.getInstance(), and the trip comes from the view
        // model it yields.
        SingletonActivityViewModelFactory singletonActivityViewModelFactory = new SingletonActivityViewModelFactory(ActivityViewModel.getInstance());
        ActivityViewModel activityViewModel=new ViewModelProvider(this,singletonActivityViewModelFactory).get(ActivityViewModel.class);
        Activity_DTO activity=activityViewModel.getActivity();


        otherRV = (RecyclerView) findViewById(R.id.otherRV);
        // The list's own size never depends on its contents, so RecyclerView can skip relayout
        // when items change.
        otherRV.setHasFixedSize(true);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        otherRV.setLayoutManager(mLayoutManager);
        otherRV.setItemAnimator(new DefaultItemAnimator());

        // Dividers use this custom drawable instead of the theme's default divider.
        DividerItemDecoration dividerDecoration = new DividerItemDecoration(getApplicationContext(),
                LinearLayoutManager.VERTICAL);
        dividerDecoration.setDrawable(getApplicationContext().getResources().getDrawable(R.drawable.shape_explore_activity_details_divider));
        otherRV.addItemDecoration(dividerDecoration);

        // The adapter receives the trip's detail list directly; how each row looks is defined by
        // DetailsAdapter.
        DetailsAdapter detailsAdapter=new DetailsAdapter(activity.getDetails());
        otherRV.setAdapter(detailsAdapter);
    }
}
