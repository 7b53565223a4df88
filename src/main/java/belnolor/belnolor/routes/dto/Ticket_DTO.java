/*
 * Models a bought transit ticket (fare, agencies, vehicle types, route end stops, purchase date,
 * validations) and moves it between three forms: the app's own JSON through decode and encode, the
 * platform's JSON through fromBelnolorPlatform, and an Android Parcel through writeToParcel and
 * the Parcel constructor. Nested rule classes describe expiry, region and rider-age conditions;
 * each has its own encode and decode and reports a short label through ruleShortDescription. The
 * rule classes are inner classes, so each instance is created through an existing Ticket_DTO. The
 * Parcel write and read orders must match field for field.
 */
package belnolor.belnolor.routes.dto;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.R;

/**
 * Overrides describeContents and writeToParcel and exposes CREATOR, so tickets can be passed in
 * Intents and Bundles as well as stored as JSON.
 */
public class Ticket_DTO extends Belnolor_DTO {

	private String identifier;
	private String name;
	private Fare_DTO fare;
	private List<RouteVehicle_DTO.VehicleType> vehicles;
	private List<Agency_DTO> agencies;
	private RouteDate_DTO bought;
	private RouteStop_DTO from;
	private RouteStop_DTO to;
	/**
	 * -1 means no scheduled trip; encode leaves the key out in that case and decode keeps -1 when
	 * the key is absent.
	 */
	private int scheduledTrip = -1;
	/**
	 * May stay null; the Parcel form stores null as -1 and encode leaves the key out.
	 */
	private InspectionType inspectionType;
	private boolean isMobiCascais;

	/**
	 * Both validation lists start empty rather than null, so callers can append without a null
	 * check on a freshly built ticket.
	 */
	private List<RouteDate_DTO> validations = new ArrayList<>();
	private List<RouteStop_DTO> validationStops = new ArrayList<>();

	/**
	 * Stored by constant name in JSON but by ordinal in the Parcel, so reordering these constants
	 * changes how already-parcelled tickets are read back.
	 */
	public enum InspectionType {
		SCAN,
		SHOW
	}

	/**
	 * Base for the three rule kinds; its empty label is the fallback for any subclass that does
	 * not override ruleShortDescription. Being non-static, it needs an enclosing ticket, e.g.
	 * ticket.new TicketRiderRule().
	 */
	public class Rule {

		public String ruleShortDescription() {
			return "";
		}
	}



	public class TicketExpiryRule extends Rule {

		/**
		 * contractValidFor uses -1 for unset, while expiryAfterValidated has no initializer and so
		 * starts at 0.
		 */
		private int contractValidFor = -1, expiryAfterValidated;
		private boolean contractExpiresAtEndOfMonth;
		/**
		 * -1 marks an unset count; encode omits the key while it holds -1.
		 */
		private int maxValidations = -1;
		private String expiryDescription;

		/**
		 * Leaves contractExpiresAtEndOfMonth false and maxValidations at -1.
		 */
		public TicketExpiryRule(int contractValidFor, int expiryAfterValidated, String expiryDescription) {

			this.contractValidFor = contractValidFor;
			this.expiryAfterValidated = expiryAfterValidated;
			this.expiryDescription = expiryDescription;

		}

		/**
		 * Leaves contractValidFor at -1, so the monthly branch in ruleShortDescription is the one
		 * that decides the label.
		 */
		public TicketExpiryRule(boolean contractExpiresAtEndOfMonth, int expiryAfterValidated, String expiryDescription) {

			this.contractExpiresAtEndOfMonth = contractExpiresAtEndOfMonth;
			this.expiryAfterValidated = expiryAfterValidated;
			this.expiryDescription = expiryDescription;

		}

		/**
		 * Every key is optional and a missing key keeps the current value. A wrongly typed value
		 * throws at that key, so fields read before it keep their new values and later ones are
		 * left as they were.
		 */
		public void decode(JSONObject jsonObject) {
			try {
				if (jsonObject.has("contractExpiresAtEndOfMonth")) {
					contractExpiresAtEndOfMonth = jsonObject.getBoolean("contractExpiresAtEndOfMonth");
				}

				if (jsonObject.has("contractValidFor")) {
					contractValidFor = jsonObject.getInt("contractValidFor");
				}

				if (jsonObject.has("maxValidations")) {
					maxValidations = jsonObject.getInt("maxValidations");
				}

				if (jsonObject.has("expiryDescription")) {
					expiryDescription = jsonObject.getString("expiryDescription");
				}

				if (jsonObject.has("expiryAfterValidated")) {
					expiryAfterValidated = jsonObject.getInt("expiryAfterValidated");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Writes only the fields that differ from their unset markers (null or -1); the month-end
		 * flag is always written, even when false.
		 */
		public void encode(JSONObject jsonObject) {

			try {

				if (expiryDescription != null)
					jsonObject.put("expiryDescription", expiryDescription);

				if (maxValidations != -1)
					jsonObject.put("maxValidations", maxValidations);

				if (expiryAfterValidated != -1)
					jsonObject.put("expiryAfterValidated", expiryAfterValidated);

				if (contractValidFor != -1)
					jsonObject.put("contractValidFor", contractValidFor);

				jsonObject.put("contractExpiresAtEndOfMonth", contractExpiresAtEndOfMonth);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Checked in a fixed priority: explicit description, then month-end flag, then day count,
		 * then the single-use default. For example, with no description, the flag false and
		 * contractValidFor 30, the result is "30 days pass".
		 */
		@Override
		public String ruleShortDescription() {

			if (expiryDescription != null)
				return expiryDescription;

			if (contractExpiresAtEndOfMonth)
				return "Monthly pass";

			if (contractValidFor != -1) {
				return contractValidFor + " days pass";
			}
			return "Single use";
		}

		public int getContractValidFor() {
			return contractValidFor;
		}

		public void setContractValidFor(int contractValidFor) {
			this.contractValidFor = contractValidFor;
		}

		public int getExpiryAfterValidated() {
			return expiryAfterValidated;
		}

		public void setExpiryAfterValidated(int expiryAfterValidated) {
			this.expiryAfterValidated = expiryAfterValidated;
		}

		public boolean isContractExpiresAtEndOfMonth() {
			return contractExpiresAtEndOfMonth;
		}

		public void setContractExpiresAtEndOfMonth(boolean contractExpiresAtEndOfMonth) {
			this.contractExpiresAtEndOfMonth = contractExpiresAtEndOfMonth;
		}

		public int getMaxValidations() {
			return maxValidations;
		}

		public void setMaxValidations(int maxValidations) {
			this.maxValidations = maxValidations;
		}

		public String getExpiryDescription() {
			return expiryDescription;
		}

		public void setExpiryDescription(String expiryDescription) {
			this.expiryDescription = expiryDescription;
		}
	}

	/**
	 * Describes where a ticket is valid, either as a from/to stop pair, as a list of zone names
	 * per agency, or as one zone code per agency.
	 */
	public class TicketRegionRule extends Rule {

		private RouteStop_DTO from;
		private RouteStop_DTO to;
		/**
		 * zones maps each agency to several zone names; zoneCode maps each agency to a single
		 * code. The constructor and decode fill one or both.
		 */
		private Map<Agency_DTO, ArrayList<String>> zones;
		private Map<Agency_DTO, String> zoneCode;
		private String regionDescription;

		/**
		 * Builds the label from the two stop names, e.g. "Lisboa - Porto", so both stops must be
		 * non-null.
		 */
		public TicketRegionRule(RouteStop_DTO from, RouteStop_DTO to) {
			super();
			this.from = from;
			this.to = to;

			this.regionDescription = from.getName() + " - " + to.getName();

		}

		/**
		 * The raw Map is stored as zones when setZoneCode is false and as zoneCode when it is
		 * true. The map must hold at least one entry, because iterator().next() throws
		 * NoSuchElementException on an empty map.
		 */
		public TicketRegionRule(Map zoneCode, Context context, boolean setZoneCode) {
			if (!setZoneCode) {
				this.zones = zoneCode;
				// set rule region description in this class
				String s = "";
				// Concatenates the first entry's zones with a leading space each; e.g. zones "1"
				// and "2" give " 1 2". The loop runs even when the result is then replaced by the
				// multi-modal string.
				for (String zone : this.zones.entrySet().iterator().next().getValue())
					s += " " + zone;
				if (this.zones.entrySet().size() > 1)
					this.regionDescription = context.getString(R.string.multi_modal);
				else
					this.regionDescription = s;
			} else {
				this.zoneCode = zoneCode;
				Map.Entry<Agency_DTO, String> e = this.zoneCode.entrySet().iterator().next();
				// More than one agency makes the label the localized multi_modal string; a single
				// agency shows its own code.
				if (this.zoneCode.entrySet().size() > 1)
					this.regionDescription = context.getString(R.string.multi_modal);
				else
					this.regionDescription = e.getValue();
			}


		}

		/**
		 * Used before decode fills the fields from JSON.
		 */
		public TicketRegionRule() {
		}

		/**
		 * Each array element is one agency object that also carries its zone data ("zones" array
		 * or "zone" string), and the agency itself is decoded from that same object. The label is
		 * rebuilt with the same rules as the constructor; if both keys are present the zoneCode
		 * label wins because it is computed last. decode never sets the "A - B" label, so a rule
		 * holding only from and to has a null description afterwards.
		 */
		public void decode(JSONObject jsonObject, Context context) {

			try {

				if (jsonObject.has("from")) {
					from = new RouteStop_DTO();
					from.decode(jsonObject.getJSONObject("from"));
				}

				if (jsonObject.has("to")) {
					to = new RouteStop_DTO();
					to.decode(jsonObject.getJSONObject("to"));
				}

				if (jsonObject.has("zones")) {
					this.zones = new HashMap<>();

					JSONArray agencyJsonArray = jsonObject.getJSONArray("zones");

					// Both arrays must be non-empty, since the label step calls iterator().next()
					// on the filled map and NoSuchElementException is not caught by the
					// JSONException handler.
					for (int i = 0; i < agencyJsonArray.length(); i++) {
						Agency_DTO agency = new Agency_DTO();
						agency.decode(agencyJsonArray.getJSONObject(i));

						JSONArray zonesJsonArray = agencyJsonArray.getJSONObject(i).getJSONArray("zones");

						ArrayList<String> zonesList = new ArrayList<>();
						for (int k = 0; k < zonesJsonArray.length(); k++)
							zonesList.add(zonesJsonArray.getString(k));

						zones.put(agency, zonesList);
					}

					// set rule region description in this class
					String s = "";
					for (String zone : this.zones.entrySet().iterator().next().getValue())
						s += " " + zone;
					if (this.zones.entrySet().size() > 1)
						this.regionDescription = context.getString(R.string.multi_modal);
					else
						this.regionDescription = s;

				}
				if (jsonObject.has("zoneCode")) {
					this.zoneCode = new HashMap<>();

					JSONArray agencyJsonArray = jsonObject.getJSONArray("zoneCode");

					for (int i = 0; i < agencyJsonArray.length(); i++) {
						Agency_DTO agency = new Agency_DTO();
						agency.decode(agencyJsonArray.getJSONObject(i));

						String zoneCode = agencyJsonArray.getJSONObject(i).getString("zone");

						this.zoneCode.put(agency, zoneCode);
					}

					Map.Entry<Agency_DTO, String> e = this.zoneCode.entrySet().iterator().next();
					if (this.zoneCode.entrySet().size() > 1)
						this.regionDescription = context.getString(R.string.multi_modal);
					else
						this.regionDescription = e.getValue();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Produces the same shape decode reads: each agency's JSON with its "zones" array or
		 * "zone" string added. regionDescription is not written; decode derives it again from the
		 * zone data.
		 */
		public void encode(JSONObject jsonObject) {
			try {

				if (from != null)
					jsonObject.put("from", from.getJSONObject());

				if (to != null)
					jsonObject.put("to", to.getJSONObject());

				if (zones != null) {
					JSONArray agencyJsonArray = new JSONArray();

					for (Map.Entry<Agency_DTO, ArrayList<String>> e : zones.entrySet()) {
						JSONObject agencyJson = e.getKey().getJSONObject();
						// This local list hides the zones field inside the loop.
						ArrayList<String> zones = e.getValue();
						JSONArray zonesArray = new JSONArray();
						for (String zone : zones)
							zonesArray.put(zone);
						agencyJson.put("zones", zonesArray);
						agencyJsonArray.put(agencyJson);
					}

					jsonObject.put("zones", agencyJsonArray);
				}

				if (zoneCode != null) {
					JSONArray agencyJsonArray = new JSONArray();

					for (Map.Entry<Agency_DTO, String> e : zoneCode.entrySet()) {
						JSONObject agencyJson = e.getKey().getJSONObject();
						agencyJson.put("zone", e.getValue());
						agencyJsonArray.put(agencyJson);
					}

					jsonObject.put("zoneCode", agencyJsonArray);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Returns a fresh object filled by encode; JSON errors are only logged, so a partly filled
		 * object can come back.
		 */
		public JSONObject getJSONObject()
		{
			JSONObject jsonObject = new JSONObject();
			encode(jsonObject);
			return jsonObject;
		}

		@Override
		public String ruleShortDescription() {

			return regionDescription;

		}

		public RouteStop_DTO getFrom() {
			return from;
		}

		public void setFrom(RouteStop_DTO from) {
			this.from = from;
		}

		public RouteStop_DTO getTo() {
			return to;
		}

		public void setTo(RouteStop_DTO to) {
			this.to = to;
		}

		public Map<Agency_DTO, ArrayList<String>> getZones() {
			return zones;
		}

		public void setZones(Map<Agency_DTO, ArrayList<String>> zones) {
			this.zones = zones;
		}

		public Map<Agency_DTO, String> getZoneCode() {
			return zoneCode;
		}

		public void setZoneCode(Map<Agency_DTO, String> zoneCode) {
			this.zoneCode = zoneCode;
		}

		public String getRegionDescription() {
			return regionDescription;
		}

		public void setRegionDescription(String regionDescription) {
			this.regionDescription = regionDescription;
		}
	}

	/**
	 * Age bounds use -1 for unset.
	 */
	public class TicketRiderRule extends Rule {
		private int ageLowerThan = -1;
		private int ageBiggerThan = -1;
		private String ageRuleDescription;

		public TicketRiderRule() {

		}

		/**
		 * All three keys are read unconditionally and in order, so a missing "lowerThan" leaves
		 * all three fields unchanged, while a missing "ageRuleDescription" still updates both
		 * bounds.
		 */
		public void decode(JSONObject jsonObject) {

			try {
				this.ageLowerThan = jsonObject.getInt("lowerThan");
				this.ageBiggerThan = jsonObject.getInt("biggerThan");
				this.ageRuleDescription = jsonObject.getString("ageRuleDescription");
			} catch (JSONException e) {
				e.printStackTrace();
			}


		}

		/**
		 * Bounds are written even when -1. A null description goes to JSONObject.put as null,
		 * which removes the key, and a later decode then keeps the bounds but leaves the
		 * description as it was.
		 */
		public void encode(JSONObject jsonObject) {
			try {

				jsonObject.put("lowerThan", this.ageLowerThan);

				jsonObject.put("biggerThan", this.ageBiggerThan);

				jsonObject.put("ageRuleDescription", this.ageRuleDescription);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * An explicit description wins; otherwise the upper age bound is preferred. For example,
		 * ageLowerThan 12 gives "< (12)", and with ageLowerThan -1 and ageBiggerThan 65 it gives
		 * "> (65)".
		 */
		@Override
		public String ruleShortDescription() {

			if (ageRuleDescription != null)
				return ageRuleDescription;

			if (ageLowerThan != -1)
				return "< (" + ageLowerThan + ")";
			else
				return "> (" + ageBiggerThan + ")";
		}


		public int getAgeLowerThan() {
			return ageLowerThan;
		}

		public void setAgeLowerThan(int ageLowerThan) {
			this.ageLowerThan = ageLowerThan;
		}

		public int getAgeBiggerThan() {
			return ageBiggerThan;
		}

		public void setAgeBiggerThan(int ageBiggerThan) {
			this.ageBiggerThan = ageBiggerThan;
		}

		public String getAgeRuleDescription() {
			return ageRuleDescription;
		}

		public void setAgeRuleDescription(String ageRuleDescription) {
			this.ageRuleDescription = ageRuleDescription;
		}
	}

	/**
	 * Empty ticket for decode or fromBelnolorPlatform to fill; the lists that decode does not find
	 * stay null, except the two validation lists.
	 */
	public Ticket_DTO() {
	}

	/**
	 * The raw Lists are stored without a copy or element check, so the caller's list instances
	 * become the ticket's state; scheduledTrip stays -1 and the validation lists stay empty.
	 */
	public Ticket_DTO(String identifier, String name, RouteDate_DTO bought, RouteStop_DTO from, RouteStop_DTO to, Fare_DTO fare, List agencies, List vehicles, InspectionType inspectionType, boolean isMobiCascais) {

		this.identifier = identifier;
		this.bought = bought;
		this.name = name;

		this.fare = fare;
		this.agencies = agencies;
		this.vehicles = vehicles;
		this.from = from;
		this.to = to;

		this.inspectionType = inspectionType;
		this.isMobiCascais = isMobiCascais;
	}


	/**
	 * Reads the app's own JSON format; fromBelnolorPlatform reads the same keys with the nested
	 * platform parsers. Lists are replaced only when their key is present, so validations and
	 * validationStops otherwise keep their initial empty lists.
	 */
	public void decode(JSONObject jsonObject) {

		// A single JSONException ends the whole read, leaving the fields reached so far replaced
		// and the rest untouched.
		try {

			// Only a string value is taken; a numeric or null identifier leaves the field as it
			// was.
			if (jsonObject.has("identifier") && jsonObject.get("identifier") instanceof String) {
				identifier = jsonObject.getString("identifier");
			}

			if (jsonObject.has("agencies")) {
				JSONArray agenciesJsonArray = jsonObject.getJSONArray("agencies");
				this.agencies = new ArrayList<>();
				for (int i = 0; i < agenciesJsonArray.length(); i++) {
					Agency_DTO agency = new Agency_DTO();
					agency.decode(agenciesJsonArray.getJSONObject(i));
					this.agencies.add(agency);
				}
			}

			if (jsonObject.has("name")) {
				name = jsonObject.getString("name");
			}

			if (jsonObject.has("fare")) {
				fare = new Fare_DTO();
				fare.decode(jsonObject.getJSONObject("fare"));
			}

			if (jsonObject.has("from")) {
				from = new RouteStop_DTO();
				from.decode(jsonObject.getJSONObject("from"));
			}

			if (jsonObject.has("to")) {
				to = new RouteStop_DTO();
				to.decode(jsonObject.getJSONObject("to"));
			}

			if (jsonObject.has("bought")) {
				// An anonymous RouteDate_DTO subclass whose instance initializer decodes the
				// nested object; a JSONException thrown there passes out of its constructor to
				// this method's catch.
				bought = new RouteDate_DTO() {
					{
						this.decode(jsonObject.getJSONObject("bought"));
					}
				};
			}
			if (jsonObject.has("vehicles")) {
				JSONArray vehiclesJsonArray = jsonObject.getJSONArray("vehicles");
				this.vehicles = new ArrayList<>();
				// Each element must be a string; getString throws for other types, which ends the
				// read.
				for (int i = 0; i < vehiclesJsonArray.length(); i++) {
					// An unknown vehicle type name falls back to TRAIN.
					this.vehicles.add(vehicleTypeOrTrain(vehiclesJsonArray.getString(i)));
				}
			}

			if (jsonObject.has("validations")) {
				JSONArray validationsJsonArray = jsonObject.getJSONArray("validations");
				this.validations = new ArrayList<>();
				for (int i = 0; i < validationsJsonArray.length(); i++) {
					RouteDate_DTO routeDate_DTO = new RouteDate_DTO();
					routeDate_DTO.decode(validationsJsonArray.getJSONObject(i));
					this.validations.add(routeDate_DTO);
				}
			}
			if (jsonObject.has("validationStops")) {
				JSONArray validationStopsJsonArray = jsonObject.getJSONArray("validationStops");
				this.validationStops = new ArrayList<>();
				for (int i = 0; i < validationStopsJsonArray.length(); i++) {
					RouteStop_DTO routeStop_DTO = new RouteStop_DTO();
					routeStop_DTO.decode(validationStopsJsonArray.getJSONObject(i));
					this.validationStops.add(routeStop_DTO);
				}
			}

			if (jsonObject.has("scheduledTrip")) {
				scheduledTrip = jsonObject.getInt("scheduledTrip");
			}

			if (jsonObject.has("inspectionType")) {
				// Unlike vehicle types, an unknown name is not mapped to a default: valueOf throws
				// IllegalArgumentException, which this JSONException handler does not catch.
				inspectionType = InspectionType.valueOf(jsonObject.getString("inspectionType"));
			}
			if (jsonObject.has("isMobiCascais")) {
				isMobiCascais = jsonObject.getBoolean("isMobiCascais");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Mirrors decode key for key but parses nested objects with their fromBelnolorPlatform
	 * methods.
	 */
	public void fromBelnolorPlatform(JSONObject jsonObject) {

		try {

			// Same key rules and error behaviour as decode; only the nested parsers differ.
			if (jsonObject.has("identifier") && jsonObject.get("identifier") instanceof String) {
				identifier = jsonObject.getString("identifier");
			}

			if (jsonObject.has("agencies")) {
				JSONArray agenciesJsonArray = jsonObject.getJSONArray("agencies");
				this.agencies = new ArrayList<>();
				for (int i = 0; i < agenciesJsonArray.length(); i++) {
					Agency_DTO agency = new Agency_DTO();
					agency.fromBelnolorPlatform(agenciesJsonArray.getJSONObject(i));
					this.agencies.add(agency);
				}
			}

			if (jsonObject.has("name")) {
				name = jsonObject.getString("name");
			}

			if (jsonObject.has("fare")) {
				fare = new Fare_DTO();
				fare.fromBelnolorPlatform(jsonObject.getJSONObject("fare"));
			}

			if (jsonObject.has("from")) {
				from = new RouteStop_DTO();
				from.fromBelnolorPlatform(jsonObject.getJSONObject("from"));
			}

			if (jsonObject.has("to")) {
				to = new RouteStop_DTO();
				to.fromBelnolorPlatform(jsonObject.getJSONObject("to"));
			}

			if (jsonObject.has("bought")) {
				// Same anonymous-subclass pattern as in decode, using the platform parser.
				bought = new RouteDate_DTO() {
					{
						this.fromBelnolorPlatform(jsonObject.getJSONObject("bought"));
					}
				};
			}
			if (jsonObject.has("vehicles")) {
				JSONArray vehiclesJsonArray = jsonObject.getJSONArray("vehicles");
				this.vehicles = new ArrayList<>();
				for (int i = 0; i < vehiclesJsonArray.length(); i++) {
					this.vehicles.add(vehicleTypeOrTrain(vehiclesJsonArray.getString(i)));
				}
			}

			if (jsonObject.has("validations")) {
				JSONArray validationsJsonArray = jsonObject.getJSONArray("validations");
				this.validations = new ArrayList<>();
				for (int i = 0; i < validationsJsonArray.length(); i++) {
					RouteDate_DTO routeDate_DTO = new RouteDate_DTO();
					routeDate_DTO.fromBelnolorPlatform(validationsJsonArray.getJSONObject(i));
					this.validations.add(routeDate_DTO);
				}
			}
			if (jsonObject.has("validationStops")) {
				JSONArray validationStopsJsonArray = jsonObject.getJSONArray("validationStops");
				this.validationStops = new ArrayList<>();
				for (int i = 0; i < validationStopsJsonArray.length(); i++) {
					RouteStop_DTO routeStop_DTO = new RouteStop_DTO();
					routeStop_DTO.fromBelnolorPlatform(validationStopsJsonArray.getJSONObject(i));
					this.validationStops.add(routeStop_DTO);
				}
			}

			if (jsonObject.has("scheduledTrip")) {
				scheduledTrip = jsonObject.getInt("scheduledTrip");
			}

			if (jsonObject.has("inspectionType")) {
				inspectionType = InspectionType.valueOf(jsonObject.getString("inspectionType"));
			}
			if (jsonObject.has("isMobiCascais")) {
				isMobiCascais = jsonObject.getBoolean("isMobiCascais");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * fare, vehicles and agencies are dereferenced without checks and must be non-null; from, to,
	 * bought and inspectionType are optional. Empty validation lists are left out, which decode
	 * reads back as the initial empty lists.
	 */
	public void encode(JSONObject jsonObject) {

		try {

			jsonObject.put("identifier", identifier);

			jsonObject.put("name", name);

			jsonObject.put("fare", fare.getJSONObject());

			JSONArray vehiclesJsonArray = new JSONArray();
			// Vehicle types are written by constant name, the form vehicleTypeOrTrain reads back.
			for (RouteVehicle_DTO.VehicleType vehicle : vehicles) {
				vehiclesJsonArray.put(vehicle.toString());
			}

			jsonObject.put("vehicles", vehiclesJsonArray);

			JSONArray agenciesJsonArray = new JSONArray();
			for (Agency_DTO agency : agencies) {
				agenciesJsonArray.put(agency.getJSONObject());
			}

			jsonObject.put("agencies", agenciesJsonArray);

			if (from != null)
				jsonObject.put("from", from.getJSONObject());

			if (to != null)
				jsonObject.put("to", to.getJSONObject());

			if (bought != null)
				jsonObject.put("bought", bought.getJSONObject());

			if (scheduledTrip != -1)
				jsonObject.put("scheduledTrip", scheduledTrip);

			// validations is written only when non-empty, so an absent key and an empty list
			// decode to the same state.
			if (validations != null && !validations.isEmpty()) {
				JSONArray validationsJsonArray = new JSONArray();
				for (RouteDate_DTO routeDate_DTO : validations) {
					validationsJsonArray.put(routeDate_DTO.getJSONObject());
				}

				jsonObject.put("validations", validationsJsonArray);
			}

			if (validationStops != null && !validationStops.isEmpty()) {
				JSONArray validationStopsJsonArray = new JSONArray();
				for (RouteStop_DTO routeStop_DTO : validationStops) {
					// Null stops are skipped, so the written array can be shorter than the list
					// and positions no longer line up with validations.
					if(routeStop_DTO != null)
						validationStopsJsonArray.put(routeStop_DTO.getJSONObject());
				}

				jsonObject.put("validationStops", validationStopsJsonArray);
			}

			if (inspectionType != null)
				jsonObject.put("inspectionType", inspectionType.toString());

			// Written every time, so decoded tickets always get an explicit value.
			jsonObject.put("isMobiCascais", isMobiCascais);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps a constant name to its VehicleType. valueOf needs the exact, case-sensitive constant
	 * name, so any other string, such as a lowercase variant, falls back to TRAIN instead of
	 * failing the whole read.
	 */
	private static RouteVehicle_DTO.VehicleType vehicleTypeOrTrain(String typeName) {
		try {
			return RouteVehicle_DTO.VehicleType.valueOf(typeName);
		} catch (IllegalArgumentException e) {
			return RouteVehicle_DTO.VehicleType.TRAIN;
		}
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}



	public Fare_DTO getFare() {
		return fare;
	}

	public void setFare(Fare_DTO fare) {
		this.fare = fare;
	}

	public List<RouteVehicle_DTO.VehicleType> getVehicles() {
		return vehicles;
	}

	public void setVehicles(List<RouteVehicle_DTO.VehicleType> vehicles) {
		this.vehicles = vehicles;
	}

	public List<Agency_DTO> getAgencies() {
		return agencies;
	}

	public void setAgencies(List<Agency_DTO> agencies) {
		this.agencies = agencies;
	}

	public RouteDate_DTO getBought() {
		return bought;
	}

	public void setBought(RouteDate_DTO bought) {
		this.bought = bought;
	}

	public RouteStop_DTO getFrom() {
		return from;
	}

	public void setFrom(RouteStop_DTO from) {
		this.from = from;
	}

	public RouteStop_DTO getTo() {
		return to;
	}

	public void setTo(RouteStop_DTO to) {
		this.to = to;
	}

	public int getScheduledTrip() {
		return scheduledTrip;
	}

	public void setScheduledTrip(int scheduledTrip) {
		this.scheduledTrip = scheduledTrip;
	}


	public List<RouteDate_DTO> getValidations() {
		return validations;
	}

	public void setValidations(List<RouteDate_DTO> validations) {
		this.validations = validations;
	}

	public List<RouteStop_DTO> getValidationStops() {
		return validationStops;
	}

	public void setValidationStops(List<RouteStop_DTO> validationStops) {
		this.validationStops = validationStops;
	}

	public InspectionType getInspectionType() {
		return inspectionType;
	}

	public void setInspectionType(InspectionType inspectionType) {
		this.inspectionType = inspectionType;
	}

	/**
	 * 0 because the Parcel form holds no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order here is the read order in Ticket_DTO(Parcel); adding a field means adding it
	 * at the same position in both.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.identifier);
		dest.writeString(this.name);
		dest.writeParcelable(this.fare, flags);
		// The enum list goes through writeList, which writes each entry as a generic value, while
		// the DTO lists use writeTypedList and are read back with their CREATORs.
		dest.writeList(this.vehicles);
		dest.writeTypedList(this.agencies);
		dest.writeParcelable(this.bought, flags);
		dest.writeParcelable(this.from, flags);
		dest.writeParcelable(this.to, flags);
		dest.writeInt(this.scheduledTrip);
		dest.writeTypedList(this.validations);
		dest.writeTypedList(this.validationStops);
		// Stores the enum as its ordinal, e.g. SHOW as 1, with -1 standing for null.
		dest.writeInt(this.inspectionType == null ? -1 : this.inspectionType.ordinal());
		dest.writeByte(this.isMobiCascais ? (byte) 1 : (byte) 0);
	}

	/**
	 * Reads each value in the exact order writeToParcel wrote it; a mismatch shifts every later
	 * field.
	 */
	protected Ticket_DTO(Parcel in) {
		this.identifier = in.readString();
		this.name = in.readString();
		this.fare = in.readParcelable(Fare_DTO.class.getClassLoader());
		// readList fills an existing list, so it is created first.
		this.vehicles = new ArrayList<RouteVehicle_DTO.VehicleType>();
		in.readList(this.vehicles, RouteVehicle_DTO.VehicleType.class.getClassLoader());
		this.agencies = in.createTypedArrayList(Agency_DTO.CREATOR);
		this.bought = in.readParcelable(RouteDate_DTO.class.getClassLoader());
		this.from = in.readParcelable(RouteStop_DTO.class.getClassLoader());
		this.to = in.readParcelable(RouteStop_DTO.class.getClassLoader());
		this.scheduledTrip = in.readInt();
		this.validations = in.createTypedArrayList(RouteDate_DTO.CREATOR);
		this.validationStops = in.createTypedArrayList(RouteStop_DTO.CREATOR);
		int tmpInspectionType = in.readInt();
		// Turns the ordinal back into a constant, e.g. 0 into SCAN, and -1 back into null.
		this.inspectionType = tmpInspectionType == -1 ? null : InspectionType.values()[tmpInspectionType];
		this.isMobiCascais = in.readByte() != 0;
	}

	/**
	 * Used by Parcel reads and by createTypedArrayList calls that rebuild lists of tickets.
	 */
	public static final Parcelable.Creator<Ticket_DTO> CREATOR = new Parcelable.Creator<Ticket_DTO>() {
		@Override
		public Ticket_DTO createFromParcel(Parcel source) {
			return new Ticket_DTO(source);
		}

		@Override
		public Ticket_DTO[] newArray(int size) {
			return new Ticket_DTO[size];
		}
	};
}
