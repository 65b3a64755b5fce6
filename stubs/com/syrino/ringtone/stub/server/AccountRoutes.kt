// Stand-in for the app's API server: accounts, sign-in, third-party auth, user level, points, pendants and STS tokens.
package com.syrino.ringtone.stub.server

import com.google.gson.Gson
import com.syrino.ringtone.model.account.HotAccount
import com.syrino.ringtone.model.account.HotAccountEx
import com.syrino.ringtone.model.account.LogOutResult
import com.syrino.ringtone.model.account.PepperMusicPreference
import com.syrino.ringtone.model.account.PepperMusicPreferenceEx
import com.syrino.ringtone.model.account.PepperPortrait
import com.syrino.ringtone.model.account.PepperPortraitEx
import com.syrino.ringtone.model.account.SearchAccount
import com.syrino.ringtone.model.account.SearchAccountEx
import com.syrino.ringtone.model.auth.AccountToken
import com.syrino.ringtone.model.auth.Auth
import com.syrino.ringtone.model.auth.AuthInfo
import com.syrino.ringtone.model.auth.StsToken
import com.syrino.ringtone.model.base.BaseResponse
import com.syrino.ringtone.model.base.user.MusicTrace
import com.syrino.ringtone.model.base.user.PointTask
import com.syrino.ringtone.model.base.user.UserLevel
import com.syrino.ringtone.model.base.user.UserPendant
import com.syrino.ringtone.model.base.user.UserPrivilege
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlin.random.Random

private const val SMS_INTERVAL = 60L
private const val SMS_VALID = 600L

internal fun accountRoutes(s: StubServer) {
    val st = s.store
    fun csv(v: String?) = v.orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
    fun needDetails(a: Account) = !a.detailsSaved
    fun emptyAuth(key: String) = Auth(key, "", "", "", "", "", "", "")
    fun owner(key: String, auth: Auth) = st.accounts.values.firstOrNull { a ->
        a.auths[key]?.let { it.openId == auth.openId && it.openId.isNotEmpty() } == true
    }
    fun checkSms(phone: String, code: String) {
        val (sent, at) = st.sms[phone] ?: fail(2000, "请先获取验证码")
        if (st.now() - at > SMS_VALID) fail(2000, "验证码已过期")
        if (sent != code) fail(2000, "验证码错误")
        st.sms.remove(phone)
    }

    // ---- AccountApi ----
    s.api("account/getMusicPreferenceTags") { st.catalogue.getAsJsonObject("preferenceTags").entrySet().associate { it.key to it.value.asString } }
    s.api("account/getPortraitTags") { st.catalogue.getAsJsonArray("portraitTags").map { mapOf("tag" to it.asString) } }
    s.api("account/findPepperProfileByAccountId") { r -> st.auth(r); st.profileEx(st.account(r.long("accountId"))) }
    s.api("account/saveNameByAccountId") { r ->
        val a = st.me(r)
        a.name = r.str("name").trim().ifEmpty { fail(2000, "昵称不能为空") }
        a.updatedAt = st.now()
        st.profileEx(a)
    }
    s.api("account/saveAccountAndProfileDetails") { r ->
        val a = st.me(r)
        a.name = r.str("name").trim().ifEmpty { a.name }
        a.gender = r.str("gender")
        a.birthday = r.str("birthday")
        a.signature = r.str("signature")
        a.detailsSaved = true
        a.updatedAt = st.now()
        st.profileEx(a)
    }
    s.api("account/savePepperSignatureByAccountId") { r ->
        val a = st.me(r)
        a.signature = r.str("signature")
        a.updatedAt = st.now()
        st.profileEx(a)
    }
    s.api("account/savePepperMusicPreferences") { r ->
        val a = st.me(r)
        a.preferences = csv(r.str("preferences"))
        PepperMusicPreferenceEx(PepperMusicPreference(a.id + 600000, a.id, a.preferences))
    }
    s.api("account/savePepperPortrait") { r ->
        val a = st.me(r)
        a.portrait = csv(r.str("portrait"))
        PepperPortraitEx(PepperPortrait(a.id + 700000, a.id, a.portrait))
    }
    s.api("account/getHotAccount") {
        HotAccountEx(st.accounts.values.sortedByDescending { st.heat(it) }.take(10)
            .map { HotAccount(it.id, it.avatar, st.heat(it), it.name) })
    }
    s.api("account/findPepperProfileByNameLike") { r ->
        val q = r.str("name").trim()
        val me = r.opt("accountId")?.toLongOrNull() ?: -1
        SearchAccountEx(st.accounts.values.filter { q.isNotEmpty() && it.name.contains(q, true) }
            .sortedByDescending { st.heat(it) }.drop(r.int("offset")).take(r.int("limit").coerceAtLeast(1))
            .map { SearchAccount(it.id, it.portrait.firstOrNull() ?: "", it.name, st.isFollowing(me, it.id), it.avatar, it.signature, st.heat(it)) })
    }
    s.api("account/getAvatarStsTokenByAccountId") { r -> stsToken(st, st.me(r), "avatar", r.str("suffix")) }
    s.api("account/delAccount") { r ->
        val a = st.me(r)
        st.accounts.remove(a.id)
        st.tokens.values.removeAll { it == a.id }
        st.works.values.filter { it.accountId == a.id }.forEach { it.deleted = true }
        st.follows.filter { it.followerId == a.id || it.followedId == a.id }.forEach { it.unfollowed = true }
        LogOutResult(0)
    }
    // OSS callback of an avatar upload
    s.api("account/saveAvatarByAccountId") { r ->
        val a = st.account(r.long("accountId"))
        a.avatar = "${st.host}/${Store.BUCKET}/${r.str("object")}"
        a.updatedAt = st.now()
        mapOf("code" to 0, "avatar" to a.avatar)
    }

    // ---- AuthApi ----
    s.env("app/user/send/sms") { r ->
        val phone = r.str("phone").filterNot { it.isWhitespace() }.ifEmpty { fail(2000, "手机号不能为空") }
        st.sms[phone]?.let { if (st.now() - it.second < SMS_INTERVAL) fail(1010, "验证码发送过于频繁，请稍后再试") }
        val code = "%06d".format(Random.nextInt(1000000))
        st.sms[phone] = code to st.now()
        st.onSms?.invoke(phone, code)
        null
    }
    s.env("app/user/login/phone") { r ->
        val phone = r.str("phone").filterNot { it.isWhitespace() }
        checkSms(phone, r.str("smsCode"))
        val auth = r.json?.get("auth")?.takeIf { it.isJsonObject }?.let { Gson().fromJson(it, Auth::class.java) }
        var a = st.accounts.values.firstOrNull { it.phone == phone }
        val first = a == null
        if (auth != null) {
            owner(auth.key, auth)?.let { if (it !== a) fail(1106, "该第三方账号已绑定其他手机号") }
            if (a != null && a.auths[auth.key]?.openId?.let { it != auth.openId } == true) fail(1106, "该手机号已绑定其他账号")
        }
        if (a == null) a = st.newAccount(phone, auth?.name?.ifEmpty { null } ?: ("用户" + phone.takeLast(4)))
        if (auth != null) a.auths[auth.key] = auth
        AccountToken(a.id, st.newToken(a), first, needDetails(a))
    }
    s.api("auth/signInWithWeChat") { r ->
        val id = r.opt("unionId")?.takeIf { r.opt("hasUnionId") == "true" } ?: r.str("code")
        val auth = weChat(st, id)
        val a = owner("wechat", auth) ?: st.newAccount("", auth.name).also { it.auths["wechat"] = auth }
        mapOf("userId" to a.id, "token" to st.newToken(a))
    }
    s.env("app/user/phone.change") { r ->
        val a = st.me(r, "userId")
        val phone = r.str("phone").filterNot { it.isWhitespace() }
        checkSms(phone, r.str("smsCode"))
        if (st.accounts.values.any { it.phone == phone && it !== a }) fail(1106, "该手机号已绑定其他账号")
        a.phone = phone
        a.updatedAt = st.now()
        null
    }
    s.env("app/user/auth/stat") { r ->
        val a = st.me(r, "userId")
        listOf(Auth("phone", "", a.phone, a.phone.replace(Regex("(\\d{3})\\d{4}(\\d+)"), "$1****$2"), "", "", "", "")) +
            listOf("qq", "wechat").map { a.auths[it] ?: emptyAuth(it) }
    }
    fun thirdParty(r: Req, auth: Auth): AuthInfo {
        val token = r.header("X-Pepper-Authorization")
        val me = token?.let { st.tokens[it] }?.let { st.accounts[it] }
        val bound = owner(auth.key, auth)
        return when {
            me != null && bound != null && bound !== me -> throw ConflictException(AuthInfo(bound.id, "", null, auth, bound.phone))
            me != null -> { me.auths[auth.key] = auth; AuthInfo(me.id, token!!, needDetails(me), auth, "") }
            bound != null -> AuthInfo(bound.id, st.newToken(bound), needDetails(bound), auth, "")
            else -> AuthInfo(0, "", null, auth, "")
        }
    }
    fun thirdPartyRoute(path: String, auth: (Req) -> Auth) = s.api(path) { r ->
        try {
            BaseResponse(0, "ok", thirdParty(r, auth(r)))
        } catch (c: ConflictException) {
            BaseResponse(1106, "该第三方账号已绑定其他账号", c.info)
        } catch (f: Fail) {
            BaseResponse<AuthInfo>(f.code, f.message)
        }
    }
    thirdPartyRoute("app/user/auth/wechat") { r -> weChat(st, r.str("code")) }
    thirdPartyRoute("app/user/auth/qq") { r ->
        val j = r.json?.getAsJsonObject("auth") ?: fail(2000, "缺少授权信息")
        Gson().fromJson(j, Auth::class.java).copy(key = "qq").also { if (it.openId.isNullOrEmpty()) fail(2000, "缺少 openId") }
    }
    s.env("app/user/auth/cancel") { r ->
        val a = st.me(r, "userId")
        a.auths.remove(r.str("key")) ?: fail(2000, "未绑定")
        null
    }

    // ---- UserApi ----
    s.env("app/upload/img/stsToken") { r -> stsToken(st, st.account(r.long("accountId")), "bg", r.str("suffix")) }
    // OSS callback of a background upload
    s.api("app/user/bg.update") { r ->
        val a = st.account(r.long("userId"))
        a.bgUrl = "${st.host}/${Store.BUCKET}/${r.str("key")}"
        a.updatedAt = st.now()
        mapOf("code" to 0, "bgUrl" to a.bgUrl)
    }
    s.env("app/user/level.rights") {
        st.cat("levels").map { l ->
            UserPrivilege(l["level"].asInt, 1, l["name"].asString, mutableListOf(
                UserPrivilege.PrivilegeDetail("download", "每日下载", 1, "每天可下载 ${l["downloads"].asInt} 首", l["downloads"].asInt),
                UserPrivilege.PrivilegeDetail("pendant", "专属挂件", 2, "解锁${l["name"].asString}挂件",
                    st.cat("pendants").count { (it["level"]?.asInt ?: 99) <= l["level"].asInt })))
        } + st.cat("producerLevels").map { l ->
            UserPrivilege(l["level"].asInt, 2, l["name"].asString, mutableListOf(
                UserPrivilege.PrivilegeDetail("recommend", "作品推荐", 3, "上传 ${l["uploads"].asInt} 首作品后获得推荐位", l["level"].asInt)))
        }
    }
    s.env("app/user/rights") { r -> st.rights(st.me(r, "userId")) }
    s.env("app/user/level.current") { r ->
        val a = st.me(r, "userId")
        UserLevel(st.level(a)["level"].asInt, st.level(a)["name"].asString, st.producerLevel(a)?.get("level")?.asInt ?: 0, a.points)
    }
    s.env("app/user/level.current.detail") { r -> st.levelDetail(st.me(r, "userId")) }
    s.env("app/user/mission.daily.signin") { r ->
        val a = st.me(r, "userId")
        if (!a.signIns.add(st.today())) fail(1010, "今天已经签到过了")
        st.task(a, 1)
        st.levelDetail(a)
    }
    s.env("app/user/mission.daily.log") { r ->
        val a = st.me(r, "userId")
        st.cat("tasks").map { t ->
            val n = a.tasks["${st.today()}/${t["actionId"].asInt}"] ?: 0
            PointTask(t["actionId"].asInt, t["actionName"].asString, t["limitTimes"].asString, t["points"].asString,
                n.toString(), t["remark"].asString, n >= t["limitTimes"].asInt)
        }
    }
    s.env("app/user/footmark") { r ->
        val a = st.me(r, "userId")
        val byStyle = a.plays.mapNotNull { st.works[it]?.style }.groupingBy { it }.eachCount()
        byStyle.entries.sortedByDescending { it.value }.map { (style, n) ->
            MusicTrace(style, st.tagMap("", style)["cn"]!!, n, "${n * 100 / a.plays.size}%", "首")
        }
    }
    s.env("app/user/pendants") { r ->
        val a = st.me(r, "userId")
        val type = r.int("pendantType")
        st.cat("pendants").filter { it["pendantType"].asInt == type }.map { p ->
            val id = p["pendantId"].asInt
            UserPendant(id, st.pendantUrl(id), p["pendantName"].asString, type, st.unlocked(a, p), a.pendantId == id, p["remark"].asString)
        }
    }
    // updatePendant and removePendant share this path: naming the pendant in use takes it off.
    s.env("app/user/pendant.update") { r ->
        val a = st.me(r, "userId")
        val id = r.int("pendantId")
        val p = st.cat("pendants").firstOrNull { it["pendantId"].asInt == id } ?: fail(2000, "没有这个挂件")
        if (!st.unlocked(a, p)) fail(1000, "挂件未解锁")
        a.pendantId = if (a.pendantId == id) 0 else id
        a.updatedAt = st.now()
        mapOf("pendantUrl" to st.pendantUrl(a.pendantId))
    }
}

private class ConflictException(val info: AuthInfo) : RuntimeException()

/** The WeChat user behind an auth code: the same code stands for the same user. */
private fun weChat(st: Store, code: String) =
    Auth("wechat", "wxu_$code", "wxo_$code", "微信用户" + code.takeLast(4), "", "${st.host}/media/image/wx-$code.png?w=200&h=200", "", "")

/** An STS token for one upload: its endPoint is this stand-in, and only its key (and cover key) may be put. */
internal fun stsToken(st: Store, a: Account, kind: String, suffix: String, coverSuffix: String? = null): StsToken {
    val name = UUID.randomUUID().toString().replace("-", "")
    val key = "$kind/${a.id}/$name.${suffix.trimStart('.')}"
    val coverKey = coverSuffix?.let { "cover/${a.id}/$name.${it.trimStart('.')}" } ?: ""
    val t = Sts("STS.${UUID.randomUUID()}", UUID.randomUUID().toString(), a.id, setOf(key, coverKey) - "", st.now() + 3600)
    st.sts[t.accessKeyId] = t
    return StsToken(st.host, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC)
        .format(Instant.ofEpochSecond(t.expires)), t.accessKeyId, UUID.randomUUID().toString(), t.securityToken, Store.BUCKET, key, coverKey)
}
