package belnolor.belnolor.myCascais.dal.dto;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The Viver Cascais customer record of a MyCascais account: the customer id and the benefit
 * tokens (fares) the customer holds.
 */
public class CustomerViverCascais_DTO {

    private String customerId;
    private List<BenefitTokens_DTO> benefitTokens;

    public CustomerViverCascais_DTO() {
        this.benefitTokens = new ArrayList<>();
    }

    /**
     * Reads "customerId" and the "benefitTokens" array. A missing array leaves the list empty.
     */
    public void fromBelnolorPlatform(JSONObject json) throws JSONException {
        this.customerId = json.optString("customerId", null);
        this.benefitTokens = new ArrayList<>();
        JSONArray tokens = json.optJSONArray("benefitTokens");
        if (tokens != null) {
            for (int i = 0; i < tokens.length(); i++) {
                BenefitTokens_DTO token = new BenefitTokens_DTO();
                token.fromBelnolorPlatform(tokens.getJSONObject(i));
                this.benefitTokens.add(token);
            }
        }
    }

    public String getCustomerId() {
        return customerId;
    }

    public List<BenefitTokens_DTO> getBenefitTokens() {
        return benefitTokens;
    }

    /**
     * One benefit of the customer. The dates are "yyyy-MM-dd'T'HH:mm:ss" text, and the JSON
     * contract is the text that becomes the fare's QR code; it can be null.
     */
    public static class BenefitTokens_DTO {

        private String benefitId;
        private String profileName;
        private String startDate;
        private String expirationDate;
        private String JSONContract;

        public void fromBelnolorPlatform(JSONObject json) {
            this.benefitId = json.optString("benefitId", null);
            this.profileName = json.optString("profileName", null);
            this.startDate = json.optString("startDate", null);
            this.expirationDate = json.optString("expirationDate", null);
            // A contract sent as a JSON object or array keeps its text form.
            this.JSONContract = json.isNull("JSONContract") ? null : json.opt("JSONContract").toString();
        }

        public String getBenefitId() {
            return benefitId;
        }

        public String getProfileName() {
            return profileName;
        }

        public String getStartDate() {
            return startDate;
        }

        public String getExpirationDate() {
            return expirationDate;
        }

        public String getJSONContract() {
            return JSONContract;
        }
    }
}
