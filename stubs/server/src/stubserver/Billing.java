// Stand-in for the app's servers: the payment aggregator (JSON:API style). It only records payments;
// none is ever paid through HTTP - a test marks one paid with StubServer.setPaymentPaid.
package stubserver;

import com.google.gson.JsonObject;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Billing {

    static final String TYPE = "order_payments";

    /** One payment: the attributes as sent back, plus its owner. */
    static final class Payment {
        String id;
        String clientId;
        long orderId;
        JsonObject attributes;
    }

    private final Map<String, Payment> payments = new LinkedHashMap<>();
    private final StubServer server;
    private final ZoneId zone;
    private int nextId = 1;

    Billing(StubServer server, ZoneId zone) {
        this.server = server;
        this.zone = zone;
    }

    /**
     * POST clients/{client}/payments, POST clients/{client}/payments/{id}/cancel|reject,
     * GET clients/{client}/payments/{id}.
     */
    synchronized Http.Reply handle(Http.Request r) {
        String[] parts = r.path.split("/");
        if (parts.length < 3 || !"clients".equals(parts[0]) || !"payments".equals(parts[2])) {
            return errors(404, "not_found", "unknown path " + r.path);
        }
        String clientId = parts[1];
        if (parts.length == 3 && "POST".equals(r.method)) {
            return create(clientId, r.json());
        }
        Payment payment = parts.length >= 4 ? payments.get(parts[3]) : null;
        if (payment == null || !payment.clientId.equals(clientId)) {
            return errors(404, "not_found", "payment not found");
        }
        if (parts.length == 4 && "GET".equals(r.method)) {
            return Http.Reply.json(document(payment));
        }
        if (parts.length == 5 && "POST".equals(r.method)) {
            String status = Http.str(payment.attributes, "status");
            if (!"pending".equals(status)) {
                return errors(409, "conflict", "payment is " + status);
            }
            if ("cancel".equals(parts[4])) {
                JsonObject attributes = Http.obj(Http.obj(r.json(), "data"), "attributes");
                long orderId = (long) Http.num(attributes, "order_id", -1);
                if (orderId <= 0) {
                    return errors(422, "invalid", "order_id is required");
                }
                finish(payment, "cancelled");
                server.log("payment " + payment.id + " cancelled for order " + orderId);
                return Http.Reply.empty(204);
            }
            if ("reject".equals(parts[4])) {
                finish(payment, "rejected");
                server.log("payment " + payment.id + " rejected");
                return Http.Reply.empty(204);
            }
        }
        return errors(404, "not_found", "unknown path " + r.path);
    }

    private Http.Reply create(String clientId, JsonObject body) {
        JsonObject data = Http.obj(body, "data");
        JsonObject in = Http.obj(data, "attributes");
        if (data == null || !TYPE.equals(Http.str(data, "type")) || in == null) {
            return errors(422, "invalid", "data.type order_payments with attributes is required");
        }
        double amount = Http.num(in, "amount", -1);
        String currency = Http.str(in, "currency");
        if (amount <= 0 || currency == null || Http.str(in, "pay_token") == null) {
            return errors(422, "invalid", "amount, currency and pay_token are required");
        }
        Payment payment = new Payment();
        payment.id = "pay-" + nextId++;
        payment.clientId = clientId;
        payment.orderId = (long) Http.num(in, "order_id", 0);
        JsonObject a = new JsonObject();
        a.addProperty("card_id", "");
        a.addProperty("amount", String.format(Locale.US, "%.2f", amount));
        a.addProperty("comission", "0.00");
        a.addProperty("currency", currency.toUpperCase(Locale.ROOT));
        a.addProperty("description", payment.orderId > 0 ? "Оплата заказа " + payment.orderId : "Оплата поездки");
        a.addProperty("status", "pending");
        a.addProperty("created", Http.iso(System.currentTimeMillis(), zone));
        a.addProperty("finished", "");
        a.addProperty("payment_systems", Http.str(in, "payment_systems"));
        a.addProperty("taxi_id", Http.str(in, "taxi_id"));
        payment.attributes = a;
        payments.put(payment.id, payment);
        server.log("payment " + payment.id + " created: " + a.get("amount").getAsString() + " " + currency
                + " client " + clientId + (payment.orderId > 0 ? " order " + payment.orderId : ""));
        return Http.Reply.json(201, document(payment));
    }

    private void finish(Payment payment, String status) {
        payment.attributes.addProperty("status", status);
        payment.attributes.addProperty("finished", Http.iso(System.currentTimeMillis(), zone));
    }

    private static JsonObject document(Payment payment) {
        JsonObject data = new JsonObject();
        data.addProperty("id", payment.id);
        data.addProperty("type", TYPE);
        data.add("attributes", payment.attributes.deepCopy());
        JsonObject root = new JsonObject();
        root.add("data", data);
        return root;
    }

    private static Http.Reply errors(int status, String code, String detail) {
        JsonObject error = new JsonObject();
        error.addProperty("status", String.valueOf(status));
        error.addProperty("code", code);
        error.addProperty("detail", detail);
        com.google.gson.JsonArray list = new com.google.gson.JsonArray();
        list.add(error);
        JsonObject root = new JsonObject();
        root.add("errors", list);
        return Http.Reply.json(status, root);
    }

    // For tests (Java calls only)

    /** Marks a pending payment paid; returns its order id (0 if none), or -1 if it cannot be paid. */
    synchronized long setPaid(String paymentId) {
        Payment payment = payments.get(paymentId);
        if (payment == null || !"pending".equals(Http.str(payment.attributes, "status"))) {
            return -1;
        }
        finish(payment, "success");
        server.log("payment " + paymentId + " paid");
        return payment.orderId;
    }

    synchronized double amount(String paymentId) {
        Payment payment = payments.get(paymentId);
        return payment == null ? 0 : Http.num(payment.attributes, "amount", 0);
    }

    synchronized JsonObject get(String paymentId) {
        Payment payment = payments.get(paymentId);
        return payment == null ? null : document(payment).getAsJsonObject("data");
    }

    synchronized List<String> ids() {
        return new ArrayList<>(payments.keySet());
    }
}
