/*
 * Bridges a Flutter UI to a Go engine, exposed as Mobile, and to GorzVpnService: a method channel
 * takes commands, and an event channel sends status maps of code, message and data back through
 * emitEvent. A connect call checks for a network route and gets VPN consent, parking its arguments
 * for onActivityResult if the system dialog is needed. startVpnService then runs the engine on
 * worker threads and starts the Android VPN service only after the engine connects. The status
 * listeners installed by onListen and by startVpnService replace each other, and
 * userInitiatedDisconnect tells a user stop from a dropped session.
 */
package com.taltevel.taltevel

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.WindowManager
import com.taltevel.taltevel.GorzVpnService.LockdownSupport
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import mobile.Mobile
import mobile.StatusListener
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class MainActivity: FlutterActivity() {

    // ── VPN permission ────────────────────────────────────────────────────────
    private val CHANNEL = "com.taltevel/tunnel"
    /**
     * Stream name for status events; when Dart subscribes to it, onListen runs and sets eventSink.
     */
    private val EVENT_CHANNEL = "com.taltevel/tunnel_events"
    /**
     * Connect call waiting on the system VPN consent screen. onActivityResult answers and clears
     * it, or it gets CONNECT_SUPERSEDED when another connect takes its place.
     */
    private var pendingResult: MethodChannel.Result? = null
    /**
     * Set true by disconnect and back to false by connect. The connect worker thread reads it
     * after Mobile.connect returns, so it is atomic: it is written on the UI thread and read on
     * another thread.
     */
    private val userInitiatedDisconnect = AtomicBoolean(false)

    /**
     * Arguments of the parked connect, replayed into startVpnService when consent comes back
     * RESULT_OK; they only matter while pendingResult is non-null.
     */
    private var pendingTransport: String = "auto"
    private var pendingDevMode: Boolean = false
    private var pendingServer:   String = ""
    /**
     * Set by onListen, and cleared by onCancel or when a send through it throws; while it is null,
     * events are dropped.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Receiver registered in configureFlutterEngine and held so onDestroy can unregister it; it
     * stays null if the receiver object was never created.
     */
    private var simReceiver: android.content.BroadcastReceiver? = null

    /** Forwards an event to Flutter; drops it when no listener is attached. */
    private fun emitEvent(data: Map<String, Any>) {
        // Read once into a local so the null check and the send use the same sink.
        val sink = eventSink
        if (sink == null) {
            return
        }
        try { sink.success(data) }
        catch (t: Throwable) {
            // A sink that throws is dropped, and later events are discarded until onListen
            // supplies a new one.
            eventSink = null
        }
    }

    /**
     * Delegates the language choice to GorzVpnService.uiIsFarsi; several places below check
     * whether the first configured locale is "fa" instead.
     */
    private fun isFarsi(): Boolean = GorzVpnService.uiIsFarsi(this)

    /**
     * True when a VPN network belongs to another app's uid, or when a VPN
     * network of unknown owner exists while this app neither runs nor holds
     * a block.
     */
    private fun isOtherVpnActive(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // Keeps the capabilities of every network with the VPN transport; networks whose
        // capabilities come back null are skipped.
        val vpnNetworks = cm.allNetworks.mapNotNull { net ->
            cm.getNetworkCapabilities(net)?.takeIf { it.hasTransport(NetworkCapabilities.TRANSPORT_VPN) }
        }

        val myUid = Process.myUid()
        // A VPN whose owner cannot be read could be this app's own tunnel or block, so it only
        // counts when neither is active.
        val selfActive = GorzVpnService.isRunning || GorzVpnService.holdingBlock
        // One owner uid per VPN network, -1 when it cannot be read.
        val vpnUids = vpnNetworks.map { readVpnOwnerUid(it) }

        var unknownOwnerSeen = false
        // Worked example: uids [-1, myUid] with the service running set unknownOwnerSeen, but
        // selfActive makes the result false. Uids [-1] with nothing running give true. Any uid
        // other than -1 and myUid returns true at once.
        val otherVpn = run {
            for (uid in vpnUids) {
                if (uid == -1) {
                    unknownOwnerSeen = true
                    continue
                }
                // A VPN owned by another uid always counts.
                if (uid != myUid) return@run true
            }
            unknownOwnerSeen && !selfActive
        }
        return otherVpn
    }

    /** No-op hook called when another app holds always-on VPN. */
    private fun logOtherAlwaysOnOwner(ownerPackage: String, hasLabel: Boolean) {}

    /** Runs a callback, swallowing any failure. */
    private fun guardCallback(label: String, block: () -> Unit) {
        try {
            block()
        } catch (t: Throwable) {
        }
    }

    /**
     * ownerUid is read only from API 30 (R); older releases and any thrown error give -1, which
     * isOtherVpnActive treats as an unknown owner.
     */
    private fun readVpnOwnerUid(capabilities: NetworkCapabilities): Int {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return capabilities.ownerUid
            -1
        } catch (_: Throwable) {
            -1
        }
    }

    /**
     * Reads the system always-on VPN settings. SUPPORTED when the lockdown row
     * or the device_provisioned row exists, UNKNOWN otherwise or on failure.
     * Without a lockdown row the service's live always-on and lockdown flags stand.
     */
    private fun readAlwaysOnFromSettings(): LockdownProbeResult {
        return try {
            // The default of -1 marks a missing row, which keeps an absent setting apart from a
            // stored 0.
            val flag = Settings.Global.getInt(contentResolver, "always_on_vpn_lockdown", -1)
            val provisioned = Settings.Global.getInt(contentResolver, "device_provisioned", -1)
            val owner = Settings.Global.getString(contentResolver, "always_on_vpn_app")
            val ours = packageName
            when {
                // With a lockdown row, alwaysOn is true only when the always-on package equals
                // this package, and lockdown is then true only for a stored 1. For example, this
                // package with flag 0 gives (SUPPORTED, true, false), and another owner gives
                // (SUPPORTED, false, false).
                flag != -1 -> LockdownProbeResult(
                    LockdownSupport.SUPPORTED,
                    owner == ours,
                    if (owner == ours) flag == 1 else false
                )
                // A device_provisioned row alone still counts as SUPPORTED, with the service's
                // live always-on and lockdown flags.
                provisioned != -1 -> LockdownProbeResult(LockdownSupport.SUPPORTED, GorzVpnService.alwaysOnActive, GorzVpnService.lockdownActive)
                else -> LockdownProbeResult(LockdownSupport.UNKNOWN, false, false)
            }
        } catch (e: Exception) {
            // Any exception while reading settings gives UNKNOWN, and the lockdownState handler
            // then falls back to the live service values.
            LockdownProbeResult(LockdownSupport.UNKNOWN, false, false)
        }
    }

    /** Package holding always-on VPN: the secure setting first, then the global one. */
    private fun readAlwaysOnVpnPackage(): String? {
        // The Secure setting is tried first; a null, blank or unreadable value falls through to
        // the Global setting.
        val secure = try {
            Settings.Secure.getString(contentResolver, "always_on_vpn_app")
        } catch (_: Exception) {
            null
        }
        if (secure != null && secure.isNotBlank()) return secure
        return try {
            Settings.Global.getString(contentResolver, "always_on_vpn_app")
        } catch (_: Exception) {
            null
        }
    }

    /** Asks the service to abort a pending cascade hold. */
    private fun releaseCascadeHold() {
        try {
            // CASCADE_ABORT undoes the CASCADE_BEGIN that startVpnService sends first; a failure
            // to deliver the intent is ignored.
            val abortIntent = Intent(this, GorzVpnService::class.java).setAction("CASCADE_ABORT")
            startService(abortIntent)
        } catch (e: Exception) { }
    }

    /**
     * Reports a refused VPN permission, naming the app that holds always-on
     * VPN when there is one.
     */
    private fun reportVpnPermissionRefusal(pendingResult: MethodChannel.Result?, errCode: String, errMsg: String) {
        // holder is whatever SystemUtils.trimIfNotEqual returns for the setting and this package
        // name; null selects the generic message branches.
        val holder = SystemUtils.trimIfNotEqual(readAlwaysOnVpnPackage(), packageName)
        val holderLabel = holder?.let { alwaysOnVpnAppLabel(it) }
        if (holder != null) logOtherAlwaysOnOwner(holder, holderLabel != null)
        val farsi = isFarsi()
        val userMsg = when {
            holder != null -> {
                val name = holderLabel?.trim().orEmpty()
                val detail = if (name.isNotEmpty()) {
                    if (farsi) "VPN همیشه\u200cروشن برای $name فعال است. برای اتصال آن را خاموش کنید." else "Always-on VPN is set to $name. Turn it off to connect."
                } else {
                    if (farsi) "برنامه دیگری VPN همیشه\u200cروشن را فعال کرده است. آن را خاموش کنید." else "Another app has Always-on VPN turned on. Turn it off to connect."
                }
                // A detail of 80 characters or more falls back to the nameless wording, which
                // bounds how much a long app label can stretch the message. For example, a label
                // that pushes the English sentence past 79 characters gets the generic text.
                if (detail.length < 80) detail else if (farsi) "برنامه دیگری VPN همیشه\u200cروشن را فعال کرده است. آن را خاموش کنید." else "Another app has Always-on VPN turned on. Turn it off to connect."
            }
            farsi -> "اندروید اجازه شروع VPN را نداد. تنظیمات VPN را بررسی کنید."
            else -> "Android did not allow the VPN to start. Check your VPN settings."
        }
        // The event and the error reply are both posted to the UI thread. The error goes to the
        // passed-in result, which may be null when nothing is parked; then only the event is sent.
        runOnUiThread {
            emitEvent(mapOf("code" to 2005, "message" to userMsg, "data" to ""))
            pendingResult?.error(errCode, errMsg, null)
        }
    }

    /**
     * VPN_REQUEST_CODE links the consent screen's result back in onActivityResult; the PREF_ keys
     * are one-shot flags in gorz_vpn_prefs, cleared by resetPermissionPrompts.
     */
    companion object {
        const val TAG = "TalteVel"
        const val VPN_REQUEST_CODE = 100
        const val PREF_NOTIFICATION_ASKED = "perm_notification_asked"
        const val PREF_BATTERY_ASKED = "perm_battery_asked"
    }

    /**
     * Returns the trimmed display label of an installed package, or null when the package is not
     * found, the lookup throws or the label is blank.
     */
    private fun alwaysOnVpnAppLabel(packageName: String): String? {
        try {
            val info = packageManager.getApplicationInfo(packageName, 0)
            val label = packageManager.getApplicationLabel(info).toString().trim()
            if (label.isNotEmpty()) return label
        } catch (_: Exception) {}
        return null
    }

    /**
     * True only when there is an active network whose capabilities declare INTERNET; a missing
     * network or missing capabilities count as no route.
     */
    private fun hasInternetRoute(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun requestVpnAndConnect(result: MethodChannel.Result, transport: String, devMode: Boolean, server: String) {
        // Fails before any consent prompt or engine work, with a 2005 event and a NO_INTERNET
        // error.
        if (!hasInternetRoute()) {
            val isFarsi = resources.configuration.locales.get(0).language == "fa"
            val msg = if (isFarsi) "اتصال اینترنت وجود ندارد. لطفاً وای\u200cفای یا داده تلفن همراه را فعال کنید." else "No internet connection. Please enable Wi-Fi or mobile data."
            runOnUiThread { emitEvent(mapOf("code" to 2005, "message" to msg, "data" to "")) }
            result.error("NO_INTERNET", "No network with internet route", null)
            return
        }
        if (isOtherVpnActive()) {
            // Warn only; the connect attempt still goes ahead.
            runOnUiThread {
                val isFarsi = resources.configuration.locales.get(0).language == "fa"
                val message = if (isFarsi) "یک VPN دیگر فعال است. لطفاً ابتدا آن را قطع کنید." else "Another VPN app is active. Please disconnect it first."
                emitEvent(mapOf("code" to 2010, "message" to message, "data" to ""))
            }
        }
        // prepare returns null when consent is already held, and an Intent for the consent screen
        // otherwise. A throw is reported as a refusal, with the exception class name as the error
        // message.
        val prepareIntent = try {
            VpnService.prepare(this)
        } catch (refusal: Throwable) {
            reportVpnPermissionRefusal(result, "VPN_PREPARE_REFUSED", refusal.javaClass.simpleName)
            return
        }
        if (prepareIntent != null) {
            // First time: ask user for VPN permission — keep args for retry. A call still waiting
            // on an earlier consent screen is answered, as this one takes its place.
            pendingResult?.error("CONNECT_SUPERSEDED", "A newer connect took its place", null)
            pendingResult   = result
            pendingTransport = transport
            pendingDevMode  = devMode
            pendingServer   = server
            // The user's answer comes back through onActivityResult with VPN_REQUEST_CODE.
            startActivityForResult(prepareIntent, VPN_REQUEST_CODE)
        } else {
            // Permission already granted — start directly
            startVpnService(result, transport, devMode, server)
        }
    }

    /**
     * Runs the whole connect sequence on a background thread so the sleeps and polling below never
     * block the UI; result is answered on the UI thread once the outcome is known.
     */
    private fun startVpnService(result: MethodChannel.Result, transport: String, devMode: Boolean, server: String) {
        Thread {
            try {
                runOnUiThread {
                    try {
                        // CASCADE_BEGIN reaches the service before the engine connects. Each
                        // failure path of this method sends CASCADE_ABORT through
                        // releaseCascadeHold to undo it.
                        val svc = Intent(this, GorzVpnService::class.java).setAction("CASCADE_BEGIN")
                        startForegroundService(svc)
                    } catch (e: Exception) { }
                }
                runOnUiThread {
                    val msg = "Connecting via ${transport}..."
                    emitEvent(mapOf("code" to 1002, "message" to msg, "data" to "transport=${transport}"))
                }

                // ── Go-engine status listener ───────────────────────────────
                // Tracks connect/error state and forwards each event to Flutter.
                val goConnected = AtomicBoolean(false)
                // goConnected and goError are shared by the status listener, the connect thread
                // and the waiting loop below: goConnected ends the wait with success, and a
                // non-null goError ends it with failure.
                val goError = AtomicReference<String?>(null)
                // This listener replaces the one onListen installed, so engine events go through
                // it from here on.
                Mobile.setStatusListener(object : StatusListener {
                    override fun onStatus(code: Long, message: String?, data: String?) {
                        var status = code.toInt()
                        var text = message
                        try {
                            // This listener takes the place of onListen's, so it stores the active
                            // transport the same way.
                            GorzVpnService.noteTransportFromStatus(this@MainActivity, status, message)
                            GorzVpnService.storeTransportFromStatus(this@MainActivity, status, message)
                            when {
                                // Progress text for 1003 is swapped for its Farsi version when the
                                // UI is Farsi; texts with no Farsi version pass through unchanged.
                                status == 1003 -> {
                                    if (isFarsi()) text = translateDesertProgress(text)
                                }
                                // An engine 1004 is not forwarded as is. It sets goConnected,
                                // sends STATE_CONNECTED to the service and goes to Flutter as a
                                // 1009 progress line. The 1004 "Connected" event is sent later,
                                // and only if the VPN service comes up.
                                status == 1004 -> {
                                    goConnected.set(true)
                                    try { startService(Intent(this@MainActivity, GorzVpnService::class.java).setAction("STATE_CONNECTED")) }
                                    catch (e: Exception) { }
                                    text = if (isFarsi()) "تقریباً آماده\u200cایم، در حال نهایی کردن اتصال..." else "Almost there, finalising your connection..."
                                    status = 1009
                                }
                                // Any code of 2000 or above stores its message as the error and so
                                // ends the wait loop; a null message stores null and does not end
                                // it.
                                status >= 2000 -> goError.set(text)
                            }
                            // Snapshot into vals so the posted lambda sends the code and text as
                            // they are at this moment.
                            val emitCode = status
                            val emitMessage = text
                            runOnUiThread {
                                emitEvent(mapOf("code" to emitCode, "message" to (emitMessage ?: ""), "data" to (data ?: "")))
                            }
                        } catch (e: Throwable) { }
                    }
                })

                // Run the blocking connect on its own thread.
                Thread {
                    try {
                        // Mobile.connect blocks for the life of the session. A non-empty return
                        // string or a throw records an error, which only ends the wait if the
                        // engine has not connected yet.
                        val errMsg = Mobile.connect(transport, devMode, server)
                        if (errMsg != null && errMsg.isNotEmpty()) goError.set(errMsg)
                    } catch (e: Throwable) {
                        goError.set(e.message ?: "connect threw")
                    }
                    // Connect returned after the session was up: report the loss
                    // unless the user disconnected.
                    if (goConnected.get() && !userInitiatedDisconnect.get()) {
                        // The kill switch decides both the wording and the service action:
                        // KILL_SWITCH_TRIP while it is on, STOP otherwise.
                        runOnUiThread {
                            val message = if (GorzVpnService.killSwitchEnabled) {
                                if (isFarsi()) "اتصال قطع شد: قفل امنیتی فعال است، اینترنت مسدود شد" else "Connection lost: kill switch active, internet blocked"
                            } else if (isFarsi()) {
                                "اتصال قطع شد"
                            } else {
                                "Connection lost"
                            }
                            emitEvent(mapOf("code" to 2004, "message" to message, "data" to ""))
                            val stop = if (GorzVpnService.killSwitchEnabled) "KILL_SWITCH_TRIP" else "STOP"
                            startService(Intent(this, GorzVpnService::class.java).setAction(stop))
                        }
                    }
                }.start()

                // Wait up to 960 s for the engine to connect or fail.
                for (i in 1..960) {
                    // Both flags are checked before each one-second sleep, so an outcome is seen
                    // within about a second; 960 rounds come to 16 minutes.
                    if (goConnected.get()) break
                    if (goError.get() != null) break
                    Thread.sleep(1000)
                }

                // On timeout or an engine error, the engine is stopped, the cascade hold released
                // and CONNECT_FAILED returned, with the stored error text or "timeout" when none
                // was set.
                if (!goConnected.get()) {
                    try { Mobile.disconnect() } catch (_: Exception) {}
                    runOnUiThread { releaseCascadeHold() }
                    runOnUiThread {
                        val isFarsi = resources.configuration.locales.get(0).language == "fa"
                        val message = if (isFarsi) {
                            "اتصال ناموفق: ${goError.get() ?: "زمان پاسخ تمام شد"}"
                        } else {
                            "Connection failed: ${goError.get() ?: "timeout"}"
                        }
                        emitEvent(mapOf("code" to 2005, "message" to message, "data" to ""))
                        result.error("CONNECT_FAILED", goError.get() ?: "timeout", null)
                    }
                    return@Thread
                }

                // Engine connected: start the Android VPN service
                runOnUiThread { startForegroundService(Intent(this, GorzVpnService::class.java)) }
                // The service is started without an action only now, after the engine has
                // connected.
                var serviceStarted = false
                // Polls GorzVpnService.isRunning every 500 ms, for at most 20 × 500 ms = 10 s.
                for (i in 1..20) {
                    if (GorzVpnService.isRunning) {
                        serviceStarted = true
                        break
                    }
                    Thread.sleep(500)
                }
                // Fixed pauses, 1.2 s when the service came up and then 1.5 s in either case,
                // space the 1009 line from the final outcome.
                if (serviceStarted) Thread.sleep(1200)
                runOnUiThread {
                    val msg = if (isFarsi())
                        "در حال ایمن\u200cسازی جلسه شما..."
                    else "Nearly ready, securing your session..."
                    emitEvent(mapOf("code" to 1009, "message" to msg, "data" to ""))
                }
                Thread.sleep(1500)
                val started = serviceStarted
                runOnUiThread {
                    // Only here does Flutter get the 1004 "Connected" event and true as the
                    // connect result, and the one-time battery exemption prompt is tried.
                    if (started) {
                        val msg = if (isFarsi()) "متصل شد" else "Connected"
                        emitEvent(mapOf("code" to 1004, "message" to msg, "data" to ""))
                        requestBatteryOptimizationExemption()
                        result.success(true)
                    } else {
                        val msg = if (isFarsi()) "خطا در راه\u200cاندازی" else "VPN failed"
                        emitEvent(mapOf("code" to 2005, "message" to msg, "data" to ""))
                        result.error("VPN_FAILED", "VPN service did not start", null)
                        releaseCascadeHold()
                    }
                }

            } catch (e: Exception) {
                // Also catches an InterruptedException from any of the sleeps; the reply is
                // VPN_FAILED with the exception message, and the cascade hold is released.
                runOnUiThread {
                    result.error("VPN_FAILED", e.message, null)
                    releaseCascadeHold()
                }
            }
        }.start()
    }
    // Farsi versions of the engine's English progress lines; other text passes through.
    private fun translateDesertProgress(msg: String?): String? = when (msg) {
        "Knocking on thousands of doors..." -> "در حال کوبیدن هزاران در..."
        "Whispering to resolvers around the world..." -> "زمزمه با رزولورهای سراسر جهان..."
        "Listening for a friendly echo..." -> "در انتظار پاسخی آشنا..."
        "Searching for a safe passage..." -> "در جست\u200cوجوی گذرگاهی امن..."
        "Looking for the best route..." -> "در جست\u200cوجوی بهترین مسیر..."
        "Routes confirmed, opening tunnel..." -> "مسیرها تأیید شد، در حال باز کردن تونل..."
        "Session ready, almost there..." -> "جلسه آماده است، تقریباً آماده\u200cایم..."
        "Finding a new route for you..." -> "در حال یافتن مسیر جدید..."
        "Almost there, hang tight!" -> "تقریباً رسیدیم، کمی صبر..."
        "Securing your session..." -> "در حال ایمن\u200cسازی جلسه شما..."
        "Trying another way..." -> "در حال تلاش از راه دیگر..."
        "Route found, securing your connection..." -> "مسیر پیدا شد، در حال ایمن\u200cسازی..."
        "Almost there, securing connection..." -> "تقریباً آماده، در حال ایمن\u200cسازی..."
        "Looking for fast routes..." -> "در حال جست\u200cوجوی مسیرهای سریع..."
        else -> msg
    }

    /**
     * Runs when the Flutter engine is attached. It gives Go its files directory, carrier and
     * battery saver state, then registers both channels and the block-state bridge.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Set before any channel handler exists, so no Dart call can reach Mobile before this
        // runs.
        Mobile.setFilesDir(filesDir.absolutePath)

        // Push the carrier name to Go now and again on every SIM or
        // connectivity change.
        val pushCarrier: () -> Unit = {
            try {
                val tm = getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                val op = tm?.networkOperatorName ?: ""
                // An empty operator name is not pushed.
                if (op.isNotEmpty()) Mobile.setCarrier(op)
            } catch (_: Exception) {}
        }
        pushCarrier()

        try {
            val simFilter = IntentFilter().apply {
                addAction("android.telephony.action.SIM_APPLICATION_STATE_CHANGED")
                addAction("android.intent.action.SIM_STATE_CHANGED")
                // CONNECTIVITY_ACTION is included so network changes also refresh the carrier; the
                // receiver ignores which action fired.
                addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION)
            }
            // Kept so onDestroy can unregister it.
            simReceiver = object : android.content.BroadcastReceiver() {
                override fun onReceive(ctx: android.content.Context?, intent: android.content.Intent?) { pushCarrier() }
            }
            registerReceiver(simReceiver, simFilter)
        } catch (e: Exception) { }

        // Report battery saver state to Go.
        try {
            val pm = getSystemService(Context.POWER_SERVICE) as? PowerManager
            // Read once at setup; later changes to power save mode are not pushed from here.
            Mobile.setBatterySaver(pm?.isPowerSaveMode == true)
        } catch (e: Exception) { }

        // Most branches reply straight away. connect and disconnect reply later, from worker
        // threads or from onActivityResult.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "getProxyAddress" -> result.success("127.0.0.1:1080")
                    "setOrchidFleetSubset" -> {
                        // A missing csv argument is sent as an empty string; an engine throw comes
                        // back as a Flutter error with its message.
                        val csv = call.argument<String>("csv") ?: ""
                        try { Mobile.setOrchidFleetSubset(csv); result.success(null) }
                        catch (e: Throwable) { result.error("orchid-subset-failed", e.message, null) }
                    }
                    "setDesertFleetSubset" -> {
                        val csv = call.argument<String>("csv") ?: ""
                        try { Mobile.setDesertFleetSubset(csv); result.success(null) }
                        catch (e: Throwable) { result.error("desert-subset-failed", e.message, null) }
                    }
                    "serverList" -> {
                        result.success(Mobile.serverList())
                    }
                    "blockingState" -> {
                        // Three GorzVpnService flags, read at call time and returned as one map.
                        result.success(mapOf(
                            "blocking" to GorzVpnService.holdingBlock,
                            "killSwitch" to GorzVpnService.killSwitchEnabled,
                            "running" to GorzVpnService.isRunning
                        ))
                    }

                    "connect" -> {
                        val transport = call.argument<String>("transport") ?: "auto"
                        val devMode   = call.argument<Boolean>("devMode") ?: false
                        val server    = call.argument<String>("server") ?: ""
                        // Transport and server are stored before the attempt, so they persist even
                        // when the connect fails.
                        getSharedPreferences("gorz_vpn_prefs", Context.MODE_PRIVATE).edit().putString("last_transport", transport).putString("last_server", server).apply()
                        // Cleared so that a drop of the new session is reported as a lost
                        // connection.
                        userInitiatedDisconnect.set(false)
                        requestVpnAndConnect(result, transport, devMode, server)
                    }
                    "disconnect" -> {
                        // Set first so that when Mobile.connect returns on the connect thread, the
                        // return counts as a user stop and no loss is reported.
                        userInitiatedDisconnect.set(true)
                        // Stop the engine, then the service, one second apart,
                        // and report "Disconnected" last.
                        Thread {
                            // The engine stops first, then STOP flagged user_initiated goes to the
                            // service, then stopService a second later. The 1006 event and the
                            // reply come about two seconds after the call.
                            try { Mobile.disconnect() } catch (_: Exception) {}
                            runOnUiThread {
                                try {
                                    startService(
                                        Intent(this, GorzVpnService::class.java).setAction("STOP").putExtra("user_initiated", true)
                                    )
                                } catch (_: Exception) {}
                            }
                            Thread.sleep(1000)
                            runOnUiThread {
                                try { stopService(Intent(this, GorzVpnService::class.java)) }
                                catch (_: Exception) {}
                            }
                            Thread.sleep(1000)
                            runOnUiThread {
                                val isFarsi = try { resources.configuration.locales.get(0).language == "fa" } catch (_: Exception) { false }
                                val message = if (isFarsi) "قطع شد" else "Disconnected"
                                emitEvent(mapOf("code" to 1006, "message" to message, "data" to ""))
                                result.success(null)
                            }
                        }.start()
                    }
                    "isRunning" -> result.success(GorzVpnService.isRunning)
                    "getActiveTransport" -> {
                        val pair = GorzVpnService.readActiveTransport(this)
                        result.success(mapOf("codename" to pair.first, "tier" to pair.second))
                    }
                    // Disarm the kill switch and release any active block,
                    // returning whether one was held.
                    "disableKillSwitchAndRelease" -> {
                        // Read before the kill switch is disarmed, so the reply tells whether a
                        // block was held at call time; STOP is sent only in that case.
                        val blocked = GorzVpnService.holdingBlock
                        GorzVpnService.killSwitchEnabled = false
                        if (blocked) {
                            try {
                                startService(Intent(this, GorzVpnService::class.java).setAction("STOP").putExtra("user_initiated", true))
                            } catch (e: Exception) { }
                        }
                        result.success(blocked)
                    }
                    "setActiveTransport" -> {
                        val codename = call.argument<String>("codename") ?: ""
                        // Missing arguments become an empty codename and tier 0, the same pair the
                        // 1006 handling in onListen uses to clear the transport.
                        val tier     = call.argument<Int>("tier") ?: 0
                        GorzVpnService.setActiveTransport(this, codename, tier)
                        result.success(null)
                    }

                    // ── Kill switch ────────────────────
                    "setKillSwitch" -> {
                        val enabled = call.argument<Boolean>("enabled") ?: false
                        // The connect thread reads this flag after a drop and sends
                        // KILL_SWITCH_TRIP instead of STOP while it is true.
                        GorzVpnService.killSwitchEnabled = enabled
                        result.success(null)
                    }
                    // Whether another app's VPN is active.
                    "isOtherVpnActive" -> result.success(isOtherVpnActive())

                    // ── Battery-optimization exemption ─────────────────
                    // Whether this app is exempt from battery optimization.
                    "batteryOptimizationState" -> {
                        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
                        result.success(mapOf("exempt" to pm.isIgnoringBatteryOptimizations(packageName)))
                    }
                    // Ask for the exemption on demand.
                    "openBatteryOptimizationSettings" -> result.success(SystemUtils.requestIgnoreBatteryOptimization(this, packageName))

                    // ── Lockdown state ──
                    // Live service state, replaced by the system settings when those
                    // report SUPPORTED (API 29+).
                    "lockdownState" -> {
                        // Example: on API 29 or later with an always_on_vpn_lockdown or
                        // device_provisioned row, the settings result wins. Otherwise the live
                        // service fields are sent. The state name is lowercased, so SUPPORTED
                        // becomes "supported".
                        val live = LockdownProbeResult(
                            GorzVpnService.lockdownState,
                            GorzVpnService.alwaysOnActive,
                            GorzVpnService.lockdownActive
                        )
                        val persisted = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) readAlwaysOnFromSettings() else null
                        val probe = if (persisted != null && persisted.state == LockdownSupport.SUPPORTED) persisted else live
                        result.success(mapOf("state" to probe.state.name.lowercase(), "alwaysOn" to probe.alwaysOn, "lockdown" to probe.lockdown))
                    }
                    // ── Connection clock: connect time in ms, -1 when unknown ─────
                    "connectedSinceMs" -> result.success(GorzVpnService.connectedAtMs ?: -1L)

                    // ── App version name ────────────
                    "version" -> {
                        // versionName can be null, and "unknown" is sent in that case.
                        val ver = packageManager.getPackageInfo(packageName, 0).versionName
                        result.success(ver ?: "unknown")
                    }

                    "resetPermissionPrompts" -> {
                        resetPermissionPrompts()
                        result.success(true)
                    }

                    // Opens the Android VPN settings screen.
                    "openVpnSettings" -> {
                        try {
                            // Started with NEW_TASK; when no activity handles the intent, the
                            // reply is false rather than an error.
                            startActivity(Intent("android.settings.VPN_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                            result.success(true)
                        } catch (e: Exception) {
                            result.success(false)
                        }
                    }
                    else -> result.notImplemented()
                }
            }

        // ── EventChannel for engine status ──────────────────
        EventChannel(flutterEngine.dartExecutor.binaryMessenger, EVENT_CHANNEL)
            .setStreamHandler(object : EventChannel.StreamHandler {
                // Runs when Dart subscribes. It stores the sink and installs a listener that
                // forwards each engine status; a later startVpnService replaces this listener.
                override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                    eventSink = events
                    try { Mobile.setStatusListener(object : StatusListener {
                        override fun onStatus(code: Long, message: String?, data: String?) {
                            val activity = this@MainActivity
                            try {
                                // The Long code is narrowed to Int for the comparisons and for the
                                // event map.
                                val code = code.toInt()
                                GorzVpnService.noteTransportFromStatus(activity, code, message)
                                // Record the active transport
                                if (code == 1010 || code == 1012) {
                                    // For 1010 and 1012 the trimmed message is stored as the
                                    // codename and the code itself as the tier; a blank message
                                    // leaves the stored transport as it was. 1006 clears it to
                                    // empty and 0.
                                    val codename = (message ?: "").trim()
                                    if (codename.isNotEmpty()) {
                                        GorzVpnService.setActiveTransport(activity, codename, code)
                                    }
                                } else if (code == 1006) {
                                    GorzVpnService.setActiveTransport(activity, "", 0)
                                }
                                runOnUiThread {
                                    emitEvent(mapOf("code" to code, "message" to (message ?: ""), "data" to (data ?: "")))
                                }
                            } catch (e: Throwable) { }
                        }
                    }) } catch (_: Exception) {}
                }
                // Without a sink, emitEvent discards events until the next onListen.
                override fun onCancel(arguments: Any?) { eventSink = null }
            })

        // Bridge the service's block decisions into the event stream.
        GorzVpnService.blockStateListener = { blocked ->
            val farsi = isFarsi()
            val message = when {
                blocked && farsi -> "اینترنت برای محافظت از شما مسدود است"
                blocked -> "Internet blocked to protect you"
                farsi -> "مسدودسازی پایان یافت"
                else -> "Block released"
            }
            runOnUiThread {
                try {
                    // A blocked value of true emits 2007 and false emits 2011; the text is chosen
                    // before the post, on whatever thread the service calls from.
                    val code = if (blocked) 2007 else 2011
                    emitEvent(mapOf("code" to code, "message" to message, "data" to ""))
                } catch (_: Exception) {}
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Keep sensitive onscreen content out of recents/screenshots.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        // Runs after FLAG_SECURE is set, so the Flutter view is created in a window that already
        // blocks screenshots and previews in recents.
        super.onCreate(savedInstanceState)
        // Report SDK level and total memory to Go.
        try {
            val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memInfo = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
            // SDK level and total RAM in bytes go to the engine as longs; if anything throws,
            // nothing is sent.
            Mobile.setDeviceCapabilities(Build.VERSION.SDK_INT.toLong(), memInfo.totalMem)
        } catch (t: Throwable) {
        }
        // Asks for the notification permission at most once, until resetPermissionPrompts clears
        // the flag.
        requestNotificationPermission()
    }

    /** Requests POST_NOTIFICATIONS once on API 33+. */
    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so below that there is
        // nothing to ask.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED) return

        val prefs = getSharedPreferences("gorz_vpn_prefs", Context.MODE_PRIVATE)
        // The flag is written before the request, so a dismissed or denied prompt is not shown
        // again until resetPermissionPrompts removes it.
        if (prefs.getBoolean(PREF_NOTIFICATION_ASKED, false)) return
        // Mark asked before requesting.
        prefs.edit().putBoolean(PREF_NOTIFICATION_ASKED, true).apply()
        requestPermissions(
            arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0
        )
    }

    /** Clears the one-shot permission-prompt guards. */
    fun resetPermissionPrompts() {
        // Removes both keys so the next eligible launch or successful connect prompts again.
        getSharedPreferences("gorz_vpn_prefs", Context.MODE_PRIVATE).edit().remove(PREF_NOTIFICATION_ASKED).remove(PREF_BATTERY_ASKED).apply()
    }

    /**
     * Asks once for battery-optimization exemption; the asked flag is only
     * written when the request was made.
     */
    private fun requestBatteryOptimizationExemption() {
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        val pkg = packageName
        // Already exempt: nothing is asked and the flag stays unwritten.
        if (pm.isIgnoringBatteryOptimizations(packageName)) return

        val prefs = getSharedPreferences("gorz_vpn_prefs", Context.MODE_PRIVATE)
        if (prefs.getBoolean(PREF_BATTERY_ASKED, false)) return

        // The Boolean returned by requestIgnoreBatteryOptimization decides whether the flag is
        // set, so an attempt that returns false is tried again after a later successful connect.
        if (SystemUtils.requestIgnoreBatteryOptimization(this, pkg)) {
            // Mark asked so we never re-prompt on next launch
            prefs.edit().putBoolean(PREF_BATTERY_ASKED, true).apply()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only the VPN consent request is handled here; the parked connect is either resumed or
        // answered with an error.
        if (requestCode == VPN_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // With RESULT_OK the stored arguments are replayed; when nothing is parked, the
                // result is ignored.
                pendingResult?.let { startVpnService(it, pendingTransport, pendingDevMode, pendingServer) }
            } else {
                // Another app holding always-on VPN explains the refusal; report it.
                val holder = SystemUtils.trimIfNotEqual(readAlwaysOnVpnPackage(), packageName)
                // A holder other than this app gets VPN_ALWAYS_ON_OTHER_APP with a message naming
                // it; otherwise the refusal counts as the user declining.
                if (holder != null) {
                    reportVpnPermissionRefusal(pendingResult, "VPN_ALWAYS_ON_OTHER_APP", "always-on owned by another app")
                } else {
                    pendingResult?.error("VPN_DENIED", "User denied VPN permission", null)
                }
            }
            // Cleared on every outcome, so a later consent result cannot answer the same call
            // twice.
            pendingResult = null
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unhooks the block bridge so the service stops calling into this activity; the receiver
        // is unregistered only if one was created, and any failure is ignored.
        GorzVpnService.blockStateListener = null
        simReceiver?.let { try { unregisterReceiver(it) } catch (_: Exception) {} }
    }
}
