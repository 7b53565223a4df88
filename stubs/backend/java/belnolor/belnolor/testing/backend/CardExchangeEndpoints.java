// Stand-in for the app's back-end: the card service's NFC exchange on the platform (/startCardRead, /readCard,
// /setCardLoad, /loadCard, /undoLoadCard). The app only relays APDUs: the service sends command APDUs (C-APDU), the
// card answers, the app posts the answers (R-APDU) back. The card's chip holds records: record 1 is the card's id,
// each further record the id of a contract (transaction or card load) written on it. Reads READ RECORD 1..8, loads
// APPEND RECORD the load's id, undoing a load ERASE RECORDs it. The card's data (holder, dates, contracts) comes from
// the data file's issued card and the user's loads. A load is set only for a paid purchase (a pending card load).
package belnolor.belnolor.testing.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static belnolor.belnolor.testing.backend.BackendServer.PLAT;
import static belnolor.belnolor.testing.backend.BackendServer.obj;

final class CardExchangeEndpoints {
    static final int RECORDS = 8;
    private static final Pattern R_APDU = Pattern.compile("<R-APDU id=\"([^\"]*)\">([0-9A-Fa-f]*)</R-APDU>");

    private CardExchangeEndpoints() {
    }

    /** One exchange: the card's serial number and what the service knows of it so far. */
    private static final class Session {
        String serial, sessionId, correlationId, transactionId, cardLoadId, pickId;
        int step;
    }

    static void register(BackendServer s) {
        Map<String, Session> sessions = new HashMap<>();
        s.on("POST", PLAT + "/startCardRead", c -> startRead(s.store, sessions, c));
        s.on("POST", PLAT + "/readCard", c -> readCard(s.store, sessions, c));
        s.on("POST", PLAT + "/setCardLoad", c -> setCardLoad(s.store, sessions, c));
        s.on("POST", PLAT + "/loadCard", c -> loadCard(s.store, sessions, c));
        s.on("POST", PLAT + "/undoLoadCard", c -> undoLoad(s.store, sessions, c));
    }

    private static boolean authorised(BackendServer.Call c) {
        return ("app-session-" + c.uid).equals(c.str("token"));
    }

    private static JsonArray readRecords() {
        JsonArray apdus = new JsonArray();
        for (int i = 1; i <= RECORDS; i++) apdus.add(obj("id", String.valueOf(i), "value", String.format("00B2%02X0400", i)));
        return apdus;
    }

    /** Body {token, cardID (serial), selectAnswer}: the read starts with READ RECORD of every record. */
    private static Object startRead(Store store, Map<String, Session> sessions, BackendServer.Call c) {
        Session session = new Session();
        session.serial = c.str("cardID");
        session.sessionId = store.newId("sess-");
        session.correlationId = store.newId("corr-");
        session.transactionId = store.newId("tx-");
        sessions.put(session.sessionId, session);
        JsonObject reply = obj("sessionID", session.sessionId, "correlationID", session.correlationId, "transactionID", session.transactionId,
                "blacklisted", false, "progress", 10, "status", "RESULT_OK");
        if (!authorised(c)) reply.addProperty("status", "RESULT_ERROR_NOT_AUTHENTICATED");
        else if (c.str("selectAnswer") == null || !c.str("selectAnswer").toUpperCase().endsWith("9000")) reply.addProperty("status", "RESULT_ERROR_CARD_NOT_SUPPORTED");
        else reply.add("apduList", readRecords());
        return reply;
    }

    /** The records the card answered (id → text), from 9000 answers; others are missing records. */
    private static Map<Integer, String> records(List<String[]> answers) {
        Map<Integer, String> records = new HashMap<>();
        for (String[] a : answers) {
            String hex = a[1].toUpperCase();
            if (!hex.endsWith("9000") || hex.length() < 4) continue;
            records.put(Integer.parseInt(a[0]), new String(bytes(hex.substring(0, hex.length() - 4)), StandardCharsets.UTF_8));
        }
        return records;
    }

    /** Body {token, sessionID, correlationID, transactionID, apduList}: the card data from the records read. */
    private static Object readCard(Store store, Map<String, Session> sessions, BackendServer.Call c) {
        Session session = sessions.get(c.str("sessionID"));
        JsonObject reply = obj("sessionID", c.str("sessionID"), "correlationID", c.str("correlationID"), "transactionID", c.str("transactionID"),
                "blacklisted", false, "progress", 100, "status", "RESULT_OK");
        if (session == null || !authorised(c)) {
            reply.addProperty("status", "RESULT_ERROR_SESSION");
            return reply;
        }
        List<String[]> answers = new ArrayList<>();
        for (JsonElement e : c.body.getAsJsonArray("apduList")) {
            JsonObject a = e.getAsJsonObject();
            answers.add(new String[]{a.get("id").getAsString(), a.get("value").getAsString()});
        }
        Map<Integer, String> records = records(answers);
        JsonObject issued = store.find("travelCards", "serialNumber", session.serial);
        if (issued == null || !issued.get("cardId").getAsString().equals(records.get(1))) {
            reply.addProperty("status", "RESULT_ERROR_CARD_UNKNOWN");
            return reply;
        }
        reply.addProperty("blacklisted", issued.get("blacklisted").getAsBoolean());
        reply.add("cardData", cardData(store, c.uid, store.resolve(issued), records));
        return reply;
    }

    /** Card data in the read answer's form (Pass_DTO.parse): contracts are those whose ids are on the chip. */
    static JsonObject cardData(Store store, String uid, JsonObject issued, Map<Integer, String> records) {
        JsonArray known = issued.getAsJsonArray("transactions").deepCopy();
        for (JsonElement e : store.userList(uid, "travelCards")) {
            JsonObject own = e.getAsJsonObject();
            if (own.get("serialNumber").getAsString().equals(issued.get("serialNumber").getAsString()) && own.has("transactions"))
                known.addAll(store.resolve(own.getAsJsonArray("transactions")).getAsJsonArray());
        }
        JsonArray tickets = new JsonArray();
        for (JsonElement e : known) {
            JsonObject t = e.getAsJsonObject();
            String id = t.get("id").getAsString();
            if (!records.containsValue(id)) continue;
            boolean seen = false;
            for (JsonElement done : tickets) seen |= done.getAsJsonObject().get("transactionID").getAsString().equals(id);
            if (seen) continue;
            JsonObject expire = t.has("expireDate") ? t.getAsJsonObject("expireDate")
                    : t.has("pendingLoad") ? t.getAsJsonObject("pendingLoad").getAsJsonObject("expireDate") : null;
            tickets.add(obj("name", t.get("productName"), "transactionID", id, "cardLoadID", t.has("cardLoadId") ? t.get("cardLoadId") : null,
                    "loadOperator", t.get("loadOperator"), "loadDate", date(t.getAsJsonObject("loadDate")), "expiryDate", date(expire),
                    "isIssued", true, "status", "TRANSACTION_STATUS_IN_CARD"));
        }
        JsonObject holder = issued.getAsJsonObject("holder");
        return obj("serialNumber", issued.get("serialNumber"), "cardID", issued.get("cardId"), "number", issued.get("cardNumber"),
                "holderName", holder.get("name"), "birthDate", date(holder.getAsJsonObject("birthDate")),
                "issueDate", date(issued.getAsJsonObject("issueDate")), "expiryDate", date(issued.getAsJsonObject("expireDate")),
                "profileName", issued.get("group"), "group", issued.get("group"), "layout", issued.get("layout"), "tickets", tickets);
    }

    /** "yyyy-MM-dd'T'HH:mm:ss" in the server's time zone, the form the read answer carries. */
    private static String date(JsonObject time) {
        if (time == null || !time.has("time")) return null;
        return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(java.time.ZoneId.systemDefault())
                .format(Instant.ofEpochSecond(time.get("time").getAsLong()));
    }

    /**
     * Body {token, sessionID, correlationID, productID, pickTransactionID}: the paid purchase's load is set for the
     * card; an unpaid (unknown), cancelled or already written purchase is refused.
     */
    private static Object setCardLoad(Store store, Map<String, Session> sessions, BackendServer.Call c) {
        JsonObject load = store.findOwn(c.uid, "cardLoads", "pickTransactionId", c.str("pickTransactionID"));
        Session session = new Session();
        session.sessionId = c.str("sessionID") == null || c.str("sessionID").isEmpty() ? store.newId("sess-") : c.str("sessionID");
        session.correlationId = c.str("correlationID") == null || c.str("correlationID").isEmpty() ? store.newId("corr-") : c.str("correlationID");
        JsonObject reply = obj("sessionID", session.sessionId, "correlationID", session.correlationId, "cardLoadID", "", "status", "RESULT_OK");
        if (!authorised(c)) reply.addProperty("status", "RESULT_ERROR_NOT_AUTHENTICATED");
        else if (load == null || !load.get("productId").getAsString().equals(c.str("productID")))
            reply.addProperty("status", "RESULT_ERROR_PAYMENT_NOT_FOUND");
        else if (load.get("cancelled").getAsBoolean()) reply.addProperty("status", "RESULT_ERROR_LOAD_CANCELLED");
        else if (load.getAsJsonObject("transaction").get("transactionInCard").getAsBoolean()) reply.addProperty("status", "RESULT_ERROR_LOAD_ALREADY_IN_CARD");
        else {
            session.cardLoadId = load.get("cardLoadId").getAsString();
            session.pickId = load.get("pickTransactionId").getAsString();
            reply.addProperty("cardLoadID", session.cardLoadId);
            sessions.put("load:" + session.cardLoadId, session);
        }
        return reply;
    }

    /**
     * Body {sessionID, correlationID, cardLoadID, pickTransactionID, fromApplet}: the first call (the card's answer to
     * the selection, or nothing when a load is restored) gets the APPEND RECORD of the load's id; the card's 9000 to it
     * ends the load.
     */
    private static Object loadCard(Store store, Map<String, Session> sessions, BackendServer.Call c) {
        String loadId = c.str("cardLoadID");
        JsonObject load = store.findOwn(c.uid, "cardLoads", "cardLoadId", loadId);
        Session session = sessions.get("load:" + loadId);
        if (session == null && load != null && !load.get("cancelled").getAsBoolean()
                && load.get("pickTransactionId").getAsString().equals(c.str("pickTransactionID"))) {
            // a restore: the load was bought (and maybe written before) and is written again
            session = new Session();
            session.sessionId = store.newId("sess-");
            session.correlationId = store.newId("corr-");
            session.cardLoadId = loadId;
            sessions.put("load:" + loadId, session);
        }
        String sessionId = session != null ? session.sessionId : String.valueOf(c.str("sessionID"));
        String correlationId = session != null ? session.correlationId : String.valueOf(c.str("correlationID"));
        if (session == null || load == null || !authorised(c))
            return loadReply(sessionId, correlationId, String.valueOf(loadId), 0, "RESULT_ERROR_LOAD_UNKNOWN", null, false, "");
        List<String[]> answers = answers(c.str("fromApplet"));
        if (answers.isEmpty()) {
            byte[] id = loadId.getBytes(StandardCharsets.UTF_8);
            String apdu = String.format("00E20000%02X", id.length) + hex(id);
            return loadReply(sessionId, correlationId, loadId, 50, "RESULT_OK", apdu, false, "");
        }
        if (!answers.get(0)[1].toUpperCase().endsWith("9000"))
            return loadReply(sessionId, correlationId, loadId, 50, "RESULT_ERROR_CARD_WRITE", null, false, "");
        sessions.remove("load:" + loadId);
        JsonObject t = load.getAsJsonObject("transaction");
        JsonObject pending = t.has("pendingLoad") ? t.getAsJsonObject("pendingLoad") : load.getAsJsonObject("pendingLoad");
        String product = "<a:CardLoadOutput.LoadTransaction><a:ProductName>" + t.get("productName").getAsString() + "</a:ProductName>"
                + "<a:LoadDate>" + date(t.getAsJsonObject("loadDate")) + "</a:LoadDate>"
                + (pending != null ? "<a:ExpireDate>" + date(pending.getAsJsonObject("expireDate")) + "</a:ExpireDate>" : "")
                + "<a:LoadOperator>" + t.get("loadOperator").getAsString() + "</a:LoadOperator><a:ID>" + loadId + "</a:ID>"
                + "<a:TransactionStatus>TRANSACTION_STATUS_IN_CARD</a:TransactionStatus></a:CardLoadOutput.LoadTransaction>";
        return loadReply(sessionId, correlationId, loadId, 100, "RESULT_OK", null, true, product);
    }

    private static JsonObject loadReply(String sessionId, String correlationId, String loadId, int progress, String status, String apdu,
                                        boolean loaded, String products) {
        return obj("sessionID", sessionId, "correlationID", correlationId, "cardLoadID", loadId, "productLoaded", loaded,
                "data", escaped(answer("CardLoadOutput", progress, status, apdu) .replace("</a:CardLoadOutput>", products + "</a:CardLoadOutput>")));
    }

    /**
     * Body {correlationID, transactionID, cardLoadID, fromApplet}: reads the records, erases the one holding the load,
     * and on the card's 9000 ends the undo.
     */
    private static Object undoLoad(Store store, Map<String, Session> sessions, BackendServer.Call c) {
        String loadId = c.str("cardLoadID");
        JsonObject load = store.findOwn(c.uid, "cardLoads", "cardLoadId", loadId);
        Session session = sessions.get("undo:" + c.str("transactionID"));
        if (load == null || !authorised(c)) return undoReply(c.str("correlationID"), String.valueOf(c.str("transactionID")), loadId, 0, "RESULT_ERROR_LOAD_UNKNOWN", null);
        if (session == null) {
            session = new Session();
            session.transactionId = store.newId("tx-");
            session.correlationId = c.str("correlationID") != null ? c.str("correlationID") : store.newId("corr-");
            session.cardLoadId = loadId;
            sessions.put("undo:" + session.transactionId, session);
            StringBuilder apdus = new StringBuilder();
            for (JsonElement e : readRecords()) apdus.append(e.getAsJsonObject().get("value").getAsString()).append(',');
            return undoReply(session.correlationId, session.transactionId, loadId, 20, "RESULT_OK", apdus.toString());
        }
        List<String[]> answers = answers(c.str("fromApplet"));
        if (session.step == 0) {
            session.step = 1;
            for (Map.Entry<Integer, String> r : records(answers).entrySet())
                if (r.getValue().equals(loadId))
                    return undoReply(session.correlationId, session.transactionId, loadId, 60, "RESULT_OK", String.format("000C%02X0400", r.getKey()));
            sessions.remove("undo:" + session.transactionId);
            return undoReply(session.correlationId, session.transactionId, loadId, 60, "RESULT_ERROR_LOAD_NOT_IN_CARD", null);
        }
        sessions.remove("undo:" + session.transactionId);
        if (answers.isEmpty() || !answers.get(0)[1].toUpperCase().endsWith("9000"))
            return undoReply(session.correlationId, session.transactionId, loadId, 60, "RESULT_ERROR_CARD_WRITE", null);
        return undoReply(session.correlationId, session.transactionId, loadId, 100, "RESULT_OK", null);
    }

    private static JsonObject undoReply(String correlationId, String transactionId, String loadId, int progress, String status, String apdus) {
        return obj("correlationID", String.valueOf(correlationId), "transactionID", transactionId, "cardLoadID", String.valueOf(loadId),
                "data", escaped(answer("UndoCardLoadOutput", progress, status, apdus)));
    }

    /** The service's answer document; apdus are comma-separated C-APDUs numbered from 1. */
    private static String answer(String root, int progress, String status, String apdus) {
        StringBuilder xml = new StringBuilder("<a:" + root + " xmlns:a=\"urn:cardservice\"><a:BlackListed>false</a:BlackListed><a:Progress>")
                .append(progress).append("</a:Progress><a:ErrorCode>").append(status).append("</a:ErrorCode>");
        if (apdus != null) {
            xml.append("<Commands><Command Id=\"CMD\"><TransactionId>").append(progress).append("</TransactionId>");
            int id = 1;
            for (String apdu : apdus.split(",")) if (!apdu.isEmpty()) xml.append("<C-APDU id=\"").append(id++).append("\">").append(apdu).append("</C-APDU>");
            xml.append("</Command></Commands>");
        }
        return xml.append("</a:").append(root).append(">").toString();
    }

    /** The service sends its XML with the markup escaped. */
    private static String escaped(String xml) {
        return xml.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static List<String[]> answers(String fromApplet) {
        List<String[]> out = new ArrayList<>();
        if (fromApplet == null) return out;
        Matcher m = R_APDU.matcher(fromApplet);
        while (m.find()) out.add(new String[]{m.group(1), m.group(2)});
        return out;
    }

    static byte[] bytes(String hex) {
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return out;
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02X", b));
        return sb.toString();
    }
}
