package com.renlenor.erp

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject

/**
 * Push alerts through Firebase Cloud Messaging. The Firebase project credentials
 * are not built into the app: they are supplied as JSON at runtime, saved, and
 * used to initialise Firebase.
 */
object Alerts {

    private const val PREFS = "erp"
    private const val KEY_CONFIG = "push_config"
    const val CHANNEL = "machine_alerts"
    const val EXTRA_OPEN = "open"

    /** Must exist before any notification is posted or Android drops it silently. */
    fun channel(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE)
            as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL,
                context.getString(R.string.alerts_channel),
                NotificationManager.IMPORTANCE_HIGH,
            )
        )
    }

    /** Validates before storing — a broken file must never reach the initialiser. */
    fun save(context: Context, json: String): Boolean {
        val valid = runCatching {
            val config = JSONObject(json)
            listOf("apiKey", "appId", "projectId", "senderId").all {
                config.getString(it).isNotBlank()
            }
        }.getOrDefault(false)
        if (valid) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_CONFIG, json).apply()
        }
        return valid
    }

    /**
     * Initialises Firebase from the saved configuration unless it is already
     * running. False when no configuration is saved or it cannot be applied.
     */
    fun start(context: Context): Boolean {
        if (FirebaseApp.getApps(context).isNotEmpty()) return true
        val json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_CONFIG, null) ?: return false
        return runCatching {
            val config = JSONObject(json)
            val options = FirebaseOptions.Builder()
                .setApiKey(config.getString("apiKey"))
                .setApplicationId(config.getString("appId"))
                .setProjectId(config.getString("projectId"))
                .setGcmSenderId(config.getString("senderId"))
                .build()
            FirebaseApp.initializeApp(context, options)
            true
        }.getOrDefault(false)
    }

    /** The system-wide switch — off means no heads-up, no sound, nothing surfaces. */
    fun allowed(context: Context): Boolean {
        val enabled = NotificationManagerCompat.from(context)
            .areNotificationsEnabled()
        val permitted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                context, android.Manifest.permission.POST_NOTIFICATIONS
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        return enabled && permitted
    }

    /** Passes the messaging token to [done], or an empty string when none is available. */
    fun token(context: Context, done: (String) -> Unit) {
        if (!start(context)) return done("")
        runCatching {
            FirebaseMessaging.getInstance()
                .token
                .addOnCompleteListener { task ->
                    done(if (task.isSuccessful) task.result ?: "" else "")
                }
        }.onFailure { done("") }
    }

}
