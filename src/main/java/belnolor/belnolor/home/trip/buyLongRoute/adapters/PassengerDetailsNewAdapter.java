/*
 * Shows one editable card per passenger and writes the typed email, name and ID back into that
 * passenger's data object. Each bind detaches the holder's previous text watchers and shows only
 * the fields the passenger needs. It fills those fields from the data, then attaches fresh
 * watchers that restyle the field and rerun validate. validate checks every required field of that
 * passenger and reports to the passenger listener only when the holder's complete/incomplete flag
 * flips. The editor-action handler hides the keyboard when the Go key is pressed.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.home.trip.buyLongRoute.dtos.PassengerDetails_DTO;
import belnolor.belnolor.utils.Utils;

/**
 * Implements the editor-action callback itself, so bind can hand this adapter to whichever field
 * ends the card.
 */
public class PassengerDetailsNewAdapter extends RecyclerView.Adapter<PassengerDetailsNewAdapter.ViewHolder> implements
        TextView.OnEditorActionListener{

    /**
     * Receives passengerDataOk(position, isOk) from validate whenever a card's completeness flips.
     */
    private PassengerDetailsAdapter.PassengerListener listener;

    /**
     * Held by reference and not copied: the watchers write edits into these objects, so the caller
     * sees typed values in its own list.
     */
    private List<PassengerDetails_DTO> mDataSet;
    /**
     * Taken from the parent in onCreateViewHolder; the watchers and onEditorAction use it for
     * drawables and the keyboard, so it is unset until a holder has been created.
     */
    private Context mContext;

    AdapterCallback callback;

    public interface PassengerListener {
        void passengerDataOk(int position, boolean isOk);
    }

    public interface AdapterCallback {
        void textFieldFill(boolean isFilled);
    }

    public PassengerDetailsNewAdapter(List<PassengerDetails_DTO> mDataSet, PassengerDetailsAdapter.PassengerListener listener,
                                      AdapterCallback callback) {
        this.mDataSet = mDataSet;
        this.listener = listener;
        this.callback = callback;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_passenger_details_new, parent,
                false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Watchers from a previous bind still point at another passenger's data object. They must
        // come off before the setText calls below, or filling this card would overwrite that other
        // passenger and rerun validate for the old position.
        PassengerDetails_DTO passenger = mDataSet.get(position);
        holder.emailET.removeTextChangedListener(holder.emailWatcher);
        holder.nameET.removeTextChangedListener(holder.nameWatcher);
        holder.idET.removeTextChangedListener(holder.idWatcher);
        // The fields below are filled while no watcher is attached, so a card that arrives already
        // complete sends no report until one of its fields is edited.
        holder.passengerOk = false;

        holder.ageDescTV.setText(passenger.getDescription());
        holder.ageTV.setText(String.valueOf(passenger.getAge()));

        // A hidden field gets no new watcher, so it neither writes to the data nor triggers
        // validate.
        if (!passenger.isNeedsEmail()) {
            holder.emailLayout.setVisibility(View.GONE);
        } else {
            holder.emailLayout.setVisibility(View.VISIBLE);
            holder.emailET.setText(passenger.getEmail());
            holder.emailCheckIV.setVisibility(View.VISIBLE);
            // Created fresh on each bind so it captures this passenger and position; it is stored
            // on the holder so the next bind can remove it.
            holder.emailWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Clear the error state first; afterTextChanged puts it back if the text ended
                    // up empty.
                    if(holder.getEmailET()!=null) {
                        holder.errorEmailTV.setVisibility(View.GONE);
                        holder.emailContainerLayout
                                .setBackground(mContext.getDrawable(R.drawable.form_state_filled));
                        holder.emailCheckIV.setVisibility(View.VISIBLE);
                    }
                    // The data object is updated before validate, which rereads it from the list
                    // by position.
                    passenger.setEmail(s.toString());
                    validate(holder, position);
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Runs after onTextChanged, so for an empty field it overrides the filled
                    // styling just applied: deleting the last character leaves the danger frame
                    // and the error text, with the check icon hidden.
                    if(holder.emailET.getText().toString().isEmpty()){
                        holder.emailContainerLayout.setBackground(mContext
                                .getDrawable(R.drawable.shape_information_danger_500));

                        holder.emailCheckIV.setVisibility(View.GONE);
                        holder.errorEmailTV.setVisibility(View.VISIBLE);
                    }
                }
            };
            holder.emailET.addTextChangedListener(holder.emailWatcher);
        }

        if (!passenger.isNeedsName()) {
            holder.nameContainerLayout.setVisibility(View.GONE);
        } else {
            holder.nameContainerLayout.setVisibility(View.VISIBLE);
            holder.nameET.setText(passenger.getName());
            // The check icon is shown here only for a non-empty bound name.
            if(!holder.nameET.getText().toString().isEmpty()){
                holder.nameCheckIV.setVisibility(View.VISIBLE);
            }
            holder.nameWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Here the name is stored before the styling is reset; the order makes no
                    // difference because validate runs last.
                    passenger.setName(s.toString());
                    if(holder.getNameET()!=null) {
                        holder.errorNameTV.setVisibility(View.GONE);
                        holder.nameContainerLayout.setBackground(mContext
                                .getDrawable(R.drawable.form_state_filled));
                        holder.nameCheckIV.setVisibility(View.VISIBLE);
                    }
                    validate(holder, position);
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Same empty-field override as in the email watcher.
                    if(holder.nameET.getText().toString().isEmpty()){
                        holder.nameContainerLayout.setBackground(mContext
                                .getDrawable(R.drawable.shape_information_danger_500));

                        holder.nameCheckIV.setVisibility(View.GONE);
                        holder.errorNameTV.setVisibility(View.VISIBLE);
                    }
                }
            };
            holder.nameET.addTextChangedListener(holder.nameWatcher);
        }

        // Without an ID field, the name field receives the editor-action handler; with one, the ID
        // field gets it instead.
        if (!passenger.isNeedsId()) {
            holder.idLayout.setVisibility(View.GONE);
            holder.nameET.setOnEditorActionListener(this);
        } else {
            holder.idLayout.setVisibility(View.VISIBLE);
            holder.idET.setText(passenger.getIdCard());
            // The check icon is shown when the bound ID is non-empty, tested on the data value
            // rather than on the field text.
            if(!passenger.getIdCard().isEmpty()){
                holder.idCheckIV.setVisibility(View.VISIBLE);
            }

            holder.idWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if(holder.getIdET()!=null) {
                        holder.errorIdTV.setVisibility(View.GONE);
                        holder.idContainerLayout.setBackground(mContext
                                .getDrawable(R.drawable.form_state_filled));
                        holder.idCheckIV.setVisibility(View.VISIBLE);
                    }
                    passenger.setIdCard(s.toString());
                    validate(holder, position);
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if(holder.idET.getText().toString().isEmpty()){
                        holder.idContainerLayout.setBackground(mContext
                                .getDrawable(R.drawable.shape_information_danger_500));

                        holder.idCheckIV.setVisibility(View.GONE);
                        holder.errorIdTV.setVisibility(View.VISIBLE);
                    }
                }
            };
            holder.idET.addTextChangedListener(holder.idWatcher);
            holder.idET.setOnEditorActionListener(this);
        }

    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    /**
     * Recomputes completeness from the list entry: each required field must be non-null and not
     * equal to the empty string. For example, a passenger who needs a name and an ID, with name
     * "Ana" and ID "", is incomplete, and becomes complete once an ID is typed.
     */
    private void validate(ViewHolder holder, int position) {
        boolean validOK = true;
        PassengerDetails_DTO p = mDataSet.get(position);
        if (p.isNeedsEmail()) {
            // A value of only spaces counts as filled, since only the exact empty string fails.
            if (p.getEmail() == null || p.getEmail().equals("")) {
                validOK = false;
            }
        }
        if (p.isNeedsName()) {
           if (p.getName() == null || p.getName().equals("")) {
                validOK = false;
            }
        }
        if (p.isNeedsId()) {
            if (p.getIdCard() == null || p.getIdCard().equals("")) {
                validOK = false;
            }

        }
        // passengerOk lives on the holder and is reset to false on each bind. The first check that finds the card
        // complete therefore reports true, and a card that was never complete reports nothing.
        if (holder.passengerOk != validOK) {
            holder.passengerOk = validOK;
            listener.passengerDataOk(position, validOK);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
        // Only the Go action hides the keyboard, using the context captured at view creation.
        if (actionId == EditorInfo.IME_ACTION_GO) {
            Utils.hideKeyboard(v, mContext);
        }

        // Returning true for every action marks it as handled, so the field skips its default
        // handling of Next, Done and the other actions.
        return true;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView ageDescTV, ageTV, errorNameTV, errorEmailTV, errorIdTV;
        public ConstraintLayout nameLayout, idLayout, emailLayout, nameContainerLayout,
                idContainerLayout, emailContainerLayout;
        public EditText nameET, idET, emailET;
        public ImageView nameCheckIV, idCheckIV, emailCheckIV;
        /**
         * Last completeness reported for this card; validate compares against it, so repeated
         * keystrokes send at most one report per change.
         */
        boolean passengerOk = false;
        /**
         * Kept so that onBindViewHolder can detach exactly the watchers it attached on the
         * previous bind.
         */
        TextWatcher emailWatcher, nameWatcher, idWatcher;


        public ViewHolder(View v) {
            super(v);
            ageDescTV = v.findViewById(R.id.ageDescTV);
            ageTV = v.findViewById(R.id.ageTV);
            errorNameTV = v.findViewById(R.id.errorNameTV);
            errorEmailTV = v.findViewById(R.id.errorEmailTV);
            errorIdTV = v.findViewById(R.id.errorIdTV);
            nameLayout = v.findViewById(R.id.nameLayout);
            idLayout = v.findViewById(R.id.idLayout);
            emailLayout = v.findViewById(R.id.emailLayout);
            nameContainerLayout = v.findViewById(R.id.containerNameLayout);
            idContainerLayout = v.findViewById(R.id.containerIdLayout);
            emailContainerLayout = v.findViewById(R.id.containerEmailLayout);
            nameET = v.findViewById(R.id.nameET);
            idET = v.findViewById(R.id.idET);
            emailET = v.findViewById(R.id.emailET);
            nameCheckIV = v.findViewById(R.id.nameCheckIV);
            idCheckIV = v.findViewById(R.id.idCheckIV);
            emailCheckIV = v.findViewById(R.id.emailCheckIV);



        }

        /**
         * The watchers null-check the edit fields through these accessors before restyling.
         */
        public EditText getNameET() {return nameET;}

        public EditText getIdET() {return idET;}

        public EditText getEmailET() {return emailET;}

        public ConstraintLayout getNameContainerLayout() {
            return nameContainerLayout;
        }

        public TextView errorNameTV() {
            return errorNameTV;
        }

        public ConstraintLayout getEmailContainerLayout() {
            return emailContainerLayout;
        }

        public TextView errorEmailTV() {
            return errorEmailTV;
        }

        public ConstraintLayout getIdContainerLayout(){
            return idContainerLayout;
        }

        public TextView errorIdTV() {
            return errorIdTV;
        }

    }
}
