package com.mivorix.car.entity

import com.google.gson.annotations.SerializedName

// 登录回调数据返回对象
data class LoginResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("message") val message: String
)
