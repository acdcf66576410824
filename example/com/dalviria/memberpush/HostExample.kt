/*
 * Plays both hosts in one Robolectric run and prints each outcome. It first takes React Native's
 * side of the member-push path: start in the foreground, then a background event, its
 * notification, the ack and the tap hand-over. It then takes the WebView's side of the asset cache
 * against a local HTTPS origin. The push part runs inside the Arguments static mock, which use
 * closes before the asset part begins.
 */
package com.dalviria.memberpush

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.Promise
import com.reactnativecommunity.webview.AssetOrigin
import com.reactnativecommunity.webview.KunlunWebAssetCache
import com.reactnativecommunity.webview.WebViewRequest
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Does the hosts' part, as React Native and the app's WebView do on a device, and prints what
 * each step gives back. Run it with: mvn -B test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
  private val app = RuntimeEnvironment.getApplication()

  /**
   * Every call on this mock, resolve or reject, is printed with its arguments and returns null.
   */
  private fun promise(method: String) = Mockito.mock(Promise::class.java) {
    println("$method -> ${it.method.name} ${it.arguments.joinToString()}")
    null
  }

  @Test fun run() {
    javaOnlyArguments().use {
      val support = MemberSupportServer("member-token")
      val ctx = BridgeReactContext(app)
      val module = MemberPushPackage().createNativeModules(ctx).single() as MemberPushModule
      println("React Native registers ${module.name}")
      registerLauncher(app)
      // start is refused without a resumed activity, so the host resumes one first.
      ctx.onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get())
      val config = JSONObject().put("endpoint", support.endpoint).put("token", "member-token").put("scope", "member-1")
      module.start(config.toString(), promise("start"))
      // Pausing before the event makes the service post a notification for it instead of leaving
      // it to the app.
      ctx.onHostPause()
      support.send(JSONObject().put("kind", "chat").put("scope", "member-1").put("key", UUID.randomUUID().toString().replace("-", "")))
      // Builds the service from the intent that start issued and runs its first start command,
      // which opens the event stream.
      val service = Robolectric.buildService(MemberPushService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
      println("the server received the ack of ${support.acks.poll(15, TimeUnit.SECONDS)}")
      val notification = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(7112)
      println("notification 7112: ${notification.extras.getString("android.title")} / ${notification.extras.getString("android.text")}")
      // Opening an activity with the notification's saved intent puts the event extra where
      // consumeTap reads it.
      ctx.onHostResume(Robolectric.buildActivity(Activity::class.java, shadowOf(notification.contentIntent).savedIntent).setup().get())
      module.consumeTap("member-1", promise("consumeTap"))
      module.stop(promise("stop"))
      service.destroy()
      support.close()
    }

    val origin = AssetOrigin(File("stubs/origin"), 600)
    HttpsURLConnection.setDefaultSSLSocketFactory(origin.trust)
    for (path in listOf("/Style/brand/app.css", "/member-studio/assets/app-3f9a1c2b7d.js", "/member-studio/assets/app-3f9a1c2b7d.js")) {
      val before = origin.requests
      val response = KunlunWebAssetCache.intercept(app, WebViewRequest("https://localhost:8443$path"))
      // An unchanged request count means intercept answered without reaching the origin.
      val source = if (origin.requests == before) "answered from the cache" else "fetched from the origin"
      println("WebView $path -> ${response?.mimeType} ${response?.data?.readBytes()?.size} bytes, $source")
    }
    origin.close()
  }
}
