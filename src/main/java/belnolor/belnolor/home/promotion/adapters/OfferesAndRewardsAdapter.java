/*
 * Binds offer and reward cards from item_offers_and_rewards in one of two modes, chosen by the
 * constructor: a list of OffersAndRewards_DTO or a list of ClaimedOffersAndRewards_DTO. In the
 * first mode the offer's status picks the label, colours and extra icons; the expiry shows as a
 * countdown or a date; and the share button reports the position to the ClickListener. In the
 * second mode each usable claimed offer gets a checkbox, a tap on its layout reports the position
 * and checkbox to the same listener, and unusable entries are hidden. In both modes row taps go to
 * the ListItemClickListener.
 */
package belnolor.belnolor.home.promotion.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.home.promotion.controllers.ClickListener;
import belnolor.belnolor.home.promotion.dtos.OffersAndRewards_DTO;
import belnolor.belnolor.home.trip.dtos.ClaimedOffersAndRewards_DTO;
import belnolor.belnolor.listeners.ListItemClickListener;

public class OfferesAndRewardsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    private List<OffersAndRewards_DTO> mDataSet;
    private ListItemClickListener itemClickListener;
    private Context context;
    /**
     * Weak wrapper around clickListener that the click lambdas read; it is set during bind, so it
     * stays null until a row has been bound.
     */
    private WeakReference<ClickListener> listenerRef;
    private ClickListener clickListener;
    private RecyclerView.RecycledViewPool viewPool = new RecyclerView.RecycledViewPool();
    /**
     * Overwritten with the holder's adapter position on each bind in the first mode.
     */
    private int positionClicked = -1;
    /**
     * Each constructor sets only one of the two lists, and a null check on mDataSet decides the
     * mode everywhere.
     */
    private List<ClaimedOffersAndRewards_DTO> mClaimedDataSet;


    public OfferesAndRewardsAdapter(List<OffersAndRewards_DTO> mDataSet, ListItemClickListener itemClickListener, ClickListener clickListener){

        this.mDataSet = mDataSet;
        this.itemClickListener = itemClickListener;
        this.clickListener = clickListener;
    }


    /**
     * Claimed mode; mDataSet stays null, so the claimed branches run.
     */
    public OfferesAndRewardsAdapter(ListItemClickListener itemClickListener, ClickListener clickListener, List<ClaimedOffersAndRewards_DTO> mClaimedDataSet){

        this.mClaimedDataSet = mClaimedDataSet;
        this.itemClickListener = itemClickListener;
        this.clickListener = clickListener;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Stored here because onBindViewHolder needs a context for resources, colours and strings.
        context = parent.getContext();
        return new SavedOfferesAndRewardsViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_offers_and_rewards, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // mDataSet takes precedence; the claimed branch runs only when it is null.
        if(mDataSet != null){


        final OffersAndRewards_DTO offers_dto = mDataSet.get(position);

        SavedOfferesAndRewardsViewHolder offerAndRewardViewHolder = (SavedOfferesAndRewardsViewHolder) holder;

            this.listenerRef = new WeakReference<>(clickListener);
            positionClicked = offerAndRewardViewHolder.getAdapterPosition();

        //Converting from dp to pixel
        final float scale = context.getResources().getDisplayMetrics().density;
        // Converts 171 dp to pixels, rounding to nearest: at density 1.5, 171 × 1.5 + 0.5 = 257.0,
        // giving 257 px.
        final int ALTURA = (int)(171 * scale + 0.5f);

        if (offers_dto.getShortName() != null){

            offerAndRewardViewHolder.titleTV.setText(offers_dto.getShortName());
        }
        if (offers_dto.getAgency() != null){

            offerAndRewardViewHolder.secondTitleTV.setText(offers_dto.getAgency());
        }

        // Statuses are compared by their integer option values; a status that matches none of the
        // four types leaves the label and visibility as the layout set them.
        if(offers_dto.getStatus().getType().getIntForOption() == OffersAndRewards_DTO.Status.Type.CLAIMED.getIntForOption()){

            offerAndRewardViewHolder.shareTV.setText(R.string.offer_and_reward_claimed);
            offerAndRewardViewHolder.validUntilTV.setVisibility(View.VISIBLE);
            // Claimed cards take their background colour from the status type, and lose the share
            // button's background and the "new" bubble.
            offerAndRewardViewHolder.campaignsCV.setCardBackgroundColor(offers_dto.getStatus().getType().getBackgroundColor(context));
            offerAndRewardViewHolder.shareBtn.setBackgroundResource(R.color.transparentColor);
            offerAndRewardViewHolder.newBubbleIV.setVisibility(View.GONE);

        }else if(offers_dto.getStatus().getType().getIntForOption() == OffersAndRewards_DTO.Status.Type.TO_CLAIM.getIntForOption()){

            offerAndRewardViewHolder.shareTV.setText(R.string.offer_and_reward_to_claim);
            // Only the non-claimed types get this minimum card height.
            offerAndRewardViewHolder.campaignsCV.setMinimumHeight(ALTURA);

        }
        else if (offers_dto.getStatus().getType().getIntForOption() == OffersAndRewards_DTO.Status.Type.PENDING_CLAIM.getIntForOption()) {

            offerAndRewardViewHolder.shareTV.setText(R.string.offer_and_reward_to_share);
            offerAndRewardViewHolder.offerPendingTV.setVisibility(View.VISIBLE);
            offerAndRewardViewHolder.campaignsCV.setMinimumHeight(ALTURA);

        }
        else if (offers_dto.getStatus().getType().getIntForOption() == OffersAndRewards_DTO.Status.Type.TO_GIVE.getIntForOption()) {

            offerAndRewardViewHolder.shareTV.setText(R.string.offer_and_reward_to_share);
            offerAndRewardViewHolder.shareIV.setVisibility(View.VISIBLE);
            offerAndRewardViewHolder.campaignsCV.setMinimumHeight(ALTURA);
        }

        if (offers_dto.getTime() != null) {

            long time = new Date().getTime();
            Date now = new Date(time);
            Date date = new Date(offers_dto.getTime().getTimes() * 1000L);
            // Whole days until expiry, truncated toward zero, with getTimes() in seconds: an
            // expiry 36 hours ahead gives 129600000 / 86400000 = 1 and shows the single-day text,
            // while 3.9 days gives 3.
            int diff = ((int) ((date.getTime() - now.getTime()) / 86400000));
            String dateFormatted;


            if(diff == 1){

                offerAndRewardViewHolder.dateTV.setText(context.getString(R.string.day_left_num));
                offerAndRewardViewHolder.dateTV.setTextColor(ContextCompat.getColor(context, R.color.danger_500_default));
                offerAndRewardViewHolder.validUntilTV.setVisibility(View.INVISIBLE);

            }else if(diff <= 5){

                // Also covers 0 and negative values: an offer under a day from expiry shows 0, and
                // one already past shows its negative count, both in red.
                offerAndRewardViewHolder.dateTV.setText(String.format(context.getString(R.string.days_left_num), diff));
                offerAndRewardViewHolder.dateTV.setTextColor(ContextCompat.getColor(context, R.color.danger_500_default));
                offerAndRewardViewHolder.validUntilTV.setVisibility(View.INVISIBLE);

            }else{

                // Beyond five days the date is shown as dd MMM yyyy using the default locale.
                SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
                dateFormatted = sdf.format(date);
                offerAndRewardViewHolder.dateTV.setText(dateFormatted);


            }
        }


        offerAndRewardViewHolder.shareBtn.setOnClickListener((v) -> {

            // The position is read when the button is tapped, not when the row was bound, so it
            // stays correct after items move.
            this.listenerRef.get().onPositionClicked(offerAndRewardViewHolder.getAdapterPosition());

        });


        // Without the new tag, claimed cards drop the bubble entirely while other cards keep its
        // space but hide it; with the tag, the bubble's visibility is left unchanged.
        if (!offers_dto.isNewTag()) {

            if (offers_dto.getStatus().getType().getIntForOption() == OffersAndRewards_DTO.Status.Type.CLAIMED.getIntForOption()){

                offerAndRewardViewHolder.newBubbleIV.setVisibility(View.GONE);

            }else {

                offerAndRewardViewHolder.newBubbleIV.setVisibility(View.INVISIBLE);
            }

        }
        // A row tap reports the position captured at this bind.
        offerAndRewardViewHolder.bind(itemClickListener, position);


    } else if (mClaimedDataSet != null) {

        //Converting from dp to pixel
        final float scale = context.getResources().getDisplayMetrics().density;
        // Claimed rows use 161 dp, e.g. 161 × 3.0 + 0.5 rounds down to 483 px at density 3.
        final int ALTURA = (int) (161 * scale + 0.5f);

        //ID DA DB ~ RETORNO DO BACKEND ~ -1 == NULO
        final ClaimedOffersAndRewards_DTO claimed_dto = mClaimedDataSet.get(position);

        SavedOfferesAndRewardsViewHolder savedOfferesAndRewardsViewHolder = (SavedOfferesAndRewardsViewHolder) holder;



        //SE NO GET / CLAIMEDLIST != -1 ENTÃO APRESENTA O CONTEÚDO
        if (mClaimedDataSet.get(position).getGiftId() != -1 && !mClaimedDataSet.get(position).isSameVoucher()) {

            // Only entries whose gift id is not -1 and that are not the same voucher reach here;
            // listenerRef is set only for these rows.
            this.listenerRef = new WeakReference<>(clickListener);


            savedOfferesAndRewardsViewHolder.offerAndRewardCL.setMinHeight(ALTURA);

            if (claimed_dto.getName() != null) {

                savedOfferesAndRewardsViewHolder.titleTV.setText(claimed_dto.getName());

            }
            if (claimed_dto.getTime_() != null) {

                savedOfferesAndRewardsViewHolder.validUntilTV.setVisibility(View.VISIBLE);
                // getTime_() holds epoch seconds as a string; a non-numeric value makes
                // Long.parseLong throw during binding.
                Date date = new Date(Long.parseLong(claimed_dto.getTime_()) * 1000L);
                SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
                String dateFormatted = sdf.format(date);

                savedOfferesAndRewardsViewHolder.dateTV.setText(dateFormatted);

            } else {
                savedOfferesAndRewardsViewHolder.validUntilTV.setVisibility(View.INVISIBLE);
            }

            if (claimed_dto.getAgency() != null) {

                savedOfferesAndRewardsViewHolder.secondTitleTV.setText(claimed_dto.getAgency());
            }

            savedOfferesAndRewardsViewHolder.shareTV.setText(R.string.offer_and_reward_claimed);

            // Here the colour comes from the claimed DTO's own status.
            savedOfferesAndRewardsViewHolder.campaignsCV.setCardBackgroundColor(claimed_dto.getStatus().getBackgroundColor(context));
            savedOfferesAndRewardsViewHolder.shareBtn.setBackgroundResource(R.color.transparentColor);
            savedOfferesAndRewardsViewHolder.newBubbleIV.setVisibility(View.GONE);

            savedOfferesAndRewardsViewHolder.checkBox.setVisibility(View.VISIBLE);
            // Reset to unchecked on each bind, so a tick made before the row rebinds is cleared.
            savedOfferesAndRewardsViewHolder.checkBox.setChecked(false);


            // Tapping the surrounding layout ticks the box and passes it to the listener with the
            // current adapter position; this tap never unticks it.
            savedOfferesAndRewardsViewHolder.checkBoxLayout.setOnClickListener(v -> {
                savedOfferesAndRewardsViewHolder.checkBox.setChecked(true);
                this.listenerRef.get().onPositionClicked(savedOfferesAndRewardsViewHolder.getAdapterPosition(), savedOfferesAndRewardsViewHolder.checkBox);

            });


            savedOfferesAndRewardsViewHolder.bind(itemClickListener, position);

            //SE NO GET/CLAIMEDLIST == -1 ENTÃO ESCONDER - RESPOSTA ESTÁ VAZIA
        } else {

            // Unusable entries still count as rows, but their card is hidden.
            savedOfferesAndRewardsViewHolder.campaignsCV.setVisibility(View.GONE);

        }
    }

    }

    @Override
    public int getItemCount() {
        // Uses the same mode precedence as binding; with neither list set, the adapter shows
        // nothing.
        if(mDataSet != null){

            return mDataSet.size();

        }else if (mClaimedDataSet != null){

            return mClaimedDataSet.size();
        }

        return 0;

    }

    /**
     * Each row gets its own view type, so holders are only reused for the same position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public void onClick(View v) {
    }

    public static class SavedOfferesAndRewardsViewHolder extends RecyclerView.ViewHolder {

        CardView campaignsCV;
        TextView titleTV, secondTitleTV, offerPendingTV;
        ImageView shareIV;
        TextView validUntilTV, dateTV;
        TextView offerSentTV;
        TextView shareTV;
        TextView newBubbleIV;
        View shareBtn;
        CheckBox checkBox;
        LinearLayout checkBoxLayout;
        ConstraintLayout offerAndRewardCL;



        public SavedOfferesAndRewardsViewHolder(View itemView) {
            super(itemView);

            campaignsCV = (CardView) itemView.findViewById(R.id.campaignsCV);
            titleTV = (TextView) itemView.findViewById(R.id.titleTV);
            secondTitleTV = (TextView) itemView.findViewById(R.id.secondTitleTV);
            offerPendingTV = (TextView) itemView.findViewById(R.id.offerPendingTV);
            newBubbleIV = (TextView) itemView.findViewById(R.id.newBubbleIV);
            shareBtn = (View) itemView.findViewById(R.id.shareBtn);

            validUntilTV = (TextView) itemView.findViewById(R.id.validUntilTV);

            dateTV = (TextView) itemView.findViewById(R.id.dateTV);
            shareTV = (TextView) itemView.findViewById(R.id.shareTV);
            shareIV = (ImageView) itemView.findViewById(R.id.shareIV);

            checkBox = (CheckBox) itemView.findViewById(R.id.checkBox);
            checkBoxLayout = (LinearLayout) itemView.findViewById(R.id.checkBoxLayout);
            offerAndRewardCL = (ConstraintLayout) itemView.findViewById(R.id.offerAndRewardCL);

        }

        /**
         * Replaces any earlier row click listener and reports the position from this bind.
         */
        void bind(ListItemClickListener listener, int position) {
            itemView.setOnClickListener(v -> listener.onClick(position));
        }
    }


}
