/*
 * Shows a vertical list of payment options the user can pick to add, built from a string-array
 * resource. onCreate sets up the toolbar's back action, an edge-to-edge layout with a light status
 * bar, and a RecyclerView with dividers. It then calls setPaymentMethodsAdapter to fill the list.
 * Every entry is the same credit card item, so the number of rows equals the length of the array.
 */
package belnolor.belnolor.home.trip;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import belnolor.belnolor.R;
import belnolor.belnolor.profile.dtos.CreditCard_DTO;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.UiUtils;

/**
 * Activity to add a new payment method to the user account
 */
public class AddPaymentMethod extends PickActivity {
    private static final String TAG = "PaymentMethodFragment";
    public static final String ID_EXTRA = "extra";
    private Toolbar toolbar;
    private RecyclerView methodsRV;
    private ArrayList<CreditCard_DTO> paymentMethods;

    /**
     * Sets the layout with the list of Payment methods available to add
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_payment_method);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.arrow_back_purple_eva));
        toolbar.setNavigationOnClickListener(v -> {
            // Back navigation sets the decor view to the stable and fullscreen layout flags, then
            // closes the activity without setting any result.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            finish();
        });
        View view = findViewById(R.id.rootLayout);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        methodsRV = findViewById(R.id.methodsRV);
        methodsRV.setLayoutManager(layoutManager);
        methodsRV.setHasFixedSize(true);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.shape_rv_divider));
        methodsRV.addItemDecoration(dividerItemDecoration);
        setPaymentMethodsAdapter();
    }

    /**
     * Sets the list of Payment methods adapter to be shown on the recyclerview
     */
    private void setPaymentMethodsAdapter() {
        // A fresh list is created on each call, so calling this again replaces the previous data
        // and adapter.
        paymentMethods = new ArrayList<>();
        if (paymentMethods.isEmpty()) {
            String[] paymentMethodsToAdd = getResources().getStringArray(R.array.payment_method_array);
            Log.d("tamanho array", String.valueOf(paymentMethodsToAdd));

            // Only the array's length is used: each element adds one identical entry with a null
            // first argument, the localized credit card label and the card icon. For example, an
            // array of three items gives three credit card rows.
            for (int h = 0; h < paymentMethodsToAdd.length; h++) {
                paymentMethods.add(
                        new CreditCard_DTO(
                                null,
                                getResources().getString(R.string.credit_card),
                                R.mipmap.icon_creditcard)
                );
            }
        }
        // The adapter receives the list built above and is attached once; no click handling is set
        // up here.
        AdapterAddPaymentMethod adapter = new AdapterAddPaymentMethod(paymentMethods);
        methodsRV.setAdapter(adapter);
    }



}
