/*
 * Bottom sheet with a fixed title and message and two buttons: add a card, or not now. The host
 * reacts through PaymentProviderListener. onAttach takes the context the sheet is attached to as
 * the listener. Each button calls the listener first and then dismisses the sheet.
 */
package belnolor.belnolor.home.navigation;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import belnolor.belnolor.R;
import belnolor.belnolor.compoundViews.GhostButton;
import belnolor.belnolor.compoundViews.SolidButton;

/**
 * Tells the user that the cards saved with the old payment provider were removed and offers to add
 * a card again. The hosting Activity must implement PaymentProviderListener.
 */
public class NewPaymentProviderBottomSheetDialog extends BottomSheetDialogFragment {

    /**
     * Set in onAttach, which runs before onCreateView, so the button handlers can call it without
     * a null check.
     */
    private PaymentProviderListener mCallBack;

    public static NewPaymentProviderBottomSheetDialog newInstance() {
        return new NewPaymentProviderBottomSheetDialog();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_simple_bottomsheet_dialog, container, false);

        TextView titleTV = view.findViewById(R.id.titleTV);
        TextView msgTV = view.findViewById(R.id.msgTV);
        titleTV.setText(R.string.new_payment_provider_title);
        msgTV.setText(R.string.new_payment_provider_msg);

        SolidButton positiveTV = view.findViewById(R.id.positiveTV);
        positiveTV.setButton(R.string.add_card, SolidButton.TextSize.LARGE);
        positiveTV.setOnClickListener(v -> {
            // The callback runs before dismiss, while the sheet is still attached to its host.
            mCallBack.onAddCreditCard();
            dismiss();
        });

        GhostButton negativeTV = view.findViewById(R.id.negativeTV);
        negativeTV.setLabel(R.string.not_now, SolidButton.TextSize.LARGE);
        negativeTV.setOnClickListener(v -> {
            mCallBack.onNotNow();
            dismiss();
        });
        return view;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // The context here is the hosting Activity, so a parent fragment that implements the
            // interface is not used. A host that does not implement it fails at once with a
            // message naming that context.
            mCallBack = (PaymentProviderListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement PaymentProviderListener");
        }
    }

    public interface PaymentProviderListener {
        void onAddCreditCard();

        void onNotNow();
    }

    @Override
    public int getTheme() {
        // Applies the sheet's own style to the dialog this fragment creates.
        return R.style.BottomSheetDialogBasic10016dpRadiusTheme;
    }
}
