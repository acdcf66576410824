// Stand-in for the member-support server, on this machine: GET <base>events with the token it was
// given answers an event stream with one "data: " line per queued event (any other token gets
// 401), and POST <base>ack records the acked key.
package com.dalviria.memberpush

import java.util.concurrent.LinkedBlockingQueue
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

class MemberSupportServer(private val token: String) : Dispatcher() {
  private val events = LinkedBlockingQueue<JSONObject>()
  val acks = LinkedBlockingQueue<String>()
  private val server = MockWebServer().also { it.dispatcher = this; it.start() }
  val endpoint = server.url("/member/events").toString()

  fun send(event: JSONObject) = events.add(event)

  override fun dispatch(request: RecordedRequest): MockResponse {
    if (request.getHeader("Authorization") != "Bearer $token") return MockResponse().setResponseCode(401)
    val path = request.requestUrl!!.encodedPath
    return when {
      request.method == "GET" && path == "/member/events" -> {
        val stream = StringBuilder()
        while (true) stream.append("data: ").append(events.poll() ?: break).append("\n\n")
        MockResponse().setHeader("Content-Type", "text/event-stream").setBody(stream.toString())
      }
      request.method == "POST" && path == "/member/ack" -> {
        acks.add(JSONObject(request.body.readUtf8()).getString("key"))
        MockResponse()
      }
      else -> MockResponse().setResponseCode(404)
    }
  }

  fun close() = server.shutdown()
}
