package com.mivorix.car.http

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient { // retrofit客户端
    // 请求微信接口地址
    private const val WECHAT_BASE_URL = "https://api.weixin.qq.com/"
    // 请求服务器地址
    private const val YOUR_SERVER_BASE_URL = "https://www.server.example/" // 请替换为你的服务器地址

    /**
     * Built on first access. Base URLs must end in '/' so relative paths resolve beneath them.
     * The system properties wechat.base.url and server.base.url replace the defaults.
     */
    val wechatApi: WechatApiService by lazy {
        Retrofit.Builder()
            .baseUrl(System.getProperty("wechat.base.url", WECHAT_BASE_URL))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(WechatApiService::class.java)
    }

    /**
     * Same interface; which host a call reaches depends on the client used.
     */
    val apiService: WechatApiService by lazy {
        Retrofit.Builder()
            .baseUrl(System.getProperty("server.base.url", YOUR_SERVER_BASE_URL))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(WechatApiService::class.java)
    }
}
