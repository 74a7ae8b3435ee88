/*
 * Stand-in for the portal's push-token endpoint (BuildConfig.FCM_REGISTER_URL), which can't be had here:
 * on a loopback port it takes the form POST that DeviceTokenRegistrar sends and records each token with
 * the cookie it came with. Run: see README.
 */
package com.elmeto.smartsubdata.portal

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.LinkedBlockingQueue

class TokenEndpoint(port: Int = 0) {
    /** Each registration as (token, cookie). */
    val received = LinkedBlockingQueue<Pair<String, String?>>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url get() = "http://localhost:${server.address.port}/api/register-fcm-token.php"

    init {
        server.createContext("/api/register-fcm-token.php") { exchange ->
            val form = exchange.requestBody.readBytes().decodeToString().split('&')
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val token = form["token"]
            val status = if (exchange.requestMethod == "POST" && !token.isNullOrEmpty()) 200 else 400
            if (status == 200) received.add(token!! to exchange.requestHeaders.getFirst("Cookie"))
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
        }
        server.start()
    }

    fun stop() = server.stop(0)
}

fun main(args: Array<String>) {
    val endpoint = TokenEndpoint(args.firstOrNull()?.toInt() ?: 8080)
    println("Token endpoint at ${endpoint.url}")
    while (true) println("token ${endpoint.received.take()}")
}
