// Stand-in for the app's back-end: the payment endpoints (MB WAY on the platform, card capture and card charge on the
// card-acquirer proxy). A billing stand-in: every payment is started unpaid and its confirmation is refused until a
// test calls BackendServer.markPaid(id) with its id (or the MB WAY alias token, or the chargeToken of a card).
package belnolor.belnolor.testing.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import static belnolor.belnolor.testing.backend.BackendServer.PLAT;
import static belnolor.belnolor.testing.backend.BackendServer.fail;
import static belnolor.belnolor.testing.backend.BackendServer.obj;
import static belnolor.belnolor.testing.backend.BackendServer.ok;

final class PaymentEndpoints {
    private PaymentEndpoints() {
    }

    static void register(BackendServer s) {
        s.on("POST", PLAT + "/mbway/createMerchantAlias", c -> merchantAlias(s.store, c));
        s.on("POST", PLAT + "/mbway/requestFinancialOperation", c -> financialOperation(s.store, c));
        s.on("POST", PLAT + "/mbway/cancelOperation", c -> cancelOperation(s.store, c));
        s.on("POST", "/captureCard", c -> threeDSecure(s.store, c, "cardCapture", 0));
        s.on("POST", "/confirmCaptureCard", c -> confirmCapture(s.store, c));
        s.on("POST", "/chargeCard", c -> charge(s.store, c));
        s.on("POST", "/confirmChargeCard", c -> confirmCharge(s.store, c));
        s.onWithoutLogin("GET", "/3dsok", c -> new BackendServer.Reply(200, "<html><body>OK</body></html>", "text/html; charset=utf-8"));
        s.on("GET", "/travelCards/getCardChargePayment", c -> ok(obj("minimumValue", 1.0, "currency", "EUR")));
    }

    /** Body {aliasName (phone), posID, ...}: a new MB WAY payment, given as its 128-character alias token. */
    private static Object merchantAlias(Store store, BackendServer.Call c) {
        String phone = c.str("newAliasName") != null ? c.str("newAliasName") : c.str("aliasName");
        if (phone == null || !phone.replaceAll("[^0-9]", "").matches("(351)?9\\d{8}")) return obj("code", "113", "message", "wrong phone number");
        JsonObject payment = store.newPayment(c.uid, "mbway", 0, phone);
        return obj("code", "0", "token", Store.aliasToken(payment.get("id").getAsString()));
    }

    /** Body {aliasName, operID, amount, purchaseToken}: "000" once the payment is paid, else declined ("101"). */
    private static Object financialOperation(Store store, BackendServer.Call c) {
        JsonObject payment = store.payment(c.str("aliasName"));
        if (payment == null || !c.uid.equals(payment.get("uid").getAsString())) return obj("code", "404", "message", "unknown operation");
        synchronized (store) {
            payment.addProperty("operID", c.str("operID"));
            if (c.body.has("amount")) payment.addProperty("amount", c.body.get("amount").getAsDouble() / 100);
        }
        return store.isPaid(payment.get("id").getAsString()) ? obj("code", "000", "operID", c.str("operID"))
                : obj("code", "101", "message", "payment not authorised");
    }

    private static Object cancelOperation(Store store, BackendServer.Call c) {
        JsonObject payment = store.payment(c.str("aliasName"));
        if (payment == null) return obj("code", "404", "message", "unknown operation");
        synchronized (store) {
            payment.addProperty("cancelled", true);
        }
        return obj("code", "000", "operID", c.str("operID"));
    }

    /** A started card payment that waits for 3-D Secure: its chargeToken is the payment id. */
    static JsonObject threeDSecure(Store store, BackendServer.Call c, String kind, double amount) {
        JsonObject payment = store.newPayment(c.uid, kind, amount, c.str("cardToken"));
        String id = payment.get("id").getAsString();
        String base = "http://" + c.host;
        return ok(obj("chargeToken", id,
                "redirectToACSForm", "<html><body><form action=\"" + base + "/3dsok\" method=\"get\"><input type=\"hidden\" name=\"chargeToken\" value=\""
                        + id + "\"/><button type=\"submit\">OK</button></form></body></html>",
                "sessionRedirectURL", base + "/3dsok"));
    }

    /** Body {chargeToken}: the card's token once the capture is paid. */
    private static Object confirmCapture(Store store, BackendServer.Call c) {
        JsonObject payment = store.payment(c.str("chargeToken"));
        if (payment == null || !"cardCapture".equals(payment.get("kind").getAsString())) return fail("Cartão", "Operação desconhecida");
        if (!store.isPaid(payment.get("id").getAsString())) return fail("Cartão", "Cartão não autorizado");
        JsonObject card;
        synchronized (store) {
            if (!payment.has("cardToken")) payment.addProperty("cardToken", store.newId("card-"));
            card = obj("cardToken", payment.get("cardToken").getAsString());
        }
        return ok(card);
    }

    /** Body {cardToken, amount (cents), splitList}: always asks for 3-D Secure. */
    private static Object charge(Store store, BackendServer.Call c) {
        if (c.str("cardToken") == null || !c.body.has("amount")) return fail("Pagamento", "Dados de pagamento em falta");
        return threeDSecure(store, c, "cardCharge", c.body.get("amount").getAsDouble() / 100);
    }

    /** Body {chargeToken, amount}: a transactionId once the charge is paid. */
    private static Object confirmCharge(Store store, BackendServer.Call c) {
        JsonObject payment = store.payment(c.str("chargeToken"));
        if (payment == null || !"cardCharge".equals(payment.get("kind").getAsString())) return fail("Pagamento", "Operação desconhecida");
        if (!store.isPaid(payment.get("id").getAsString())) return fail("Pagamento", "Pagamento não autorizado");
        return ok(obj("transactionId", transactionId(store, payment)));
    }

    static String transactionId(Store store, JsonObject payment) {
        synchronized (store) {
            if (!payment.has("transactionId")) payment.addProperty("transactionId", "tx-" + payment.get("id").getAsString());
            return payment.get("transactionId").getAsString();
        }
    }

    /**
     * Whether the payment details the app sends with a purchase ({"operations":[...]}, PaymentDetails_DTO) are all
     * paid: card operations by their transactionId, MB WAY ones by their alias token.
     */
    static boolean paid(Store store, JsonElement paymentDetails) {
        if (paymentDetails == null || !paymentDetails.isJsonObject()) return false;
        JsonElement operations = paymentDetails.getAsJsonObject().get("operations");
        if (operations == null || !operations.isJsonArray() || operations.getAsJsonArray().size() == 0) return false;
        for (JsonElement e : operations.getAsJsonArray()) {
            JsonObject op = e.getAsJsonObject();
            String id = op.has("aliasName") ? op.get("aliasName").getAsString()
                    : op.has("transactionId") ? store.paymentByTransaction(op.get("transactionId").getAsString()) : null;
            if (id == null || !store.isPaid(id)) return false;
        }
        return true;
    }
}
