// Stand-in for the site whose static assets the WebView loads: HTTPS on localhost:8443 with a
// self-signed certificate made at start, serving the files under stubs/origin with
// Cache-Control: max-age and an ETag taken from the content, and 304 when If-None-Match matches.
package com.reactnativecommunity.webview

import java.io.File
import java.security.MessageDigest
import javax.net.ssl.SSLSocketFactory
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer

class AssetOrigin(private val root: File, private val maxAge: Long) : Dispatcher() {
  private val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
  /** What a client uses to trust this origin's certificate. */
  val trust: SSLSocketFactory =
    HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory()
  private val server = MockWebServer().also {
    it.dispatcher = this
    it.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
    it.start(8443)
  }

  override fun dispatch(request: RecordedRequest): MockResponse {
    val file = File(root, request.requestUrl!!.encodedPath)
    if (request.method != "GET" || !file.isFile || !file.canonicalPath.startsWith(root.canonicalPath)) {
      return MockResponse().setResponseCode(404)
    }
    val body = file.readBytes()
    val etag = "\"" + MessageDigest.getInstance("SHA-256").digest(body).joinToString("") { "%02x".format(it) }.take(16) + "\""
    val response = MockResponse().setHeader("Cache-Control", "public, max-age=$maxAge").setHeader("ETag", etag)
    if (request.getHeader("If-None-Match") == etag) return response.setResponseCode(304)
    val mime = mapOf("js" to "text/javascript", "css" to "text/css", "png" to "image/png", "woff2" to "font/woff2")
    return response.setHeader("Content-Type", mime[file.extension] ?: "application/octet-stream").setBody(Buffer().write(body))
  }

  val requests get() = server.requestCount

  fun close() = server.shutdown()
}
