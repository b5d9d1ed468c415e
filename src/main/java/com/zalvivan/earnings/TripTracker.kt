package com.zalvivan.earnings

/**
 * Infers a trip's lifecycle from on-screen cues in the driver's rideshare app.
 *
 * Stages, in order: going to pickup → at pickup → on trip. A stage counts once it has been seen
 * on two consecutive scans. A trip completes on an end-of-trip screen, on the home screen
 * reappearing, when the next pickup starts, or after 15 minutes without a trip screen.
 *
 * Offers are matched to trips afterwards: an offer that left the screen stays pending until a
 * trip stage appears (taken) or it times out or the home screen settles (passed).
 */
class TripTracker(
    private val onEvent: (offerId: String, event: Event) -> Unit,
    private val log: (String) -> Unit = {},
    /** Id of an open trip accepted before a restart, if any. */
    private val recentOpenTrip: () -> String? = { null },
) {
    /** Events reported for an offer id. */
    sealed class Event {
        /** The offer was taken; [at] is when the offer left the screen. */
        data class Accepted(val at: Long) : Event()

        data class Arrived(val at: Long) : Event()

        /**
         * The trip ended. Estimated = the end time was inferred (timeout or next pickup) rather
         * than seen on screen.
         */
        data class Completed(val at: Long, val estimated: Boolean) : Event()

        data class Started(val at: Long) : Event()

        data class Cancelled(val at: Long) : Event()

        /** Dismissed a pending offer without taking it. */
        data object Passed : Event()
    }

    enum class Phase { IDLE, TO_PICKUP, AT_PICKUP, ON_TRIP }

    var phase: Phase = Phase.IDLE
        private set

    private var pendingOffer: Pair<String, Long>? = null    // id, seenAt — not yet accepted
    private var queuedOffer: Pair<String, Long>? = null     // second job's offer, while trip one is open
    private var activeTrip: String? = null                  // offer id of the trip on screen
    private var tripEndedAt: Long? = null

    private var candidate: Detected? = null
    private var candidateCount = 0
    private var candidateSince = 0L            // when the candidate state began (first scan)
    private var lastPhaseSeen: Long = 0        // last time the current stage was seen

    fun offerGone(id: String, at: Long, expired: Boolean) {
        candidate = null
        candidateCount = 0
        when {
            expired -> onEvent(id, Event.Passed)
            phase == Phase.ON_TRIP || phase == Phase.AT_PICKUP -> queuedOffer = id to at
            else -> pendingOffer = id to at
        }
    }

    /** A new offer card replaced the old one on the same screen — the old one was passed. */
    fun offerShown(id: String) {
        candidate = null
        candidateCount = 0
        pendingOffer?.let {
            if (it.first != id && phase == Phase.IDLE) {
                onEvent(it.first, Event.Passed)
                pendingOffer = null
            }
        }
    }

    fun process(screen: List<OfferParser.Line>, now: Long) {
        // Only lines in the upper part of the screen are considered.
        val lines = screen.filter { it.midY < 0.55 }.map { OfferParser.normalize(it.text).lowercase() }

        // An offer seen but never taken is passed after 45s while idle.
        pendingOffer?.let {
            if (phase == Phase.IDLE && now - it.second > 45_000) {
                onEvent(it.first, Event.Passed)
                log("offer passed (no trip within 45s)")
                pendingOffer = null
            }
        }
        // A queued second offer gives up once the trip it was queued behind has long since gone.
        queuedOffer?.let {
            val ended = tripEndedAt
            if (phase == Phase.IDLE && ended != null && now - ended > 120_000) {
                onEvent(it.first, Event.Passed)
                queuedOffer = null
            }
        }

        // If the in-trip stage has not been seen for 15 minutes, close the trip at the last
        // time it was seen, as estimated.
        if (phase == Phase.ON_TRIP && now - lastPhaseSeen > 15 * 60_000) {
            finishTrip(lastPhaseSeen, estimated = true, "no trip screen for 15 min")
        }

        val detected = detect(lines)
        if (detected == null) {
            candidate = null
            candidateCount = 0
            return
        }
        // Require two consecutive scans of the same state so a single flickered frame can't
        // change the stage.
        if (detected == candidate) candidateCount++ else {
            candidate = detected
            candidateCount = 1
            candidateSince = now
        }
        if (candidateCount < 2) return

        when (detected) {
            is Detected.Home ->
                when (phase) {
                    Phase.ON_TRIP -> finishTrip(candidateSince, estimated = false, "back to You're online")
                    // Only a sustained home screen cancels a trip that has not started yet.
                    Phase.TO_PICKUP, Phase.AT_PICKUP -> if (candidateCount >= 5) {
                        activeTrip?.let { onEvent(it, Event.Cancelled(candidateSince)) }
                        log("trip cancelled (home screen before starting)")
                        reset(candidateSince)
                    }
                    Phase.IDLE -> {
                        // Pass an offer only once a home screen that appeared after it has
                        // stayed for a while.
                        pendingOffer?.let {
                            if (candidateSince > it.second && now - candidateSince >= 12_000) {
                                onEvent(it.first, Event.Passed)
                                log("offer passed (home screen)")
                                pendingOffer = null
                            }
                        }
                        queuedOffer?.let {
                            val ended = tripEndedAt
                            if (ended != null && candidateSince >= ended && now - candidateSince >= 15_000) {
                                onEvent(it.first, Event.Passed)
                                queuedOffer = null
                            }
                        }
                    }
                }
            is Detected.Cancelled ->
                // Only a trip not yet started can be cancelled.
                if (phase == Phase.TO_PICKUP || phase == Phase.AT_PICKUP) {
                    activeTrip?.let { onEvent(it, Event.Cancelled(now)) }
                    log("trip cancelled")
                    reset(now)
                }
            is Detected.Finished ->
                if (phase == Phase.ON_TRIP) finishTrip(now, estimated = false, "end-of-trip screen")
            is Detected.Stage ->
                if (detected.p == phase) lastPhaseSeen = now
                else advance(detected.p, now)
        }
    }

    private fun advance(p: Phase, now: Long) {
        // A new pickup during a trip means that trip is over: finish it (as estimated), then
        // fall through so the next trip begins below.
        if (phase == Phase.ON_TRIP && p == Phase.TO_PICKUP) {
            finishTrip(lastPhaseSeen, estimated = true, "next pickup started")
        } else if (p.ordinal <= phase.ordinal) {
            // Stage moved backward — ignore.
            return
        }

        if (phase == Phase.IDLE) beginTrip(now)
        val id = activeTrip
        // Going straight to ON_TRIP also reports the arrival.
        if (id != null) {
            if (p == Phase.AT_PICKUP) onEvent(id, Event.Arrived(now))
            if (p == Phase.ON_TRIP) {
                if (phase != Phase.AT_PICKUP) onEvent(id, Event.Arrived(now))
                onEvent(id, Event.Started(now))
            }
        }
        log("stage → ${p.name.lowercase()} (saw “$lastMatch”)")
        phase = p
        lastPhaseSeen = now
    }

    /**
     * Attributes the trip that just appeared: the pending offer if seen within 90s, else the
     * queued offer unless the previous trip ended more than 2 minutes ago, else an open trip
     * accepted before a restart.
     */
    private fun beginTrip(now: Long) {
        val offer = pendingOffer
        val queued = queuedOffer
        val endedAt = tripEndedAt
        when {
            offer != null && now - offer.second < 90_000 -> {
                activeTrip = offer.first
                onEvent(offer.first, Event.Accepted(offer.second))
                pendingOffer = null
                log("offer taken")
            }
            queued != null && (endedAt == null || now - endedAt < 120_000) -> {
                activeTrip = queued.first
                onEvent(queued.first, Event.Accepted(queued.second))
                queuedOffer = null
                log("queued offer taken")
            }
            else -> {
                activeTrip = recentOpenTrip()
                log(if (activeTrip != null) "continuing trip accepted before restart" else "trip without a matching offer")
            }
        }
    }

    /** Reports the active trip as completed at [at] and returns to idle. */
    private fun finishTrip(at: Long, estimated: Boolean, reason: String) {
        val id = activeTrip
        if (id != null) onEvent(id, Event.Completed(at, estimated))
        log("trip complete ($reason)")
        reset(at)
    }

    private fun reset(endedAt: Long) {
        phase = Phase.IDLE
        activeTrip = null
        tripEndedAt = endedAt
        candidate = null
        candidateCount = 0
    }

    private sealed class Detected {
        data class Stage(val p: Phase) : Detected()
        data object Finished : Detected()
        data object Cancelled : Detected()
        data object Home : Detected()
    }

    private var lastMatch = ""

    // Checked in this order; the first kind with a matching line wins.
    private val words: List<Pair<Detected, List<String>>> = listOf(
        Detected.Cancelled to listOf(
            "trip cancelled", "trip canceled", "rider cancelled", "rider canceled",
            "cancelled by", "canceled by",
            "request cancelled", "request canceled", "ride cancelled", "ride canceled",
            "order cancelled", "order canceled", "passenger cancelled", "passenger canceled",
            "booking cancelled", "job cancelled",
        ),
        Detected.Finished to listOf(
            "rate rider", "rate your", "how was", "you earned", "trip complete",
            "trip ended", "rate the",
            "rider rating", "rate passenger", "ride complete", "ride finished",
            "ride ended", "order complete", "job complete",
            "collect cash", "collect payment",
        ),
        Detected.Stage(Phase.ON_TRIP) to listOf(
            "dropping off", "complete trip", "end trip", "complete ride",
            "slide to complete", "swipe to complete",
            "complete uber", "end uber", "end ride", "finish ride", "finish trip",
            "slide to finish", "swipe to finish", "slide to end", "swipe to end",
            "complete order", "finish order", "complete job",
            "drop-off in", "drop off in",
        ),
        Detected.Stage(Phase.AT_PICKUP) to listOf(
            "start uber", "start trip", "start ride", "slide to start", "swipe to start",
            "rider can't find pin", "rider can’t find pin", "enter pin",
            "rider notified", "passenger notified",
            "waiting for passenger", "waiting for rider", "waiting for customer",
            "start order", "start job",
            "passenger on board", "customer on board",
        ),
        Detected.Stage(Phase.TO_PICKUP) to listOf(
            "picking up", "slide to arrive", "swipe to arrive",
            "i've arrived", "i’ve arrived", "heading to", "pick up in", "pickup in",
            "go to pickup", "drive to pickup", "navigate to pickup", "to the pickup",
            "arrive at pickup", "arrived at pickup",
            "i'm here", "i’m here",
        ),
        Detected.Home to listOf(
            "you're online", "you’re online", "finding trips", "findina trips",
            "you're offline", "you’re offline", "go online", "looking for trips",
            "you are online", "you are offline", "looking for rides", "looking for orders",
            "finding rides", "searching for rides", "searching for orders",
            "waiting for orders", "waiting for requests", "waiting for jobs",
        ),
    )

    private fun detect(lower: List<String>): Detected? {
        for ((kind, phrases) in words) for (l in lower) if (phrases.any { l.contains(it) }) {
            lastMatch = l
            return kind
        }
        return null
    }
}
