// Stand-in for the app's back-end: travel cards (the BFF's /travelCards and /legal endpoints, the platform's
// /authenticate, /getProducts, /getPrice and /passes endpoints), from the data file's card types, issued cards and
// products (the NFC exchange is in CardExchangeEndpoints), the company mobility plans of the data file's invitations,
// and the municipal account's /myCascais calls. A card joins the user's cards when identified (holder's id number) or
// saved after a read; a product bought for it becomes a pending load on the card once its card payment is paid (3-D
// Secure, paid only by a test).
package belnolor.belnolor.testing.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import static belnolor.belnolor.testing.backend.BackendServer.PLAT;
import static belnolor.belnolor.testing.backend.BackendServer.fail;
import static belnolor.belnolor.testing.backend.BackendServer.obj;
import static belnolor.belnolor.testing.backend.BackendServer.ok;
import static belnolor.belnolor.testing.backend.BackendServer.status;
import static belnolor.belnolor.testing.backend.TransitEndpoints.time;

final class TravelCardEndpoints {
    private TravelCardEndpoints() {
    }

    static void register(BackendServer s) {
        s.on("GET", "/travelCards/getAvailable", c -> ok(s.store.list("travelCardTypes").deepCopy()));
        s.on("GET", "/legal/activeOperators", c -> ok(s.store.list("operators").deepCopy()));
        s.on("POST", "/travelCards/identify", c -> identify(s.store, c));
        s.on("POST", "/travelCards/user/get", c -> userCards(s.store, c));
        s.on("POST", "/travelCards/save", c -> save(s.store, c));
        s.on("POST", "/travelCards/remove", c -> remove(s.store, c));
        s.on("POST", "/travelCards/migratePhysical", c -> migrate(s.store, c));
        s.on("POST", "/travelCards/history/get", c -> history(s.store, c));
        s.on("POST", "/travelCards/invoice/get", c -> invoice(s.store, c));
        s.on("POST", "/travelCards/cancelTitle", c -> cancelLoad(s.store, c, c.str("pickTransactionId"), false));
        s.on("GET", "/invoices/{id}", c -> new BackendServer.Reply(200, "%PDF-1.4\n% invoice " + c.p("id") + "\n%%EOF\n", "application/pdf"));
        s.on("GET", PLAT + "/authenticate", c -> obj("token", "app-session-" + c.uid));
        s.on("POST", PLAT + "/getProducts", c -> products(s.store, c));
        s.on("POST", PLAT + "/getPrice", c -> price(s.store, c));
        s.on("POST", PLAT + "/passes/user/fare/register", c -> registerFare(s.store, c));
        s.on("POST", PLAT + "/passes/user/fare/cancel", c -> cancelLoad(s.store, c, c.str("pickTransactionId"), true));
        s.on("POST", PLAT + "/passes/didSetCardLoad", c -> written(s.store, c, true));
        s.on("POST", PLAT + "/passes/didSetCardLoad/undo", c -> cancelLoad(s.store, c, c.str("pickTransactionId"), true));
        s.on("POST", PLAT + "/passes/user/fare/save", c -> written(s.store, c, true));
        s.on("POST", PLAT + "/passes/mobilityPlan/invitation/action", c -> invitation(s.store, c));
        s.on("POST", PLAT + "/passes/mobilityPlan/user/changeCard", c -> movePlan(s.store, c, c.str("previousCardSerialNumber"), c.str("newCardSerialNumber")));
        s.on("POST", PLAT + "/passes/mobilityPlan/user/revoke", c -> movePlan(s.store, c, c.str("cardSerialNumber"), null));
        CardExchangeEndpoints.register(s);
        // the municipal account: its customer record (none in the data file unless listed) and the QR signing token
        s.on("POST", "/myCascais/customer", c -> {
            JsonObject customer = s.store.find("myCascaisCustomers", "myCascaisID", c.str("myCascaisID"));
            return customer != null ? ok(customer.deepCopy()) : fail("MyCascais", "Cliente desconhecido");
        });
        s.on("GET", "/myCascais/token", c -> ok(obj("token", "masai-" + c.uid)));
    }

    /** Body {inviteId, action accept|decline, cardSerialNumber}: accepting puts the company's plan on the user's card. */
    private static Object invitation(Store store, BackendServer.Call c) {
        JsonObject invite = store.find("mobilityPlanInvitations", "inviteId", c.str("inviteId"));
        if (invite == null) return BackendServer.statusError("Plano de mobilidade", "Convite desconhecido");
        if (!"accept".equals(c.str("action"))) return status("OK");
        JsonObject card = card(store, c.uid, c.str("cardSerialNumber"), null);
        if (card == null) return BackendServer.statusError("Plano de mobilidade", "Cartão desconhecido");
        card.add("mobilityPlan", invite.get("company"));
        return status("OK");
    }

    /** The plan on the card "from" goes to the card "to" (revoked when to is null). */
    private static Object movePlan(Store store, BackendServer.Call c, String from, String to) {
        JsonObject card = card(store, c.uid, from, null);
        JsonObject target = to == null ? null : card(store, c.uid, to, null);
        if (card == null || !card.has("mobilityPlan") || (to != null && target == null))
            return BackendServer.statusError("Plano de mobilidade", "Sem plano de mobilidade");
        JsonElement plan = card.remove("mobilityPlan");
        if (target != null) target.add("mobilityPlan", plan);
        return status("OK");
    }

    /** The user's card with that serial number (or scannablePassId when no serial comes), or null. */
    private static JsonObject card(Store store, String uid, String serial, String passId) {
        for (JsonElement e : store.userList(uid, "travelCards")) {
            JsonObject card = e.getAsJsonObject();
            if (serial != null ? card.get("serialNumber").getAsString().equals(serial)
                    : passId != null && card.get("scannablePassId").getAsString().equals(passId)) return card;
        }
        return null;
    }

    /** Pass_DTO of a kept card: the data file's card with its loads; the holder's id number stays on the server. */
    private static JsonObject pass(Store store, JsonObject card) {
        JsonObject out = store.resolve(card);
        out.remove("idNumber");
        return out;
    }

    /** Body {idNumber, scannablePassId}: the issued card of that holder joins the user's cards. */
    private static Object identify(Store store, BackendServer.Call c) {
        for (JsonElement e : store.list("travelCards")) {
            JsonObject card = e.getAsJsonObject();
            if (card.get("idNumber").getAsString().equalsIgnoreCase(String.valueOf(c.str("idNumber")).trim())
                    && card.get("scannablePassId").getAsString().equals(c.str("scannablePassId"))) {
                JsonObject own;
                synchronized (store) {
                    own = card(store, c.uid, card.get("serialNumber").getAsString(), null);
                    if (own == null) {
                        own = card.deepCopy();
                        store.userList(c.uid, "travelCards").add(own);
                    }
                }
                return ok(pass(store, own));
            }
        }
        return fail("Cartão não encontrado", "Não há cartão deste tipo com esse número de identificação");
    }

    /** Body {cardSerialNumber?}: the user's cards (all, or the one). */
    private static Object userCards(Store store, BackendServer.Call c) {
        JsonArray out = new JsonArray();
        synchronized (store) {
            for (JsonElement e : store.userList(c.uid, "travelCards")) {
                JsonObject card = e.getAsJsonObject();
                if (c.str("cardSerialNumber") == null || card.get("serialNumber").getAsString().equals(c.str("cardSerialNumber")))
                    out.add(withCancelDetails(store, c.uid, pass(store, card)));
            }
        }
        return ok(out);
    }

    /** The app sends a card's dates as epoch seconds; the server keeps and serves them as {"time": seconds}. */
    private static void serverDates(JsonElement e) {
        if (e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) serverDates(x);
        if (!e.isJsonObject()) return;
        for (java.util.Map.Entry<String, JsonElement> f : e.getAsJsonObject().entrySet()) {
            if (f.getKey().endsWith("Date") && f.getValue().isJsonPrimitive() && f.getValue().getAsJsonPrimitive().isNumber())
                f.setValue(obj("time", f.getValue()));
            else serverDates(f.getValue());
        }
    }

    /** A card's copy saved from a read knows no cancel terms: the server adds those of its own loads not cancelled. */
    private static JsonObject withCancelDetails(Store store, String uid, JsonObject pass) {
        if (!pass.has("transactions")) return pass;
        for (JsonElement e : pass.getAsJsonArray("transactions")) {
            JsonObject t = e.getAsJsonObject();
            JsonObject load = t.has("cardLoadId") && !t.has("cancelDetails") ? store.findOwn(uid, "cardLoads", "cardLoadId", t.get("cardLoadId").getAsString()) : null;
            if (load != null && !load.get("cancelled").getAsBoolean()) t.add("cancelDetails", load.getAsJsonObject("transaction").get("cancelDetails"));
        }
        return pass;
    }

    /** Body: a card read from NFC (Pass_DTO.getBelnolorWsObject); kept as the user's, replacing an earlier copy. */
    private static Object save(Store store, BackendServer.Call c) {
        if (c.str("serialNumber") == null) return fail("Cartão", "Cartão sem número de série");
        synchronized (store) {
            JsonObject existing = card(store, c.uid, c.str("serialNumber"), null);
            if (existing != null) store.userList(c.uid, "travelCards").remove(existing);
            JsonObject card = c.body.deepCopy();
            card.remove("language");
            serverDates(card);
            if (!card.has("transactions")) card.add("transactions", existing != null ? existing.get("transactions") : new JsonArray());
            store.userList(c.uid, "travelCards").add(card);
        }
        return ok(null);
    }

    private static Object remove(Store store, BackendServer.Call c) {
        synchronized (store) {
            JsonObject card = card(store, c.uid, c.str("serialNumber"), c.str("scannablePassId"));
            if (card == null) return fail("Cartão", "Cartão desconhecido");
            if (card.has("canRemove") && !card.get("canRemove").getAsBoolean()) return fail("Cartão", "Este cartão não pode ser removido");
            store.userList(c.uid, "travelCards").remove(card);
        }
        return ok(null);
    }

    private static Object migrate(Store store, BackendServer.Call c) {
        synchronized (store) {
            JsonObject card = card(store, c.uid, c.str("serialNumber"), c.str("scannablePassId"));
            if (card == null) return fail("Cartão", "Cartão desconhecido");
            if (!card.has("canMigrateToDigital") || !card.get("canMigrateToDigital").getAsBoolean())
                return fail("Cartão", "Este cartão não pode passar a digital");
            card.addProperty("type", "digital");
            card.addProperty("canMigrateToDigital", false);
        }
        return ok(null);
    }

    /** Body {cardSerialNumber}: the card's purchases (PassFare_DTO), newest first. */
    private static Object history(Store store, BackendServer.Call c) {
        JsonArray out = new JsonArray();
        synchronized (store) {
            JsonArray loads = store.userList(c.uid, "cardLoads");
            for (int i = loads.size() - 1; i >= 0; i--) {
                JsonObject load = loads.get(i).getAsJsonObject();
                if (!load.get("cardSerialNumber").getAsString().equals(String.valueOf(c.str("cardSerialNumber")))) continue;
                out.add(obj("id", i + 1, "pickTransactionId", load.get("pickTransactionId"), "cardLoadId", load.get("cardLoadId"), "productId", load.get("productId"), "productName", load.get("productName"),
                        "price", load.get("price"), "currency", "EUR", "type", load.get("cancelled").getAsBoolean() ? "CANCELLATION" : "PURCHASE",
                        "description", load.get("productName"), "purchaseDate", time(store, load.get("purchaseDate").getAsLong()),
                        "billingDetails", obj("requestInvoiceID", load.get("pickTransactionId"), "paymentMethod", "card"),
                        "fare", obj("desc", load.get("productName"), "value", load.get("price"), "currency", "EUR"),
                        "cancelDetails", load.get("cancelled").getAsBoolean() ? null : load.getAsJsonObject("transaction").get("cancelDetails")));
            }
        }
        return ok(out);
    }

    private static Object invoice(Store store, BackendServer.Call c) {
        String id = c.str("requestInvoiceID");
        if (store.findOwn(c.uid, "cardLoads", "pickTransactionId", id) == null) return fail("Fatura", "Fatura desconhecida");
        String url = "http://" + c.host + "/invoices/" + id;
        return ok(obj("invoiceURL", url, "changeInvoiceURL", url));
    }

    /** Body {scannablePassId, groupByFare}: the data file's products for that card type. */
    private static Object products(Store store, BackendServer.Call c) {
        JsonArray out = new JsonArray();
        for (JsonElement e : store.list("travelCardProducts")) {
            JsonObject p = e.getAsJsonObject();
            if (p.get("scannablePassId").getAsString().equals(c.str("scannablePassId")))
                out.add(obj("id", p.get("productId"), "name", p.get("name"), "desc", p.get("desc"), "defaultPrice", p.get("price"),
                        "currency", "EUR", "paymentMethod", "card"));
        }
        return obj("code", "000", "products", out);
    }

    /** Body {productID}: "OK" with the product's name, price and validity. */
    private static Object price(Store store, BackendServer.Call c) {
        JsonObject p = store.find("travelCardProducts", "productId", c.str("productID"));
        if (p == null) return obj("status", "RESULT_ERROR_PRODUCT_NOT_AVAILABLE");
        long now = store.now();
        return obj("status", "OK", "name", p.get("name"), "price", p.get("price").getAsString(), "validFrom", now,
                "validUntil", now + p.get("validDays").getAsLong() * 86400);
    }

    /**
     * Body {productId, productName, price, cardSerialNumber, scannablePassId, cardToken, chargeToken?}: without a
     * chargeToken it starts the card payment (3-D Secure); with it, once paid, the product becomes a pending load.
     */
    private static Object registerFare(Store store, BackendServer.Call c) {
        JsonObject product = store.find("travelCardProducts", "productId", c.str("productId"));
        JsonObject card = card(store, c.uid, c.str("cardSerialNumber"), c.str("scannablePassId"));
        if (product == null || card == null) return obj("status", "Error", "data", obj("title", "Carregamento", "message", "Produto ou cartão desconhecido"));
        if (c.str("chargeToken") == null) {
            if (c.str("cardToken") == null) return obj("status", "Error", "data", obj("title", "Pagamento", "message", "Cartão de pagamento em falta"));
            JsonObject started = PaymentEndpoints.threeDSecure(store, c, "cardCharge", product.get("price").getAsDouble() / 100);
            return obj("status", "OK", "data", started.get("data"));
        }
        JsonObject payment = store.payment(c.str("chargeToken"));
        if (payment == null || !store.isPaid(c.str("chargeToken")))
            return obj("status", "Error", "data", obj("title", "Pagamento", "message", "Pagamento não autorizado"));
        JsonObject transaction;
        synchronized (store) {
            JsonObject done = store.findOwn(c.uid, "cardLoads", "payment", c.str("chargeToken"));
            if (done != null) return obj("status", "OK", "transaction", done.get("transaction"));
            long now = store.now();
            String pickId = store.newId("pick-"), loadId = store.newId("load-");
            JsonObject pending = obj("cardLoadId", loadId, "productId", product.get("productId"), "productName", product.get("name"),
                    "amount", product.get("price"), "pickTransactionId", pickId, "purchaseDate", time(store, now),
                    "expireDate", time(store, now + product.get("validDays").getAsLong() * 86400),
                    "isCancellable", true, "cancelUntilDate", time(store, now + 86400));
            transaction = obj("id", loadId, "cardId", card.get("cardId"), "productId", product.get("productId"),
                    "productName", product.get("name"), "loadDate", time(store, now), "loadOperator", "App",
                    "transactionInCard", false, "cardLoadId", loadId, "pendingLoad", pending,
                    "cancelDetails", obj("isCancellable", true, "cancelUntilDate", time(store, now + 86400)));
            card.getAsJsonArray("transactions").add(transaction);
            store.userList(c.uid, "cardLoads").add(obj("pickTransactionId", pickId, "cardLoadId", loadId, "payment", c.str("chargeToken"),
                    "cardSerialNumber", card.get("serialNumber"), "productId", product.get("productId"), "productName", product.get("name"),
                    "price", product.get("price"), "purchaseDate", now, "cancelled", false, "transaction", transaction));
        }
        return obj("status", "OK", "transaction", transaction);
    }

    /**
     * Body {cardLoadId, pickTransactionId}: the app wrote the pending load on the card (or, with written false, took
     * it back off): the load is then in the card, no longer pending.
     */
    private static Object written(Store store, BackendServer.Call c, boolean written) {
        synchronized (store) {
            JsonObject load = store.findOwn(c.uid, "cardLoads", "pickTransactionId", c.str("pickTransactionId"));
            if (load == null) load = store.findOwn(c.uid, "cardLoads", "cardLoadId", c.str("cardLoadId"));
            if (load == null || load.get("cancelled").getAsBoolean()) return BackendServer.statusError("Carregamento", "Carregamento desconhecido");
            JsonObject transaction = load.getAsJsonObject("transaction");
            transaction.addProperty("transactionInCard", written);
            transaction.addProperty("isIssued", written);
            if (written && transaction.has("pendingLoad")) load.add("pendingLoad", transaction.remove("pendingLoad"));
            if (!written && load.has("pendingLoad")) transaction.add("pendingLoad", load.remove("pendingLoad"));
        }
        return status("OK");
    }

    /** A pending load not yet written on the card, or a load the app took off the card (undo), is cancelled and leaves the card. */
    private static Object cancelLoad(Store store, BackendServer.Call c, String pickId, boolean platform) {
        synchronized (store) {
            JsonObject load = store.findOwn(c.uid, "cardLoads", "pickTransactionId", pickId);
            if (load == null || load.get("cancelled").getAsBoolean())
                return platform ? BackendServer.statusError("Carregamento", "Carregamento desconhecido") : fail("Carregamento", "Carregamento desconhecido");
            load.addProperty("cancelled", true);
            JsonObject card = card(store, c.uid, load.get("cardSerialNumber").getAsString(), null);
            if (card != null) card.getAsJsonArray("transactions").remove(load.get("transaction"));
        }
        return platform ? status("OK") : ok(null);
    }
}
