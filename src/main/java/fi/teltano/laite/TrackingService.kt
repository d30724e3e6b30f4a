/*
 * Runs location tracking as a foreground service: GPS fixes are turned into Fix records, some of
 * them are appended to a file-backed PositionQueue, and the queue is uploaded through Uploader.
 * Uploads are started by each fix, by a 30-second ticker, by a new default network and once at
 * start, and they all go through one mutex so only one upload runs at a time. Progress and errors
 * are reported through TrackingStatus, which the ticker also reads to refresh the notification. A
 * counted partial wake lock is held while any upload coroutine is in flight, and onDestroy tears
 * the listeners, scope and lock down.
 */
package fi.teltano.laite

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import fi.teltano.yhteinen.Fix
import fi.teltano.yhteinen.LowBattery
import fi.teltano.yhteinen.PositionQueue
import fi.teltano.yhteinen.SamplingPolicy
import fi.teltano.yhteinen.Uploader

import java.io.File
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import okhttp3.OkHttpClient

class TrackingService : Service(), LocationListener {
    /**
     * Any exception thrown in a coroutine of this scope ends up here and becomes a status error
     * naming only the exception class.
     */
    private val errors = CoroutineExceptionHandler { _, error ->
        TrackingStatus.update { status ->
            status.copy(
                error = "Virhe sijainnin tallennuksessa tai lähetyksessä (${error.javaClass.simpleName})",
            )
        }
    }
    /**
     * SupervisorJob keeps one failed upload from cancelling the ticker or other in-flight uploads,
     * and IO dispatch keeps queue file and network work off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + errors)
    /**
     * Serialises flushNow, so the location, ticker and network triggers never upload the same
     * queue concurrently.
     */
    private val flushLock = Mutex()
    private val uploader = Uploader(
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build(),
    )
    private lateinit var settings: DeviceSettings
    private lateinit var queue: PositionQueue
    private lateinit var locationManager: LocationManager
    private lateinit var connectivity: ConnectivityManager
    private lateinit var wakeLock: PowerManager.WakeLock
    /**
     * Guards both `flushing` and the wake lock, because holdWake runs on the main thread while
     * releaseWake runs on IO threads.
     */
    private val wakeLockGuard = Any()
    /**
     * Number of upload coroutines currently holding the wake lock. The lock is not reference
     * counted, so this counter does the counting.
     */
    private var flushing = 0
    private var ticker: Job? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Starts at 0, so the first requestGps call with a positive interval always registers for
     * updates.
     */
    private var gpsIntervalMs = 0L
    /**
     * Fix time of the last fix that SamplingPolicy judged as moving, and null until one does. The
     * GPS interval is derived from it.
     */
    private var lastMovingAt: Long? = null
    /**
     * Last fix accepted for the queue, which is the baseline for the next movement and send
     * decisions.
     */
    private var lastSent: Fix? = null
    private var lowBattery = false
    private var deviceName = ""
    /**
     * Notification state currently shown, so that updateNotification posts only on a change.
     */
    private var shownTila: Tila? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        settings = DeviceSettings(this)
        queue = PositionQueue(File(filesDir, "jono.txt"))
        lowBattery = settings.lowBattery
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        connectivity = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val power = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "teltano:lahetys")
            .apply { setReferenceCounted(false) }
    }

    /**
     * startForeground is attempted before the pairing and enabled checks, because a service
     * started with startForegroundService must enter the foreground even when it is about to stop.
     * If it is refused, the failure is reported and the service stops without being restarted.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!hasLocationPermission()) {
            TrackingStatus.update {
                it.copy(
                    running = false,
                    error = LUPA_PUUTTUU,
                )
            }
            stopSelf()
            return START_NOT_STICKY
        }
        val pairing = settings.pairing
        val startedForeground = try {
            ServiceCompat.startForeground(
                this,
                NOTIFICATION_ID,
                notification(pairing?.deviceName.orEmpty(), Tila.ODOTTAA_GPS),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                } else {
                    0
                },
            )
            true
        } catch (_: RuntimeException) {
            false
        }
        if (!startedForeground) {
            TrackingStatus.update {
                it.copy(
                    running = false,
                    error = "Seurannan käynnistys estettiin: avaa sovellus",
                )
            }
            stopSelf()
            return START_NOT_STICKY
        }

        // The foreground was entered only to satisfy the start contract. The notification is
        // removed here before stopping, since there is nothing to track.
        if (pairing == null || !settings.trackingEnabled) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            TrackingStatus.update { it.copy(running = false) }
            stopSelf()
            return START_NOT_STICKY
        }

        deviceName = pairing.deviceName
        // The notification posted above shows this state, so the ticker will not repost it until
        // the state changes.
        shownTila = Tila.ODOTTAA_GPS
        requestGps(SamplingPolicy.GPS_MOVING_MS)
        registerNetworkCallback()
        startTicker()
        TrackingStatus.update {
            it.copy(
                running = true,
                startedAtMs = if (it.running) it.startedAtMs else System.currentTimeMillis(),
                gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER),
                queueSize = queue.size(),
                networkLabel = networkLabel(),
                error = null,
            )
        }
        // Sends anything left in the queue from an earlier run without waiting for a fix or the
        // ticker.
        flush()
        return START_STICKY
    }

    /**
     * Resetting `flushing` to zero makes the releaseWake calls of cancelled coroutines no-ops,
     * because of its `flushing > 0` check.
     */
    override fun onDestroy() {
        locationManager.removeUpdates(this)
        networkCallback?.let(connectivity::unregisterNetworkCallback)
        networkCallback = null
        scope.cancel()
        synchronized(wakeLockGuard) {
            flushing = 0
            if (wakeLock.isHeld) wakeLock.release()
        }
        TrackingStatus.update { it.copy(running = false) }
        super.onDestroy()
    }

    override fun onLocationChanged(location: Location) {
        val (battery, charging) = battery()
        // The new low-battery flag is worked out from the previous one, and it is written to
        // settings only when it flips, so the value survives a restart without a write on every
        // fix.
        val next = LowBattery.next(lowBattery, battery, charging)
        if (next != lowBattery) {
            lowBattery = next
            settings.lowBattery = next
        }

        val fix = Fix(
            timeMillis = location.time,
            lat = location.latitude,
            lon = location.longitude,
            speedMps = location.speed.takeIf { location.hasSpeed() },
            bearing = location.bearing.takeIf { location.hasBearing() },
            altitude = location.altitude.takeIf { location.hasAltitude() },
            accuracy = location.accuracy.takeIf { location.hasAccuracy() },
            battery = battery,
            charging = charging,
            lowBattery = next,
        )
        // The movement check compares against the last sent fix, not the previous raw fix.
        if (SamplingPolicy.isMoving(lastSent, fix)) lastMovingAt = fix.timeMillis
        // Called on every fix, but requestGps re-registers only when the derived interval differs
        // from the current one.
        requestGps(SamplingPolicy.gpsIntervalMs(lastMovingAt, fix.timeMillis))
        TrackingStatus.update {
            it.copy(
                gpsEnabled = true,
                lastFixAtMs = System.currentTimeMillis(),
                accuracy = fix.accuracy,
                batteryPercent = battery,
            )
        }

        // lastSent is updated here on the main thread, before the queue write is scheduled, so the
        // next fix is compared against this one even if the write has not run yet.
        val store = SamplingPolicy.shouldSend(lastSent, fix)
        if (store) lastSent = fix
        // The wake lock is taken synchronously before launching, so the device cannot sleep
        // between scheduling and the start of the coroutine. Fixes that are not stored still
        // trigger an upload attempt.
        holdWake()
        scope.launch {
            try {
                if (store) queue.add(fix)
                flushNow()
            } finally {
                releaseWake()
            }
        }
    }

    override fun onProviderEnabled(provider: String) {
        TrackingStatus.update { it.copy(gpsEnabled = true) }
    }

    override fun onProviderDisabled(provider: String) {
        TrackingStatus.update { it.copy(gpsEnabled = false) }
    }

    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit

    /**
     * Fire-and-forget upload that holds the wake lock for its whole duration. It is safe to call
     * from any thread.
     */
    private fun flush() {
        holdWake()
        scope.launch {
            try {
                flushNow()
            } finally {
                releaseWake()
            }
        }
    }

    private suspend fun flushNow() {
        flushLock.withLock {
            // Without a pairing the method returns silently and leaves the status untouched.
            val pairing = settings.pairing ?: return
            // With an empty queue no request is made, and only the size and network label are
            // refreshed.
            if (queue.size() == 0) {
                TrackingStatus.update {
                    it.copy(queueSize = 0, networkLabel = networkLabel())
                }
                return
            }
            // The result's error replaces the shown error, so a successful flush clears an earlier
            // one. lastSentAtMs moves only when at least one fix went out.
            val result = uploader.flush(queue, pairing.gpsUrl, pairing.deviceId)
            TrackingStatus.update {
                it.copy(
                    queueSize = queue.size(),
                    lastSentAtMs = if (result.sent > 0) System.currentTimeMillis() else it.lastSentAtMs,
                    error = result.error,
                    networkLabel = networkLabel(),
                )
            }
        }
    }

    private fun holdWake() {
        synchronized(wakeLockGuard) {
            // Only the first holder acquires the lock. The timeout caps it at WAKE_MAX_MS even if
            // a release is never reached.
            if (flushing++ == 0) wakeLock.acquire(WAKE_MAX_MS)
        }
    }

    private fun releaseWake() {
        synchronized(wakeLockGuard) {
            // The last holder releases the lock. The `> 0` check keeps late releases after
            // onDestroy from driving the counter negative.
            if (flushing > 0 && --flushing == 0 && wakeLock.isHeld) wakeLock.release()
        }
    }

    private fun startTicker() {
        // Calling this again while the loop is alive does nothing, so repeated start commands do
        // not stack tickers.
        if (ticker?.isActive == true) return
        ticker = scope.launch {
            while (isActive) {
                delay(TICK_MS)
                // flush launches its own coroutine, so a slow upload does not delay the
                // notification refresh or the next tick.
                if (queue.size() > 0) flush()
                updateNotification()
            }
        }
    }

    private fun updateNotification() {
        val tila = TrackingStatus.state.value.tila(System.currentTimeMillis())
        // PYSAYTETTY is never posted, so the notification keeps its last other state.
        if (tila != shownTila && tila != Tila.PYSAYTETTY) {
            shownTila = tila
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.notify(NOTIFICATION_ID, notification(deviceName, tila))
        }
    }

    /**
     * Updates are delivered on the main looper with a zero minimum distance, so a fix arrives on
     * time alone. This keeps onLocationChanged and the state it touches on a single thread.
     */
    @SuppressLint("MissingPermission")
    private fun requestGps(intervalMs: Long) {
        if (intervalMs == gpsIntervalMs) return
        try {
            locationManager.removeUpdates(this)
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                intervalMs,
                0f,
                this,
                Looper.getMainLooper(),
            )
            // This is recorded only after a successful registration, so a failed request is
            // retried on the next call even with the same interval.
            gpsIntervalMs = intervalMs
        } catch (_: SecurityException) {
            TrackingStatus.update { it.copy(error = "Sijaintilupa puuttuu") }
        } catch (_: IllegalArgumentException) {
            TrackingStatus.update {
                it.copy(gpsEnabled = false, error = "Puhelimessa ei ole GPS:ää")
            }
        }
    }

    private fun registerNetworkCallback() {
        // Registers at most once per service instance, and onDestroy unregisters it and clears the
        // field.
        if (networkCallback != null) return
        val callback = object : ConnectivityManager.NetworkCallback() {
            // A newly available default network triggers an upload of whatever the queue holds.
            // Losing a network only refreshes the label.
            override fun onAvailable(network: Network) {
                flush()
            }

            override fun onLost(network: Network) {
                TrackingStatus.update { it.copy(networkLabel = networkLabel()) }
            }
        }
        connectivity.registerDefaultNetworkCallback(callback)
        networkCallback = callback
    }

    private fun networkLabel(): String {
        // If there is no active network, or no capabilities for it, the "no connection" label is
        // returned. Wi-Fi is checked before cellular, so a network with both transports reads as
        // Wi-Fi.
        val capabilities = connectivity.getNetworkCapabilities(connectivity.activeNetwork)
            ?: return "Ei yhteyttä"
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WiFi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Mobiilidata"
            else -> "Verkko"
        }
    }

    /** Battery percent plus charging state. */
    private fun battery(): Pair<Int?, Boolean> {
        val manager = getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
            ?: return null to false
        // Values outside 0..100 become null, so Fix and the status carry no battery percent rather
        // than a bogus one.
        val percent = manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            .takeIf { it in 0..100 }
        return percent to manager.isCharging
    }

    private fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * Creating the channel with an existing ID leaves that channel as it is, so calling this for
     * every notification update is harmless.
     */
    private fun notification(deviceName: String, tila: Tila): Notification {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Sijainnin lähetys", NotificationManager.IMPORTANCE_LOW),
        )
        // The content intent opens MainActivity. FLAG_UPDATE_CURRENT makes repeated calls reuse
        // one PendingIntent.
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(fi.teltano.yhteinen.R.drawable.ic_stat_tutka)
            .setContentTitle(tila.ilmoitus)
            .setContentText(deviceName)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(open)
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "seuranta"
        private const val NOTIFICATION_ID = 1
        private const val TICK_MS = 30_000L
        /**
         * 10 × 60 × 1000 = 600000 ms, a ten-minute cap on any single wake-lock hold.
         */
        private const val WAKE_MAX_MS = 10 * 60 * 1000L
        const val LUPA_PUUTTUU =
            "Sijaintilupa puuttuu, joten sijaintia ei lähetetä. Paina Salli sijainti."

        /**
         * The permission is checked before starting, so the caller gets the same status error as
         * onStartCommand and no service is started. startForegroundService can throw when a
         * foreground start is not allowed, and that failure is reported the same way.
         */
        fun start(context: Context) {
            val hasLocation = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED
            if (!hasLocation) {
                TrackingStatus.update {
                    it.copy(
                        running = false,
                        error = LUPA_PUUTTUU,
                    )
                }
                return
            }
            val started = try {
                ContextCompat.startForegroundService(
                    context,
                    Intent(context, TrackingService::class.java),
                )
                true
            } catch (_: RuntimeException) {
                false
            }
            if (!started) {
                TrackingStatus.update {
                    it.copy(
                        running = false,
                        error = "Seurannan käynnistys estettiin: avaa sovellus",
                    )
                }
            }
        }

        fun stop(context: Context) {
            // onDestroy then removes the location updates, the network callback, the coroutines
            // and the wake lock.
            context.stopService(Intent(context, TrackingService::class.java))
        }
    }
}
