/*
 * Answers the app's form posts through the JDK HttpServer. handle reads and decodes the body,
 * then, holding the object's lock, records the fields and lets answer choose a reply by the path
 * after the base. answer first checks the posted user and password against the cashier: a failed
 * sign-in gets an error flag from setnotifid and an empty body from every other endpoint except
 * checkinnode. Every reply, even an empty one, is sent with status 200. checkin adds to the shared
 * members and checkins lists, which the member lookups and history later read. member, checkins
 * and requests let a caller inspect that state under the same lock.
 */
package backendstub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's REST backend, which cannot be had here: a small HTTP server on loopback
 * that loads one data file (stubs/backend/backend-data.json: the cashier's credentials and
 * devices, the event with its configuration and products, and the members) and answers the
 * form posts the app sends, keeping posted check-ins and member changes in memory.
 *
 * Run: java backendstub.BackendStub [port] [data file]; it prints the base URL to give the app in
 * the system property taquilla.backend.
 */
public class BackendStub {

    private static final int PAGE = 10;
    private static final String BASE_PATH = "/restapi/androidappservice/";

    private final Gson gson = new Gson();
    private final JsonObject cashier;
    private final JsonObject event;
    private final List<JsonObject> members = new ArrayList<>();
    private final List<JsonObject> checkins = new ArrayList<>();
    private final List<Map<String, String>> requests = new ArrayList<>();
    private HttpServer server;

    public BackendStub(String dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            JsonObject data = JsonParser.parseReader(reader).getAsJsonObject();
            cashier = data.getAsJsonObject("cashier");
            event = data.getAsJsonObject("event");
            for (JsonElement member : data.getAsJsonArray("members")) {
                members.add(member.getAsJsonObject());
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BackendStub stub = new BackendStub(args.length > 1 ? args[1] : "stubs/backend/backend-data.json");
        System.out.println("taquilla.backend=" + stub.start(port));
    }

    /**
     * Starts listening on 127.0.0.1 (port 0 takes a free one) and returns the base URL.
     */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(BASE_PATH, this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + BASE_PATH;
    }

    public void stop() {
        server.stop(0);
    }

    /** The member with this uuid, as the stand-in holds it now. */
    public synchronized JsonObject member(String uuid) {
        for (JsonObject member : members) {
            if (uuid.equals(text(member, "uuid"))) {
                return member;
            }
        }
        return null;
    }

    /** Every check-in accepted so far. */
    public synchronized List<JsonObject> checkins() {
        return new ArrayList<>(checkins);
    }

    /** The form fields of every request received so far, with the endpoint under "endpoint". */
    public synchronized List<Map<String, String>> requests() {
        return new ArrayList<>(requests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = parseForm(body);
        String endpoint = exchange.getRequestURI().getPath().substring(BASE_PATH.length());
        form.put("endpoint", endpoint);
        String answer;
        synchronized (this) {
            requests.add(form);
            answer = answer(endpoint, form);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String endpoint, Map<String, String> form) {
        String user = form.containsKey("uid") ? form.get("uid") : form.get("user");
        String pass = form.containsKey("pass") ? form.get("pass") : form.get("pwd");
        boolean signedIn = text(cashier, "user").equals(user) && text(cashier, "pass").equals(pass);
        if (endpoint.equals("setnotifid")) {
            return "{\"error\":" + !signedIn + "}";
        }
        if (!signedIn && !endpoint.equals("checkinnode")) {
            return "";
        }
        switch (endpoint) {
            case "checkconfiguration":
                if (!cashier.getAsJsonArray("devices").contains(gson.toJsonTree(form.get("nid")))) {
                    return "";
                }
                JsonObject conf = new JsonObject();
                conf.add("signKey", event.get("signKey"));
                conf.add("nodeName", event.get("nodeName"));
                conf.add("signData", event.get("signData"));
                return conf.toString();
            case "getcustomformfields":
                return event.get("formFields").toString();
            case "gettickets":
                return event.get("tickets").toString();
            case "getnodeevent":
                JsonObject evento = new JsonObject();
                evento.add("nombre", event.get("nombre"));
                evento.add("properties", event.get("properties"));
                return evento.toString();
            case "checkactivityinfo":
                return activities().toString();
            case "finduserdata":
                JsonObject found = memberByItem(form.get("iddsp"));
                return found == null ? "" : found.toString();
            case "findusersby":
                return search(form).toString();
            case "findbycheckindata":
                JsonObject byItem = memberByItem(form.get("value"));
                return byItem == null ? "" : byItem.toString();
            case "findcheckins":
                JsonArray history = history(form);
                return history.size() == 0 ? "" : history.toString();
            case "checkinnode":
                return checkin(form);
            default:
                return "";
        }
    }

    /** The products as one activity whose data holds pn, pi, pp, rp and tp entries per product. */
    private JsonArray activities() {
        JsonArray data = new JsonArray();
        JsonArray products = event.getAsJsonArray("products");
        for (int i = 0; i < products.size(); i++) {
            for (Map.Entry<String, JsonElement> entry : products.get(i).getAsJsonObject().entrySet()) {
                JsonObject item = new JsonObject();
                item.addProperty("tipo", entry.getKey() + i);
                item.add("valor", entry.getValue());
                data.add(item);
            }
        }
        JsonObject activity = new JsonObject();
        activity.add("data", data);
        JsonArray result = new JsonArray();
        result.add(activity);
        return result;
    }

    /** A member found by its uuid, its item id (extuid) or a tag id written to it by a check-in. */
    private JsonObject memberByItem(String id) {
        if (id == null) {
            return null;
        }
        for (JsonObject member : members) {
            if (id.equals(text(member, "uuid")) || id.equalsIgnoreCase(text(member, "extuid"))) {
                return member;
            }
        }
        for (int i = checkins.size() - 1; i >= 0; i--) {
            for (JsonElement dato : checkins.get(i).getAsJsonArray("cdata")) {
                JsonObject entry = dato.getAsJsonObject();
                if ("codigoExternoNuevo".equals(text(entry, "type")) && id.equalsIgnoreCase(text(entry, "value"))) {
                    return member(text(checkins.get(i), "idDispositivo"));
                }
            }
        }
        return null;
    }

    /** Members by email or name, exact or by prefix with a trailing %, a page after lasti. */
    private JsonArray search(Map<String, String> form) {
        String field = form.containsKey("email") ? "email" : "nombre";
        String term = form.get(field);
        String after = null;
        if (form.containsKey("lasti")) {
            after = text(JsonParser.parseString(form.get("lasti")).getAsJsonObject(), "uuid");
        }
        JsonArray page = new JsonArray();
        boolean started = after == null;
        for (JsonObject member : members) {
            if (!started) {
                started = after.equals(text(member, "uuid"));
                continue;
            }
            String value = text(member, field);
            boolean matches = term.endsWith("%") ? value != null && value.startsWith(term.substring(0, term.length() - 1))
                    : term.equals(value);
            if (matches && page.size() < PAGE) {
                page.add(member);
            }
        }
        return page;
    }

    /** Check-ins of one item, optionally between from and to, as the app's history reads them. */
    private JsonArray history(Map<String, String> form) {
        JsonArray result = new JsonArray();
        long from = form.containsKey("from") ? Long.parseLong(form.get("from")) : Long.MIN_VALUE;
        long to = form.containsKey("to") ? Long.parseLong(form.get("to")) : Long.MAX_VALUE;
        for (JsonObject checkin : checkins) {
            long fecha = checkin.get("fecha").getAsLong();
            if (form.get("iddsp").equals(text(checkin, "idDispositivo")) && fecha >= from && fecha <= to) {
                result.add(checkin);
            }
        }
        return result;
    }

    /**
     * Stores a check-in and applies it: wallet amounts (monedero_ID) to the member's counter, a
     * new state to its item status, a new uuid to its item id, and a posted user or a new item's id
 * as a new member.
     * Answers "0" when it refuses one: wrong event, unreadable data, or a wallet change for an
     * unknown member or below zero.
     */
    private String checkin(Map<String, String> form) {
        JsonArray datos;
        try {
            datos = JsonParser.parseString(form.get("datos")).getAsJsonArray();
        } catch (RuntimeException e) {
            return "0";
        }
        if (!event.get("idCategoriaEvento").getAsString().equals(form.get("eid"))) {
            return "0";
        }
        String iddsp = form.get("iddispositivo");
        JsonObject member = member(iddsp);
        boolean posted = false;
        JsonArray cdata = new JsonArray();
        Map<Long, Integer> changes = new HashMap<>();
        for (JsonElement element : datos) {
            JsonObject dato = element.getAsJsonObject();
            if (member == null && "udata".equals(text(dato, "tipo"))) {
                JsonObject user = JsonParser.parseString(text(dato, "valor")).getAsJsonObject();
                if (member(text(user, "uuid")) == null) {
                    members.add(user);
                }
                member = member(iddsp);
                posted = member == user;
            }
        }
        for (JsonElement element : datos) {
            JsonObject dato = element.getAsJsonObject();
            String tipo = text(dato, "tipo");
            String valor = text(dato, "valor");
            if (member == null && "codigoExternoNuevo".equals(tipo)) {
                member = new JsonObject();
                member.addProperty("uuid", iddsp);
                member.addProperty("nombre", "anonymous");
                member.addProperty("extuid", valor);
                members.add(member);
            }
            if (tipo != null && tipo.startsWith("monedero_") && valor != null && tipo.substring(9).matches("\\d+")) {
                changes.merge(Long.parseLong(tipo.substring(9)), Integer.parseInt(valor), Integer::sum);
            }
            JsonObject entry = new JsonObject();
            entry.addProperty("idDatoEvento", checkins.size() * 100L + cdata.size());
            entry.addProperty("type", tipo);
            entry.addProperty("value", valor);
            cdata.add(entry);
        }
        // A user posted with the check-in already holds the new balance.
        if (!changes.isEmpty() && (member == null || !posted && !applyCounters(member, changes))) {
            return "0";
        }
        for (JsonElement element : datos) {
            JsonObject dato = element.getAsJsonObject();
            if (member != null && "newstate".equals(text(dato, "tipo"))) {
                setField(member, "itemstatus", text(dato, "valor"));
            } else if (member != null && "newuuid".equals(text(dato, "tipo"))) {
                member.addProperty("extuid", text(dato, "valor"));
            }
        }
        JsonObject checkin = new JsonObject();
        checkin.addProperty("fecha", Long.parseLong(form.get("time")));
        checkin.addProperty("idEvento", event.get("idCategoriaEvento").getAsLong());
        checkin.addProperty("activityId", 1L);
        checkin.addProperty("type", 1405091256419L);
        checkin.add("nodeName", event.get("nodeName"));
        checkin.addProperty("idDispositivo", iddsp);
        checkin.addProperty("uuid", form.get("uuid"));
        checkin.add("cdata", cdata);
        checkins.add(checkin);
        return String.valueOf(checkins.size());
    }

    private static boolean applyCounters(JsonObject member, Map<Long, Integer> changes) {
        if (!member.has("userCounters")) {
            member.add("userCounters", new JsonArray());
        }
        JsonArray counters = member.getAsJsonArray("userCounters");
        Map<Long, JsonObject> byWallet = new HashMap<>();
        for (JsonElement counter : counters) {
            byWallet.put(counter.getAsJsonObject().get("idMonedero").getAsLong(), counter.getAsJsonObject());
        }
        for (Map.Entry<Long, Integer> change : changes.entrySet()) {
            JsonObject counter = byWallet.get(change.getKey());
            int current = counter == null ? 0 : counter.get("valor").getAsInt();
            if (current + change.getValue() < 0) {
                return false;
            }
        }
        for (Map.Entry<Long, Integer> change : changes.entrySet()) {
            JsonObject counter = byWallet.get(change.getKey());
            if (counter == null) {
                counter = new JsonObject();
                counter.addProperty("idMonedero", change.getKey());
                counter.addProperty("valor", 0);
                counters.add(counter);
            }
            counter.addProperty("valor", counter.get("valor").getAsInt() + change.getValue());
        }
        return true;
    }

    /** Sets the member's value of the form field of this type. */
    private void setField(JsonObject member, String tipo, String valor) {
        for (JsonElement field : event.getAsJsonArray("formFields")) {
            if (!tipo.equals(text(field.getAsJsonObject(), "tipo"))) {
                continue;
            }
            long id = field.getAsJsonObject().get("idFormField").getAsLong();
            if (!member.has("userDataFields")) {
                member.add("userDataFields", new JsonArray());
            }
            for (JsonElement userField : member.getAsJsonArray("userDataFields")) {
                if (userField.getAsJsonObject().get("idFormField").getAsLong() == id) {
                    userField.getAsJsonObject().addProperty("valor", valor);
                    return;
                }
            }
            JsonObject userField = new JsonObject();
            userField.addProperty("idFormField", id);
            userField.addProperty("valor", valor);
            member.getAsJsonArray("userDataFields").add(userField);
        }
    }

    private static String text(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /** Form fields; a value that is not valid URL encoding (the app sends some JSON raw) is kept as sent. */
    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String value = pair.substring(eq + 1);
            try {
                value = URLDecoder.decode(value, "UTF-8");
            } catch (IllegalArgumentException | IOException e) {
                // kept as sent
            }
            form.put(pair.substring(0, eq), value);
        }
        return form;
    }
}
