/*
 * Holds one step of a route: start and end points, distance, duration, instruction text and a
 * maneuver kind. The nested ManeuverType and StepState enums turn a maneuver into an icon
 * resource. A step is read from Google-style JSON by fromGoogleData, from the platform's JSON by
 * fromBelnolorPlatform, or from JSON this class wrote by decode, and it is written out by encode
 * or to an Android Parcel. encode and the Parcel store maneuvers by enum name, while the platform
 * reader expects hyphenated words.
 */
package belnolor.belnolor.routes.dto;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.R;
import belnolor.belnolor.pickPlaces.PickLatLng;

public class RouteStep_DTO extends Belnolor_DTO {

	/**
	 * Constants are stored by name in encode and writeToParcel, so renaming one stops earlier data
	 * from being read back.
	 */
	public enum ManeuverType {
		TURN_SLIGHT_LEFT,
		TURN_SHARP_LEFT,
		U_TURN_LEFT,
		TURN_LEFT,
		TURN_SLIGHT_RIGHT,
		TURN_SHARP_RIGHT,
		U_TURN_RIGHT,
		TURN_RIGHT,
		STRAIGHT,
		RAMP_LEFT,
		RAMP_RIGHT,
		MERGE,
		FORK_LEFT,
		FORK_RIGHT,
		FERRY,
		FERRY_TRAIN,
		ROUNDABOUT_LEFT,
		ROUNDABOUT_RIGHT;

		/**
		 * Maps hyphenated words such as "turn-sharp-left" to a constant, and any unrecognised word
		 * gives STRAIGHT. maneuver must be non-null, because a switch on a null String throws
		 * NullPointerException.
		 */
		public static ManeuverType getManeuverType(String maneuver) {
			switch (maneuver) {
				case "turn-slight-left":
					return TURN_SLIGHT_LEFT;
				case "uturn-left":
					return U_TURN_LEFT;
				case "turn-slight-right":
					return TURN_SLIGHT_RIGHT;
				case "turn-sharp-left":
					return TURN_SHARP_LEFT;
				case "uturn-right":
					return U_TURN_RIGHT;
				case "turn-right":
					return TURN_RIGHT;
				case "straight":
					return STRAIGHT;
				case "ramp-left":
					return RAMP_LEFT;
				case "ramp-right":
					return RAMP_RIGHT;
				case "turn-sharp-right":
					return TURN_SHARP_RIGHT;
				case "merge":
					return MERGE;
				case "fork-left":
					return FORK_LEFT;
				case "fork-right":
					return FORK_RIGHT;
				case "ferry-train":
					return FERRY_TRAIN;
				case "turn-left":
					return TURN_LEFT;
				case "roundabout-left":
					return ROUNDABOUT_LEFT;
				case "roundabout-right":
					return ROUNDABOUT_RIGHT;
				case "ferry":
					return FERRY;
				default:
					return STRAIGHT;
			}
		}

		/**
		 * Picks one of three mipmap variants: the large icon for ACTUAL, _small_dis for DISABLED,
		 * and _small for ENABLED or a null state. Ramps and forks reuse the plain turn icons for
		 * their side, and MERGE, FERRY, FERRY_TRAIN and STRAIGHT all fall to the straight arrow.
		 * For example, (RAMP_RIGHT, DISABLED) returns turn_right_small_dis.
		 */
		public static int getManeuverResourceId(ManeuverType type, StepState state) {
			switch (type) {
				case TURN_SLIGHT_LEFT:
					if (state==StepState.ACTUAL) {
						return R.mipmap.turn_slight_left;
					} else if (state==StepState.DISABLED) {
						return R.mipmap.turn_slight_left_small_dis;
					} else {
						return R.mipmap.turn_slight_left_small;
					}
				case TURN_SHARP_LEFT:
					if (state==StepState.ACTUAL) {
						return R.mipmap.turn_sharp_left;
					} else if (state==StepState.DISABLED) {
						return R.mipmap.turn_sharp_left_small_dis;
					} else {
						return R.mipmap.turn_sharp_left_small;
					}
				case U_TURN_LEFT:
					if (state==StepState.ACTUAL) {
						return R.mipmap.uturn_left;
					} else if (state==StepState.DISABLED) {
						return R.mipmap.uturn_left_small_dis;
					} else {
						return R.mipmap.uturn_left_small;
					}
				case TURN_LEFT:
				case RAMP_LEFT:
				case FORK_LEFT:
					if (state==StepState.ACTUAL) {
						return R.mipmap.turn_left;
					} else if (state==StepState.DISABLED) {
						return R.mipmap.turn_left_small_dis;
					} else {
						return R.mipmap.turn_left_small;
					}
				case TURN_SLIGHT_RIGHT:
					if (state==StepState.ACTUAL) {
						return R.mipmap.turn_slight_right;
					} else if (state==StepState.DISABLED) {
						return R.mipmap.turn_slight_right_small_dis;
					} else {
						return R.mipmap.turn_slight_right_small;
					}
				case TURN_SHARP_RIGHT:
					if (state==StepState.ACTUAL) {
						return R.mipmap.turn_sharp_right;
					} else if (state==StepState.DISABLED) {
						return R.mipmap.turn_sharp_right_small_dis;
					} else {
						return R.mipmap.turn_sharp_right_small;
					}
				case U_TURN_RIGHT:
					if (state==StepState.ACTUAL) {
						return R.mipmap.uturn_right;
					} else if (state==StepState.DISABLED) {
						return R.mipmap.uturn_right_small_dis;
					} else {
						return R.mipmap.uturn_right_small;
					}
				case TURN_RIGHT:
				case RAMP_RIGHT:
				case FORK_RIGHT:
					if (state==StepState.ACTUAL) {
						return R.mipmap.turn_right;
					} else if (state==StepState.DISABLED) {
						return R.mipmap.turn_right_small_dis;
					} else {
						return R.mipmap.turn_right_small;
					}
				case ROUNDABOUT_LEFT:
					if (state==StepState.ACTUAL) {
						return R.mipmap.roundabout_left;
					} else if (state==StepState.DISABLED) {
						return R.mipmap.roundabout_left_small_dis;
					} else {
						return R.mipmap.roundabout_left_small;
					}
				case ROUNDABOUT_RIGHT:
					if (state==StepState.ACTUAL) {
						return R.mipmap.roundabout_right;
					} else if (state==StepState.DISABLED) {
						return R.mipmap.roundabout_right_small_dis;
					} else {
						return R.mipmap.roundabout_right_small;
					}
				default:
					if (state==StepState.ACTUAL) {
						return R.mipmap.straight;
					} else if (state==StepState.DISABLED) {
						return R.mipmap.straight_small_dis;
					} else {
						return R.mipmap.straight_small;
					}
			}
		}
	}

	/**
	 * Selects which icon variant getManeuverResourceId returns.
	 */
	public enum StepState {
		ACTUAL,
		DISABLED,
		ENABLED;
	}


	private String instructions;
	private double distance;

	private double duration;
	private ManeuverType maneuver;
	private PickLatLng from;
	private PickLatLng to;

	/**
	 * -1 marks distance and duration as unset, so encode leaves them out.
	 */
	public RouteStep_DTO() {
		this.distance = -1;
		this.duration = -1;
	}

	/**
	 * Reads in writeToParcel's order: distance, duration, from, to, instructions, then the
	 * maneuver's enum name. That name is null when no maneuver was written, and maneuver then
	 * stays null.
	 */
	protected RouteStep_DTO(Parcel in) {
		this.distance = in.readDouble();
		this.duration = in.readDouble();
		this.from = in.readParcelable(PickLatLng.class.getClassLoader());
		this.to = in.readParcelable(PickLatLng.class.getClassLoader());
		this.instructions = in.readString();
		String maneuver = in.readString();
		if (maneuver != null) {
			this.maneuver = ManeuverType.valueOf(maneuver);
		}
	}

	/**
	 * Uses the same keys as decode, but the maneuver comes in hyphenated form through
	 * getManeuverType, so an unknown word becomes STRAIGHT. A JSONException stops reading at the
	 * failing key and keeps the fields already set.
	 */
	@Override
	public void fromBelnolorPlatform(JSONObject json) {
		try {
			if (json.has("from")) {
				JSONObject from = json.getJSONObject("from");
				this.from = new PickLatLng(from.getDouble("lat"), from.getDouble("lng"));
			}
			if (json.has("to")) {
				JSONObject to = json.getJSONObject("to");
				this.to = new PickLatLng(to.getDouble("lat"), to.getDouble("lng"));
			}
			if (json.has("stepDuration")) {
				this.duration = json.getDouble("stepDuration");
			}
			if (json.has("distance")) {
				this.distance = json.getDouble("distance");
			}
			if (json.has("instruction")) {
				this.instructions = json.getString("instruction");
			}
			if (json.has("maneuver")) {
				this.maneuver = ManeuverType.getManeuverType(json.getString("maneuver"));
			}
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads back what encode writes: points as {lat, lng} objects, duration under stepDuration,
	 * and maneuver as an exact enum name such as TURN_LEFT, resolved with valueOf.
	 */
	@Override
	public void decode(JSONObject json) {
		try {
			if (json.has("from")) {
				JSONObject from = json.getJSONObject("from");
				this.from = new PickLatLng(from.getDouble("lat"), from.getDouble("lng"));
			}
			if (json.has("to")) {
				JSONObject to = json.getJSONObject("to");
				this.to = new PickLatLng(to.getDouble("lat"), to.getDouble("lng"));
			}
			if (json.has("stepDuration")) {
				this.duration = json.getDouble("stepDuration");
			}
			if (json.has("distance")) {
				this.distance = json.getDouble("distance");
			}
			if (json.has("instruction")) {
				this.instructions = json.getString("instruction");
			}
			if (json.has("maneuver")) {
				this.maneuver = ManeuverType.valueOf(json.getString("maneuver"));
			}
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each point is written as a nested object built by an anonymous JSONObject subclass, whose
	 * initializer reads the outer from or to field. A duration or distance of exactly -1 counts as
	 * unset and is skipped.
	 */
	@Override
	public void encode(JSONObject json) {
		try {
			if (this.from != null) {
				json.put("from", new JSONObject() {{
					put("lat", from.getLatitude());
					put("lng", from.getLongitude());
				}});
			}
			if (this.to != null) {
				json.put("to", new JSONObject() {{
					put("lat", to.getLatitude());
					put("lng", to.getLongitude());
				}});
			}
			if (this.duration != -1) {
				json.put("stepDuration", this.duration);
			}
			if (this.distance != -1) {
				json.put("distance", this.distance);
			}
			if (this.instructions != null) {
				json.put("instruction", this.instructions);
			}
			if (this.maneuver != null) {
				// The enum has no toString override, so this writes the constant's name, which
				// matches the valueOf used by decode and the Parcel constructor.
				json.put("maneuver", this.maneuver.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes distance and duration from the numeric value inside their nested objects, so
	 * {"distance":{"value":1200}} sets distance to 1200.0. No maneuver key is read here, so
	 * maneuver keeps its earlier value.
	 */
	public void fromGoogleData(JSONObject json) {
		try {
			if (json.has("start_location")) {
				JSONObject from = json.getJSONObject("start_location");
				this.from = new PickLatLng(from.getDouble("lat"), from.getDouble("lng"));
			}
			if (json.has("end_location")) {
				JSONObject to = json.getJSONObject("end_location");
				this.to = new PickLatLng(to.getDouble("lat"), to.getDouble("lng"));
			}
			if (json.has("duration")) {
				JSONObject duration = json.getJSONObject("duration");
				this.duration = duration.getDouble("value");
			}
			if (json.has("distance")) {
				JSONObject distance = json.getJSONObject("distance");
				this.distance = distance.getDouble("value");
			}
			if (json.has("html_instructions")) {
				// Turn the HTML instructions into plain sentences
				this.instructions = json.getString("html_instructions");
				// The order matters: div tags become sentence breaks before the last pattern
				// strips every remaining tag. For example, "Turn <b>left</b><div
				// style=\"a\">Destination</div>" ends as "Turn left. Destination. ". A bare <div>
				// has nothing after "div", so the first pattern misses it and the last one deletes
				// it.
				this.instructions = this.instructions.replaceAll("<div[^>]+>", ". ");
				this.instructions = this.instructions.replaceAll("</div>", ". ");
				this.instructions = this.instructions.replaceAll("<[^>]+>", "");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public double getDistance() {
		return this.distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public double getDuration() {
		return this.duration;
	}

	public void setDuration(double duration) {
		this.duration = duration;
	}

	public PickLatLng getFrom() {
		return this.from;
	}

	public void setFrom(PickLatLng from) {
		this.from = from;
	}

	public PickLatLng getTo() {
		return this.to;
	}

	public void setTo(PickLatLng to) {
		this.to = to;
	}

	public String getInstructions() {
		return this.instructions;
	}

	public void setInstructions(String instructions) {
		this.instructions = instructions;
	}

	public ManeuverType getManeuver() {
		return this.maneuver;
	}

	public void setManeuver(ManeuverType maneuver) {
		this.maneuver = maneuver;
	}

	/**
	 * Must match the Parcel constructor's read order. The maneuver is written as its name, or null
	 * when it is unset.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(distance);
		dest.writeDouble(duration);
		dest.writeParcelable(from, flags);
		dest.writeParcelable(to, flags);
		dest.writeString(this.instructions);
		dest.writeString(this.maneuver != null ? this.maneuver.toString() : null);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Android rebuilds instances from a Parcel through this field, which hands the Parcel to the
	 * protected constructor.
	 */
	public static final Parcelable.Creator<RouteStep_DTO> CREATOR = new Parcelable.Creator<RouteStep_DTO>() {
		@Override
		public RouteStep_DTO createFromParcel(Parcel source) {
			return new RouteStep_DTO(source);
		}

		@Override
		public RouteStep_DTO[] newArray(int size) {
			return new RouteStep_DTO[size];
		}
	};
}
