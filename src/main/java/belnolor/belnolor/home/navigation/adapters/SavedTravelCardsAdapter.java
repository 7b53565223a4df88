/*
 * Binds a list of saved travel passes to several card layouts chosen per item. getItemViewType
 * maps each pass's scannable ID to a type. The NAVEGANTE ID gives the full card. The
 * VIVER_CASCAIS_DIGITAL ID gives one of two Cascais layouts, depending on whether TravelCardsUtils
 * finds benefits. Any other ID gives a MiFare row. onCreateViewHolder inflates a matching holder
 * and onBindViewHolder casts to it by type, so both methods must agree on that mapping. A MiFare
 * row hosts a nested horizontal RecyclerView, paged with a PagerSnapHelper and kept in step with a
 * TabLayout.
 */
package belnolor.belnolor.home.navigation.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import belnolor.belnolor.R;
import belnolor.belnolor.compoundViews.InternalLabel;
import belnolor.belnolor.listeners.ListItemClickListener;
import belnolor.belnolor.travelCards.TravelCardsUtils;
import belnolor.belnolor.travelCards.dal.dto.Pass_DTO;
import belnolor.belnolor.travelCards.dal.dto.ScannablePassID;
import belnolor.belnolor.utils.SnapOnScrollListener;

public class SavedTravelCardsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    // View types
    private static final int TYPE_NAVEGANTE = 0;
    private static final int TYPE_CASCAIS_MOBI_HUB = 1;
    private static final int TYPE_CASCAIS_VELA = 2;
    private static final int TYPE_CASCAIS_MOBI = 3;
    private static final int TYPE_MIFARE = 4;

    private List<Pass_DTO> mDataSet;
    private ListItemClickListener itemClickListener;
    /**
     * Given to every nested MiFare RecyclerView, so item views can be reused across rows.
     */
    private RecyclerView.RecycledViewPool viewPool = new RecyclerView.RecycledViewPool();

    private Context context;

    public SavedTravelCardsAdapter(List<Pass_DTO> data, ListItemClickListener listener) {
        this.mDataSet = data;
        this.itemClickListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        this.context = parent.getContext();

        // Types 0 and 2 share the LisboaViva layout; any type not matched below, TYPE_MIFARE
        // included, falls through to the MiFare layout.
        if(viewType == TYPE_NAVEGANTE ||
                viewType == TYPE_CASCAIS_VELA) {
            return new LisboaVivaViewHolder(LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.item_pass_wallet, parent, false));
        } else if (viewType == TYPE_CASCAIS_MOBI_HUB) {
            return new CascaisViewHolder(LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.item_pass_wallet_cascais, parent, false));
        } else if (viewType == TYPE_CASCAIS_MOBI) {
            return new CascaisNoBenefitViewHolder(LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.item_pass_wallet_cascais_no_benefit, parent, false));
        } else {
            return new MiFareViewHolder(LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.layout_pass_wallet_mifare, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        final Pass_DTO data = mDataSet.get(position);

        // Expiry is shown as month and year only.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/yyyy", Locale.getDefault());

        // The pass's own zone ID is used only for non-Cascais types whose expiry carries one;
        // Cascais types and passes without a zone fall back to the device zone, so the month shown
        // can differ near a month boundary.
        sdf.setTimeZone(TimeZone.getTimeZone(
                getItemViewType(position) != TYPE_CASCAIS_MOBI_HUB && getItemViewType(position) != TYPE_CASCAIS_MOBI
                        && data.getExpireDate() != null && data.getExpireDate().getTimezone() != null ?
                        data.getExpireDate().getTimezone() :
                        TimeZone.getDefault().getID()
        ));

        if (getItemViewType(position) == TYPE_NAVEGANTE ||
                getItemViewType(position) == TYPE_CASCAIS_VELA) {

            LisboaVivaViewHolder holder = (LisboaVivaViewHolder) viewHolder;

            // With no expiry date the previous text is left in place.
            if (data.getExpireDate() != null && data.getExpireDate().getDateWithTz() != null) {
                holder.validTV.setText(sdf.format(data.getExpireDate().getDateWithTz()));

            }

            // The profile line is hidden with GONE when the name is null or empty, so it takes no
            // space.
            if (data.getProfile() != null
                    && data.getProfile().getName() != null
                    && !data.getProfile().getName().equalsIgnoreCase("")) {
                holder.passProfileTV.setText(data.getProfile().getName());
                holder.passProfileTV.setVisibility(View.VISIBLE);
            } else {
                holder.passProfileTV.setVisibility(View.GONE);
            }

            holder.passIdTV.setText(data.getCardNumber());
            holder.passPassengerTV.setText(data.getHolder().getName());
            holder.internalLabel.setLabel(R.string.card_expired_short);

            // Expiry is checked before the blacklist flag, so a card that is both expired and
            // blacklisted shows the expired label; either label hides the validity block with
            // INVISIBLE, keeping its space.
            if (data.getExpireDate() != null &&
                    data.getExpireDate().getDateWithTz() != null &&
                    data.getExpireDate().getDateWithTz().before(new Date())) {

                holder.internalLabel.setText(R.string.card_expired_short);
                holder.internalLabel.setVisibility(true);
                holder.validLayout.setVisibility(View.INVISIBLE);
            } else if (data.isBlacklisted()) {
                holder.internalLabel.setText(R.string.card_disabled);
                holder.internalLabel.setVisibility(true);
                holder.validLayout.setVisibility(View.INVISIBLE);
            } else {
                holder.internalLabel.setVisibility(false);
                holder.validLayout.setVisibility(View.VISIBLE);
            }

            // Names of active transactions are joined with a bullet separator: active products A
            // and B give "A • B".
            StringBuilder passNameList = new StringBuilder();

            if (data.getTransactions() != null &&
                    data.getTransactions().size() > 0) {
                for(Pass_DTO.Transaction_DTO transaction : data.getTransactions()) {
                    if(TravelCardsUtils.isTransactionActive(transaction)) {
                        // The separator is added only once a name is already present, so the text
                        // never begins with one.
                        if (!passNameList.toString().equals(""))
                            passNameList.append(" \u2022 ");

                        passNameList.append(transaction.getProductNameDescription());
                    }
                }
                // Set whenever transactions exist, even if none is active; the empty check below
                // then overrides it.
                holder.passArrowTV.setText(R.string.view_details);
            }

            // Empty means no active transaction or no transactions at all, so the row shows the
            // no-fares text and offers to add fares instead.
            if (passNameList.toString().equals("")) {
                passNameList.append(context.getString(R.string.no_fares_added));
                holder.passArrowTV.setText(R.string.add_fares);
            }

            // The company badge is shown only when the pass has a mobility plan.
            holder.companyCV.setVisibility(data.getMobilityPlan() == null ? View.GONE : View.VISIBLE);

            holder.titlesListTV.setText(passNameList);

            holder.bind(itemClickListener, position);

        } else if(getItemViewType(position) == TYPE_CASCAIS_MOBI) {
            CascaisNoBenefitViewHolder holder = (CascaisNoBenefitViewHolder) viewHolder;

            holder.bind(itemClickListener, position);

        } else if(getItemViewType(position) == TYPE_CASCAIS_MOBI_HUB) {
            CascaisViewHolder holder = (CascaisViewHolder) viewHolder;

            // This layout hides the profile, product list, expiry and card number fields, leaving
            // the holder name, the details prompt and the company badge.
            holder.passProfileTV.setVisibility(View.INVISIBLE);
            holder.titlesListTV.setVisibility(View.INVISIBLE);
            holder.validTV.setVisibility(View.INVISIBLE);
            holder.passIdTV.setVisibility(View.INVISIBLE);

            holder.validLayout.setVisibility(View.INVISIBLE);

            holder.passPassengerTV.setText(data.getHolder().getName());

            holder.passArrowTV.setText(R.string.view_details);

            holder.companyCV.setVisibility(View.VISIBLE);

            holder.internalLabel.setVisibility(false);

            holder.bind(itemClickListener, position);
        } else {
            // The nested list, its adapter and its snapping are rebuilt on every bind.
            MiFareViewHolder holder = (MiFareViewHolder) viewHolder;
            List<Pass_DTO> passDTOS = new ArrayList<>();

            // An even scannable ID puts the same pass into the nested list twice with two tabs; an
            // odd one puts it in once and does not touch the tab strip.
            if(mDataSet.get(position).getScannablePassId() % 2 == 0) {
                passDTOS.add(mDataSet.get(position));
                passDTOS.add(mDataSet.get(position));
                holder.setupTabIcons(2);
            } else {
                passDTOS.add(mDataSet.get(position));
            }

            LinearLayoutManager layoutManager = new LinearLayoutManager(holder.miFareRV.getContext(), LinearLayoutManager.HORIZONTAL, false);
            // The nested adapter gets the same click listener as the outer rows.
            SavedTravelCardsAdapterMifare adapterMifare = new SavedTravelCardsAdapterMifare(passDTOS,itemClickListener);
            holder.miFareRV.setLayoutManager(layoutManager);

            holder.miFareRV.setAdapter(adapterMifare);
            holder.miFareRV.setRecycledViewPool(viewPool);

            SnapHelper snapHelper = new PagerSnapHelper();
            // attachToRecyclerView throws if an OnFlingListener is already set, which holds when
            // this holder's list was snapped in an earlier bind, so the old one is cleared first.
            holder.miFareRV.setOnFlingListener(null);
            snapHelper.attachToRecyclerView(holder.miFareRV);

            // When the snapped page changes, the tab at the same index is selected; the count
            // check skips pages that have no tab, as in the one-page case.
            SnapOnScrollListener scrollListener = new SnapOnScrollListener(
                    snapHelper, SnapOnScrollListener.Behavior.NOTIFY_ON_SCROLL, position1 -> {
                if (holder.tabLayout.getTabCount() > position1) {
                    holder.tabLayout.getTabAt(position1).select();
                }
            });
            holder.miFareRV.addOnScrollListener(scrollListener);
        }
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only the scannable ID decides the type; for the Cascais ID, the presence of benefits
        // chooses between the hub and no-benefit layouts.
        if (mDataSet.get(position).getScannablePassId() == ScannablePassID.NAVEGANTE.getValue()) {
            return TYPE_NAVEGANTE;
        } else if(mDataSet.get(position).getScannablePassId() == ScannablePassID.VIVER_CASCAIS_DIGITAL.getValue()) {

            if (TravelCardsUtils.getVivaCascaisWithBenefits(mDataSet.get(position)) != null)
                return TYPE_CASCAIS_MOBI_HUB;

            return TYPE_CASCAIS_MOBI;
        } else {
            return TYPE_MIFARE;
        }
    }

    /**
     * Holder for the full card layout used by types 0 and 2.
     */
    public static class LisboaVivaViewHolder extends RecyclerView.ViewHolder {
        TextView passProfileTV;
        TextView passIdTV;
        TextView passPassengerTV;
        TextView titlesListTV;
        TextView validTV;
        LinearLayout validLayout;
        InternalLabel internalLabel;
        TextView passArrowTV;
        CardView companyCV;

        public LisboaVivaViewHolder(View itemView) {
            super(itemView);

            passProfileTV = itemView.findViewById(R.id.passProfileTV);
            passIdTV = itemView.findViewById(R.id.passIdTV);
            passPassengerTV = itemView.findViewById(R.id.passPassengerTV);
            titlesListTV = itemView.findViewById(R.id.titlesListTV);
            validTV = itemView.findViewById(R.id.validTV);
            validLayout = itemView.findViewById(R.id.validLayout);
            internalLabel = itemView.findViewById(R.id.internalLabel);
            passArrowTV = itemView.findViewById(R.id.passArrowTV);
            companyCV = itemView.findViewById(R.id.companyCV);
        }

        /**
         * The listener receives the position captured at bind time.
         */
        void bind(final ListItemClickListener itemListener, final int position){
            itemView.setOnClickListener(view -> itemListener.onClick(position));
        }
    }

    private static class MiFareViewHolder extends RecyclerView.ViewHolder {
        RecyclerView miFareRV;
        TabLayout tabLayout;

        InternalLabel internalLabel;

        public MiFareViewHolder(View itemView) {
            super(itemView);

            miFareRV = itemView.findViewById(R.id.faresRV);
            tabLayout = itemView.findViewById(R.id.tabLayout);
            internalLabel = itemView.findViewById(R.id.internalLabel);
        }


        /**
         * The argument is a tab count: listeners and tabs from a previous bind are removed, then
         * that many blank tabs are added and the strip is made visible.
         */
        private void setupTabIcons(int position) {
            tabLayout.setVisibility(View.VISIBLE);
            tabLayout.clearOnTabSelectedListeners();
            tabLayout.removeAllTabs();

            for(int i = 0 ; i < position; i++ ) {
                tabLayout.addTab(tabLayout.newTab());
            }
        }
    }

    /**
     * Has the same fields as LisboaVivaViewHolder, found in the Cascais layout; onBindViewHolder
     * sets several of them only to hide them.
     */
    public static class CascaisViewHolder extends RecyclerView.ViewHolder {
        TextView passProfileTV;
        TextView passIdTV;
        TextView passPassengerTV;
        TextView titlesListTV;
        TextView validTV;
        LinearLayout validLayout;
        InternalLabel internalLabel;
        TextView passArrowTV;
        CardView companyCV;

        public CascaisViewHolder(View itemView) {
            super(itemView);

            passIdTV = itemView.findViewById(R.id.passIdTV);
            passPassengerTV = itemView.findViewById(R.id.passPassengerTV);
            validTV = itemView.findViewById(R.id.validTV);
            validLayout = itemView.findViewById(R.id.validLayout);
            internalLabel = itemView.findViewById(R.id.internalLabel);
            passArrowTV = itemView.findViewById(R.id.passArrowTV);
            companyCV = itemView.findViewById(R.id.companyCV);
            passProfileTV = itemView.findViewById(R.id.passProfileTV);
            titlesListTV = itemView.findViewById(R.id.titlesListTV);
        }

        void bind(final ListItemClickListener itemListener, final int position){
            itemView.setOnClickListener(view -> itemListener.onClick(position));
        }
    }

    /**
     * Holds no views of its own; the row only reacts to clicks.
     */
    public static class CascaisNoBenefitViewHolder extends RecyclerView.ViewHolder {
        public CascaisNoBenefitViewHolder(View itemView) {
            super(itemView);
        }

        void bind(final ListItemClickListener itemListener, final int position){
            itemView.setOnClickListener(view -> itemListener.onClick(position));
        }
    }
}
