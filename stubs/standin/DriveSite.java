/*
 * Part of the server stand-in (see StandInServer): Google Drive's REST upload, https://www.googleapis.com.
 * Not Google Drive: POST /upload/drive/v3/files?uploadType=multipart with a Bearer token stores the file (its
 * metadata name and the media part) in memory and answers with the new file's resource, as Drive does.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DriveSite implements StandInServer.Site {

    /** One uploaded file. */
    public static final class Upload {
        public final String id;
        public final String token;
        public final String name;
        public final String mimeType;
        public final byte[] data;

        Upload(String id, String token, String name, String mimeType, byte[] data) {
            this.id = id;
            this.token = token;
            this.name = name;
            this.mimeType = mimeType;
            this.data = data;
        }
    }

    private static final List<Upload> UPLOADS = new ArrayList<>();

    private DriveSite() {
    }

    static void register() {
        StandInServer.site(new DriveSite(), "www.googleapis.com");
    }

    /** The files uploaded so far, oldest first. */
    public static List<Upload> uploads() {
        synchronized (UPLOADS) {
            return new ArrayList<>(UPLOADS);
        }
    }

    @Override
    public void handle(StandInServer.Request request) throws IOException {
        if (!request.path.equals("/upload/drive/v3/files") || !"POST".equals(request.method)) {
            error(request, 404, "Not Found");
            return;
        }
        String auth = request.header("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty()) {
            error(request, 401, "Request is missing required authentication credential.");
            return;
        }
        String type = request.header("Content-Type");
        if (!"multipart".equals(request.param("uploadType")) || type == null || !type.startsWith("multipart/related")) {
            error(request, 400, "Media type is not supported: use uploadType=multipart with multipart/related.");
            return;
        }
        // multipart/related: the first part is the JSON metadata, the second the file's content.
        String boundary = "--" + type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String body = new String(request.body, StandardCharsets.ISO_8859_1);
        List<String[]> parts = new ArrayList<>();
        for (String part : body.split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            parts.add(new String[]{part.substring(0, split), content});
        }
        if (parts.size() != 2) {
            error(request, 400, "Multipart upload needs exactly two parts: metadata and media.");
            return;
        }
        String metadata = new String(parts.get(0)[1].getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        Matcher name = Pattern.compile("\"name\"\\s*:\\s*\"([^\"]*)\"").matcher(metadata);
        Matcher mediaType = Pattern.compile("(?i)Content-Type:\\s*([^\\r\\n;]+)").matcher(parts.get(1)[0]);
        Upload upload;
        synchronized (UPLOADS) {
            upload = new Upload("file" + (UPLOADS.size() + 1), auth.substring(7).trim(),
                    name.find() ? name.group(1) : "Untitled",
                    mediaType.find() ? mediaType.group(1).trim() : "application/octet-stream",
                    parts.get(1)[1].getBytes(StandardCharsets.ISO_8859_1));
            UPLOADS.add(upload);
        }
        request.reply(200, "application/json; charset=UTF-8", "{\n \"kind\": \"drive#file\",\n \"id\": \""
                + upload.id + "\",\n \"name\": \"" + upload.name + "\",\n \"mimeType\": \"" + upload.mimeType
                + "\"\n}\n");
    }

    private static void error(StandInServer.Request request, int code, String message) throws IOException {
        request.reply(code, "application/json; charset=UTF-8", "{\n \"error\": {\n  \"code\": " + code
                + ",\n  \"message\": \"" + message + "\"\n }\n}\n");
    }
}
