// Stand-in for WeChat's web API (sns/oauth2/access_token, sns/userinfo) and the app's own server
// (WXAppLogin, the Alipay URL /alipay), on loopback. Its answers are computed from what it is sent.
package stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID

/**
 * Answers WeChat OAuth, user-info, login and Alipay requests on a free loopback port and sets both
 * base-url properties to it.
 */
object StubServer {
    private val tokens = HashMap<String, String>() // access token -> openid
    private val sessions = HashMap<String, String>() // session id -> openid
    val url: String

    init {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.start()
        url = "http://${server.address.hostString}:${server.address.port}/"
        System.setProperty("wechat.base.url", url)
        System.setProperty("server.base.url", url)
    }

    private fun params(text: String?) = text.orEmpty().split("&").filter { "=" in it }.associate {
        URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
    }

    private fun answer(exchange: HttpExchange) {
        val query = params(exchange.requestURI.rawQuery) + params(exchange.requestBody.reader().readText())
        // The same code names the same WeChat user.
        val openid = query["code"]?.takeIf { it.isNotEmpty() }?.let { "o" + it.hashCode().toUInt().toString(16) }
        val wechatError = mapOf("errcode" to 40029, "errmsg" to "invalid code or token")
        var status = 200
        val body = when (exchange.requestURI.path) {
            "/sns/oauth2/access_token" -> if (openid == null) wechatError else {
                val token = UUID.randomUUID().toString()
                tokens[token] = openid
                mapOf("access_token" to token, "expires_in" to 7200, "refresh_token" to UUID.randomUUID().toString(),
                    "openid" to openid, "scope" to "snsapi_userinfo")
            }
            "/sns/userinfo" -> query["openid"]?.takeIf { tokens[query["access_token"]] == it }?.let {
                mapOf("openid" to it, "nickname" to "user $it", "headimgurl" to "${url}avatar/$it", "unionid" to "u$it")
            } ?: wechatError
            "/WXAppLogin" -> if (openid == null) mapOf("success" to false, "message" to "") else {
                val session = UUID.randomUUID().toString()
                sessions[session] = openid
                exchange.responseHeaders.add("Set-Cookie", "openid=$openid; Path=/")
                mapOf("success" to true, "message" to "session=$session")
            }
            "/alipay" -> exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(";") }
                .firstNotNullOfOrNull { sessions[it.substringAfter("=").trim()] }
                ?.let { mapOf("success" to true, "message" to "order ${query["order"]} paid by $it") }
                ?: mapOf("success" to false, "message" to "not logged in").also { status = 401 }
            else -> mapOf("success" to false, "message" to "not found").also { status = 404 }
        }
        val bytes = Gson().toJson(body).toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
