/*
 * Runs KunlunWebAssetCache.intercept against a local HTTPS MockWebServer. It checks when intercept
 * answers from a bundled or stored copy, when it asks the origin again, and when it returns null
 * so the WebView loads the resource itself. Each test resets the cache's singleton and trusts a
 * freshly made certificate through HttpsURLConnection's default socket factory.
 */
package com.reactnativecommunity.webview

import android.webkit.WebResourceResponse
import javax.net.ssl.HttpsURLConnection
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KunlunWebAssetCacheTest {
  private val origin = "https://localhost:8443"
  private val bundled = "$origin/Style/brand/app.css"
  private val hashed = "$origin/member-studio/assets/app-1a2b3c4d5e.js"
  private val server = MockWebServer()

  @Before fun setUp() {
    // Sets the private static instance field to null through reflection, so entries an earlier
    // test stored do not carry over.
    KunlunWebAssetCache::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
    server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
    // Port 8443 matches the origin string, and a request to port 9443 is refused as another
    // origin.
    server.start(8443)
    HttpsURLConnection.setDefaultSSLSocketFactory(
      HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory()
    )
  }

  @After fun tearDown() = server.shutdown()

  private fun intercept(url: String, vararg headers: Pair<String, String>, method: String = "GET", mainFrame: Boolean = false) =
    KunlunWebAssetCache.intercept(RuntimeEnvironment.getApplication(), WebViewRequest(url, mapOf(*headers), method, mainFrame))

  private fun body(response: WebResourceResponse?) = String(response!!.data.readBytes())

  @Test fun bundledAssetIsAnsweredWithoutTheOrigin() {
    val response = intercept(bundled)!!
    assertEquals("body{color:#123}\n", body(response))
    assertEquals("text/css", response.mimeType)
    // The bundled copy claims a max-age of at least seven digits with must-revalidate, and the
    // origin is never asked.
    assertTrue(response.responseHeaders["Cache-Control"]!!.matches(Regex("public, max-age=\\d{7,}, must-revalidate")))
    assertEquals(0, server.requestCount)
  }

  @Test fun noCacheRevalidatesAndA304KeepsTheStoredBody() {
    server.enqueue(MockResponse().setResponseCode(304).setHeader("Cache-Control", "max-age=60"))
    // A request sent with no-cache forces revalidation, and the 304 keeps the bundled body.
    assertEquals("body{color:#123}\n", body(intercept(bundled, "Cache-Control" to "no-cache")))
    val revalidation = server.takeRequest()
    // The validators come from the bundled copy, and identity encoding is asked for, since a gzip
    // answer is not stored.
    assertEquals("\"7091ab4775b4fa8b\"", revalidation.getHeader("If-None-Match"))
    assertEquals("Sat, 01 Aug 2026 00:00:00 GMT", revalidation.getHeader("If-Modified-Since"))
    assertEquals("identity", revalidation.getHeader("Accept-Encoding"))
    val refreshed = intercept(bundled)!!
    assertEquals("body{color:#123}\n", body(refreshed))
    // The 304's max-age=60 now governs and counts down to 60 or 59 seconds, still with only one
    // request.
    assertTrue(refreshed.responseHeaders["Cache-Control"]!!.matches(Regex("public, max-age=(60|59), must-revalidate")))
    assertEquals(1, server.requestCount)
  }

  @Test fun hashedAssetIsStoredOnDiskUntilAnUncacheableAnswerDropsIt() {
    val script = "window.ready = 1;"
    server.enqueue(MockResponse().setHeader("Content-Type", "text/javascript; charset=utf-8").setHeader("ETag", "\"s1\"")
      .setHeader("Cache-Control", "public, max-age=31536000, immutable").setBody(script))
    assertEquals(script, body(intercept(hashed)))
    assertEquals(script, body(intercept(hashed)))
    // The immutable hashed script is stored, so the second load makes no request.
    assertEquals(1, server.requestCount)

    server.enqueue(MockResponse().setHeader("Content-Type", "text/javascript").setHeader("Set-Cookie", "a=b")
      .setHeader("Cache-Control", "max-age=600").setBody(script))
    // A revalidation answered with Set-Cookie returns null and drops the stored entry, so the
    // later requests carry no If-None-Match.
    assertNull(intercept(hashed, "Cache-Control" to "no-cache"))
    server.takeRequest()
    assertEquals("\"s1\"", server.takeRequest().getHeader("If-None-Match"))
    for (uncacheable in listOf("Cache-Control" to "private, max-age=600", "Content-Encoding" to "gzip")) {
      server.enqueue(MockResponse().setHeader("Content-Type", "text/javascript").setHeader("Cache-Control", "max-age=600")
        .setHeader(uncacheable.first, uncacheable.second).setBody(script))
      assertNull(intercept(hashed))
      assertNull(server.takeRequest().getHeader("If-None-Match"))
    }
    // A .js path answered as image/png is refused. That makes five requests: the first load, the
    // revalidation, the two uncacheable answers and this one.
    server.enqueue(MockResponse().setHeader("Content-Type", "image/png").setHeader("Cache-Control", "max-age=600").setBody(script))
    assertNull(intercept(hashed))
    assertEquals(5, server.requestCount)
  }

  @Test fun leavesToTheWebViewWhatItMustNotAnswer() {
    assertNull(intercept("https://localhost:9443/Style/brand/app.css"))
    // Each of these returns null without touching the origin, including an unknown file under
    // /Style/brand; only the 500 below reaches it.
    assertNull(intercept(bundled, mainFrame = true))
    assertNull(intercept(bundled, method = "POST"))
    assertNull(intercept(bundled, "range" to "bytes=0-1"))
    assertNull(intercept(bundled, "Authorization" to "Bearer x"))
    assertNull(intercept(bundled, "Cache-Control" to "no-store"))
    assertNull(intercept("$origin/Style/brand/other.css"))
    server.enqueue(MockResponse().setResponseCode(500))
    assertNull(intercept(hashed))
    assertEquals(1, server.requestCount)
  }
}
