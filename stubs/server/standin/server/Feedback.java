/*
 * Back end stand-in endpoints of the users' feedback, kept in memory:
 * - review.php (the review dialog): user_id (a cloud user id), title, review, rating. A user who has reviewed
 *   the app gets that review back, whatever else is sent: {"status": "select", "title", "review" (both
 *   URL-encoded), "rating"}. Otherwise a title, a review and a rating of 1 to 5 make the user's review:
 *   {"status": "insert"}; without them (the dialog's look-up) the answer is {"status": "none"}.
 * - app_files/open_ticket.php (TicketActivity): clientId, title, body, priority; a client's ticket:
 *   {"result": "success", "id"}, or {"result": "error", "message"} for an unknown client or an empty field.
 * /standin/tickets?clientId=<id> answers the client's tickets ([{"title", "body", "priority"}]), for the tests.
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

final class Feedback {

    /** Each user's review, by cloud user id. */
    private static final Map<String, JSONObject> reviews = new ConcurrentHashMap<>();
    /** Each client's tickets, by client id. */
    private static final Map<String, List<JSONObject>> tickets = new ConcurrentHashMap<>();

    private Feedback() {
    }

    static void register(Backend backend) {
        backend.route("/review.php", request -> {
            String user = String.valueOf(request.value("user_id"));
            String title = request.value("title"), text = request.value("review");
            JSONObject review = reviews.get(user);
            if (review != null) {
                request.json(new JSONObject().put("status", "select")
                        .put("title", URLEncoder.encode(review.getString("title"), "UTF-8"))
                        .put("review", URLEncoder.encode(review.getString("review"), "UTF-8"))
                        .put("rating", review.getString("rating")));
            } else if (backend.cloud.byId(user) != null && title != null && !title.isEmpty() && text != null
                    && !text.isEmpty() && String.valueOf(request.value("rating")).matches("[1-5]")) {
                reviews.put(user, new JSONObject().put("title", title).put("review", text)
                        .put("rating", request.value("rating")));
                request.json(new JSONObject().put("status", "insert"));
            } else {
                request.json(new JSONObject().put("status", "none"));
            }
        });
        backend.route("/app_files/open_ticket.php", request -> {
            String client = String.valueOf(request.value("clientId"));
            JSONObject ticket = new JSONObject();
            for (String field : new String[]{"title", "body", "priority"}) {
                ticket.put(field, String.valueOf(request.value(field)));
            }
            if (backend.accounts.client(client) == null || ticket.getString("title").trim().isEmpty()
                    || ticket.getString("body").trim().isEmpty()) {
                request.error("A client's ticket needs a title and a body");
                return;
            }
            List<JSONObject> own = tickets.computeIfAbsent(client, c -> new CopyOnWriteArrayList<>());
            own.add(ticket);
            request.json(new JSONObject().put("result", "success").put("id", client + "-" + own.size()));
        });
        backend.route("/standin/tickets", request ->
                request.json(new JSONArray(tickets.getOrDefault(String.valueOf(request.param("clientId")),
                        new CopyOnWriteArrayList<>()))));
    }
}
