/*
 * Stand-in for the ordering back end (service locations, customer and order services, vouchers,
 * tracker polling, the watch's order API and on-time cooking): one local HTTP server on a free
 * localhost port, with state kept in memory (devices, registrations, stores, orders, vouchers).
 * Order statuses follow from each order's own times; nothing is a fixed answer.
 *
 *   String base = OrderingBackend.start();   // e.g. http://127.0.0.1:40123
 *   ... Configuration.WEB_SERVICE_URL = OrderingBackend.serviceLocationsUrl();
 *   OrderingBackend.stop();
 *
 * Paths under the base URL:
 *   POST /json/GetServiceLocations                   Request -> {"ServiceLocations": [{ServiceCode, URL}]}
 *   POST /customerservice/json/UpdateUserDeviceInfo  UpdateUserDeviceInfoRequest (device + store kept)
 *   POST /orderservice/json/RegisterForOrderStatusNotifications  UpdateOrderServiceInfoRequest (kept per order)
 *   POST /voucherview/voucher                        GetVoucherRequest -> Voucher, 404 when none fits
 *   GET  /olo/{lang}/Tracker/GetOrderStatus?orderId= PollingResponse of the order at this moment
 *   POST /olo/WatchApi/PlaceOrder                    form fromOrderId, storeNo, allowDuplicate -> ResponseStatus
 *   GET  /olo/WatchApi/GetOrders                     the logged-in customer's orders, newest first
 *   POST /ontimecooking/updatecustomerlocation       {OrderId, Latitude, Longitude} -> ResponseCode Continue/Stop
 *   GET  /olo                                        the ordering site's home page
 * The customer is the value of the AuthenticationToken cookie that the site's login sets.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class OrderingBackend {

    /** Service codes the app asks for (BuildConfig's *_CODE values) and where they live here. */
    static final String[][] SERVICES = {
            {"OrderService", "/orderservice"},
            {"CustomerService", "/customerservice"},
            {"OnTimeCooking", "/ontimecooking"},
            {"NavigationGraph", "/olo"},
            {"VoucherView", "/voucherview/"},
    };

    /** How long an order waits before the store has it, then each step's length in minutes. */
    static final long PLACING_MS = 5000;
    static final int[][] DELIVERY_STEPS = {{810, 3}, {820, 9}, {830, 1}, {850, 15}};
    static final int[][] PICKUP_STEPS = {{810, 3}, {820, 9}, {830, 1}};
    /** A customer this close to the store starts an on-time-cooking order's makeline. */
    static final double CHECK_IN_METRES = 500;

    private static HttpServer server;
    private static String base;

    static final Map<String, JsonObject> devices = new LinkedHashMap<>();
    static final Map<String, List<JsonObject>> orderRegistrations = new LinkedHashMap<>();
    static final Map<String, JsonObject> stores = new LinkedHashMap<>();
    static final Map<String, JsonObject> vouchers = new LinkedHashMap<>();
    static final Map<String, Order> orders = new LinkedHashMap<>();
    private static final AtomicInteger nextOrderNo = new AtomicInteger(1000);

    static class Order {
        String id;
        String customer;
        String storeNo;
        String serviceMethod;
        long placedAt;
        /** When the makeline started; null while an on-time-cooking order waits for the customer. */
        Long makeStart;
        JsonArray products;
        float price;
        final List<double[]> customerLocations = new ArrayList<>();
    }

    // ---- start / stop -------------------------------------------------------------------------

    /** Starts the server on a free localhost port (once) and returns its base URL. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", OrderingBackend::handle);
            server.setExecutor(Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "ordering-backend");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            base = "http://127.0.0.1:" + server.getAddress().getPort();
        }
        return base;
    }

    /** Stops the server and forgets all state. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
            server = null;
            base = null;
        }
        devices.clear();
        orderRegistrations.clear();
        stores.clear();
        vouchers.clear();
        orders.clear();
    }

    public static synchronized String url() {
        return base;
    }

    /** The address for Configuration.WEB_SERVICE_URL. */
    public static String serviceLocationsUrl() {
        return url() + "/json/GetServiceLocations";
    }

    // ---- state the site and the back office would set -------------------------------------

    public static synchronized void addStore(String storeNo, String name, double latitude, double longitude) {
        JsonObject store = new JsonObject();
        store.addProperty("StoreNo", storeNo);
        store.addProperty("Name", name);
        store.addProperty("Latitude", latitude);
        store.addProperty("Longitude", longitude);
        stores.put(storeNo, store);
    }

    /**
     * A voucher the back end holds. serviceMethod null fits any; no stores means every store.
     */
    public static synchronized void addVoucher(String code, String description, String content, String disclaimer,
                                               String serviceMethod, String... storeNos) {
        JsonObject voucher = new JsonObject();
        voucher.addProperty("VoucherCode", code);
        voucher.addProperty("Description", description);
        voucher.addProperty("Content", content);
        voucher.addProperty("Disclaimer", disclaimer);
        voucher.addProperty("ServiceMethod", serviceMethod);
        voucher.addProperty("IsRestricted", storeNos.length > 0);
        JsonArray list = new JsonArray();
        for (String storeNo : storeNos) list.add(storeNo);
        voucher.add("Stores", list);
        vouchers.put(code, voucher);
    }

    /**
     * An order the customer placed on the site, placedAt in epoch ms. onTimeCooking orders wait for
     * the customer's check-in before the makeline starts. products: [{Name, Quantity, Changes}].
     */
    public static synchronized String addOrder(String customer, String storeNo, String serviceMethod, long placedAt,
                                               boolean onTimeCooking, float price, String productsJson) {
        Order o = new Order();
        o.id = String.valueOf(nextOrderNo.getAndIncrement());
        o.customer = customer;
        o.storeNo = storeNo;
        o.serviceMethod = serviceMethod;
        o.placedAt = placedAt;
        o.makeStart = onTimeCooking ? null : placedAt + PLACING_MS;
        o.products = JsonParser.parseString(productsJson).getAsJsonArray();
        o.price = price;
        orders.put(o.id, o);
        return o.id;
    }

    public static synchronized JsonObject device(String deviceId) {
        return devices.get(deviceId);
    }

    public static synchronized List<JsonObject> registrationsForOrder(String orderId) {
        List<JsonObject> list = orderRegistrations.get(orderId);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    /** The order's status code at this moment (400 placing, 800 waiting, 810..860). */
    public static synchronized int statusCode(String orderId) {
        return status(orders.get(orderId), System.currentTimeMillis())[0];
    }

    /** Moves an order's times back by ms, as if that much time had passed for it. */
    public static synchronized void age(String orderId, long ms) {
        Order o = orders.get(orderId);
        o.placedAt -= ms;
        if (o.makeStart != null) o.makeStart -= ms;
    }

    public static synchronized List<double[]> customerLocations(String orderId) {
        return new ArrayList<>(orders.get(orderId).customerLocations);
    }

    // ---- order status from time -------------------------------------------------------------

    /** {statusCode, averageDurationMinutes, final 0/1, visible 0/1} */
    static int[] status(Order o, long now) {
        if (now < o.placedAt + PLACING_MS) return new int[]{400, 1, 0, 0};
        if (o.makeStart == null || now < o.makeStart) return new int[]{800, 1, 0, 1};
        long minutes = (now - o.makeStart) / 60000;
        int[][] steps = isDelivery(o) ? DELIVERY_STEPS : PICKUP_STEPS;
        long end = 0;
        for (int[] step : steps) {
            end += step[1];
            if (minutes < end) return new int[]{step[0], step[1], 0, 1};
        }
        return new int[]{860, 1, 1, 1};
    }

    static boolean isDelivery(Order o) {
        return "delivery".equalsIgnoreCase(o.serviceMethod);
    }

    // ---- HTTP --------------------------------------------------------------------------------

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = read(ex.getRequestBody());
        Reply reply;
        try {
            synchronized (OrderingBackend.class) {
                reply = route(ex, path, body);
            }
        } catch (RuntimeException e) {
            reply = new Reply(400, "{\"StatusMessage\": \"Bad request: " + e.getClass().getSimpleName() + "\"}");
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.type + "; charset=utf-8");
        ex.sendResponseHeaders(reply.code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
        ex.close();
    }

    static class Reply {
        final int code;
        final String body;
        final String type;

        Reply(int code, String body) {
            this(code, body, "application/json");
        }

        Reply(int code, String body, String type) {
            this.code = code;
            this.body = body;
            this.type = type;
        }
    }

    private static Reply route(HttpExchange ex, String path, String body) {
        String method = ex.getRequestMethod();
        if (method.equals("POST") && path.equals("/json/GetServiceLocations")) return serviceLocations(ex, body);
        if (method.equals("POST") && path.equals("/customerservice/json/UpdateUserDeviceInfo")) return updateDevice(body);
        if (method.equals("POST") && path.equals("/orderservice/json/RegisterForOrderStatusNotifications"))
            return registerForOrder(body);
        if (method.equals("POST") && path.equals("/voucherview/voucher")) return voucher(body);
        if (method.equals("GET") && path.matches("/olo/[A-Za-z]{2}/Tracker/GetOrderStatus"))
            return orderStatus(path.substring(5, 7), query(ex.getRequestURI().getRawQuery()).get("orderId"));
        if (method.equals("POST") && path.equals("/olo/WatchApi/PlaceOrder")) return placeOrder(customer(ex), query(body));
        if (method.equals("GET") && path.equals("/olo/WatchApi/GetOrders")) return getOrders(customer(ex));
        if (method.equals("POST") && path.equals("/ontimecooking/updatecustomerlocation")) return customerLocation(body);
        if (method.equals("GET") && (path.equals("/olo") || path.equals("/olo/")))
            return new Reply(200, "<html><body><h1>Ordering</h1></body></html>", "text/html");
        return new Reply(404, "");
    }

    private static Reply serviceLocations(HttpExchange ex, String body) {
        JsonObject key = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("RequestKey");
        if (key == null || !key.has("Country")) return new Reply(400, "{\"StatusMessage\": \"RequestKey.Country missing\"}");
        // The URLs point back at this server, under the host name the app used to reach it.
        String host = "http://" + ex.getRequestHeaders().getFirst("Host");
        JsonArray list = new JsonArray();
        for (String[] service : SERVICES) {
            JsonObject loc = new JsonObject();
            loc.addProperty("ServiceCode", service[0]);
            loc.addProperty("URL", host + service[1]);
            list.add(loc);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("Country", key.get("Country").getAsString());
        reply.add("ServiceLocations", list);
        return new Reply(200, reply.toString());
    }

    private static Reply updateDevice(String body) {
        JsonObject req = JsonParser.parseString(body).getAsJsonObject();
        if (!req.has("DeviceId")) return new Reply(400, "{\"StatusMessage\": \"DeviceId missing\"}");
        if (req.has("StoreNo") && !stores.isEmpty() && !stores.containsKey(req.get("StoreNo").getAsString()))
            return new Reply(404, "{\"StatusMessage\": \"Unknown store\"}");
        devices.put(req.get("DeviceId").getAsString(), req);
        return new Reply(200, "{\"IsError\": false, \"StatusMessage\": \"Registered\"}");
    }

    private static Reply registerForOrder(String body) {
        JsonObject req = JsonParser.parseString(body).getAsJsonObject();
        String orderId = req.has("OrderId") ? req.get("OrderId").getAsString() : null;
        if (orderId == null || !orders.containsKey(orderId))
            return new Reply(404, "{\"IsError\": true, \"StatusMessage\": \"Unknown order\"}");
        List<JsonObject> list = orderRegistrations.computeIfAbsent(orderId, k -> new ArrayList<>());
        // one registration per device and order; a new token replaces the old one
        list.removeIf(r -> r.get("DeviceId").equals(req.get("DeviceId")));
        list.add(req);
        return new Reply(200, "{\"IsError\": false, \"StatusMessage\": \"Registered\"}");
    }

    private static Reply voucher(String body) {
        JsonObject req = JsonParser.parseString(body).getAsJsonObject();
        JsonObject voucher = req.has("VoucherCode") ? vouchers.get(req.get("VoucherCode").getAsString()) : null;
        if (voucher == null) return new Reply(404, "");
        String method = req.has("ServiceMethod") ? req.get("ServiceMethod").getAsString() : null;
        if (!voucher.get("ServiceMethod").isJsonNull() && method != null && !method.isEmpty()
                && !voucher.get("ServiceMethod").getAsString().equalsIgnoreCase(method)) return new Reply(404, "");
        JsonArray storeList = voucher.getAsJsonArray("Stores");
        String store = req.has("StoreNumber") ? req.get("StoreNumber").getAsString() : null;
        if (storeList.size() > 0 && (store == null || !storeList.contains(new Gson().toJsonTree(store))))
            return new Reply(404, "");
        JsonObject out = voucher.deepCopy();
        out.remove("Stores");
        return new Reply(200, out.toString());
    }

    private static Reply orderStatus(String language, String orderId) {
        Order o = orderId == null ? null : orders.get(orderId);
        if (o == null) return new Reply(404, "{\"StatusMessage\": \"Unknown order\"}");
        int[] state = status(o, System.currentTimeMillis());
        JsonObject response = new JsonObject();
        response.addProperty("OrderId", o.id);
        response.addProperty("LanguageCode", language.toLowerCase());
        response.addProperty("StatusCode", state[0]);
        response.addProperty("ServiceMethod", o.serviceMethod);
        response.addProperty("AverageDuration", state[1]);
        response.add("MediaItems", new JsonArray());
        response.addProperty("Final", state[2] == 1);
        response.addProperty("Visible", state[3] == 1);
        response.addProperty("Recoverable", true);
        return new Reply(200, response.toString());
    }

    private static Reply placeOrder(String customer, Map<String, String> form) {
        if (customer == null) return status(true, "Please log in to place an order");
        Order from = orders.get(form.get("fromOrderId"));
        if (from == null || !customer.equals(from.customer)) return status(true, "Order not found");
        String storeNo = form.get("storeNo");
        if (!stores.isEmpty() && !stores.containsKey(storeNo)) return status(true, "Store not found");
        if (!"true".equals(form.get("allowDuplicate"))) {
            long now = System.currentTimeMillis();
            for (Order o : orders.values()) {
                if (customer.equals(o.customer) && o.storeNo.equals(storeNo) && o.products.equals(from.products)
                        && status(o, now)[2] == 0) {
                    return status(true, "The same order is already in progress");
                }
            }
        }
        String id = addOrder(customer, storeNo, from.serviceMethod, System.currentTimeMillis(), false, from.price,
                from.products.toString());
        return status(false, id);
    }

    private static Reply status(boolean error, String message) {
        JsonObject response = new JsonObject();
        response.addProperty("IsError", error);
        response.addProperty("StatusMessage", message);
        return new Reply(200, response.toString());
    }

    private static Reply getOrders(String customer) {
        if (customer == null) return new Reply(200, "{\"StatusMessage\": \"Please log in to see your orders\"}");
        List<Order> mine = new ArrayList<>();
        for (Order o : orders.values()) if (customer.equals(o.customer)) mine.add(o);
        mine.sort((a, b) -> Long.compare(b.placedAt, a.placedAt));
        JsonArray list = new JsonArray();
        for (Order o : mine) {
            JsonObject order = new JsonObject();
            order.addProperty("OrderId", o.id);
            order.addProperty("ServiceMethod", o.serviceMethod);
            order.addProperty("StoreNo", o.storeNo);
            order.addProperty("Price", o.price);
            order.addProperty("Discount", 0);
            order.add("Products", o.products);
            JsonObject basket = new JsonObject();
            basket.add("Order", order);
            JsonObject price = new JsonObject();
            price.addProperty("FormattedAmount", String.format(java.util.Locale.ROOT, "$%.2f", o.price));
            basket.add("FormattedPrice", price);
            JsonObject entry = new JsonObject();
            entry.add("BasketOrder", basket);
            JsonObject store = stores.get(o.storeNo);
            if (store == null) {
                store = new JsonObject();
                store.addProperty("StoreNo", o.storeNo);
            }
            entry.add("Store", store);
            list.add(entry);
        }
        return new Reply(200, list.toString());
    }

    private static Reply customerLocation(String body) {
        JsonObject req = JsonParser.parseString(body).getAsJsonObject();
        Order o = req.has("OrderId") ? orders.get(req.get("OrderId").getAsString()) : null;
        if (o == null) return new Reply(404, "{\"ResponseCode\": \"UnknownOrder\"}");
        double lat = req.get("Latitude").getAsDouble();
        double lon = req.get("Longitude").getAsDouble();
        o.customerLocations.add(new double[]{lat, lon});
        long now = System.currentTimeMillis();
        JsonObject store = stores.get(o.storeNo);
        if (o.makeStart == null && store != null && now >= o.placedAt + PLACING_MS
                && metres(lat, lon, store.get("Latitude").getAsDouble(), store.get("Longitude").getAsDouble()) <= CHECK_IN_METRES) {
            o.makeStart = now;
        }
        // once the makeline has started the app needs no more positions
        String code = o.makeStart != null && now >= o.makeStart ? "Stop" : "Continue";
        return new Reply(200, "{\"ResponseCode\": \"" + code + "\", \"OrderId\": \"" + o.id + "\", \"StatusCode\": "
                + status(o, now)[0] + "}");
    }

    static double metres(double lat1, double lon1, double lat2, double lon2) {
        double r = 6371000, dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * r * Math.asin(Math.sqrt(a));
    }

    // ---- helpers -----------------------------------------------------------------------------

    private static String customer(HttpExchange ex) {
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies == null) return null;
        for (String header : cookies) {
            for (String part : header.split(";")) {
                String cookie = part.trim();
                if (cookie.startsWith("$")) continue;
                int eq = cookie.indexOf('=');
                if (eq > 0 && cookie.substring(0, eq).equals("AuthenticationToken")) {
                    String value = cookie.substring(eq + 1);
                    if (value.startsWith("\"") && value.endsWith("\"") && value.length() > 1) value = value.substring(1, value.length() - 1);
                    return value.isEmpty() ? null : value;
                }
            }
        }
        return null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
}
