package com.mivorix.car.entity

import com.google.gson.annotations.SerializedName

/**
 * 微信用户信息
 */
data class WechatUserInfo(
    @SerializedName("openid") val openid: String,
    @SerializedName("nickname") val nickname: String,
    @SerializedName("headimgurl") val avatar: String,
    @SerializedName("unionid") val unionid: String? = null
)
