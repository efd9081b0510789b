/*
 * Stand-in for the SmartCall carrier server (Config.SMARTCALL_URL): a small HTTP server on this
 * machine answering the app's rest/contacts and rest/buyers requests. Each number's carrier comes
 * from the number-range table number_ranges.csv (longest matching prefix of the national number)
 * and the buyers from buyers.json, both in this folder. Point the app at it with the JVM system
 * property smartcall.url set to getBaseUrl().
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CarrierServer {

    private final HttpServer server;
    private final Map<Long, JsonObject> buyers = new LinkedHashMap<>();
    private final Map<String, Long> ranges = new LinkedHashMap<>();

    /**
     * Loads buyers.json and number_ranges.csv from dataDir and starts serving on a free local port.
     */
    public CarrierServer(String dataDir) throws IOException {
        Path dir = Paths.get(dataDir);
        for (JsonElement buyer : JsonParser.parseString(Files.readString(dir.resolve("buyers.json"))).getAsJsonArray()) {
            buyers.put(buyer.getAsJsonObject().get("bid").getAsLong(), buyer.getAsJsonObject());
        }
        List<String> lines = Files.readAllLines(dir.resolve("number_ranges.csv"));
        for (String line : lines.subList(1, lines.size())) {
            String[] fields = line.split(",");
            ranges.put(fields[0].trim(), Long.parseLong(fields[1].trim()));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/rest/contacts", exchange -> answer(exchange, true));
        server.createContext("/rest/buyers", exchange -> answer(exchange, false));
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange, boolean contacts) throws IOException {
        byte[] body;
        int status = 200;
        try {
            JsonObject request = JsonParser.parseReader(
                    new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject reply = contacts ? contactsReply(request) : buyersReply(request);
            body = new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            status = 400;
            body = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * {"ac": area code, "d": [{"c": [{"id": phone id, "n": number}]}]} gives
     * {"mc": 1, "d": [{"bid", "br", "c": [phone ids]}]}, one entry per buyer found; numbers with no
     * buyer are left out.
     */
    private JsonObject contactsReply(JsonObject request) {
        String areaCode = request.get("ac").getAsString();
        Map<Long, JsonArray> idsPerBuyer = new LinkedHashMap<>();
        for (JsonElement group : request.getAsJsonArray("d")) {
            for (JsonElement contact : group.getAsJsonObject().getAsJsonArray("c")) {
                JsonObject c = contact.getAsJsonObject();
                Long buyerId = findBuyer(c.get("n").getAsString(), areaCode);
                if (buyerId != null) {
                    idsPerBuyer.computeIfAbsent(buyerId, id -> new JsonArray()).add(c.get("id"));
                }
            }
        }
        JsonArray data = new JsonArray();
        for (Map.Entry<Long, JsonArray> entry : idsPerBuyer.entrySet()) {
            JsonObject item = new JsonObject();
            item.addProperty("bid", entry.getKey());
            item.add("br", buyers.get(entry.getKey()).get("br"));
            item.add("c", entry.getValue());
            data.add(item);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("mc", 1);
        reply.add("d", data);
        return reply;
    }

    /**
     * {"b": [buyer ids]} gives {"mc": 1, "b": [buyers]}; unknown ids are skipped.
     */
    private JsonObject buyersReply(JsonObject request) {
        JsonArray found = new JsonArray();
        for (JsonElement id : request.getAsJsonArray("b")) {
            JsonObject buyer = buyers.get(id.getAsLong());
            if (buyer != null) {
                found.add(buyer);
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("mc", 1);
        reply.add("b", found);
        return reply;
    }

    /**
     * Brings the number to its national form (area code and subscriber number, 10 or 11 digits):
     * drops +55 / 0055, a leading 0 with or without a carrier code, and adds the area code to a
     * local number. Returns the buyer of the longest matching range, or null.
     */
    Long findBuyer(String number, String areaCode) {
        String digits = number.replaceAll("[^\\d]", "");
        if (number.startsWith("+")) {
            if (!digits.startsWith("55")) {
                return null;
            }
            digits = digits.substring(2);
        } else if (digits.startsWith("0055")) {
            digits = digits.substring(4);
        } else if (digits.startsWith("0")) {
            digits = digits.length() > 12 ? digits.substring(3) : digits.substring(1);
        }
        if (digits.length() == 8 || digits.length() == 9) {
            digits = areaCode + digits;
        }
        if (digits.length() != 10 && digits.length() != 11) {
            return null;
        }
        String best = null;
        for (String prefix : ranges.keySet()) {
            if (digits.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
                best = prefix;
            }
        }
        return best == null ? null : ranges.get(best);
    }
}
