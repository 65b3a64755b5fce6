// Stand-in for the app's API server: its in-memory state, the catalogue it starts from, and the app's models built from them.
package com.syrino.ringtone.stub.server

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.syrino.ringtone.database.entities.PepperProfile
import com.syrino.ringtone.model.account.PepperAccount
import com.syrino.ringtone.model.account.PepperProfileEx
import com.syrino.ringtone.model.auth.Auth
import com.syrino.ringtone.model.base.user.UserLevelDetail
import com.syrino.ringtone.model.base.user.UserPrivilege
import com.syrino.ringtone.model.comment.PepperComment
import com.syrino.ringtone.model.work.PepperWorkCoverUrls
import com.syrino.ringtone.model.work.RawPepperWork
import java.time.LocalDate
import java.util.UUID

class Account(val id: Long, var phone: String, var name: String, val createdAt: Long) {
    var avatar = ""
    var email = ""
    var updatedAt = createdAt
    var birthday = ""
    var gender = ""
    var bgUrl = ""
    var signature = ""
    var pendantId = 0
    var detailsSaved = false
    var preferences = listOf<String>()
    var portrait = listOf<String>()
    val auths = HashMap<String, Auth>()
    var points = 0
    val signIns = HashSet<String>()
    val tasks = HashMap<String, Int>()
    val downloadsOn = HashMap<String, Int>()
    val plays = ArrayList<Long>()
    val invitation = UUID.randomUUID().toString().filter { it.isLetterOrDigit() }.take(6).uppercase()
}

class Work(val id: Long, val accountId: Long, var name: String, val duration: Long, val url: String, val style: String,
           val subTags: List<String>, val cover: String, val createdAt: Long, val tempo: Int = 120, val key: String = "C") {
    var updatedAt = createdAt
    var plays = 0L
    var downloads = 0L
    var shares = 0L
    var collects = 0L
    var deleted = false
    var editor = false
    var events = listOf<String>()
}

class Comment(val id: Long, val accountId: Long, val workId: Long, val replyToId: Long, val content: String, val createdAt: Long) {
    var updatedAt = createdAt
    var deleted = false
    val likes = LinkedHashMap<Long, Like>()
    val reporters = HashSet<Long>()
    fun likeCount() = likes.values.count { !it.unliked }.toLong()
}

class Like(val id: Long, val accountId: Long, val commentId: Long, var createdAt: Long) {
    var updatedAt = createdAt
    var unliked = false
}

class Follow(val followerId: Long, val followedId: Long, var createdAt: Long) {
    var updatedAt = createdAt
    var unfollowed = false
}

class Collect(val accountId: Long, val workId: Long, var createdAt: Long) {
    var updatedAt = createdAt
    var deleted = false
}

/** kind: workComment, commentComment, commentLike, workCollect (the four lists of getMessage) or system. */
class Message(val kind: String, val ownerId: Long, val actorId: Long, val workId: Long, val commentId: Long,
              val likeId: Long?, val createdAt: Long) {
    var read = false
    var updatedAt = createdAt
}

class Sts(val accessKeyId: String, val securityToken: String, val accountId: Long, val keys: Set<String>, val expires: Long)

class Obj(val data: ByteArray, val type: String)

class Store(val host: String) {
    val catalogue: JsonObject = JsonParser.parseString(
        Store::class.java.getResourceAsStream("catalogue.json")!!.readBytes().toString(Charsets.UTF_8).replace("{host}", host)
    ).asJsonObject
    private var nextId = 1000L
    fun newId() = ++nextId

    val accounts = LinkedHashMap<Long, Account>()
    val tokens = HashMap<String, Long>()
    val sms = HashMap<String, Pair<String, Long>>()
    val works = LinkedHashMap<Long, Work>()
    val comments = LinkedHashMap<Long, Comment>()
    val follows = ArrayList<Follow>()
    val collects = ArrayList<Collect>()
    val downloads = ArrayList<Pair<Long, Long>>()
    val messages = ArrayList<Message>()
    val sts = HashMap<String, Sts>()
    val objects = HashMap<String, Obj>()
    val logs = ArrayList<JsonObject>()
    val searches = LinkedHashMap<String, Int>()
    val uuids = HashSet<String>()
    /** Called with (phone, code) each time an SMS code is sent, as the user's phone would receive it. */
    var onSms: ((String, String) -> Unit)? = null

    init {
        val now = now()
        val creators = catalogue.getAsJsonArray("accounts").map { it.asJsonObject }.map { j ->
            newAccount(j["phone"].asString, j["name"].asString, now - 90 * DAY).apply {
                gender = j["gender"].asString
                signature = j["signature"].asString
                detailsSaved = true
            }
        }
        catalogue.getAsJsonArray("works").map { it.asJsonObject }.forEach { j ->
            val id = newId()
            val at = now - j["daysAgo"].asLong * DAY
            works[id] = Work(id, creators[j["author"].asInt].id, j["name"].asString, j["seconds"].asLong,
                "$host/media/audio/$id.wav", j["style"].asString, j.getAsJsonArray("subTags").map { it.asString },
                "$host/media/image/cover-$id.png", at, j["tempo"].asInt, j["key"].asString).apply {
                plays = j["plays"].asLong
                downloads = j["downloads"].asLong
                collects = j["collects"].asLong
                editor = j["editor"]?.asBoolean ?: false
                events = j["events"]?.asJsonArray?.map { it.asString } ?: listOf()
            }
        }
    }

    fun now() = System.currentTimeMillis() / 1000
    fun today(): String = LocalDate.now().toString()

    fun newAccount(phone: String, name: String, at: Long = now()): Account {
        val a = Account(newId(), phone, name, at)
        a.avatar = "$host/media/image/avatar-${a.id}.png?w=200&h=200"
        a.bgUrl = "$host/media/image/bg-${a.id}.png?w=720&h=400"
        accounts[a.id] = a
        return a
    }

    fun newToken(a: Account): String = ("tk" + UUID.randomUUID().toString().replace("-", "")).also { tokens[it] = a.id }

    fun smsCode(phone: String) = sms[phone.filterNot { it.isWhitespace() }]?.first

    /** The account of the X-Pepper-Authorization token; 401 without one. */
    fun auth(r: Req): Account = r.header("X-Pepper-Authorization")?.let { tokens[it] }?.let { accounts[it] }
        ?: deny(401, "token invalid")

    /** The token's account, which must be the one the call names in [field]. */
    fun me(r: Req, field: String = "accountId"): Account {
        val a = auth(r)
        if (r.long(field) != a.id) deny(403, "not your account")
        return a
    }

    fun account(id: Long) = accounts[id] ?: deny(404, "no account $id")
    fun work(id: Long) = works[id] ?: deny(404, "no work $id")
    fun liveWorks() = works.values.filter { !it.deleted }

    fun cat(name: String) = catalogue.getAsJsonArray(name).map { it.asJsonObject }

    // ---- follows, heat, levels ----
    fun followers(id: Long) = follows.filter { it.followedId == id && !it.unfollowed }
    fun followed(id: Long) = follows.filter { it.followerId == id && !it.unfollowed }
    fun isFollowing(from: Long, to: Long) = follows.any { it.followerId == from && it.followedId == to && !it.unfollowed }

    fun workComments(w: Work) = comments.values.filter { it.workId == w.id && !it.deleted }
    fun heat(w: Work) = w.plays + w.downloads * 3 + w.collects * 5 + w.shares * 4 + workComments(w).size * 2
    fun heat(a: Account) = liveWorks().filter { it.accountId == a.id }.sumOf { heat(it) } + followers(a.id).size * 10L
    fun uploads(a: Account) = liveWorks().count { it.accountId == a.id }

    fun level(a: Account) = cat("levels").last { it["points"].asInt <= a.points }
    fun producerLevel(a: Account) = cat("producerLevels").lastOrNull { it["uploads"].asInt <= uploads(a) }

    fun downloadBalance(a: Account) = maxOf(0, level(a)["downloads"].asInt - (a.downloadsOn[today()] ?: 0))

    fun rights(a: Account): List<UserPrivilege.PrivilegeDetail> {
        val l = level(a)
        return listOf(
            UserPrivilege.PrivilegeDetail("download", "每日下载", 1, "每天可下载 ${l["downloads"].asInt} 首", downloadBalance(a)),
            UserPrivilege.PrivilegeDetail("pendant", "专属挂件", 2, "解锁${l["name"].asString}挂件",
                cat("pendants").count { unlocked(a, it) })
        )
    }

    fun levelDetail(a: Account): UserLevelDetail {
        val l = level(a)
        val next = cat("levels").firstOrNull { it["points"].asInt > a.points } ?: l
        return UserLevelDetail(l["level"].asInt, l["name"].asString, a.points, next["points"].asInt, rights(a))
    }

    fun unlocked(a: Account, p: JsonObject) =
        (p["level"]?.asInt ?: 0) <= level(a)["level"].asInt && (p["uploads"]?.asInt ?: 0) <= uploads(a)

    fun pendantUrl(id: Int) = if (id == 0) "" else "$host/media/image/pendant-$id.png?w=128&h=128"

    /** Counts a daily task and its points; false when today's limit is reached. */
    fun task(a: Account?, actionId: Int): Boolean {
        val t = cat("tasks").firstOrNull { it["actionId"].asInt == actionId } ?: return false
        if (a == null) return false
        val k = "${today()}/$actionId"
        val n = a.tasks[k] ?: 0
        if (n >= t["limitTimes"].asInt) return false
        a.tasks[k] = n + 1
        a.points += t["points"].asInt
        return true
    }

    fun message(kind: String, owner: Long, actor: Long, workId: Long, commentId: Long = 0, likeId: Long? = null) {
        if (owner != actor) messages += Message(kind, owner, actor, workId, commentId, likeId, now())
    }

    // ---- the app's models ----
    fun profileEx(a: Account) = PepperProfileEx(
        PepperProfile(a.id + 500000, a.id, a.signature, a.createdAt, a.updatedAt, followers(a.id).size.toLong(),
            followed(a.id).size.toLong(), pepperAccount(a), a.portrait.firstOrNull() ?: "", level(a)["name"].asString,
            producerLevel(a)?.get("name")?.asString ?: ""),
        heat(a), "邀请码" + a.invitation
    )

    fun pepperAccount(a: Account) = PepperAccount(a.id, a.phone, a.avatar, a.name, a.email, a.createdAt, a.updatedAt,
        a.birthday, a.gender, pendantUrl(a.pendantId), a.bgUrl)

    fun tagMap(style: String, en: String): Map<String, String> {
        val list = if (style.isEmpty()) cat("styles") else
            catalogue.getAsJsonObject("subTags").getAsJsonArray(style)?.map { it.asJsonObject } ?: listOf()
        return mapOf("en" to en, "cn" to (list.firstOrNull { it["en"].asString == en }?.get("cn")?.asString ?: en))
    }

    fun raw(w: Work): RawPepperWork {
        val cs = workComments(w)
        return RawPepperWork(w.id, w.accountId, w.name, w.duration, cs.size.toLong(), w.url, listOf(w.style),
            cs.maxByOrNull { it.likeCount() }?.id ?: -1, w.createdAt, w.updatedAt, w.downloads, w.plays, w.shares,
            cs.sumOf { it.likeCount() }, w.collects, heat(w), accounts[w.accountId]?.name ?: "", w.deleted,
            w.subTags.map { tagMap(w.style, it) }, listOf(tagMap("", w.style)),
            PepperWorkCoverUrls(w.cover, if (w.cover.startsWith("$host/media/")) "${w.cover.substringBefore('?')}?w=160&h=160" else w.cover))
    }

    fun comment(c: Comment, nest: Boolean = true): PepperComment {
        val a = accounts[c.accountId]
        return PepperComment(c.id, c.accountId, a?.avatar ?: "", pendantUrl(a?.pendantId ?: 0), c.workId, c.replyToId,
            c.content, c.likeCount(), c.createdAt, c.updatedAt, c.deleted, works[c.workId]?.name ?: "", a?.name ?: "",
            if (nest) comments[c.replyToId]?.let { comment(it, false) } else null)
    }

    companion object {
        const val DAY = 86400L
        const val BUCKET = "stub-bucket"
    }
}
