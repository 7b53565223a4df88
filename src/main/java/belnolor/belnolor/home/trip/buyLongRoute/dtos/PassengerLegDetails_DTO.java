/*
 * Holds the per-passenger data for a multi-leg purchase: the passenger's index and name, the trip
 * details per leg, the luggage options per leg and a list of PassengerLegDetailsForActivity_DTO.
 * Only the nested class can be serialized. Its getJSONObject and decode mirror each other over the
 * keys passengerIndex, scheduleId, fareOptionId and legsIndexList. The outer class has no JSON
 * methods. Its constructor leaves passengerName and the activity list null until their setters are
 * called.
 */
package belnolor.belnolor.home.trip.buyLongRoute.dtos;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.routes.dto.Extra_DTO;

public class PassengerLegDetails_DTO {
    private int passengerIndex;
    private List<TripDetailsLeg_DTO> tripDetailsList;
    private List<PassengerLegDetailsForActivity_DTO> passengerLegDetailsForActivityList;
    private String passengerName;
    /**
     * Nested list: the outer list is indexed per leg, and each inner list holds the luggage items
     * for that leg. Nothing here ties its size to tripDetailsList.
     */
    private List<List<Extra_DTO.Item>> legsLuggageOptionsList;


    /**
     * Stores the lists by reference without copying them. passengerName and
     * passengerLegDetailsForActivityList stay null.
     */
    public PassengerLegDetails_DTO(int passengerIndex,
                                   List<TripDetailsLeg_DTO> tripDetailsList,
                                   List<List<Extra_DTO.Item>> legsLuggageOptionsList)
    {
        this.passengerIndex = passengerIndex;
        this.tripDetailsList = tripDetailsList;
        this.legsLuggageOptionsList = legsLuggageOptionsList;
    }

    public int getPassengerIndex() {
        return passengerIndex;
    }

    public void setPassengerIndex(int passengerIndex) {
        this.passengerIndex = passengerIndex;
    }

    public List<TripDetailsLeg_DTO> getTripDetailsList() {
        return tripDetailsList;
    }

    public void setTripDetailsList(List<TripDetailsLeg_DTO> tripDetailsList) {
        this.tripDetailsList = tripDetailsList;
    }

    public List<PassengerLegDetailsForActivity_DTO> getPassengerLegDetailsForActivityList() {
        return passengerLegDetailsForActivityList;
    }

    public void setPassengerLegDetailsForActivityList(List<PassengerLegDetailsForActivity_DTO> passengerLegDetailsForActivityList) {
        this.passengerLegDetailsForActivityList = passengerLegDetailsForActivityList;
    }

    public String getPassengerName() {
        return passengerName;
    }

    public void setPassengerName(String passengerName) {
        this.passengerName = passengerName;
    }

    public List<List<Extra_DTO.Item>> getLegsLuggageOptionsList() {
        return legsLuggageOptionsList;
    }

    public void setLegsLuggageOptionsList(List<List<Extra_DTO.Item>> legsLuggageOptionsList) {
        this.legsLuggageOptionsList = legsLuggageOptionsList;
    }

    /**
     * Records which leg indices of a schedule a passenger bought with which fare option id, in a
     * form that survives a JSON round trip.
     */
    public static class PassengerLegDetailsForActivity_DTO {
        private int passengerIndex;
        private String scheduleId;
        private ArrayList<Integer> legsIndexList;
        private int fareOptionId;

        /**
         * Leaves legsIndexList null. Call decode or setLegsIndexList before getJSONObject, because
         * its loop iterates that list.
         */
        public PassengerLegDetailsForActivity_DTO(){

        }

        public PassengerLegDetailsForActivity_DTO(int passengerIndex,
                                                  String scheduleId,
                                                  ArrayList<Integer> legsIndexList,
                                                  int fareOptionId)
        {
            this.passengerIndex = passengerIndex;
            this.scheduleId = scheduleId;
            this.legsIndexList = legsIndexList;
            this.fareOptionId = fareOptionId;
        }

        public int getPassengerIndex() {
            return passengerIndex;
        }

        public void setPassengerIndex(int passengerIndex) {
            this.passengerIndex = passengerIndex;
        }

        public String getScheduleId() {
            return scheduleId;
        }

        public void setScheduleId(String scheduleId) {
            this.scheduleId = scheduleId;
        }

        public ArrayList<Integer> getLegsIndexList() {
            return legsIndexList;
        }

        public void setLegsIndexList(ArrayList<Integer> legsIndexList) {
            this.legsIndexList = legsIndexList;
        }

        public int getFareOptionId() {
            return fareOptionId;
        }

        public void setFareOptionId(int fareOptionId) {
            this.fareOptionId = fareOptionId;
        }

        public JSONObject getJSONObject(){
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("passengerIndex", passengerIndex);
                // A null scheduleId is left out of the JSON rather than written, and decode
                // matches this by checking has("scheduleId").
                if(scheduleId != null) {
                    jsonObject.put("scheduleId", scheduleId);
                }
                jsonObject.put("fareOptionId", fareOptionId);
                // Indices are written in list order. For example, the list [0, 2] becomes
                // "legsIndexList":[0,2].
                JSONArray jsonArray = new JSONArray();
                for(Integer legIndex : legsIndexList){
                    jsonArray.put(legIndex);
                }
                jsonObject.put("legsIndexList", jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        public void decode(JSONObject jsonObject){
            try {
                this.passengerIndex = jsonObject.getInt("passengerIndex");
                // When the key is absent, scheduleId keeps its current value, which is null on an
                // instance made with the no-arg constructor.
                if(jsonObject.has("scheduleId")) {
                    this.scheduleId = jsonObject.getString("scheduleId");
                }
                this.fareOptionId = jsonObject.getInt("fareOptionId");
                // A fresh list replaces the old one before reading, so repeated decodes never
                // append to earlier indices. If the array key is missing, the list is left empty
                // rather than null.
                this.legsIndexList = new ArrayList<>();
                JSONArray jsonArray = jsonObject.getJSONArray("legsIndexList");
                for(int i = 0; i < jsonArray.length(); i++){
                    this.legsIndexList.add(jsonArray.getInt(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
