/*
 * Holds a fare's price, ids, indexes and promocode discount data, together with its chosen options
 * and promocode fares, and moves it between three JSON shapes and an Android Parcel.
 * fromBelnolorPlatform, also reached through decode, reads a platform object key by key. encode
 * writes it back, skipping fields still at their -1 or null defaults. getBelnolorWsJSON and
 * getBelnolorPassWsJSON build narrower request objects. The Parcel constructor and writeToParcel
 * must keep the same field order, and the options and promocodeFare lists are handed to callers
 * through their getters without copying.
 */
package belnolor.belnolor.routes.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.home.trip.buyLongRoute.dtos.PromocodeFare_DTO;

public class PromoTicket_DTO extends Belnolor_DTO implements Parcelable {
    /**
     * Numeric fields start at -1, which encode treats as unset and leaves out of the JSON, so
     * encode never writes a real value of -1.
     */
    private double value = -1;
    private int fareId = -1;
    private String currency;
    private String desc;
    private int agencyId = -1;
    private int paymentMethod = -1;
    private boolean specialLuggage = false;
    private int optionId = -1;
    private int groupId = -1;
    private int versionId = -1;
    private int legIndex = -1;
    private int passengerIndex = -1;
    private boolean hasValidPromocode = false;
    private double valueWithDiscount = -1;
    private double discountValue = -1;
    private String promocodeTitle;
    private String promocodeDiscountType;
    private double promocodeDiscount = -1;

    /**
     * Both lists start empty rather than null because encode calls size() on them without a null
     * check; callers of setOptions and setPromocodeFare must pass a non-null list.
     */
    private List<Option_DTO> options = new ArrayList<>();
    private List<PromocodeFare_DTO> promocodeFare = new ArrayList<>();

    public PromoTicket_DTO(){}

    /**
     * Reads fields in exactly the order writeToParcel writes them, including passengerIndex before
     * legIndex; reordering either side shifts every later value. Booleans travel as a byte, and
     * any nonzero byte means true.
     */
    protected PromoTicket_DTO(Parcel in) {
        value = in.readDouble();
        fareId = in.readInt();
        currency = in.readString();
        desc = in.readString();
        agencyId = in.readInt();
        paymentMethod = in.readInt();
        specialLuggage = in.readByte() != 0;
        optionId = in.readInt();
        groupId = in.readInt();
        versionId = in.readInt();
        passengerIndex = in.readInt();
        legIndex = in.readInt();
        hasValidPromocode = in.readByte() != 0;
        valueWithDiscount = in.readDouble();
        discountValue = in.readDouble();
        promocodeTitle = in.readString();
        promocodeDiscountType = in.readString();
        promocodeDiscount = in.readDouble();
        // A fresh list is made before readList fills it, and the element type's class loader is
        // passed so each element can be recreated.
        options = new ArrayList<>();
        in.readList(options, Option_DTO.class.getClassLoader());
        promocodeFare = new ArrayList<>();
        in.readList(promocodeFare, PromocodeFare_DTO.class.getClassLoader());
    }

    /**
     * Copies each key that is present and leaves the fields of absent keys untouched, so calling
     * it on an already filled object merges rather than resets. A JSONException, such as a key
     * holding a value of the wrong type, stops the parse at that key: fields read before it keep
     * their new values, later fields keep their old ones, and the exception is only printed.
     */
    @Override
    public void fromBelnolorPlatform(JSONObject jsonObject) {
        try {
            if(jsonObject.has("value"))
                value = jsonObject.getDouble("value");
            // "fareId" wins when both keys are present. The "id" fallback lets this read the shape
            // written by getBelnolorWsJSON, which sends the fare id as "id".
            if(jsonObject.has("fareId"))
                fareId = jsonObject.getInt("fareId");
            else if(jsonObject.has("id"))
                fareId = jsonObject.getInt("id");
            if(jsonObject.has("currency"))
                currency = jsonObject.getString("currency");
            if(jsonObject.has("desc"))
                desc = jsonObject.getString("desc");
            if(jsonObject.has("agencyId"))
                agencyId = jsonObject.getInt("agencyId");
            if(jsonObject.has("paymentMethod"))
                paymentMethod = jsonObject.getInt("paymentMethod");
            if(jsonObject.has("specialLuggage"))
                specialLuggage = jsonObject.getBoolean("specialLuggage");
            if(jsonObject.has("optionId"))
                optionId = jsonObject.getInt("optionId");
            if(jsonObject.has("groupId"))
                groupId = jsonObject.getInt("groupId");
            if(jsonObject.has("versionId"))
                versionId = jsonObject.getInt("versionId");
            if(jsonObject.has("legIndex"))
                legIndex = jsonObject.getInt("legIndex");
            if(jsonObject.has("passengerIndex"))
                passengerIndex = jsonObject.getInt("passengerIndex");
            if(jsonObject.has("hasValidPromocode"))
                hasValidPromocode = jsonObject.getBoolean("hasValidPromocode");
            if(jsonObject.has("valueWithDiscount"))
                valueWithDiscount = jsonObject.getDouble("valueWithDiscount");
            if(jsonObject.has("discountValue"))
                discountValue = jsonObject.getDouble("discountValue");
            if(jsonObject.has("promocodeTitle"))
                promocodeTitle = jsonObject.getString("promocodeTitle");
            if(jsonObject.has("promocodeDiscountType"))
                promocodeDiscountType = jsonObject.getString("promocodeDiscountType");
            if(jsonObject.has("promocodeDiscount"))
                promocodeDiscount = jsonObject.getDouble("promocodeDiscount");
            // The options list is replaced only when the key exists; an empty array yields an
            // empty list.
            if(jsonObject.has("options")) {
                JSONArray optionsArr = jsonObject.getJSONArray("options");
                options = new ArrayList<>();
                for(int i = 0; i < optionsArr.length(); i++) {
                    int finalI = i;
                    // Each element is built as an anonymous subclass whose initializer parses its
                    // JSON object. A JSONException thrown there propagates to the outer catch and
                    // leaves options holding only the elements parsed so far.
                    options.add(new Option_DTO() {{
                        fromBelnolorPlatform(optionsArr.getJSONObject(finalI));
                    }});
                }
            }
            // Promocodes arrive under the key "promocodes" but are stored in promocodeFare, and
            // they are parsed the same way as options.
            if(jsonObject.has("promocodes")) {
                JSONArray promocodesArr = jsonObject.getJSONArray("promocodes");
                promocodeFare = new ArrayList<>();
                for(int i = 0; i < promocodesArr.length(); i++) {
                    int finalI = i;
                    promocodeFare.add(new PromocodeFare_DTO() {{
                        fromBelnolorPlatform(promocodesArr.getJSONObject(finalI));
                    }});
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes only fields that differ from their defaults: numbers at -1 and null strings are
     * skipped, while specialLuggage and hasValidPromocode are always written. For example, value
     * 12.5, fareId 7 and everything else at its default gives
     * {"value":12.5,"fareId":7,"specialLuggage":false,"hasValidPromocode":false}. Each nested list
     * is written through its elements' getJSONObject, and only when it is non-empty.
     */
    @Override
    public void encode(JSONObject jsonObject) {
        try {
            if(value != -1)
                jsonObject.put("value", value);
            if(fareId != -1)
                jsonObject.put("fareId", fareId);
            if(currency != null)
                jsonObject.put("currency", currency);
            if(desc != null)
                jsonObject.put("desc", desc);
            if(agencyId != -1)
                jsonObject.put("agencyId", agencyId);
            if(paymentMethod != -1)
                jsonObject.put("paymentMethod", paymentMethod);
            jsonObject.put("specialLuggage", specialLuggage);
            if(optionId != -1)
                jsonObject.put("optionId", optionId);
            if(groupId != -1)
                jsonObject.put("groupId", groupId);
            if(versionId != -1)
                jsonObject.put("versionId", versionId);
            if(legIndex != -1)
                jsonObject.put("legIndex", legIndex);
            if(passengerIndex != -1)
                jsonObject.put("passengerIndex", passengerIndex);
            jsonObject.put("hasValidPromocode", hasValidPromocode);
            if(valueWithDiscount != -1)
                jsonObject.put("valueWithDiscount", valueWithDiscount);
            if(discountValue != -1)
                jsonObject.put("discountValue", discountValue);
            if(promocodeTitle != null)
                jsonObject.put("promocodeTitle", promocodeTitle);
            if(promocodeDiscountType != null)
                jsonObject.put("promocodeDiscountType", promocodeDiscountType);
            if(promocodeDiscount != -1)
                jsonObject.put("promocodeDiscount", promocodeDiscount);
            if(options.size() > 0) {
                JSONArray optionJSONArr = new JSONArray();
                for(Option_DTO option : options) {
                    optionJSONArr.put(option.getJSONObject());
                }
                jsonObject.put("options", optionJSONArr);
            }
            if(promocodeFare.size() > 0) {
                JSONArray promocodesJSONArr = new JSONArray();
                for(PromocodeFare_DTO promocodeFare_DTO : promocodeFare) {
                    promocodesJSONArr.put(promocodeFare_DTO.getJSONObject());
                }
                jsonObject.put("promocodes", promocodesJSONArr);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Delegates to fromBelnolorPlatform, so decoding accepts the fare id under either "fareId" or
     * "id", while encode always writes "fareId".
     */
    @Override
    public void decode(JSONObject jsonObject) {
        fromBelnolorPlatform(jsonObject);
    }

    /**
     * Builds a three-key object with value, fareId and desc, written without the -1 checks that
     * encode uses, so an unset fare sends -1 for both numbers. A null desc leaves the "desc" key
     * out, because JSONObject.put removes a name mapped to null.
     */
    public JSONObject getBelnolorPassWsJSON() {
        JSONObject objectJSON = new JSONObject();
        try {
            objectJSON.put("value", value);
            objectJSON.put("fareId", fareId);
            objectJSON.put("desc", desc);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return objectJSON;
    }

    /**
     * Builds the request shape that names the fare id "id" and sends the price, currency, agency
     * and payment fields unconditionally. Option and extras data come only from the first entry of
     * options. The promocodes array is built inside the same block, so an empty options list sends
     * neither options nor promocodes, even when promocodeFare holds entries.
     */
    public JSONObject getBelnolorWsJSON() {
        JSONObject objectJSON = new JSONObject();
        try {
            objectJSON.put("value", value);
            objectJSON.put("id", fareId);
            objectJSON.put("currency", currency);
            objectJSON.put("desc", desc);
            objectJSON.put("agencyId", agencyId);
            objectJSON.put("paymentMethod", paymentMethod);
            objectJSON.put("specialLuggage", specialLuggage);
            if(options != null && options.size() > 0) {
                // optionId, groupId and versionId sent here come from the first option, not from
                // this object's own fields of the same names.
                objectJSON.put("optionId", options.get(0).getOptionId());
                objectJSON.put("groupId", options.get(0).getGroupId());
                objectJSON.put("versionId", options.get(0).getVersionId());
                objectJSON.put("optionValue", options.get(0).getOptionValue());
                // Each extra is sent in one of two ways. If its own quantity is positive, it goes
                // as a flat id, quantity and value; otherwise it goes as an id plus only those
                // items whose quantity is positive. For example, an extra with quantity 0 and
                // items of quantities 2 and 0 sends one item, while one with quantity 0 and no
                // positive items is dropped entirely.
                if(options.get(0).getExtras() != null && options.get(0).getExtras().size() > 0) {
                    JSONArray extrasJSONArray = new JSONArray();
                    for(Extra_DTO extra_DTO : options.get(0).getExtras()) {
                        JSONObject extraJSON = new JSONObject();
                        if(extra_DTO.getQuantity() > 0) {
                            extraJSON.put("id", extra_DTO.getId());
                            extraJSON.put("quantity", extra_DTO.getQuantity());
                            extraJSON.put("value", extra_DTO.getValue());
                            extrasJSONArray.put(extraJSON);
                        } else if(extra_DTO.getItems() != null && extra_DTO.getItems().size() > 0) {
                            extraJSON.put("id", extra_DTO.getId());
                            JSONArray itemsJSONArray = new JSONArray();
                            for(Extra_DTO.Item extraItem : extra_DTO.getItems()) {
                                if(extraItem.getQuantity() > 0) {
                                    JSONObject itemJSON = new JSONObject();
                                    itemJSON.put("id", extraItem.getId());
                                    itemJSON.put("quantity", extraItem.getQuantity());
                                    itemJSON.put("value", extraItem.getValue());
                                    itemsJSONArray.put(itemJSON);
                                }
                            }
                            if(itemsJSONArray.length() > 0) {
                                extraJSON.put("items", itemsJSONArray);
                                extrasJSONArray.put(extraJSON);
                            }
                        }
                    }
                    // The extras key is left out when no extra passed the quantity filters.
                    if(extrasJSONArray.length() > 0) {
                        objectJSON.put("extras", extrasJSONArray);
                    }
                }
                // Each promocode fare is sent with its id, discountValue, title, discountType and
                // discount, built from the element's getters rather than from getJSONObject as in
                // encode.
                if(promocodeFare.size() > 0) {
                    JSONArray promocodeJSONArray = new JSONArray();
                    for(PromocodeFare_DTO promocodeFare_dto : promocodeFare) {
                        JSONObject promocodeJSON = new JSONObject();
                        promocodeJSON.put("id", promocodeFare_dto.getId());
                        promocodeJSON.put("discountValue", promocodeFare_dto.getDiscountValue());
                        promocodeJSON.put("title", promocodeFare_dto.getTitle());
                        promocodeJSON.put("discountType", promocodeFare_dto.getDiscountType());
                        promocodeJSON.put("discount", promocodeFare_dto.getDiscount());
                        promocodeJSONArray.put(promocodeJSON);
                    }
                    if(promocodeJSONArray.length() > 0)
                        objectJSON.put("promocodes", promocodeJSONArray);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return objectJSON;
    }

    /**
     * Lets Android rebuild instances from a Parcel through the protected constructor.
     */
    public static final Creator<PromoTicket_DTO> CREATOR = new Creator<PromoTicket_DTO>() {
        @Override
        public PromoTicket_DTO createFromParcel(Parcel in) {
            return new PromoTicket_DTO(in);
        }

        @Override
        public PromoTicket_DTO[] newArray(int size) {
            return new PromoTicket_DTO[size];
        }
    };

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public int getFareId() {
        return fareId;
    }

    public void setFareId(int fareId) {
        this.fareId = fareId;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public int getAgencyId() {
        return agencyId;
    }

    public void setAgencyId(int agencyId) {
        this.agencyId = agencyId;
    }

    public int getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(int paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public boolean isSpecialLuggage() {
        return specialLuggage;
    }

    public void setSpecialLuggage(boolean specialLuggage) {
        this.specialLuggage = specialLuggage;
    }

    public int getOptionId() {
        return optionId;
    }

    public void setOptionId(int optionId) {
        this.optionId = optionId;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public int getVersionId() {
        return versionId;
    }

    public void setVersionId(int versionId) {
        this.versionId = versionId;
    }

    public int getLegIndex() {
        return legIndex;
    }

    public void setLegIndex(int legIndex) {
        this.legIndex = legIndex;
    }

    public int getPassengerIndex() {
        return passengerIndex;
    }

    public void setPassengerIndex(int passengerIndex) {
        this.passengerIndex = passengerIndex;
    }

    public boolean isHasValidPromocode() {
        return hasValidPromocode;
    }

    public void setHasValidPromocode(boolean hasValidPromocode) {
        this.hasValidPromocode = hasValidPromocode;
    }

    public double getValueWithDiscount() {
        return valueWithDiscount;
    }

    public void setValueWithDiscount(double valueWithDiscount) {
        this.valueWithDiscount = valueWithDiscount;
    }

    public double getDiscountValue() {
        return discountValue;
    }

    public void setDiscountValue(double discountValue) {
        this.discountValue = discountValue;
    }

    public String getPromocodeTitle() {
        return promocodeTitle;
    }

    public void setPromocodeTitle(String promocodeTitle) {
        this.promocodeTitle = promocodeTitle;
    }

    public String getPromocodeDiscountType() {
        return promocodeDiscountType;
    }

    public void setPromocodeDiscountType(String promocodeDiscountType) {
        this.promocodeDiscountType = promocodeDiscountType;
    }

    public double getPromocodeDiscount() {
        return promocodeDiscount;
    }

    public void setPromocodeDiscount(double promocodeDiscount) {
        this.promocodeDiscount = promocodeDiscount;
    }

    /**
     * Returns the live list, so changes a caller makes to it appear in later encode and
     * getBelnolorWsJSON output.
     */
    public List<Option_DTO> getOptions() {
        return options;
    }

    public void setOptions(List<Option_DTO> options) {
        this.options = options;
    }

    public List<PromocodeFare_DTO> getPromocodeFare() {
        return promocodeFare;
    }

    public void setPromocodeFare(List<PromocodeFare_DTO> promocodeFare) {
        this.promocodeFare = promocodeFare;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here is the contract for the Parcel constructor, so a new field must be added at
     * the same position in both. Lists are written with writeList, so each element must be a type
     * Parcel can write.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(value);
        dest.writeInt(fareId);
        dest.writeString(currency);
        dest.writeString(desc);
        dest.writeInt(agencyId);
        dest.writeInt(paymentMethod);
        dest.writeByte((byte) (specialLuggage ? 1 : 0));
        dest.writeInt(optionId);
        dest.writeInt(groupId);
        dest.writeInt(versionId);
        dest.writeInt(passengerIndex);
        dest.writeInt(legIndex);
        dest.writeByte((byte) (hasValidPromocode ? 1 : 0));
        dest.writeDouble(valueWithDiscount);
        dest.writeDouble(discountValue);
        dest.writeString(promocodeTitle);
        dest.writeString(promocodeDiscountType);
        dest.writeDouble(promocodeDiscount);
        dest.writeList(options);
        dest.writeList(promocodeFare);
    }
}
