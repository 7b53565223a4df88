/*
 * Models a street's parking fee: an id, a list of price intervals, several descriptive strings,
 * and the accepted payment options. fromBelnolorPlatform fills it from platform JSON, and because
 * encode writes the same keys, decode simply calls fromBelnolorPlatform again. The object also
 * travels through a Parcel. Interval_DTO holds one from/to/amount triple and follows the same JSON
 * and Parcel pattern. DisplayInterval only pairs an interval with a street name.
 */
package belnolor.belnolor.home.park.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.routes.dto.PaymentOption_DTO;
import belnolor.belnolor.routes.dto.Belnolor_DTO;

public class StreetFee_DTO extends Belnolor_DTO {
    public static final Creator<StreetFee_DTO> CREATOR = new Creator<StreetFee_DTO>() {
        @Override
        public StreetFee_DTO createFromParcel(Parcel in) {
            return new StreetFee_DTO(in);
        }

        @Override
        public StreetFee_DTO[] newArray(int size) {
            return new StreetFee_DTO[size];
        }
    };
    /**
     * Starts empty rather than null, so encode and writeTypedList work on a fresh instance.
     * getIntervals hands out this list itself, so changes made through it alter this object.
     */
    private List<Interval_DTO> intervals = new ArrayList<>();
    private int id;
    private String name;
    private String benefitsInfo;
    private String minParkingTime;
    private String schedule;
    private String snapToMinutes;
    /**
     * Also starts empty, and fromBelnolorPlatform replaces it only when the JSON has
     * paymentOptions.
     */
    private List<PaymentOption_DTO> paymentOptions = new ArrayList<>();

    public StreetFee_DTO() {
    }

    /**
     * Reads in writeToParcel's order: id, intervals, name, benefitsInfo, minParkingTime, schedule,
     * snapToMinutes, paymentOptions.
     */
    protected StreetFee_DTO(Parcel in) {
        id = in.readInt();
        // createTypedArrayList rebuilds each element through Interval_DTO.CREATOR, so the list
        // holds plain Interval_DTO objects.
        intervals = in.createTypedArrayList(Interval_DTO.CREATOR);
        name = in.readString();
        benefitsInfo = in.readString();
        minParkingTime = in.readString();
        schedule = in.readString();
        snapToMinutes = in.readString();
        paymentOptions = in.createTypedArrayList(PaymentOption_DTO.CREATOR);
    }

    @Override
    public void fromBelnolorPlatform(JSONObject jsonObject) {
        try {
            // id and intervals are required. A JSONException on either stops parsing before any
            // optional field is read.
            id = jsonObject.getInt("id");
            // A new list on each call keeps repeated parsing from appending to earlier intervals.
            intervals = new ArrayList<>();
            JSONArray intervalsArray = jsonObject.getJSONArray("intervals");
            for (int i = 0; i < intervalsArray.length(); i++) {
                // An anonymous class can capture only effectively final locals, which is why i is
                // copied here.
                int finalI = i;
                // Each element is an anonymous Interval_DTO subclass that parses itself.
                // Interval_DTO catches a missing key itself, and the element is still added. For
                // example, an interval without "to" keeps its parsed from and leaves to and amount
                // at 0.
                intervals.add(new Interval_DTO() {{
                    fromBelnolorPlatform(intervalsArray.getJSONObject(finalI));
                }});
            }
            // An optional string keeps its current value when its key is absent.
            if (jsonObject.has("name"))
                name = jsonObject.getString("name");
            if (jsonObject.has("benefitsInfo"))
                benefitsInfo = jsonObject.getString("benefitsInfo");
            if (jsonObject.has("minParkingTime"))
                minParkingTime = jsonObject.getString("minParkingTime");
            if (jsonObject.has("schedule"))
                schedule = jsonObject.getString("schedule");
            if (jsonObject.has("snapToMinutes"))
                snapToMinutes = jsonObject.getString("snapToMinutes");
            // Without this key the previous list stays, so parsing into a reused object can keep
            // its old options.
            if (jsonObject.has("paymentOptions")) {
                JSONArray paymentOptionsJSONObject = jsonObject.getJSONArray("paymentOptions");
                paymentOptions = new ArrayList<>();
                for (int i = 0; i < paymentOptionsJSONObject.length(); i++) {
                    int finalI = i;
                    paymentOptions.add(new PaymentOption_DTO() {{
                        fromBelnolorPlatform(paymentOptionsJSONObject.getJSONObject(finalI));
                    }});
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Produces the same keys fromBelnolorPlatform reads, which is why decode can delegate to it.
     */
    @Override
    public void encode(JSONObject jsonObject) {
        try {
            jsonObject.put("id", id);
            JSONArray intervalsArray = new JSONArray();
            for (Interval_DTO interval : intervals) {
                intervalsArray.put(interval.getJSONObject());
            }
            jsonObject.put("intervals", intervalsArray);
            // Null strings are left out rather than written as JSON null, which matches the has()
            // checks on reading.
            if (name != null)
                jsonObject.put("name", name);
            if (benefitsInfo != null)
                jsonObject.put("benefitsInfo", benefitsInfo);
            if (minParkingTime != null)
                jsonObject.put("minParkingTime", minParkingTime);
            if (schedule != null)
                jsonObject.put("schedule", schedule);
            if (snapToMinutes != null)
                jsonObject.put("snapToMinutes", snapToMinutes);
            // An empty list writes no key, and on decode the target keeps its own list, which is
            // empty on a fresh object.
            if (paymentOptions.size() > 0) {
                JSONArray paymentOptionsArray = new JSONArray();
                for (PaymentOption_DTO option : paymentOptions) {
                    paymentOptionsArray.put(option.getJSONObject());
                }
                jsonObject.put("paymentOptions", paymentOptionsArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void decode(JSONObject jsonObject) {
        fromBelnolorPlatform(jsonObject);
    }

    public int getId() {
        return id;
    }

    public List<Interval_DTO> getIntervals() {
        return intervals;
    }

    public String getBenefitsInfo() {
        return benefitsInfo;
    }

    public String getName() {
        return name;
    }

    public String getMinParkingTime() {
        return minParkingTime;
    }

    public String getSchedule() {
        return schedule;
    }

    public List<PaymentOption_DTO> getPaymentOptions() {
        return paymentOptions;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeTypedList writes a count and then each element's own writeToParcel. This sequence
        // is the format both readers follow.
        dest.writeInt(id);
        dest.writeTypedList(intervals);
        dest.writeString(name);
        dest.writeString(benefitsInfo);
        dest.writeString(minParkingTime);
        dest.writeString(schedule);
        dest.writeString(snapToMinutes);
        dest.writeTypedList(paymentOptions);
    }

    /**
     * Refills an existing instance and must stay identical to the Parcel constructor.
     */
    public void readFromParcel(Parcel in) {
        this.id = in.readInt();
        this.intervals = in.createTypedArrayList(Interval_DTO.CREATOR);
        this.name = in.readString();
        this.benefitsInfo = in.readString();
        this.minParkingTime = in.readString();
        this.schedule = in.readString();
        this.snapToMinutes = in.readString();
        this.paymentOptions = in.createTypedArrayList(PaymentOption_DTO.CREATOR);
    }

    public String getSnapToMinutes() {
        return snapToMinutes;
    }

    public void setSnapToMinutes(String snapToMinutes) {
        this.snapToMinutes = snapToMinutes;
    }

    /**
     * An immutable pair of an interval and a street name. It has no JSON or Parcel support.
     */
    public static class DisplayInterval {

        public final Interval_DTO interval;
        public final String streetName;

        public DisplayInterval(Interval_DTO interval, String streetName) {
            this.interval = interval;
            this.streetName = streetName;
        }
    }

    /**
     * Holds three doubles, from, to and amount. fromBelnolorPlatform requires all three, and
     * encode writes them under the same keys, so decode reuses the parser.
     */
    public static class Interval_DTO extends Belnolor_DTO {
        public static final Creator<Interval_DTO> CREATOR = new Creator<Interval_DTO>() {
            @Override
            public Interval_DTO createFromParcel(Parcel in) {
                return new Interval_DTO(in);
            }

            @Override
            public Interval_DTO[] newArray(int size) {
                return new Interval_DTO[size];
            }
        };
        private double from;
        private double to;
        private double amount;

        public Interval_DTO() {
        }

        @Override
        public void fromBelnolorPlatform(JSONObject jsonObject) {
            // A missing key stops parsing at that field: the fields before it keep their parsed
            // values and the rest stay as they were.
            try {
                from = jsonObject.getDouble("from");
                to = jsonObject.getDouble("to");
                amount = jsonObject.getDouble("amount");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void encode(JSONObject jsonObject) {
            try {
                jsonObject.put("from", from);
                jsonObject.put("to", to);
                jsonObject.put("amount", amount);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void decode(JSONObject jsonObject) {
            fromBelnolorPlatform(jsonObject);
        }

        public double getFrom() {
            return from;
        }

        public double getTo() {
            return to;
        }

        public double getAmount() {
            return amount;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Parcel order is from, to, amount, and readFromParcel and the Parcel constructor read
            // in that same order.
            dest.writeDouble(from);
            dest.writeDouble(to);
            dest.writeDouble(amount);
        }

        public void readFromParcel(Parcel in) {
            this.from = in.readDouble();
            this.to = in.readDouble();
            this.amount = in.readDouble();
        }

        protected Interval_DTO(Parcel in) {
            this.from = in.readDouble();
            this.to = in.readDouble();
            this.amount = in.readDouble();
        }
    }
}
