/*
 * Lets the user tick feedback options for one transit leg and type free text for the last, "other"
 * option, then returns the choice to the calling screen. onCreate reads the line number and the
 * leg's end stops from the intent for the header, and also reads a JSON list of options. When that
 * list is empty it builds a default list instead. The text watcher and the list adapter share the
 * options list, and the watcher keeps its last entry in step with the typed text. Save sends the
 * list back as JSON; close and back finish without a result.
 */
package belnolor.belnolor.home.trip.crowdSourcing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.util.ArrayList;

import belnolor.belnolor.R;
import belnolor.belnolor.home.trip.adapters.FeedbackOptionsAdapter;
import belnolor.belnolor.home.trip.crowdSourcing.dtos.FeedbackOptions_DTO;
import belnolor.belnolor.utils.PickActivity;

public class FeedbackOptionsActivity extends PickActivity {

    private Toolbar toolbar;
    private ConstraintLayout closeTellMoreLayout, saveLayout;

    private String lineID;
    private String lineDeparture;
    private String lineArrival;

    /**
     * Holds the option rows shown by the list and returned on save. It is replaced by the
     * deserialized extra in onCreate, and its last entry is treated as the free-text "other"
     * option throughout.
     */
    private ArrayList<FeedbackOptions_DTO> options = new ArrayList<>();

    private TextView lineNumber;
    private TextView stationNameTV;
    private EditText otherTV;

    private String leg;
    private NestedScrollView scrollView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_options);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        closeTellMoreLayout = (ConstraintLayout) findViewById(R.id.closeTellMoreLayout);
        saveLayout = (ConstraintLayout) findViewById(R.id.saveLayout);
        lineNumber = (TextView) findViewById(R.id.lineNumber);
        stationNameTV = (TextView) findViewById(R.id.stationNameTV);
        otherTV = (EditText) findViewById(R.id.otherTV);
        scrollView = (NestedScrollView) findViewById(R.id.scrollView);

        Intent intent = getIntent();
        lineID = intent.getStringExtra(FeedbackChooseLegActivity.LINE_ID);
        lineDeparture = intent.getStringExtra(FeedbackChooseLegActivity.LINE_DEPARTURE);
        lineArrival = intent.getStringExtra(FeedbackChooseLegActivity.LINE_ARRIVAL);

        // The OPTIONS extra carries a JSON array of option DTOs, a selection saved on an earlier
        // visit; an empty array leads to the default list below.
        options = new Gson().fromJson(intent.getStringExtra(FeedbackChooseLegActivity.OPTIONS), new TypeToken<ArrayList<FeedbackOptions_DTO>>(){}.getType());

        lineNumber.setText(lineID);
        stationNameTV.setText(lineDeparture + " - " + lineArrival);
        leg = (lineDeparture + " - " + lineArrival);

        // Finishing without calling setResult leaves the caller with a canceled result, so changes
        // made on this screen are not returned.
        closeTellMoreLayout.setOnClickListener((view) -> {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        });

        saveLayout.setOnClickListener((view) -> {
            // Serializes the current options, including the check state and text that the watcher
            // wrote into the last entry, and also returns the raw typed text under the OTHER
            // extra.
            String optionsString = new Gson().toJson(this.options);
            Intent returnIntent = new Intent();
            returnIntent.putExtra(FeedbackChooseLegActivity.RESULT,optionsString);
            returnIntent.putExtra("OTHER", otherTV.getText().toString());
            setResult(Activity.RESULT_OK,returnIntent);
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        });

        RecyclerView optionsFeedbackRV = (RecyclerView) findViewById(R.id.optionsFeedbackRV);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        optionsFeedbackRV.setLayoutManager(layoutManager);
        optionsFeedbackRV.setHasFixedSize(true);
        optionsFeedbackRV.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecoration divider = new DividerItemDecoration(getApplicationContext(), DividerItemDecoration.VERTICAL);
        divider.setDrawable(getApplicationContext().getResources().getDrawable(R.drawable.shape_rv_divider));
        optionsFeedbackRV.addItemDecoration(divider);

        // With no saved selection, twelve default options are built in display order, all
        // unchecked with empty text. The "other" entry must stay last, because the restore branch
        // and the text watcher reach it by the last index.
        if (options.isEmpty()) {

            options.add(new FeedbackOptions_DTO(getResources().getString(R.string.crowd_crowded), false, ""));
            options.add(new FeedbackOptions_DTO(getResources().getString(R.string.cleaning_issues), false, ""));
            options.add(new FeedbackOptions_DTO(getResources().getString(R.string.no_accessibility_features), false, ""));
            options.add(new FeedbackOptions_DTO(getResources().getString(R.string.station_stop_crowded), false, ""));
            options.add(new FeedbackOptions_DTO(getResources().getString(R.string.vehicle_bad_conditions), false, ""));
            options.add(new FeedbackOptions_DTO(getResources().getString(R.string.involved_accident), false, ""));
            options.add(new FeedbackOptions_DTO(getResources().getString(R.string.delay), false, ""));
            options.add(new FeedbackOptions_DTO(getResources().getString(R.string.skipped_stops), false, ""));
            options.add(new FeedbackOptions_DTO(getResources().getString(R.string.different_route), false, ""));
            options.add(new FeedbackOptions_DTO(getResources().getString(R.string.transportation_slow), false, ""));
            options.add(new FeedbackOptions_DTO(getResources().getString(R.string.driver_behavior), false, ""));
            options.add(new FeedbackOptions_DTO(getResources().getString(R.string.other), false, ""));

            optionsFeedbackRV.setAdapter(new FeedbackOptionsAdapter(options, position -> {}));
        } else {
            // Restores the text of the last entry, the "other" text saved on an earlier visit. The
            // watcher is attached after this, so this setText does not run the syncing logic.
            if (options.get(options.size() - 1).getOtherText() != null) {
                otherTV.setText(options.get(options.size() - 1).getOtherText());
            }

            optionsFeedbackRV.setAdapter(new FeedbackOptionsAdapter(options, position -> {}));
        }

        otherTV.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Keeps the bottom of the form, where the field sits, in view as the text changes.
                scrollView.fullScroll(View.FOCUS_DOWN);

                // An empty field unchecks "other" and clears its text, and any other text checks
                // it and copies the text in. For example, typing "a" gives check true and text
                // "a", and deleting it again gives false and "". A new adapter is set on each
                // change so the list shows the updated last row.
                if (otherTV.getText().length() == 0) {
                    options.get(options.size() - 1).setCheck(false);
                    options.get(options.size() - 1).setOtherText("");

                    FeedbackOptionsAdapter adapter = new FeedbackOptionsAdapter(options, position -> {
                    });
                    optionsFeedbackRV.setAdapter(adapter);
                } else {
                    options.get(options.size() - 1).setCheck(true);
                    options.get(options.size() - 1).setOtherText(otherTV.getText().toString());

                    FeedbackOptionsAdapter adapter = new FeedbackOptionsAdapter(options, position -> {
                    });
                    optionsFeedbackRV.setAdapter(adapter);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back also finishes with no result, like the close button, and uses the same slide
        // transition.
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
