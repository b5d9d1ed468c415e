package com.zalvivan.earnings

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Persistence for the whole app. One JSON file in the app's private storage.
 */
object Store {

    private lateinit var file: File
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = false
    }
    private val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _jobs = MutableStateFlow<List<JobRecord>>(emptyList())
    private val _shifts = MutableStateFlow<List<ShiftRecord>>(emptyList())
    private val _settings = MutableStateFlow(Settings())
    private val _log = MutableStateFlow<List<String>>(emptyList())

    val jobs: StateFlow<List<JobRecord>> = _jobs
    val shifts: StateFlow<List<ShiftRecord>> = _shifts
    val settings: StateFlow<Settings> = _settings
    val log: StateFlow<List<String>> = _log

    /** The card currently on screen. */
    val liveOffer = MutableStateFlow<LiveOffer?>(null)

    /** The most recent offer. */
    val lastOffer = MutableStateFlow<LiveOffer?>(null)

    /** Whether the reader is connected. */
    val readerConnected = MutableStateFlow(false)

    fun init(context: Context) {
        val f = File(context.filesDir, "zalvivan.json")
        // Loaded once per process: the app and the offer reader share what is in memory.
        if (::file.isInitialized && file == f) return
        file = f
        val saved = runCatching {
            json.decodeFromString<Saved>(file.readText())
        }.getOrDefault(Saved())
        _jobs.value = saved.jobs
        _shifts.value = saved.shifts
        _settings.value = saved.settings
        _log.value = saved.log
    }

    private var pendingSave: Job? = null

    /**
     * Debounced so rapid state changes collapse into one disk write. Written
     * to a temporary file first, then renamed over the real one.
     */
    private fun save() {
        pendingSave?.cancel()
        pendingSave = io.launch {
            delay(400)
            val snapshot = Saved(_jobs.value, _shifts.value, _settings.value, _log.value)
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.writeText(json.encodeToString(snapshot))
            tmp.renameTo(file)
        }
    }

    fun updateSettings(change: (Settings) -> Settings) {
        _settings.value = change(_settings.value)
        save()
    }

    // ---- jobs --------------------------------------------------------------

    /** How close together two copies of the same fare must be to be one job. */
    private const val SAME_JOB_WINDOW = 90_000L

    /**
     * Record an offer, or update the one already recorded for it. Returns the
     * job's id.
     */
    fun recordOffer(
        fare: Double,
        minutes: Double,
        miles: Double?,
        partial: Boolean,
        d: OfferParser.CardDetails,
        at: Long,
    ): String {
        val existing = _jobs.value
        val idx = existing.indexOfLast {
            abs(it.fare - fare) < 0.01 && abs(at - it.date) < SAME_JOB_WINDOW
        }

        val id: String
        val updated = if (idx >= 0) {
            id = existing[idx].id
            // Never let a later, poorer reading overwrite a good one.
            if (partial && !existing[idx].partial) {
                return id
            }
            val merged = existing[idx].copy(minutes = minutes, miles = miles, partial = partial)
            existing.toMutableList().also { it[idx] = merged.withDetails(d) }
        } else {
            val job = JobRecord(date = at, fare = fare, minutes = minutes, miles = miles, partial = partial)
            id = job.id
            (existing + job.withDetails(d)).toMutableList()
        }

        // Don't let the file grow without bound — drop the oldest.
        _jobs.value = updated.takeLast(5000)
        save()
        return id
    }

    /** Take whatever the card carried, keeping the job's values where it carried none. */
    private fun JobRecord.withDetails(d: OfferParser.CardDetails) = copy(
        product = d.product ?: this.product,
        pickupMinutes = d.pickupMinutes ?: this.pickupMinutes,
        pickupMiles = d.pickupMiles ?: this.pickupMiles,
        tripMinutes = d.tripMinutes ?: this.tripMinutes,
        tripMiles = d.tripMiles ?: this.tripMiles,
        pickupAddress = d.pickupAddress ?: this.pickupAddress,
        dropoffAddress = d.dropoffAddress ?: this.dropoffAddress,
        pickupArea = d.pickupArea ?: this.pickupArea,
        dropoffArea = d.dropoffArea ?: this.dropoffArea,
        riderRating = d.riderRating ?: this.riderRating,
        // Tags accumulate rather than replace each other.
        tags = if (d.tags.isEmpty()) this.tags else (this.tags + d.tags).distinct().sorted(),
    )

    fun updateJob(id: String, change: (JobRecord) -> JobRecord) {
        _jobs.value = _jobs.value.map { if (it.id == id) change(it) else it }
        save()
    }

    fun deleteJobs(ids: Set<String>) {
        _jobs.value = _jobs.value.filterNot { it.id in ids }
        save()
    }

    fun clearJobs() {
        _jobs.value = emptyList()
        save()
    }

    // ---- shifts ------------------------------------------------------------

    /**
     * Start a shift. Ends any shift left open.
     */
    fun beginShift(now: Long = System.currentTimeMillis()) {
        val closed = _shifts.value.map {
            if (it.end == null) it.copy(end = now) else it
        }
        _shifts.value = (closed + ShiftRecord(start = now)).takeLast(2000)
        updateSettings { it.copy(shiftActive = true) }
        log("shift started")
    }

    /**
     * End the running shift. Anything shorter than a minute is thrown away.
     */
    fun endShift(now: Long = System.currentTimeMillis()) {
        val kept = _shifts.value.mapNotNull { shift ->
            if (shift.end != null) return@mapNotNull shift
            if (now - shift.start < 60_000) null else shift.copy(end = now)
        }
        _shifts.value = kept
        // Whatever was on screen is stale; the next shift shouldn't open with it.
        liveOffer.value = null
        updateSettings { it.copy(shiftActive = false) }
        log("shift ended")
        // Upload straight away.
        PoolSync.run()
    }

    // ---- log ---------------------------------------------------------------

    fun log(line: String) {
        val stamp = SimpleDateFormat("HH:mm:ss", Locale.UK).format(Date())
        _log.value = (_log.value + "$stamp  $line").takeLast(300)
        save()
    }

    // ---- types -------------------------------------------------------------

    @Serializable
    private data class Saved(
        val jobs: List<JobRecord> = emptyList(),
        val shifts: List<ShiftRecord> = emptyList(),
        val settings: Settings = Settings(),
        val log: List<String> = emptyList(),
    )
}
