// STAND-IN for the pool server, which can't be had: a small working replacement that keeps
// each driver's latest upload (its last 90 days) in memory and answers POST /sync with the
// averages of all drivers. Start: see README ("Pool server stand-in").
package com.zalvivan.earnings.stubs

import com.sun.net.httpserver.HttpServer
import com.zalvivan.earnings.PoolAverages
import com.zalvivan.earnings.PoolSlot
import com.zalvivan.earnings.PoolSync
import com.zalvivan.earnings.Recommendations
import com.zalvivan.earnings.Stats
import java.net.InetSocketAddress
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class PoolServer(port: Int = 0) {
    private val json = Json { ignoreUnknownKeys = true }
    private val uploads = ConcurrentHashMap<String, PoolSync.Upload>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val port: Int get() = server.address.port

    init {
        server.createContext("/sync") { ex ->
            val (code, body) = try {
                val upload = json.decodeFromString<PoolSync.Upload>(ex.requestBody.readBytes().decodeToString())
                uploads[upload.driver] = upload
                200 to json.encodeToString(pool(System.currentTimeMillis()))
            } catch (e: Exception) {
                400 to (e.message ?: "bad upload")
            }
            val bytes = body.toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    /** Every driver's last 90 days, pooled. */
    fun pool(now: Long): PoolSync.Pool {
        val since = now - 90L * 86_400_000L
        val drivers = uploads.values.map { u ->
            u.copy(jobs = u.jobs.filter { it.date >= since }, shifts = u.shifts.filter { it.start >= since })
        }.filter { it.jobs.isNotEmpty() || it.shifts.isNotEmpty() }
        val own = drivers.map { Recommendations.compute(it.jobs, it.shifts).byPeriod }
        val all = Recommendations.compute(drivers.flatMap { it.jobs }, drivers.flatMap { it.shifts })
        val periods = all.byPeriod.values.map { f ->
            // Gaps lie between one driver's own jobs: take them driver by driver.
            val gaps = own.mapNotNull { it[f.period]?.gapMinutes }
            f.copy(
                gapMinutes = if (gaps.isEmpty()) null else Stats.median(gaps),
                gaps = own.sumOf { it[f.period]?.gaps ?: 0 },
                drivers = own.count { f.period in it },
            )
        }
        return PoolSync.Pool(
            drivers.size,
            PoolAverages(periods, slots(drivers)),
            drivers.flatMap { it.jobs },
            drivers.flatMap { it.shifts },
        )
    }

    /** Day × hour: £ per online hour, online hours and how many drivers were online. */
    private fun slots(drivers: List<PoolSync.Upload>): List<PoolSlot> {
        val hours = HashMap<Int, Double>()
        val earned = HashMap<Int, Double>()
        val who = HashMap<Int, MutableSet<String>>()
        for (d in drivers) {
            for (s in d.shifts) {
                val end = s.end ?: continue
                if (end <= s.start || end - s.start > 86_400_000L) continue
                var t = s.start
                while (t < end) {
                    val stop = minOf((t / 3_600_000L + 1) * 3_600_000L, end)
                    val k = slot(t)
                    hours[k] = (hours[k] ?: 0.0) + (stop - t) / 3_600_000.0
                    who.getOrPut(k) { mutableSetOf() }.add(d.driver)
                    t = stop
                }
            }
            for (j in d.jobs) {
                val at = j.acceptedAt ?: continue
                if (j.wasTaken && j.completedAt != null) earned.merge(slot(at), j.fare, Double::plus)
            }
        }
        return hours.keys.sorted().map { k ->
            PoolSlot(k / 24, k % 24, (earned[k] ?: 0.0) / hours.getValue(k), hours.getValue(k), who.getValue(k).size)
        }
    }

    private fun slot(ms: Long): Int {
        val z = Instant.ofEpochMilli(ms).atZone(ZoneId.of("Europe/London"))
        return (z.dayOfWeek.value - 1) * 24 + z.hour
    }
}

/** `main [port]`: serve on 127.0.0.1 until stopped. */
fun main(args: Array<String>) {
    val server = PoolServer(args.firstOrNull()?.toInt() ?: 8787).start()
    println("Pool server stand-in on http://127.0.0.1:${server.port}/sync")
}
