/*
 * Back end stand-in endpoint set_sim_card_name.php (the hubs' "name the SIM card" dialog): keeps the name the
 * user gave the SIM card of a service. Fields: service_id, iccid, card_name. Answer: JSON {"result": "success"},
 * or {"result": "error", "message": …} when a field is missing. /standin/sim_card_name?iccid=<ICCID> answers the
 * card's name (or "" when it has none), for the tests.
 */
package standin.server;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class SimCardNames {

    /** The name of each SIM card, by ICCID. */
    private static final Map<String, String> names = new ConcurrentHashMap<>();

    private SimCardNames() {
    }

    static void register(Backend backend) {
        backend.route("/set_sim_card_name.php", request -> {
            String iccid = request.param("iccid"), name = request.param("card_name");
            if (request.param("service_id") == null || iccid == null || name == null) {
                request.error("service_id, iccid and card_name are needed");
                return;
            }
            names.put(iccid, name);
            request.json(new JSONObject().put("result", "success"));
        });
        backend.route("/standin/sim_card_name", request ->
                request.text(names.getOrDefault(String.valueOf(request.param("iccid")), "")));
    }
}
