/*
 * Turns a SetCardLoad JSON reply into a holder of its session id, correlation id, card load id and
 * status; parse is the only path that reads JSON, and getters are the only access afterwards.
 */
package belnolor.belnolor.travelCards.dal.dto;

import org.json.JSONObject;

/**
 * Classe que representa a resposta ao serviço SetCardLoad.
 */

public class SetCardLoadAnswer_DTO {

    private String sessionID;
    private String correlationID;
    private String cardLoadID;
    private String status;

    public SetCardLoadAnswer_DTO(String sessionID, String correlationID, String cardLoadID, String status) {
        this.sessionID = sessionID;
        this.correlationID = correlationID;
        this.cardLoadID = cardLoadID;
        this.status = status;

    }

    public static SetCardLoadAnswer_DTO parse(JSONObject jo) throws Exception {

        String sessionID = jo.getString("sessionID");
        String correlationID = jo.getString("correlationID");
        String cardLoadID = jo.getString("cardLoadID");
        // sessionID, correlationID and cardLoadID are required and throw when absent; status falls
        // back to the literal text status when it is missing or not a string, for example a JSON
        // null or a number.
        String status = jo.has("status") && (jo.get("status") instanceof String) ? jo.getString("status") : "status";

        return new SetCardLoadAnswer_DTO(
                sessionID,
                correlationID,
                cardLoadID,
                status
        );
    }


    public String getSessionID() {
        return sessionID;
    }

    public String getCorrelationID() {
        return correlationID;
    }

    public String getCardLoadID() {
        return cardLoadID;
    }

    public String getStatus() {
        return status;
    }
}
