package com.zalvivan.earnings

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Shares this driver's offers and shifts, anonymously, with the pool server
 * ([Settings.poolServer]) and brings back what all sharing drivers' data shows.
 */
object PoolSync {

    /** One driver's upload: offers without their addresses, and shifts. */
    @Serializable
    data class Upload(val driver: String, val jobs: List<JobRecord>, val shifts: List<ShiftRecord>)

    /** The pool's answer: how many drivers share, their averages, their offers and shifts (no ids). */
    @Serializable
    data class Pool(
        val drivers: Int,
        val averages: PoolAverages,
        val jobs: List<JobRecord> = emptyList(),
        val shifts: List<ShiftRecord> = emptyList(),
    )

    private val json = Json { ignoreUnknownKeys = true }
    private val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _status = MutableStateFlow("")
    private val _averages = MutableStateFlow<PoolAverages?>(null)
    private val _jobs = MutableStateFlow<List<JobRecord>>(emptyList())
    private val _shifts = MutableStateFlow<List<ShiftRecord>>(emptyList())

    /** What the last sync did, shown under the share toggle. */
    val status: StateFlow<String> = _status
    val averages: StateFlow<PoolAverages?> = _averages
    /** All sharing drivers' offers and shifts, for Insights › All drivers. */
    val jobs: StateFlow<List<JobRecord>> = _jobs
    val shifts: StateFlow<List<ShiftRecord>> = _shifts

    /** Upload and fetch in the background; does nothing while sharing is off. */
    fun run(): Job? {
        val settings = Store.settings.value
        if (!settings.shareData) return null
        val upload = Upload(
            DriverId.get(),
            Store.jobs.value.map { it.copy(pickupAddress = null, dropoffAddress = null) },
            Store.shifts.value,
        )
        _status.value = "Syncing…"
        return io.launch {
            _status.value = try {
                val pool = json.decodeFromString<Pool>(post("${settings.poolServer}/sync", json.encodeToString(upload)))
                _averages.value = pool.averages
                _jobs.value = pool.jobs
                _shifts.value = pool.shifts
                "Synced · ${pool.drivers} drivers share"
            } catch (e: Exception) {
                "Couldn't sync: ${e.message ?: e.javaClass.simpleName}"
            }
        }
    }

    private fun post(url: String, body: String): String {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.requestMethod = "POST"
            c.doOutput = true
            c.connectTimeout = 10_000
            c.readTimeout = 20_000
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toByteArray()) }
            if (c.responseCode != 200) error("the pool answered ${c.responseCode}")
            return c.inputStream.bufferedReader().readText()
        } finally {
            c.disconnect()
        }
    }
}
