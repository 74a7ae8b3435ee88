package com.elmeto.smartsubdata

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread

/**
 * Keeps the push token where MainActivity reads it again and sends it, with the portal session cookie,
 * to the portal's token endpoint. The system property smartsubdata.fcm_register_url points it elsewhere.
 */
object DeviceTokenRegistrar {
    fun register(context: Context, token: String, cookie: String?) {
        context.getSharedPreferences("smartsubdata_mobile", Context.MODE_PRIVATE)
            .edit().putString("fcm_token", token).apply()
        val url = System.getProperty("smartsubdata.fcm_register_url", BuildConfig.FCM_REGISTER_URL)
        thread {
            runCatching {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                cookie?.let { connection.setRequestProperty("Cookie", it) }
                connection.outputStream.use { it.write("token=${URLEncoder.encode(token, "UTF-8")}".toByteArray()) }
                connection.responseCode
                connection.disconnect()
            }
        }
    }
}
