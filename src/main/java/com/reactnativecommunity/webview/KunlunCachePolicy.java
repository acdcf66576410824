/*
 * Decides which WebView requests may be served from a local asset cache, and for how long. key
 * turns an eligible same-origin HTTPS GET subresource under a fixed set of asset folders into a
 * path-plus-version cache key, or returns null to refuse it. hashed recognises fingerprinted
 * bundle file names. lifetime turns response caching headers into a time-to-live. acceptsMime
 * checks a response type against the file extension. fresh compares a stored entry's timestamps
 * with the clock.
 */
package com.reactnativecommunity.webview;

import java.net.URI;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class KunlunCachePolicy {
    /**
     * The match must start the header or follow a comma, so "s-maxage=5" is not read as max-age;
     * "public, max-age=600" captures 600.
     */
    private static final Pattern AGE = Pattern.compile("(?:^|,)\\s*max-age\\s*=\\s*\"?(\\d+)", Pattern.CASE_INSENSITIVE);

    /**
     * Returns null for anything not cacheable, including URI parse errors or a missing origin
     * scheme or authority, which throw and are caught below.
     */
    public static String key(String url, String origin, String method, boolean mainFrame, boolean range) {
        if (!"GET".equals(method) || mainFrame || range) return null;
        try {
            URI request = new URI(url);
            URI source = new URI(origin);
            if (!"https".equals(request.getScheme()) || !source.getScheme().equals(request.getScheme())
                    || !source.getRawAuthority().equals(request.getRawAuthority())
                    || request.getUserInfo() != null || request.getFragment() != null) return null;
            String path = request.getRawPath();
            String query = request.getRawQuery();
            // Rejects encoded or ambiguous paths, and any path that normalize would change, such
            // as "/a/../b.js".
            if (path == null || path.contains("%") || path.contains("\\") || path.contains("//") || !path.equals(request.normalize().getRawPath())) return null;
            // The only query allowed is a single version parameter like "v=3.1".
            if (query != null && !query.matches("v=[A-Za-z0-9_.-]+")) return null;
            if (!path.matches("/(?:member-studio/assets|Style/(?:brand|newcss|newjs|images|vendor|draw-assets|newimg|avt|robot-avatars|support|pop/(?:css|js|images)|neon-mobile/images)|Agent/dist/(?:css|fonts))/[A-Za-z0-9_./-]+\\.(?:js|css|png|webp|jpg|jpeg|gif|svg|woff2?|ttf|eot|mp3|ogg|wav)")
                    && !path.matches("/Style/member-(?:avatar|profile)\\.(?:js|css)")) return null;
            return path + (query == null ? "" : "?" + query);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean hashed(String path) {
        // Needs a dash and at least 8 more characters before the extension, as in
        // "/member-studio/assets/app-AbC12345.js"; a key with a query never matches.
        return path.matches("/member-studio/assets/[^/]+-[A-Za-z0-9_-]{8,}\\.[A-Za-z0-9]+");
    }

    /**
     * Returns -1 when the response must not be stored, 0 when it must be revalidated on every use,
     * and otherwise a lifetime in milliseconds.
     */
    public static long lifetime(String cacheControl, String vary, boolean setCookie, String path) {
        cacheControl = cacheControl.toLowerCase(Locale.ROOT);
        if (setCookie || cacheControl.matches("(?s).*\\b(?:private|no-store)\\b.*")) return -1;
        // A Vary on any header other than Accept-Encoding makes the response uncacheable.
        for (String field : vary.split(",")) if (!field.trim().isEmpty() && !"accept-encoding".equalsIgnoreCase(field.trim())) return -1;
        Matcher age = AGE.matcher(cacheControl);
        if (!age.find()) return -1;
        // no-cache is only checked after max-age is found, so "no-cache" without max-age yields
        // -1, not 0.
        if (cacheControl.matches("(?s).*\\bno-cache\\b.*")) return 0;
        // The cap is one year only for hashed immutable files, otherwise 4 hours; for example,
        // max-age=86400 on a plain file gives 14,400 s, or 14,400,000 ms.
        long cap = hashed(path) && cacheControl.contains("immutable") ? 31_536_000L : 4 * 60 * 60L;
        try {
            return Math.min(cap, Long.parseLong(age.group(1))) * 1000L;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static boolean acceptsMime(String path, String mime) {
        path = path.split("\\?")[0];
        if (path.endsWith(".js")) return mime.equals("application/javascript") || mime.equals("text/javascript") || mime.equals("application/x-javascript");
        if (path.endsWith(".css")) return mime.equals("text/css");
        if (path.matches(".*\\.(?:png|webp|jpg|jpeg|gif|svg)$")) return mime.startsWith("image/");
        if (path.matches(".*\\.(?:mp3|ogg|wav)$")) return mime.startsWith("audio/");
        // Anything that is not script, style, image or audio is a font here.
        return mime.startsWith("font/") || mime.equals("application/font-woff") || mime.equals("application/vnd.ms-fontobject") || mime.equals("application/octet-stream");
    }

    public static boolean fresh(long validatedAt, long expiresAt, long now) {
        // Allows validatedAt up to 60 s ahead of now to absorb clock skew; expiry is exclusive.
        return validatedAt <= now + 60_000 && now < expiresAt;
    }
}
