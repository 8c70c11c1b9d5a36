// Stand-in for the sellers' API server (https://routes.example/api/), which can't be had here: the
// endpoints that the app calls, served on 127.0.0.1 at a free port, with all its state in memory.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;

public class ApiServer implements AutoCloseable {
    private static final List<String> TURNS = List.of("manana", "tarde");
    private static final List<String> TYPES = List.of("venta", "nuevo_cliente", "visita_cliente", "cobranza", "entrega", "pausa", "otro");
    private static final List<String> CLIENT_FIELDS = List.of("nombre", "apellidos", "telefono", "nombre_tienda");

    private static class Seller {
        final String password, name;
        String activeTurn;
        final Map<String, LocalDate> usedOn = new HashMap<>();
        final JSONArray clients = new JSONArray(), points = new JSONArray();
        final List<JSONObject> stops = new ArrayList<>();
        Seller(String password, String name) { this.password = password; this.name = name; }
    }

    private static class Refusal extends Exception {
        final int status;
        Refusal(int status, String message) { super(message); this.status = status; }
    }

    private final HttpServer server;
    private final Map<String, Seller> sellers = new HashMap<>(), tokens = new HashMap<>();
    private int nextClientId = 1;

    public ApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    public synchronized void seller(String email, String password, String name) { sellers.put(email, new Seller(password, name)); }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/"; }

    /** The positions that the seller's tracking sent, in the order received. */
    public synchronized JSONArray points(String email) { return sellers.get(email).points; }

    @Override public void close() { server.stop(0); }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath().substring("/api/".length());
            answer = answer(route, text.isBlank() ? new JSONObject() : new JSONObject(text), auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null).toString();
        } catch (Refusal refusal) {
            status = refusal.status;
            answer = new JSONObject(Map.of("message", refusal.getMessage())).toString();
        } catch (Exception e) {
            status = 400;
            answer = new JSONObject(Map.of("message", "Datos no válidos.")).toString();
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    private static void check(boolean ok, String message) throws Refusal { if (!ok) throw new Refusal(422, message); }

    private static boolean used(Seller seller, String turn) { return LocalDate.now().equals(seller.usedOn.get(turn)); }

    private JSONObject answer(String route, JSONObject body, String token) throws Exception {
        if (route.equals("POST login")) {
            Seller seller = sellers.get(body.optString("email"));
            check(seller != null && seller.password.equals(body.optString("password")), "Correo o contraseña incorrectos.");
            String newToken = UUID.randomUUID().toString();
            tokens.put(newToken, seller);
            return new JSONObject().put("token", newToken).put("vendedor", new JSONObject().put("nombre", seller.name));
        }
        Seller seller = tokens.get(token);
        if (seller == null) throw new Refusal(401, "Tu sesión no es válida. Inicia sesión nuevamente.");
        switch (route) {
            case "POST logout":
                tokens.remove(token);
                return new JSONObject();
            case "GET me": {
                JSONObject turns = new JSONObject();
                for (String turn : TURNS) turns.put(turn, new JSONObject().put("usado", used(seller, turn)));
                return new JSONObject().put("turnos", turns).put("recorrido_activo", seller.activeTurn != null)
                    .put("turno_activo", seller.activeTurn == null ? JSONObject.NULL : seller.activeTurn);
            }
            case "POST recorrido/iniciar": {
                String turn = body.optString("turno");
                check(TURNS.contains(turn), "Turno no válido.");
                check(seller.activeTurn == null, "Ya tienes un recorrido activo.");
                check(!used(seller, turn), "Ese turno ya fue realizado hoy.");
                seller.activeTurn = turn;
                return new JSONObject();
            }
            case "POST recorrido/ubicacion":
                check(seller.activeTurn != null, "No tienes un recorrido activo.");
                seller.points.put(new JSONObject().put("latitud", body.getDouble("latitud")).put("longitud", body.getDouble("longitud")).put("precision", body.optDouble("precision")));
                return new JSONObject();
            case "POST recorrido/finalizar":
                check(seller.activeTurn != null, "No tienes un recorrido activo.");
                seller.usedOn.put(seller.activeTurn, LocalDate.now());
                seller.activeTurn = null;
                return new JSONObject();
            case "GET clientes":
                return new JSONObject().put("clientes", seller.clients);
            case "POST clientes": {
                JSONObject client = new JSONObject().put("id", nextClientId);
                for (String field : CLIENT_FIELDS) {
                    check(!body.optString(field).isBlank(), "Completa todos los datos del cliente.");
                    client.put(field, body.getString(field));
                }
                client.put("latitud", body.opt("latitud")).put("longitud", body.opt("longitud"));
                nextClientId++;
                seller.clients.put(client);
                return new JSONObject().put("cliente", client);
            }
            case "GET recorrido/registro": {
                List<JSONObject> newestFirst = new ArrayList<>(seller.stops);
                Collections.reverse(newestFirst);
                return new JSONObject().put("clientes", seller.clients).put("historial", new JSONArray(newestFirst));
            }
            case "POST recorrido/registro": {
                String type = body.optString("tipo");
                check(TYPES.contains(type), "Motivo de parada no válido.");
                check(!type.equals("otro") || !body.isNull("motivo") && !body.getString("motivo").isBlank(), "Describe el motivo de la parada.");
                String client = body.isNull("nuevo_cliente_nombre") ? "" : body.getString("nuevo_cliente_nombre");
                if (!body.isNull("cliente_id")) {
                    JSONObject owned = null;
                    for (int i = 0; i < seller.clients.length(); i++) if (seller.clients.getJSONObject(i).getInt("id") == body.getInt("cliente_id")) owned = seller.clients.getJSONObject(i);
                    check(owned != null, "El cliente no pertenece a tu cartera.");
                    client = owned.getString("nombre") + " " + owned.getString("apellidos");
                }
                seller.stops.add(new JSONObject().put("fecha", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")))
                    .put("tipo", type).put("cliente", client).put("latitud", body.getDouble("latitud")).put("longitud", body.getDouble("longitud")));
                return new JSONObject();
            }
            default:
                throw new Refusal(404, "Ruta no encontrada.");
        }
    }
}
