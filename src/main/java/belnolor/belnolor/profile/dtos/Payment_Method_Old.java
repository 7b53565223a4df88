package belnolor.belnolor.profile.dtos;

import java.util.HashMap;
import java.util.Map;

/**
 * A payment method in the old stored format, before acquirers were kept: only the detail (the MB
 * WAY phone number). Read from storage and converted to Payment_Method_Firebase.
 */
public class Payment_Method_Old {
    private static final String DETAIL_KEY = "detail";

    private String detail;

    public Payment_Method_Old() {

    }

    public Map<String, Object> encode() {
        Map<String, Object> map = new HashMap<>();
        map.put(DETAIL_KEY, this.detail);
        return map;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }
}
