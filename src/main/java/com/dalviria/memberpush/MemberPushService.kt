/*
 * Runs a foreground service that keeps one HTTP event stream open using the config Store holds,
 * notifies about new chat events while the app is in the background, and acknowledges each
 * accepted event. onStartCommand posts the ongoing notification and starts a single receiveLoop
 * thread. A repeat start only drops the open connection, so the loop reconnects with the config
 * stored at that moment. The loop checks current(token) before each line and each write, so a
 * replaced or cleared config makes it abandon the old stream.
 */
package com.dalviria.memberpush

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

class MemberPushService : Service() {
  private val runningChannel = "member-support-running"
  private val messageChannel = "member-support"
  /**
   * Guards that at most one receiveLoop thread runs per service instance; clearing it ends the
   * loop.
   */
  private val alive = AtomicBoolean(false)
  private var task: Thread? = null
  @Volatile private var connection: HttpURLConnection? = null
  /**
   * Once the Stop action sets this, later starts of the same instance stop immediately.
   */
  @Volatile private var disabled = false

  private fun icon() = resources.getIdentifier("member_push_icon", "drawable", packageName)
  private fun manager() = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

  /**
   * Request code 0 is the plain launch and 1 carries an event; FLAG_UPDATE_CURRENT makes the
   * newest event replace the extra of an earlier pending tap.
   */
  private fun launch(event: String? = null): PendingIntent {
    val intent = packageManager.getLaunchIntentForPackage(packageName)!!
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    if (event != null) intent.putExtra("member_support_event", event)
    return PendingIntent.getActivity(
      this,
      if (event == null) 0 else 1,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
  }

  override fun onCreate() {
    super.onCreate()
    if (Build.VERSION.SDK_INT >= 26) {
      manager().createNotificationChannel(
        NotificationChannel(runningChannel, "客服消息接收", NotificationManager.IMPORTANCE_LOW)
      )
      manager().createNotificationChannel(
        NotificationChannel(messageChannel, "客服消息", NotificationManager.IMPORTANCE_HIGH)
      )
    }
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // The notification's Stop action records the stored scope as disabledScope, which makes the
    // module's start report paused until enable or stop clears it.
    if (intent?.action == "STOP") {
      disabled = true
      Store.read(this)?.let {
        getSharedPreferences("member_support_control", Context.MODE_PRIVATE).edit()
          .putString("disabledScope", it.getString("scope")).commit()
      }
      Store.clear(this)
      stopSelf()
      return START_NOT_STICKY
    }
    val config = Store.read(this)
    if (config == null || !Store.valid(config) || disabled) {
      stopSelf()
      return START_NOT_STICKY
    }
    val stop = PendingIntent.getService(
      this,
      2,
      Intent(this, MemberPushService::class.java).setAction("STOP"),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    val notification = NotificationCompat.Builder(this, runningChannel)
      .setSmallIcon(icon())
      .setContentTitle("客服消息接收中")
      .setContentIntent(launch())
      .setOngoing(true)
      .setSilent(true)
      .addAction(0, "关闭", stop)
      .build()
    startForeground(7111, notification)
    Store.running = true
    // Only the first start spawns the thread; disconnecting makes the running loop's read throw,
    // back off and reconnect.
    if (alive.compareAndSet(false, true)) {
      task = Thread { receiveLoop() }.also { it.start() }
    } else connection?.disconnect() // drop the open stream so the loop reconnects with the stored config
    return START_STICKY
  }

  override fun onBind(intent: Intent?) = null

  /**
   * True only while the loop is alive and the stored token still matches the one this stream was
   * opened with.
   */
  private fun current(token: String): Boolean {
    if (!alive.get()) return false
    val config = Store.read(this) ?: return false
    return config.optString("token") == token
  }

  private fun connect(config: JSONObject, path: String, body: JSONObject? = null): HttpURLConnection {
    val base = config.getString("endpoint").removeSuffix("events")
    val request = URL(base + path).openConnection() as HttpURLConnection
    request.connectTimeout = 12000
    request.readTimeout = 60000
    request.instanceFollowRedirects = false
    request.setRequestProperty("Authorization", "Bearer " + config.getString("token"))
    if (body != null) {
      request.requestMethod = "POST"
      request.doOutput = true
      request.setRequestProperty("Content-Type", "application/json")
      // Writing the body sends the request as a POST; GET is used when no body is given.
      request.outputStream.use { it.write(body.toString().toByteArray()) }
    }
    return request
  }

  private fun receiveLoop() {
    // Retry delay doubles after each failure up to the cap: 2, 4, 8, 16, then 30 seconds.
    var backoff = 2000L
    while (alive.get()) {
      val config = Store.read(this)
      if (config == null || !Store.valid(config)) break
      val token = config.getString("token")
      var unauthorized = false
      try {
        connection = connect(config, "events")
        val code = connection!!.responseCode
        if (code == 401) {
          // Store is cleared only if the token is still current, so a newer config written
          // meanwhile survives; a 401 ends the loop without retry.
          if (current(token)) Store.clear(this)
          unauthorized = true
        } else {
          // Any other status throws and is retried after backoff.
          check(code == 200)
          BufferedReader(InputStreamReader(connection!!.inputStream, Charsets.UTF_8)).use { reader ->
            // event stream: only "data: " lines carry a JSON payload
            reader.lineSequence().forEach { rawLine ->
              if (!current(token)) throw IOException()
              // Only data lines of at most 4096 characters are parsed; a malformed JSON payload
              // throws and drops the whole connection.
              if (!rawLine.startsWith("data: ") || rawLine.length > 4096) return@forEach
              val event = JSONObject(rawLine.substring(6))
              if (event.optString("kind") != "chat" || event.optString("scope") != config.getString("scope")) return@forEach
              val key = event.optString("key")
              // Keys must be exactly 32 lowercase hex characters.
              if (!Regex("[a-f0-9]{32}").matches(key)) return@forEach
              // lastKey skips re-notifying the most recent event, for example one resent after a
              // reconnect.
              if (Store.read(this)?.optString("lastKey") != key) {
                if (!Store.foreground) {
                  // The fixed id 7112 means each new message replaces the previous one.
                  manager().notify(
                    7112,
                    NotificationCompat.Builder(this, messageChannel)
                      .setSmallIcon(icon())
                      .setContentTitle("示例 · 客服消息")
                      .setContentText("客服发来一条新消息，点击查看")
                      .setContentIntent(launch(event.toString()))
                      .setAutoCancel(true)
                      .setPriority(NotificationCompat.PRIORITY_HIGH)
                      .build()
                  )
                }
                // The read-modify-write of the stored config is synchronized on Store and skipped
                // if the token changed.
                synchronized(Store) {
                  if (current(token)) {
                    val store = Store.read(this)!!
                    store.put("lastKey", key)
                    Store.write(this, store)
                  }
                }
              }
              // Ack is sent for every accepted key, repeats included; a non-200 ack throws and
              // reconnects the stream.
              if (current(token)) {
                val ack = connect(config, "ack", JSONObject().put("key", key))
                try { check(ack.responseCode == 200) } finally { ack.disconnect() }
              }
            }
          }
          // Backoff resets only when a 200 stream ends without error.
          backoff = 2000L
        }
      } catch (e: Exception) {
      } finally {
        connection?.disconnect()
        connection = null
      }
      if (unauthorized || !alive.get()) break
      // An interrupt from onDestroy ends the loop instead of sleeping.
      try { Thread.sleep(backoff) } catch (e: InterruptedException) { break }
      backoff = minOf(backoff * 2, 30000L)
    }
    // Clears alive so a later start spawns a fresh thread.
    alive.set(false)
    stopSelf()
  }

  override fun onDestroy() {
    // Resetting running makes the module's next start launch the service again.
    Store.running = false
    alive.set(false)
    connection?.disconnect()
    task?.interrupt()
    manager().cancel(7111)
    super.onDestroy()
  }
}
