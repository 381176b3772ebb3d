// Stand-in of the app's OSS object storage (FamilyApplication.oss, endpoint http://oss.example, on 127.0.0.1:80), path
// style /<bucket>/<key>: PutObject and the multipart calls of the resumable upload (initiate, upload part, list parts,
// complete, abort). Stored objects are in State.objects under "bucket/key". Header names are written exactly as the
// SDK looks them up: ETag, x-oss-request-id, Content-Type. image() serves the stored objects back to the app's image
// hosts (StubServer starts them on 127.0.0.1:80).
package stubserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Method;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;

/**
 * No bucket is checked, and any request other than PutObject or initiate that lacks a known
 * uploadId gets NoSuchUpload, so a GET or DELETE of an object here returns 404 where OSS would
 * read or delete it; stored objects are read back only through image().
 */
final class Oss {
    static final String HOST = "oss.example";
    private static final String IMAGE_HOST = "img.example";

    static Response serve(State state, IHTTPSession s, byte[] body) {
        String path = s.getUri().substring(1);
        int slash = path.indexOf('/');
        String bucket = slash < 0 ? path : path.substring(0, slash);
        String key = slash < 0 ? "" : path.substring(slash + 1);
        Map<String, List<String>> query = s.getParameters();
        Method method = s.getMethod();

        if (method == Method.PUT && !query.containsKey("uploadId")) {
            state.objects.put(bucket + "/" + key, body);
            Response r = reply(Status.OK, null, "");
            r.addHeader("ETag", etag(body));
            return r;
        }
        if (method == Method.POST && query.containsKey("uploads")) {
            State.Upload u = new State.Upload();
            u.bucket = bucket;
            u.key = key;
            String id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            state.uploads.put(id, u);
            return reply(Status.OK, "application/xml", "<InitiateMultipartUploadResult><Bucket>" + bucket + "</Bucket><Key>"
                    + key + "</Key><UploadId>" + id + "</UploadId></InitiateMultipartUploadResult>");
        }
        String id = first(query, "uploadId");
        State.Upload u = id == null ? null : state.uploads.get(id);
        if (u == null) return error(Status.NOT_FOUND, "NoSuchUpload", "The specified upload does not exist.");

        if (method == Method.PUT) {
            u.parts.put(Integer.parseInt(first(query, "partNumber")), body);
            Response r = reply(Status.OK, null, "");
            r.addHeader("ETag", etag(body));
            return r;
        }
        // Unlike OSS, the part list in the request body is not read: every uploaded part of the
        // upload is joined, whatever the app listed.
        if (method == Method.POST) {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            for (byte[] part : u.parts.values()) all.writeBytes(part);
            byte[] bytes = all.toByteArray();
            state.objects.put(u.bucket + "/" + u.key, bytes);
            state.uploads.remove(id);
            // not exactly application/xml: the SDK then keeps the body as is instead of parsing it
            return reply(Status.OK, "application/xml; charset=utf-8", "<CompleteMultipartUploadResult><Location>http://"
                    + HOST + "/" + bucket + "/" + key + "</Location><Bucket>" + bucket + "</Bucket><Key>" + key
                    + "</Key><ETag>" + etag(bytes) + "</ETag></CompleteMultipartUploadResult>");
        }
        if (method == Method.GET) {
            StringBuilder xml = new StringBuilder("<ListPartsResult><Bucket>" + bucket + "</Bucket><Key>" + key
                    + "</Key><UploadId>" + id + "</UploadId><MaxParts>1000</MaxParts><IsTruncated>false</IsTruncated>");
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            // LastModified is the time of the listing, not of the upload, and max-parts or a
            // marker in the query are ignored, so the result is always one page.
            u.parts.forEach((n, part) -> xml.append("<Part><PartNumber>").append(n).append("</PartNumber><LastModified>")
                    .append(iso.format(new Date())).append("</LastModified><ETag>").append(etag(part))
                    .append("</ETag><Size>").append(part.length).append("</Size></Part>"));
            if (!u.parts.isEmpty()) xml.append("<NextPartNumberMarker>").append(u.parts.lastKey()).append("</NextPartNumberMarker>");
            return reply(Status.OK, "application/xml", xml.append("</ListPartsResult>").toString());
        }
        if (method == Method.DELETE) {
            state.uploads.remove(id);
            return reply(Status.NO_CONTENT, null, "");
        }
        return error(Status.BAD_REQUEST, "InvalidRequest", "Unsupported request.");
    }

    /** The image hosts that the app shows stored objects from: http://<bucket>.img.example/<key>, and img.example for
     * example-bucket. */
    static Response image(State state, IHTTPSession s, String host) {
        String name = host == null ? "" : host.split(":")[0];
        String bucket = name.equals(IMAGE_HOST) ? "example-bucket"
                : name.endsWith("." + IMAGE_HOST) ? name.substring(0, name.length() - IMAGE_HOST.length() - 1) : null;
        byte[] bytes = bucket == null || s.getMethod() != Method.GET ? null : state.objects.get(bucket + s.getUri());
        if (bytes == null) return NanoHTTPD.newFixedLengthResponse(Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "");
        String mime = URLConnection.guessContentTypeFromName(s.getUri());
        return NanoHTTPD.newFixedLengthResponse(Status.OK, mime == null ? "image/jpeg" : mime, new ByteArrayInputStream(bytes), bytes.length);
    }

    private static String first(Map<String, List<String>> query, String name) {
        List<String> values = query.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static Response reply(Status status, String mime, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        Response r = NanoHTTPD.newFixedLengthResponse(status, mime, new ByteArrayInputStream(bytes), bytes.length);
        r.addHeader("x-oss-request-id", UUID.randomUUID().toString().replace("-", "").toUpperCase());
        return r;
    }

    private static Response error(Status status, String code, String message) {
        return reply(status, "application/xml", "<Error><Code>" + code + "</Code><Message>" + message
                + "</Message><RequestId></RequestId><HostId>" + HOST + "</HostId></Error>");
    }

    private static String etag(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder("\"");
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) hex.append(String.format("%02X", b));
            return hex.append('"').toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
