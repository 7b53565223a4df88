/*
 * Collects per-leg feedback on the transit legs of the route held in the shared RouteViewModel and
 * posts it, with the trip rating, to the trips feedback endpoint. onCreate lists one row per
 * transit leg; tapping a row sets posID and opens FeedbackOptionsActivity with that position as
 * request code, and onActivityResult turns the returned choices into issue codes. Those codes are
 * stored in legOptions, keyed by the leg's index in the full route leg list. The submit button
 * then builds the JSON body from legOptions, while the close dialog finishes without sending
 * anything. Both ways out return RESULT_OK with a "feedback" flag and the incoming "hasArrived"
 * value.
 */
package belnolor.belnolor.home.trip.crowdSourcing;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.R;
import belnolor.belnolor.communication.CommunicationUtils;
import belnolor.belnolor.communication.RESTListener;
import belnolor.belnolor.communication.WSConstants;
import belnolor.belnolor.communication.WSListResponse;
import belnolor.belnolor.communication.WSResponse;
import belnolor.belnolor.compoundViews.SolidButton;
import belnolor.belnolor.home.trip.adapters.FeedbackChooseLegAdapter;
import belnolor.belnolor.home.trip.crowdSourcing.dtos.FeedbackEndTrip_DTO;
import belnolor.belnolor.home.trip.crowdSourcing.dtos.FeedbackOptions_DTO;
import belnolor.belnolor.routes.dto.RouteLeg_DTO;
import belnolor.belnolor.routes.dto.RouteTransitDetails_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.RouteViewModel;
import belnolor.belnolor.utils.SingletonRouteViewModelFactory;
import belnolor.belnolor.utils.UiUtils;

public class FeedbackChooseLegActivity extends PickActivity {
    /**
     * One entry per transit leg, in route order, so an adapter position and the request code both
     * index straight into this list.
     */
    ArrayList<RouteTransitDetails_DTO> stopsList = new ArrayList<RouteTransitDetails_DTO> ();
    private RecyclerView linesRV;
    private Toolbar toolbar;
    private FeedbackEndTrip_DTO feedbackEndTrip_dto;
    private FeedbackChooseLegAdapter feedbackChooseLegAdapter;
    /**
     * Position of the last tapped row, -1 until the first tap; onActivityResult ignores any result
     * whose request code differs from it.
     */
    private int posID = -1;
    private ConstraintLayout submitLayout;
    private ConstraintLayout closeTellMoreLayout;
    private ArrayList<FeedbackOptions_DTO> options = new ArrayList<>();
    /**
     * Last option list returned for each row position, serialized back as OPTIONS when that row is
     * reopened so earlier choices are shown again.
     */
    private HashMap<Integer, ArrayList<FeedbackOptions_DTO>> hashMap = new HashMap<>();
    /**
     * Keyed by index in route.getLegs(), which counts walking legs too, not by row position; its
     * values become the "legs" array on submit.
     */
    private Map<Integer, FeedbackEndTrip_DTO> legOptions = new HashMap<>();
    private HashMap<Integer, ArrayList<String>> listOptions = new HashMap<>();
    private Route_DTO route;
    private int feedbackIcon = 0;
    /**
     * Row positions that currently have feedback, handed to the adapter after each result;
     * onActivityResult adds each position at most once.
     */
    private ArrayList<Integer> listaPos = new ArrayList<>();
    private String otherText = "";
    private ArrayList<String> listIssues;
    /**
     * Call id of the latest submission, built from the current time in milliseconds.
     */
    String lastApplyPromoCall = "";
    /**
     * Read from the launching intent and echoed back unchanged in every result this screen sets.
     */
    private boolean hasArrived = false;
    private String lineDepartureName = "";
    /**
     * Route leg index of the last processed row, or -1 when none was matched or the row's feedback
     * was cleared.
     */
    private int legIndex = -1;


    /**
     * Extra keys shared with FeedbackOptionsActivity: the line labels and OPTIONS go out, and
     * RESULT comes back.
     */
    public static String RESULT = "result";
    public static String OPTIONS = "options";
    public static String LINE_ID = "lineID";
    public static String LINE_DEPARTURE = "lineDeparture";
    public static String LINE_ARRIVAL = "lineArrival";
    private ArrayList<FeedbackOptions_DTO> value;
    private static String TAG = FeedbackChooseLegActivity.class.getSimpleName();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The list and both click targets are wired before the route is read, so the adapter built
        // afterwards attaches to a ready RecyclerView.
        super.onCreate(savedInstanceState);
        setContentView(belnolor.belnolor.R.layout.activity_feedback_choose_leg);

        linesRV = findViewById(belnolor.belnolor.R.id.linesRV);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false);
        linesRV.setLayoutManager(layoutManager);
        linesRV.setHasFixedSize(true);
        linesRV.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecoration divider = new DividerItemDecoration(getApplicationContext(), DividerItemDecoration.VERTICAL);
        divider.setDrawable(getApplicationContext().getResources().getDrawable(belnolor.belnolor.R.drawable.shape_rv_divider));
        linesRV.addItemDecoration(divider);

        View scrollView = (View) findViewById(belnolor.belnolor.R.id.rootLayout);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, belnolor.belnolor.R.color.whiteColor, scrollView);

        toolbar = findViewById(belnolor.belnolor.R.id.toolbar);

        submitLayout = findViewById(belnolor.belnolor.R.id.submitLayout);
        SolidButton submitTV = findViewById(belnolor.belnolor.R.id.submitTV);
        submitTV.setButton(belnolor.belnolor.R.string.submit_and_finish_trip, SolidButton.TextSize.LARGE);
        submitLayout.setOnClickListener(view -> {
            saveFeedBackEndTrip();
        });

        closeTellMoreLayout = findViewById(belnolor.belnolor.R.id.closeTellMoreLayout);
        closeTellMoreLayout.setOnClickListener(view -> {
            cancelFeedbackDialog();
        });


        // Without extras, stopsList stays empty and route is never read, so the list shows no
        // rows.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            hasArrived = extras.getBoolean("hasArrived");
            Log.d("ARRIVED STATE CHOOSE", String.valueOf(hasArrived));
            feedbackIcon = extras.getInt("feedbackIcon");
            // The factory wraps the RouteViewModel singleton, so this screen sees the route that
            // the earlier screen stored there.
            SingletonRouteViewModelFactory factory = new SingletonRouteViewModelFactory(RouteViewModel.getInstance());
            ViewModelProvider provider = new ViewModelProvider(this,factory);
            RouteViewModel route_Viewmodel = provider.get(RouteViewModel.class);
            route = route_Viewmodel.getRoute();
            // Only transit legs are added, so row i is the i-th transit leg, not route leg i;
            // onActivityResult maps it back by departure stop name.
            for (int i = 0 ; i < route.getTransitLegs().size() ; i++){
                stopsList.add(route.getTransitLegs().get(i).getRecommendedTransitDetails());
            }
        }

        // Row tap handler; onActivityResult builds an identical handler when it recreates the
        // adapter.
        feedbackChooseLegAdapter = new FeedbackChooseLegAdapter(stopsList, pos -> {
            posID = pos;
            Intent intent = new Intent( this, FeedbackOptionsActivity.class);
            // A short name that is null or the literal text "null" counts as absent, and the
            // line's full name is shown instead.
            boolean shortName = stopsList.get(pos).getLine().getShortName() != null && !stopsList.get(pos).getLine().getShortName().equals("null");
            String lineId = shortName ? stopsList.get(pos).getLine().getShortName() : stopsList.get(pos).getLine().getName();
            String lineDeparture = stopsList.get(pos).getDepartureStop().getName();
            String lineArrival = stopsList.get(pos).getArrivalStop().getName();


            intent.putExtra(LINE_ID,lineId);
            intent.putExtra(LINE_DEPARTURE,lineDeparture);
            intent.putExtra(LINE_ARRIVAL,lineArrival);


            // A row opened for the first time gets the JSON of an empty list, "[]", so the options
            // screen always receives an OPTIONS extra.
            if(hashMap.get(pos) != null){
                value = new ArrayList<>();
                value =hashMap.get(pos);
                String options = new Gson().toJson(value);
                intent.putExtra(OPTIONS,options);
            }else{
                value = new ArrayList<>();
                String options = new Gson().toJson(value);
                intent.putExtra(OPTIONS,options);
            }

            // The request code is the row position; posID was set just above, so the check in
            // onActivityResult matches this launch.
            startActivityForResult(intent, pos);
            overridePendingTransition(belnolor.belnolor.R.anim.slide_in_right,belnolor.belnolor.R.anim.slide_out_left);

        });
        linesRV.setAdapter(feedbackChooseLegAdapter);


    }


    /**
     * Bottom dialog that confirms leaving; "yes" returns RESULT_OK with feedback false and sends
     * nothing, while "cancel" only dismisses the dialog.
     */
    private void cancelFeedbackDialog() {
        final Dialog mBottomSheetDialog = new Dialog (this, belnolor.belnolor.R.style.BottomDialog);
        View sheetView = LayoutInflater.from(this).inflate(belnolor.belnolor.R.layout.dialog_close_feedback, null);
        mBottomSheetDialog.setContentView(sheetView);

        SolidButton yesButtonTV = sheetView.findViewById(belnolor.belnolor.R.id.yesButtonTV);
        yesButtonTV.setButton(belnolor.belnolor.R.string.yes, SolidButton.TextSize.MEDIUM, SolidButton.Type.BASIC);

        SolidButton cancelButtonTV = sheetView.findViewById(belnolor.belnolor.R.id.cancelButtonTV);
        cancelButtonTV.setButton(belnolor.belnolor.R.string.cancel, SolidButton.TextSize.MEDIUM);

        yesButtonTV.setOnClickListener(view -> {
            mBottomSheetDialog.dismiss();
            Intent intent = new Intent();
            intent.putExtra("feedback", false);
            intent.putExtra("hasArrived",hasArrived);
            setResult(RESULT_OK, intent);
            finish();

        });

        cancelButtonTV.setOnClickListener(view -> {
            mBottomSheetDialog.dismiss();
        });


        mBottomSheetDialog.show();
    }

    // Back navigation is disabled on this screen
    @Override
    public void onBackPressed() {

    }


    /**
     * Takes the options chosen for row posID, stores them, and updates legOptions and listaPos
     * through one of four branches, depending on whether any issue codes or any "Other" text came
     * back.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == posID){
            if (resultCode == RESULT_OK) {
                Log.d("RECEIVED DATA","onActivityResult");
                Gson gson = new Gson();
                // RESULT holds a JSON list of FeedbackOptions_DTO and OTHER the free text; both
                // are read without a null check.
                String jsonOutput = data.getStringExtra(RESULT);
                Type listType = new TypeToken<ArrayList<FeedbackOptions_DTO>>(){}.getType();
                String otherString = data.getStringExtra("OTHER");
                options = gson.fromJson(jsonOutput, listType);
                listIssues = new ArrayList<>();
                // Checked options become server codes through isssueType; the "Other" entry is
                // left out because its content travels separately as otherString.
                for (int i=0; i<options.size(); i++){
                    if(options.get(i).isCheck() && !options.get(i).getIssue().equals(getResources().getString(R.string.other))){
                        String crowded = isssueType(options.get(i).getIssue());

                        listIssues.add(crowded);
                    }
                }

                if (listIssues != null){
                    for (int i=0; i<listIssues.size(); i++){
                        Log.d("STRINGS SELECIONADAS",listIssues.get(i));
                    }

                }


                // The raw options are stored in every branch, including the one that clears the
                // row, so reopening a row always shows its latest state.
                hashMap.put(posID,options);

                // Issues and other text: the row is resolved to its route leg index and stored
                // with both the codes and the text; only this branch also fills listOptions.
                if (listIssues.size() > 0 && !otherString.isEmpty()){

                    // Finds the departure stop name of the tapped row, which is the key used to
                    // locate the same leg in the full route leg list.
                    for (int i=0; i<stopsList.size(); i++){
                        if(i == posID){
                            lineDepartureName =  stopsList.get(i).getDepartureStop().getName();
                            Log.d("ID LINHA",String.valueOf(lineDepartureName));
                            break;
                        }
                    }


                    // The first TRANSIT leg with that departure stop wins. With legs WALK,
                    // TRANSIT(A), WALK, TRANSIT(B), tapping row 1 (stop B) gives legIndex 3.
                    for (int i = 0; i<route.getLegs().size(); i++){

                        Log.d("ENTREI","POS");
                        if(route.getLegs().get(i).getMode() == RouteTransitDetails_DTO.TravelMode.TRANSIT && route.getLegs().get(i).getRecommendedTransitDetails().getDepartureStop().getName().equals(lineDepartureName)){
                            legIndex = i;
                            Log.d("LEG INDEX",String.valueOf(legIndex));
                            break;
                        }
                    }

                    // Replaces any earlier entry for the same leg index, so resubmitting a row
                    // overwrites its feedback instead of adding to it.
                    feedbackEndTrip_dto = new FeedbackEndTrip_DTO(legIndex,listIssues,otherString);

                    legOptions.put(legIndex,feedbackEndTrip_dto);

                    listOptions.put(posID,listIssues);

                    // Adds posID only if it is not already listed, so a row appears once however
                    // often it is edited.
                    if(listaPos.isEmpty()){
                        listaPos.add(posID);
                    }else{
                        for (int i=0; i < listaPos.size(); i++){
                            if (!listaPos.contains(posID)){
                                listaPos.add(posID);
                            }
                        }
                    }
                }else if (listIssues.size() > 0 && otherString.isEmpty()){
                    for (int i=0; i<stopsList.size(); i++){
                        if(i == posID){
                            lineDepartureName =  stopsList.get(i).getDepartureStop().getName();
                            Log.d("ID LINHA",String.valueOf(lineDepartureName));
                            break;
                        }
                    }


                    for (int i = 0; i<route.getLegs().size(); i++){

                        Log.d("ENTREI","POS");
                        if(route.getLegs().get(i).getMode() == RouteTransitDetails_DTO.TravelMode.TRANSIT && route.getLegs().get(i).getRecommendedTransitDetails().getDepartureStop().getName().equals(lineDepartureName)){
                            legIndex = i;
                            Log.d("LEG INDEX",String.valueOf(legIndex));
                            break;
                        }
                    }
                    feedbackEndTrip_dto = new FeedbackEndTrip_DTO(legIndex,listIssues,"");

                    legOptions.put(legIndex,feedbackEndTrip_dto);


                    if(listaPos.isEmpty()){
                        listaPos.add(posID);
                    }else{
                        for (int i=0; i < listaPos.size(); i++){
                            if (!listaPos.contains(posID)){
                                listaPos.add(posID);
                            }
                        }
                    }
                }else if (listIssues.size() == 0 && !otherString.isEmpty()){
                    for (int i=0; i<stopsList.size(); i++){
                        if(i == posID){
                            lineDepartureName =  stopsList.get(i).getDepartureStop().getName();
                            Log.d("ID LINHA",String.valueOf(lineDepartureName));
                            break;
                        }
                    }


                    for (int i = 0; i<route.getLegs().size(); i++){

                        Log.d("ENTREI","POS");
                        if(route.getLegs().get(i).getMode() == RouteTransitDetails_DTO.TravelMode.TRANSIT && route.getLegs().get(i).getRecommendedTransitDetails().getDepartureStop().getName().equals(lineDepartureName)){
                            legIndex = i;
                            Log.d("LEG INDEX",String.valueOf(legIndex));
                            break;
                        }
                    }


                    feedbackEndTrip_dto = new FeedbackEndTrip_DTO(legIndex,listIssues,otherString);


                    legOptions.put(legIndex,feedbackEndTrip_dto);


                    if(listaPos.isEmpty()){
                        listaPos.add(posID);
                    }else{
                        for (int i=0; i < listaPos.size(); i++){
                            if (!listaPos.contains(posID)){
                                listaPos.add(posID);
                            }
                        }
                    }

                }else{
                    // Nothing chosen: the row loses its mark, its leg entry is dropped, and the
                    // shared leg state is reset.
                    for (int i=0; i<listaPos.size(); i++){
                        if(listaPos.get(i).equals(posID)){
                            listaPos.remove(i);
                        }
                    }
                    // The leg is found again by departure stop name, since legIndex may belong to
                    // a different row handled earlier.
                    String departureName = stopsList.get(posID).getDepartureStop().getName();
                    for (int i = 0; i<route.getLegs().size(); i++){
                        if(route.getLegs().get(i).getMode() == RouteTransitDetails_DTO.TravelMode.TRANSIT && route.getLegs().get(i).getRecommendedTransitDetails().getDepartureStop().getName().equals(departureName)){
                            // remove(i) boxes i to an Integer, so this removes the entry whose key
                            // is route leg i.
                            legOptions.remove(i);
                            break;
                        }
                    }
                    // With legIndex at -1, the re-put in saveFeedBackEndTrip lands on key -1,
                    // which the submit loop skips.
                    legIndex = -1;
                    feedbackEndTrip_dto = null;
                }

                // Recreated with listaPos so rows that have feedback are drawn marked; the click
                // handler matches the one built in onCreate.
                feedbackChooseLegAdapter = new FeedbackChooseLegAdapter(stopsList,listaPos,pos -> {
                    posID = pos;
                    Intent intent = new Intent( this, FeedbackOptionsActivity.class);
                    boolean shortName = stopsList.get(pos).getLine().getShortName() != null && !stopsList.get(pos).getLine().getShortName().equals("null");
                    String lineId = shortName ? stopsList.get(pos).getLine().getShortName() : stopsList.get(pos).getLine().getName();
                    String lineDeparture = stopsList.get(pos).getDepartureStop().getName();
                    String lineArrival = stopsList.get(pos).getArrivalStop().getName();


                    intent.putExtra(LINE_ID,lineId);
                    intent.putExtra(LINE_DEPARTURE,lineDeparture);
                    intent.putExtra(LINE_ARRIVAL,lineArrival);


                    if(hashMap.get(pos) != null){
                        value = new ArrayList<>();
                        value =hashMap.get(pos);
                        String options = new Gson().toJson(value);
                        intent.putExtra(OPTIONS,options);
                    }else{
                        value = new ArrayList<>();
                        String options = new Gson().toJson(value);
                        intent.putExtra(OPTIONS,options);
                    }

                    startActivityForResult(intent, pos);
                    overridePendingTransition(belnolor.belnolor.R.anim.slide_in_right,belnolor.belnolor.R.anim.slide_out_left);

                });
                linesRV.setAdapter(feedbackChooseLegAdapter);

                // The submit button appears after the first RESULT_OK, even if that result cleared
                // every row.
                submitLayout.setVisibility(View.VISIBLE);
            }
            if (resultCode == RESULT_CANCELED) {
                Log.d("Error","No data received");
            }

        }
    }

    /**
     * Maps a localized issue label to the fixed server code by comparing it with each string
     * resource in turn. For example, a label equal to R.string.delay gives "DELAY", and a label
     * matching none of them gives "".
     */
    public String isssueType(String issue){
        String crowded = "";
        if (issue.equals(getResources().getString(R.string.crowd_crowded))){
            return  "CROWDED";
        }
        if(issue.equals(getResources().getString(R.string.cleaning_issues))){
            return  "CLEANING_ISSUES";
        }
        if(issue.equals(getResources().getString(R.string.no_accessibility_features))){
            return  "ACCESSIBILITY";
        }
        if(issue.equals(getResources().getString(R.string.station_stop_crowded))){
            return  "CROWDED_STOP";
        }
        if(issue.equals(getResources().getString(R.string.vehicle_bad_conditions))){
            return  "VEHICLE_CONDITIONS";
        }
        if(issue.equals(getResources().getString(R.string.involved_accident))){
            return  "ACCIDENT";
        }
        if(issue.equals(getResources().getString(R.string.delay))){
            return  "DELAY";
        }
        if(issue.equals(getResources().getString(R.string.skipped_stops))){
            return  "SKIPPED_STOPS";
        }
        if(issue.equals(getResources().getString(R.string.different_route))){
            return  "DIFFERENT_ROUTE";
        }
        if(issue.equals(getResources().getString(R.string.transportation_slow))){
            return  "TOO_SLOW";
        }
        if(issue.equals(getResources().getString(R.string.driver_behavior))){
            return  "DRIVER";
        }


        return crowded;
    }

    /**
     * Builds {tripId, rating, legs:[{legIndex, issues:[...], other}]} from legOptions and posts
     * it; only a server response closes the screen.
     */
    private void saveFeedBackEndTrip() {
        JSONObject feedbackEndTripObject = new JSONObject();
        JSONArray feedbackLegs = new JSONArray();

        try {

            // Re-stores the last processed DTO under legIndex; when legIndex is -1 this writes key
            // -1, which the loop below skips.
            legOptions.put(legIndex,feedbackEndTrip_dto);

            // legOptions is a HashMap, so the legs are not guaranteed to be sent in route order.
            for (Map.Entry<Integer, FeedbackEndTrip_DTO> entry : legOptions.entrySet()) {


                JSONObject leg =new JSONObject();

                FeedbackEndTrip_DTO option = entry.getValue();

                // Entries without a resolved leg are skipped
                if(entry.getKey() != -1){

                    // The value written is the DTO's own leg index, which equals the map key
                    // because each branch stores the DTO under the index it was built with.
                    leg.put("legIndex", option.getLegIndex());
                    JSONArray issues = new JSONArray();
                    for (String string : option.getIssues()) {
                        issues.put(string);
                    }

                    leg.put("issues", issues);
                    leg.put("other", option.getOther());

                    feedbackLegs.put(leg);
                }


            }


            feedbackEndTripObject.put("tripId", route.getUserTripId());
            // The rating is the feedbackIcon extra, which is 0 when the launching intent did not
            // supply it.
            feedbackEndTripObject.put("rating", feedbackIcon);
            feedbackEndTripObject.put("legs", feedbackLegs);


            String belnolor = WSConstants.getInstance().getBelnolorUrl(this) + "/trips/feedback";
            // A fresh call id is used for each submission attempt.
            lastApplyPromoCall = "call_" + System.currentTimeMillis();

            // Success returns feedback true with hasArrived; the list and error callbacks do
            // nothing, so after a failed post the user stays here and can submit again.
            RESTListener onFeedBackEndTrip = new RESTListener() {
                @Override
                public void onResponse(WSResponse response) {
                    Log.d(TAG, "FeedBackendTrip: Response RECEIVED");
                    try {
                        Log.d("REPOSTA DO SERVIDOR FEEDBACK",response.getResponseString());
                        Intent intent = new Intent();
                        intent.putExtra("feedback", true);
                        intent.putExtra("hasArrived",hasArrived);
                        setResult(RESULT_OK, intent);
                        finish();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onListResponse(WSListResponse response) {

                }

                @Override
                public void onError(String errorMessage, VolleyError error, String callId, Exception e) {

                }
            };

            // The target URL is the configured base URL with "/trips/feedback" appended.
            CommunicationUtils.makePostCallFeedBackEndTrip(this, onFeedBackEndTrip, feedbackEndTripObject, belnolor, 5000, 1, lastApplyPromoCall);

        } catch (JSONException e) {
        }
    }
}
