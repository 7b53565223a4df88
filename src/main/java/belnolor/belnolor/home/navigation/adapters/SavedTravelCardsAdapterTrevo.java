/*
 * Fills a RecyclerView with travel card entries, each inflated from the same wallet item layout
 * and shown as one of two pages chosen by the parity of its position. Even positions bind the
 * front: the expiry month, an expired or disabled label, a prepaid or monthly icon, the joined
 * names of active fares and, for cards whose scannable pass id is not 3, the card number and
 * holder. Odd positions bind the back: the expiry again, plus the holder photo (loaded from a
 * local file or a URL) or, failing that, initials on a neutral background. Each item's click
 * passes the card's order to the listener given to the constructor.
 */
package belnolor.belnolor.home.navigation.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import belnolor.belnolor.R;
import belnolor.belnolor.compoundViews.InternalLabel;
import belnolor.belnolor.listeners.ListItemClickListener;
import belnolor.belnolor.travelCards.TravelCardsUtils;
import belnolor.belnolor.travelCards.dal.dto.Pass_DTO;
import belnolor.belnolor.utils.Utils;

public class SavedTravelCardsAdapterTrevo extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Entries are read by position in onBindViewHolder and counted by getItemCount, so the list
     * must not change size without the adapter being notified.
     */
    private List<Pass_DTO> mDataSet;
    /**
     * Set in onCreateViewHolder and then read while binding, including inside the runnable posted
     * for the photo, so binding relies on at least one holder having been created first.
     */
    private Context context;
    private ListItemClickListener itemClickListener;

    /**
     * One holder type serves both pages, so every view that either page changes has its visibility
     * set again on each bind rather than left from a recycled item.
     */
    private static class TrevoViewHolder extends RecyclerView.ViewHolder{

        TextView passIdTV, passPassengerTV, msgTV, validTV, titlesListTV, passArrowTV, userPhotoTV;
        ImageView imagePrepaidIV, imageMonthlyIV, trevoPicture, userPhotoIV;
        LinearLayout validLayout;
        ConstraintLayout pictureLayout;
        CardView digitalLayout;
        View digitalView;
        InternalLabel internalLabel;

        public TrevoViewHolder(View itemView) {
            super(itemView);
            passIdTV = itemView.findViewById(R.id.passIdTV);
            imagePrepaidIV = itemView.findViewById(R.id.imagePrepaidIV);
            imageMonthlyIV = itemView.findViewById(R.id.imageMonthlyIV);
            passPassengerTV = itemView.findViewById(R.id.passPassengerTV);
            titlesListTV = itemView.findViewById(R.id.titlesListTV);
            msgTV = itemView.findViewById(R.id.msgTV);
            validTV = itemView.findViewById(R.id.validTV);
            trevoPicture = itemView.findViewById(R.id.lisboaVivaIV);
            userPhotoIV = itemView.findViewById(R.id.userPhotoIV);
            userPhotoTV = itemView.findViewById(R.id.userPhotoTV);
            validLayout = itemView.findViewById(R.id.validLayout);
            pictureLayout = itemView.findViewById(R.id.trevoPass2ndPageLL);
            passArrowTV = itemView.findViewById(R.id.passArrowTV);
            digitalLayout = itemView.findViewById(R.id.digitalLayout);
            digitalView = itemView.findViewById(R.id.digitalView);
            internalLabel = itemView.findViewById(R.id.internalLabel);
        }

        /**
         * Replaces the click listener on every bind, so a recycled view reports the order of the
         * card it now shows rather than the card it showed before.
         */
        void bind(final ListItemClickListener listener, final int order) {
            itemView.setOnClickListener(view -> listener.onClick(order));
        }
    }

    public SavedTravelCardsAdapterTrevo(List<Pass_DTO> dataSet, ListItemClickListener itemClickListener) {
        mDataSet = dataSet;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context =  parent.getContext();
        return new TrevoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pass_wallet_trevo, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        //Date formatting
        Pass_DTO card = mDataSet.get(position);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/yyyy", Locale.getDefault());
        // Because getItemViewType returns 4 for every position, both view-type checks always pass,
        // so the expiry date's own timezone ID is used whenever it is present and the device
        // default is used otherwise; an ID that TimeZone cannot resolve falls back to GMT.
        simpleDateFormat.setTimeZone(TimeZone
                .getTimeZone(getItemViewType(position) != 1
                        && getItemViewType(position) != 3
                        && card.getExpireDate() != null
                        && card.getExpireDate().getTimezone() != null
                    ? card.getExpireDate().getTimezone()
                    : TimeZone.getDefault().getID()));
        TrevoViewHolder trevoViewHolder = ((TrevoViewHolder)holder);

        // The comparison is exact and case-sensitive, and it requires getType to be non-null.
        if (card.getType().equals("digital"))
        {
            trevoViewHolder.digitalLayout.setVisibility(View.VISIBLE);
            trevoViewHolder.digitalView.setVisibility(View.VISIBLE);
        }
        else
        {
            trevoViewHolder.digitalLayout.setVisibility(View.GONE);
            trevoViewHolder.digitalView.setVisibility(View.GONE);
        }
        // Gives the label a default before the branches below; the setText calls that follow
        // change its text only when the card is expired or disabled.
        trevoViewHolder.internalLabel.setLabel(R.string.card_expired);

        // 1st page - pass higher-level details
        if(position % 2 == 0) {

            // Valid
            if (card.getExpireDate() != null && card.getExpireDate().getDateWithTz() != null) {
                // The expiry is formatted as two-digit month, a slash and four-digit year, so a
                // date in the third month prints as 03/ followed by the year.
                trevoViewHolder.validTV.setText(simpleDateFormat.format(card.getExpireDate().getDateWithTz()));

                // before compares instants, so the timezone set above changes only the printed
                // month, never whether the card counts as expired.
                if (card.getExpireDate().getDateWithTz().before(new Date())) {
                    trevoViewHolder.internalLabel.setText(R.string.card_expired);
                    trevoViewHolder.internalLabel.setVisibility(true);
                    trevoViewHolder.validLayout.setVisibility(View.INVISIBLE);
                }
                else {
                    trevoViewHolder.internalLabel.setVisibility(false);
                    trevoViewHolder.validLayout.setVisibility(View.VISIBLE);
                }
            } else {
                // With no expiry date there is nothing to show, so both the validity row and the
                // label are hidden.
                trevoViewHolder.validLayout.setVisibility(View.INVISIBLE);
                trevoViewHolder.internalLabel.setVisibility(false);
            }

            // Blacklisted card
            if(card.isBlacklisted()) {
                // Runs after the expiry check, so a disabled card shows the disabled text even
                // when it is also expired, and its validity row stays hidden either way.
                trevoViewHolder.internalLabel.setText(R.string.card_disabled);
                trevoViewHolder.internalLabel.setVisibility(true);
                trevoViewHolder.validLayout.setVisibility(View.INVISIBLE);
            }

            // The front page shows the card picture and the details arrow and hides the photo
            // block and message used by the back page.
            trevoViewHolder.pictureLayout.setVisibility(View.GONE);
            trevoViewHolder.trevoPicture.setVisibility(View.VISIBLE);
            trevoViewHolder.msgTV.setVisibility(View.GONE);
            trevoViewHolder.passArrowTV.setVisibility(View.VISIBLE);

            // Type: prepaid or monthly
            StringBuilder passTitlesList = new StringBuilder();
            // In this branch the title list is only the prepaid string, and the card number and
            // holder views are not set.
            if (card.getScannablePassId() == 3) {
                trevoViewHolder.imageMonthlyIV.setVisibility(View.GONE);
                trevoViewHolder.imagePrepaidIV.setVisibility(View.VISIBLE);
                passTitlesList.append(context.getString(R.string.trevo_prepaid));
                trevoViewHolder.passArrowTV.setText(R.string.view_details);
            } else {
                trevoViewHolder.imageMonthlyIV.setVisibility(View.VISIBLE);
                trevoViewHolder.imagePrepaidIV.setVisibility(View.GONE);

                // Only active transactions are listed; for example, three transactions of which
                // the first and third are active, named A and C, give "A • C". The arrow text is
                // set only when the card has at least one transaction.
                if(card.getTransactions() != null && card.getTransactions().size() > 0) {
                    for (Pass_DTO.Transaction_DTO transaction : card.getTransactions()) {
                        if (TravelCardsUtils.isTransactionActive(transaction)) {
                            // The bullet goes in only when something has already been appended, so
                            // the list never starts with a separator.
                            if (!passTitlesList.toString().equals(""))
                                passTitlesList.append(" \u2022 ");
                            passTitlesList.append(transaction.getProductNameDescription());
                        }
                    }
                    trevoViewHolder.passArrowTV.setText(R.string.view_details);
                }

                // Card id
                if(card.getCardNumber() != null) {
                    trevoViewHolder.passIdTV.setText(card.getCardNumber());
                    trevoViewHolder.passIdTV.setVisibility(View.VISIBLE);
                }
                else
                    trevoViewHolder.passIdTV.setVisibility(View.INVISIBLE);

                // Holder
                if(card.getHolder() != null && card.getHolder().getName() != null) {
                    trevoViewHolder.passPassengerTV.setText(card.getHolder().getName());
                    trevoViewHolder.passPassengerTV.setVisibility(View.VISIBLE);
                }
                else
                    trevoViewHolder.passPassengerTV.setVisibility(View.GONE);
            }

            // An empty builder means no active fare was found, or this is a non-prepaid card with
            // no transactions, so a fixed no-fares string is shown instead.
            if(passTitlesList.toString().equals(""))
                passTitlesList.append(context.getString(R.string.no_fares_added));
            trevoViewHolder.titlesListTV.setText(passTitlesList);

        }
        // 2nd page - pass details
        else {

            // Valid
            if (card.getExpireDate() != null && card.getExpireDate().getDateWithTz() != null) {
                // The back page repeats the same validity logic, so the label and validity row
                // match whichever page the holder last showed.
                trevoViewHolder.validTV.setText(simpleDateFormat.format(card.getExpireDate().getDateWithTz()));

                if (card.getExpireDate().getDateWithTz().before(new Date())) {
                    trevoViewHolder.internalLabel.setText(R.string.card_expired);
                    trevoViewHolder.internalLabel.setVisibility(true);
                    trevoViewHolder.validLayout.setVisibility(View.INVISIBLE);
                } else {
                    trevoViewHolder.internalLabel.setVisibility(false);
                    trevoViewHolder.validLayout.setVisibility(View.VISIBLE);
                }
            } else {
                trevoViewHolder.validLayout.setVisibility(View.INVISIBLE);
                trevoViewHolder.internalLabel.setVisibility(false);
            }

            // Blacklisted card
            if(card.isBlacklisted())
                trevoViewHolder.validLayout.setVisibility(View.INVISIBLE);

            // Image Monthly
            trevoViewHolder.imageMonthlyIV.setVisibility(View.VISIBLE);
            // The back page always shows the monthly icon and message and hides the prepaid icon
            // and arrow, whatever the card's type.
            trevoViewHolder.msgTV.setVisibility(View.VISIBLE);
            trevoViewHolder.imagePrepaidIV.setVisibility(View.GONE);
            trevoViewHolder.passArrowTV.setVisibility(View.GONE);

            // The card picture is made INVISIBLE rather than GONE, so it keeps its space in the
            // layout while the photo block sits in front of it.
            trevoViewHolder.pictureLayout.setVisibility(View.VISIBLE);
            trevoViewHolder.trevoPicture.setVisibility(View.INVISIBLE);

            // Stays empty when the holder or name is missing or the name is empty, so the initials
            // text is blank in those cases.
            String initials = "";
            if(card.getHolder() != null && card.getHolder().getName() != null && !card.getHolder().getName().isEmpty()) {

                // Initials are the first letter and the letter after the first space, so "Ana
                // Silva" gives "AS". With no space the index is -1, so the first letter is used
                // twice ("Ana" gives "AA"), as it is when the only space is at the end.
                int separatorIndex = card.getHolder().getName().indexOf(" ");
                if (separatorIndex + 1 >= card.getHolder().getName().length())
                    separatorIndex = -1;
                initials = "" + card.getHolder().getName().charAt(0) + card.getHolder().getName().charAt(separatorIndex+1);
            }

            // The lambda below needs an effectively final variable, so the computed initials are
            // copied into one.
            String finalInitials = initials;
            // The photo work is posted to the image view's message queue, so it runs on the UI
            // thread after the current bind returns, and it reads card and context at that later
            // time.
            trevoViewHolder.userPhotoIV.post(() -> {
                if(card.getHolder() != null && card.getHolder().getPhotoUrl() != null) {
                    trevoViewHolder.userPhotoTV.setVisibility(View.INVISIBLE);

                    // The cache file name is keyed by card id, so a card with id 42 uses
                    // profileImageTrevo42.jpg.
                    String fileName = "profileImageTrevo" + card.getCardId() + ".jpg";
                    File file = Utils.getProfileImageTrevoFile(context, fileName);
                    // A cached file is used only if it exists and is non-empty; otherwise the
                    // photo is loaded from the holder's URL and saved under the same name, so
                    // later binds can find it locally.
                    if(file != null && file.exists() && file.length() > 0)
                        Utils.downloadPhoto(file.getAbsolutePath(), trevoViewHolder.userPhotoIV,
                                context, R.color.neutral_400, true);
                    else if(card.getHolder().getPhotoUrl() != null) {
                        Utils.downloadPhoto(card.getHolder().getPhotoUrl(), trevoViewHolder.userPhotoIV,
                                context, R.color.neutral_400, true);
                        Utils.saveUriToStorage(context,
                                card.getHolder().getPhotoUrl(), fileName);
                    }
                } else {
                    // Without a photo URL, the image view gets a neutral background and the
                    // initials text is shown on top of it.
                    trevoViewHolder.userPhotoIV.setBackgroundColor(ContextCompat.getColor(context, R.color.neutral_400));
                    trevoViewHolder.userPhotoTV.setText(finalInitials);
                    trevoViewHolder.userPhotoTV.setVisibility(View.VISIBLE);
                }
            });

        }

        ((TrevoViewHolder)holder).bind(itemClickListener, card.getOrder());
    }

    @Override
    public int getItemCount() {
        // Each list entry is one item; which page it shows depends only on its position.
        return mDataSet.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A single constant type means every position shares one holder pool and one layout.
        return 4;
    }

}
