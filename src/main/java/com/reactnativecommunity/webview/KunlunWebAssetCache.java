/*
 * Serves WebView subresource GETs from files bundled in the APK and listed in a manifest, or from
 * copies in the app cache directory, and revalidates them against the origin when they are stale.
 * intercept lazily builds one shared instance and passes each request to handle. handle derives a
 * key through KunlunCachePolicy and picks the newer of the bundled and disk metadata. It verifies
 * the payload digest, then either serves it or makes a conditional network request. Stored results
 * go through save, which writes the body, then the metadata, and then schedules prune. Each
 * failure path returns null, which leaves the WebView to load the resource itself.
 */
package com.reactnativecommunity.webview;

import android.content.Context;
import android.util.AtomicFile;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class KunlunWebAssetCache {
    private static final boolean DIAGNOSTICS = false;
    /**
     * Limits each body read and any declared Content-Length.
     */
    private static final int MAX_FILE = 8 * 1024 * 1024;
    /**
     * Pruning starts above this total and trims down to three quarters of it, about 48 MiB.
     */
    private static final long MAX_DISK = 64 * 1024 * 1024;
    private static volatile KunlunWebAssetCache instance;
    private final Context context;
    private final JSONObject resources;
    private final String origin;
    private final File directory;
    /**
     * Lock stripes chosen by key hash, so requests for the same key run one at a time while
     * different keys can proceed in parallel.
     */
    private final Object[] locks = new Object[32];
    /**
     * Keeps at most one prune task in flight.
     */
    private final AtomicBoolean pruning = new AtomicBoolean(false);
    private final ExecutorService cleaner = Executors.newSingleThreadExecutor();

    /**
     * The constructor throws if the manifest is missing, has a schema other than 1, or the cache
     * directory cannot be created; intercept then returns null.
     */
    private KunlunWebAssetCache(Context context) throws Exception {
        this.context = context.getApplicationContext();
        JSONObject manifest;
        try (InputStream input = this.context.getAssets().open("kunlun-web-cache/manifest.json")) {
            manifest = new JSONObject(new String(read(input), StandardCharsets.UTF_8));
        }
        if (manifest.getInt("schema") != 1) throw new IOException("Unsupported static bundle");
        this.resources = manifest.getJSONObject("resources");
        this.origin = manifest.getString("origin");
        this.directory = new File(this.context.getCacheDir(), "kunlun-public-web-v1");
        if (!directory.exists() && !directory.mkdirs()) throw new IOException("Cache unavailable");
        // All stripes must be filled before handle can synchronize on them; a null element would
        // throw there.
        for (int i = 0; i < locks.length; i++) locks[i] = new Object();
        prune();
    }

    /**
     * Uses double-checked locking on the volatile instance. If construction throws, instance stays
     * null and the next request tries again.
     */
    public static WebResourceResponse intercept(Context context, WebResourceRequest request) {
        if (request.isForMainFrame() || !"GET".equals(request.getMethod())) return null;
        try {
            if (instance == null) {
                synchronized (KunlunWebAssetCache.class) {
                    if (instance == null) instance = new KunlunWebAssetCache(context);
                }
            }
            return instance.handle(request);
        } catch (Exception e) {
            return null;
        }
    }

    private WebResourceResponse handle(WebResourceRequest request) throws Exception {
        Map<String, String> headers = request.getRequestHeaders();
        String key = KunlunCachePolicy.key(request.getUrl().toString(), origin, request.getMethod(), request.isForMainFrame(), header(headers, "Range") != null);
        // Only keys listed in the manifest or fingerprinted names are handled.
        if (key == null || (!resources.has(key) && !KunlunCachePolicy.hashed(key))) return null;
        if (header(headers, "Authorization") != null) {
            return null;
        }
        String requestControl = header(headers, "Cache-Control");
        if (requestControl != null && requestControl.toLowerCase(Locale.ROOT).contains("no-store")) return null;
        boolean noCache = requestControl != null && requestControl.toLowerCase(Locale.ROOT).contains("no-cache");
        // Masking the sign bit keeps the stripe index non-negative for negative hash codes.
        synchronized (locks[(key.hashCode() & Integer.MAX_VALUE) % locks.length]) {
            // The disk file name is the hex SHA-256 of origin plus key, so it is always 64 safe
            // characters.
            String fileKey = digest((origin + key).getBytes(StandardCharsets.UTF_8));
            JSONObject disk = diskMetadata(fileKey);
            JSONObject entry = resources.optJSONObject(key);
            // The disk copy wins when it was validated at the same time as the bundled entry or
            // later.
            if (disk != null && (entry == null || disk.optLong("validatedAt") >= entry.optLong("validatedAt"))) entry = disk;
            boolean diskEntry = entry != null && entry == disk;
            // A payload whose length or digest does not match is treated as absent.
            byte[] cached = entry == null ? null : payload(entry, fileKey, diskEntry);
            // A request carrying no-cache skips the fresh copy and forces revalidation.
            if (cached != null && !noCache && KunlunCachePolicy.fresh(entry.optLong("validatedAt"), entry.optLong("expiresAt"), System.currentTimeMillis())) {
                if (diskEntry) {
                    // Touching both files marks them recently used for the least-recently-used
                    // order in prune.
                    new File(directory, fileKey + ".json").setLastModified(System.currentTimeMillis());
                    new File(directory, fileKey + ".bin").setLastModified(System.currentTimeMillis());
                }
                return response(entry, cached, diskEntry ? "disk" : "apk", key);
            }

            // Redirects are not followed, so a 3xx fails the status check below; requesting
            // identity encoding keeps the stored bytes unencoded.
            HttpURLConnection connection = (HttpURLConnection) new URL(origin + key).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(3500);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept-Encoding", "identity");
            // Validators are sent only when a verified copy exists, so a 304 is only usable when
            // cached is non-null.
            if (cached != null) {
                if (!entry.optString("etag").isEmpty()) connection.setRequestProperty("If-None-Match", entry.getString("etag"));
                if (!entry.optString("lastModified").isEmpty()) connection.setRequestProperty("If-Modified-Since", entry.getString("lastModified"));
            }
            try {
                int status = connection.getResponseCode();
                if ((status != 200 && status != 304) || (status == 304 && cached == null)) return null;
                String cacheControl = value(connection.getHeaderField("Cache-Control"));
                // A 304 may omit Cache-Control, so the stored value is reused.
                if (status == 304 && cacheControl.isEmpty()) cacheControl = entry.optString("cacheControl");
                long ttl = KunlunCachePolicy.lifetime(cacheControl, value(connection.getHeaderField("Vary")), connection.getHeaderField("Set-Cookie") != null, key);
                // Uncacheable or encoded responses drop any stored copy
                if (ttl < 0 || (!value(connection.getHeaderField("Content-Encoding")).isEmpty() && !"identity".equals(connection.getHeaderField("Content-Encoding")))) {
                    new File(directory, fileKey + ".json").delete();
                    new File(directory, fileKey + ".bin").delete();
                    return null;
                }
                byte[] body;
                JSONObject bodyEntry;
                if (status == 200) {
                    String mime = value(connection.getContentType()).split(";")[0].trim().toLowerCase(Locale.ROOT);
                    // An unknown length (-1) passes here; read still throws past MAX_FILE, and
                    // intercept turns that into null.
                    if (!KunlunCachePolicy.acceptsMime(key, mime) || connection.getContentLengthLong() > MAX_FILE) return null;
                    try (InputStream input = connection.getInputStream()) { body = read(input); }
                    bodyEntry = new JSONObject().put("mime", mime).put("sha256", digest(body)).put("bytes", body.length);
                } else {
                    body = cached;
                    // A 304 keeps the previous mime, digest and size by copying the old metadata.
                    bodyEntry = new JSONObject(entry.toString());
                }
                long now = System.currentTimeMillis();
                long age = 0;
                try { age = Long.parseLong(value(connection.getHeaderField("Age"))) * 1000; } catch (Exception ignored) {}
                // Age is in seconds; the Date gap is clamped at zero. For example, a ttl of
                // 14,400,000 ms with Age 600 leaves 13,800,000 ms.
                long date = Math.max(0, now - connection.getHeaderFieldDate("Date", now));
                long remaining = Math.max(0, ttl - Math.max(age, date));
                bodyEntry.put("cacheControl", cacheControl).put("validatedAt", now).put("expiresAt", now + remaining);
                for (String[] pair : new String[][]{{"etag", "ETag"}, {"lastModified", "Last-Modified"}}) {
                    String supplied = connection.getHeaderField(pair[1]);
                    // On a 304 without a new validator, the previous one is kept.
                    bodyEntry.put(pair[0], supplied != null ? supplied : status == 304 ? entry.optString(pair[0]) : "");
                }
                // A failed write still serves the fetched body.
                try { save(fileKey, bodyEntry, body); } catch (IOException ignored) {}
                return response(bodyEntry, body, status == 304 ? "validated" : "network", key);
            } finally {
                connection.disconnect();
            }
        }
    }

    /**
     * A missing or unreadable metadata file returns null.
     */
    private JSONObject diskMetadata(String fileKey) {
        try (InputStream input = new FileInputStream(new File(directory, fileKey + ".json"))) {
            return new JSONObject(new String(read(input), StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            return null;
        }
    }

    private byte[] payload(JSONObject metadata, String fileKey, boolean disk) {
        String sha256 = metadata.optString("sha256");
        if (!sha256.matches("[a-f0-9]{64}")) return null;
        // Disk bodies are read by file key, and bundled bodies by their digest name.
        try (InputStream input = disk ? new FileInputStream(new File(directory, fileKey + ".bin")) : context.getAssets().open("kunlun-web-cache/" + sha256 + ".bin")) {
            byte[] body = read(input);
            return body.length == metadata.optLong("bytes") && sha256.equals(digest(body)) ? body : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    private WebResourceResponse response(JSONObject metadata, byte[] body, String provenance, String key) {
        Map<String, String> headers = new HashMap<>();
        // Whole seconds left, rounded down and never negative; must-revalidate stops the WebView
        // using the copy past that time.
        long remaining = Math.max(0, (metadata.optLong("expiresAt") - System.currentTimeMillis()) / 1000);
        headers.put("Cache-Control", "public, max-age=" + remaining + ", must-revalidate");
        headers.put("X-Content-Type-Options", "nosniff");
        String mime = metadata.optString("mime");
        // A charset is given only for text and JavaScript types.
        String encoding = mime.startsWith("text/") || mime.contains("javascript") ? "UTF-8" : null;
        return new WebResourceResponse(mime, encoding, 200, "OK", headers, new ByteArrayInputStream(body));
    }

    /**
     * The body is written before the metadata; a body left without metadata is never served,
     * because diskMetadata returns null for it.
     */
    private void save(String fileKey, JSONObject metadata, byte[] body) throws IOException {
        writeAtomic(new File(directory, fileKey + ".bin"), body);
        writeAtomic(new File(directory, fileKey + ".json"), metadata.toString().getBytes(StandardCharsets.UTF_8));
        prune();
    }

    /**
     * AtomicFile writes to a temporary file and swaps it in on finishWrite; failWrite discards the
     * partial write.
     */
    private static void writeAtomic(File target, byte[] body) throws IOException {
        AtomicFile file = new AtomicFile(target);
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            output.write(body);
            file.finishWrite(output);
        } catch (IOException e) {
            if (output != null) file.failWrite(output);
            throw e;
        }
    }

    private void prune() {
        // A call made while a prune is pending or running is dropped, not queued.
        if (!pruning.compareAndSet(false, true)) return;
        cleaner.execute(() -> {
            try {
                File[] files = directory.listFiles();
                if (files == null) return;
                long total = 0;
                // The total counts metadata files as well as bodies.
                for (File file : files) total += file.length();
                if (total <= MAX_DISK) return;
                // Evict least recently used files until three quarters of the limit
                Arrays.sort(files, Comparator.comparingLong(File::lastModified));
                for (File file : files) {
                    if (total <= MAX_DISK * 3 / 4) break;
                    long length = file.length();
                    if (file.delete()) total -= length;
                }
            } finally {
                pruning.set(false);
            }
        });
    }

    /**
     * Throws as soon as the running size would exceed MAX_FILE, which bounds the manifest, bundled
     * bodies and network bodies alike.
     */
    private static byte[] read(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        for (int count; (count = input.read(buffer)) != -1; ) {
            if (output.size() + count > MAX_FILE) throw new IOException("Static asset too large");
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    private static String digest(byte[] body) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(body);
            StringBuilder builder = new StringBuilder(64);
            // Two lowercase hex digits per byte give the 64-character form that payload expects.
            for (byte value : digest) builder.append(String.format(Locale.ROOT, "%02x", value & 255));
            return builder.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Header names are matched without regard to case, and the first match is returned.
     */
    private static String header(Map<String, String> headers, String name) {
        for (Map.Entry<String, String> header : headers.entrySet()) if (name.equalsIgnoreCase(header.getKey())) return header.getValue();
        return null;
    }

    private static String value(String value) { return value == null ? "" : value; }
}
