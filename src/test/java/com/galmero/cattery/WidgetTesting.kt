/*
 * Robolectric helpers for widget tests. place binds a widget id to one provider, hides every other
 * provider from the update broadcast through keepOnlyProviders, sends the update and, through
 * drawn and settle, waits for the work it triggers before reading the view the host holds. The
 * View extensions read text, visibility and click targets from that view, and Api is a local HTTP
 * server that supplies scripted responses.
 */
package com.galmero.cattery

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.widget.WidgetUpdater
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Host-side helpers for the widget tests: prefs, placed widgets, the update executor and a loopback API. */
object WidgetTesting {
    /**
     * A getter rather than a stored value, so each test sees its own Application.
     */
    val app: Application get() = RuntimeEnvironment.getApplication()
    val prefs get() = app.getSharedPreferences("cattery_widgets", 0)
    val manager: AppWidgetManager get() = AppWidgetManager.getInstance(app)

    fun seed(vararg pairs: Pair<String, String>) {
        val e = prefs.edit()
        for ((k, v) in pairs) e.putString(k, v)
        // commit writes synchronously, so the values are stored before any widget reads them.
        e.commit()
    }

    /**
     * Robolectric delivers an explicit broadcast to every receiver whose filter matches, so all nine providers
     * would draw each APPWIDGET_UPDATE; the device delivers it to the named one only. Keep only [kept].
     */
    fun keepOnlyProviders(vararg kept: Class<*>) {
        // Parked receivers belong to the app they were taken from, so a new test's app starts with
        // an empty map.
        if (parkedFor !== app) parked.clear().also { parkedFor = app }
        // A kept provider parked by an earlier call is registered again with its saved filter.
        for (cls in kept) parked.remove(cls)?.let { (r, filter) -> app.registerReceiver(r, filter) }
        // toList takes a copy, so unregistering inside the loop cannot disturb the iteration.
        for (w in shadowOf(app).registeredReceivers.toList()) {
            val r = w.broadcastReceiver
            if (r.javaClass in WidgetUpdater.widgetProviders && r.javaClass !in kept) {
                parked[r.javaClass] = r to w.intentFilter
                app.unregisterReceiver(r)
            }
        }
        shadowOf(manager).setAlwaysRecreateViewsDuringUpdate(true)
    }

    private val parked = mutableMapOf<Class<*>, Pair<BroadcastReceiver, IntentFilter>>()
    private var parkedFor: Application? = null

    /** Binds [id] to [provider] at the given size and sends the update broadcast as the launcher does. */
    fun place(provider: Class<*>, id: Int, widthDp: Int, heightDp: Int): View {
        keepOnlyProviders(provider)
        val options = Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, heightDp)
        }
        val cn = ComponentName(app, provider)
        manager.bindAppWidgetIdIfAllowed(id, cn, options)
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(cn)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        return drawn(id)
    }

    /** Runs posted work and waits for the widget executor, then gives the view the host shows for [id]. */
    fun drawn(id: Int): View {
        settle()
        return shadowOf(manager).getViewFor(id)
    }

    fun settle() {
        // Two rounds cover work that the looper hands to the executor and the executor hands back;
        // the last idle runs what the final round posted.
        repeat(2) {
            shadowOf(Looper.getMainLooper()).idle()
            // get blocks until the empty task has run.
            WidgetUpdater.executor.submit {}.get()
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

    fun View.shown(id: Int): Boolean = findViewById<View>(id).visibility == View.VISIBLE

    /** The deep link a click on [id] opens. */
    fun View.link(id: Int): String? {
        // No click handler gives null; otherwise the click runs and the data URI of the next
        // started activity, if there is one, is returned.
        val pending = shadowOf(findViewById<View>(id)).onClickListener ?: return null
        pending.onClick(findViewById(id))
        return shadowOf(app).nextStartedActivity?.dataString
    }

    /** A loopback HTTP server answering JSON per path; it records each request as "METHOD path body". */
    class Api : AutoCloseable {
        val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())
        val routes = mutableMapOf<String, Pair<Int, String>>()
        val files = mutableMapOf<String, ByteArray>()
        /**
         * Port 0 lets the system pick a free port, and baseUrl reads back the one chosen.
         */
        private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex -> answer(ex) }
            start()
        }
        val baseUrl = "http://127.0.0.1:${server.address.port}/"

        private fun answer(ex: HttpExchange) {
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            // Each record is the method, the URI with its query, the Authorization header (the
            // text null when absent) and the body, trimmed at both ends.
            requests.add("${ex.requestMethod} ${ex.requestURI} ${ex.requestHeaders.getFirst("Authorization")} $body".trim())
            // A path in files always answers 200 with those bytes; otherwise the route's code and
            // text are used, or 404 with "{}".
            val (code, text) = if (ex.requestURI.path in files) 200 to "" else routes[ex.requestURI.path] ?: (404 to "{}")
            val bytes = files[ex.requestURI.path] ?: text.toByteArray()
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }

        /**
         * Stops at once without waiting for exchanges in progress.
         */
        override fun close() = server.stop(0)
    }
}
