/*
 * Robolectric tests that launch MainActivity and drive it through its views, its WebViewClient and
 * WebChromeClient, its download listener and its JavaScript bridge. They then read the results
 * back from Robolectric shadows: the last loaded URL, started intents, toasts, evaluated
 * JavaScript and DownloadManager requests. The top-level helpers find the WebView, check
 * visibility, click views, call the bridge named Android and build main-frame or subresource
 * requests, while launch and goOnline come from the same package. Several tests change
 * process-wide state such as SDK_INT, the WebView provider, cookies or package features, and later
 * steps in the same test rely on it.
 */
package com.elmeto.smartsubdata

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.webkit.WebViewFactory
import android.webkit.WebViewFactoryProvider
import android.widget.TextView
import androidx.biometric.BiometricManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowFingerprintManager
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy

/**
 * Host the tests treat as the portal; links on it or on its subdomains are expected to stay in the
 * WebView.
 */
const val PORTAL = "https://portal.example"
const val LOGIN = "$PORTAL/auth/login.php"
const val DASHBOARD = "$PORTAL/user/dashboard.php"

val MainActivity.webView: WebView get() = findViewById(R.id.webView)

/**
 * True only when this view itself is VISIBLE; unlike isShown it ignores whether a parent is
 * hidden.
 */
fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()

fun MainActivity.submitLogin(user: String, pass: String) {
    // getJavascriptInterface returns a plain Object, so saveCredentials is found and called by
    // reflection, as the script injected on page finish would call it from the login form.
    val bridge = shadowOf(webView).getJavascriptInterface("Android")
    bridge.javaClass.getMethod("saveCredentials", String::class.java, String::class.java).invoke(bridge, user, pass)
}

/**
 * Minimal request for calling the WebViewClient directly: mainFrame false models a subresource
 * such as an image; the other fields are fixed because no test varies them.
 */
fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startScreenShowsTheAuthChoices() {
        val activity = launch()
        assertTrue(activity.shown(R.id.splashPanel) && activity.shown(R.id.authChoicePanel))
        assertFalse(activity.shown(R.id.appShell))
        assertEquals(activity.getColor(R.color.primary_start), activity.window.statusBarColor)
    }

    /**
     * Every click goes to the same activity in map order and must replace lastLoadedUrl, so a
     * button that loaded nothing would fail on the value left by the previous one.
     */
    @Test
    fun sectionsLoadTheirPortalPages() {
        val activity = launch()
        mapOf(
            R.id.btnLogin to LOGIN, R.id.btnCreateAccount to "$PORTAL/auth/register.php",
            R.id.navDashboard to DASHBOARD, R.id.navFund to "$PORTAL/user/fund-wallet.php",
            R.id.navServices to "$PORTAL/user/buy-airtime.php", R.id.navTransactions to "$PORTAL/user/transactions.php"
        ).forEach { (button, url) ->
            activity.click(button)
            assertEquals(url, shadowOf(activity.webView).lastLoadedUrl)
        }
    }

    @Test
    fun offlineShowsTheErrorPanelInsteadOfThePage() {
        // With no network capabilities set, a login click is expected to open the shell with the
        // error panel and load no URL at all.
        val activity = launch(online = false)
        activity.click(R.id.btnLogin)
        assertTrue(activity.shown(R.id.appShell) && activity.shown(R.id.errorPanel))
        assertFalse(activity.shown(R.id.splashPanel))
        assertEquals(activity.getString(R.string.offline_error), activity.findViewById<TextView>(R.id.errorMessage).text)
        assertNull(shadowOf(activity.webView).lastLoadedUrl)
    }

    @Test
    fun portalLinksStayInTheWebViewAndOthersOpenOutside() {
        val activity = launch()
        val client = shadowOf(activity.webView).webViewClient
        // Drops intents started during launch, so the null check after the portal links sees only
        // what those links started.
        shadowOf(activity).clearNextStartedActivities()
        // Portal links, including the pay subdomain, load in place, and the bare root and
        // index.php are redirected to DASHBOARD; true means the activity handled the URL itself.
        mapOf(
            "$PORTAL/user/transactions.php?page=2" to "$PORTAL/user/transactions.php?page=2",
            "https://pay.portal.example/checkout" to "https://pay.portal.example/checkout",
            "$PORTAL/" to DASHBOARD, "$PORTAL/index.php" to DASHBOARD
        ).forEach { (link, loaded) ->
            assertTrue(client.shouldOverrideUrlLoading(activity.webView, request(link)))
            assertEquals(loaded, shadowOf(activity.webView).lastLoadedUrl)
        }
        assertNull(shadowOf(activity).nextStartedActivity)

        // notportal.example ends with the portal's text but is another host, so it must leave as
        // ACTION_VIEW while lastLoadedUrl stays at DASHBOARD.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://notportal.example/help")))
        val outside = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, outside.action)
        assertEquals("https://notportal.example/help", outside.dataString)
        assertEquals(DASHBOARD, shadowOf(activity.webView).lastLoadedUrl)

        // With checkActivities(true), starting an intent that nothing resolves throws, which
        // drives the activity's toast for links that no app can open.
        shadowOf(activity.application).checkActivities(true)
        client.shouldOverrideUrlLoading(activity.webView, request("https://elsewhere.example/"))
        assertEquals(activity.getString(R.string.no_app_can_open_link), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pageLifeShowsErrorsSpinnerAndShell() {
        val activity = launch()
        val client = shadowOf(activity.webView).webViewClient
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        val message = activity.findViewById<TextView>(R.id.errorMessage)
        // Only the description is asserted, so the error code is fixed.
        fun error(description: String) = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = description
        }

        // A failing subresource must leave the page alone, while a main-frame failure shows the
        // panel with the raw description as its message.
        client.onReceivedError(activity.webView, request("$PORTAL/a.png", mainFrame = false), error("net::ERR_FAILED"))
        assertFalse(activity.shown(R.id.errorPanel))
        client.onReceivedError(activity.webView, request(DASHBOARD), error("net::ERR_NAME_NOT_RESOLVED"))
        assertTrue(activity.shown(R.id.errorPanel))
        assertEquals("net::ERR_NAME_NOT_RESOLVED", message.text)

        // A page start hides the error and starts the spinner; the finish stops it, swaps the
        // splash for the shell and injects the credential capture script.
        client.onPageStarted(activity.webView, DASHBOARD, null)
        assertFalse(activity.shown(R.id.errorPanel))
        assertTrue(swipe.isRefreshing)
        client.onPageFinished(activity.webView, DASHBOARD)
        assertFalse(swipe.isRefreshing || activity.shown(R.id.splashPanel))
        assertTrue(activity.shown(R.id.appShell))
        assertTrue(shadowOf(activity.webView).lastEvaluatedJavascript.contains("window.Android.saveCredentials"))
    }

    @Test
    fun retryReloadsTheCurrentPageOrTheDashboardAndRefreshReloads() {
        val activity = launch()
        // With empty history, retry falls back to DASHBOARD; once history holds a page, it reloads
        // that page by URL, so neither retry counts as a reload().
        activity.click(R.id.btnRetry)
        assertEquals(DASHBOARD, shadowOf(activity.webView).lastLoadedUrl)
        shadowOf(activity.webView).pushEntryToHistory("$PORTAL/user/transactions.php")
        activity.click(R.id.btnRetry)
        assertEquals("$PORTAL/user/transactions.php", shadowOf(activity.webView).lastLoadedUrl)

        activity.click(R.id.btnRefresh)
        // The pull gesture is fired by reading SwipeRefreshLayout's private mListener and calling
        // onRefresh; with the refresh button, that makes exactly two reloads.
        val pull = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (pull.get(activity.findViewById(R.id.swipeRefresh)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(2, shadowOf(activity.webView).reloadInvocations)
    }

    @Test
    fun targetUrlOpensAtLaunchAndOnNewIntent() {
        // Built without launch so that the intent can carry EXTRA_TARGET_URL, which is why going
        // online is done by hand first.
        goOnline()
        val target = Intent().putExtra(MainActivity.EXTRA_TARGET_URL, "$PORTAL/user/transactions.php")
        val controller = Robolectric.buildActivity(MainActivity::class.java, target).setup()
        assertEquals("$PORTAL/user/transactions.php", shadowOf(controller.get().webView).lastLoadedUrl)
        // A new intent on the running activity must load its target in the same WebView.
        controller.newIntent(Intent().putExtra(MainActivity.EXTRA_TARGET_URL, "$PORTAL/user/fund-wallet.php"))
        assertEquals("$PORTAL/user/fund-wallet.php", shadowOf(controller.get().webView).lastLoadedUrl)
    }

    @Test
    fun backGoesBackInTheWebViewElseLeaves() {
        val activity = launch()
        // The first back press must only call goBack and keep the activity; with no history the
        // second one finishes it.
        shadowOf(activity.webView).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(activity.webView).setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun fileInputOpensTheChooserAndHandsBackTheChoice() {
        val activity = launch()
        val chrome = shadowOf(activity.webView).webChromeClient
        val params = object : FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        // Each callback answer is recorded in order, with null kept as null.
        val answers = mutableListOf<List<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { answers.add(it?.toList()) }
        // FileChooserParams.parseResult reaches WebViewFactory's provider statics; this proxy
        // reads any call's arguments as (resultCode, Intent) and returns the data Uri in a
        // one-element array only for RESULT_OK, else null.
        val statics = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewFactoryProvider.Statics::class.java)) { _, _, args ->
            (args[1] as Intent?)?.data?.let { arrayOf(it) }.takeIf { args[0] == Activity.RESULT_OK }
        }
        // Every method of the provider proxy returns the statics proxy, so getStatics yields it.
        val provider = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewFactoryProvider::class.java)) { _, _, _ -> statics }
        val providerField = WebViewFactory::class.java.getDeclaredField("sProviderInstance").apply { isAccessible = true }
        // Set in WebViewFactory's static field so the platform uses it; the finally block resets
        // it to null, so later tests in the process don't see it.
        providerField.set(null, provider)
        try {
            assertTrue(chrome.onShowFileChooser(activity.webView, callback, params))
            // A second request while the first is pending must still return true and answer the
            // first callback with null, so answers holds one null before any result.
            assertTrue(chrome.onShowFileChooser(activity.webView, callback, params))
            assertEquals(listOf(null), answers)
            val chooser = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_GET_CONTENT, chooser.action)
            val picked = Uri.parse("content://media/external/images/1")
            shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picked))
            chrome.onShowFileChooser(activity.webView, callback, params)
            // The OK result hands back the picked Uri; the third request then gets
            // RESULT_CANCELED, which becomes null, giving null, picked, null.
            shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null)
            assertEquals(listOf(null, listOf(picked), null), answers)
        } finally {
            providerField.set(null, null)
        }
    }

    @Test
    fun downloadLinkEnqueuesARequestWithTheSession() {
        val activity = launch()
        val url = "$PORTAL/user/receipt.php?id=7"
        // The cookie is set for the download URL itself, and the request is expected to carry it
        // beside the page's User-Agent.
        CookieManager.getInstance().setCookie(url, "PHPSESSID=abc")
        shadowOf(activity.webView).downloadListener.onDownloadStart(url, "TestAgent", "attachment", "application/pdf", 10)
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        val request = shadowOf(downloads.getRequest(0))
        assertEquals(url, request.uri.toString())
        assertEquals("application/pdf", request.mimeType)
        val headers = request.requestHeaders.associate { it.first to it.second }
        assertEquals(mapOf("User-Agent" to "TestAgent", "Cookie" to "PHPSESSID=abc"), headers)
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.notificationVisibility)
        // Only the Downloads directory and the SmartSubData- name prefix are checked.
        assertTrue(request.destination.path!!.contains("/${Environment.DIRECTORY_DOWNLOADS}/SmartSubData-"))
        assertEquals(activity.getString(R.string.download_started), ShadowToast.getTextOfLatestToast())

        // A blob: URL must enqueue nothing, so the count stays at the one receipt request.
        shadowOf(activity.webView).downloadListener.onDownloadStart("blob:$PORTAL/5e1f", "TestAgent", "attachment", "application/pdf", 10)
        assertEquals(1, downloads.requestCount)
    }

    /**
     * Idling the main looper before and after lets the prompt appear and the success callback run;
     * when no prompt shows, the activity's fallback runs instead.
     */
    private fun succeedFingerprint(activity: MainActivity) {
        activity.click(R.id.btnFingerprintLogin)
        ShadowLooper.idleMainLooper()
        if (ShadowBiometricPrompt.getCurrentPrompt() != null) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun fingerprintLoginFillsTheSavedCredentials() {
        val activity = launch()
        val page = shadowOf(activity.webView)
        activity.click(R.id.btnLogin)
        // The double quote checks that the password survives storage and is escaped as a
        // backslash-quote in the fill script.
        activity.submitLogin("ada", "p\"w")
        val prefs = activity.getSharedPreferences("auth_credentials", Context.MODE_PRIVATE)
        assertEquals("ada" to "p\"w", prefs.getString("saved_user", null) to prefs.getString("saved_pass", null))

        // Starting from the dashboard shows that fingerprint login loads LOGIN before it fills
        // anything.
        activity.click(R.id.navDashboard)
        succeedFingerprint(activity)
        assertEquals(LOGIN, page.lastLoadedUrl)
        page.webViewClient.onPageFinished(activity.webView, LOGIN)
        assertTrue(page.lastEvaluatedJavascript.contains("userField.value = \"ada\";\n") &&
            page.lastEvaluatedJavascript.contains("passField.value = \"p\\\"w\";"))
        // A second finish must not fill again, so each successful fingerprint fills once; the next
        // success fills at once without another page finish.
        page.webViewClient.onPageFinished(activity.webView, LOGIN)
        assertFalse(page.lastEvaluatedJavascript.contains("userField.value = \"ada\""))

        succeedFingerprint(activity)
        assertTrue(page.lastEvaluatedJavascript.contains("userField.value = \"ada\""))
    }

    @Test
    fun outsidePagesGetNeitherTheCaptureScriptNorTheCredentials() {
        val activity = launch()
        val page = shadowOf(activity.webView)
        activity.click(R.id.btnLogin)
        activity.submitLogin("ada", "pw")
        val outside = "https://notportal.example/auth/login.php"
        // Pushing the outside URL makes it the WebView's current page: same path, other host.
        page.pushEntryToHistory(outside)
        page.webViewClient.onPageFinished(activity.webView, outside)
        // A save while the outside page is current must be ignored, so the saved user stays ada.
        activity.submitLogin("eve", "x")
        assertEquals("ada", activity.getSharedPreferences("auth_credentials", Context.MODE_PRIVATE).getString("saved_user", null))
        succeedFingerprint(activity)
        assertEquals(LOGIN, page.lastLoadedUrl)
        page.webViewClient.onPageFinished(activity.webView, outside)
        // Null shows that neither outside finish evaluated any script, neither capture nor fill.
        assertNull(page.lastEvaluatedJavascript)
    }

    @Test
    fun fingerprintPromptShowsOnAndroid10() {
        val activity = launch()
        // SDK_INT changes after launch, so only the click sees Android 10; with fingerprint
        // hardware and one enrolled finger, a BiometricPrompt must appear.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.Q)
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
        Shadow.extract<ShadowFingerprintManager>(activity.getSystemService(FingerprintManager::class.java)).apply { setIsHardwareDetected(true); setDefaultFingerprints(1) }
        activity.click(R.id.btnFingerprintLogin)
        ShadowLooper.idleMainLooper()
        assertTrue(ShadowBiometricPrompt.getCurrentPrompt() != null)
    }

    @Test
    fun fingerprintFallsBackToTheLoginPage() {
        val activity = launch()
        val biometrics = Shadow.extract<ShadowBiometricManager>(activity.getSystemService(android.hardware.biometrics.BiometricManager::class.java))
        // Each case leaves the dashboard and expects a toast starting with the text, then LOGIN;
        // the cases share one activity, so each setup adds to the earlier ones.
        fun fallsBack(toast: String, setup: () -> Unit) {
            activity.click(R.id.navDashboard)
            setup()
            succeedFingerprint(activity)
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith(toast))
            assertEquals(LOGIN, shadowOf(activity.webView).lastLoadedUrl)
        }
        fallsBack("No saved credentials.") {}
        fallsBack("No fingerprints enrolled.") { biometrics.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) }
        fallsBack("Biometric authentication not available") { biometrics.setAuthenticatorType(0); biometrics.setCanAuthenticate(false) }
    }
}
