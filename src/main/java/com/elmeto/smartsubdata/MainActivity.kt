package com.elmeto.smartsubdata

import android.Manifest
import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    private lateinit var webView: WebView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var splashPanel: LinearLayout
    private lateinit var authChoicePanel: LinearLayout
    private lateinit var appShell: LinearLayout
    private lateinit var errorPanel: LinearLayout
    private lateinit var errorMessage: TextView
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    private var isBiometricLoginPending = false

    private val loginUrl = "https://portal.example/auth/login.php"
    private val dashboardUrl = "https://portal.example/user/dashboard.php"
    private val startUrl = "https://portal.example/user/dashboard.php"
    private val allowedHost = Uri.parse("https://portal.example").host.orEmpty()

    private val fileChooserLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
        fileChooserCallback?.onReceiveValue(data)
        fileChooserCallback = null
    }

    private val notificationPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) requestFirebaseToken()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        bindViews()
        configureWebView()
        configureActions()
        requestNotifications()
        window.statusBarColor = ContextCompat.getColor(this, R.color.primary_start)
        showStartChoices(intent.getStringExtra(EXTRA_TARGET_URL))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent.getStringExtra(EXTRA_TARGET_URL)?.let(::loadInternalUrl)
    }

    private fun bindViews() {
        webView = findViewById(R.id.webView)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        splashPanel = findViewById(R.id.splashPanel)
        authChoicePanel = findViewById(R.id.authChoicePanel)
        appShell = findViewById(R.id.appShell)
        errorPanel = findViewById(R.id.errorPanel)
        errorMessage = findViewById(R.id.errorMessage)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView() {
        // Enable Cookies
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        with(webView.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            loadsImagesAutomatically = true
            mediaPlaybackRequiresUserGesture = false
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            useWideViewPort = true
            loadWithOverviewMode = true
            
            // Identify the app in the user agent
            userAgentString = "$userAgentString SmartSubDataAndroid/1.0.0"
        }
        
        webView.addJavascriptInterface(WebAppInterface(), "Android")

        webView.isVerticalScrollBarEnabled = true
        webView.isClickable = true
        webView.isFocusable = true
        webView.isFocusableInTouchMode = true

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                loadInternalUrl(request.url.toString())
                return true
            }

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                errorPanel.visibility = View.GONE
                swipeRefresh.isRefreshing = true
            }

            override fun onPageFinished(view: WebView, url: String?) {
                super.onPageFinished(view, url)
                swipeRefresh.isRefreshing = false
                splashPanel.visibility = View.GONE
                appShell.visibility = View.VISIBLE
                CookieManager.getInstance().flush()
                registerSavedTokenWithSession()
                
                if (isAppUrl(url)) injectCaptureScript()

                if (isBiometricLoginPending && isAppUrl(url) && url?.contains("login.php") == true) {
                    performAutoFill()
                    isBiometricLoginPending = false
                }
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                super.onReceivedError(view, request, error)
                if (request.isForMainFrame) {
                    swipeRefresh.isRefreshing = false
                    showError(error.description?.toString() ?: getString(R.string.error_unable_to_load))
                }
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                fileChooserCallback?.onReceiveValue(null)
                fileChooserCallback = filePathCallback
                return runCatching {
                    fileChooserLauncher.launch(fileChooserParams.createIntent())
                    true
                }.getOrElse {
                    fileChooserCallback = null
                    false
                }
            }
        }

        webView.setDownloadListener { url, userAgent, _, mimetype, _ ->
            if (!URLUtil.isNetworkUrl(url)) return@setDownloadListener
            val request = DownloadManager.Request(Uri.parse(url))
                .setMimeType(mimetype)
                .addRequestHeader("User-Agent", userAgent)
                .addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "SmartSubData-${System.currentTimeMillis()}")
            (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
            Toast.makeText(this, getString(R.string.download_started), Toast.LENGTH_SHORT).show()
        }
    }

    private fun configureActions() {
        swipeRefresh.setColorSchemeResources(R.color.primary, R.color.accent)
        swipeRefresh.setOnRefreshListener { webView.reload() }
        findViewById<ImageButton>(R.id.btnRefresh).setOnClickListener { webView.reload() }
        findViewById<ImageButton>(R.id.btnBiometric).setOnClickListener { startBiometricAuth() }
        findViewById<Button>(R.id.btnRetry).setOnClickListener { loadInternalUrl(webView.url ?: startUrl) }
        findViewById<Button>(R.id.btnLogin).setOnClickListener { openApp(loginUrl) }
        findViewById<Button>(R.id.btnCreateAccount).setOnClickListener { openApp("https://portal.example/auth/register.php") }
        findViewById<Button>(R.id.btnFingerprintLogin).setOnClickListener { startBiometricAuth() }
        findViewById<View>(R.id.imgFingerprintIcon).setOnClickListener { startBiometricAuth() }
        findViewById<Button>(R.id.navDashboard).setOnClickListener { loadInternalUrl(dashboardUrl) }
        findViewById<Button>(R.id.navFund).setOnClickListener { loadInternalUrl("https://portal.example/user/fund-wallet.php") }
        findViewById<Button>(R.id.navServices).setOnClickListener { loadInternalUrl("https://portal.example/user/buy-airtime.php") }
        findViewById<Button>(R.id.navTransactions).setOnClickListener { loadInternalUrl("https://portal.example/user/transactions.php") }
    }

    private fun showStartChoices(targetUrl: String?) {
        if (!targetUrl.isNullOrBlank()) {
            openApp(targetUrl)
            return
        }
        splashPanel.visibility = View.VISIBLE
        authChoicePanel.visibility = View.VISIBLE
        appShell.visibility = View.GONE
    }

    private fun startBiometricAuth() {
        val biometricManager = BiometricManager.from(this)
        val authenticators = if (Build.VERSION.SDK_INT in Build.VERSION_CODES.P..Build.VERSION_CODES.Q) {
            BiometricManager.Authenticators.BIOMETRIC_STRONG
        } else {
            BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL
        }

        when (biometricManager.canAuthenticate(authenticators)) {
            BiometricManager.BIOMETRIC_SUCCESS -> {
                performBiometricPrompt(authenticators)
            }
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> {
                Toast.makeText(this, "No fingerprints enrolled. Please set up biometrics in your phone settings.", Toast.LENGTH_LONG).show()
                openApp(loginUrl)
            }
            else -> {
                Toast.makeText(this, "Biometric authentication not available on this device.", Toast.LENGTH_SHORT).show()
                openApp(loginUrl) // Fallback to manual login page
            }
        }
    }

    private fun performBiometricPrompt(authenticators: Int) {
        val prompt = BiometricPrompt(this, ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                    if (errorCode != BiometricPrompt.ERROR_USER_CANCELED) {
                        Toast.makeText(this@MainActivity, "Authentication error: $errString", Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    handleBiometricSuccess()
                }
            })

        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(getString(R.string.biometric_title))
            .setSubtitle(getString(R.string.biometric_subtitle))
            .setAllowedAuthenticators(authenticators)
            .apply { if (authenticators == BiometricManager.Authenticators.BIOMETRIC_STRONG) setNegativeButtonText(getString(R.string.biometric_negative)) }
            .build()

        prompt.authenticate(promptInfo)
    }

    private fun handleBiometricSuccess() {
        val prefs = getSharedPreferences("auth_credentials", MODE_PRIVATE)
        val savedUser = prefs.getString("saved_user", null)
        val savedPass = prefs.getString("saved_pass", null)

        if (!savedUser.isNullOrEmpty() && !savedPass.isNullOrEmpty()) {
            val currentUrl = webView.url.orEmpty()
            if (isAppUrl(currentUrl) && currentUrl.contains("login.php")) {
                performAutoFill()
            } else {
                isBiometricLoginPending = true
                loadInternalUrl(loginUrl)
            }
        } else {
            Toast.makeText(this, "No saved credentials. Please login manually first to enable thumbprint.", Toast.LENGTH_LONG).show()
            openApp(loginUrl)
        }
    }

    private fun performAutoFill() {
        val prefs = getSharedPreferences("auth_credentials", MODE_PRIVATE)
        val user = prefs.getString("saved_user", "") ?: ""
        val pass = prefs.getString("saved_pass", "") ?: ""

        if (user.isNotEmpty() && pass.isNotEmpty()) {
            // Fill the saved credentials into the login form and submit it
            val jsFillAndSubmit = """
                (function() {
                    var forms = document.forms;
                    for (var i = 0; i < forms.length; i++) {
                        var form = forms[i];
                        var userField = form.elements['email_or_username'] || form.elements['username'] || form.elements['email'] || form.querySelector('input[type="text"], input[type="email"]');
                        var passField = form.elements['password'] || form.querySelector('input[type="password"]');
                        
                        if (userField && passField) {
                            userField.value = ${JSONObject.quote(user)};
                            passField.value = ${JSONObject.quote(pass)};
                            var submitBtn = form.querySelector('button[type="submit"]') || form.querySelector('input[type="submit"]') || document.getElementById('submitBtn');
                            if (submitBtn) {
                                submitBtn.click();
                            } else {
                                form.submit();
                            }
                            return true;
                        }
                    }
                    return false;
                })();
            """.trimIndent()
            webView.evaluateJavascript(jsFillAndSubmit, null)
        }
    }

    private inner class WebAppInterface {
        @JavascriptInterface
        fun saveCredentials(user: String, pass: String) = runOnUiThread {
            if (!isAppUrl(webView.url)) return@runOnUiThread
            val prefs = getSharedPreferences("auth_credentials", MODE_PRIVATE)
            prefs.edit().putString("saved_user", user).putString("saved_pass", pass).apply()
        }
    }

    private fun injectCaptureScript() {
        val js = """
            (function() {
                if (window.hasCaptureInjected) return;
                window.hasCaptureInjected = true;
                
                function captureAndSave() {
                    var forms = document.forms;
                    for (var i = 0; i < forms.length; i++) {
                        let form = forms[i];
                        form.addEventListener('submit', function(e) {
                            var userField = form.elements['email_or_username'] || form.elements['username'] || form.elements['email'] || form.querySelector('input[type="text"], input[type="email"]');
                            var passField = form.elements['password'] || form.querySelector('input[type="password"]');
                            if (window.Android && userField && passField && userField.value && passField.value) {
                                window.Android.saveCredentials(userField.value, passField.value);
                            }
                        });
                    }
                }
                
                captureAndSave();
                // Also handle dynamic forms
                var observer = new MutationObserver(function() { captureAndSave(); });
                observer.observe(document.body, { childList: true, subtree: true });
            })();
        """.trimIndent()
        webView.evaluateJavascript(js, null)
    }

    private fun openApp(targetUrl: String?) {
        if (!isOnline()) {
            splashPanel.visibility = View.GONE
            appShell.visibility = View.VISIBLE
            showError(getString(R.string.offline_error))
            return
        }
        loadInternalUrl(targetUrl ?: startUrl)
    }

    private fun loadInternalUrl(url: String): Boolean {
        val uri = Uri.parse(url)
        if (isAppUrl(url)) {
            webView.loadUrl(normalizeAppUrl(uri))
            return true
        }

        openExternal(url)
        return false
    }

    private fun isAppUrl(url: String?): Boolean {
        val host = Uri.parse(url.orEmpty()).host.orEmpty()
        return host == allowedHost || host.endsWith(".$allowedHost")
    }

    private fun normalizeAppUrl(uri: Uri): String {
        val path = uri.path.orEmpty().trimEnd('/')
        return if (path.isBlank() || path == "/index.php") {
            startUrl
        } else {
            uri.toString()
        }
    }

    private fun openExternal(url: String) {
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            .onFailure {
                if (it is ActivityNotFoundException) {
                    Toast.makeText(this, getString(R.string.no_app_can_open_link), Toast.LENGTH_SHORT).show()
                }
            }
    }

    private fun showError(message: String) {
        errorMessage.text = message
        errorPanel.visibility = View.VISIBLE
    }

    private fun requestNotifications() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            requestFirebaseToken()
        }
    }

    private fun requestFirebaseToken() {
        runCatching {
            FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                DeviceTokenRegistrar.register(applicationContext, token, CookieManager.getInstance().getCookie("https://portal.example"))
            }
        }
    }

    private fun registerSavedTokenWithSession() {
        val token = getSharedPreferences("smartsubdata_mobile", MODE_PRIVATE).getString("fcm_token", null) ?: return
        DeviceTokenRegistrar.register(applicationContext, token, CookieManager.getInstance().getCookie("https://portal.example"))
    }

    private fun isOnline(): Boolean {
        val connectivity = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivity.activeNetwork ?: return false
        val capabilities = connectivity.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    override fun onBackPressed() {
        if (::webView.isInitialized && webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    companion object {
        const val EXTRA_TARGET_URL = "target_url"
    }
}
