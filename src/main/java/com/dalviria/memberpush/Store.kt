/*
 * Holds the process-wide flags and the persisted config that the module writes and the service
 * reads, and valid decides whether a config may be kept.
 */
package com.dalviria.memberpush

import android.content.Context
import org.json.JSONObject

/**
 * The state shared by the module, the service and its receive thread. The config lives in
 * SharedPreferences as a JSON string so that it outlasts the process.
 */
object Store {
  @Volatile var foreground = false
  @Volatile var running = false

  private fun prefs(ctx: Context) = ctx.getSharedPreferences("member_support_config", Context.MODE_PRIVATE)

  /**
   * Gives null when nothing is stored or the stored text fails to parse as JSON.
   */
  fun read(ctx: Context): JSONObject? =
    try { prefs(ctx).getString("config", null)?.let { JSONObject(it) } } catch (e: Exception) { null }

  fun write(ctx: Context, config: JSONObject) {
    prefs(ctx).edit().putString("config", config.toString()).commit()
  }

  fun clear(ctx: Context) {
    prefs(ctx).edit().remove("config").commit()
  }

  /**
   * The service derives the ack URL by removing the "events" suffix of the endpoint.
   */
  fun valid(config: JSONObject): Boolean {
    val values = listOf("endpoint", "token", "scope").map { config.opt(it) }
    return values.all { it is String && it.isNotEmpty() } && (values[0] as String).endsWith("events")
  }
}
