package com.zalvivan.earnings

/** An offer as the reader scored it: its id in [Store.jobs] and its [TripScore]. */
data class LiveOffer(val id: String, val score: TripScore)
