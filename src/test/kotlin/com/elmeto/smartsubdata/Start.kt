package com.elmeto.smartsubdata

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File

/** Puts the host online, like a phone with internet. */
fun goOnline() {
    val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
}

/** Launches MainActivity as Android does, by default on a host that is online. */
fun launch(intent: Intent? = null, online: Boolean = true): MainActivity {
    if (online) goOnline()
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
}

/**
 * Starts the app as Android does, online, with the system property target_url as its extra if given; prints
 * which panels show and the page the WebView holds, and writes target/start.png. Not part of the test run:
 * mvn -q test -Dtest=Start [-Dtarget_url=...]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Start {
    @Test
    fun start() {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        System.getProperty("target_url")?.let { intent.putExtra(MainActivity.EXTRA_TARGET_URL, it) }
        val activity = launch(intent)
        val panels = mapOf("splashPanel" to R.id.splashPanel, "authChoicePanel" to R.id.authChoicePanel,
            "appShell" to R.id.appShell, "errorPanel" to R.id.errorPanel)
        panels.forEach { (name, id) -> println("$name: " + if (activity.findViewById<View>(id).isShown) "shows" else "hidden") }
        println("WebView: " + shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/start.png")
    }
}
