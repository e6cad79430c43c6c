/*
 * Plain data classes for server replies and domain records. ServerResult wraps one object that may
 * be null, and ServerResultList wraps a list. Where callers check the code, 1 marks success.
 */
package com.prirono.yundong.data

data class ServerResult<T>(val code: Int, val msg: String, val data: T?)

data class ServerResultList<T>(val code: Int, val msg: String, val data: List<T>)

data class Video(val id: Int, val title: String, val cover: String, val url: String)

data class User(val id: Int, val nickname: String, val token: String)

data class Like(val video: Int, val liked: Boolean, val count: Int)

data class Follow(val to: Int, val followed: Boolean)

data class Version(val versionCode: Int, val versionName: String, val url: String)

data class Adv(val id: Int, val type: Int, val image: String, val url: String)

data class SystemSetting(val videoCoin: Int, val showAdv: Boolean)
