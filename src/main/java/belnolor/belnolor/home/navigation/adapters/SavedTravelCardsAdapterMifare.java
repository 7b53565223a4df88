/*
 * Binds a list of saved travel cards into card-shaped rows from one inflated layout, and picks one
 * of two looks for each row by the parity of its position. Even positions show the card details:
 * card number, holder name, joined fare names, and the expiry or disabled label. Odd positions
 * show the holder's photo or initials with a message. After that shared step, changeLayout swaps
 * colours and logos for every scannable pass type except the two Trevo types, and calls
 * changeTextColor for the light-text variant. The context captured in onCreateViewHolder is reused
 * by every later bind, and clicks report each pass's order value rather than the row position.
 */
package belnolor.belnolor.home.navigation.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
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
import belnolor.belnolor.travelCards.dal.dto.Pass_DTO;
import belnolor.belnolor.travelCards.dal.dto.ScannablePassID;
import belnolor.belnolor.utils.Utils;

/**
 * Every row uses the single MiFareViewHolder type because getItemViewType returns one constant, so
 * rows differ only in what onBindViewHolder toggles on the holder's views.
 */
public class SavedTravelCardsAdapterMifare extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The list is held by reference, and getItemCount and every bind read it directly, so the
     * caller has to notify the adapter after changing it.
     */
    private List<Pass_DTO> mDataSet;
    private ListItemClickListener itemClickListener;
    /**
     * Set from the parent in onCreateViewHolder and used during binding for strings, colours,
     * drawables and files; it stays null until the first holder is created.
     */
    private Context context;

    public SavedTravelCardsAdapterMifare(List<Pass_DTO> dataSet, ListItemClickListener itemClickListener) {
        this.mDataSet = dataSet;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();

        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the layout's root parameters apply.
        View viewMiFare = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pass_wallet_mifare, parent, false);
        return new SavedTravelCardsAdapterMifare.MiFareViewHolder(viewMiFare);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        Pass_DTO pass_dto = mDataSet.get(position);

        // A new formatter is built on each bind and prints the expiry as a two-digit month and a
        // four-digit year, in the zone chosen below.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/yyyy", Locale.getDefault());
        String timeZone;
        // The expiry date's own zone is used when it has one. A missing expiry date or a missing
        // zone falls back to the device default, so the formatter always gets a zone.
        if (getItemViewType(position) == 1 || getItemViewType(position) == 3 || (pass_dto.getExpireDate() == null || pass_dto.getExpireDate().getTimezone() == null)) {
            timeZone = TimeZone.getDefault().getID();
        } else {
            timeZone = pass_dto.getExpireDate().getTimezone();
        }
        dateFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
        SavedTravelCardsAdapterMifare.MiFareViewHolder miFareViewHolder = (SavedTravelCardsAdapterMifare.MiFareViewHolder) holder;
        // Rows whose type is "digital" show the digital badge views and any other value hides
        // them; setting both branches also resets a recycled holder.
        if(mDataSet.get(position).getType().equals("digital")){
            miFareViewHolder.digitalLayout.setVisibility(View.VISIBLE);
            miFareViewHolder.digitalView.setVisibility(View.VISIBLE);
        }else{
            miFareViewHolder.digitalLayout.setVisibility(View.GONE);
            miFareViewHolder.digitalView.setVisibility(View.GONE);
        }

        // The label is reset to the expired text on every bind; the branches below decide whether
        // it shows and may replace its text.
        miFareViewHolder.internalLabel.setLabel(R.string.card_expired_short);
        // Even positions get the card-details look and odd positions get the picture-and-message
        // look; for example, positions 0 and 2 show details and positions 1 and 3 show pictures.
        if (position % 2 == 0) {
            //PASSE CARD LAYOUT ON FIRST PAGE
            miFareViewHolder.msgTV.setVisibility(View.GONE);
            miFareViewHolder.passArrowTV.setVisibility(View.VISIBLE);
            miFareViewHolder.pictureLayout.setVisibility(View.GONE);
            miFareViewHolder.mifareIcon.setVisibility(View.VISIBLE);
            if (pass_dto.getExpireDate() != null && pass_dto.getExpireDate().getDateWithTz() != null){
                miFareViewHolder.validTV.setText(dateFormat.format(pass_dto.getExpireDate().getDateWithTz()));

                // before compares instants, so the zone chosen above changes only the printed
                // month, not whether the card counts as expired.
                if(pass_dto.getExpireDate().getDateWithTz().before(new Date())){
                    miFareViewHolder.internalLabel.setText(R.string.card_expired_short);
                    miFareViewHolder.internalLabel.setVisibility(true);
                    miFareViewHolder.validLayout.setVisibility(View.INVISIBLE);
                }else{
                    miFareViewHolder.internalLabel.setVisibility(false);
                    miFareViewHolder.validLayout.setVisibility(View.VISIBLE);
                }
            }else{
                // With no expiry date there is nothing to print, so both the validity row and the
                // label are hidden.
                miFareViewHolder.validLayout.setVisibility(View.INVISIBLE);
                miFareViewHolder.internalLabel.setVisibility(false);
            }

            // This runs after the expiry check, so a disabled card shows the disabled text even
            // when it has also expired.
            if(pass_dto.isBlacklisted()){
                miFareViewHolder.internalLabel.setText(R.string.card_disabled_short);
                miFareViewHolder.internalLabel.setVisibility(true);
                miFareViewHolder.validLayout.setVisibility(View.INVISIBLE);
            }

            StringBuilder titleStr = new StringBuilder();
            // Only the prepaid Trevo type swaps the monthly image here; other types keep what the
            // layout or changeLayout sets.
            if(pass_dto.getScannablePassId()== ScannablePassID.TREVO_PRE_BOUGHT.getValue()) {
                miFareViewHolder.imageMonthlyIV.setImageResource(R.drawable.ic_trevo_prepaid);
            }

            // Product names are joined with a bullet, and the separator is added only once the
            // builder is non-empty; for example, names A, B and C give "A • B • C". Having any
            // transaction also switches the arrow text from adding fares to viewing details.
            if (pass_dto.getTransactions() != null && pass_dto.getTransactions().size() > 0) {
                for (Pass_DTO.Transaction_DTO transaction : pass_dto.getTransactions()) {
                    if (!titleStr.toString().equals("")) {
                        titleStr.append(" • ");
                    }
                    titleStr.append(transaction.getProductNameDescription());
                }
                miFareViewHolder.passArrowTV.setText(R.string.view_details);

            } else {
                miFareViewHolder.passArrowTV.setText(R.string.add_fares);
            }
            if (pass_dto.getCardNumber() != null) {
                miFareViewHolder.passIdTV.setText(pass_dto.getCardNumber());
                miFareViewHolder.passIdTV.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the card number's space in the layout.
                miFareViewHolder.passIdTV.setVisibility(View.INVISIBLE);
            }

           if(pass_dto.getHolder() != null && pass_dto.getHolder().getName() != null) {
                miFareViewHolder.passPassengerTV.setText(pass_dto.getHolder().getName());
                miFareViewHolder.passPassengerTV.setVisibility(View.VISIBLE);
            }else{
               miFareViewHolder.passPassengerTV.setVisibility(View.GONE);
           }

            // An empty builder means no transaction supplied a name, so the no-fares string fills
            // the title.
            if (titleStr.toString().equals("")) {
                titleStr.append(context.getString(R.string.no_fares_added));
            }

            miFareViewHolder.titlesListTV.setText(titleStr);
        } else {
            //PICTURE & MESSAGE LAYOUT ON SECOND PAGE

            //passe card layout
            if (pass_dto.getScannablePassId() == ScannablePassID.UBEJA_PASS.getValue()) {
                // On the picture side a UBEJA pass gets the orange card and loses its footer.
                // changeLayout re-shows the footer only on even positions, so this setting stays
                // in effect.
                miFareViewHolder.passCV.setCardBackgroundColor(context.getResources().getColor(R.color.primary_600_orange));
                miFareViewHolder.footerIV.setVisibility(View.GONE);
            }
            // Expiry is handled as on the details side, except that a disabled card below only
            // hides the validity row and never switches the label to the disabled text.
            if (pass_dto.getExpireDate() != null && pass_dto.getExpireDate().getDateWithTz() != null) {
                    miFareViewHolder.validTV.setText(dateFormat.format(pass_dto.getExpireDate().getDateWithTz()));

                    if(pass_dto.getExpireDate().getDateWithTz().before(new Date())){
                        miFareViewHolder.internalLabel.setText(R.string.card_expired_short);
                        miFareViewHolder.internalLabel.setVisibility(true);
                        miFareViewHolder.validLayout.setVisibility(View.INVISIBLE);
                    }else{
                        miFareViewHolder.internalLabel.setVisibility(false);
                        miFareViewHolder.validLayout.setVisibility(View.VISIBLE);
                    }
            }else{
                miFareViewHolder.validLayout.setVisibility(View.INVISIBLE);
                miFareViewHolder.internalLabel.setVisibility(false);
            }

            if(pass_dto.isBlacklisted()){
                miFareViewHolder.validLayout.setVisibility(View.INVISIBLE);
            }

            // These four toggles are the exact opposite of the details-side settings, so a
            // recycled holder flips between the two looks.
            miFareViewHolder.msgTV.setVisibility(View.VISIBLE);
            miFareViewHolder.passArrowTV.setVisibility(View.GONE);
            miFareViewHolder.pictureLayout.setVisibility(View.VISIBLE);
            miFareViewHolder.mifareIcon.setVisibility(View.INVISIBLE);

            // Declared final so the posted lambda below can capture it.
            final String initialsLetters;

            // Initials need a non-null, non-empty name, because charAt(0) throws on an empty
            // string; otherwise the initials are empty.
            if(pass_dto.getHolder() != null && pass_dto.getHolder().getName() != null && !pass_dto.getHolder().getName().isEmpty()) {
                // Initials are the first character plus the character after the first space. With
                // no space, indexOf gives -1, so the first character is used twice, as it is when
                // the only space is at the end.
                int space = pass_dto.getHolder().getName().indexOf(" ");
                if (space + 1 >= pass_dto.getHolder().getName().length())
                    space = -1;

                initialsLetters = pass_dto.getHolder().getName().charAt(0) + "" + pass_dto.getHolder().getName().charAt(space + 1);
            }else{
                initialsLetters = "";
            }


            // The photo work is posted to the image view's queue, so it runs after this bind
            // returns rather than inline.
            miFareViewHolder.userPhotoIV.post(() -> {

                if (pass_dto.getHolder() != null && pass_dto.getHolder().getPhotoUrl() != null) {
                    // When there is a photo URL, the initials text is hidden and the image comes
                    // from a per-card cached file named after the card id; for example, card id 7
                    // gives profileImageTrevo7.jpg.
                    miFareViewHolder.userPhotoTV.setVisibility(View.INVISIBLE);
                    String fileName = "profileImageTrevo" + pass_dto.getCardId() + ".jpg";
                    File profileImageTrevo = Utils.getProfileImageTrevoFile(context, fileName);
                    // The cached file is used only when it exists and is non-empty. Otherwise the
                    // URL is loaded and also saved under the same name, so the next bind finds the
                    // file.
                    if(profileImageTrevo != null && profileImageTrevo.exists() && profileImageTrevo.length() > 0){
                        Utils.downloadPhoto(profileImageTrevo.getAbsolutePath(), miFareViewHolder.userPhotoIV, context, R.color.neutral_400, true);
                    }else {
                        if (pass_dto.getHolder().getPhotoUrl() != null) {
                            Utils.downloadPhoto(pass_dto.getHolder().getPhotoUrl(), miFareViewHolder.userPhotoIV, context, R.color.neutral_400, true);
                            Utils.saveUriToStorage(context, pass_dto.getHolder().getPhotoUrl(), fileName);
                        }
                    }

                } else {
                    // With no photo URL, a neutral background with the initials text takes the
                    // picture's place.
                    miFareViewHolder.userPhotoIV.setBackgroundColor(ContextCompat.getColor(context, R.color.neutral_400));
                    miFareViewHolder.userPhotoTV.setText(initialsLetters);
                    miFareViewHolder.userPhotoTV.setVisibility(View.VISIBLE);
                }
            });


        }

        //TREVO PRE BOUGHT AND TREVO PASS KEEP THE DEFAULT LAYOUT
        if(mDataSet.get(position).getScannablePassId() != ScannablePassID.TREVO_PRE_BOUGHT.getValue() && mDataSet.get(position).getScannablePassId() != ScannablePassID.TREVO_PASSE.getValue()){
            // Every type except the two Trevo types now gets its brand colours and logos; Trevo
            // rows are left as set above.
            changeLayout(miFareViewHolder, mDataSet.get(position), position);
        }

        // The click reports the pass's order value, not the adapter position, so the listener has
        // to look up passes by order.
        miFareViewHolder.bind(itemClickListener, pass_dto.getOrder());
    }

    /**
     * Applies per-brand visuals to a holder that has already been bound. The parameter named
     * scannablePassId holds the whole pass, and position is used only for its parity. Types
     * outside the three brand groups pass every check unchanged.
     */
    private void changeLayout(MiFareViewHolder miFareViewHolder, Pass_DTO scannablePassId, int position) {

        //SET PROXIMO PRE BOUGHT AND PROXIMO PASS
        if(scannablePassId.getScannablePassId() == ScannablePassID.PXM_PRE_BOUGHT.getValue() || scannablePassId.getScannablePassId() ==ScannablePassID.PXM_PASS.getValue()) {
            if (scannablePassId.getScannablePassId() == ScannablePassID.PXM_PRE_BOUGHT.getValue()) {

                miFareViewHolder.mifareIcon.setImageResource(R.drawable.ic_proximo_logo_color);
                miFareViewHolder.passCV.setCardBackgroundColor(context.getResources().getColor(R.color.whiteColor));

                Drawable backgroundProx = ContextCompat.getDrawable(context, R.drawable.bg_proximo);
                // SRC_IN keeps the drawable's shape but paints it entirely in the primary colour,
                // shown on a white card for the prepaid variant.
                backgroundProx.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.primary_600_), PorterDuff.Mode.SRC_IN));
                miFareViewHolder.imageMonthlyIV.setImageDrawable(backgroundProx);

            } else if (scannablePassId.getScannablePassId() == ScannablePassID.PXM_PASS.getValue()) {

                miFareViewHolder.mifareIcon.setImageResource(R.drawable.ic_proximo_logo);
                // The pass variant inverts the prepaid look: a coloured card, the untinted
                // background drawable, and light text from changeTextColor.
                miFareViewHolder.passCV.setCardBackgroundColor(context.getResources().getColor(R.color.primary_600_));

                miFareViewHolder.imageMonthlyIV.setImageResource(R.drawable.bg_proximo);

                changeTextColor(miFareViewHolder);
            }
        }

        //SET UBEJA PRE BOUGHT AND UBEJA PASS
        if(scannablePassId.getScannablePassId() == ScannablePassID.UBEJA_PRE_BOUGHT.getValue() || scannablePassId.getScannablePassId() ==ScannablePassID.UBEJA_PASS.getValue()){

            if(scannablePassId.getScannablePassId() == ScannablePassID.UBEJA_PASS.getValue()) {

                // The footer and background logo are shown only on the details side; the picture
                // side keeps the footer hidden as set in onBindViewHolder.
                if(position % 2 == 0) {
                    miFareViewHolder.footerIV.setVisibility(View.VISIBLE);
                    miFareViewHolder.backgroundLogoIV.setVisibility(View.VISIBLE);
                }
                miFareViewHolder.mifareIcon.setImageResource(R.drawable.ic_beja_logo);

                Drawable backgroudPass = ContextCompat.getDrawable(context, R.drawable.bg_beja_card);
                miFareViewHolder.backgroundLogoIV.setImageDrawable(backgroudPass);

                // The brand background takes the place of the monthly image, so that image is
                // removed from the layout.
                miFareViewHolder.imageMonthlyIV.setVisibility(View.GONE);

            }else if(scannablePassId.getScannablePassId() == ScannablePassID.UBEJA_PRE_BOUGHT.getValue()) {

                miFareViewHolder.footerIV.setVisibility(View.VISIBLE);
                miFareViewHolder.mifareIcon.setImageResource(R.drawable.ic_beja_logo);
                miFareViewHolder.imageMonthlyIV.setVisibility(View.GONE);
            }
        }

        //SET MOBIAZORES PRE BOUGHT AND MOBIAZORES PASS
        if(scannablePassId.getScannablePassId() == ScannablePassID.MOBIAZORES_PRE_BOUGHT.getValue() || scannablePassId.getScannablePassId() ==ScannablePassID.MOBIAZORES_PASS.getValue()){

            if(scannablePassId.getScannablePassId() == ScannablePassID.MOBIAZORES_PASS.getValue()) {

                // On the picture side the brand background image is removed; the details side
                // keeps it, with light title and arrow text over it.
                if(position % 2 != 0){
                    miFareViewHolder.backgroundIV.setVisibility(View.GONE);
                }
                miFareViewHolder.imageMonthlyIV.setVisibility(View.GONE);

                miFareViewHolder.mifareIcon.setImageResource(R.drawable.ic_mobiazores_logo);
                miFareViewHolder.backgroundIV.setImageResource(R.drawable.bg_mobiazores);

                miFareViewHolder.titlesListTV.setTextColor(context.getResources().getColor(R.color.basic_100));
                miFareViewHolder.passArrowTV.setTextColor(context.getResources().getColor(R.color.basic_100));

                // The arrow drawable is tinted to the same light colour and placed at the end side
                // of the text, using relative start and end positions.
                Drawable mobiazoresTicketArrow = ContextCompat.getDrawable(this.context, R.drawable.ic_arrow_right_basic100);
                mobiazoresTicketArrow.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(this.context, R.color.basic_100), PorterDuff.Mode.SRC_IN));
                miFareViewHolder.passArrowTV.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, mobiazoresTicketArrow, null);

            }else if(scannablePassId.getScannablePassId() == ScannablePassID.MOBIAZORES_PRE_BOUGHT.getValue()) {

                miFareViewHolder.mifareIcon.setImageResource(R.drawable.ic_mobiazores_logo);
                miFareViewHolder.imageMonthlyIV.setVisibility(View.GONE);

            }
        }
    }

    /**
     * Switches the five text views to the light colour and replaces the arrow with a tinted copy.
     * It is used for the Proximo pass, whose card background is the primary colour.
     */
    private void changeTextColor(MiFareViewHolder miFareViewHolder) {

        miFareViewHolder.passIdTV.setTextColor(context.getResources().getColor(R.color.basic_100));
        miFareViewHolder.passPassengerTV.setTextColor(context.getResources().getColor(R.color.basic_100));
        miFareViewHolder.titlesListTV.setTextColor(context.getResources().getColor(R.color.basic_100));
        miFareViewHolder.passArrowTV.setTextColor(context.getResources().getColor(R.color.basic_100));
        miFareViewHolder.msgTV.setTextColor(context.getResources().getColor(R.color.basic_100));

        Drawable proximoTicketArrow = ContextCompat.getDrawable(context, R.drawable.ic_arrow_right_basic100);
        proximoTicketArrow.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.basic_100), PorterDuff.Mode.SRC_IN));
        miFareViewHolder.passArrowTV.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, proximoTicketArrow, null);
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    @Override
    public int getItemViewType(int position) {
        // All rows share one constant type, so one layout and one holder class serve every
        // position.
        return 4;
    }

    /**
     * Caches the row's child views once per inflation so binds avoid repeated lookups. Some fields
     * use ids with different names, such as the icon and the second-page layout.
     */
    private static class MiFareViewHolder extends RecyclerView.ViewHolder  {
        TextView passIdTV;
        TextView passPassengerTV;
        TextView titlesListTV;
        TextView validTV;
        ImageView mifareIcon;
        ImageView imageMonthlyIV;
        ImageView backgroundIV;
        ImageView footerIV;
        ImageView backgroundLogoIV;
        ImageView userPhotoIV;
        TextView userPhotoTV;
        TextView msgTV;
        LinearLayout validLayout;
        ConstraintLayout pictureLayout;
        TextView passArrowTV;
        CardView digitalLayout;
        CardView passCV;
        View digitalView;
        InternalLabel internalLabel;

        public MiFareViewHolder(View itemView) {
            super(itemView);

            passIdTV = itemView.findViewById(R.id.passIdTV);
            imageMonthlyIV = itemView.findViewById(R.id.imageMonthlyIV);
            backgroundIV = itemView.findViewById(R.id.backgroundIV);
            passPassengerTV = itemView.findViewById(R.id.passPassengerTV);
            titlesListTV = itemView.findViewById(R.id.titlesListTV);
            msgTV = itemView.findViewById(R.id.msgTV);
            validTV = itemView.findViewById(R.id.validTV);
            mifareIcon = itemView.findViewById(R.id.iconIV);
            footerIV = itemView.findViewById(R.id.footerIV);
            backgroundLogoIV = itemView.findViewById(R.id.backgroundLogoIV);
            userPhotoIV = itemView.findViewById(R.id.userPhotoIV);
            userPhotoTV = itemView.findViewById(R.id.userPhotoTV);
            validLayout = itemView.findViewById(R.id.validLayout);
            pictureLayout = itemView.findViewById(R.id.trevoPass2ndPageLL);
            passArrowTV = itemView.findViewById(R.id.passArrowTV);
            digitalLayout = itemView.findViewById(R.id.digitalLayout);
            passCV = itemView.findViewById(R.id.passCV);
            digitalView = itemView.findViewById(R.id.digitalView);
            internalLabel = itemView.findViewById(R.id.internalLabel);
        }

        /**
         * Replaces any earlier click listener on a recycled row with one that reports the given
         * value.
         */
        void bind(ListItemClickListener clickListener, int position) {
            itemView.setOnClickListener(v -> clickListener.onClick(position));
        }

    }
}
