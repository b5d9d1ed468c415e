/*
 * Exercises the Store singleton, which init(ctx) loads from the app's files before each test. The
 * tests cover saving and reloading across a restart, merging repeated readings of one offer, and
 * dropping shifts shorter than a minute.
 */
package com.zalvivan.earnings

import android.content.Context
import android.content.ContextWrapper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Every offer in these tests starts from the default card details and changes only the fields
     * it needs.
     */
    private val card = OfferParser.CardDetails()

    @Before
    fun load() = Store.init(ctx)

    @Test
    fun savedDataComesBackAfterARestart() {
        // Per the test names, the first argument is the fare and the last is the reading time in
        // milliseconds.
        Store.recordOffer(8.0, 15.0, 4.0, false, card.copy(pickupArea = "M1"), 1_000L)
        Store.beginShift(0L)
        Store.endShift(3_600_000L)
        Store.updateSettings { it.copy(minHourlyRate = 15.0) }
        val saved = File(ctx.filesDir, "zalvivan.json")
        // Saving runs in the background, so the test polls every 50 ms for up to 5 s until the
        // file holds both the new rate and the ended shift.
        val deadline = System.currentTimeMillis() + 5_000
        while (!(saved.exists() && "15.0" in saved.readText() && "shift ended" in saved.readText()) && System.currentTimeMillis() < deadline) Thread.sleep(50)
        // The test copies the file first, so the clearing saves below cannot change what gets
        // reloaded.
        val restored = File(ctx.cacheDir, "restart").apply { mkdirs() }
        saved.copyTo(File(restored, "zalvivan.json"))
        val before = listOf(Store.jobs.value, Store.shifts.value, Store.settings.value)

        // Both the jobs and the settings are wiped in memory, so the comparison below can pass
        // only if init really reads the copy back.
        Store.clearJobs()
        Store.updateSettings { Settings() }
        // Overriding getFilesDir points init at the copied file.
        Store.init(object : ContextWrapper(ctx) { override fun getFilesDir() = restored })
        assertEquals(before, listOf(Store.jobs.value, Store.shifts.value, Store.settings.value))
        assertEquals("M1", Store.jobs.value.single().pickupArea)
        assertEquals(15.0, Store.settings.value.minHourlyRate, 0.0)
    }

    @Test
    fun sameFareWithin90sIsOneOfferAndAPoorerReadingNeverOverwrites() {
        val id = Store.recordOffer(10.0, 20.0, 5.0, false, card, 0L)
        // Same fare 60 s later counts as the same offer, and this fuller reading replaces the
        // minutes and tags.
        assertEquals(id, Store.recordOffer(10.0, 22.0, 6.0, false, card.copy(tags = listOf("Cash")), 60_000L))
        // A partial reading with fewer minutes keeps the id but leaves the stored minutes at 22
        // and partial false.
        assertEquals(id, Store.recordOffer(10.0, 9.0, null, true, card, 80_000L))
        val job = Store.jobs.value.single()
        assertEquals(22.0, job.minutes, 0.0)
        assertFalse(job.partial)
        assertEquals(listOf("Cash"), job.tags)
        // At 200 000 ms more than 90 s have passed since every earlier reading, so the same fare
        // becomes a new offer.
        assertNotEquals(id, Store.recordOffer(10.0, 20.0, 5.0, false, card, 200_000L))
        // Only 10 s later, but the fare of 10.5 differs, so this is a third job.
        assertNotEquals(id, Store.recordOffer(10.5, 20.0, 5.0, false, card, 210_000L))
        assertEquals(3, Store.jobs.value.size)
    }

    @Test
    fun shiftUnderAMinuteIsDropped() {
        Store.beginShift(0L)
        assertTrue(Store.settings.value.shiftActive)
        // At 59 s the shift is discarded, yet it is still marked ended.
        Store.endShift(59_000L)
        assertTrue(Store.shifts.value.isEmpty())
        assertFalse(Store.settings.value.shiftActive)
        Store.beginShift(100_000L)
        Store.endShift(200_000L)
        // A 100 s shift is kept and stores the end time it was given.
        assertEquals(200_000L, Store.shifts.value.single().end)
    }
}
