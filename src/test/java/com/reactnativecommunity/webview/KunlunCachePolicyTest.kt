/*
 * Checks the pure rules of KunlunCachePolicy with plain JUnit: which requests get a cache key, how
 * long a response may be kept, which MIME type each extension must carry, and when a stored entry
 * still counts as fresh.
 */
package com.reactnativecommunity.webview

import com.reactnativecommunity.webview.KunlunCachePolicy.acceptsMime
import com.reactnativecommunity.webview.KunlunCachePolicy.fresh
import com.reactnativecommunity.webview.KunlunCachePolicy.key
import com.reactnativecommunity.webview.KunlunCachePolicy.lifetime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class KunlunCachePolicyTest {
  private val origin = "https://a.test"

  @Test fun keyIsTheLiteralPathOfAnAllowedSameOriginGet() {
    // The key is the path with its query as sent; another method or either boolean flag set gives
    // null.
    assertEquals("/Style/brand/a.css?v=3", key("$origin/Style/brand/a.css?v=3", origin, "GET", false, false))
    assertEquals("/Style/member-avatar.js", key("$origin/Style/member-avatar.js", origin, "GET", false, false))
    assertNull(key("$origin/Style/brand/a.css", origin, "HEAD", false, false))
    assertNull(key("$origin/Style/brand/a.css", origin, "GET", true, false))
    assertNull(key("$origin/Style/brand/a.css", origin, "GET", false, true))
    // Refused: another scheme, host or port, user info, a fragment, percent-encoding, an empty or
    // dot segment, the query v=1&x=2, a path outside the allowed folders or names, a .html file,
    // and text that is no URI.
    for (refused in listOf(
      "http://a.test/Style/brand/a.css", "https://b.test/Style/brand/a.css", "https://a.test:444/Style/brand/a.css",
      "https://u@a.test/Style/brand/a.css", "$origin/Style/brand/a.css#x", "$origin/Style/brand/%61.css",
      "$origin/Style/brand//a.css", "$origin/Style/brand/../brand/a.css", "$origin/Style/brand/a.css?v=1&x=2",
      "$origin/Style/other/a.css", "$origin/Style/brand/a.html", "$origin/Style/member-other.js", "not a uri"
    )) assertNull(refused, key(refused, origin, "GET", false, false))
    assertNull(key("$origin/Style/brand/a.css", "not a uri", "GET", false, false))
  }

  @Test fun lifetimeIsCappedAndRefusesWhatMustNotBeStored() {
    val plain = "/Style/brand/a.css"
    val hashed = "/member-studio/assets/app-1a2b3c4d.js"
    // Lifetimes are in milliseconds: 86400 s is capped to 14,400,000, four hours, while 600 s
    // stays 600,000 even with a quoted, capitalized directive and Vary: Accept-Encoding.
    assertEquals(14_400_000L, lifetime("public, max-age=86400", "", false, plain))
    assertEquals(600_000L, lifetime("Max-Age=\"600\"", "Accept-Encoding", false, plain))
    // Only a hashed file name with immutable reaches 31,536,000,000 ms, 365 days; if either is
    // missing, the four-hour cap applies.
    assertEquals(31_536_000_000L, lifetime("max-age=99999999, immutable", "", false, hashed))
    assertEquals(14_400_000L, lifetime("max-age=99999999", "", false, hashed))
    assertEquals(14_400_000L, lifetime("max-age=99999999, immutable", "", false, "/member-studio/assets/app.js"))
    // no-cache gives 0 rather than -1. -1 refuses storage for the flag, private, no-store, a Vary
    // beyond Accept-Encoding, a missing max-age, or one too large to parse.
    assertEquals(0L, lifetime("no-cache, max-age=600", "", false, plain))
    assertEquals(-1L, lifetime("max-age=600", "", true, plain))
    assertEquals(-1L, lifetime("private, max-age=600", "", false, plain))
    assertEquals(-1L, lifetime("no-store, max-age=600", "", false, plain))
    assertEquals(-1L, lifetime("max-age=600", "accept-encoding, cookie", false, plain))
    assertEquals(-1L, lifetime("public", "", false, plain))
    assertEquals(-1L, lifetime("max-age=99999999999999999999", "", false, plain))
  }

  @Test fun acceptsOnlyTheMimeTypeOfTheExtension() {
    assertTrue(acceptsMime("/a.js?v=1", "text/javascript"))
    assertFalse(acceptsMime("/a.js", "text/plain"))
    assertTrue(acceptsMime("/a.css", "text/css"))
    assertFalse(acceptsMime("/a.css", "text/plain"))
    assertTrue(acceptsMime("/a.svg", "image/svg+xml"))
    assertFalse(acceptsMime("/a.png", "text/html"))
    assertTrue(acceptsMime("/a.ogg", "audio/ogg"))
    assertFalse(acceptsMime("/a.mp3", "image/png"))
    assertTrue(acceptsMime("/a.woff2", "font/woff2"))
    assertTrue(acceptsMime("/a.eot", "application/vnd.ms-fontobject"))
    assertFalse(acceptsMime("/a.ttf", "text/html"))
  }

  @Test fun freshUntilExpiryUnlessValidatedInTheFuture() {
    // An entry is fresh while the third value is below the second. A first value up to 60,000
    // ahead of the third still counts, but 60,001 does not.
    assertTrue(fresh(1_000, 2_000, 1_999))
    assertFalse(fresh(1_000, 2_000, 2_000))
    assertTrue(fresh(61_000, 90_000, 1_000))
    assertFalse(fresh(61_001, 90_000, 1_000))
  }
}
