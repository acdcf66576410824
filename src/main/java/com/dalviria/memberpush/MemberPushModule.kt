/*
 * Exposes a React Native module through which JavaScript starts, stops and re-enables a background
 * service that receives support-chat events, and reads the event that a notification tap
 * delivered. Host resume and pause keep Store.foreground current. start requires that flag, and
 * the service reads it to decide whether to post a message notification. start saves the config
 * through Store and launches MemberPushService. stop clears that config and the control
 * preferences. enable clears only the control preferences, which lifts a pause the user set from
 * the service's notification.
 */
package com.dalviria.memberpush

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import android.content.Intent
import org.json.JSONObject

class MemberPushModule(private val ctx: ReactApplicationContext) :
  ReactContextBaseJavaModule(ctx), LifecycleEventListener {
  /**
   * Registers for host lifecycle events so the foreground flag tracks the app; invalidate
   * unregisters before teardown.
   */
  init {
    ctx.addLifecycleEventListener(this)
  }

  override fun getName() = "MemberPush"
  override fun onHostResume() { Store.foreground = true }
  override fun onHostPause() { Store.foreground = false }
  override fun onHostDestroy() { Store.foreground = false }
  override fun invalidate() {
    ctx.removeLifecycleEventListener(this)
    super.invalidate()
  }

  @ReactMethod
  fun start(raw: String, p: Promise) {
    try {
      // Starting is allowed only while an activity is attached and in the foreground; any failed
      // check lands in the catch and rejects.
      check(ctx.currentActivity != null && Store.foreground)
      check(NotificationManagerCompat.from(ctx).areNotificationsEnabled())
      val config = JSONObject(raw)
      check(Store.valid(config))
      val control = ctx.getSharedPreferences("member_support_control", Context.MODE_PRIVATE)
      // A scope switched off from the running notification's action stays paused until enable or
      // stop clears this preference, so start reports paused instead of starting.
      if (control.getString("disabledScope", null) == config.getString("scope")) {
        p.resolve(Arguments.createMap().apply { putBoolean("paused", true) })
        return
      }
      // The same stored token with the service already running means the config is unchanged, so
      // the service is not restarted.
      if (Store.read(ctx)?.optString("token") == config.getString("token") && Store.running) {
        p.resolve(Arguments.createMap().apply { putBoolean("paused", false) })
        return
      }
      Store.write(ctx, config)
      val intent = Intent(ctx, MemberPushService::class.java)
      if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(intent)
      else ctx.startService(intent)
      p.resolve(Arguments.createMap().apply { putBoolean("paused", false) })
    } catch (e: Exception) {
      // Every failure, whether a check, JSON parsing or starting the service, collapses into this
      // single rejection code.
      p.reject("member_push_start", "客服通知暂时无法连接")
    }
  }

  @ReactMethod
  fun stop(p: Promise) {
    Store.clear(ctx)
    ctx.getSharedPreferences("member_support_control", Context.MODE_PRIVATE).edit().clear().commit()
    ctx.stopService(Intent(ctx, MemberPushService::class.java))
    (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
    p.resolve(null)
  }

  @ReactMethod
  fun enable(p: Promise) {
    ctx.getSharedPreferences("member_support_control", Context.MODE_PRIVATE).edit().clear().commit()
    p.resolve(null)
  }

  @ReactMethod
  fun consumeTap(scope: String, p: Promise) {
    val intent = ctx.currentActivity?.intent
    val raw = intent?.getStringExtra("member_support_event")
    // Removing the extra makes a tap event readable once, even when its scope or kind does not
    // match and an empty string is returned.
    intent?.removeExtra("member_support_event")
    try {
      val value = JSONObject(raw ?: "{}")
      p.resolve(if (value.optString("scope") == scope && value.optString("kind") == "chat") value.toString() else "")
    } catch (e: Exception) {
      p.resolve("")
    }
  }
}
