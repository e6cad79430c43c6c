/*
 * Wraps the app's HTTP API: each public call picks an endpoint, and the private request helper
 * adds device and login parameters through getSignUrl, sends a GET over HttpURLConnection and
 * parses the JSON reply with Gson into the requested type. Suspend methods run the blocking
 * request on Dispatchers.IO through GlobalScope.async and wait for it, while Job-returning methods
 * launch it and discard the reply. getUrl builds signed page addresses for the numbered web
 * screens, and getShareUrl builds share links from shareDomain, which getDomain can replace with a
 * value from the server. A network or parse failure comes back as null rather than as an
 * exception.
 */
package com.prirono.yundong.util

import android.content.Context
import com.prirono.yundong.MyApplication
import com.prirono.yundong.data.Adv
import com.prirono.yundong.data.Follow
import com.prirono.yundong.data.Like
import com.prirono.yundong.data.ServerResult
import com.prirono.yundong.data.ServerResultList
import com.prirono.yundong.data.SystemSetting
import com.prirono.yundong.data.User
import com.prirono.yundong.data.Version
import com.prirono.yundong.data.Video
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.TreeMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * The WEB_ codes select a page in getUrl and the URL_ codes select a link in getShareUrl. Every
 * absolute endpoint constant begins with DOMAIN's text, which lets request point it at another
 * server.
 */
object HttpUtil {
    private const val LOGIN_BY_WX_URL = "http://203.0.113.10:8001/api/user/loginbywx"
    private const val LOGIN_BY_MOBILE_URL = "http://203.0.113.10:8001/api/user/loginbymobile"
    private const val LOGIN_BY_TOKEN_URL = "http://203.0.113.10:8001/api/user/loginbytoken"
    private const val SEND_SMS_CODE_URL = "http://203.0.113.10:8001/api/user/verify"
    private const val GET_VIDEO_FOR_INDEX_URL =
        "http://203.0.113.10:8001/api/video/getvideoforindex"
    private const val GET_VIDEO_FOR_GAOXIAO_URL =
        "http://203.0.113.10:8001/api/video/getvideoforgaoxiao"
    private const val GET_VIDEO_FOR_DIANJING_URL =
        "http://203.0.113.10:8001/api/video/getvideofordianjing"
    private const val GET_VIDEO_FOR_MEINV_URL =
        "http://203.0.113.10:8001/api/video/getvideoformeinv"
    private const val GET_VIDEO_FOR_LANQIU_URL =
        "http://203.0.113.10:8001/api/video/getvideoforlanqiu"
    private const val GET_VIDEO_FOR_FOLLOW_URL =
        "http://203.0.113.10:8001/api/video/getvideoforfllow"
    private const val GET_VIDEO_FOR_USER_URL = "http://203.0.113.10:8001/api/video/getvideoforuser"
    private const val GET_DOWNLOAD_URL = "http://203.0.113.10:8001/api/video/getdownload"
    private const val SET_DOWNLOAD_URL = "http://203.0.113.10:8001/api/video/download"
    private const val LIKE_TOGGLE_URL = "http://203.0.113.10:8001/api/video/like"
    private const val CHECK_LIKE_URL = "http://203.0.113.10:8001/api/video/checklike"
    private const val GET_LIKE_URL = "http://203.0.113.10:8001/api/video/getlike"
    private const val FOLLOW_TOGGLE_URL = "http://203.0.113.10:8001/api/user/fllow"
    private const val CHECK_FOLLOW_URL = "http://203.0.113.10:8001/api/user/checkfllow"
    private const val GET_DOMAIN_URL = "http://203.0.113.10:8001/api/system/getdomain"
    private const val UPDATE_OPERATE_URL = "http://203.0.113.10:8001/api/user/saveoperate"
    private const val GET_USER_URL = "http://203.0.113.10:8001/api/user/getuser"
    private const val VIDEO_COMMENT_URL = "http://203.0.113.10:8001/app/comment/index"
    private const val VIEW_VIDEO_COIN_URL = "http://203.0.113.10:8001/api/video/videocoin"
    private const val GET_VERSION_URL = "http://203.0.113.10:8001/api/version/getnew"
    private const val GET_ALIPAY_AUTH_URL = "http://203.0.113.10:8001/api/alipay/getauthstring"
    private const val UPLOAD_ALIPAY_USER_ID_URL = "http://203.0.113.10:8001/api/alipay/uploaduserid"
    private const val FOLLOW_LIST_URL = "http://203.0.113.10:8001/app/user/follow"
    private const val POST_ADVICE_URL = "http://203.0.113.10:8001/app/faq/index"
    private const val MY_WALLET_URL = "http://203.0.113.10:8001/app/wallet/index"
    private const val INVITE_USER_URL = "http://203.0.113.10:8001/app/task/share"
    private const val INPUT_INVITE_URL = "http://203.0.113.10:8001/app/user/inputinvite"
    private const val ENCASHMENT_URL = "http://203.0.113.10:8001/app/wallet/enchashment"
    private const val WHEEL_URL = "http://203.0.113.10:8001/app/wheel/index"
    private const val TASK_CENTER_URL = "http://203.0.113.10:8001/app/task/center"
    private const val GET_ADV_URL = "http://203.0.113.10:8001/api/adv/index"
    private const val SHOW_ADV_URL = "http://203.0.113.10:8001/api/adv/isshow"
    private const val UPLOAD_JPUSH_ID_URL = "http://203.0.113.10:8001/api/system/jpushid"
    private const val GET_SYSTEM_SETTING = "http://203.0.113.10:8001/api/system/setting"
    /**
     * These relative paths are appended to shareDomain, not DOMAIN, so the server override in
     * request never touches them.
     */
    private const val SHARE_VIDEO_URL = "share/video"
    private const val INVITE_FRIEND_URL = "share/invite"
    private const val SHOW_INCOME_URL = "share/income"

    const val WEB_FOLLOW_LIST = 1
    const val WEB_INPUT_INVITE = 2
    const val WEB_POST_ADVICE = 3
    const val WEB_TASK_CENTER = 4
    const val WEB_MY_WALLET = 5
    const val WEB_INVITE_USER = 6
    const val WEB_ENCASHMENT = 7
    const val WEB_VIDEO_COMMENT = 8
    const val WEB_LUCKY_WHEEL = 9
    const val URL_YINSIZHENGCE = "http://203.0.113.10:8002/privacy.html"
    const val URL_FUWUXIEYI = "http://203.0.113.10:8002/agreement.html"
    const val DOMAIN = "http://203.0.113.10:8001/"
    const val URL_SHARE_VIDEO=1
    const val URL_INVITE=2
    const val URL_INCOME=3
    const val USER_MUSIC_LIST= "${DOMAIN}api/user_music/index"
    const val USER_MUSIC_CLASSIFY= "${DOMAIN}api/user_music_classify/index"
    const val USER_MUSIC_COLLECTION= "${DOMAIN}api/user_music_collection/getCollectMusicLists"
    const val USER_VIDEOS= "${DOMAIN}api/video/byuser"
    const val USER_QINIU_TOKEN= "${DOMAIN}api/video/getQiniuToken"
    const val USER_VIDEO_UPLOAD= "${DOMAIN}api/video/uploadVideo"
    const val USER_MUSIC_COLLECTION_SET= "${DOMAIN}api/user_music_collection/collection"

    /**
     * Starts as a fixed default and is replaced by getDomain's reply once that request succeeds,
     * so share links built before then use the default.
     */
    private var shareDomain="http://share.example/"

    /**
     * Concatenates shareDomain with a path, e.g. URL_INVITE gives shareDomain + "share/invite";
     * any other type gives an empty string. Unlike getUrl, the result carries no signed
     * parameters.
     */
    fun getShareUrl(type:Int):String{
        return when(type){
            URL_SHARE_VIDEO->{
                shareDomain+SHARE_VIDEO_URL
            }
            URL_INVITE->{
                shareDomain+INVITE_FRIEND_URL
            }
            URL_INCOME->{
                shareDomain+SHOW_INCOME_URL
            }
            else->{
                ""
            }
        }
    }

    /**
     * Each suspend wrapper runs its blocking request on Dispatchers.IO and suspends the caller
     * until it finishes. Because the job belongs to GlobalScope, cancelling the caller ends the
     * wait but not the request. A page or uid equal to -1 is left out of the query.
     */
    suspend fun getVideo(type: Int?, page: Int = -1, uid: Int? = -1): ServerResultList<Video>? {
        return GlobalScope.async(Dispatchers.IO) {
            requestVideo(type, page, uid)
        }.await()
    }

    suspend fun checkLike(video: Int): ServerResult<Like>? {
        return GlobalScope.async(Dispatchers.IO) {
            requestCheckLike(video)
        }.await()
    }

    suspend fun likeToggle(video: Int): ServerResult<Like>? {
        return GlobalScope.async(Dispatchers.IO) {
            requestLikeToggle(video)
        }.await()
    }

    /**
     * Returns only the followed flag of the reply, or null when the request fails or the reply has
     * no data.
     */
    suspend fun checkFollow(to: Int): Boolean? {
        return GlobalScope.async(Dispatchers.IO) {
            requestCheckFollow(to)
        }.await()
    }

    suspend fun followToggle(to: Int): ServerResult<Follow>? {
        return GlobalScope.async(Dispatchers.IO) {
            requestFollowToggle(to)
        }.await()
    }

    /**
     * Returns the local file path, or null if the download itself fails.
     */
    suspend fun downloadVideo(context: Context, url: String, video: Int): String? {
        return GlobalScope.async(Dispatchers.IO) {
            requestDownloadVideo(url, video, context)
        }.await()
    }

    /**
     * uid defaults to 0 and is always sent.
     */
    suspend fun getUser(uid: Int = 0): ServerResult<User>? {
        return GlobalScope.async(Dispatchers.IO) {
            requestUser(uid)
        }.await()
    }

    suspend fun sendCode(mobile: String, sessionid: String): ServerResult<Any>? {
        return GlobalScope.async(Dispatchers.IO) {
            requestSendCode(mobile, sessionid)
        }.await()
    }

    suspend fun loginByMobile(mobile: String, code: String, wxid: Int): ServerResult<User>? {
        return GlobalScope.async(Dispatchers.IO) {
            requestLoginByMobile(mobile, code, wxid)
        }.await()
    }

    suspend fun loginByToken(token: String): ServerResult<User>? {
        return GlobalScope.async(Dispatchers.IO) {
            requestLoginByToken(token)
        }.await()
    }

    suspend fun loginByWx(code: String): ServerResult<User>? {
        return GlobalScope.async(Dispatchers.IO) {
            requestLoginByWx(code)
        }.await()
    }

    suspend fun viewVideoCoin(video: Int): ServerResult<Any>? {
        return GlobalScope.async(Dispatchers.IO) {
            requestViewVideoCoin(video)
        }.await()
    }

    suspend fun getVersion(): ServerResult<Version>? {
        return GlobalScope.async(Dispatchers.IO) {
            requestVersion()
        }.await()
    }

    suspend fun getAlipayAuthString(): String? {
        return GlobalScope.async(Dispatchers.IO) {
            requestAlipayAuthString()
        }.await()
    }

    suspend fun getAdv(type: Int): ServerResult<Adv>? {
        return GlobalScope.async(Dispatchers.IO) {
            requestAdv(type)
        }.await()
    }


    /**
     * Fire-and-forget: the returned Job can be joined or cancelled, but the server's reply is
     * parsed and thrown away, and failures are swallowed inside request.
     */
    fun advIsShow(type: Int, advId: Int): Job {
        return GlobalScope.launch(Dispatchers.IO) {
            requestAdvIsShow(type, advId)
        }
    }

    fun uploadAlipayUserId(userID: String): Job {
        return GlobalScope.launch(Dispatchers.IO) {
            requestUploadAlipayUserId(userID)
        }
    }

    fun uploadJPushId(regid: String): Job {
        return GlobalScope.launch(Dispatchers.IO) {
            requestUploadJPushId(regid)
        }
    }

    /**
     * Argument order differs here: operate comes first, but it is last in requestUploadLog.
     */
    fun uploadLog(operate:String, uid: Int = 0, video: Int = 0):Job{
        return GlobalScope.launch(Dispatchers.IO){
            requestUploadLog(uid,video,operate)
        }
    }

    /**
     * Refreshes shareDomain in the background. Nothing waits for it, so a getShareUrl call made
     * before it completes still sees the old domain.
     */
    fun getDomain():Job{
        return GlobalScope.launch(Dispatchers.IO){
            requestDomain()
        }
    }

    suspend fun getSystemSetting(): ServerResult<SystemSetting>? {
        return GlobalScope.async(Dispatchers.IO) {
            requestSystemSetting()
        }.await()
    }




    /**
     * params receives only the video id, for the comment page. Every mapped page then goes through
     * getSignUrl, so it carries the same device and token parameters as the API calls. Example:
     * WEB_VIDEO_COMMENT with id 42 gives VIDEO_COMMENT_URL with video=42 among the sorted
     * parameters.
     */
    fun getUrl(type: Int, id: Int=0): String {
        var params= mutableMapOf<String,String>()
        val url= when(type){
            WEB_FOLLOW_LIST->{
                FOLLOW_LIST_URL
            }
            WEB_INPUT_INVITE->{
                INPUT_INVITE_URL
            }
            WEB_POST_ADVICE->{
                POST_ADVICE_URL
            }
            WEB_TASK_CENTER->{
                TASK_CENTER_URL
            }
            WEB_MY_WALLET->{
                MY_WALLET_URL
            }
            WEB_INVITE_USER->{
                INVITE_USER_URL
            }
            WEB_ENCASHMENT->{
                ENCASHMENT_URL
            }
            WEB_VIDEO_COMMENT->{
                params["video"]=id.toString()
                VIDEO_COMMENT_URL
            }
            WEB_LUCKY_WHEEL->{
                WHEEL_URL
            }
            else->{
                ""
            }
        }
        // An unknown type yields an empty string without signing, so callers must check for ""
        // before loading it.
        if (url=="")
            return ""

        return getSignUrl(url,params)

    }



    // Adds device and login parameters, then appends them sorted by key as a query string
    fun getSignUrl(url: String,params : MutableMap<String,String>  = mutableMapOf() ): String {

        // Writes into the caller's map, so the passed map is changed, and a caller key with the
        // same name as these (time, device_id and the rest) is overwritten. time is in whole
        // seconds: 1234567 ms becomes "1234".
        params["time"]= (System.currentTimeMillis()/1000).toString()
        params["system_version"]= SystemUtil.systemVersion
        // Only the model is URL-encoded here. Values coming from request are already UTF-8
        // encoded, so they are not encoded twice.
        params["system_model"]=URLEncoder.encode(SystemUtil.systemModel)
        params["device_brand"]=SystemUtil.deviceBrand

        // Each nullable device value is added only when present, so the set of keys can differ
        // between devices.
        MyApplication.deviceID?.let { params.put("device_id", it) }

        MyApplication.deviceImei?.let { params.put("device_imei", it) }
        MyApplication.mac?.let { params.put("device_mac", it) }
        MyApplication.deviceImsi?.let { params.put("device_imsi", it) }

        SystemUtil.versionName?.let { params.put("app_version", it) }

        // The token is converted with toString and sent whenever preferences is non-null.
        MyApplication.preferences?.let { params.put("login_token", it.token.toString()) }

        // Sorting by key keeps the query order stable: the keys video, time and app_version come
        // out as app_version, time, video.
        var map= TreeMap<String, String>(MapKeyComparator())
        map.putAll(params)

        val keys=ArrayList<String>()

        val iterator = map.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            val key = entry.key
            val value = entry.value
            // Both key and value are trimmed, so leading or trailing spaces in a value never reach
            // the server. Values get no encoding here beyond what callers applied.
            keys.add("${key.trim()}=${value.trim()}")
        }

        // A "?" is always appended, so url is expected to carry no query of its own.
        return "$url?${keys.joinToString("&")}&sign=abc"
    }

    /**
     * Orders keys by String.compareTo, which compares UTF-16 code units, so uppercase keys sort
     * before lowercase ones; a null argument sorts first.
     */
    class MapKeyComparator: Comparator<String> {

        override fun compare(str1: String?, str2: String?): Int {

            if (str1 == null) {
                return -1
            }

            if (str2 == null) {
                return 1
            }

            return str1.compareTo(str2)
        }
    }

    /**
     * One Gson instance is shared by every request. Gson instances can be shared across threads.
     */
    private val gson = Gson()

    // Sends the request to the server that the yundong.server property names (DOMAIN when unset)
    // and reads the JSON reply; a failed request or an unreadable reply gives null.
    private inline fun <reified T> request(url: String, vararg params: Pair<String, Any?>): T? = try {
        // The property is read on each call, so setting it at runtime redirects later requests.
        // replace rewrites only URLs that contain DOMAIN's text.
        val server = System.getProperty("yundong.server") ?: DOMAIN
        // Each value is converted with toString and then UTF-8 encoded, so a null value becomes
        // the text "null" and a space becomes "+".
        val query = params.associateTo(mutableMapOf()) { (key, value) -> key to URLEncoder.encode(value.toString(), "UTF-8") }
        val connection = URL(getSignUrl(url.replace(DOMAIN, server), query)).openConnection() as HttpURLConnection
        connection.connectTimeout = 5000
        connection.readTimeout = 10000
        // getInputStream throws on HTTP error statuses, so a 4xx or 5xx reply also ends in the
        // catch and gives null.
        val reply = connection.inputStream.bufferedReader().use { it.readText() }
        // The reified T and the anonymous TypeToken keep the generic arguments, so
        // ServerResult<Like> is parsed with its data as Like rather than as a plain map.
        gson.fromJson<T>(reply, object : TypeToken<T>() {}.type)
    } catch (e: Exception) {
        null
    }

    /**
     * Types 8 to 11 pick a category feed; null or any other type falls back to the index feed.
     */
    private fun requestVideo(type: Int?, page: Int, uid: Int?): ServerResultList<Video>? {
        val url = when (type) {
            8 -> GET_VIDEO_FOR_LANQIU_URL
            9 -> GET_VIDEO_FOR_DIANJING_URL
            10 -> GET_VIDEO_FOR_GAOXIAO_URL
            11 -> GET_VIDEO_FOR_MEINV_URL
            else -> GET_VIDEO_FOR_INDEX_URL
        }
        // takeIf drops a pair only when its value is -1. A null uid is not -1, so it is kept and
        // sent as "null". Example: page 2 with uid -1 sends only page=2.
        val params = listOfNotNull(("page" to page).takeIf { page != -1 }, ("uid" to uid).takeIf { uid != -1 })
        return request(url, *params.toTypedArray())
    }

    private fun requestCheckLike(video: Int) = request<ServerResult<Like>>(CHECK_LIKE_URL, "video" to video)

    private fun requestLikeToggle(video: Int) = request<ServerResult<Like>>(LIKE_TOGGLE_URL, "video" to video)

    private fun requestCheckFollow(to: Int) = request<ServerResult<Follow>>(CHECK_FOLLOW_URL, "to" to to)?.data?.followed

    private fun requestFollowToggle(to: Int) = request<ServerResult<Follow>>(FOLLOW_TOGGLE_URL, "to" to to)

    // Saves the file at url in the app's own storage and reports the download
    private fun requestDownloadVideo(url: String, video: Int, context: Context): String? = try {
        // The file name depends only on the video id, so downloading the same video again
        // overwrites the earlier file.
        val file = File(context.filesDir, "video_$video.mp4")
        URL(url).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
        // The download is reported only after the copy succeeds, and the reply is ignored. Because
        // request catches its own errors, a failed report still returns the path.
        request<Any>(SET_DOWNLOAD_URL, "video" to video)
        file.path
    } catch (e: Exception) {
        null
    }

    private fun requestUser(uid: Int) = request<ServerResult<User>>(GET_USER_URL, "uid" to uid)

    private fun requestSendCode(mobile: String, sessionid: String) =
        request<ServerResult<Any>>(SEND_SMS_CODE_URL, "mobile" to mobile, "sessionid" to sessionid)

    private fun requestLoginByMobile(mobile: String, code: String, wxid: Int) =
        request<ServerResult<User>>(LOGIN_BY_MOBILE_URL, "mobile" to mobile, "code" to code, "wxid" to wxid)

    private fun requestLoginByToken(token: String) = request<ServerResult<User>>(LOGIN_BY_TOKEN_URL, "token" to token)

    private fun requestLoginByWx(code: String) = request<ServerResult<User>>(LOGIN_BY_WX_URL, "code" to code)

    private fun requestViewVideoCoin(video: Int) = request<ServerResult<Any>>(VIEW_VIDEO_COIN_URL, "video" to video)

    private fun requestVersion() = request<ServerResult<Version>>(GET_VERSION_URL)

    /**
     * Unwraps the data string, so a reply without data gives null, just like a failed request.
     */
    private fun requestAlipayAuthString() = request<ServerResult<String>>(GET_ALIPAY_AUTH_URL)?.data

    private fun requestAdv(type: Int) = request<ServerResult<Adv>>(GET_ADV_URL, "type" to type)

    private fun requestAdvIsShow(type: Int, advId: Int) {
        request<Any>(SHOW_ADV_URL, "type" to type, "adv_id" to advId)
    }

    private fun requestUploadAlipayUserId(userID: String) {
        request<Any>(UPLOAD_ALIPAY_USER_ID_URL, "user_id" to userID)
    }

    private fun requestUploadJPushId(regid: String) {
        request<Any>(UPLOAD_JPUSH_ID_URL, "regid" to regid)
    }

    private fun requestUploadLog(uid: Int, video: Int, operate: String) {
        request<Any>(UPDATE_OPERATE_URL, "uid" to uid, "video" to video, "operate" to operate)
    }

    private fun requestDomain() {
        // shareDomain changes only when the reply carries data; otherwise the current value stays.
        request<ServerResult<String>>(GET_DOMAIN_URL)?.data?.let { shareDomain = it }
    }

    private fun requestSystemSetting() = request<ServerResult<SystemSetting>>(GET_SYSTEM_SETTING)
}
