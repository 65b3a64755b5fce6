// Stand-in for the OSS store, the filter server, the link-parsing server and the media they serve (pictures and tones made in code).
package com.syrino.ringtone.stub.server

import com.google.gson.JsonParser
import com.syrino.ringtone.model.extract.ExtractEntity
import com.syrino.ringtone.model.extract.ExtractResult
import com.syrino.ringtone.model.filter.FilterResult
import com.syrino.ringtone.model.filter.VocalResult
import java.io.ByteArrayOutputStream
import java.net.URI
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import java.util.zip.CRC32
import java.util.zip.Deflater
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

internal fun mediaRoutes(s: StubServer) {
    val st = s.store
    val cache = HashMap<String, ByteArray>()
    fun page(title: String, body: String) =
        Bytes("text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>$title</title></head><body><h1>$title</h1>$body</body></html>".toByteArray())

    // ---- media ----
    s.prefix("/media/image/") { r ->
        val w = r.opt("w")?.toIntOrNull()?.coerceIn(1, 2048) ?: 480
        val h = r.opt("h")?.toIntOrNull()?.coerceIn(1, 2048) ?: 480
        val name = r.path.substringAfterLast('/').substringBeforeLast('.')
        Bytes("image/png", cache.getOrPut("$name/$w/$h") { Png.make(w, h, name.hashCode()) })
    }
    s.prefix("/media/audio/") { r ->
        val w = st.work(r.path.substringAfterLast('/').substringBefore('.').toLongOrNull() ?: deny(404, "no audio"))
        Bytes("audio/wav", cache.getOrPut("audio/${w.id}") { Wav.encode(Wav.tune(w.tempo, w.key, w.duration.toDouble())) })
    }
    s.prefix("/media/page/") { r -> page(r.path.substringAfterLast('/'), "") }
    s.prefix("/share/") { r ->
        val w = st.work(r.path.substringAfterLast('/').toLongOrNull() ?: deny(404, "no work"))
        page(w.name, "<img src=\"${w.cover}\"><audio controls src=\"${w.url}\"></audio>")
    }

    // ---- OSS: objects put under an STS token, read back by URL; the callback is carried out here ----
    s.prefix("/${Store.BUCKET}/") { r ->
        val key = r.path.removePrefix("/${Store.BUCKET}/")
        try {
            when (r.method) {
                "PUT" -> putObject(s, r, key)
                else -> st.objects[key]?.let { Bytes(it.type, it.data) } ?: throw Fail(404, 0, "NoSuchKey")
            }
        } catch (f: Fail) {
            Bytes("application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>${f.message}</Code><Message>${f.message}</Message><RequestId>${UUID.randomUUID()}</RequestId></Error>".toByteArray(),
                if (f.http == 200) 400 else f.http)
        }
    }

    // ---- filter server ----
    fun filter(style: String, name: String) = st.cat("filters").firstOrNull { it["en"].asString == style }
        ?.getAsJsonArray("subFilters")?.map { it.asJsonObject }?.firstOrNull { it["en"].asString == name }
    s.raw("/api/magic_factory/loop") { r ->
        val style = r.str("style")
        val name = r.str("name")
        val f = filter(style, name) ?: return@raw FilterResult("error", "", "", "", "", 0.0, "no filter $style/$name")
        val dir = "loop/$style/$name"
        FilterResult("ok", "$dir/beats.wav", if (f["minor"].asBoolean) "$dir/minor.wav" else "None",
            if (f["major"].asBoolean) "$dir/major.wav" else "None", f["key"].asString, f["tempo"].asDouble, "")
    }
    s.raw("/api/magic_factory/download") { r ->
        val path = r.str("file_path")
        if (r.str("type") == "song") return@raw st.objects[path]?.let { Bytes("audio/mpeg", it.data) } ?: deny(404, "no song $path")
        val p = path.split('/')
        val f = (if (p.size == 4 && p[0] == "loop") filter(p[1], p[2]) else null) ?: deny(404, "no loop $path")
        val (root, minor) = Wav.key(f["key"].asString)
        val seconds = 16 * 60.0 / f["tempo"].asDouble
        val wave = when (p[3]) {
            "beats.wav" -> Wav.clicks(f["tempo"].asInt, seconds)
            "major.wav" -> Wav.tune(f["tempo"].asInt, Wav.NOTES[(root + if (minor) 3 else 0) % 12], seconds)
            "minor.wav" -> Wav.tune(f["tempo"].asInt, Wav.NOTES[(root + if (minor) 0 else 9) % 12] + "m", seconds)
            else -> deny(404, "no loop $path")
        }
        Bytes("audio/wav", cache.getOrPut(path) { Wav.encode(wave) })
    }
    s.raw("/api/magic_factory/music_process") { r ->
        val (file, data) = r.parts()["wav"] ?: deny(400, "missing wav")
        val id = UUID.randomUUID().toString().replace("-", "")
        val pcm = Wav.decode(data)
            ?: return@raw VocalResult(id, 0.0, 0.0, 0.0, 0.0, "", "error", file ?: "", "", "not a PCM WAV file")
        val a = Wav.analyze(pcm.first, pcm.second)
        // Vocal separation is not rebuilt: the vocal is the upload itself.
        val vocal = "vocal/$id.mp3"
        st.objects[vocal] = Obj(data, "audio/wav")
        VocalResult(id, a[0], a[1], a[2], a[3], Wav.keyName(pcm.first, pcm.second), "ok", file ?: "", vocal, "")
    }

    // ---- link parsing: only links to works this stand-in serves ----
    s.raw("/jiexi") { r ->
        val url = r.str("url")
        val time = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        val w = Regex("${Regex.escape(st.host)}/share/(\\d+)").find(url)?.groupValues?.get(1)?.toLongOrNull()
            ?.let { st.works[it] }?.takeIf { !it.deleted }
            ?: return@raw mapOf("code" to 101, "msg" to "解析失败", "time" to time)
        ExtractResult(100, "解析成功", time, ExtractEntity(w.name, w.url, null, w.cover, 1))
    }
}

private fun putObject(s: StubServer, r: Req, key: String): Bytes {
    val st = s.store
    val akid = r.header("Authorization")?.removePrefix("OSS ")?.substringBefore(':')
    val t = st.sts[akid] ?: throw Fail(403, 0, "InvalidAccessKeyId")
    if (r.header("x-oss-security-token") != t.securityToken) throw Fail(403, 0, "InvalidSecurityToken")
    if (st.now() >= t.expires) throw Fail(403, 0, "SecurityTokenExpired")
    if (key !in t.keys) throw Fail(403, 0, "AccessDenied")
    val type = r.type.ifEmpty { "application/octet-stream" }
    st.objects[key] = Obj(r.body, type)
    val etag = MessageDigest.getInstance("MD5").digest(r.body).joinToString("") { "%02X".format(it) }
    val headers = mapOf("ETag" to "\"$etag\"", "x-oss-request-id" to UUID.randomUUID().toString())
    val cb = r.header("x-oss-callback") ?: return Bytes("application/xml", ByteArray(0), 200, headers)
    val j = JsonParser.parseString(String(Base64.getMimeDecoder().decode(cb), Charsets.UTF_8)).asJsonObject
    val format = when {
        r.body.size > 4 && r.body[1] == 'P'.code.toByte() && r.body[2] == 'N'.code.toByte() -> "png"
        r.body.size > 3 && r.body[0] == 0xFF.toByte() && r.body[1] == 0xD8.toByte() -> "jpg"
        else -> ""
    }
    val body = j["callbackBody"].asString.replace("\${object}", key).replace("\${size}", r.body.size.toString())
        .replace("\${bucket}", Store.BUCKET).replace("\${etag}", etag).replace("\${mimeType}", type).replace("\${imageInfo.format}", format)
    // The store calls the server back at the callback URL's path; no connection goes to the host named there.
    val path = URI(j["callbackUrl"].asString).path
    val out = try {
        s.call(Req("POST", path, null, { null }, "application/x-www-form-urlencoded", body.toByteArray()))
    } catch (f: Fail) {
        throw Fail(203, 0, "CallbackFailed")
    }
    return Bytes("application/json", s.gson.toJson(out).toByteArray(), 200, headers)
}

/** A plain picture: a vertical gradient between two colours taken from the seed. */
internal object Png {
    fun make(w: Int, h: Int, seed: Int): ByteArray {
        val a = intArrayOf(seed and 0xFF, (seed shr 8) and 0xFF, (seed shr 16) and 0xFF).map { 60 + it * 3 / 4 }
        val b = a.map { 255 - it / 2 }
        val raw = ByteArray((w * 3 + 1) * h)
        for (y in 0 until h) {
            val o = y * (w * 3 + 1)
            raw[o] = 1 // filter "Sub": the rest of the row repeats its first pixel
            for (i in 0..2) raw[o + 1 + i] = (a[i] + (b[i] - a[i]) * y / maxOf(1, h - 1)).toByte()
        }
        val z = Deflater(9).apply { setInput(raw); finish() }
        val idat = ByteArrayOutputStream().apply { val buf = ByteArray(8192); while (!z.finished()) write(buf, 0, z.deflate(buf)) }.toByteArray()
        val ihdr = ByteBuffer.allocate(13).putInt(w).putInt(h).put(8).put(2).put(0).put(0).put(0).array()
        return ByteArrayOutputStream().apply {
            write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
            chunk(this, "IHDR", ihdr)
            chunk(this, "IDAT", idat)
            chunk(this, "IEND", ByteArray(0))
        }.toByteArray()
    }

    private fun chunk(out: ByteArrayOutputStream, type: String, data: ByteArray) {
        out.write(ByteBuffer.allocate(4).putInt(data.size).array())
        val crc = CRC32().apply { update(type.toByteArray()); update(data) }
        out.write(type.toByteArray())
        out.write(data)
        out.write(ByteBuffer.allocate(4).putInt(crc.value.toInt()).array())
    }
}

/** 16-bit mono WAV: tones made in code, and the reading and analysis of uploads. */
internal object Wav {
    const val RATE = 22050
    val NOTES = listOf("C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B")
    private val FLATS = mapOf("Db" to "C#", "Eb" to "D#", "Gb" to "F#", "Ab" to "G#", "Bb" to "A#")

    /** (root pitch class, minor) of a key name such as "C", "F#m" or "Bbm". */
    fun key(k: String): Pair<Int, Boolean> {
        val minor = k.endsWith("m")
        val n = k.removeSuffix("m")
        return maxOf(0, NOTES.indexOf(FLATS[n] ?: n)) to minor
    }

    private fun hz(midi: Double) = 440.0 * 2.0.pow((midi - 69) / 12)

    /** An arpeggio of the key's triad, one note a beat, with the root an octave down on each bar. */
    fun tune(tempo: Int, keyName: String, seconds: Double): FloatArray {
        val (root, minor) = key(keyName)
        val steps = intArrayOf(0, if (minor) 3 else 4, 7, 12)
        val beat = 60.0 / tempo
        val out = FloatArray((seconds * RATE).toInt())
        for (i in out.indices) {
            val t = i.toDouble() / RATE
            val n = (t / beat).toInt()
            val dt = t - n * beat
            val f = hz(60.0 + root + steps[n % 4])
            var v = 0.45 * exp(-dt * 5) * (sin(2 * PI * f * dt) + 0.3 * sin(4 * PI * f * dt))
            if (n % 4 == 0) v += 0.25 * exp(-dt * 3) * sin(2 * PI * hz(48.0 + root) * dt)
            out[i] = v.toFloat()
        }
        return out
    }

    fun clicks(tempo: Int, seconds: Double): FloatArray {
        val beat = 60.0 / tempo
        return FloatArray((seconds * RATE).toInt()) { i ->
            val t = i.toDouble() / RATE
            val dt = t - (t / beat).toInt() * beat
            (0.8 * exp(-dt * 30) * sin(2 * PI * 80 * dt)).toFloat()
        }
    }

    fun encode(x: FloatArray, rate: Int = RATE): ByteArray {
        val b = ByteBuffer.allocate(44 + x.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + x.size * 2).put("WAVE".toByteArray())
        b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        b.put("data".toByteArray()).putInt(x.size * 2)
        x.forEach { b.putShort((it.coerceIn(-1f, 1f) * 32767).toInt().toShort()) }
        return b.array()
    }

    /** Mono samples and rate of an integer or float PCM WAV; null when it is not one. */
    fun decode(d: ByteArray): Pair<FloatArray, Int>? {
        if (d.size < 44 || String(d, 0, 4) != "RIFF" || String(d, 8, 4) != "WAVE") return null
        val b = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN)
        var at = 12
        var format = 0; var channels = 0; var rate = 0; var bits = 0
        while (at + 8 <= d.size) {
            val id = String(d, at, 4)
            val size = b.getInt(at + 4)
            if (id == "fmt ") {
                format = b.getShort(at + 8).toInt() and 0xFFFF
                channels = b.getShort(at + 10).toInt()
                rate = b.getInt(at + 12)
                bits = b.getShort(at + 22).toInt()
                if (format == 0xFFFE) format = b.getShort(at + 32).toInt()
            } else if (id == "data" && channels > 0) {
                val bytes = bits / 8
                val frames = minOf(size, d.size - at - 8) / (bytes * channels)
                if ((format != 1 && format != 3) || bytes !in 1..4) return null
                val out = FloatArray(frames) { f ->
                    var sum = 0.0
                    for (c in 0 until channels) {
                        val p = at + 8 + (f * channels + c) * bytes
                        sum += when {
                            format == 3 && bytes == 4 -> b.getFloat(p).toDouble()
                            bytes == 1 -> ((d[p].toInt() and 0xFF) - 128) / 128.0
                            bytes == 2 -> b.getShort(p) / 32768.0
                            bytes == 3 -> ((d[p].toInt() and 0xFF) or ((d[p + 1].toInt() and 0xFF) shl 8) or (d[p + 2].toInt() shl 16)) / 8388608.0
                            else -> b.getInt(p) / 2147483648.0
                        }
                    }
                    (sum / channels).toFloat()
                }
                return out to rate
            }
            at += 8 + size + (size and 1)
        }
        return null
    }

    /** [beats start, bpm, chorus start, chorus end] in seconds and beats a minute, from an onset envelope. */
    fun analyze(x: FloatArray, rate: Int): DoubleArray {
        val hop = 128
        val fps = rate.toDouble() / hop
        val e = DoubleArray(x.size / hop) { i -> sqrt((0 until hop).sumOf { (x[i * hop + it] * x[i * hop + it]).toDouble() } / hop) }
        val on = DoubleArray(e.size) { i -> if (i == 0) 0.0 else maxOf(0.0, e[i] - e[i - 1]) }
        val lo = (60 * fps / 200).toInt()
        val hi = minOf((60 * fps / 60).toInt(), on.size / 2)
        val ac = DoubleArray(hi + 2) { l ->
            if (l < lo || l > hi) 0.0 else (0 until on.size - l).sumOf { on[it] * on[it + l] } / (on.size - l)
        }
        val best = (lo..hi).maxByOrNull { ac[it] }
        val bpm = if (best == null || ac[best] <= 0) 120.0 else {
            val lag = (lo..hi).first { ac[it] >= 0.9 * ac[best] }
            val a = ac[lag - 1]; val b = ac[lag]; val c = ac[lag + 1]
            Math.round(600 * fps / (lag + if (a - 2 * b + c != 0.0) 0.5 * (a - c) / (a - 2 * b + c) else 0.0)) / 10.0
        }
        val peak = on.maxOrNull() ?: 0.0
        val start = on.indexOfFirst { it > 0.3 * peak && peak > 0 }.coerceAtLeast(0) / fps
        val total = x.size.toDouble() / rate
        val len = minOf(total, 8 * 60 / bpm)
        val step = maxOf(1, (60 / bpm * fps).toInt())
        val win = (len * fps).toInt()
        val chorus = (0..maxOf(0, e.size - win) step step).maxByOrNull { s -> (s until minOf(e.size, s + win)).sumOf { e[it] } } ?: 0
        fun r2(v: Double) = Math.round(v * 100) / 100.0
        return doubleArrayOf(r2(start), bpm, r2(chorus / fps), r2(minOf(total, chorus / fps + len)))
    }

    private val MAJOR = doubleArrayOf(6.35, 2.23, 3.48, 2.33, 4.38, 4.09, 2.52, 5.19, 2.39, 3.66, 2.29, 2.88)
    private val MINOR = doubleArrayOf(6.33, 2.68, 3.52, 5.38, 2.60, 3.53, 2.54, 4.75, 3.98, 2.69, 3.34, 3.17)

    /** The key, such as "C" or "Am", from a Goertzel chroma matched against the Krumhansl profiles. */
    fun keyName(x: FloatArray, rate: Int): String {
        val n = 4096
        val chroma = DoubleArray(12)
        var f = 0
        while (f + n <= x.size) {
            for (m in 48..83) {
                val w = 2 * PI * hz(m.toDouble()) / rate
                val k = 2 * Math.cos(w)
                var s1 = 0.0; var s2 = 0.0
                for (i in f until f + n) { val s0 = x[i] + k * s1 - s2; s2 = s1; s1 = s0 }
                chroma[m % 12] += sqrt(maxOf(0.0, s1 * s1 + s2 * s2 - k * s1 * s2))
            }
            f += n
        }
        fun corr(p: DoubleArray, shift: Int): Double {
            val q = DoubleArray(12) { p[(it - shift + 12) % 12] }
            val mc = chroma.average(); val mq = q.average()
            val num = (0..11).sumOf { (chroma[it] - mc) * (q[it] - mq) }
            val den = sqrt((0..11).sumOf { (chroma[it] - mc).pow(2) } * (0..11).sumOf { (q[it] - mq).pow(2) })
            return if (den == 0.0) 0.0 else num / den
        }
        return (0..11).flatMap { listOf(NOTES[it] to corr(MAJOR, it), NOTES[it] + "m" to corr(MINOR, it)) }.maxByOrNull { it.second }!!.first
    }
}
