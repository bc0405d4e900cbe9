/*
 * At startup it starts Fcm, creates notification channels while ignoring any failure, then
 * schedules CheckAlarm.
 */
package com.garsatro.vpn

import android.app.Application

class GarsaTroApp : Application() {

    override fun onCreate() {
        super.onCreate()

        Fcm.start(this)
        runCatching { Notifier.channels(this) }
        CheckAlarm.next(this)
    }
}
