/*
 * Robolectric tests of HttpUtil's calls against the stub server, which is started before each
 * test. The suspending calls run inside runBlocking. The login helper both returns a user and
 * saves that user's token, and later like, follow and coin calls depend on that stored token.
 * Calls with no useful reply are checked through lines the stub server prints, matched with
 * printedLine.
 */
package com.prirono.yundong

import com.prirono.yundong.data.User
import com.prirono.yundong.util.HttpUtil
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HttpUtilTest {
    @Before
    fun startServer() = StubServer.start()

    /**
     * Saving the token makes later calls in the test act as this user.
     */
    private fun login(wxCode: String): User = runBlocking { HttpUtil.loginByWx(wxCode)!!.data!! }
        .also { MyApplication.preferences!!.setToken(it.token) }

    @Test
    fun videosPageOnAndFailWhenServerIsDown() = runBlocking {
        val first = HttpUtil.getVideo(9)!!.data
        val next = HttpUtil.getVideo(9)!!.data
        assertEquals(10, first.size)
        assertTrue(first.all { it.title.startsWith("电竞") })
        // Two calls without a page give different ids, so repeated calls move through the list.
        assertNotEquals(first.map { it.id }, next.map { it.id })
        assertEquals(5, HttpUtil.getVideo(11, page = 3)!!.data.size)
        assertEquals(setOf("篮球", "电竞", "搞笑", "美女"), HttpUtil.getVideo(0, page = 1)!!.data.map { it.title.take(2) }.toSet())
        // With the server down, getVideo returns null instead of throwing.
        StubServer.down { assertNull(runBlocking { HttpUtil.getVideo(8) }) }
    }

    @Test
    fun likeTogglesForTheLoggedInUser() = runBlocking {
        // Without a stored token, the server answers with its please-log-in message.
        assertEquals("请先登录", HttpUtil.likeToggle(1)!!.msg)
        login("like")
        assertTrue(HttpUtil.likeToggle(1)!!.data!!.liked)
        assertTrue(HttpUtil.checkLike(1)!!.data!!.liked)
        assertFalse(HttpUtil.likeToggle(1)!!.data!!.liked)
        assertFalse(HttpUtil.checkLike(1)!!.data!!.liked)
        // An unknown video id gives code 0.
        assertEquals(0, HttpUtil.likeToggle(9999)!!.code)
    }

    @Test
    fun followTogglesAndChecks() = runBlocking {
        // The first user is the follow target; the second one's token is stored last, so that user
        // is the follower.
        val other = login("followed")
        login("follower")
        assertEquals(true, HttpUtil.followToggle(other.id)!!.data!!.followed)
        // checkFollow returns a plain Boolean, unlike followToggle's wrapped Follow.
        assertEquals(true, HttpUtil.checkFollow(other.id))
        HttpUtil.followToggle(other.id)
        assertEquals(false, HttpUtil.checkFollow(other.id))
        assertEquals("用户不存在", HttpUtil.followToggle(9999)!!.msg)
    }

    @Test
    fun downloadSavesTheVideoAndReportsIt() = runBlocking {
        val video = HttpUtil.getVideo(10, page = 1)!!.data[2]
        val path = HttpUtil.downloadVideo(RuntimeEnvironment.getApplication(), video.url, video.id)!!
        assertTrue(File(path).length() > 0)
        StubServer.printedLine("download: video ${video.id} ")
        // Ends the runBlocking body with Unit, so the test method returns nothing, as JUnit
        // requires.
        Unit
    }

    @Test
    fun mobileLoginTokenLoginAndUser() = runBlocking {
        // A number that is too short is refused with code 0.
        assertEquals(0, HttpUtil.sendCode("123", "s")!!.code)
        assertEquals(1, HttpUtil.sendCode("13900000001", "s")!!.code)
        val code = StubServer.printedLine("SMS to 13900000001").substringAfter("code ").take(6)
        assertEquals("验证码错误", HttpUtil.loginByMobile("13900000001", "x$code", 0)!!.msg)
        val user = HttpUtil.loginByMobile("13900000001", code, 0)!!.data!!
        // The token from a mobile login logs back in as the same user; an unknown token gives code
        // 0.
        assertEquals(user, HttpUtil.loginByToken(user.token)!!.data)
        assertEquals(0, HttpUtil.loginByToken("unknown")!!.code)
        // Logging in twice with one WeChat code yields the same account.
        assertEquals(login("wx-same").id, login("wx-same").id)
        assertEquals(user.nickname, HttpUtil.getUser(user.id)!!.data!!.nickname)
        MyApplication.preferences!!.setToken(user.token)
        // With no id, getUser returns the user whose token is stored.
        assertEquals(user, HttpUtil.getUser()!!.data)
    }

    @Test
    fun videoCoinAddsUp() = runBlocking {
        login("coin")
        HttpUtil.viewVideoCoin(1)
        // After two views the coin total is 20.0; the value comes back inside an untyped map.
        assertEquals(20.0, (HttpUtil.viewVideoCoin(2)!!.data as Map<*, *>)["coin"])
    }

    @Test
    fun versionIsTheServers() = runBlocking {
        assertEquals("1.1", HttpUtil.getVersion()!!.data!!.versionName)
    }

    @Test
    fun alipayAuthStringAndUserId() = runBlocking {
        val user = login("alipay")
        assertTrue(HttpUtil.getAlipayAuthString()!!.contains("target_id=${user.id}"))
        // uploadAlipayUserId returns a Job, and join waits for it before the printed line, which
        // includes the stored token, is checked.
        HttpUtil.uploadAlipayUserId("2088000000000001").join()
        StubServer.printedLine("alipay user: user_id=2088000000000001 login_token=${user.token}")
        Unit
    }

    @Test
    fun advertsByType() = runBlocking {
        // Type 2 returns advert 2; type 7 has none and gets the no-such-advert message.
        assertEquals(2, HttpUtil.getAdv(2)!!.data!!.id)
        assertEquals("没有该类型的广告", HttpUtil.getAdv(7)!!.msg)
        HttpUtil.advIsShow(2, 5).join()
        StubServer.printedLine("adv shown: type=2 adv_id=5")
        Unit
    }

    @Test
    fun pushIdIsSent() = runBlocking {
        HttpUtil.uploadJPushId("reg-42").join()
        StubServer.printedLine("push id: regid=reg-42")
        Unit
    }

    @Test
    fun operationLogIsSent() = runBlocking {
        HttpUtil.uploadLog("看视频", 3, 7).join()
        StubServer.printedLine("operate: operate=看视频 uid=3 video=7")
        Unit
    }

    @Test
    fun shareUrlsUseTheFetchedDomain() = runBlocking {
        // getDomain must finish before getShareUrl, which builds share links on the fetched
        // domain.
        HttpUtil.getDomain().join()
        assertEquals("${StubServer.address}share/video", HttpUtil.getShareUrl(HttpUtil.URL_SHARE_VIDEO))
        assertEquals("${StubServer.address}share/income", HttpUtil.getShareUrl(HttpUtil.URL_INCOME))
    }

    @Test
    fun systemSettingIsTheServers() = runBlocking {
        assertEquals(10, HttpUtil.getSystemSetting()!!.data!!.videoCoin)
    }

    @Test
    fun webUrlsAreSignedWithSortedParameters() {
        // Web URLs carry the stored token, so it is set first.
        MyApplication.preferences!!.setToken("t1")
        val url = HttpUtil.getUrl(HttpUtil.WEB_MY_WALLET)
        assertTrue(url.startsWith("http://203.0.113.10:8001/app/wallet/index?app_version=1.0&"))
        // Every parameter key except the last must already be in sorted order; the last one is
        // left out of the check.
        val keys = url.substringAfter("?").split("&").map { it.substringBefore("=") }.dropLast(1)
        assertEquals(keys.sorted(), keys)
        assertTrue("login_token=t1" in url)
        // An unknown page id gives an empty URL.
        assertEquals("", HttpUtil.getUrl(99))
        val comment = HttpUtil.getUrl(HttpUtil.WEB_VIDEO_COMMENT, 5)
        // The comment page carries the video id as a parameter.
        assertTrue(comment.startsWith("http://203.0.113.10:8001/app/comment/index?") && "&video=5&" in comment)
        assertTrue(HttpUtil.getUrl(HttpUtil.WEB_LUCKY_WHEEL).startsWith("http://203.0.113.10:8001/app/wheel/index?"))
    }
}
