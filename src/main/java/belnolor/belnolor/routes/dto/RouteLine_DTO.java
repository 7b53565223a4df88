/*
 * Holds one route line's data (names, colours, links, vehicle, agencies, type, id and a realtime
 * flag) and moves it between three forms: Google-style JSON via fromGoogleData, the platform's own
 * JSON via decode or fromBelnolorPlatform and encode, and an Android Parcel. The no-argument
 * constructor sets the int fields to -1 to mean unset, and encode skips any field that still holds
 * -1. Every reader leaves a field untouched when its key is absent, so unset markers survive a
 * partial decode. Nested vehicle and agency objects are filled by calling the same-named method on
 * each child DTO.
 */
package belnolor.belnolor.routes.dto;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteLine_DTO extends Belnolor_DTO {

	private String name;
	private String shortName;
	private int color;
	private int textColor;
	private URL url;
	private URL iconUrl;
	private RouteVehicle_DTO vehicle;
	private List<Agency_DTO> agencies;
	private int type;
	private int id;
	private boolean realtime;

	/**
	 * -1 marks color, textColor, type and id as unset, so encode leaves those keys out.
	 */
	public RouteLine_DTO() {
		this.color = -1;
		this.textColor = -1;
		this.type = -1;
		this.id = -1;
		this.realtime = false;
	}

	/**
	 * Reads fields in the order writeToParcel writes them: name, shortName, color, textColor, url,
	 * iconUrl, vehicle, agencies, type, id, then realtime as one byte. Reordering either side
	 * corrupts every later field.
	 */
	protected RouteLine_DTO(Parcel in) {
		this.name = in.readString();
		this.shortName = in.readString();
		this.color = in.readInt();
		this.textColor = in.readInt();
		this.url = (URL) in.readSerializable();
		this.iconUrl = (URL) in.readSerializable();
		this.vehicle = in.readParcelable(RouteVehicle_DTO.class.getClassLoader());
		// The list is created before readList fills it, so agencies is non-null after unparcelling
		// even if a null list was written.
		this.agencies = new ArrayList<>();
		in.readList(this.agencies, Agency_DTO.class.getClassLoader());
		this.type = in.readInt();
		this.id = in.readInt();
		this.realtime = in.readByte()!=0;
	}

	/**
	 * Reads the snake_case keys short_name and icon_url, and parses colours from strings with
	 * Color.parseColor, so "#FF0000" becomes 0xFFFF0000. A JSONException from any getter stops
	 * parsing at that key and keeps the fields already set.
	 */
	public void fromGoogleData(JSONObject json) {
		try {
			if (json.has("name")) {
				this.name = json.getString("name");
			}
			if (json.has("short_name")) {
				this.shortName = json.getString("short_name");
			}
			if (json.has("color")) {
				try {
					this.color = Color.parseColor(json.getString("color"));
				} catch (IllegalArgumentException e) {
					this.color = Color.parseColor("#" + "FFFFFF");
				}
			}
			if (json.has("textColor")) {
				try {
					this.textColor = Color.parseColor(json.getString("textColor"));
				} catch (IllegalArgumentException e) {
					this.textColor = Color.parseColor("#" + "FFFFFF");
				}
			}
			// Both links share one try block, so a malformed url also skips icon_url, while the
			// keys after it are still read.
			try {
				if (json.has("url")) {
					this.url = new URL(json.getString("url"));
				}
				if (json.has("icon_url")) {
					this.iconUrl = new URL(json.getString("icon_url"));
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			if (json.has("vehicle")) {
				this.vehicle = new RouteVehicle_DTO();
				this.vehicle.fromGoogleData(json.getJSONObject("vehicle"));
			}
			if (json.has("agencies")) {
				// Any existing agencies list is replaced, not merged.
				this.agencies = new ArrayList<>();
				JSONArray agency = json.getJSONArray("agencies");
				for (int i = 0; i < agency.length(); i++) {
					JSONObject a = agency.getJSONObject(i);
					Agency_DTO ag = new Agency_DTO();
					ag.fromGoogleData(a);
					this.agencies.add(ag);
				}
			}
			if (json.has("type")) {
				this.type = json.getInt("type");
			}
			if (json.has("id")) {
				this.id = json.getInt("id");
			}
			if (json.has("realtime")) {
				this.realtime = json.getBoolean("realtime");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the platform's camelCase keys. Unlike fromGoogleData, colours here are plain ints, as
	 * encode writes them. The icon link is taken from icon_url or, if that key is absent, from
	 * iconUrl.
	 */
	@Override
	public void decode(JSONObject json) {
		try {
			if (json.has("name")) {
				this.name = json.getString("name");
			}
			if (json.has("shortName")) {
				this.shortName = json.getString("shortName");
			}
			if (json.has("color")) {
				this.color = json.getInt("color");
			}
			if (json.has("textColor")) {
				this.textColor = json.getInt("textColor");
			}
			try {
				if (json.has("url")) {
					this.url = new URL(json.getString("url"));
				}
				if (json.has("icon_url")) {
					this.iconUrl = new URL(json.getString("icon_url"));
				} else if (json.has("iconUrl")) {
					this.iconUrl = new URL(json.getString("iconUrl"));
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			if (json.has("vehicle")) {
				this.vehicle = new RouteVehicle_DTO();
				this.vehicle.decode(json.getJSONObject("vehicle"));
			}
			if (json.has("agencies")) {
				this.agencies = new ArrayList<>();
				JSONArray agency = json.getJSONArray("agencies");
				for (int i = 0; i < agency.length(); i++) {
					JSONObject a = agency.getJSONObject(i);
					Agency_DTO ag = new Agency_DTO();
					ag.decode(a);
					this.agencies.add(ag);
				}
			}
			if (json.has("type")) {
				this.type = json.getInt("type");
			}
			if (json.has("id")) {
				this.id = json.getInt("id");
			}
			if (json.has("realtime")) {
				this.realtime = json.getBoolean("realtime");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void fromBelnolorPlatform(JSONObject json) {
		decode(json);
	}

	/**
	 * Writes only values that are set: null references and -1 ints are skipped, while realtime has
	 * no unset marker and is always written. The icon link goes under iconUrl, which decode also
	 * reads.
	 */
	@Override
	public void encode(JSONObject json) {
		try {
			if (this.name != null) {
				json.put("name", this.name);
			}
			if (this.shortName != null) {
				json.put("shortName", this.shortName);
			}
			if (this.color != -1) {
				json.put("color", this.color);
			}
			if (this.textColor != -1) {
				json.put("textColor", this.textColor);
			}
			if (this.url != null) {
				json.put("url", this.url.toString());
			}
			if (this.iconUrl != null) {
				json.put("iconUrl", this.iconUrl);
			}
			if (this.vehicle != null) {
				json.put("vehicle", this.vehicle.getJSONObject());
			}
			if (this.agencies != null) {
				JSONArray ags = new JSONArray();
				for (Agency_DTO a : this.agencies) {
					ags.put(a.getJSONObject());
				}
				json.put("agencies", ags);
			}
			if (this.type != -1) {
				json.put("type", this.type);
			}
			if (this.id != -1) {
				json.put("id", this.id);
			}
			json.put("realtime", this.realtime);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getShortName() {
		return this.shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public int getColor() {
		return this.color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getTextColor() {
		return this.textColor;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public URL getUrl() {
		return this.url;
	}

	public void setUrl(URL url) {
		this.url = url;
	}

	public URL getIconUrl() {
		return this.iconUrl;
	}

	public void setIconUrl(URL iconUrl) {
		this.iconUrl = iconUrl;
	}

	public RouteVehicle_DTO getVehicle() {
		return this.vehicle;
	}

	public void setVehicle(RouteVehicle_DTO vehicle) {
		this.vehicle = vehicle;
	}

	public List<Agency_DTO> getAgencies() {
		return this.agencies;
	}

	public void setAgencies(List<Agency_DTO> agencies) {
		this.agencies = agencies;
	}

	public int getType() {
		return this.type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getId() {
		return this.id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public boolean isRealtime() {
		return this.realtime;
	}

	public void setRealtime(boolean realtime) {
		this.realtime = realtime;
	}

	/**
	 * Must stay in step with the Parcel constructor's read order. The URLs go through Java
	 * serialization, and realtime is packed into one byte, 1 for true.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.name);
		dest.writeString(this.shortName);
		dest.writeInt(this.color);
		dest.writeInt(this.textColor);
		dest.writeSerializable(this.url);
		dest.writeSerializable(this.iconUrl);
		dest.writeParcelable(this.vehicle, flags);
		dest.writeList(this.agencies);
		dest.writeInt(this.type);
		dest.writeInt(this.id);
		dest.writeByte(realtime?(byte) 1 : (byte) 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Android rebuilds instances from a Parcel through this field, which hands the Parcel to the
	 * protected constructor.
	 */
	public static final Parcelable.Creator<RouteLine_DTO> CREATOR = new Parcelable.Creator<RouteLine_DTO>() {
		@Override
		public RouteLine_DTO createFromParcel(Parcel source) {
			return new RouteLine_DTO(source);
		}

		@Override
		public RouteLine_DTO[] newArray(int size) {
			return new RouteLine_DTO[size];
		}
	};

	/**
	 * Two lines are equal when type, realtime, name and shortName match; color, textColor, the
	 * URLs, vehicle and id are ignored. When this object's agencies is null the agency lists are
	 * not compared; otherwise they must match by List.equals.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (!(obj instanceof RouteLine_DTO)) {
			return false;
		} else {
			RouteLine_DTO rl = (RouteLine_DTO) obj;
			return this.type == rl.type &&
					this.realtime == rl.realtime &&
					Objects.equals(this.name, rl.name) &&
					Objects.equals(this.shortName, rl.shortName) &&
					(this.agencies == null || this.agencies.equals(rl.agencies));
		}
	}

	/**
	 * Hashes the same fields that equals compares, so equal lines with non-null agencies give
	 * equal hashes.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(name, shortName, agencies, type, realtime);
	}
}
