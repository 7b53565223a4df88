/*
 * Shows the crowd-sourcing types of one main type as a grid and reports a tapped cell to the host
 * activity through CrowdSourcingListener. The main type is read from the "type" argument when the
 * view is created. setType can swap it later: it rebuilds the adapter, hides the scroll view, then
 * shows it again after a delay and scrolls it to the top.
 */
package belnolor.belnolor.home.trip.crowdSourcing;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.home.trip.crowdSourcing.CrowdSourcingType.MainType;
import belnolor.belnolor.home.trip.crowdSourcing.CrowdSourcingType.Type;
import belnolor.belnolor.home.trip.crowdSourcing.adapters.CrowdSourcingAdapter;
import belnolor.belnolor.utils.ExpandableHeightGridView;

public class CrowdSourcingFragment extends Fragment
{
    private MainType type;
    private List<Type> types;
    private NestedScrollView scrollView;
    private ExpandableHeightGridView gridView;
    private CrowdSourcingListener mCallBack;
    CrowdSourcingAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View fragmentView = inflater.inflate(R.layout.fragment_community, container, false);

        // The "type" argument is an ordinal into MainType.values(), so the arguments bundle must
        // be set before the view is created.
        type = MainType.values()[getArguments().getInt("type")];
        types = type.getTypes();

        gridView = (ExpandableHeightGridView) fragmentView.findViewById(R.id.gridView);
        adapter = new CrowdSourcingAdapter(types, getContext());
        gridView.setAdapter(adapter);
        gridView.setExpanded(true);

        // mCallBack is assigned in onAttach, which runs before onCreateView, so it is set by the
        // time a cell can be tapped.
        gridView.setOnItemClickListener((parent, view, position, id) -> mCallBack.onClick(type, types.get(position)));
        scrollView = (NestedScrollView) fragmentView.findViewById(R.id.scrollView);
        scrollView.postDelayed(() -> scrollView.smoothScrollTo(0, 0), 100);

        return fragmentView;
    }

    /**
     * Uses the views from onCreateView, so it may only be called after the view exists. The scroll
     * view stays hidden for 300 ms, and the scroll to the top follows 100 ms after that.
     */
    void setType(final MainType type)
    {
        scrollView.setVisibility(View.GONE);

        this.type = type;
        types = type.getTypes();

        adapter = new CrowdSourcingAdapter(types, getContext());
        gridView.setAdapter(adapter);
        gridView.setExpanded(true);

        gridView.setOnItemClickListener((parent, view, position, id) -> mCallBack.onClick(type, types.get(position)));
        // new Handler() binds to the calling thread's looper, so this must run on a thread that
        // has one, such as the main thread.
        new Handler().postDelayed(() ->
        {
            scrollView.setVisibility(View.VISIBLE);
            scrollView.postDelayed(() -> scrollView.smoothScrollTo(0, 0), 100);
        }, 300);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        try
        {
            // A host that does not implement the listener fails at attach time with a message
            // naming that host.
            mCallBack = (CrowdSourcingListener) context;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(context.toString() + "must implement CrowdSourcingListener");
        }
    }

}
