/*
 * Robolectric tests that drive MainActivity through its views, its WebViewClient and its
 * JavaScript bridge. WebView effects are read from Robolectric's shadow as the last loaded URL,
 * the reload count and the last evaluated script. Each test launches a fresh activity, and
 * Firebase is cleared afterwards.
 */
package com.renlenor.erp

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.webkit.*
import android.widget.EditText
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.FirebaseApp
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = "https://erp.example.com"

    @After
    fun stopFirebase() = FirebaseApp.clearInstancesForTest()

    // The address is saved inside also, before setup() runs onCreate, because onCreate reads it
    // only once. Passing null saves nothing, so the connect panel comes up, and a null open leaves
    // the extra unset.
    private fun launch(saved: String? = server, open: String? = null) = Robolectric.buildActivity(
        MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra(Alerts.EXTRA_OPEN, open),
    ).also { saved?.let { Server.save(app, it) } }.setup()

    private fun MainActivity.web() = shadowOf(findViewById<WebView>(R.id.web)!!)
    private fun MainActivity.shown(id: Int) = findViewById<View>(id)!!.visibility == View.VISIBLE
    private fun MainActivity.click(id: Int) = findViewById<View>(id)!!.performClick()

    // Minimal request stub; Pages reads only getUrl and isForMainFrame.
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun noUsableServerShowsConnectPanel() {
        // A quick-tunnel address counts as unusable, so the connect panel shows and nothing is
        // loaded.
        val activity = launch("https://quick.trycloudflare.com").get()
        assertTrue(activity.shown(R.id.connect))
        assertNull(activity.web().lastLoadedUrl)
    }

    @Test
    fun connectSavesAddressFromCodeAndRefusesOthers() {
        val activity = launch(null).get()
        // Opens the dialog through connect_type, types the text, confirms, then drains the main
        // looper so the toast or the load has run before the asserts.
        fun enter(text: String) {
            activity.click(R.id.connect_type)
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            val input = shadowOf(dialog).view as EditText
            assertEquals(app.getString(R.string.connect_hint), input.hint)
            input.setText(text)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Plain http is refused with the bad-link toast, and the stored value stays HOME.
        enter("http://erp.example.com")
        assertEquals(app.getString(R.string.connect_bad_link), ShadowToast.getTextOfLatestToast())
        assertEquals(ServerAddress.HOME, Server.get(app))
        // A connection code with a percent-encoded url parameter; the decoded address keeps port
        // 8443, is both saved and loaded, and the panel hides.
        enter("renlenor-erp://connect?url=https%3A%2F%2Ferp.example.com%3A8443")
        assertEquals("$server:8443", Server.get(app))
        assertEquals("$server:8443", activity.web().lastLoadedUrl)
        assertFalse(activity.shown(R.id.connect))
    }

    @Test
    fun browseKeepsServerAndMachineLinksAndSendsOthersOut() {
        val activity = launch().get()
        val web = activity.findViewById<WebView>(R.id.web)!!
        assertEquals(server, activity.web().lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        val pages = activity.web().webViewClient
        // Server pages and a one-label host under machines.example.com stay in the WebView
        // (false). Any other host returns true and is sent out through ACTION_VIEW with the same
        // URI.
        assertFalse(pages.shouldOverrideUrlLoading(web, request("$server/orders")))
        assertFalse(pages.shouldOverrideUrlLoading(web, request("https://press4.machines.example.com/")))
        assertTrue(pages.shouldOverrideUrlLoading(web, request("https://maps.example.org/")))
        assertEquals(Uri.parse("https://maps.example.org/"), shadowOf(activity).nextStartedActivity.data)
        // checkActivities(true) makes startActivity throw when nothing resolves, which exercises
        // the ActivityNotFoundException branch and its toast.
        shadowOf(app).checkActivities(true)
        pages.shouldOverrideUrlLoading(web, request("https://maps.example.org/"))
        assertEquals(app.getString(R.string.no_app_for_link), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pullReloadsUntilPageFinishesAndSidewaysDragReachesPage() {
        val activity = launch().get()
        val refresh = activity.findViewById<VerticalSwipeRefreshLayout>(R.id.refresh)!!
        // The listener field is private, so it is read by reflection to fire a refresh without a
        // gesture; isRefreshing is then set true as if the spinner were showing.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        refresh.isRefreshing = true
        assertEquals(1, activity.web().reloadInvocations)
        activity.web().webViewClient.onPageFinished(activity.findViewById(R.id.web), server)
        assertFalse(refresh.isRefreshing)
        fun drag(action: Int, x: Float, y: Float) = refresh.onInterceptTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        drag(MotionEvent.ACTION_DOWN, 100f, 100f)
        // A move of 200 px sideways and 60 px down is not intercepted, so it reaches the page; 5
        // px sideways and 200 px down is intercepted as a pull.
        assertFalse(drag(MotionEvent.ACTION_MOVE, 300f, 160f))
        drag(MotionEvent.ACTION_DOWN, 100f, 100f)
        assertTrue(drag(MotionEvent.ACTION_MOVE, 105f, 300f))
    }

    @Test
    fun mainFrameErrorShowsOfflinePanel() {
        val activity = launch().get()
        val web = activity.findViewById<WebView>(R.id.web)!!
        val pages = activity.web().webViewClient
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        }
        // A sub-resource error leaves the panel hidden; a main-frame error shows it with just the
        // host.
        pages.onReceivedError(web, request("$server/logo.png", mainFrame = false), error)
        assertFalse(activity.shown(R.id.offline))
        pages.onReceivedError(web, request(server), error)
        val text = activity.findViewById<TextView>(R.id.offline_text)!!.text.toString()
        assertEquals(app.getString(R.string.offline_text, "erp.example.com"), text)
        // Retry hides the panel and reloads once; a further error followed by offline_connect
        // swaps to the connect panel.
        activity.click(R.id.offline_retry)
        assertFalse(activity.shown(R.id.offline))
        assertEquals(1, activity.web().reloadInvocations)
        pages.onReceivedError(web, request(server), error)
        activity.click(R.id.offline_connect)
        assertTrue(activity.shown(R.id.connect))
    }

    @Test
    fun alertLabelOpensMachinesPage() {
        // "machines" at launch loads /machines/. On a new intent, the unmapped "reports" keeps the
        // current root page, while "machines" navigates.
        assertEquals("$server/machines/", launch(open = "machines").get().web().lastLoadedUrl)
        val controller = launch()
        controller.newIntent(Intent().putExtra(Alerts.EXTRA_OPEN, "reports"))
        assertEquals(server, controller.get().web().lastLoadedUrl)
        controller.newIntent(Intent().putExtra(Alerts.EXTRA_OPEN, "machines"))
        assertEquals("$server/machines/", controller.get().web().lastLoadedUrl)
    }

    @Test
    fun pageBridgeSavesPushConfigurationAndHandsBackToken() {
        val activity = launch().get()
        // Fetches the bridge by its script name. call invokes methods by reflection and checks the
        // annotation, since the WebView exposes only annotated methods.
        val bridge = activity.web().getJavascriptInterface("ErpPush")
        fun call(name: String, vararg args: String): Any? {
            val method = bridge.javaClass.methods.first { it.name == name }
            assertTrue(method.isAnnotationPresent(JavascriptInterface::class.java))
            return method.invoke(bridge, *args)
        }
        call("requestToken")
        // With no configuration the quoted empty token shows up as "" in the script.
        assertEquals("window.onErpPushToken && onErpPushToken(\"\")", activity.web().lastEvaluatedJavascript)
        // An incomplete configuration returns false; a complete one returns true, starts Firebase
        // and requests the notification permission.
        assertEquals(false, call("configure", "{\"apiKey\":\"k\"}"))
        assertEquals(true, call("configure", CONFIG))
        assertEquals("erp-test", FirebaseApp.getInstance().options.projectId)
        assertArrayEquals(arrayOf(POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }
}
