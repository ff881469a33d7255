// Stand-in for the app's server (the API domains that YMKInitDomainHandler and YMKNetworkAPI name): a
// small HTTP server on this machine that answers the /service/V2/ endpoints from the data it keeps
// (templates, SKUs, banner groups, launcher settings, init settings) and keeps what it is sent (mails,
// uploads). Start it (start(port) or main), then set the system property ymk.server to its url() so
// the app's init call, and every endpoint after it, goes here.
package appserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public final class AppServer {
    private static final String API = "/service/V2/";
    private static final Gson GSON = new Gson();

    private final HttpServer server;
    /** Keyed documents: "templates" (by id), "skus" (by skuGUID), "banners" (by adUnitID), "categories" (by id). */
    private final Map<String, Map<String, JsonObject>> documents = new HashMap<>();
    /** Replies by endpoint ("launcher/settings", "ad/units"...); "init" is merged into the init reply. */
    private final Map<String, JsonObject> settings = new HashMap<>();
    private final List<Map<String, String>> mails = Collections.synchronizedList(new ArrayList<>());
    private final List<byte[]> uploads = Collections.synchronizedList(new ArrayList<>());
    /** When the data last changed: the stamp of the status reply's tree, categories and notices. */
    private long lastChange = System.currentTimeMillis();

    private AppServer(HttpServer server) {
        this.server = server;
    }

    /** Starts on 127.0.0.1; port 0 picks a free one. */
    public static AppServer start(int port) throws IOException {
        AppServer app = new AppServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
        app.server.createContext(API, app::handle);
        app.server.createContext("/files/", app::serveUpload);
        // The community server's paths (the init reply names this server as communityServer too).
        app.server.createContext("/look/", app::handle);
        app.server.createContext("/file/", app::handle);
        app.server.createContext("/do/", app::handle);
        app.server.createContext("/user/", app::handle);
        app.server.createContext("/product/", app::handle);
        app.server.createContext("/api/", app::handle); // the AI domain's (look transfer)
        app.server.start();
        return app;
    }

    /** Usage: AppServer [port] [data.json]; the data file holds {"templates": {id: payload}, "skus": [...], "init": {...}, ...}. */
    public static void main(String[] args) throws IOException {
        AppServer app = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        if (args.length > 1) {
            try (Reader reader = Files.newBufferedReader(Paths.get(args[1]))) {
                app.load(JsonParser.parseReader(reader).getAsJsonObject());
            }
        }
        System.out.println("App server at " + app.url() + " (run the app with -Dymk.server=" + app.url() + ")");
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Takes a data file: templates and banners as maps by key, skus and downloads as lists, replies by endpoint as objects. */
    public void load(JsonObject data) {
        for (Map.Entry<String, JsonElement> entry : data.entrySet()) {
            JsonElement value = entry.getValue();
            if (value.isJsonArray()) {
                for (JsonElement item : value.getAsJsonArray()) {
                    put(entry.getKey(), item.getAsJsonObject());
                }
            } else if (entry.getKey().equals("templates") || entry.getKey().equals("banners")) {
                for (Map.Entry<String, JsonElement> item : value.getAsJsonObject().entrySet()) {
                    put(entry.getKey(), item.getKey(), item.getValue().getAsJsonObject());
                }
            } else {
                settings.put(entry.getKey(), value.getAsJsonObject());
            }
        }
    }

    public synchronized void put(String collection, String key, JsonObject document) {
        documents.computeIfAbsent(collection, name -> new LinkedHashMap<>()).put(key, document);
        lastChange = System.currentTimeMillis();
    }

    /** A document that names its own key: skuGUID for skus, adUnitID for banner groups, name for downloads, id otherwise. */
    public void put(String collection, JsonObject document) {
        String keyName = collection.equals("skus") ? "skuGUID" : collection.equals("banners") ? "adUnitID"
                : collection.equals("downloads") ? "name" : collection.equals("makeupItems") ? "guid" : "id";
        put(collection, document.get(keyName).getAsString(), document);
    }

    public synchronized void putSetting(String name, JsonObject value) {
        settings.put(name, value);
        lastChange = System.currentTimeMillis();
    }

    public List<Map<String, String>> getMails() {
        return mails;
    }

    /** Keeps a file for download (a SKU's zip...); gives back its url. */
    public String putFile(byte[] content) {
        uploads.add(content);
        return url() + "/files/" + (uploads.size() - 1);
    }

    public List<byte[]> getUploads() {
        return uploads;
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        boolean multipart = contentType != null && contentType.startsWith("multipart/");
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        if (!multipart) {
            params.putAll(parse(new String(body, StandardCharsets.UTF_8)));
        }
        String context = exchange.getHttpContext().getPath();
        String endpoint = exchange.getRequestURI().getPath().substring(context.equals(API) ? API.length() : 1);
        JsonObject reply = answer(endpoint, params, multipart && (endpoint.equals("file/upload") || endpoint.equals("api/look-transfer")) ? filePart(body, contentType) : body);
        byte[] bytes = (reply == null ? "{\"status\":\"NotFound\"}" : GSON.toJson(reply)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Gives back an uploaded file by the index its fileUrl names; a file name may follow ("/files/0/banner.jpg"). */
    private void serveUpload(HttpExchange exchange) throws IOException {
        byte[] file;
        try {
            file = uploads.get(Integer.parseInt(exchange.getRequestURI().getPath().substring("/files/".length()).split("/")[0]));
        } catch (RuntimeException e) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, file.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(file);
        }
    }

    private synchronized JsonObject answer(String endpoint, Map<String, String> params, byte[] body) {
        switch (endpoint) {
            case "init":
                return initReply();
            case "status":
                return statusReply();
            case "notice/list":
                return noticeReply(params);
            case "template/getByIds":
                return ok("result", pick("templates", params.get("ids"), (id, payload) -> {
                    JsonObject item = new JsonObject();
                    item.addProperty("id", id);
                    item.add("payload", payload);
                    return item;
                }));
            case "sku/tree":
                return ok("skus", pick("skus", null, (guid, sku) -> {
                    if (params.containsKey("type") && !params.get("type").equals(sku.has("type") ? sku.get("type").getAsString() : "")) {
                        return null;
                    }
                    JsonObject entry = new JsonObject();
                    entry.addProperty("skuGUID", guid);
                    entry.add("lastModified", sku.get("lastModified"));
                    return entry;
                }));
            case "sku/getByGuids":
            case "sku/getByGuidsV2":
            case "sku/getByGuidsMainBody":
                return ok("skus", pick("skus", params.get("guids"), (guid, sku) -> sku));
            case "makeup/tree":
                return ok("makeupItemTree", makeupTree());
            case "makeup/list":
                return ok("items", params.containsKey("mkIds") ? makeupItemsByIds(params.get("mkIds")) : makeupItemPage(params));
            case "makeup/getByGuids":
                return ok("items", pick("makeupItems", params.get("guids"), (guid, item) -> item));
            case "category/get":
                JsonObject categories = ok("categoryList", pick("categories", params.get("categoryIds"), (id, category) -> {
                    JsonObject entry = category.deepCopy();
                    entry.addProperty("categoryId", Long.parseLong(id));
                    return entry;
                }));
                categories.addProperty("totalCount", categories.getAsJsonArray("categoryList").size());
                return categories;
            case "banner/list":
                return ok("result", pick("banners", params.get("adUnitIDs"), (id, group) -> group));
            case "download/items":
                return ok("items", pick("downloads", params.get("names"), (name, item) -> item));
            case "timestamp":
                JsonObject time = ok(null, null);
                time.addProperty("timestamp", System.currentTimeMillis());
                return time;
            case "skuset/upload":
                if (params.get("skuSet") == null) {
                    return null;
                }
                String setId = String.valueOf(documents.getOrDefault("skusets", Collections.emptyMap()).size() + 1);
                put("skusets", setId, JsonParser.parseString(params.get("skuSet")).getAsJsonObject());
                JsonObject uploaded = ok(null, null);
                uploaded.addProperty("result", setId);
                return uploaded;
            case "mail/send":
            case "mail/sendEmail":
                mails.add(params);
                return ok(null, null);
            case "upload/file":
            case "upload/zip":
            case "upload/ai":
                uploads.add(body);
                JsonObject stored = ok(null, null);
                stored.addProperty("fileUrl", url() + "/files/" + (uploads.size() - 1));
                return stored;
            case "look/types":
                JsonObject types = ok("results", pick("lookTypes", null, (id, type) -> type));
                types.addProperty("totalSize", types.getAsJsonArray("results").size());
                return types;
            case "file/upload":
                uploads.add(body);
                JsonObject file = ok(null, null);
                file.addProperty("fileId", uploads.size() - 1);
                file.addProperty("originalUrl", url() + "/files/" + (uploads.size() - 1));
                return file;
            // Beauty tips: one page of a tip category's films.
            case "category/items":
                return filmPage(params);
            // skin care and video consultation: the account's diary records (kept by a uid it answers, deleted by it)
            case "user/data":
                if (!params.containsKey("token")) {
                    return null;
                }
                JsonObject record = new JsonObject();
                params.forEach(record::addProperty);
                record.addProperty("id", params.get("type") + "-" + java.util.UUID.randomUUID());
                put("userData", record);
                JsonObject kept = ok(null, null);
                kept.add("uid", record.get("id"));
                return kept;
            case "user/data/delete":
                JsonObject gone = getDocuments("userData").get(params.get("uid"));
                if (gone == null || !gone.get("token").getAsString().equals(params.get("token"))) {
                    return null;
                }
                documents.get("userData").remove(params.get("uid"));
                return ok(null, null);
            // consultation mode: the settings of the brands asked for ("brands", by brand id)
            case "brand/settings":
                return ok("resultList", pick("brands", params.get("brandIds"), (id, brand) -> brand));
            // skin care: the brands and products asked for ("skinCareBrands" by brand id, "skinCareProducts" by product id)
            case "brand/info":
                return ok("brandIds", pick("skinCareBrands", params.get("brandIds"), (id, brand) -> brand));
            case "product/info":
                return ok("productIds", pick("skinCareProducts", params.get("productIds"), (id, product) -> product));
            // AI beauty advisor: the photo is kept, the looks kept here are its similar looks
            case "upload/aiBa":
                uploads.add(body);
                return aiBaReply();
            // Photo edit: the premium makeup collections ("collections" documents: id, payload)
            case "makeup/collection":
                if (!params.containsKey("guids")) {
                    return ok("items", pick("collections", null, (id, collection) -> {
                        JsonObject item = new JsonObject();
                        item.addProperty("guid", id);
                        return item;
                    }));
                }
                return ok("result", pick("collections", params.get("guids"), (id, collection) -> {
                    JsonObject entry = collection.deepCopy();
                    entry.addProperty("guid", id);
                    entry.addProperty("type", "MakeupCollection");
                    return entry;
                }));
            // Live camera (barcode, exclusive mode, AI cam): the SKUs of the asked barcodes ("barcodes" by barcode), an exclusive
            // id's items ("exclusives" by id), the look (or SKU) of the poster an AI cam picture shows ("posters").
            case "sku/getByBarcodes":
                return ok("barcodes", pick("barcodes", params.get("barcodes"), (barcode, found) -> found));
            case "makeup/exclusive":
                JsonArray exclusive = pick("exclusives", params.getOrDefault("exclusiveId", ""), (id, config) -> config);
                return exclusive.size() == 0 ? null : merge(ok(null, null), result(exclusive.get(0)));
            case "api/look-transfer":
                return poster(body);
            default:
                return settings.containsKey(endpoint) ? merge(ok(null, null), settings.get(endpoint)) : null;
        }
    }

    /** The init reply names this server as every domain; the "init" setting adds or overrides fields. */
    private JsonObject initReply() {
        JsonObject reply = ok(null, null);
        for (String domain : Arrays.asList("domain", "testDomain", "aiDomain", "communityServer", "ruleServer")) {
            reply.addProperty(domain, url());
        }
        return merge(reply, settings.get("init"));
    }

    /** When each kind of content last changed: SKUs by type from their lastModified, the rest from the last data change; the "status" setting adds versions. */
    private JsonObject statusReply() {
        JsonObject reply = ok(null, null);
        Map<String, Long> skuTypes = new LinkedHashMap<>();
        long skusChanged = 0;
        for (JsonObject sku : documents.getOrDefault("skus", Collections.emptyMap()).values()) {
            long modified = sku.has("lastModified") ? sku.get("lastModified").getAsLong() : 0;
            skuTypes.merge(sku.has("type") ? sku.get("type").getAsString() : "", modified, Math::max);
            skusChanged = Math.max(skusChanged, modified);
        }
        JsonArray skuStatus = new JsonArray();
        skuTypes.forEach((type, modified) -> {
            JsonObject entry = new JsonObject();
            entry.addProperty("type", type);
            entry.addProperty("lastModified", modified);
            skuStatus.add(entry);
        });
        reply.add("skuStatus", skuStatus);
        reply.addProperty("lastModified", skusChanged);
        for (String name : Arrays.asList("treeInfo", "mkCategoryV2Status", "categoryStatus", "serverTimestamp")) {
            JsonObject stamp = new JsonObject();
            stamp.addProperty("lastModified", lastChange);
            reply.add(name, stamp);
        }
        return merge(reply, settings.get("status"));
    }

    /** The notices changed since the asked time (by their lastModified), one page of them, and how many there are. */
    private JsonObject noticeReply(Map<String, String> params) {
        long since = Long.parseLong(params.getOrDefault("since", "0"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject notice : documents.getOrDefault("notices", Collections.emptyMap()).values()) {
            if (!notice.has("lastModified") || notice.get("lastModified").getAsLong() >= since) {
                found.add(notice);
            }
        }
        int offset = Math.min(Integer.parseInt(params.getOrDefault("offset", "0")), found.size());
        int end = Math.min(offset + Integer.parseInt(params.getOrDefault("rowCount", "15")), found.size());
        JsonArray page = new JsonArray();
        found.subList(offset, end).forEach(page::add);
        JsonObject reply = ok("notices", page);
        reply.addProperty("totalCount", found.size());
        return reply;
    }

    /** The makeup items (as the app's item metadata: id, guid, categoryId, lastModified...) by category: each category's id, newest item time, name (a "categories" document's, else the id) and items (mkId, guid, lastModified). */
    private JsonArray makeupTree() {
        Map<String, JsonObject> categories = new LinkedHashMap<>();
        for (JsonObject item : documents.getOrDefault("makeupItems", Collections.emptyMap()).values()) {
            String categoryId = item.get("categoryId").getAsString();
            long modified = item.get("lastModified").getAsLong();
            JsonObject category = categories.computeIfAbsent(categoryId, id -> {
                JsonObject created = new JsonObject();
                created.addProperty("categoryId", id);
                created.addProperty("lastModified", "0");
                JsonObject named = documents.getOrDefault("categories", Collections.emptyMap()).get(id);
                created.addProperty("internalName", named != null ? named.get("name").getAsString() : id);
                created.add("makeupItems", new JsonArray());
                return created;
            });
            category.addProperty("lastModified", String.valueOf(Math.max(modified, Long.parseLong(category.get("lastModified").getAsString()))));
            JsonObject node = new JsonObject();
            node.add("mkId", item.get("id"));
            node.add("guid", item.get("guid"));
            node.add("lastModified", item.get("lastModified"));
            category.getAsJsonArray("makeupItems").add(node);
        }
        JsonArray tree = new JsonArray();
        categories.values().forEach(tree::add);
        return tree;
    }

    private JsonArray makeupItemsByIds(String mkIds) {
        List<String> ids = Arrays.asList(mkIds.split(","));
        JsonArray result = new JsonArray();
        for (JsonObject item : documents.getOrDefault("makeupItems", Collections.emptyMap()).values()) {
            if (ids.contains(item.get("id").getAsString())) {
                result.add(item);
            }
        }
        return result;
    }

    /** One page (sindex, count) of the items of a category. */
    private JsonArray makeupItemPage(Map<String, String> params) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject item : documents.getOrDefault("makeupItems", Collections.emptyMap()).values()) {
            if (item.get("categoryId").getAsString().equals(params.get("categoryId"))) {
                found.add(item);
            }
        }
        int start = Math.min(Integer.parseInt(params.getOrDefault("sindex", "0")), found.size());
        int end = Math.min(start + Integer.parseInt(params.getOrDefault("count", "20")), found.size());
        JsonArray page = new JsonArray();
        found.subList(start, end).forEach(page::add);
        return page;
    }

    private interface Shape {
        JsonElement of(String key, JsonObject document);
    }

    /** The documents of a collection whose keys are in the comma-separated list (all when it is null), in the list's order; a shape of null leaves one out. */
    private JsonArray pick(String collection, String keys, Shape shape) {
        Map<String, JsonObject> stored = documents.getOrDefault(collection, Collections.emptyMap());
        JsonArray result = new JsonArray();
        for (String key : keys == null ? stored.keySet() : Arrays.asList(keys.split(","))) {
            JsonObject document = stored.get(key);
            JsonElement shaped = document == null ? null : shape.of(key, document);
            if (shaped != null) {
                result.add(shaped);
            }
        }
        return result;
    }

    /** The "films" documents of the asked categoryId: the page from sindex (counting from 1) of count films, and how many there are. */
    private JsonObject filmPage(Map<String, String> params) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject film : documents.getOrDefault("films", Collections.emptyMap()).values()) {
            if (film.get("categoryId").getAsString().equals(params.get("categoryId"))) {
                found.add(film);
            }
        }
        int start = Math.min(Math.max(Integer.parseInt(params.getOrDefault("sindex", "1")) - 1, 0), found.size());
        int end = Math.min(start + Integer.parseInt(params.getOrDefault("count", "16")), found.size());
        JsonArray page = new JsonArray();
        found.subList(start, end).forEach(page::add);
        JsonObject reply = ok("filmList", page);
        reply.addProperty("totalCount", found.size());
        return reply;
    }

    /** The documents of a collection by key (the account's diary records: "userData"); empty when there are none. */
    public synchronized Map<String, JsonObject> getDocuments(String collection) {
        return documents.getOrDefault(collection, Collections.emptyMap());
    }

    /**
     * The advisor's similar looks: each kept makeup item with a look zip (downloadUrl), its
     * thumbnail and id; the face matcher is not rebuilt, so the looks come in the order they were
     * kept, the first the most similar.
     */
    private JsonObject aiBaReply() {
        JsonArray looks = new JsonArray();
        for (JsonObject item : documents.getOrDefault("makeupItems", Collections.emptyMap()).values()) {
            if (item.has("downloadUrl")) {
                JsonObject look = new JsonObject();
                look.add("id", item.get("id"));
                look.add("postid", item.get("guid"));
                look.add("small_thumbnail", item.has("thumbnail") ? item.get("thumbnail") : new JsonPrimitive(""));
                look.add("zip_url", item.get("downloadUrl"));
                looks.add(look);
            }
        }
        for (int i = 0; i < looks.size(); i++) {
            looks.get(i).getAsJsonObject().addProperty("similarity", String.valueOf((looks.size() - i) / (looks.size() + 1f)));
        }
        JsonObject reply = ok("recommendations", looks);
        reply.addProperty("base_path", "");
        return reply;
    }

    /**
     * The look (look_guid) or SKU (sku_type, sku_guid, sku_item_guid) of the kept poster the picture shows: the one whose
     * main colour ("color", RGB hex) is nearest the picture's mean colour, within 40 a channel (no recogniser is rebuilt);
     * an empty reply when none is.
     */
    private JsonObject poster(byte[] picture) {
        JsonObject reply = new JsonObject();
        long[] mean = new long[3];
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(picture));
            if (image == null) {
                return reply;
            }
            for (int x = 0; x < image.getWidth(); x++) {
                for (int y = 0; y < image.getHeight(); y++) {
                    for (int channel = 0; channel < 3; channel++) {
                        mean[channel] += image.getRGB(x, y) >> (16 - 8 * channel) & 0xFF;
                    }
                }
            }
            for (int channel = 0; channel < 3; channel++) {
                mean[channel] /= (long) image.getWidth() * image.getHeight();
            }
        } catch (IOException e) {
            return reply;
        }
        int nearest = 3 * 40;
        for (JsonObject poster : documents.getOrDefault("posters", Collections.emptyMap()).values()) {
            int colour = Integer.parseInt(poster.get("color").getAsString(), 16);
            int distance = 0;
            for (int channel = 0; channel < 3; channel++) {
                distance += Math.abs(mean[channel] - (colour >> (16 - 8 * channel) & 0xFF));
            }
            if (distance <= nearest) {
                nearest = distance;
                reply = poster.deepCopy();
                reply.remove("color");
            }
        }
        return reply;
    }

    /** A reply's "result" field. */
    private static JsonObject result(JsonElement result) {
        JsonObject reply = new JsonObject();
        reply.add("result", result);
        return reply;
    }

    private static JsonObject ok(String listName, JsonArray list) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "OK");
        if (listName != null) {
            reply.add(listName, list);
        }
        return reply;
    }

    private static JsonObject merge(JsonObject reply, JsonObject extra) {
        if (extra != null) {
            for (Map.Entry<String, JsonElement> entry : extra.entrySet()) {
                reply.add(entry.getKey(), entry.getValue());
            }
        }
        return reply;
    }

    /** Form or query text; a repeated key keeps its values comma-joined. */
    private static Map<String, String> parse(String text) {
        Map<String, String> params = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return params;
        }
        for (String pair : text.split("&")) {
            int equals = pair.indexOf('=');
            String key = decode(equals < 0 ? pair : pair.substring(0, equals));
            String value = equals < 0 ? "" : decode(pair.substring(equals + 1));
            params.merge(key, value, (old, added) -> old + "," + added);
        }
        return params;
    }

    /** The file of a multipart body (the part that has a filename), or the whole body without one. */
    private static byte[] filePart(byte[] body, String contentType) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = "\r\n--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        int named = text.indexOf("filename=");
        int start = named < 0 ? -1 : text.indexOf("\r\n\r\n", named);
        int end = start < 0 ? -1 : text.indexOf(boundary, start);
        return end < 0 ? body : Arrays.copyOfRange(body, start + 4, end);
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
