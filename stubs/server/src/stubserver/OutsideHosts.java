/*
 * Part of the stand-in for the outside hosts the app calls (replaces the OpenWeatherMap current
 * weather service and Amazon S3 object storage), answered on the backend replacement's port:
 *   GET /weather/weather?lat=&lon=&appid=&units=   the nearest observation of the data file's
 *                                                  "weather_observations", in the units asked
 *   PUT /s3/<bucket>/<key>        stores an object (plain or aws-chunked body), answers its ETag
 *   PUT /s3/<bucket>/<key>?acl    sets the object's canned ACL (x-amz-acl)
 *   GET /s3/<bucket>/<key>        the object (public-read objects, or any with an Authorization)
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import stubserver.BackendServer.Reply;
import stubserver.BackendServer.Request;

import static stubserver.BackendServer.string;

class OutsideHosts {

    private final BackendServer server;
    private final Map<String, S3Object> objects = new ConcurrentHashMap<>();

    private static class S3Object {
        byte[] bytes;
        String contentType;
        String acl = "private";
        String etag;
    }

    OutsideHosts(BackendServer server) {
        this.server = server;
        server.route("GET", "/weather/weather", this::weather);
        server.route("PUT", "/s3/{bucket}/{key_path}", this::putObject);
        server.route("GET", "/s3/{bucket}/{key_path}", this::getObject);
        server.route("HEAD", "/s3/{bucket}/{key_path}", this::getObject);
    }

    private static Reply weatherError(int status, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("cod", String.valueOf(status));
        body.addProperty("message", message);
        return new Reply(status, body);
    }

    private Reply weather(Request r) {
        // Any non-blank appid is accepted here, while the real OpenWeatherMap service answers 401
        // for a key it does not know.
        if (!r.query.containsKey("appid") || r.query.get("appid").trim().isEmpty()) {
            return weatherError(401, "Invalid API key. Please see https://openweathermap.org/faq#error401 for more info.");
        }
        double lat;
        double lon;
        try {
            lat = Double.parseDouble(r.query.get("lat"));
            lon = Double.parseDouble(r.query.get("lon"));
        } catch (NullPointerException | NumberFormatException e) {
            return weatherError(400, "Nothing to geocode");
        }
        JsonObject nearest = null;
        double best = Double.MAX_VALUE;
        // The nearest stored observation is returned however far away it lies, whereas the real
        // service reports weather for the coordinates asked.
        for (JsonElement e : server.array("weather_observations")) {
            JsonObject observation = e.getAsJsonObject();
            double distance = EventsAndPlacesApi.distance(lat, lon, observation.get("lat").getAsDouble(), observation.get("lon").getAsDouble());
            if (distance < best) {
                best = distance;
                nearest = observation;
            }
        }
        if (nearest == null) {
            return weatherError(404, "city not found");
        }
        String units = r.query.containsKey("units") ? r.query.get("units") : "standard";
        double fahrenheit = nearest.get("temp_f").getAsDouble();
        double mph = nearest.has("wind_mph") ? nearest.get("wind_mph").getAsDouble() : 0;
        double temp;
        double wind;
        if ("imperial".equals(units)) {
            temp = fahrenheit;
            wind = mph;
        } else if ("metric".equals(units)) {
            temp = (fahrenheit - 32) * 5 / 9;
            wind = mph * 0.44704;
        } else {
            temp = (fahrenheit - 32) * 5 / 9 + 273.15;
            wind = mph * 0.44704;
        }
        JsonObject body = new JsonObject();
        JsonObject coord = new JsonObject();
        coord.add("lon", nearest.get("lon"));
        coord.add("lat", nearest.get("lat"));
        body.add("coord", coord);
        JsonObject condition = new JsonObject();
        condition.add("main", nearest.get("main"));
        condition.add("description", nearest.get("description"));
        condition.add("icon", nearest.get("icon"));
        JsonArray conditions = new JsonArray();
        conditions.add(condition);
        body.add("weather", conditions);
        JsonObject main = new JsonObject();
        main.addProperty("temp", round(temp));
        // temp_min and temp_max simply repeat the current temperature here; the real service
        // reports them as separate values.
        main.addProperty("temp_min", round(temp));
        main.addProperty("temp_max", round(temp));
        if (nearest.has("humidity")) {
            main.add("humidity", nearest.get("humidity"));
        }
        body.add("main", main);
        JsonObject windObject = new JsonObject();
        windObject.addProperty("speed", round(wind));
        body.add("wind", windObject);
        body.addProperty("name", string(nearest, "name"));
        body.addProperty("cod", 200);
        return new Reply(200, body);
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    private static Reply s3Error(int status, String code, String message) {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message
                + "</Message></Error>";
        return new Reply(status, xml.getBytes(StandardCharsets.UTF_8), "application/xml");
    }

    /**
     * Neither PUT form looks at an Authorization header or request signature, both of which real
     * S3 checks before storing.
     */
    private Reply putObject(Request r) {
        String name = r.path.get("bucket") + "/" + r.path.get("key_path");
        if (r.query.containsKey("acl")) {
            S3Object object = objects.get(name);
            if (object == null) {
                return s3Error(404, "NoSuchKey", "The specified key does not exist.");
            }
            if (r.headers.containsKey("x-amz-acl")) {
                object.acl = r.headers.get("x-amz-acl");
            }
            // Only the x-amz-acl header is read; an ACL sent as an XML body, which real S3 also
            // accepts, is ignored and still answered 200.
            return new Reply(200, new byte[0], null);
        }
        S3Object object = new S3Object();
        String sha = r.headers.get("x-amz-content-sha256");
        String encoding = r.headers.get("content-encoding");
        boolean chunked = sha != null && sha.startsWith("STREAMING-") || encoding != null && encoding.contains("aws-chunked");
        object.bytes = chunked ? unchunk(r.raw) : r.raw;
        // With no content-type header the type is guessed from the first bytes, while real S3 does
        // not infer a type from the content.
        object.contentType = r.headers.containsKey("content-type") ? r.headers.get("content-type") : imageType(object.bytes);
        if (r.headers.containsKey("x-amz-acl")) {
            object.acl = r.headers.get("x-amz-acl");
        }
        object.etag = "\"" + md5(object.bytes) + "\"";
        objects.put(name, object);
        Reply reply = new Reply(200, new byte[0], null);
        reply.headers.put("ETag", object.etag);
        return reply;
    }

    private Reply getObject(Request r) {
        S3Object object = objects.get(r.path.get("bucket") + "/" + r.path.get("key_path"));
        if (object == null) {
            return s3Error(404, "NoSuchKey", "The specified key does not exist.");
        }
        // Any Authorization header at all grants access to a private object; its signature is
        // never verified, unlike real S3.
        if (!object.acl.startsWith("public-read") && !r.headers.containsKey("authorization")) {
            return s3Error(403, "AccessDenied", "Access Denied");
        }
        Reply reply = new Reply(200, object.bytes, object.contentType);
        reply.headers.put("ETag", object.etag);
        return reply;
    }

    /** Decodes an aws-chunked body: "<hex size>;chunk-signature=...\r\n<data>\r\n" up to a 0 chunk. */
    private static byte[] unchunk(byte[] raw) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < raw.length) {
            int lineEnd = i;
            while (lineEnd + 1 < raw.length && !(raw[lineEnd] == '\r' && raw[lineEnd + 1] == '\n')) {
                lineEnd++;
            }
            String header = new String(raw, i, lineEnd - i, StandardCharsets.US_ASCII);
            // The chunk-signature part after the semicolon is dropped unread, where real S3
            // verifies each chunk's signature.
            int size = Integer.parseInt(header.split(";")[0].trim(), 16);
            if (size == 0) {
                break;
            }
            out.write(raw, lineEnd + 2, size);
            i = lineEnd + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The content type of an image by its first bytes. */
    static String imageType(byte[] bytes) {
        if (bytes.length > 3 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8) {
            return "image/jpeg";
        }
        if (bytes.length > 8 && (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G') {
            return "image/png";
        }
        if (bytes.length > 6 && bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F') {
            return "image/gif";
        }
        return "application/octet-stream";
    }
}
