// Stand-in for the app's API server: works, lists, collects, downloads, plays, uploads, comments, follows, messages and logs.
package com.syrino.ringtone.stub.server

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.syrino.ringtone.model.StatisticResult
import com.syrino.ringtone.model.banner.BannerList
import com.syrino.ringtone.model.base.BaseResponseExt
import com.syrino.ringtone.model.comment.PepperCommentEx
import com.syrino.ringtone.model.comment.PepperCommentLike
import com.syrino.ringtone.model.comment.PepperCommentLikeEx
import com.syrino.ringtone.model.comment.PepperCommentWithLikeness
import com.syrino.ringtone.model.comment.PepperCommentWithLikenessEx
import com.syrino.ringtone.model.community.PepperFollow
import com.syrino.ringtone.model.community.PepperFollowEx
import com.syrino.ringtone.model.community.PepperFollowed
import com.syrino.ringtone.model.community.PepperFollowedEx
import com.syrino.ringtone.model.community.PepperFollower
import com.syrino.ringtone.model.community.PepperFollowerEx
import com.syrino.ringtone.model.community.PepperMessage
import com.syrino.ringtone.model.community.PepperMessageEx
import com.syrino.ringtone.model.filter.MYFilter
import com.syrino.ringtone.model.filter.MYFilterEx
import com.syrino.ringtone.model.work.AccountPepperCollection
import com.syrino.ringtone.model.work.AccountPepperCollectionEx
import com.syrino.ringtone.model.work.PepperWorkEx
import com.syrino.ringtone.model.work.PepperWorkRes
import com.syrino.ringtone.model.work.RecommendPepperWork
import com.syrino.ringtone.model.work.RecommendPepperWorkEx
import com.syrino.ringtone.model.work.StatisticalData
import com.syrino.ringtone.model.work.WorkCollected
import com.syrino.ringtone.module.discovery.TabTag
import com.syrino.ringtone.module.message.view.MessageType
import com.syrino.ringtone.module.search.HotSearchWord
import java.util.Base64
import java.util.UUID
import kotlin.random.Random

private const val LAUNCH_APP = 104
private const val SHARE = 3

internal fun workRoutes(s: StubServer) {
    val st = s.store
    fun <T> page(list: List<T>, r: Req): Pair<List<T>, Boolean> {
        val offset = r.opt("offset")?.toIntOrNull() ?: 0
        val limit = (r.opt("limit")?.toIntOrNull() ?: 20).let { if (it <= 0) 20 else it }
        return list.drop(offset).take(limit) to (offset + limit < list.size)
    }
    fun worksEx(list: List<Work>, r: Req) = page(list, r).let { (p, more) -> PepperWorkEx(p.map { st.raw(it) }, more, list.size.toLong()) }
    fun byHeat(list: List<Work>) = list.sortedWith(compareByDescending<Work> { st.heat(it) }.thenBy { it.id })
    fun newest(list: List<Work>) = list.sortedWith(compareByDescending<Work> { it.createdAt }.thenByDescending { it.id })
    fun optAccount(r: Req) = r.header("X-Pepper-Authorization")?.let { st.tokens[it] }?.let { st.accounts[it] }
    fun collection(c: Collect) = AccountPepperCollectionEx(AccountPepperCollection(c.accountId, c.workId, c.deleted))

    // ---- PepperWorkApi: catalogue ----
    s.api("pepperWork/getStyle") { st.cat("styles").map { s.gson.fromJson(it, TabTag::class.java) } }
    s.api("pepperWork/getSubTags") { st.catalogue.getAsJsonObject("subTags") }
    s.api("pepperWork/getSubTagsByStyle") { r -> st.catalogue.getAsJsonObject("subTags").getAsJsonArray(r.str("style")) ?: listOf<Any>() }
    s.api("pepperWork/getBanners") { s.gson.fromJson(st.catalogue.getAsJsonObject("banners"), BannerList::class.java) }
    s.api("pepperWork/getHotSearchWord") {
        val words = st.cat("hotWords").map { it["word"].asString to it["fire"].asBoolean }.toMap(LinkedHashMap())
        st.searches.entries.sortedByDescending { it.value }.take(5).forEach { (w, n) -> words[w] = (words[w] ?: false) || n >= 3 }
        words.entries.sortedByDescending { (st.searches[it.key] ?: 0) + if (it.value) 100 else 0 }.map { HotSearchWord(it.value, it.key) }
    }
    s.api("pepperWork/getMoyinFactoryFilter") {
        st.cat("filters").map { f ->
            MYFilterEx(f["en"].asString, f["cn"].asString, f.getAsJsonArray("subFilters").map { it.asJsonObject }.map {
                MYFilter(it["en"].asString, it["cn"].asString, it["hot"].asBoolean, "${st.host}/media/image/filter-${it["en"].asString}.png")
            })
        }
    }
    s.api("pepperCommunity/getLaunchScreen") { st.catalogue.getAsJsonArray("launchScreens") }

    // ---- PepperWorkApi: lists ----
    s.api("pepperWork/findPepperWorkByRecommend") { r ->
        val channel = r.opt("channel").orEmpty()
        val policy = r.opt("policy").orEmpty()
        val live = st.liveWorks()
        val list = when (channel) {
            "hot" -> byHeat(live)
            "editorChoice", "editor" -> byHeat(live.filter { it.editor })
            "dailyRecommend", "daily" -> live.sortedBy { it.id }
                .shuffled(Random((st.today() + r.opt("accountId")).hashCode())).take(10)
            "event" -> newest(live.filter { r.opt("tag").orEmpty() in it.events })
            else -> if (policy.isEmpty() || policy == "new") newest(live)
                else byHeat(live.filter { it.style == policy || policy in it.subTags })
        }
        val (p, more) = page(list, r)
        val offset = r.opt("offset")?.toLongOrNull() ?: 0
        RecommendPepperWorkEx(p.mapIndexed { i, w -> RecommendPepperWork(st.raw(w), StatisticalData(0, channel, "stub-$channel", offset + i)) },
            more, list.size.toLong())
    }
    s.api("pepperWork/findPepperWorkByPepperWorkId") { r -> PepperWorkRes(st.raw(st.work(r.long("pepperWorkId")))) }
    s.api("pepperWork/findPepperWorkByAccountId") { r -> worksEx(newest(st.liveWorks().filter { it.accountId == r.long("accountId") }), r) }
    s.api("pepperWork/findCollectedPepperWorkByAccountId") { r ->
        val id = r.long("accountId")
        worksEx(st.collects.filter { it.accountId == id && !it.deleted }.sortedByDescending { it.createdAt }
            .mapNotNull { st.works[it.workId]?.takeIf { w -> !w.deleted } }, r)
    }
    s.api("pepperWork/findDownloadedPepperWorkByAccountId") { r ->
        val a = st.me(r)
        worksEx(st.downloads.filter { it.first == a.id }.reversed().mapNotNull { st.works[it.second]?.takeIf { w -> !w.deleted } }, r)
    }
    s.api("pepperWork/getPepperWorkByNameLike") { r ->
        val q = r.str("name").trim()
        if (q.isNotEmpty() && r.opt("offset").orEmpty() in listOf("", "0")) st.searches[q] = (st.searches[q] ?: 0) + 1
        worksEx(byHeat(st.liveWorks().filter { q.isNotEmpty() && it.name.contains(q, true) }), r)
    }
    s.api("pepperWork/getHotSearchMusic") { PepperWorkEx(st.liveWorks().sortedByDescending { it.plays }.take(10).map { st.raw(it) }, false, 10) }
    s.api("pepperWork/getColdStartPepperWork") { r ->
        val a = st.me(r)
        val prefs = r.opt("preferences")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() } ?: a.preferences
        val liked = byHeat(st.liveWorks().filter { it.style in prefs || it.subTags.any { t -> t in prefs } })
        val list = (liked + byHeat(st.liveWorks())).distinct().take(10)
        PepperWorkEx(list.map { st.raw(it) }, false, list.size.toLong())
    }

    // ---- PepperWorkApi: per-user actions ----
    s.api("pepperWork/isPepperWorkCollected") { r ->
        val a = st.me(r)
        WorkCollected(st.collects.any { it.accountId == a.id && it.workId == r.long("pepperWorkId") && !it.deleted })
    }
    s.api("pepperWork/collectPepperWork") { r ->
        val a = st.me(r)
        val w = st.work(r.long("pepperWorkId"))
        val c = st.collects.firstOrNull { it.accountId == a.id && it.workId == w.id }
            ?: Collect(a.id, w.id, st.now()).apply { deleted = true; st.collects += this }
        if (c.deleted) {
            c.deleted = false
            c.createdAt = st.now()
            c.updatedAt = c.createdAt
            w.collects++
            st.message("workCollect", w.accountId, a.id, w.id)
            st.task(a, 4)
        }
        collection(c)
    }
    s.api("pepperWork/deleteCollectPepperWork") { r ->
        val a = st.me(r)
        val w = st.work(r.long("pepperWorkId"))
        val c = st.collects.firstOrNull { it.accountId == a.id && it.workId == w.id && !it.deleted } ?: fail(2000, "未收藏")
        c.deleted = true
        c.updatedAt = st.now()
        w.collects--
        collection(c)
    }
    s.api("pepperWork/downloadPepperWork") { r ->
        val a = st.me(r)
        val w = st.work(r.long("pepperWorkId"))
        w.downloads++
        st.downloads.remove(a.id to w.id)
        st.downloads += a.id to w.id
        a.downloadsOn[st.today()] = (a.downloadsOn[st.today()] ?: 0) + 1
        st.task(a, 5)
        null
    }
    s.api("pepperWork/deleteDownloadPepperWork") { r ->
        val a = st.me(r)
        st.downloads.remove(a.id to r.long("pepperWorkId"))
        null
    }
    s.api("pepperWork/playPepperWork") { r ->
        val w = st.work(r.long("pepperWorkId"))
        w.plays++
        optAccount(r)?.let { a ->
            a.plays += w.id
            st.task(a, 2)
        }
        null
    }
    s.api("pepperWork/deletePepperWorkByPepperWorkId") { r ->
        val a = st.me(r)
        val w = st.work(r.long("pepperWorkId"))
        if (w.accountId != a.id) deny(403, "not your work")
        w.deleted = true
        w.updatedAt = st.now()
        PepperWorkRes(st.raw(w))
    }
    s.api("pepperWork/getPepperWorkStsTokenByAccountId") { r -> stsToken(st, st.me(r), "work", r.str("suffix"), r.opt("coverSuffix") ?: "png") }
    // OSS callback of a work upload
    s.api("pepperWork/uploadPepperWorkByAccountId") { r ->
        val a = st.account(r.long("accountId"))
        val key = r.str("object")
        if (st.objects[key] == null) deny(404, "no object $key")
        val cover = r.opt("coverKey").orEmpty().takeIf { it.isNotEmpty() && st.objects[it] != null }
        val id = st.newId()
        val w = Work(id, a.id, r.opt("name").orEmpty().ifEmpty { key.substringAfterLast('/') }, r.opt("duration")?.toLongOrNull() ?: 0,
            "${st.host}/${Store.BUCKET}/$key", r.opt("tags").orEmpty().ifEmpty { "new" },
            r.opt("subTags").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() },
            cover?.let { "${st.host}/${Store.BUCKET}/$it" } ?: "${st.host}/media/image/cover-$id.png", st.now())
        st.works[id] = w
        st.task(a, 6)
        PepperWorkRes(st.raw(w))
    }

    // ---- CommentApi ----
    fun likeEx(l: Like) = PepperCommentLikeEx(PepperCommentLike(l.accountId, l.commentId, l.unliked, l.createdAt, l.updatedAt))
    fun withLikes(list: List<Comment>, me: Long) = list.map { PepperCommentWithLikeness(st.comment(it), it.likes[me]?.unliked == false) }
    s.api("pepperComment/getPepperCommentByPepperWorkId") { r ->
        val me = r.opt("accountId")?.toLongOrNull() ?: -1
        val all = st.workComments(st.work(r.long("pepperWorkId"))).filter { it.reporters.size < 3 }
        val sorted = if (r.opt("mode") == "1") all.sortedWith(compareByDescending<Comment> { it.likeCount() }.thenByDescending { it.id })
            else all.sortedByDescending { it.id }
        val (p, more) = page(sorted, r)
        PepperCommentWithLikenessEx(withLikes(p, me), more, sorted.size.toLong())
    }
    s.api("pepperComment/getKamiComment") { r ->
        val top = st.workComments(st.work(r.long("pepperWorkId"))).filter { it.likeCount() > 0 }.maxByOrNull { it.likeCount() }
        PepperCommentWithLikenessEx(withLikes(listOfNotNull(top), r.opt("accountId")?.toLongOrNull() ?: -1), false, if (top == null) 0 else 1)
    }
    s.api("pepperComment/insertPepperComment") { r ->
        val a = st.me(r)
        val w = st.work(r.long("pepperWorkId"))
        val content = r.str("content").trim().ifEmpty { fail(2000, "评论不能为空") }
        val replyTo = r.opt("commentReplyToId")?.toLongOrNull() ?: 0
        val target = if (replyTo == 0L) null else st.comments[replyTo]?.takeIf { it.workId == w.id && !it.deleted }
            ?: deny(404, "no comment $replyTo")
        val c = Comment(st.newId(), a.id, w.id, replyTo, content, st.now())
        st.comments[c.id] = c
        if (target == null) st.message("workComment", w.accountId, a.id, w.id, c.id)
        else st.message("commentComment", target.accountId, a.id, w.id, c.id)
        st.task(a, 3)
        PepperCommentEx(st.comment(c))
    }
    s.api("pepperComment/deletePepperComment") { r ->
        val a = st.me(r)
        val c = st.comments[r.long("pepperCommentId")]?.takeIf { !it.deleted } ?: deny(404, "no comment")
        if (c.accountId != a.id && st.works[c.workId]?.accountId != a.id) deny(403, "not your comment")
        c.deleted = true
        c.updatedAt = st.now()
        PepperCommentEx(st.comment(c))
    }
    s.api("pepperComment/likePepperCommentByPepperCommentId") { r ->
        val a = st.me(r)
        val c = st.comments[r.long("pepperCommentId")]?.takeIf { !it.deleted } ?: deny(404, "no comment")
        val l = c.likes.getOrPut(a.id) {
            Like(st.newId(), a.id, c.id, st.now()).also { st.message("commentLike", c.accountId, a.id, c.workId, c.id, it.id) }
        }
        l.unliked = false
        l.updatedAt = st.now()
        likeEx(l)
    }
    s.api("pepperComment/unLikePepperCommentByPepperCommentId") { r ->
        val a = st.me(r)
        val c = st.comments[r.long("pepperCommentId")] ?: deny(404, "no comment")
        val l = c.likes[a.id]?.takeIf { !it.unliked } ?: fail(2000, "未点赞")
        l.unliked = true
        l.updatedAt = st.now()
        likeEx(l)
    }

    // ---- CommunityApi ----
    fun followEx(f: Follow) = PepperFollowEx(PepperFollow(f.followerId, f.followedId, f.createdAt, f.updatedAt, f.unfollowed))
    s.api("pepperCommunity/followAccount") { r ->
        val a = st.me(r)
        val to = st.account(r.long("followedId"))
        if (to === a) fail(2000, "不能关注自己")
        val f = st.follows.firstOrNull { it.followerId == a.id && it.followedId == to.id }
            ?: Follow(a.id, to.id, st.now()).also { st.follows += it }
        if (f.unfollowed) f.createdAt = st.now()
        f.unfollowed = false
        f.updatedAt = st.now()
        followEx(f)
    }
    s.api("pepperCommunity/unfollowAccount") { r ->
        val a = st.me(r)
        val f = st.follows.firstOrNull { it.followerId == a.id && it.followedId == r.long("followedId") && !it.unfollowed }
            ?: fail(2000, "未关注")
        f.unfollowed = true
        f.updatedAt = st.now()
        followEx(f)
    }
    fun inRange(f: Follow, r: Req) = f.createdAt >= (r.opt("start")?.toLongOrNull() ?: 0) &&
        f.createdAt <= (r.opt("end")?.toLongOrNull() ?: Long.MAX_VALUE)
    s.api("pepperCommunity/getFollowed") { r ->
        val me = st.auth(r)
        PepperFollowedEx(st.followed(st.account(r.long("accountId")).id).filter { inRange(it, r) }.sortedByDescending { it.createdAt }
            .mapNotNull { f -> st.accounts[f.followedId]?.let { PepperFollowed(it.id, it.name, it.avatar, f.createdAt, st.isFollowing(me.id, it.id)) } })
    }
    s.api("pepperCommunity/getFollower") { r ->
        val me = st.auth(r)
        PepperFollowerEx(st.followers(st.account(r.long("accountId")).id).filter { inRange(it, r) }.sortedByDescending { it.createdAt }
            .mapNotNull { f -> st.accounts[f.followerId]?.let { PepperFollower(it.id, it.name, st.isFollowing(me.id, it.id), it.avatar, f.createdAt) } })
    }
    s.env("app/user/community/isFollowed") { r -> mapOf("isFollowed" to st.isFollowing(st.auth(r).id, r.long("userId"))) }
    s.api("pepperCommunity/sendMessage") { r ->
        val a = st.me(r)
        val w = st.works[r.long("pepperWorkId")]
        val c = st.comments[r.long("pepperCommentId")]
        when (r.int("mode")) {
            0 -> c?.let { st.message("commentLike", it.accountId, a.id, it.workId, it.id) }
            1 -> w?.let { st.message("workCollect", it.accountId, a.id, it.id) }
            2 -> w?.let { st.message("workComment", it.accountId, a.id, it.id, c?.id ?: 0) }
            3 -> c?.let { st.message("commentComment", it.accountId, a.id, it.workId, it.id) }
            else -> st.messages += Message("system", a.id, 0, w?.id ?: 0, c?.id ?: 0, null, st.now())
        }
        null
    }
    s.api("pepperCommunity/getMessage") { r ->
        val a = st.me(r)
        fun list(kind: String, type: MessageType) = st.messages.filter { it.ownerId == a.id && it.kind == kind }.sortedByDescending { it.createdAt }.map { m ->
            val actor = st.accounts[m.actorId]
            PepperMessage(m.actorId, m.workId, actor?.name ?: "", st.works[m.workId]?.name ?: "", m.commentId,
                st.comments[m.commentId]?.content ?: "", m.likeId, m.read, m.createdAt, m.updatedAt, actor?.avatar ?: "",
                st.pendantUrl(actor?.pendantId ?: 0), type)
        }
        PepperMessageEx(list("workComment", MessageType.COMMENT_WORK), list("commentComment", MessageType.COMMENT_COMMENT),
            list("commentLike", MessageType.LIKE_COMMENT), list("workCollect", MessageType.FAVORITE))
    }
    fun read(path: String, match: (Message, Req) -> Boolean) = s.api("pepperCommunity/$path") { r ->
        val a = st.me(r)
        st.messages.filter { it.ownerId == a.id && match(it, r) }.forEach { it.read = true; it.updatedAt = st.now() }
        null
    }
    read("readWorkComment") { m, r -> m.kind == "workComment" && m.commentId == r.long("pepperCommentId") }
    read("readCommentComment") { m, r -> m.kind == "commentComment" && m.commentId == r.long("pepperCommentId") }
    read("readCommentLike") { m, r -> m.kind == "commentLike" && m.likeId == r.long("pepperCommentLikeId") }
    read("readWorkCollect") { m, r -> m.kind == "workCollect" && m.workId == r.long("pepperWorkId") && m.actorId == r.long("collectorId") }
    s.api("pepperCommunity/reportComment") { r ->
        val a = st.me(r)
        (st.comments[r.long("pepperCommentId")] ?: deny(404, "no comment")).reporters += a.id
        null
    }

    // ---- LogApi, StatisticApi ----
    fun log(r: Req): JsonObject {
        val j = runCatching {
            JsonParser.parseString(String(Base64.getMimeDecoder().decode(r.str("statisticalData")), Charsets.UTF_8)).asJsonObject
        }.getOrNull() ?: deny(400, "statisticalData is not Base64 JSON")
        st.logs += j
        val action = (j["action"] ?: j["p_rec"]?.asJsonObject?.get("act"))?.asString?.toIntOrNull()
        val user = (j["userId"] ?: j["uid"])?.asLong?.let { st.accounts[it] }
        val work = (j["workId"] ?: j["iid"])?.asLong?.let { st.works[it] }
        if (action == SHARE && work != null) {
            work.shares++
            st.task(user, 7)
        }
        if (action == LAUNCH_APP) j.addProperty("uuid", j["uuid"]?.takeIf { !it.isJsonNull }?.asString ?: UUID.randomUUID().toString())
        return j
    }
    s.api("log/PublishStatisticalData") { r -> log(r); null }
    s.api("app/statistics/track") { r ->
        val j = log(r)
        val uuid = j["uuid"]?.asString?.also { st.uuids += it }
        val user = (j["userId"] ?: j["uid"])?.asLong?.let { st.accounts[it] }
        if (r.isForm) {
            if (user != null) StatisticResult(0, mapOf("uuid" to (uuid ?: "")), st.levelDetail(user))
            else mapOf("code" to 0, "result" to mapOf("uuid" to (uuid ?: "")))
        } else BaseResponseExt<Any, Any>(0, "ok", uuid ?: st.logs.size)
    }
}
