// Stand-in for the app's API server, its OSS store, the filter server and the link-parsing server: HTTP plumbing and routing.
package com.syrino.ringtone.stub.server

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.syrino.ringtone.model.base.BaseResponse
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** An answer with a status other than 200 or a body that is not the JSON of an object. */
class Bytes(val type: String, val data: ByteArray, val status: Int = 200, val headers: Map<String, String> = emptyMap())

/** A refused call: raw routes answer HTTP [http] with {code,msg}; envelope routes answer 200 with BaseResponse(code,msg). */
class Fail(val http: Int, val code: Int, msg: String) : RuntimeException(msg)

fun fail(code: Int, msg: String): Nothing = throw Fail(400, code, msg)
fun deny(http: Int, msg: String): Nothing = throw Fail(http, 1000, msg)

class Req(val method: String, val path: String, rawQuery: String?, private val headers: (String) -> String?,
          val type: String, val body: ByteArray) {
    val json: JsonObject? = if (type.startsWith("application/json"))
        runCatching { JsonParser.parseString(String(body, Charsets.UTF_8)).asJsonObject }.getOrNull() else null
    val params: Map<String, String> = HashMap<String, String>().apply {
        putAll(form(rawQuery))
        if (type.startsWith("application/x-www-form-urlencoded")) putAll(form(String(body, Charsets.UTF_8)))
        json?.entrySet()?.forEach { (k, v) -> if (v.isJsonPrimitive) put(k, v.asString) }
    }
    val isForm get() = type.startsWith("application/x-www-form-urlencoded")

    fun header(name: String) = headers(name)
    fun opt(name: String) = params[name]
    fun str(name: String) = params[name] ?: deny(400, "missing $name")
    fun long(name: String) = str(name).toLongOrNull() ?: deny(400, "bad $name")
    fun int(name: String) = long(name).toInt()

    /** multipart/form-data parts by name: (file name, bytes). */
    fun parts(): Map<String, Pair<String?, ByteArray>> {
        val boundary = Regex("boundary=\"?([^\";]+)").find(type)?.groupValues?.get(1) ?: return emptyMap()
        val sep = "--$boundary".toByteArray()
        val out = HashMap<String, Pair<String?, ByteArray>>()
        var at = indexOf(body, sep, 0)
        while (at >= 0) {
            val start = at + sep.size + 2
            val next = indexOf(body, sep, start)
            if (next < 0 || start >= body.size) break
            val headEnd = indexOf(body, "\r\n\r\n".toByteArray(), start)
            if (headEnd in 0 until next) {
                val head = String(body, start, headEnd - start, Charsets.UTF_8)
                val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
                val file = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
                if (name != null) out[name] = file to body.copyOfRange(headEnd + 4, next - 2)
            }
            at = next
        }
        return out
    }

    companion object {
        fun form(s: String?): Map<String, String> = s.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val i = it.indexOf('=')
            decode(if (i < 0) it else it.substring(0, i)) to (if (i < 0) "" else decode(it.substring(i + 1)))
        }

        private fun decode(s: String) = runCatching { URLDecoder.decode(s, "UTF-8") }.getOrDefault(s)

        private fun indexOf(a: ByteArray, b: ByteArray, from: Int): Int {
            outer@ for (i in from..a.size - b.size) {
                for (j in b.indices) if (a[i + j] != b[j]) continue@outer
                return i
            }
            return -1
        }
    }
}

/**
 * Starts with [start] on a free loopback port and stops with [stop]. The app's Retrofit base URL is [baseUrl];
 * the filter (/api/magic_factory/...) and link-parsing (/jiexi) paths are served on the same [host].
 */
class StubServer {
    private val http: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private var pool: ExecutorService? = null
    val host = "http://127.0.0.1:${http.address.port}"
    val baseUrl = "$host/api.bifrost/"
    val store = Store(host)
    internal val gson = GsonBuilder().disableHtmlEscaping().create()
    private val routes = HashMap<String, (Req) -> Any?>()
    private val prefixes = ArrayList<Pair<String, (Req) -> Any?>>()

    init {
        accountRoutes(this)
        workRoutes(this)
        mediaRoutes(this)
        http.createContext("/") { handle(it) }
    }

    fun start(): StubServer {
        pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        http.executor = pool
        // The dispatcher thread takes the daemon flag of the thread that starts it, so a forgotten stop() keeps no JVM alive.
        Thread { http.start() }.apply { isDaemon = true; start(); join() }
        return this
    }

    fun stop() {
        http.stop(0)
        pool?.shutdownNow()
    }

    /** The last SMS code sent to [phone], as the user's phone would show it; null if none. */
    fun smsCode(phone: String): String? = synchronized(store) { store.smsCode(phone) }

    fun api(path: String, h: (Req) -> Any?) { routes["/api.bifrost/$path"] = h }

    /** A route answering the BaseResponse envelope with code 0, or the code of a [Fail]. */
    fun env(path: String, h: (Req) -> Any?) = api(path) { r ->
        try {
            BaseResponse(0, "ok", h(r))
        } catch (f: Fail) {
            BaseResponse<Any>(f.code, f.message)
        }
    }

    fun raw(path: String, h: (Req) -> Any?) { routes[path] = h }
    fun prefix(path: String, h: (Req) -> Any?) { prefixes += path to h }

    /** Runs a route in-process (also as the OSS store calls the server back); 404 when no route has that path. */
    internal fun call(req: Req): Any? {
        val h = routes[req.path] ?: prefixes.firstOrNull { req.path.startsWith(it.first) }?.second
            ?: deny(404, "no route ${req.path}")
        return synchronized(store) { h(req) }
    }

    private fun handle(ex: HttpExchange) {
        try {
            val req = Req(ex.requestMethod, ex.requestURI.path, ex.requestURI.rawQuery, { ex.requestHeaders.getFirst(it) },
                ex.requestHeaders.getFirst("Content-Type") ?: "", ex.requestBody.readBytes())
            send(ex, call(req))
        } catch (f: Fail) {
            send(ex, Bytes("application/json", gson.toJson(mapOf("code" to f.code, "msg" to f.message)).toByteArray(),
                if (f.http == 200) 400 else f.http))
        } catch (t: Throwable) {
            t.printStackTrace()
            send(ex, Bytes("application/json", gson.toJson(mapOf("code" to 500, "msg" to t.toString())).toByteArray(), 500))
        } finally {
            ex.close()
        }
    }

    private fun send(ex: HttpExchange, out: Any?) {
        var b = out as? Bytes ?: Bytes("application/json; charset=utf-8",
            (if (out == null || out == Unit) "{}" else gson.toJson(out)).toByteArray())
        val range = Regex("bytes=(\\d*)-(\\d*)").find(ex.requestHeaders.getFirst("Range") ?: "")
        if (range != null && b.status == 200 && out is Bytes && b.data.isNotEmpty()) {
            val (a, z) = range.destructured
            val from = if (a.isEmpty()) maxOf(0, b.data.size - z.toInt()) else a.toInt()
            val to = if (a.isEmpty() || z.isEmpty()) b.data.size - 1 else minOf(z.toInt(), b.data.size - 1)
            b = if (from > to) Bytes(b.type, ByteArray(0), 416, mapOf("Content-Range" to "bytes */${b.data.size}"))
            else Bytes(b.type, b.data.copyOfRange(from, to + 1), 206, b.headers + ("Content-Range" to "bytes $from-$to/${b.data.size}"))
        }
        ex.responseHeaders.set("Content-Type", b.type)
        ex.responseHeaders.set("Accept-Ranges", "bytes")
        if (ex.requestMethod == "HEAD") ex.responseHeaders.set("Content-Length", b.data.size.toString())
        b.headers.forEach { (k, v) -> ex.responseHeaders.set(k, v) }
        val head = ex.requestMethod == "HEAD"
        ex.sendResponseHeaders(b.status, if (head || b.data.isEmpty()) -1 else b.data.size.toLong())
        if (!head && b.data.isNotEmpty()) ex.responseBody.write(b.data)
    }
}
