/*
 * Runs a VPN service that holds up to two interfaces built the same way. One is a tunnel, made
 * when a start carries no action or a reconnect sees engine status 1004. The other is a block,
 * held when the kill switch trips or while a reconnect runs with the kill switch on. Actions
 * arrive through onStartCommand on the main thread, and the outcome is published in the
 * companion's volatile fields, with block changes also sent to blockStateListener. Every start
 * except STOP keeps a foreground notice current, and stopIfIdle, called after STOP, a cascade
 * abort and a failed reconnect, ends the service only when neither interface is held.
 */
package com.taltevel.taltevel

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import mobile.Mobile
import mobile.StatusListener
import java.net.InetAddress

/**
 * Holds the tunnel once the engine is connected, the kill-switch block and the cascade hold, and
 * reconnects on its own after a boot or a crash.
 */
class GorzVpnService : VpnService() {

    /**
     * SUPPORTED is set at each tunnel on API 29 and later, where isAlwaysOn and isLockdownEnabled
     * can be read.
     */
    enum class LockdownSupport { SUPPORTED, UNKNOWN }

    private var tunnel: ParcelFileDescriptor? = null
    /**
     * holdingBlock is only set once this is non-null, and releaseBlock clears both.
     */
    private var block: ParcelFileDescriptor? = null

    companion object {
        private const val CHANNEL_ID = "gorz_vpn_v2"
        private const val NOTICE_ID = 1
        private const val PREFS = "gorz_vpn_prefs"

        @Volatile var isRunning = false
        @Volatile var holdingBlock = false
        /**
         * Set by CASCADE_BEGIN, cleared by CASCADE_ABORT, a new tunnel or releaseAll; stopIfIdle
         * ignores it.
         */
        @Volatile var cascadeHoldActive = false
        @Volatile var killSwitchEnabled = false
        /**
         * Null unless connected; cleared by a kill-switch trip and by releaseAll.
         */
        @Volatile var connectedAtMs: Long? = null
        @Volatile var lockdownState = LockdownSupport.UNKNOWN
        @Volatile var alwaysOnActive = false
        @Volatile var lockdownActive = false
        /** Called with true when a block takes hold and false when it is released. */
        @Volatile var blockStateListener: ((Boolean) -> Unit)? = null
        @Volatile private var transportName = ""

        fun uiIsFarsi(context: Context): Boolean = context.resources.configuration.locales.get(0).language == "fa"

        fun ensureNotificationChannels(context: Context) {
            context.getSystemService(NotificationManager::class.java)
                ?.createNotificationChannel(NotificationChannel(CHANNEL_ID, "TalteVel", NotificationManager.IMPORTANCE_LOW))
        }

        fun setActiveTransport(context: Context, codename: String, tier: Int) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("active_transport", codename).putInt("active_tier", tier).apply()
        }

        fun readActiveTransport(context: Context): Pair<String, Int> {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            return Pair(prefs.getString("active_transport", null) ?: "", prefs.getInt("active_tier", 0))
        }

        /** For a listener that takes the place of MainActivity's: 1010/1012 store the transport they name, 1006 clears it. */
        fun storeTransportFromStatus(context: Context, code: Int, message: String?) {
            // For example 1010 with " falcon " stores ("falcon", 1010); a null or blank message
            // leaves the earlier entry.
            if (code == 1010 || code == 1012) message?.trim()?.takeIf { it.isNotEmpty() }?.let { setActiveTransport(context, it, code) }
            else if (code == 1006) setActiveTransport(context, "", 0)
        }

        /** A 1010/1012 status names the transport in use; a running service's notice shows it. */
        fun noteTransportFromStatus(context: Context, code: Int, message: String?) {
            if (code != 1010 && code != 1012) return
            transportName = (message ?: "").trim()
            // When the service is not running, the name waits for the next notice built.
            if (isRunning) context.getSystemService(NotificationManager::class.java)?.notify(NOTICE_ID, ongoingNotice(context))
        }

        private fun ongoingNotice(context: Context): Notification {
            ensureNotificationChannels(context)
            val farsi = uiIsFarsi(context)
            // A running tunnel wins over a held block; anything else, a cascade hold included,
            // shows the connecting text.
            val text = when {
                isRunning && transportName.isNotEmpty() -> if (farsi) "متصل از طریق $transportName" else "Connected via $transportName"
                isRunning -> if (farsi) "متصل شد" else "Connected"
                holdingBlock -> if (farsi) "اینترنت برای محافظت از شما مسدود است" else "Internet blocked to protect you"
                else -> if (farsi) "در حال اتصال…" else "Connecting…"
            }
            return Notification.Builder(context, CHANNEL_ID).setContentTitle("TalteVel").setContentText(text)
                .setSmallIcon(android.R.drawable.ic_lock_lock).setOngoing(true).build()
        }
    }

    override fun onCreate() {
        super.onCreate()
        installCrashHandler()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        // Every action but STOP, unknown ones included, enters the foreground first, as a service
        // started with startForegroundService must soon call startForeground.
        if (action != "STOP") enterForeground()
        when (action) {
            // Sent once the engine is connected.
            null -> establishTunnel()
            "STATE_CONNECTED" -> connectedAtMs = System.currentTimeMillis()
            "STOP" -> {
                // The user turned protection off: neither boot nor crash recovery restores it.
                if (intent?.getBooleanExtra("user_initiated", false) == true) {
                    // Without this flag last_transport stays for later reconnects; once it is
                    // removed, reconnect falls back to "auto".
                    getSharedPreferences(PREFS, MODE_PRIVATE).edit().remove("last_transport").apply()
                }
                // Releasing first clears isRunning and holdingBlock, so stopIfIdle then always
                // stops.
                releaseAll()
                stopIfIdle()
            }
            "KILL_SWITCH_TRIP" -> {
                closeTunnel()
                connectedAtMs = null
                holdBlock()
            }
            "CASCADE_BEGIN" -> cascadeHoldActive = true
            "CASCADE_ABORT" -> {
                cascadeHoldActive = false
                stopIfIdle()
            }
            "BOOT_RESTORE", "CRASH_RESTART" -> reconnect(action)
        }
        // With START_STICKY a system restart would bring a null intent, which this method takes as
        // the engine being connected.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        releaseAll()
        super.onDestroy()
    }

    private fun enterForeground() {
        try { startForeground(NOTICE_ID, ongoingNotice(this)) } catch (_: Exception) { }
    }

    /** All traffic is routed into the interface; the app itself is left out, so the engine goes direct. */
    private fun buildInterface(): ParcelFileDescriptor? = try {
        Builder().setSession("TalteVel")
            .addAddress(InetAddress.getByName("10.0.0.2"), 32)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
            .addDisallowedApplication(packageName)
            .establish()
    } catch (e: Exception) {
        null
    }

    private fun establishTunnel() {
        // With no interface nothing runs, and the caller's wait reports the failure.
        val fd = buildInterface() ?: return
        // The new interface exists before the old tunnel is closed and the block released, so
        // traffic is not left without an interface between them.
        closeTunnel()
        tunnel = fd
        releaseBlock()
        cascadeHoldActive = false
        isRunning = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            lockdownState = LockdownSupport.SUPPORTED
            alwaysOnActive = isAlwaysOn
            lockdownActive = isLockdownEnabled
        } else {
            lockdownState = LockdownSupport.UNKNOWN
        }
        enterForeground()
    }

    /** An interface that routes everything and forwards nothing. */
    private fun holdBlock() {
        // An existing block is reused; if none can be built, nothing changes and the listener is
        // not called.
        if (block == null) block = buildInterface() ?: return
        // Only the change from free to held is reported, so a second trip sends nothing.
        if (!holdingBlock) {
            holdingBlock = true
            blockStateListener?.invoke(true)
        }
        enterForeground()
    }

    private fun closeTunnel() {
        try { tunnel?.close() } catch (_: Exception) { }
        tunnel = null
        isRunning = false
    }

    private fun releaseBlock() {
        try { block?.close() } catch (_: Exception) { }
        block = null
        // Only a held block is reported when freed, so a tunnel that replaces no block sends
        // nothing.
        if (holdingBlock) {
            holdingBlock = false
            blockStateListener?.invoke(false)
        }
    }

    private fun releaseAll() {
        closeTunnel()
        releaseBlock()
        cascadeHoldActive = false
        connectedAtMs = null
    }

    private fun stopIfIdle() {
        if (isRunning || holdingBlock) return
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /** Reconnects in the background with the last transport, under a block while the kill switch is on. */
    private fun reconnect(action: String) {
        val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
        val transport = prefs.getString("last_transport", null)?.takeIf { it.isNotEmpty() } ?: "auto"
        val server = prefs.getString("last_server", null) ?: ""
        // The Flutter shared_preferences plugin stores its keys with a "flutter." prefix in this
        // file; a read that throws counts as off.
        val killSwitch = killSwitchEnabled || try {
            getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE).getBoolean("flutter.kill_switch", false)
        } catch (_: Exception) {
            false
        }
        // The block is held before connect begins; establishTunnel releases it once the tunnel
        // replaces it.
        if (killSwitch) holdBlock()
        val main = Handler(Looper.getMainLooper())
        Mobile.setStatusListener(object : StatusListener {
            override fun onStatus(code: Long, message: String?, data: String?) {
                noteTransportFromStatus(this@GorzVpnService, code.toInt(), message)
                storeTransportFromStatus(this@GorzVpnService, code.toInt(), message)
                // Posting to the main looper, where onStartCommand runs, keeps the descriptors
                // touched from one thread.
                if (code == 1004L) main.post {
                    connectedAtMs = System.currentTimeMillis()
                    establishTunnel()
                }
            }
        })
        Thread {
            // Mobile.connect runs on its own thread; a Throwable without a message still gives a
            // non-empty error, and a null or empty result ends the thread.
            val errMsg = try { Mobile.connect(transport, false, server) } catch (e: Throwable) { e.message ?: "connect threw" }
            if (errMsg.isNullOrEmpty()) return@Thread
            main.post {
                if (action == "BOOT_RESTORE") GorzBootReceiver.showBootRestoreNotification(this, false)
                else CrashRecovery.showCrashNotification(this, killSwitch, true)
                // As the notices say, nothing protects the traffic any more.
                releaseAll()
                stopIfIdle()
            }
        }.start()
    }

    /** Records an uncaught crash, then hands on to the handler that was there before. */
    private fun installCrashHandler() {
        // The flag lives in CrashRecovery, so a recreated service does not wrap its own handler
        // again.
        if (CrashRecovery.crashHandlerInstalled) return
        CrashRecovery.crashHandlerInstalled = true
        // The application context is captured so the handler does not keep the service alive.
        val context = applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            try { CrashRecovery.recordCrash(context, thread, error) } catch (_: Throwable) { }
            previous?.uncaughtException(thread, error)
        }
    }
}
