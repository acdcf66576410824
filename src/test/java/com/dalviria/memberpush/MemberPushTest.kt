/*
 * Drives MemberPushModule and MemberPushService under Robolectric against a MockWebServer acting
 * as the member endpoint. setUp resets the Store flags, opens the Arguments mock and resumes an
 * activity, so every test starts in the foreground. tearDown destroys the built services and
 * closes the server and the mock. settle reduces each bridge call to the one value it settled
 * with, and service builds controllers from the intents the module starts.
 */
package com.dalviria.memberpush

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.MockedStatic
import org.mockito.Mockito
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(org.robolectric.RobolectricTestRunner::class)
class MemberPushTest {
  private val app = RuntimeEnvironment.getApplication()
  private val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
  private val notifications = shadowOf(manager)
  private val server = MockWebServer()
  /**
   * Every controller that service() builds, so tearDown can destroy each one.
   */
  private val services = mutableListOf<ServiceController<MemberPushService>>()
  private lateinit var arguments: MockedStatic<Arguments>
  private lateinit var ctx: BridgeReactContext
  private lateinit var module: MemberPushModule
  private lateinit var activity: Activity

  @Before fun setUp() {
    arguments = javaOnlyArguments()
    // Store is a process-wide object, so flags from an earlier test would otherwise carry into
    // this one.
    Store.foreground = false
    Store.running = false
    registerLauncher(app)
    ctx = BridgeReactContext(app)
    module = MemberPushPackage().createNativeModules(ctx).single() as MemberPushModule
    activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    ctx.onHostResume(activity)
  }

  @After fun tearDown() {
    services.forEach { it.destroy() }
    server.shutdown()
    arguments.close()
  }

  /**
   * The endpoint ends in events, as Store.valid requires, and acks go to /member/ack on the same
   * server.
   */
  private fun config(token: String = "t1", scope: String = "member-1") =
    JSONObject().put("endpoint", server.url("/member/events").toString()).put("token", token).put("scope", scope)

  /** Calls a bridge method and gives what it settled its promise with: the value, or "reject:<code>". */
  private fun settle(call: (Promise) -> Unit): Any? {
    val settled = mutableListOf<Any?>()
    call(Mockito.mock(Promise::class.java) {
      settled.add(if (it.method.name == "resolve") it.arguments[0] else "reject:" + it.arguments[0])
      null
    })
    // single fails the test when the promise was settled twice or not at all, so every call is
    // also checked to settle exactly once.
    return settled.single()
  }

  private fun service(intent: Intent) =
    Robolectric.buildService(MemberPushService::class.java, intent).create().startCommand(0, 1).also { services.add(it) }

  private fun startedService() = shadowOf(app).nextStartedService?.let { service(it) }

  private fun event(key: String) = JSONObject().put("kind", "chat").put("scope", "member-1").put("key", key)

  @Test fun packageRegistersTheMemberPushModule() {
    assertEquals("MemberPush", module.name)
    assertTrue(MemberPushPackage().createViewManagers(ctx).isEmpty())
  }

  @Test fun hostLifecycleSetsForegroundUntilInvalidated() {
    assertTrue(Store.foreground)
    ctx.onHostPause()
    assertFalse(Store.foreground)
    ctx.onHostResume(activity)
    // onHostDestroy clears the flag as pause does, and after invalidate a resume no longer sets
    // it.
    ctx.onHostDestroy()
    assertFalse(Store.foreground)
    module.invalidate()
    ctx.onHostResume(activity)
    assertFalse(Store.foreground)
  }

  @Test fun startStoresTheConfigAndStartsTheService() {
    assertEquals(JavaOnlyMap.of("paused", false), settle { module.start(config().toString(), it) })
    assertEquals("t1", Store.read(app)!!.getString("token"))
    assertEquals(MemberPushService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
  }

  @Test fun startRejectsOnceWithoutResumedActivityNotificationsOrValidConfig() {
    val refused = "reject:member_push_start"
    // Each refused case rejects with the code member_push_start: bad JSON, an endpoint not ending
    // in events, an empty scope, a numeric token, notifications turned off, and no resumed host.
    assertEquals(refused, settle { module.start("{", it) })
    assertEquals(refused, settle { module.start(config().put("endpoint", "http://x/ack").toString(), it) })
    assertEquals(refused, settle { module.start(config().put("scope", "").toString(), it) })
    assertEquals(refused, settle { module.start(config().put("token", 5).toString(), it) })
    notifications.setNotificationsEnabled(false)
    assertEquals(refused, settle { module.start(config().toString(), it) })
    notifications.setNotificationsEnabled(true)
    ctx.onHostPause()
    assertEquals(refused, settle { module.start(config().toString(), it) })
    // A module on a context that never had a resumed activity is refused even though
    // Store.foreground is true, so the flag alone does not pass the check.
    val fresh = MemberPushPackage().createNativeModules(BridgeReactContext(app)).single() as MemberPushModule
    Store.foreground = true
    assertEquals(refused, settle { fresh.start(config().toString(), it) })
    // No refused call stored a config or started the service.
    assertNull(Store.read(app))
    assertNull(shadowOf(app).nextStartedService)
  }

  @Test fun sameTokenWhileRunningIsNotRestartedButANewTokenReconnects() {
    // Thirty seven-byte comment lines sent at seven bytes a second keep the stream open for about
    // thirty seconds, so the service stays connected through the test.
    server.enqueue(MockResponse().setBody(": open\n".repeat(30)).throttleBody(7, 1, TimeUnit.SECONDS))
    settle { module.start(config().toString(), it) }
    val running = startedService()!!
    assertTrue(Store.running)
    assertEquals("Bearer t1", server.takeRequest(5, TimeUnit.SECONDS)!!.getHeader("Authorization"))
    assertEquals(JavaOnlyMap.of("paused", false), settle { module.start(config().toString(), it) })
    // The same token while running resolves unpaused without starting another service.
    assertNull(shadowOf(app).nextStartedService)
    settle { module.start(config("t2").toString(), it) }
    // The new start intent reaches the running service as start id 2, and its next request carries
    // t2.
    running.get().onStartCommand(shadowOf(app).nextStartedService, 0, 2)
    assertEquals("Bearer t2", server.takeRequest(5, TimeUnit.SECONDS)!!.getHeader("Authorization"))
  }

  @Test fun closeActionPausesTheScopeUntilEnable() {
    settle { module.start(config().toString(), it) }
    val running = startedService()!!
    // Notification 7111 is the service's own, and its first action carries the STOP intent.
    val close = shadowOf(notifications.getNotification(7111).actions[0].actionIntent).savedIntent
    assertEquals("STOP", close.action)
    running.get().onStartCommand(close, 0, 2)
    assertTrue(shadowOf(running.get()).isStoppedBySelf)
    assertNull(Store.read(app))
    val paused = JavaOnlyMap.of("paused", true)
    // Starting the closed scope again resolves paused, while another scope is not paused.
    assertEquals(paused, settle { module.start(config().toString(), it) })
    assertEquals(JavaOnlyMap.of("paused", false), settle { module.start(config(scope = "member-2").toString(), it) })
    settle { module.stop(it) }
    assertEquals(JavaOnlyMap.of("paused", false), settle { module.start(config().toString(), it) })
    running.get().onStartCommand(close, 0, 3)
    assertEquals(paused, settle { module.start(config().toString(), it) })
    // enable resolves with null and lifts the pause, so the next start of member-1 is unpaused.
    assertNull(settle { module.enable(it) })
    assertEquals(JavaOnlyMap.of("paused", false), settle { module.start(config().toString(), it) })
  }

  @Test fun stopClearsStopsAndCancels() {
    settle { module.start(config().toString(), it) }
    startedService()
    assertNull(settle { module.stop(it) })
    assertNull(Store.read(app))
    assertEquals(MemberPushService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    assertTrue(notifications.allNotifications.isEmpty())
  }

  @Test fun consumeTapGivesTheEventOnceForItsScope() {
    val tap = event("0123456789abcdef0123456789abcdef").toString()
    // Opens an activity with the event extra, as a tapped notification would.
    val opened = Robolectric.buildActivity(Activity::class.java, Intent().putExtra("member_support_event", tap)).setup().get()
    ctx.onHostResume(opened)
    assertEquals(tap, settle { module.consumeTap("member-1", it) })
    // The extra is taken on first read, so a second call gives an empty string, and a restored
    // extra still gives one to another scope.
    assertEquals("", settle { module.consumeTap("member-1", it) })
    opened.intent.putExtra("member_support_event", tap)
    assertEquals("", settle { module.consumeTap("member-2", it) })
  }

  @Test fun receiveLoopNotifiesInBackgroundOncePerKeyAndAcksEach() {
    val first = event("0123456789abcdef0123456789abcdef")
    val second = event("fedcba9876543210fedcba9876543210")
    val line = { e: JSONObject -> "data: $e\n\n" }
    // The body is throttled to one event line a second, so first, its duplicate and second arrive
    // apart while the test acts between them.
    server.enqueue(MockResponse().setBody(line(first) + line(first) + line(second)).throttleBody(line(first).length.toLong(), 1, TimeUnit.SECONDS))
    repeat(3) { server.enqueue(MockResponse()) }
    settle { module.start(config().toString(), it) }
    ctx.onHostPause()
    startedService()
    val stream = server.takeRequest(5, TimeUnit.SECONDS)!!
    assertEquals("/member/events", stream.path)
    assertEquals("Bearer t1", stream.getHeader("Authorization"))
    fun ack() = server.takeRequest(5, TimeUnit.SECONDS)!!.also { assertEquals("/member/ack", it.path) }.body.readUtf8()

    // Each ack posts the JSON object {key: ...} to /member/ack.
    assertEquals(JSONObject().put("key", first.getString("key")).toString(), ack())
    val posted = notifications.getNotification(7112)
    assertEquals(first.toString(), shadowOf(posted.contentIntent).savedIntent.getStringExtra("member_support_event"))
    manager.cancel(7112)
    // The duplicate of first is acked again, yet with its notification cancelled no new one
    // appears, so each key is notified once.
    assertTrue(ack().contains(first.getString("key")))
    assertNull(notifications.getNotification(7112))
    ctx.onHostResume(activity)
    // Back in the foreground, second is acked without a notification.
    assertTrue(ack().contains(second.getString("key")))
    assertNull(notifications.getNotification(7112))
    // The last acked key is written into the stored config as lastKey.
    assertEquals(second.getString("key"), Store.read(app)!!.getString("lastKey"))
  }

  @Test fun otherFailuresRetryButUnauthorizedClearsTheConfigAndEndsTheLoop() {
    server.enqueue(MockResponse().setResponseCode(500))
    server.enqueue(MockResponse().setResponseCode(401))
    settle { module.start(config().toString(), it) }
    val running = startedService()!!
    // The retry and the stop happen on the service's receive thread, so the test polls for up to
    // eight seconds.
    val deadline = System.currentTimeMillis() + 8000
    while (!shadowOf(running.get()).isStoppedBySelf && System.currentTimeMillis() < deadline) Thread.sleep(20)
    assertTrue(shadowOf(running.get()).isStoppedBySelf)
    assertNull(Store.read(app))
    // The one 500 was retried and the 401 then ended the loop, two requests in all.
    assertEquals(2, server.requestCount)
  }
}
