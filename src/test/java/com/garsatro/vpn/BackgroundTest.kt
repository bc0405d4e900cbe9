/*
 * Covers work that runs without the activity: the boot receiver, the scheduled check alarm, login
 * codes delivered to the app channel, and the Firebase messaging service. Before each test,
 * fresh() resets app state with resetApp, reloads Inbox, hides Notifier and grants notification
 * permission. Posting can then be checked through the shadow NotificationManager, and posted()
 * matches notifications by title. Waits go through waitFor, and services the code starts are
 * picked up with nextStart or startRequested.
 */
package com.garsatro.vpn

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.google.firebase.messaging.FirebaseMessagingService
import cabinet.Store
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    @get:Rule val work = WorkInit()
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private fun posted(title: String) = nm.allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE) == title }

    private lateinit var st: Store

    @Before fun fresh() {
        st = resetApp(app); Inbox.load(app)
        Notifier.visible = false
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @Test
    fun bootStartsTheVpnOnlyWithAutostartOn() {
        keyServers(st)
        ShadowVpnService.setPrepareResult(null) // согласие на VPN дано раньше
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        // Without AUTOSTART the boot broadcast starts nothing. Once the flag is set,
        // XrayVpnService is started with wait=true.
        assertNull(nextStart<XrayVpnService>())
        Prefs.setFlag(app, Prefs.AUTOSTART, true)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(nextStart<XrayVpnService>()!!.getBooleanExtra("wait", false))
    }

    @Test
    fun theAlarmsChecksFileTheHeartbeatsPushAndPostIt() {
        val am = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Picks the single scheduled alarm whose PendingIntent targets CheckAlarm and fires it by
        // hand, as the system would when it comes due.
        am.fireAlarm(am.scheduledAlarms.single { shadowOf(it.operation).savedIntent.component?.className == CheckAlarm::class.java.name })
        waitFor { posted("Новые серверы в Польше") }
        assertTrue(Inbox.items.value.any { it.id == "news-new-servers-poland" && !it.local })
        // Проверки идут дальше: извещение о новой версии.
        waitFor { posted("Вышла версия 1.0.23") }
        // Push: конфиг из пульса сохранён, но без серверов Google токена нет.
        assertNotNull(app.getSharedPreferences("inbox", 0).getString("fcm", null))
        assertEquals("", Codes.push(app))
    }

    @Test
    fun aLoginCodeFromTheAppChannelShowsAndCopyClearsIt() {
        val a = st.addAccount("codes@garsatro.ru", "password1")
        apiSignIn(a)
        CodeWatch.sync(app) // «Всегда на связи» включено по умолчанию
        // startRequested returns the started service's controller. The finally block destroys it,
        // so the service does not outlive the test.
        val keep = startRequested<CodeService>()!!
        try {
            // Reads a.phones under the store's lock, since it is written from the server's side,
            // and waits until the account lists a phone.
            waitFor { synchronized(st) { a.phones.isNotEmpty() } }
            // Turns on two-factor with only the app channel, so the next sign-in must send its
            // code to this phone.
            synchronized(st) { a.twofa = true; a.channels = listOf("app") }
            // В этот аккаунт входят на другом устройстве: код приходит сюда.
            val ch = apiSignIn(a)!!
            assertEquals("app", ch.getString("via"))
            // Waits for notification 3010, whose title must carry the code held in Codes.shown.
            waitFor { nm.getNotification(3010) != null }
            val code = Codes.shown.value!!.code
            val n = nm.getNotification(3010)
            assertEquals("Код для входа: $code", n.extras.getString(Notification.EXTRA_TITLE))
            // Sending the Скопировать action's PendingIntent and idling the main looper runs its
            // handler. The test then expects the code on the clipboard, Codes.shown cleared and
            // the notification cancelled.
            n.actions.single { it.title == "Скопировать" }.actionIntent.send()
            shadowOf(Looper.getMainLooper()).idle()
            assertNull(Codes.shown.value)
            assertNull(nm.getNotification(3010))
            assertEquals(code, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        } finally { keep.destroy() }
    }

    @Test
    fun aPushTokenIsKeptAndAPushQueuesACheck() {
        // Служба, которую система находит по действию MESSAGING_EVENT, как её запускает Firebase.
        val name = app.packageManager.resolveService(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0)!!.serviceInfo.name
        // buildService().create() runs the service's onCreate. handleIntent then routes NEW_TOKEN
        // to onNewToken and RECEIVE to onMessageReceived, so both paths run without Google Play
        // services.
        @Suppress("UNCHECKED_CAST")
        val push = Robolectric.buildService(Class.forName(name) as Class<FirebaseMessagingService>).create().get()
        push.handleIntent(Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "fcm-token-1"))
        assertEquals("fcm-token-1", Codes.push(app))
        push.handleIntent(Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "/topics/garsatro"))
        // One entry under the unique work name check_now shows that the push queued a check.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("check_now").get().size)
    }
}
