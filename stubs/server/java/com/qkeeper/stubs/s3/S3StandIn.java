// Stand-in for Amazon S3 (the picture and video store the app reaches through AmazonS3Client with path-style access):
// an HTTP server on 127.0.0.1 serving the files of a folder as objects, folder/<bucket>/<key> for GET and HEAD
// /<bucket>/<key>, with S3's headers and S3's XML errors (404 NoSuchBucket / NoSuchKey, 405 for other methods).
// A plain socket server, not com.sun.net.httpserver: that one rewrites header names ("Etag"), and the S3 client
// looks for "ETag" to check the MD5 of what it downloaded.
package com.qkeeper.stubs.s3;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class S3StandIn {

    private final File root;
    private final ServerSocket server;

    /** Serves the folder root; port 0 takes a free one (see getPort()). */
    public S3StandIn(File root, int port) throws IOException {
        this.root = root.getCanonicalFile();
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public S3StandIn start() {
        Thread t = new Thread(new Runnable() {
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket s = server.accept();
                        new Thread(new Runnable() {
                            public void run() {
                                serve(s);
                            }
                        }).start();
                    } catch (IOException e) {
                        // closed
                    }
                }
            }
        }, "s3-stand-in");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public void stop() throws IOException {
        server.close();
    }

    /**
     * No signature or credentials are checked, unlike S3, which refuses bad ones with 403.
     */
    private void serve(Socket s) {
        try {
            InputStream in = s.getInputStream();
            String[] request = readLine(in).split(" ");
            // Request headers are read and dropped, so a Range request still gets the whole object
            // with 200, where S3 answers 206 with only the part asked for.
            while (!readLine(in).isEmpty()) {
                // headers: neither GET nor HEAD needs them
            }
            String method = request[0];
            // The query string is dropped, so S3 query parameters such as versionId have no effect
            // here.
            String path = new URI(request[1]).getPath();
            int slash = path.indexOf('/', 1);
            String bucket = slash < 0 ? path.substring(1) : path.substring(1, slash);
            String key = slash < 0 ? "" : path.substring(slash + 1);
            OutputStream out = s.getOutputStream();
            boolean head = method.equals("HEAD");
            // Writes such as PUT and DELETE get 405 here, while S3 stores or removes objects for
            // them.
            if (!method.equals("GET") && !head) {
                error(out, 405, "Method Not Allowed", "MethodNotAllowed", "The specified method is not allowed against this resource.", key, false);
                return;
            }
            File dir = new File(root, bucket).getCanonicalFile();
            if (bucket.isEmpty() || !dir.isDirectory() || !root.equals(dir.getParentFile())) {
                error(out, 404, "Not Found", "NoSuchBucket", "The specified bucket does not exist.", key, head);
                return;
            }
            File file = new File(dir, key).getCanonicalFile();
            if (key.isEmpty() || !file.isFile() || !file.getPath().startsWith(dir.getPath() + File.separator)) {
                error(out, 404, "Not Found", "NoSuchKey", "The specified key does not exist.", key, head);
                return;
            }
            byte[] data = Files.readAllBytes(file.toPath());
            respond(out, "200 OK", contentType(key), data, head, "ETag: \"" + md5Hex(data) + "\"\r\nLast-Modified: "
                    + httpDate(file.lastModified()) + "\r\nAccept-Ranges: bytes\r\n");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                s.close();
            } catch (IOException e) {
                // gone
            }
        }
    }

    private static void respond(OutputStream out, String status, String type, byte[] body, boolean head, String extra)
            throws IOException {
        // Every reply closes the connection, while S3 keeps HTTP/1.1 connections open for reuse.
        String headers = "HTTP/1.1 " + status + "\r\nDate: " + httpDate(System.currentTimeMillis())
                + "\r\nx-amz-request-id: " + UUID.randomUUID() + "\r\nContent-Type: " + type + "\r\nContent-Length: "
                + body.length + "\r\n" + extra + "Connection: close\r\n\r\n";
        out.write(headers.getBytes(StandardCharsets.ISO_8859_1));
        if (!head) {
            out.write(body);
        }
        out.flush();
    }

    private static void error(OutputStream out, int status, String reason, String code, String message, String key,
            boolean head) throws IOException {
        byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message
                + "</Message><Key>" + key.replace("&", "&amp;").replace("<", "&lt;") + "</Key><RequestId>"
                + UUID.randomUUID() + "</RequestId></Error>").getBytes(StandardCharsets.UTF_8);
        respond(out, status + " " + reason, "application/xml", body, head, "");
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("ISO-8859-1");
    }

    private static String contentType(String key) {
        String k = key.toLowerCase(Locale.ROOT);
        if (k.endsWith(".jpg") || k.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (k.endsWith(".png")) {
            return "image/png";
        }
        if (k.endsWith(".mp4")) {
            return "video/mp4";
        }
        return "application/octet-stream";
    }

    private static String md5Hex(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static String httpDate(long time) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(time));
    }
}
