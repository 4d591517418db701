package com.renlenor.erp

import android.app.Application

/** Creates the notification channel and starts push alerts at process start. */
class ErpApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Alerts.channel(this)
        Alerts.start(this)
    }
}
