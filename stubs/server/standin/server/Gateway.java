/*
 * Stand-in for the card payment gateway (its payment page on jccpg.jccsecure.com) and for the billing system's
 * module that signs the gateway's requests and shows its answers (state in Accounts). It takes no payment: the
 * payment page never confirms one, so an invoice is paid only by a test's own /standin/pay_invoice.
 * - decrypt.php: invoice_id, client_id (ammount changes nothing: the invoice's total counts); the amount as the
 *   gateway takes it (12 digits of cents) and the request's signature: {"result": "success", "signature",
 *   "ammount"}, or {"result": "error", "message"} for an invoice not the client's.
 * - EcomPayment/RedirectAuthLink: the payment page, posted MerID, AcqID, OrderID (client/invoice), PurchaseAmt,
 *   PurchaseCurrency and Signature; shows the amount and order when the signature is the module's, else refuses.
 * - modules/gateways/callback/gatewaymodule.php: the page the gateway returns to, OrderID; "Success" when the
 *   invoice is paid, else "Payment not completed".
 */
package standin.server;

import static java.nio.charset.StandardCharsets.UTF_8;

import org.json.JSONObject;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.util.Base64;

final class Gateway {

    /** The merchant's password, which the module and the gateway share. */
    private static final String PASSWORD = "stand-in merchant";

    private Gateway() {
    }

    static void register(Backend backend) {
        Accounts accounts = backend.accounts;
        backend.route("/decrypt.php", request -> {
            Accounts.Invoice invoice = accounts.invoice(request.value("invoice_id"));
            if (invoice == null || !String.valueOf(invoice.client.id).equals(request.value("client_id"))) {
                request.error("No invoice "
                        + request.value("invoice_id") + " of client " + request.value("client_id"));
                return;
            }
            String amount = String.format("%012d", new BigDecimal(invoice.amount).movePointRight(2).longValueExact());
            request.json(new JSONObject().put("result", "success").put("ammount", amount).put("signature",
                    signature("YOUR_MERCHANT_ID", "YOUR_ACQUIRER_ID", invoice.client.id + "/" + invoice.id, amount,
                            "978")));
        });
        backend.route("/EcomPayment/RedirectAuthLink", request -> {
            String signature = signature(request.param("MerID"), request.param("AcqID"), request.param("OrderID"),
                    request.param("PurchaseAmt"), request.param("PurchaseCurrency"));
            page(request, signature.equals(request.param("Signature"))
                    ? "Pay " + new BigDecimal(request.param("PurchaseAmt")).movePointLeft(2) + " EUR for order "
                    + request.param("OrderID") + ". Card payments are not taken here."
                    : "This payment request is not signed by the merchant.");
        });
        backend.route("/modules/gateways/callback/gatewaymodule.php", request -> {
            String orderId = String.valueOf(request.param("OrderID"));
            Accounts.Invoice invoice = accounts.invoice(orderId.substring(orderId.indexOf('/') + 1));
            synchronized (accounts) {
                page(request, invoice != null && invoice.status.equals("Paid") ? "Success: invoice " + invoice.id
                        + " is paid." : "Payment not completed: order " + orderId + " is unpaid.");
            }
        });
    }

    private static String signature(String... fields) throws Exception {
        StringBuilder text = new StringBuilder(PASSWORD);
        for (String field : fields) {
            text.append(field);
        }
        return Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-1").digest(text.toString().getBytes(UTF_8)));
    }

    private static void page(Request request, String text) throws Exception {
        request.reply(200, "text/html; charset=utf-8",
                ("<html><body><p>" + text + "</p></body></html>").getBytes(UTF_8));
    }
}
