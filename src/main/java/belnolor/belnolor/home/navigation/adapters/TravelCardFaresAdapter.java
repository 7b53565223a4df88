/*
 * Binds a list of travel-card fares into cards from the item_travel_card_fare layout. Each card
 * shows the product name, a validity or expiry line, an expired label, a coloured top strip and an
 * optional company-plan label. onCreateViewHolder stores the parent's context, and
 * onBindViewHolder later uses it for colours and casts it to an Activity to read the screen width.
 * Row taps report the position to the ListItemClickListener, while the upgrade and balance options
 * call the OptionListener. changeDataSet swaps the list and rebinds every row.
 */
package belnolor.belnolor.home.navigation.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import belnolor.belnolor.R;
import belnolor.belnolor.listeners.ListItemClickListener;
import belnolor.belnolor.routes.dto.RouteDate_DTO;
import belnolor.belnolor.travelCards.TravelCardsUtils;
import belnolor.belnolor.travelCards.dal.dto.Pass_DTO;
import belnolor.belnolor.utils.Utils;

/**
 * <p>
 * This adapter is used to show the list of fares in the travel card.
 * It provides some options for the items such as balance or the upgrade subscription.
 * </p>
 */
public class TravelCardFaresAdapter extends RecyclerView.Adapter<TravelCardFaresAdapter.ViewHolder> {
    /**
     * Assigned in onCreateViewHolder and read by onBindViewHolder, which casts it to Activity, so
     * the parent's context must belong to an Activity.
     */
    private Context mContext;
    private List<Pass_DTO.Transaction_DTO> mDataSet;
    private ListItemClickListener itemClickListener;
    /**
     * Its date is shown under the updated_on_ title for an in-card fare that has no expiry date of
     * its own and no pending-load expiry; when it is null those rows get blank text.
     */
    private RouteDate_DTO lastScan;
    private OptionListener optionListener;

    /**
     * A view holder for an item
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView typeFareTV, expireDateTV, upgradeTV, expiredTV, expireTitleTV, balanceTV, mobilityTV;
        CardView fareCardLayout;
        View topView;

        public ViewHolder(View itemView) {
            super(itemView);
            topView = itemView.findViewById(R.id.topView);
            typeFareTV = itemView.findViewById(R.id.typeFareTV);
            expireDateTV = itemView.findViewById(R.id.expireDateTV);
            upgradeTV = itemView.findViewById(R.id.upgradeTV);
            expiredTV = itemView.findViewById(R.id.expiredTV);
            expireTitleTV = itemView.findViewById(R.id.expireTitleTV);
            fareCardLayout = itemView.findViewById(R.id.fareCardLayout);
            balanceTV = itemView.findViewById(R.id.balanceTV);
            mobilityTV = itemView.findViewById(R.id.mobilityTV);
        }

        /**
         * Runs on every bind, so a recycled holder reports the position of the fare it now shows,
         * not the one it was created for.
         */
        void bind(final ListItemClickListener listener, final int pos) {
            itemView.setOnClickListener(v -> listener.onClick(pos));
        }
    }

    public TravelCardFaresAdapter(ListItemClickListener itemClickListener, List<Pass_DTO.Transaction_DTO> mDataSet,
                                  RouteDate_DTO lastScan, OptionListener optionListener) {
        this.itemClickListener = itemClickListener;
        this.mDataSet = mDataSet;
        this.lastScan = lastScan;
        this.optionListener = optionListener;
    }

    /**
     * Keeps the caller's list by reference, then rebinds all rows, because the new list may differ
     * in size and order.
     */
    public void changeDataSet(List<Pass_DTO.Transaction_DTO> mDataSet) {
        this.mDataSet = mDataSet;
        this.notifyDataSetChanged();
    }

    @Override
    public TravelCardFaresAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_travel_card_fare, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // Set the parent width to substract XML width to get the remaining margin space, considering
        //  2 items and a spacing of 16dp
        if (this.mDataSet.size() > 1) {
            // The card width is set on every bind, because a recycled holder keeps whatever width
            // an earlier bind gave it. For example, on a 1080 px wide screen where 122 dp comes to
            // 366 px, each card is 714 px wide.
            DisplayMetrics displayMetrics = new DisplayMetrics();
            ((Activity)this.mContext).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int width = displayMetrics.widthPixels;
            int remainingSpace = width - (int)Utils.convertDpToPixel(122);  // 53 + 16 + 53

            holder.fareCardLayout.getLayoutParams().width = remainingSpace;
        } else {
            // With a single fare the card spans the whole row.
            holder.fareCardLayout.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        // A fresh formatter is made per bind because its time zone is changed below to match each
        // fare's date.
        SimpleDateFormat sfd = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

        Pass_DTO.Transaction_DTO fare  = this.mDataSet.get(position);
        // Only the two branches that read an expiry date set this to true; it drives the expired
        // label and the grey top strip.
        boolean expired = false;

        holder.topView.setVisibility(View.VISIBLE);
        holder.typeFareTV.setText(fare.getProductName());

        holder.expireTitleTV.setText(R.string.valid_for_pass);

        // Showing expiration if any
        if (fare.isTransactionInCard()) {
            if (fare.getExpireDate() != null) {

                RouteDate_DTO expireDate = fare.getExpireDate();

                // The pending load's expiry replaces the card's own expiry when it exists and
                // TravelCardsUtils.isPendingFareChange reports false; the expired check below then
                // uses whichever date was chosen.
                if (fare.getPendingLoad() != null && fare.getPendingLoad().getExpireDate() != null && !TravelCardsUtils.isPendingFareChange(fare)) {
                    expireDate = fare.getPendingLoad().getExpireDate();
                } else {
                    expireDate = fare.getExpireDate();
                }
                // Formatting in the date's own zone keeps the printed day matching that zone
                // rather than the device's.
                sfd.setTimeZone(TimeZone.getTimeZone(
                        expireDate.getTimezone()));
                Date expireAsDate = expireDate.getDateWithTz();

                // Compared with the current moment, so a fare that ran out a second ago already
                // counts as expired.
                expired = expireAsDate.before(new Date()) ? true : false;
                holder.expiredTV.setVisibility(expired ? View.VISIBLE : View.GONE);
                holder.expireDateTV.setVisibility(expired ? View.GONE : View.VISIBLE);

                holder.expireTitleTV.setVisibility(View.VISIBLE);
                // When the fare has a validFor text, that text replaces the formatted date and the
                // title switches to valid_for_pass.
                holder.expireTitleTV.setText(fare.getProductValidFor() != null ? R.string.valid_for_pass : R.string.valid_until);
                holder.expireDateTV.setText(fare.getProductValidFor() != null
                        ? fare.getProductValidFor()
                        : sfd.format(expireAsDate));
                holder.expireTitleTV.setTextColor(ContextCompat.getColor(mContext, expired ? R.color.basic_600 : R.color.basic_700));
                holder.expireDateTV.setTextColor(ContextCompat.getColor(mContext, !expired ? R.color.basic_700 : R.color.basic_600));
                // Clears the title when there is no date text, so no label is left without a
                // value.
                holder.expireTitleTV.setText(holder.expireDateTV.getText().toString().isEmpty() ? "" : holder.expireTitleTV.getText());
                holder.upgradeTV.setVisibility(View.GONE);
                holder.upgradeTV.setOnClickListener(view -> optionListener.onUpgradeClick());
                holder.balanceTV.setVisibility(View.GONE);
            }  else {

                holder.upgradeTV.setVisibility(View.GONE);
                holder.expiredTV.setVisibility(View.GONE);

                holder.expireDateTV.setVisibility(View.VISIBLE);
                holder.expireTitleTV.setVisibility(View.VISIBLE);

                // The balance option shows only when balance details exist and the current balance
                // is not -1.
                if (fare.getBalanceDetails() != null && fare.getBalanceDetails().getCurrentBalance() != -1) {
                    holder.balanceTV.setVisibility(View.VISIBLE);
                    holder.balanceTV.setOnClickListener(v -> optionListener.onBalanceClick());
                } else {
                    holder.balanceTV.setVisibility(View.GONE);
                }

                if (lastScan != null) {

                    // Pending-load expiry is shown without an expired check, so expired stays
                    // false here.
                    if (fare.getPendingLoad() != null && fare.getPendingLoad().getExpireDate() != null) {
                        sfd.setTimeZone(TimeZone.getTimeZone(
                                fare.getPendingLoad().getExpireDate().getTimezone()));
                        holder.expireTitleTV.setText(fare.getProductValidFor() != null ? R.string.valid_for_pass : R.string.valid_until);
                        holder.expireDateTV.setText(fare.getProductValidFor() != null
                                ? fare.getProductValidFor()
                                : sfd.format(fare.getPendingLoad().getExpireDate().getDateWithTz()));
                    } else {
                        // With no expiry to show, the last scan date is printed in its own zone
                        // under the updated_on_ title.
                        holder.expireTitleTV.setText(R.string.updated_on_);
                        sfd.setTimeZone(TimeZone.getTimeZone(
                                lastScan.getTimezone()));
                        holder.expireDateTV.setText(sfd.format(lastScan.getDateWithTz()));
                    }
                    holder.expireTitleTV.setText(holder.expireDateTV.getText().toString().isEmpty() ? "" : holder.expireTitleTV.getText());
                } else {
                    holder.expireDateTV.setText("");
                    holder.expireTitleTV.setText("");
                }
            }
        } else {

            // For a fare that is not on the card, a pending-load expiry has priority over the
            // fare's own expiry and is never treated as expired.
            if (fare.getPendingLoad() != null && fare.getPendingLoad().getExpireDate() != null) {
                sfd.setTimeZone(TimeZone.getTimeZone(
                        fare.getPendingLoad().getExpireDate().getTimezone()));
                holder.expireTitleTV.setText(fare.getProductValidFor() != null ? R.string.valid_for_pass : R.string.valid_until);
                holder.expireDateTV.setText(fare.getProductValidFor() != null
                        ? fare.getProductValidFor()
                        : sfd.format(fare.getPendingLoad().getExpireDate().getDateWithTz()));
                holder.expireTitleTV.setText(holder.expireDateTV.getText().toString().isEmpty() ? "" : holder.expireTitleTV.getText());
            } else if (fare.getExpireDate() != null) {

                RouteDate_DTO expireDate = fare.getExpireDate();

                sfd.setTimeZone(TimeZone.getTimeZone(
                        expireDate.getTimezone()));
                Date expireAsDate = expireDate.getDateWithTz();

                expired = expireAsDate.before(new Date()) ? true : false;
                holder.expiredTV.setVisibility(expired ? View.VISIBLE : View.GONE);
                holder.expireDateTV.setVisibility(expired ? View.GONE : View.VISIBLE);

                holder.expireTitleTV.setVisibility(View.VISIBLE);
                holder.expireTitleTV.setText(fare.getProductValidFor() != null ? R.string.valid_for_pass : R.string.valid_until);
                holder.expireDateTV.setText(fare.getProductValidFor() != null
                        ? fare.getProductValidFor()
                        : sfd.format(expireAsDate));
                holder.expireTitleTV.setTextColor(ContextCompat.getColor(mContext, expired ? R.color.basic_600 : R.color.basic_700));
                holder.expireDateTV.setTextColor(ContextCompat.getColor(mContext, !expired ? R.color.basic_700 : R.color.basic_600));
                holder.expireTitleTV.setText(holder.expireDateTV.getText().toString().isEmpty() ? "" : holder.expireTitleTV.getText());
                holder.upgradeTV.setVisibility(View.GONE);
                holder.upgradeTV.setOnClickListener(view -> optionListener.onUpgradeClick());
                holder.balanceTV.setVisibility(View.GONE);
            } else {
                holder.expireDateTV.setText("");
                holder.expireTitleTV.setText("");
            }

            // These lines run after all three branches: they recompute label visibility from
            // expired, reset the date colour to basic_700 even for an expired fare, and always
            // hide upgrade and balance.
            holder.expiredTV.setVisibility(expired ? View.VISIBLE : View.GONE);
            holder.expireDateTV.setVisibility(expired ? View.GONE : View.VISIBLE);
            holder.expireDateTV.setTextColor(ContextCompat.getColor(mContext, R.color.basic_700));

            holder.expireTitleTV.setVisibility(View.VISIBLE);

            holder.upgradeTV.setVisibility(View.GONE);
            holder.balanceTV.setVisibility(View.GONE);
        }

        // Strip colour: expired gives basic_400, otherwise a mobility plan gives primary_700, and
        // anything else gives primary_400. The three drawable types need their own setters; a
        // background of any other type keeps its colour.
        Drawable backgroundTopView = holder.topView.getBackground();
        if (backgroundTopView instanceof ShapeDrawable) {
            ((ShapeDrawable)backgroundTopView).getPaint().setColor(
                    ContextCompat.getColor(this.mContext, expired
                            ? R.color.basic_400
                            : fare.getMobilityPlan() != null
                            ? R.color.primary_700
                            : R.color.primary_400)
            );
        } else if (backgroundTopView instanceof GradientDrawable) {
            ((GradientDrawable)backgroundTopView).setColor(
                    ContextCompat.getColor(this.mContext, expired
                            ? R.color.basic_400
                            : fare.getMobilityPlan() != null
                            ? R.color.primary_700
                            : R.color.primary_400)
            );
        } else if (backgroundTopView instanceof ColorDrawable) {
            ((ColorDrawable) backgroundTopView).setColor(
                    ContextCompat.getColor(this.mContext, expired
                            ? R.color.basic_400
                            : fare.getMobilityPlan() != null
                            ? R.color.primary_700
                            : R.color.primary_400)
            );
        }

        // A company mobility plan hides the upgrade and balance options whatever the branches
        // above set.
        if (fare.getMobilityPlan() != null) {
            holder.upgradeTV.setVisibility(View.GONE);
            holder.balanceTV.setVisibility(View.GONE);
            holder.mobilityTV.setVisibility(View.VISIBLE);
            holder.mobilityTV.setText(R.string.company_plan);
        } else {
            holder.mobilityTV.setText("");
            holder.mobilityTV.setVisibility(View.GONE);
        }

        // A last pass blanks the title whenever the date text is empty, whichever branch filled
        // it.
        holder.expireTitleTV.setText(!holder.expireDateTV.getText().toString().isEmpty() ? holder.expireTitleTV.getText()
                : "");
        holder.bind(this.itemClickListener, position);

        // For a type 1 fare with no usable expiry date but a validFor value, the whole expiry
        // block is hidden. For example, with ticketsLeft 5, a null expiry date and a non-null
        // validFor value, the date, the expired label and the title are all hidden.
        if (getItemViewType(position) == 1) {
            if (fare.getExpireDate() == null || fare.getExpireDate().getDateWithTz() == null) {
                if (fare.getValidFor() != null) {
                    holder.expireDateTV.setVisibility(View.GONE);
                    holder.expiredTV.setVisibility(View.GONE);
                    holder.expireTitleTV.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        Pass_DTO.Transaction_DTO fare  = this.mDataSet.get(position);

        // A ticketsLeft of -1 gives type 0 and any other value gives type 1. onCreateViewHolder
        // ignores the type, so both types use the same layout, and the type only matters for the
        // hiding rule at the end of onBindViewHolder.
        return fare.getTicketsLeft() == -1 ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        return this.mDataSet.size();
    }

    /**
     * Implemented by the screen hosting the list, which gets the taps on a card's upgrade and
     * balance options.
     */
    public interface OptionListener {
        void onUpgradeClick();
        void onBalanceClick();
    }
}
