/*
 * Feeds a list of crowd-sourcing report types to a list widget and draws each one as an icon with
 * a title. getView reuses the row view it is given when there is one, otherwise inflates a new
 * row, and fills it from the type at that index. The icon comes from a fixed switch over the type,
 * and the title comes from the type's own text for the stored context. Item ids are simply the
 * positions.
 */
package belnolor.belnolor.home.trip.crowdSourcing.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.home.trip.crowdSourcing.CrowdSourcingType;

public class CrowdSourcingAdapter extends BaseAdapter {
    private List<CrowdSourcingType.Type> types;
    private Context context;

    public CrowdSourcingAdapter(List<CrowdSourcingType.Type> types, Context context) {
        this.types = types;
        this.context = context;
    }

    @Override
    public int getCount() {
        return types.size();
    }

    @Override
    public Object getItem(int i) {
        return types.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * The child views are looked up by id on every call rather than cached on the row.
     */
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        CrowdSourcingType.Type type = types.get(i);

        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_community, null);
        }
        ImageView imageIV = view.findViewById(R.id.imageIV);
        TextView titleTV = view.findViewById(R.id.titleTV);

        imageIV.setImageResource(getImageResource(type));
        titleTV.setText(type.getText(context));

        return view;
    }

    /**
     * Maps each listed type to its small image; any other type value falls through to the
     * maintenance image returned after the switch.
     */
    private int getImageResource(CrowdSourcingType.Type type) {
        switch (type) {
            case ACCESSIBILITY:
                return R.mipmap.ic_crowd_accessibility_small;
            case INCIDENT:
                return R.mipmap.ic_crowd_incident_small;
            case SKIPPED_STOP:
                return R.mipmap.bg_crowd_skipped_small;
            case OCCUPANCY:
                return R.mipmap.bg_crowd_occupation_small;
            case DRIVER:
                return R.mipmap.ic_crowd_driver_small;
            case TEMPERATURE:
                return R.mipmap.ic_crowd_temperature_small;
            case SIGNAGE:
                return R.mipmap.ic_crowd_info_small;
        }
        return R.mipmap.ic_crowd_maintenance_small;
    }
}
