// Stand-in for the request that the WebView hands its client for each resource it loads.
package com.reactnativecommunity.webview

import android.net.Uri
import android.webkit.WebResourceRequest

class WebViewRequest(
  private val url: String,
  private val headers: Map<String, String> = emptyMap(),
  private val method: String = "GET",
  private val mainFrame: Boolean = false
) : WebResourceRequest {
  override fun getUrl(): Uri = Uri.parse(url)
  override fun isForMainFrame() = mainFrame
  /**
   * Fixed false here, whereas a real WebView request reports redirects and gestures.
   */
  override fun isRedirect() = false
  override fun hasGesture() = false
  override fun getMethod() = method
  override fun getRequestHeaders() = headers
}
