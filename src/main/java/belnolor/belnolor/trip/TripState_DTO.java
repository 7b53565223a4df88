/*
 * Holds a user's live progress along a route and moves it to and from a JSONObject. The progress
 * includes the current leg, step and last passed stop, distances to the next step, on-board and
 * left-station flags, motion counters, and which warnings have already been given. The no-argument
 * constructor sets the starting values; the JSON constructor runs it first and then overwrites
 * whatever keys it can read, and encode writes the matching keys back out. duplicate builds a new
 * state that shares most object fields with the source, and cleanTransitStepData resets only the
 * per-step detection values.
 */
package belnolor.belnolor.trip;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.routes.dto.UsingTransitDetails;
import belnolor.belnolor.utils.Utils;

public class TripState_DTO {
    private Date lastJumpCheck;

    private boolean leftStation;

    // the last stop's index in the route, or origin (0) if no stop has been passed
    private int lastStop;

    public LeftStationTimestamp_DTO getLeftStationTimestamp() {
        return leftStationTimestamp;
    }

    public void setLeftStationTimestamp(LeftStationTimestamp_DTO leftStationTimestamp) {
        this.leftStationTimestamp = leftStationTimestamp;
    }

    private LeftStationTimestamp_DTO leftStationTimestamp;

    public boolean isOnBoard() {
        return onBoard;
    }

    public void setOnBoard(boolean onBoard) {
        this.onBoard = onBoard;
    }

    // user is on board
    private boolean onBoard;

    /**
     * JSON key names shared by the JSON constructor and encode; changing a value means states
     * encoded earlier no longer decode into that field.
     */
    private static String KEY_LEFT_STATION = "leftStation";
    private static String KEY_LAST_STOP = "lastStop";
    private static String KEY_STEP = "step";
    private static String KEY_LEG = "leg";
    private static String KEY_DISTANCE_TO_STEP = "distanceToStep";
    private static String KEY_PREV_DIST_TO_STEP = "prevDistToStep";
    private static String KEY_CURRENT_INSTRUCTION = "currentInstruction";
    private static String KEY_TRIP_STARTED = "tripStarted";
    private static final String KEY_CURRENT_LEG_STARTED = "currentLegStarted";
    private static String KEY_ON_BOARD = "onBoard";
    private static String KEY_USING_TRANSIT_DETAILS = "usingTransitDetails";
    private static String KEY_USING_TRANSIT_DETAILS_CASE = "usingTransitDetailsCase";
    private static String KEY_LEFT_STATION_TIMESTAMP = "leftStationTimestamp";
    private static String KEY_LEFT_STATION_TIMESTAMP_INDEX = "leftStationTimestampIndex";
    private static String KEY_SHOULD_WARN_GET_OFF_AT = "shouldWarnGetOffAt";
    private static String KEY_GATES_CLEARED_FOR_LEG_COUNT = "gatesClearedForLegCount";
    private static String KEY_GATES_CLEARED_FOR_LEG_INDEX = "gatesClearedForLegIndex";

    // current step in route, 0 is origin
    private int step; 

    // index of leg we're walking in route
    private int leg;

    // distance in metres to the next step in our route.
    private double distanceToStep;
    /**
     * Not written by encode: remainingDistanceInLeg, prevDistanceToLastStop, getOffNextAlertSet,
     * previousSpeed and the three counters below start again at 0 or false after an encode/decode
     * round trip, as do lastJumpCheck, the warned flags and the illegal-position fields.
     */
    private double remainingDistanceInLeg;
    private double prevDistToStep;
    private double prevDistanceToLastStop;
    private boolean getOffNextAlertSet;
    private double previousSpeed;
    private int distanceIncreasingCount;
    private int distanceDecreasingCount;
    private int decreasingSpeedCount;
    /**
     * Null means no transit details are attached; they are persisted through toDictionary under
     * the case key and read back with UsingTransitDetails.from.
     */
    private UsingTransitDetails usingTransitDetails = null;

    private String lastWarnedApproachingStation;

    /**
     * Both constructors leave this non-null, which encode relies on when it checks the size; an
     * empty list is simply not written.
     */
    private List<String> shouldWarnGetOffAt;

    private InstructionNotification currentInstruction;

    /**
     * Stored in JSON as epoch milliseconds; a null date is left out of the output and stays null
     * when decoded.
     */
    private Date tripStarted;
    private Date currentLegStarted;

    // time when the user was first found to be inside a geofence.
    private long firstTimestampInsideStationArea;

    public long getFirstTimestampInsideStationArea() {
        return firstTimestampInsideStationArea;
    }

    public void setFirstTimestampInsideStationArea(long firstTimestampInsideStationArea) {
        this.firstTimestampInsideStationArea = firstTimestampInsideStationArea;
    }

    // If user is off board, this variable will have the leg index to where he go off.
    private int userIllegalLeg;

    // The closest location on the leg the user should be following.
    private MyLocation closestLocationOnLegLine;
    private int closestLegCoordinateIndex;

    private boolean warnedApproachingArrivalStation;
    private String warnedApproachingStation
    ;

    private boolean warnedUserNotOnTime;
    private boolean warnedUserIllegal;
    private boolean warnedTransportNotOnTime;

    public UsingTransitDetails getUsingTransitDetails() {
        return usingTransitDetails;
    }

    public void setUsingTransitDetails(UsingTransitDetails usingTransitDetails) {
        this.usingTransitDetails = usingTransitDetails;
    }

    public MyLocation getUserIllegalLocation() {
        return userIllegalLocation;
    }

    public void setUserIllegalLocation(MyLocation userIllegalLocation) {
        this.userIllegalLocation = userIllegalLocation;
    }

    private MyLocation userIllegalLocation;

    /**
     * encode reads this unconditionally, so it must not be set to null; the constructor starts it
     * at count 0, index 0.
     */
    private GatesClearedForLeg_DTO gatesClearedForLeg;

    public GatesClearedForLeg_DTO getGatesClearedForLeg() {
        return gatesClearedForLeg;
    }

    public void setGatesClearedForLeg(GatesClearedForLeg_DTO gatesClearedForLeg) {
        this.gatesClearedForLeg = gatesClearedForLeg;
    }

    /**
     * Starting state: origin leg, step and stop, everything off, counters at zero, an empty warn
     * list and no transit details; tripStarted, currentLegStarted, currentInstruction,
     * lastWarnedApproachingStation and lastJumpCheck stay null.
     */
    public TripState_DTO() {
        this.usingTransitDetails = null;

        this.leftStation = false;
        this.lastStop = 0;
        this.onBoard = false;
        this.leg = 0;
        this.step = 0;
        this.distanceToStep = 0;
        this.remainingDistanceInLeg = 0;
        this.prevDistToStep = 0;
        this.prevDistanceToLastStop = 0;
        this.getOffNextAlertSet = false;
        this.previousSpeed = 0;
        this.distanceIncreasingCount = 0;
        this.distanceDecreasingCount = 0;
        this.decreasingSpeedCount = 0;
        // -1 marks "not yet inside a station area" here and "no illegal leg" below;
        // cleanTransitStepData restores the first of these.
        this.firstTimestampInsideStationArea = -1;
        this.userIllegalLeg = -1;
        this.closestLegCoordinateIndex = 0;
        this.warnedApproachingArrivalStation = false;
        this.warnedApproachingStation = "";
        this.warnedUserNotOnTime = false;
        this.warnedUserIllegal = false;
        this.warnedTransportNotOnTime = false;
        this.shouldWarnGetOffAt = new ArrayList<String>();
        this.userIllegalLeg = -1;

        this.gatesClearedForLeg = new GatesClearedForLeg_DTO(0,0);
    }

    /**
     * Starts from the defaults of the no-argument constructor and then overwrites fields in order,
     * so any field not reached keeps its default.
     */
    public TripState_DTO (JSONObject inv)
    {
        this();
        try{
            // A missing list key gives an empty list, which matches encode leaving the key out
            // when the list is empty.
            if(inv.has(KEY_SHOULD_WARN_GET_OFF_AT)) {
                this.shouldWarnGetOffAt = Utils.parseJSONArrayToStringList(inv.getJSONArray(KEY_SHOULD_WARN_GET_OFF_AT));
            } else {
                this.shouldWarnGetOffAt = new ArrayList<>();
            }
            if(inv.has(KEY_CURRENT_INSTRUCTION)) {
                this.currentInstruction = new InstructionNotification(inv.getJSONObject(KEY_CURRENT_INSTRUCTION));
            }

            if(inv.has(KEY_TRIP_STARTED)){
                this.tripStarted = new Date(inv.getLong(KEY_TRIP_STARTED));
            }

            // These seven keys are required: org.json's getDouble, getInt and getBoolean throw
            // JSONException when a key is absent. For example, if "leg" is missing, the list,
            // instruction, tripStarted and values read before it are kept. leftStation, onBoard,
            // currentLegStarted, transit details, the timestamp and the gates then keep their
            // defaults.
            this.distanceToStep = inv.getDouble(KEY_DISTANCE_TO_STEP);
            this.prevDistToStep = inv.getDouble(KEY_PREV_DIST_TO_STEP);
            this.lastStop = inv.getInt(KEY_LAST_STOP);
            this.step = inv.getInt(KEY_STEP);
            this.leg = inv.getInt(KEY_LEG);

            this.leftStation = inv.getBoolean(KEY_LEFT_STATION);
            this.onBoard = inv.getBoolean(KEY_ON_BOARD);

            if(inv.has(KEY_CURRENT_LEG_STARTED)) {
                this.currentLegStarted = new Date(inv.getLong(KEY_CURRENT_LEG_STARTED));
            }

            // Reads only the case key that encode fills from toDictionary.
            if(inv.has(KEY_USING_TRANSIT_DETAILS_CASE)) {
                this.usingTransitDetails = UsingTransitDetails.from(inv.getJSONObject(KEY_USING_TRANSIT_DETAILS_CASE));
            }

            if(inv.has(KEY_LEFT_STATION_TIMESTAMP)) {
                // An anonymous Date subclass whose initializer sets the stored milliseconds. Only
                // the timestamp key is checked, so a missing index key throws here and the gates
                // values below are skipped.
                this.leftStationTimestamp = new LeftStationTimestamp_DTO(new Date() {{ setTime(inv.getLong(KEY_LEFT_STATION_TIMESTAMP)); }}, inv.getInt(KEY_LEFT_STATION_TIMESTAMP_INDEX));
            }

            // Both keys must be present; otherwise the (0,0) default stays. The DTO takes the
            // count first and the index second.
            if(inv.has(KEY_GATES_CLEARED_FOR_LEG_INDEX) && inv.has(KEY_GATES_CLEARED_FOR_LEG_COUNT)) {
                this.gatesClearedForLeg = new GatesClearedForLeg_DTO(inv.getInt(KEY_GATES_CLEARED_FOR_LEG_COUNT), inv.getInt(KEY_GATES_CLEARED_FOR_LEG_INDEX));
            }

        }catch(JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Adds this state's keys to the caller's object and leaves its other keys alone; a
     * JSONException part way through leaves the keys written so far.
     */
    public void encode(JSONObject inv) {
        try{
            if(this.currentInstruction != null) {
                JSONObject instructionJson = new JSONObject();
                this.currentInstruction.encode(instructionJson);
                inv.put(KEY_CURRENT_INSTRUCTION, instructionJson);
            }

            // Always written, so the required keys of the JSON constructor are present in anything
            // this method produces.
            inv.put(KEY_DISTANCE_TO_STEP, this.distanceToStep);
            inv.put(KEY_PREV_DIST_TO_STEP, this.prevDistToStep);
            inv.put(KEY_LAST_STOP, this.lastStop);
            inv.put(KEY_STEP, this.step);
            inv.put(KEY_LEG, this.leg);
            inv.put(KEY_LEFT_STATION, this.leftStation);
            inv.put(KEY_ON_BOARD, this.onBoard);

            if(this.tripStarted != null){
                inv.put(KEY_TRIP_STARTED, this.tripStarted.getTime());
            }

            if(this.currentLegStarted != null){
                inv.put(KEY_CURRENT_LEG_STARTED, this.currentLegStarted.getTime());
            }
            // With org.json a null value removes the key. The JSON constructor never reads this
            // key, only the case key written at the end.
            inv.put(KEY_USING_TRANSIT_DETAILS, this.usingTransitDetails);

            if(this.leftStationTimestamp != null) {
                inv.put(KEY_LEFT_STATION_TIMESTAMP, this.leftStationTimestamp.getLeftStationTimestamp().getTime());
                inv.put(KEY_LEFT_STATION_TIMESTAMP_INDEX, this.leftStationTimestamp.getLeftStationTimestampIndex());
            }

            if(this.shouldWarnGetOffAt.size() > 0) {
                inv.put(KEY_SHOULD_WARN_GET_OFF_AT, Utils.parseStringListToJSONArray(this.shouldWarnGetOffAt));
            }

            // Written every time, so a decoded state always carries the gates pair even when it is
            // still 0 and 0.
            inv.put(KEY_GATES_CLEARED_FOR_LEG_COUNT, this.gatesClearedForLeg.getGatesClearedForLegCount());
            inv.put(KEY_GATES_CLEARED_FOR_LEG_INDEX, this.gatesClearedForLeg.getGetGatesClearedForLegIndex());

            if(this.usingTransitDetails != null) {
                inv.put(KEY_USING_TRANSIT_DETAILS_CASE, this.usingTransitDetails.toDictionary());
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Attaches the current leg, last stop and step as Crashlytics custom keys, so a later crash
     * report shows where in the route the user was.
     */
    public void updateCrashlyticsLog() {
        FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
        firebaseCrashlytics.setCustomKey("LiveTripStateLeg", this.leg);
        firebaseCrashlytics.setCustomKey("LiveTripStateLastStop", this.lastStop);
        firebaseCrashlytics.setCustomKey("LiveTripStateStep", this.step);
    }

    /**
     * Scalars are copied. gatesClearedForLeg, leftStationTimestamp, the two dates,
     * closestLocationOnLegLine, usingTransitDetails and the warn list are the same objects as in
     * the source. currentInstruction, lastJumpCheck, getOffNextAlertSet, userIllegalLeg,
     * userIllegalLocation, warnedApproachingStation and the warned flags take the constructor's
     * defaults.
     */
    public TripState_DTO duplicate() {
        TripState_DTO duplicated = new TripState_DTO();

        duplicated.setLastWarnedApproachingStation(this.lastWarnedApproachingStation);
        duplicated.setGatesClearedForLeg(this.gatesClearedForLeg);
        duplicated.setLeftStationTimestamp(this.leftStationTimestamp);
        duplicated.setDecreasingSpeedCount(this.decreasingSpeedCount);
        duplicated.setDistanceDecreasingCount(this.distanceDecreasingCount);
        duplicated.setDistanceIncreasingCount(this.distanceIncreasingCount);
        duplicated.setDistanceToStep(this.distanceToStep);
        duplicated.setLastStop(this.lastStop);
        duplicated.setLeftStation(this.leftStation);
        duplicated.setLeg(this.leg);
        duplicated.setOnBoard(this.onBoard);
        duplicated.setPrevDistanceToLastStop(this.prevDistanceToLastStop);
        duplicated.setPrevDistToStep(this.prevDistToStep);
        duplicated.setPreviousSpeed(this.previousSpeed);
        duplicated.setStep(this.step);
        duplicated.setFirstTimestampInsideStationArea(this.firstTimestampInsideStationArea);
        duplicated.setTripStarted(this.tripStarted);
        duplicated.setCurrentLegStarted(this.currentLegStarted);
        duplicated.setRemainingDistanceInLeg(this.remainingDistanceInLeg);
        duplicated.setClosestLocationOnLegLine(this.closestLocationOnLegLine);
        duplicated.setClosestLegCoordinateIndex(this.closestLegCoordinateIndex);
        duplicated.setUsingTransitDetails(this.usingTransitDetails);
        // The list itself is shared, so adding to it through either state changes both.
        duplicated.setShouldWarnGetOffAt(this.shouldWarnGetOffAt);
        duplicated.setLastWarnedApproachingStation(this.lastWarnedApproachingStation);

        return duplicated;
    }

    /**
     * Resets the geofence-entry time to the -1 sentinel and zeroes the speed and distance trend
     * values; leg, step, lastStop and all flags are left as they are.
     */
    public void cleanTransitStepData(){
        this.firstTimestampInsideStationArea = -1;
        this.decreasingSpeedCount = 0;
        this.distanceDecreasingCount = 0;
        this.distanceIncreasingCount = 0;
        this.previousSpeed = 0;
    }

    public boolean isLeftStation() {
        return leftStation;
    }

    public void setLeftStation(boolean leftStation)
    {
        this.leftStation = leftStation;
    }

    public int getLastStop()
    {
        return this.lastStop;
    }

    public void setLastStop(int lastStop)
    {
        this.lastStop = lastStop;
    }

    public int getLeg()
    {
        return leg;
    }

    public void setLeg(int leg)
    {
        this.leg = leg;
    }

    public int getStep() { return step; }

    public void setStep(int step) { this.step = step; }

    public double getDistanceToStep() { return distanceToStep; }

    public void setDistanceToStep(double distanceToStop)
    {
        this.distanceToStep = distanceToStop;
    }

    public double getPrevDistToStep()
    {
        return prevDistToStep;
    }

    public void setPrevDistToStep(double prevDistToStep) { this.prevDistToStep = prevDistToStep; }

    public double getPrevDistanceToLastStop() { return this.prevDistanceToLastStop; }
    public void setPrevDistanceToLastStop(double prevDistToLastStop) { this.prevDistanceToLastStop = prevDistToLastStop; }

    public double getPreviousSpeed() {
        return previousSpeed;
    }

    public void setPreviousSpeed(double previousSpeed) {
        this.previousSpeed = previousSpeed;
    }

    public int getDistanceIncreasingCount() {
        return distanceIncreasingCount;
    }

    public void setDistanceIncreasingCount(int distanceIncreasingCount) {
        this.distanceIncreasingCount = distanceIncreasingCount;
    }

    public int getDistanceDecreasingCount() {
        return distanceDecreasingCount;
    }

    public void setDistanceDecreasingCount(int distanceDecreasingCount) {
        this.distanceDecreasingCount = distanceDecreasingCount;
    }

    public int getDecreasingSpeedCount() {
        return decreasingSpeedCount;
    }

    public void setDecreasingSpeedCount(int decreasingSpeedCount) {
        this.decreasingSpeedCount = decreasingSpeedCount;
    }

    public Date getTripStarted() {
        return tripStarted;
    }

    public void setTripStarted(Date tripStarted) {
        this.tripStarted = tripStarted;
    }

    public InstructionNotification getCurrentInstruction() { return currentInstruction; }

    public void setCurrentInstruction(InstructionNotification currentInstruction) { this.currentInstruction = currentInstruction; }

    public Date getCurrentLegStarted() {
        return currentLegStarted;
    }

    public void setCurrentLegStarted(Date currentLegStarted) {
        this.currentLegStarted = currentLegStarted;
    }

    public double getRemainingDistanceInLeg() {
        return remainingDistanceInLeg;
    }

    public void setRemainingDistanceInLeg(double remainingDistanceInLeg) {
        this.remainingDistanceInLeg = remainingDistanceInLeg;
    }

    public boolean isGetOffNextAlertSet() {
        return getOffNextAlertSet;
    }

    public void setGetOffNextAlertSet(boolean getOffNextAlertSet) {
        this.getOffNextAlertSet = getOffNextAlertSet;
    }

    public Date getLastJumpCheck() {
        return lastJumpCheck;
    }

    public void setLastJumpCheck(Date lastJumpCheck) {
        this.lastJumpCheck = lastJumpCheck;
    }

    public int getUserIllegalLeg() {
        return userIllegalLeg;
    }

    public void setUserIllegalLeg(int userIllegalLeg) {
        this.userIllegalLeg = userIllegalLeg;
    }

    public MyLocation getClosestLocationOnLegLine() {
        return closestLocationOnLegLine;
    }

    public void setClosestLocationOnLegLine(MyLocation closestLocationOnLegLine) {
        this.closestLocationOnLegLine = closestLocationOnLegLine;
    }

    public int getClosestLegCoordinateIndex() {
        return closestLegCoordinateIndex;
    }

    public void setClosestLegCoordinateIndex(int closestLegCoordinateIndex) {
        this.closestLegCoordinateIndex = closestLegCoordinateIndex;
    }

    public boolean isWarnedApproachingArrivalStation() {
        return warnedApproachingArrivalStation;
    }

    public void setWarnedApproachingArrivalStation(boolean warnedApproachingArrivalStation) {
        this.warnedApproachingArrivalStation = warnedApproachingArrivalStation;
    }

    public boolean isWarnedUserNotOnTime() {
        return warnedUserNotOnTime;
    }

    public void setWarnedUserNotOnTime(boolean warnedUserNotOnTime) {
        this.warnedUserNotOnTime = warnedUserNotOnTime;
    }

    public boolean isWarnedUserIllegal() {
        return warnedUserIllegal;
    }

    public void setWarnedUserIllegal(boolean warnedUserIllegal) {
        this.warnedUserIllegal = warnedUserIllegal;
    }

    public boolean isWarnedTransportNotOnTime() {
        return warnedTransportNotOnTime;
    }

    public void setWarnedTransportNotOnTime(boolean warnedTransportNotOnTime) {
        this.warnedTransportNotOnTime = warnedTransportNotOnTime;
    }


    public String getLastWarnedApproachingStation() {
        return lastWarnedApproachingStation;
    }

    public void setLastWarnedApproachingStation(String lastWarnedApproachingStation) {
        this.lastWarnedApproachingStation = lastWarnedApproachingStation;
    }

    public List<String> getShouldWarnGetOffAt() {
        return shouldWarnGetOffAt;
    }

    public void setShouldWarnGetOffAt(List<String> shouldWarnGetOffAt) {
        this.shouldWarnGetOffAt = shouldWarnGetOffAt;
    }


    public String getWarnedApproachingStation() {
        return warnedApproachingStation
                ;
    }

    public void setWarnedApproachingStation(String warnedApproachingStation
    ) {
        this.warnedApproachingStation
                = warnedApproachingStation
        ;
    }
}
