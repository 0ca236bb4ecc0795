/*
 * Holds the parsed token reply, with Gson mapping its snake_case JSON keys onto these properties;
 * unionid is the only nullable field.
 */
package com.mivorix.car.entity

import com.google.gson.annotations.SerializedName

data class WechatTokenResponse(
    @SerializedName("access_token") val accessToken: String,
    @SerializedName("expires_in") val expiresIn: Int,
    @SerializedName("refresh_token") val refreshToken: String,
    @SerializedName("openid") val openid: String,
    @SerializedName("scope") val scope: String,
    @SerializedName("unionid") val unionid: String? = null
)
