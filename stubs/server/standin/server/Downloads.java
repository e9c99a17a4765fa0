/*
 * Back end stand-in endpoint update_download_size.php (each restore screen, on its own host): adds data_download,
 * the amount a restore fetched as the screen counts it (bytes or KB), to its service's downloaded total.
 * Fields: service_id, data_download. Answer: JSON {"status": true, "data_download": <the service's total>}, or
 * {"status": false} without a service or a whole amount. For tests, standin/download_size.php?service_id= answers
 * {"data_download": <total>}, or {} while nothing was reported.
 */
package standin.server;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class Downloads {

    /** The amount downloaded by each service (by service id). */
    private static final Map<String, Long> totals = new ConcurrentHashMap<>();

    private Downloads() {
    }

    static void register(Backend backend) {
        backend.route("/update_download_size.php", request -> {
            String service = request.param("service_id");
            String amount = String.valueOf(request.param("data_download"));
            if (service == null || service.isEmpty() || !amount.matches("\\d+")) {
                request.json(new JSONObject().put("status", false));
                return;
            }
            long total = totals.merge(service, Long.parseLong(amount), Long::sum);
            request.json(new JSONObject().put("status", true).put("data_download", total));
        });
        backend.route("/standin/download_size.php", request -> {
            Long total = totals.get(String.valueOf(request.param("service_id")));
            request.json(total == null ? new JSONObject() : new JSONObject().put("data_download", total));
        });
    }
}
