/*
 * Robolectric tests that the push token and the portal session cookie reach a loopback
 * TokenEndpoint, whose URL goes in the system property that DeviceTokenRegistrar reads. Sending
 * happens at launch and after each page finish. Posting runs on a background thread, so each check
 * polls the endpoint's queue for up to ten seconds.
 */
package com.elmeto.smartsubdata

import android.Manifest
import android.content.Context
import android.webkit.CookieManager
import com.elmeto.smartsubdata.portal.TokenEndpoint
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class PushTokenTest {
    private val endpoint = TokenEndpoint()

    @Before
    fun session() {
        System.setProperty("smartsubdata.fcm_register_url", endpoint.url)
        // Permission and cookie are set before launch, so the post sent at startup already carries
        // PHPSESSID=abc.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        CookieManager.getInstance().setCookie(PORTAL, "PHPSESSID=abc")
    }

    @After
    fun stop() {
        endpoint.stop()
        System.clearProperty("smartsubdata.fcm_register_url")
    }

    private fun prefs(activity: MainActivity) = activity.getSharedPreferences("smartsubdata_mobile", Context.MODE_PRIVATE)

    @Test
    fun tokenReachesThePortalWithTheSessionAtStartAndAfterEachPage() {
        val activity = launch()
        val token = FirebaseMessaging.getInstance().token.result
        assertEquals(token to "PHPSESSID=abc", endpoint.received.poll(10, SECONDS))
        assertEquals(token, prefs(activity).getString("fcm_token", null))

        // Overwriting the stored token shows that a page finish resends the value kept in
        // preferences, not a fresh one.
        prefs(activity).edit().putString("fcm_token", "saved").commit()
        shadowOf(activity.webView).webViewClient.onPageFinished(activity.webView, DASHBOARD)
        assertEquals("saved" to "PHPSESSID=abc", endpoint.received.poll(10, SECONDS))
    }

    @Test
    fun unreachableEndpointKeepsTheTokenForTheNextPage() {
        // Stopping a new endpoint leaves a loopback URL where nothing listens; the failed post
        // must still leave the token stored for the next page finish.
        val closed = TokenEndpoint().apply { stop() }.url
        System.setProperty("smartsubdata.fcm_register_url", closed)
        val activity = launch()
        val token = FirebaseMessaging.getInstance().token.result
        assertEquals(token, prefs(activity).getString("fcm_token", null))

        System.setProperty("smartsubdata.fcm_register_url", endpoint.url)
        shadowOf(activity.webView).webViewClient.onPageFinished(activity.webView, DASHBOARD)
        assertEquals(token to "PHPSESSID=abc", endpoint.received.poll(10, SECONDS))
    }
}
