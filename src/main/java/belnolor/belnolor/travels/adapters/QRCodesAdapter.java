/*
 * Renders ticket QR codes as cards with an optional reservation, ticket number and trip id, and
 * builds missing QR bitmaps asynchronously with QRCodeImageTask. A finished bitmap is stored on
 * its QRCode_DTO, so later binds reuse it instead of generating it again. The image view's tag
 * ties each finished task to the item it was started for. Only the redo icon forwards clicks,
 * reporting its bound position to the OnItemClickListener.
 */
package belnolor.belnolor.travels.adapters;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.travels.dto.QRCode_DTO;
import belnolor.belnolor.utils.QRCodeImageTask;
import belnolor.belnolor.utils.Utils;

/**
 * Adapter used to present ticket QR codes.
 */
public class QRCodesAdapter extends RecyclerView.Adapter<QRCodesAdapter.ViewHolder> {

    /**
     * Callback for taps on a card's redo icon, which is the only view given a click listener.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private final OnItemClickListener listener;
    private List<QRCode_DTO> mDataSet;
    private Context context;

    public QRCodesAdapter(List<QRCode_DTO> dataSet, OnItemClickListener listener) {
        this.mDataSet = dataSet;
        this.listener = listener;
    }

    @Override
    public QRCodesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The context captured here is used by onBindViewHolder for display metrics and colours,
        // so it relies on a holder having been created first.
        this.context = parent.getContext();
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_qr_code, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        QRCode_DTO qrCode = mDataSet.get(position);
        // A null, empty or whitespace-only reservation hides both the reservation label and its
        // value.
        boolean nonEmptyReservation = !(qrCode.getReservation() == null || qrCode.getReservation().trim().equals(""));

        if (nonEmptyReservation) {
            holder.reservationTV.setVisibility(View.VISIBLE);
            holder.reservationTitleTV.setVisibility(View.VISIBLE);
            holder.reservationTV.setText(qrCode.getReservation());
        } else {
            holder.reservationTV.setVisibility(View.GONE);
            holder.reservationTitleTV.setVisibility(View.GONE);
        }

        if (qrCode.getTicketNumber() != null) {
            holder.ticketTV.setVisibility(View.VISIBLE);
            holder.ticketTitleTV.setVisibility(View.VISIBLE);
            holder.ticketTV.setText(qrCode.getTicketNumber());
        } else {
            holder.ticketTV.setVisibility(View.GONE);
            holder.ticketTitleTV.setVisibility(View.GONE);
        }

        // A trip id of -1 means none: both code views are hidden.
        if (qrCode.getTripId() != -1) {
            holder.codeTitleTV.setVisibility(View.VISIBLE);
            holder.codeTV.setVisibility(View.VISIBLE);
            holder.codeTV.setText(String.valueOf(qrCode.getTripId()));
        } else {
            holder.codeTitleTV.setVisibility(View.GONE);
            holder.codeTV.setVisibility(View.GONE);
        }

        // Only foreground items show the second image and the redo icon, so only they can trigger
        // the click callback.
        if (mDataSet.get(position).isForeground()){
            holder.image2IV.setVisibility(View.VISIBLE);
            holder.redoIV.setVisibility(View.VISIBLE);
        }
        else{
            holder.image2IV.setVisibility(View.GONE);
            holder.redoIV.setVisibility(View.GONE);
        }

        DisplayMetrics displayMetrics = this.context.getResources().getDisplayMetrics();
        // With more than one item, each card is made narrower than the screen by
        // Utils.convertDpToPixel(146); e.g. if that gives 438 px, a 1080 px screen yields 642 px
        // cards.
        if (getItemCount() > 1)
            holder.qrCodeLayout.getLayoutParams().width = displayMetrics.widthPixels - (int) Utils.convertDpToPixel(50 + 96);

        // Tagging the view with this DTO lets the async callback check that a recycled holder
        // still shows the same item before setting its bitmap.
        holder.imageIV.setTag(qrCode);
        if (qrCode.getBitmap() != null) {
            holder.imageIV.post(() -> holder.imageIV.setImageBitmap(qrCode.getBitmap()));
        } else if (qrCode.getQrCodeData() != null && qrCode.isOk()) {
            // Generation runs only when there is data and isOk is true. Clearing the image first
            // stops a recycled row from showing the previous item's code while the task runs.
            holder.imageIV.setImageDrawable(null);
            // calculate maximum size for the QR code bounding box
            float maxSize = displayMetrics.widthPixels - Utils.convertDpToPixel(50 * 2);
            // The task gets the screen width minus Utils.convertDpToPixel(100) as its bound and
            // draws in colorPrimaryDark.
            int qrColor = context.getResources().getColor(R.color.colorPrimaryDark);
            // A null bitmap leaves the image empty and the DTO unchanged. A non-null one is cached
            // on the DTO even if the holder has since been rebound, and is shown only when the tag
            // still matches.
            new QRCodeImageTask(0, maxSize, qrColor, this.context, ((barcodeData, bitmap) -> {
                if (bitmap != null) {
                    qrCode.setBitmap(bitmap);
                    if (holder.imageIV.getTag() == qrCode)
                        holder.imageIV.setImageBitmap(bitmap);
                    qrCode.setOk(true);
                }
            })).execute(qrCode.getQrCodeData(), qrCode.getBarcodeFormat().toString());
        }

        // Uses the adapter's listener and this position, so a redo tap reports the item the card
        // was last bound to.
        holder.bind(listener, position);
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView imageIV;
        ImageView image2IV;
        ImageView redoIV;
        TextView ticketTV;
        TextView ticketTitleTV;
        TextView reservationTV;
        TextView reservationTitleTV;
        TextView codeTitleTV;
        TextView codeTV;
        ConstraintLayout qrCodeLayout;

        public ViewHolder(View view) {
            super(view);
            imageIV = view.findViewById(R.id.imageIV);
            image2IV = view.findViewById(R.id.image2IV);
            redoIV = view.findViewById(R.id.redoIV);
            reservationTitleTV = view.findViewById(R.id.reservationTitleTV);
            reservationTV = view.findViewById(R.id.reservationTV);
            ticketTitleTV = view.findViewById(R.id.ticketTitleTV);
            ticketTV = view.findViewById(R.id.ticketTV);
            codeTitleTV = view.findViewById(R.id.codeTitleTV);
            codeTV = view.findViewById(R.id.codeTV);
            qrCodeLayout = view.findViewById(R.id.qrCodeLayout);
        }

        void bind(final OnItemClickListener listener, final int position) {
            redoIV.setOnClickListener(v -> listener.onItemClick(position));
        }
    }
}
