/*
 * Replacement for the app's API server (GlobalData.BASE_URL), which cannot be had here. It answers
 * the calls of api/ApiService on 127.0.0.1 from state kept in memory, seeded from api-seed.json
 * beside this file, and works every answer out from that state and the request.
 */
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

public class ApiServer {

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final HttpServer http;
    private final String baseUrl;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, JsonObject> users = new HashMap<>();
    private final Map<String, String[]> otps = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> texted = new HashMap<>();
    private final List<JsonObject> products = new ArrayList<>();
    private final List<JsonObject> orders = new ArrayList<>();
    private final List<JsonObject> rewards = new ArrayList<>();
    private final List<JsonObject> bulletins = new ArrayList<>();
    private final Map<String, Color> images = new HashMap<>();
    private int nextOtpId = 1;

    private ApiServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/api/";
        seed();
        http.createContext("/api/", this::handle);
        http.start();
    }

    /** Starts a server with fresh seeded state on a free port of 127.0.0.1. */
    public static ApiServer start() throws IOException {
        return new ApiServer();
    }

    public String baseUrl() {
        return baseUrl;
    }

    /** The last OTP texted to that phone: what its owner reads and types in. */
    public synchronized String sentCode(String phone) {
        return texted.get(phone);
    }

    public void stop() {
        http.stop(0);
    }

    private void seed() throws IOException {
        JsonObject seed;
        try (InputStreamReader in = new InputStreamReader(
                ApiServer.class.getResourceAsStream("/api-seed.json"), StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(in).getAsJsonObject();
        }
        for (JsonElement e : seed.getAsJsonArray("users")) {
            users.put(e.getAsJsonObject().get("phone").getAsString(), e.getAsJsonObject());
        }
        withImages(seed.getAsJsonArray("products"), products, "product");
        withImages(seed.getAsJsonArray("bulletins"), bulletins, "bulletin");
        dated(seed.getAsJsonArray("orders"), orders);
        dated(seed.getAsJsonArray("rewards"), rewards);
    }

    private void withImages(JsonArray from, List<JsonObject> into, String kind) {
        for (JsonElement e : from) {
            JsonObject item = e.getAsJsonObject();
            String name = kind + into.size() + ".png";
            images.put(name, Color.decode(item.remove("color").getAsString()));
            item.addProperty("image_url", baseUrl + "images/" + name);
            into.add(item);
        }
    }

    // Seed dates are days before today, so the last-30-days screens stay filled whatever the date.
    private void dated(JsonArray from, List<JsonObject> into) {
        for (JsonElement e : from) {
            JsonObject item = e.getAsJsonObject();
            LocalDate day = LocalDate.now().minusDays(item.remove("days_ago").getAsLong());
            item.addProperty("created_at", day.atTime(10, 30).format(STAMP));
            into.add(item);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/api/".length());
        String route = exchange.getRequestMethod() + " " + path;
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String[] parts = path.split("/");
        int status = 200;
        JsonObject answer;
        try {
            synchronized (this) {
                if (route.startsWith("GET images/")) {
                    sendImage(exchange, images.get(path.substring("images/".length())));
                    return;
                } else if (route.equals("POST auth/otp/init")) {
                    answer = otpInit(form(body).get("phone"));
                } else if (parts.length == 4 && route.startsWith("POST auth/otp/")
                        && (parts[3].equals("login") || parts[3].equals("register"))) {
                    answer = parts[3].equals("login") ? login(parts[2], form(body)) : register(parts[2], form(body));
                    if (!answer.has("data")) {
                        status = 422;
                    }
                } else {
                    String auth = exchange.getRequestHeaders().getFirst("Authorization");
                    String token = auth == null ? "" : auth.replaceFirst("^Bearer ", "");
                    String phone = tokens.get(token);
                    if (phone == null) {
                        status = 401;
                        answer = message("Unauthenticated.");
                    } else {
                        answer = userCall(route, token, users.get(phone), query, body);
                        if (answer == null) {
                            status = 404;
                            answer = message("Not found");
                        }
                    }
                }
            }
        } catch (RuntimeException e) {
            status = 400;
            answer = message(String.valueOf(e.getMessage()));
        }
        send(exchange, status, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject userCall(String route, String token, JsonObject user, Map<String, String> query, String body) {
        String phone = user.get("phone").getAsString();
        switch (route) {
            case "GET profile":
                JsonObject profile = message("Profile");
                for (String key : new String[]{"name", "rp", "phone", "address"}) {
                    profile.add(key, user.get(key));
                }
                return profile;
            case "GET logout":
                tokens.remove(token);
                return success("Logged out");
            case "GET orders":
                JsonArray orderRows = new JsonArray();
                for (JsonObject order : newestFirst(orders, phone, query)) {
                    JsonObject row = new JsonObject();
                    row.add("product", product(order.get("product").getAsString()));
                    for (String key : new String[]{"customer_rp", "qty", "created_at"}) {
                        row.add(key, order.get(key));
                    }
                    orderRows.add(row);
                }
                return data(orderRows);
            case "GET rewards":
                JsonArray rewardRows = new JsonArray();
                for (JsonObject reward : newestFirst(rewards, phone, query)) {
                    JsonObject row = reward.deepCopy();
                    row.remove("phone");
                    rewardRows.add(row);
                }
                return data(rewardRows);
            case "GET bulletins":
                return data(list(bulletins));
            case "GET graph/sales":
                return data(sales(phone));
            case "GET products":
                String search = query.getOrDefault("search", "").toLowerCase(Locale.ROOT);
                JsonArray found = new JsonArray();
                for (JsonObject product : products) {
                    if (product.get("title").getAsString().toLowerCase(Locale.ROOT).contains(search)) {
                        found.add(product);
                    }
                }
                return data(found);
            case "POST rewards/redeem":
                return redeem(user, JsonParser.parseString(body).getAsJsonObject().get("rp").getAsInt());
            default:
                return null;
        }
    }

    /**
     * Texts a new code to the phone. The app's Resend inits again and keeps submitting with the id
     * its popup opened with, so an OTP still pending for the phone keeps its id and the new code
     * replaces the old one under it; otherwise a new id is made.
     */
    private JsonObject otpInit(String phone) {
        String id = otps.entrySet().stream().filter(e -> e.getValue()[0].equals(phone)).map(Map.Entry::getKey)
                .findFirst().orElseGet(() -> String.valueOf(nextOtpId++));
        String code = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
        otps.put(id, new String[]{phone, code});
        texted.put(phone, code);
        JsonObject data = new JsonObject();
        data.addProperty("id", id);
        data.addProperty("code", code);
        data.addProperty("phone", phone);
        JsonObject answer = success("OTP sent to " + phone);
        answer.addProperty("account_exists", users.containsKey(phone));
        answer.add("data", data);
        return answer;
    }

    /** Uses up the OTP when its id, phone and code match; otherwise leaves it. */
    private boolean takeOtp(String id, String phone, String code) {
        String[] otp = otps.get(id);
        if (otp == null || !otp[0].equals(phone) || !otp[1].equals(code)) {
            return false;
        }
        otps.remove(id);
        return true;
    }

    private JsonObject login(String otpId, Map<String, String> form) {
        String phone = form.get("phone");
        if (!users.containsKey(phone)) {
            return message("No account for " + phone);
        }
        if (!takeOtp(otpId, phone, form.get("otp"))) {
            return message("Invalid OTP");
        }
        return signedIn(phone, "Logged in");
    }

    private JsonObject register(String otpId, Map<String, String> form) {
        String phone = form.get("mobile");
        if (users.containsKey(phone)) {
            return message("An account exists for " + phone);
        }
        if (!takeOtp(otpId, phone, form.get("otp"))) {
            return message("Invalid OTP");
        }
        JsonObject user = new JsonObject();
        for (String key : new String[]{"name", "dob", "referral", "address"}) {
            user.addProperty(key, form.get(key));
        }
        user.addProperty("phone", phone);
        user.addProperty("rp", 0);
        users.put(phone, user);
        return signedIn(phone, "Registered");
    }

    private JsonObject signedIn(String phone, String text) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, phone);
        JsonObject data = new JsonObject();
        data.addProperty("token", token);
        JsonObject answer = success(text);
        answer.add("data", data);
        return answer;
    }

    /** The user's entries whose day lies within start_date and end_date (an empty end is open). */
    private List<JsonObject> newestFirst(List<JsonObject> entries, String phone, Map<String, String> query) {
        String start = query.getOrDefault("start_date", "");
        String end = query.getOrDefault("end_date", "");
        List<JsonObject> picked = new ArrayList<>();
        for (JsonObject entry : entries) {
            String day = entry.get("created_at").getAsString().substring(0, 10);
            if (entry.get("phone").getAsString().equals(phone)
                    && (start.isEmpty() || day.compareTo(start) >= 0)
                    && (end.isEmpty() || day.compareTo(end) <= 0)) {
                picked.add(entry);
            }
        }
        picked.sort((a, b) -> b.get("created_at").getAsString().compareTo(a.get("created_at").getAsString()));
        return picked;
    }

    private JsonObject product(String title) {
        for (JsonObject product : products) {
            if (product.get("title").getAsString().equals(title)) {
                return product;
            }
        }
        throw new IllegalStateException("No product " + title);
    }

    /** One row a product the user ordered: sales are quantity times amount, and their share in percent. */
    private JsonArray sales(String phone) {
        Map<String, BigDecimal> byTitle = new LinkedHashMap<>();
        BigDecimal total = BigDecimal.ZERO;
        for (JsonObject order : orders) {
            if (order.get("phone").getAsString().equals(phone)) {
                String title = order.get("product").getAsString();
                BigDecimal sale = product(title).get("amount").getAsBigDecimal()
                        .multiply(order.get("qty").getAsBigDecimal());
                byTitle.merge(title, sale, BigDecimal::add);
                total = total.add(sale);
            }
        }
        JsonArray rows = new JsonArray();
        for (Map.Entry<String, BigDecimal> entry : byTitle.entrySet()) {
            JsonObject product = product(entry.getKey());
            JsonObject row = new JsonObject();
            row.add("title", product.get("title"));
            row.add("code", product.get("code"));
            row.add("image_url", product.get("image_url"));
            row.addProperty("sales", entry.getValue().toPlainString());
            row.addProperty("sales_percentage", entry.getValue().multiply(BigDecimal.valueOf(100))
                    .divide(total, 2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString());
            rows.add(row);
        }
        return rows;
    }

    private JsonObject redeem(JsonObject user, int points) {
        int balance = user.get("rp").getAsInt();
        if (points <= 0 || points > balance) {
            return message("Not enough reward points to redeem " + points);
        }
        user.addProperty("rp", balance - points);
        JsonObject reward = new JsonObject();
        reward.add("phone", user.get("phone"));
        reward.addProperty("rp", -points);
        reward.addProperty("remarks", "Redeemed");
        reward.addProperty("created_at", LocalDateTime.now().format(STAMP));
        rewards.add(reward);
        return success(points + " points redeemed successfully");
    }

    private static JsonArray list(List<JsonObject> items) {
        JsonArray array = new JsonArray();
        items.forEach(array::add);
        return array;
    }

    private static JsonObject message(String text) {
        JsonObject answer = new JsonObject();
        answer.addProperty("message", text);
        return answer;
    }

    private static JsonObject success(String text) {
        JsonObject answer = message(text);
        answer.addProperty("status", "success");
        return answer;
    }

    private static JsonObject data(JsonArray rows) {
        JsonObject answer = success("");
        answer.add("data", rows);
        return answer;
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private static void sendImage(HttpExchange exchange, Color color) throws IOException {
        if (color == null) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 32; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
