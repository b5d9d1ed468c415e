/*
 * Robolectric tests that drive OfferReaderService the way the system does. Setup calls
 * onServiceConnected through reflection and starts a shift. The see helper builds a new root node
 * with one child per text line, installs it as the active window and sends content-changed events.
 * The first test takes a card through the screens up to rating the rider and checks the single
 * saved JobRecord. The second checks the floating box's verdict text, the position saved after a
 * drag, the effect of the auto buffer, and that turning the overlay off hides the box while the
 * offer stays live.
 */
package com.zalvivan.earnings

import android.accessibilityservice.AccessibilityService
import android.graphics.Rect
import android.os.SystemClock
import android.view.MotionEvent
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAccessibilityService

/** The offer reader as the system drives it: node trees handed over, events delivered. */
@RunWith(RobolectricTestRunner::class)
class OfferReaderServiceTest {
    private lateinit var service: OfferReaderService

    @Before
    fun connect() {
        service = Robolectric.setupService(OfferReaderService::class.java)
        // onServiceConnected is protected on AccessibilityService, so it is called through
        // reflection. Afterwards readerConnected must be true.
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
        assertTrue(Store.readerConnected.value)
        // Offers are read only during a shift, so one is started before any screen is shown.
        Store.beginShift()
    }

    /** Shows [rows] (text to its place from the top of the screen, 0 to 1) and delivers an event, twice. */
    private fun see(vararg rows: Pair<String, Double>) {
        val h = service.resources.displayMetrics.heightPixels
        val root = AccessibilityNodeInfo.obtain().apply { setBoundsInScreen(Rect(0, 0, 300, h)) }
        for ((text, top) in rows) {
            // Each row's place is a fraction of the display height, turned into pixels. The child
            // box is 8 pixels tall and centred on that y.
            val y = (top * h).toInt()
            shadowOf(root).addChild(AccessibilityNodeInfo.obtain().apply {
                this.text = text
                setBoundsInScreen(Rect(10, y - 4, 290, y + 4))
            })
        }
        Shadow.extract<ShadowAccessibilityService>(service).setRootInActiveWindow(root)
        repeat(2) { service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)) }
    }

    /**
     * Rows run top to bottom and end with Accept at 0.85. Pickup 5 min and 1.2 mi plus trip 18 min
     * and 6.4 mi give 23 minutes and 7.6 miles.
     */
    private fun card(fare: String) = arrayOf(
        "UberX" to 0.50, fare to 0.53,
        "5 mins (1.2 mi) away" to 0.60, "12 High Street, London SW1A 1AA" to 0.63,
        "18 mins (6.4 mi) trip" to 0.68, "Kings Road, London SW3 4RP" to 0.71, "★ 4.93" to 0.75,
        "Accept" to 0.85,
    )

    @Test
    fun followsAnOfferFromItsCardToTheEndOfTheTrip() {
        see(*card("£12.50"))
        // The screens after the card take the job up to the rating screen. The checks below need
        // every trip time filled in by then.
        see("Map" to 0.3)
        see("Picking up Sam" to 0.8)
        see("Waiting for rider" to 0.8)
        see("Dropping off Sam" to 0.8)
        see("Rate rider" to 0.8)
        val job = Store.jobs.value.single()
        assertEquals(12.5, job.fare, 0.0)
        assertEquals(23.0, job.minutes, 0.0)
        assertEquals(7.6, job.miles!!, 1e-9)
        // The card's product line is stored as Standard. The areas are the postcode districts of
        // the two addresses.
        assertEquals(listOf("Standard", "SW1A", "SW3", "12 High Street, London SW1A 1AA"),
            listOf(job.product, job.pickupArea, job.dropoffArea, job.pickupAddress))
        assertEquals(4.93, job.riderRating!!, 0.0)
        assertEquals("taken", job.outcome)
        assertNotNull(job.acceptedAt); assertNotNull(job.arrivedAt); assertNotNull(job.startedAt); assertNotNull(job.completedAt)
        assertEquals(false, job.timingEstimated)
        // When the trip ends, the live offer is cleared and the job becomes the last offer.
        assertNull(Store.liveOffer.value)
        assertEquals(job.id, Store.lastOffer.value!!.id)
    }

    @Test
    fun floatingBoxSaysTakeItOrSkipAndKeepsWhereItIsDragged() {
        see(*card("£12.50"))
        assertTrue(service.box!!.text.endsWith("Take it"))
        see(*card("£3.00"))
        assertTrue(service.box!!.text.endsWith("Skip"))
        // £3.00 over 23 min plus 20% (27.6 min) is £6.52/hr.
        assertTrue(service.box!!.text.startsWith("£6.52/hr"))

        val box = service.box!!
        val t = SystemClock.uptimeMillis()
        // Down, move and up events drag the box 100 pixels right and 50 down.
        for ((action, x, y) in listOf(Triple(MotionEvent.ACTION_DOWN, 10f, 10f), Triple(MotionEvent.ACTION_MOVE, 110f, 60f), Triple(MotionEvent.ACTION_UP, 110f, 60f)))
            box.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
        // The drag is saved to settings as overlayX 140 and overlayY 310.
        assertEquals(140 to 310, Store.settings.value.overlayX to Store.settings.value.overlayY)

        see("Map" to 0.3)
        // A screen with no card removes the box.
        assertNull(service.box)
        see(*card("£7.00"))                                  // 23 min +20%: £15.22/hr
        assertTrue(service.box!!.text.endsWith("Take it"))
        see("Map" to 0.3)
        for (day in 1..3) {                                  // trips take twice the quote: auto buffer +100%
            val id = Store.recordOffer(9.0, 20.0, 5.0, false, OfferParser.CardDetails(), System.currentTimeMillis() - day * 86_400_000L)
            Store.updateJob(id) { it.copy(outcome = "taken", acceptedAt = it.date, completedAt = it.date + 40 * 60_000L) }
        }
        // With autoBuffer on, the +100% measured from history is used: 23 min becomes 46, and £7
        // over 46 min is £9.13/hr, now a Skip.
        Store.updateSettings { it.copy(autoBuffer = true) }
        see(*card("£7.00"))
        assertTrue(service.box!!.text.startsWith("£9.13/hr"))
        assertTrue(service.box!!.text.endsWith("Skip"))
        Store.updateSettings { it.copy(overlayEnabled = false) }
        see(*card("£12.50"))
        // With the overlay off no box is created, yet the offer below is still live.
        assertNull(service.box)
        assertFalse(Store.liveOffer.value == null)
    }
}
