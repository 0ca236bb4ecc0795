/*
 * Declares Retrofit suspend endpoints: one GET trades an authorization code for a token, whose
 * accessToken and openid then feed the user-info GET; a form POST sends code and state, and a GET
 * targets a caller-given URL with a Cookie header.
 */
package com.mivorix.car.http

import com.mivorix.car.entity.LoginResponse
import com.mivorix.car.entity.WechatTokenResponse
import com.mivorix.car.entity.WechatUserInfo
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * The two body-typed calls throw on non-2xx replies, while the Response-typed ones let callers
 * check the status before reading body().
 */
interface WechatApiService {
    // 微信官方获取access_token
    @GET("sns/oauth2/access_token")
    suspend fun getWechatToken(
        @Query("appid") appId: String,
        @Query("secret") secret: String,
        @Query("code") code: String,
        @Query("grant_type") grantType: String = "authorization_code"
    ): WechatTokenResponse

    // 获取用户信息
    @GET("sns/userinfo")
    suspend fun getWechatUserInfo(
        @Query("access_token") accessToken: String,
        @Query("openid") openid: String,
        @Query("lang") lang: String = "zh_CN" // 设置返回语言为中文
    ): WechatUserInfo

    /**
     * 登录服务接口
     */
    @FormUrlEncoded
    @POST("WXAppLogin") // 你的服务器登录接口路径
    suspend fun wxAppLogin(
        @Field("code") code: String,
        @Field("state") state: String,
    ): Response<LoginResponse>

    /**
     * An absolute fullUrl overrides the client's base URL; the cookie is sent as given.
     */
    @GET
    suspend fun alipay(
        @Url fullUrl: String,
        @Header("Cookie") cookie: String // 添加Cookie头部
    ): Response<LoginResponse>
}
