/*
 * Shows one form per passenger, with email, name and ID fields shown only when that passenger
 * needs them. Each text change is written into the passenger's DTO at once and then checked. The
 * holder remembers whether all required fields are non-empty, and PassengerListener is called only
 * when that state flips. The adapter is also the editor-action listener, so the IME "go" action
 * hides the keyboard.
 */
package belnolor.belnolor.home.trip.buyLongRoute.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.home.trip.buyLongRoute.dtos.PassengerDetails_DTO;
import belnolor.belnolor.utils.Utils;

public class PassengerDetailsAdapter extends RecyclerView.Adapter<PassengerDetailsAdapter.ViewHolder> implements TextView.OnEditorActionListener {

    private List<PassengerDetails_DTO> mDataSet;
    private Context mContext;
    private PassengerListener listener;

    public PassengerDetailsAdapter(List<PassengerDetails_DTO> dataSet, PassengerListener listener) {
        this.mDataSet = dataSet;
        this.listener = listener;
    }

    @Override
    public PassengerDetailsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                         int viewType) {
        mContext = parent.getContext();
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_passenger_details, parent, false);
        return new PassengerDetailsAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(PassengerDetailsAdapter.ViewHolder holder,
                                 final int position) {

        final PassengerDetails_DTO passengerDetails = mDataSet.get(position);
        // The complete flag belongs to the holder, so it is reset on every bind. Binding itself
        // doesn't validate, so the listener hears about this passenger only after the first edit
        // that makes the fields complete.
        holder.passengerOk = false;

        holder.ageDescTV.setText(passengerDetails.getDescription());


        //EMAIL
        if (!passengerDetails.isNeedsEmail()) {
            holder.emailLayout.setVisibility(View.GONE);
        } else {
            holder.emailLayout.setVisibility(View.VISIBLE);
            // The old watcher is removed before setText. This keeps the stored value from being
            // written back and validated, and keeps watchers from earlier passengers from piling
            // up on a recycled field.
            if (holder.emailWatcher != null) {
                holder.emailET.removeTextChangedListener(holder.emailWatcher);
            }
            holder.emailET.setText(passengerDetails.getEmail());

            holder.emailET.addTextChangedListener(holder.emailWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (holder.getEmailET() != null) {
                        // getEmailET returns the surrounding TextInputLayout, and each change sets
                        // its error text to an empty string.
                        holder.getEmailET().setError("");
                    }
                    passengerDetails.setEmail(s.toString());
                    // Uses the position captured when this watcher was attached.
                    validate(holder, position);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }

        //NAME
        if (!passengerDetails.isNeedsName()) {
            holder.etNameLayout.setVisibility(View.GONE);
        } else {
            holder.etNameLayout.setVisibility(View.VISIBLE);
            if (holder.nameWatcher != null) {
                holder.nameET.removeTextChangedListener(holder.nameWatcher);
            }
            holder.nameET.setText(passengerDetails.getName());
            holder.nameET.addTextChangedListener(holder.nameWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    passengerDetails.setName(s.toString());
                    if (holder.getNameET() != null) {
                        holder.getNameET().setError("");
                    }
                    validate(holder, position);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }

        //ID
        if (!passengerDetails.isNeedsId()) {
            holder.idLayout.setVisibility(View.GONE);

            // Without an ID field, the name field takes the editor-action handling; with one, the
            // ID field takes it.
            holder.nameET.setOnEditorActionListener(this);

        } else {
            holder.idLayout.setVisibility(View.VISIBLE);
            if (holder.idWatcher != null) {
                holder.idET.removeTextChangedListener(holder.idWatcher);
            }
            holder.idET.setText(passengerDetails.getIdCard());
            holder.idET.addTextChangedListener(holder.idWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (holder.getIdET() != null) {
                        holder.getIdET().setError("");
                    }
                    passengerDetails.setIdCard(s.toString());
                    validate(holder, position);

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            holder.idET.setOnEditorActionListener(this);
        }
    }

    /**
     * A passenger is incomplete if any required field is null or empty. The listener is called
     * only on a change of state. Example: a passenger needs a name and an ID, the name is "Ann"
     * and the ID is "", and passengerOk was true, so false is sent once.
     */
    private void validate(ViewHolder holder, int position) {
        PassengerDetails_DTO passengerDetails = mDataSet.get(position);
        if ((passengerDetails.isNeedsEmail() && (passengerDetails.getEmail() == null || passengerDetails.getEmail().equals(""))) ||
                (passengerDetails.isNeedsName() && (passengerDetails.getName() == null || passengerDetails.getName().equals(""))) ||
                (passengerDetails.isNeedsId() && (passengerDetails.getIdCard() == null || passengerDetails.getIdCard().equals("")))) {
            if (holder.passengerOk) {
                holder.passengerOk = false;
                listener.passengerDataOk(position, false);
            }
        } else {
            if (!holder.passengerOk) {
                holder.passengerOk = true;
                listener.passengerDataOk(position, true);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_GO) {
            Utils.hideKeyboard(v, mContext);
        }
        // Returns true for every action id, so the adapter consumes each editor action, not only
        // "go".
        return true;
    }

    public interface PassengerListener {
        void passengerDataOk(int position, boolean isOk);
    }

    public class ViewHolder extends RecyclerView.ViewHolder{

        /**
         * Last completeness state reported for the passenger now bound to this holder; it lets
         * validate skip repeat notifications.
         */
        boolean passengerOk = false;
        /**
         * Watchers kept here so the next bind can detach them before refilling the fields.
         */
        TextWatcher emailWatcher, nameWatcher, idWatcher;
        TextInputLayout etNameLayout, etIdLayout, etEmailLayout;
        LinearLayout emailLayout, idLayout;
        TextInputEditText nameET, idET, emailET;
        TextView ageDescTV;

        public ViewHolder(View itemView) {
            super(itemView);
            etNameLayout = itemView.findViewById(R.id.etNameLayout);
            etIdLayout = itemView.findViewById(R.id.etIdLayout);
            etEmailLayout = itemView.findViewById(R.id.etEmailLayout);
            emailLayout = itemView.findViewById(R.id.emailLayout);

            nameET = itemView.findViewById(R.id.nameET);
            idET = itemView.findViewById(R.id.idET);
            emailET = itemView.findViewById(R.id.emailET);

            ageDescTV = itemView.findViewById(R.id.ageDescTV);
            idLayout = itemView.findViewById(R.id.idLayout);
        }

        /**
         * Returns the name's TextInputLayout, not the edit text; the two getters below do the same
         * for ID and email.
         */
        public TextInputLayout getNameET() {
            return etNameLayout;
        }

        public TextInputLayout getIdET() {
            return etIdLayout;
        }

        public TextInputLayout getEmailET() {
            return etEmailLayout;
        }
    }
}
