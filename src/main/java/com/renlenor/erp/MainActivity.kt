/*
 * Hosts the ERP web app for one saved server address and wires native pieces around it. onCreate
 * reads the address through Server.get, where ServerAddress.HOME marks "no usable server" and
 * brings up the connect panel. Otherwise the WebView loads the page picked by the launch intent's
 * open label, or the server root. askForServer is the only path that changes the address after
 * start: it saves it, updates the server field and loads it. Pages keeps server and machine links
 * inside the WebView and drives the refresh spinner and offline panel, while PushBridge lets page
 * script hand over push settings and receive a messaging token.
 */
package com.renlenor.erp

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import org.json.JSONObject

/**
 * Shows the saved ERP server in a WebView, or the connect panel when none is usable.
 * Links outside the server go to other apps; a push's "open" label picks the page.
 */
class MainActivity : Activity() {

    private lateinit var web: WebView
    private lateinit var refresh: VerticalSwipeRefreshLayout
    private lateinit var offline: View
    private lateinit var connect: View
    /**
     * Starts as HOME so the field has a value before onCreate reads storage; HOME is also the "not
     * connected" marker checked in onCreate and onNewIntent.
     */
    private var server: String = ServerAddress.HOME

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        web = findViewById(R.id.web)!!
        refresh = findViewById(R.id.refresh)!!
        offline = findViewById(R.id.offline)!!
        connect = findViewById(R.id.connect)!!

        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.webViewClient = Pages()
        // Page script reaches this object as window.ErpPush, and only methods marked
        // @JavascriptInterface are callable from the page.
        web.addJavascriptInterface(PushBridge(), "ErpPush")
        // A pull only reloads; the spinner is cleared later in Pages.onPageFinished.
        refresh.setOnRefreshListener { web.reload() }
        findViewById<View>(R.id.offline_retry)!!.setOnClickListener {
            offline.visibility = View.GONE
            web.reload()
        }
        findViewById<View>(R.id.offline_connect)!!.setOnClickListener {
            offline.visibility = View.GONE
            connect.visibility = View.VISIBLE
        }
        findViewById<View>(R.id.connect_type)!!.setOnClickListener { askForServer() }

        server = Server.get(this) ?: ServerAddress.HOME
        if (server == ServerAddress.HOME) {
            connect.visibility = View.VISIBLE
        } else {
            // alertPage returns null for labels it does not map, for example "reports", so those
            // and an absent label fall back to the server root; "machines" gives server +
            // "/machines/".
            web.loadUrl(ServerAddress.alertPage(server, intent.getStringExtra(Alerts.EXTRA_OPEN)) ?: server)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the latest push, not the launch intent.
        setIntent(intent)
        // Unlike onCreate there is no fallback to the root here: an unmapped label leaves the
        // current page as it is.
        if (server == ServerAddress.HOME) return
        ServerAddress.alertPage(server, intent.getStringExtra(Alerts.EXTRA_OPEN))?.let { web.loadUrl(it) }
    }

    private fun askForServer() {
        val input = EditText(this)
        input.setHint(R.string.connect_hint)
        AlertDialog.Builder(this)
            .setView(input)
            .setPositiveButton(R.string.connect) { _, _ ->
                val address = Server.parse(input.text.toString())
                // Server.parse refuses input such as plain http by returning null; nothing is
                // saved then and the connect panel stays up.
                if (address == null) {
                    Toast.makeText(this, R.string.connect_bad_link, Toast.LENGTH_LONG).show()
                } else {
                    // Saving persists the address across restarts, and updating the field makes
                    // onNewIntent and the offline text use the new server.
                    Server.save(this, address)
                    server = address
                    connect.visibility = View.GONE
                    web.loadUrl(address)
                }
            }
            .show()
    }

    private inner class Pages : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val uri = request.url
            // Returning false lets the WebView load the link itself. Any other link goes to
            // another app through ACTION_VIEW, and true is returned even when no app handles it,
            // so the WebView stays on the current page.
            if (Server.owns(this@MainActivity, uri) || Server.machinePage(this@MainActivity, uri)) return false
            try {
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (_: ActivityNotFoundException) {
                Toast.makeText(this@MainActivity, R.string.no_app_for_link, Toast.LENGTH_SHORT).show()
            }
            return true
        }

        override fun onPageFinished(view: WebView, url: String?) {
            // Ends the spinner started by a pull once a page load finishes.
            refresh.isRefreshing = false
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            if (!request.isForMainFrame) return
            findViewById<TextView>(R.id.offline_text)!!.text =
                getString(R.string.offline_text, ServerAddress.host(server))
            offline.visibility = View.VISIBLE
        }
    }

    /** The page hands over the push configuration and asks for the messaging token. */
    private inner class PushBridge {
        @JavascriptInterface
        fun configure(json: String): Boolean {
            // Alerts.save returns false for malformed or incomplete JSON; then nothing is started
            // and no permission is requested.
            val saved = Alerts.save(this@MainActivity, json)
            if (saved) {
                Alerts.start(this@MainActivity)
                // Bridge methods run off the UI thread, so the request is posted there; the
                // runtime notification permission exists only from API 33 (TIRAMISU).
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) runOnUiThread {
                    requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
                }
            }
            return saved
        }

        /** Answers by calling the page's window.onErpPushToken(token). */
        @JavascriptInterface
        fun requestToken() {
            // The callback may come later, so the reply hops to the UI thread for
            // evaluateJavascript. JSONObject.quote turns the token into a valid JS string literal;
            // an empty token arrives as "". The window.onErpPushToken check avoids a script error
            // when the page defines no handler.
            Alerts.token(this@MainActivity) { token ->
                runOnUiThread {
                    web.evaluateJavascript("window.onErpPushToken && onErpPushToken(${JSONObject.quote(token)})", null)
                }
            }
        }
    }
}
