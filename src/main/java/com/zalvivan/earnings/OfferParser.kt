/*
 * Turns OCR text lines from a ride-offer card, each tagged with a vertical midpoint, into fare,
 * time, distance and card details. parse() reads currency values and the "no longer available"
 * flag from all lines, then uses the first line that looks like an accept button as an anchor and
 * reads only a band of lines around it. Inside that band it sums minutes and miles from duration
 * rows and picks the fare, then hands the same band to details(), which reads pickup and trip
 * legs, addresses, product, rating and tags. Both passes share the regexes and small matchers
 * below, and the object holds no mutable state, so any method can be called on its own in any
 * order.
 */
package com.zalvivan.earnings

import java.util.Locale

/**
 * Pure parsing/classification logic — no Android dependencies, so it is fully
 * unit-testable on the JVM. Takes already-flattened OCR lines with their
 * vertical midpoints and pulls out offer data.
 */
object OfferParser {

    /**
     * Result of parse(). When no button is found, only unavailable and visibleFares are filled and
     * every other field keeps its default.
     */
    data class Extracted(
        val fare: Double? = null,
        val miles: Double? = null,
        val minutes: Double? = null,
        val lines: List<String> = emptyList(),
        val buttonSeen: Boolean = false,
        val unavailable: Boolean = false,
        /** Every currency value OCR could read on lines with midY below 0.65. */
        val visibleFares: List<Double> = emptyList(),
        /** Trip rows that carried BOTH time and distance. */
        val fullRows: Int = 0,
        val details: CardDetails = CardDetails()
    ) {
        /** A card is "complete" once fare and minutes are read and it is still available. */
        val isComplete: Boolean
            get() = fare != null && minutes != null && !unavailable
    }

    /**
     * midY is compared against fractional thresholds such as 0.65, 0.02 and 0.55, so callers must
     * supply it on that same scale.
     */
    data class Line(val text: String, val midY: Double)

    /**
     * Group 1 is the outward code. The inward part accepts a letter O where a digit belongs, so
     * "M1 OAB" still yields "M1", and "SW1A 1AA" yields "SW1A".
     */
    private val fullPostcode = Regex("\\b([A-Z]{1,2}[0-9][A-Z0-9]?)\\s*[0-9O][A-Z]{2}\\b")
    /**
     * Matches an outward code only at the very end of the text, either alone or after a comma,
     * e.g. "Deansgate, M3" gives "M3".
     */
    private val outwardOnly = Regex("(?:^|,\\s*)([A-Z]{1,2}[0-9][A-Z0-9]?)\\s*$")
    /**
     * Allows up to three leading characters that are neither digits nor £, such as a star glyph,
     * so "★ 4.92" reads 4.92 but "£4.92" does not match.
     */
    private val ratingRegex = Regex("^[^\\d£]{0,3}([1-5][.,]\\d{1,2})\\s*$")

    /**
     * The lookaheads reject longer numbers and per-unit rates. "£12.50" gives 12.50, "£1234" gives
     * no match at any backtrack, and "£0.90 / mi" is rejected.
     */
    private val fareRegex = Regex("£\\s?(\\d{1,3}(?:[.,]\\d{1,2})?)(?!\\d)(?![.,]\\d)(?!\\s*/)")
    private val milesRegex = Regex("(\\d+(?:[.,]\\d+)?)\\s*mi(?:les?)?\\b", RegexOption.IGNORE_CASE)
    private val kmRegex = Regex("(\\d+(?:[.,]\\d+)?)\\s*(?:km|kms|kilometres?|kilometers?)\\b", RegexOption.IGNORE_CASE)
    private val hoursRegex = Regex("(\\d+)\\s*(?:h|hr|hrs|hour|hours)\\b", RegexOption.IGNORE_CASE)
    private val minsRegex = Regex("(\\d+)\\s*(?:min|mins|minute|minutes)\\b", RegexOption.IGNORE_CASE)

    // Trip-leg minutes shown without distance ("4 min •").
    private val timeHalf = Regex(
        "^\\s*(?:\\d+\\s*(?:h|hr|hrs|hour|hours)\\s*)?\\d+\\s*(?:min|mins)\\s*[•·]\\s*$",
        RegexOption.IGNORE_CASE
    )

    fun parse(items: List<Line>): Extracted {
        // All currency values on lines with midY below 0.65 are captured here;
        // the caller decides how to use them. Time/distance rows are only read
        // from the band around the offer button.
        val visibleFares = items
            .filter { it.midY < 0.65 }
            .mapNotNull { extractFare(it.text) }

        /**
         * Checked over every line, whether or not a button is found, so a card can be buttonSeen
         * and unavailable at once, which makes isComplete false.
         */
        val unavailable = items.any { "no longer available" in it.text.lowercase() }

        val button = items.firstOrNull { isOfferButton(it.text) }
        if (button == null) {
            return Extracted(unavailable = unavailable, visibleFares = visibleFares)
        }

        /**
         * The band includes the button line itself. For a button at midY 0.30 it spans 0.28 to
         * 0.85 inclusive.
         */
        val below = items.filter {
            it.midY >= button.midY - 0.02 && it.midY <= button.midY + 0.55
        }

        /**
         * Only lines that fareOnly accepts count, and the largest wins, so lines reading "£7.40"
         * and "£9.10" give 9.10.
         */
        val fare = below.mapNotNull { fareOnly(it.text) }.maxOrNull()

        val minsTotal = mutableListOf<Double>()
        val miTotal = mutableListOf<Double>()
        var fullRows = 0
        /**
         * A row with distance but no time adds nothing. "4 min • 1.2 mi" and "18 min • 6.5 mi"
         * give minutes 22, miles 7.7 and fullRows 2, and a lone "3 min •" would add 3 minutes
         * only.
         */
        for (line in below) {
            val m = extractMinutes(line.text)
            val d = extractMiles(line.text)
            if (m != null && d != null) {
                fullRows += 1
                minsTotal.add(m); miTotal.add(d)
            } else if (m != null && isTimeHalfRow(line.text)) {
                minsTotal.add(m)
            }
        }

        /**
         * Miles is null when its sum is 0, but minutes is null only when no row contributed, so a
         * single "0 min •" row yields 0.0 minutes.
         */
        return Extracted(
            fare = fare,
            miles = if (miTotal.sum() > 0.0) miTotal.sum() else null,
            minutes = if (minsTotal.isEmpty()) null else minsTotal.sum(),
            lines = below.sortedByDescending { it.midY }.map { it.text },
            buttonSeen = true,
            unavailable = unavailable,
            visibleFares = visibleFares,
            fullRows = fullRows,
            details = details(below)
        )
    }

    /**
     * Structured read of the same rows parse() consumes: per-leg time and
     * distance, addresses, product, rider rating and tags.
     */
    fun details(below: List<Line>): CardDetails {
        // Rows are ordered by descending midY, so "first" below means the largest midY. Cyrillic
        // look-alikes are normalized here but not in parse(), so the two passes can read such a
        // line differently.
        val rows = below.sortedByDescending { it.midY }
            .map { it.copy(text = normalize(it.text)) }
        // Applies the same duration-row rule as the loop in parse().
        val durationRows = rows.indices.filter { i ->
            val t = rows[i].text
            extractMinutes(t) != null &&
                (extractMiles(t) != null || isTimeHalfRow(t))
        }
        var out = CardDetails()
        // The first duration row becomes pickup and the second becomes trip/dropoff. A third or
        // later duration row is ignored.
        if (durationRows.isNotEmpty()) {
            val address = address(durationRows[0], rows)
            out = out.copy(
                pickupMinutes = extractMinutes(rows[durationRows[0]].text),
                pickupMiles = extractMiles(rows[durationRows[0]].text),
                pickupAddress = address,
                pickupArea = address?.let { postcodeArea(it) }
            )
        }
        if (durationRows.size >= 2) {
            val address = address(durationRows[1], rows)
            out = out.copy(
                tripMinutes = extractMinutes(rows[durationRows[1]].text),
                tripMiles = extractMiles(rows[durationRows[1]].text),
                dropoffAddress = address,
                dropoffArea = address?.let { postcodeArea(it) }
            )
        }

        // Product is searched only in rows whose midY is within 0.02 below to 0.1 above the first
        // bare-fare row.
        val fareY = rows.firstOrNull { fareOnly(it.text) != null }?.midY
        val product = fareY?.let { y ->
            rows.filter { it.midY in (y - 0.02)..(y + 0.1) }
                .firstNotNullOfOrNull { product(it.text) }
        }
        // The rider rating is looked for from the first duration row on,
        // skipping rows that carry a price.
        val riderRating = durationRows.firstOrNull()?.let { first ->
            rows.drop(first).filter { "£" !in it.text }.firstNotNullOfOrNull { rating(it.text) }
        }
        // Joining every row lets a tag match anywhere in the band.
        val all = rows.joinToString(" | ") { it.text.lowercase() }
        // Only a word boundary before the key is required, so "cash" also matches "cashback" and
        // "stops" matches "stops" within a longer word.
        val tags = mapOf(
            "exclusive" to "Exclusive", "cash" to "Cash",
            "long trip" to "Long trip", "verified" to "Verified",
            "priority" to "Priority", "reserve" to "Reserved",
            "stops" to "Multiple stops", "trip radar" to "Trip Radar",
            "boost" to "Boost", "airport" to "Airport",
            "surge" to "Surge", "bonus" to "Bonus", "tip" to "Tip",
            "pre-book" to "Pre-booked", "prebook" to "Pre-booked",
            "scheduled" to "Pre-booked"
        ).filter { Regex("\\b${Regex.escape(it.key)}").containsMatchIn(all) }.values.toList()

        return out.copy(product = product, riderRating = riderRating, tags = tags)
    }

    /** Up to three address rows right after a trip-duration row, stopping at
     * the next metadata, button, rating, or price row. */
    private fun address(row: Int, rows: List<Line>): String? {
        val parts = mutableListOf<String>()
        val stopWords = listOf(
            "verified", "cash", "exclusive", "long trip", "priority",
            "seen ", "per hour", "per mile", "take it", "skip",
            "no longer", "decline", "reject"
        )
        // Scanning starts at the row after the duration row and collects at most three parts.
        var i = row + 1
        while (i < rows.size && parts.size < 3) {
            val text = rows[i].text.trim()
            val compact = text.lowercase()
            // Any row that is another duration row, a button, a rating, a price or contains a stop
            // word ends the address.
            if (
                (extractMinutes(text) != null &&
                    (extractMiles(text) != null || isTimeHalfRow(text))) ||
                isOfferButton(text) ||
                rating(text) != null ||
                "£" in text ||
                stopWords.any { it in compact }
            ) break
            // Rows that are too short or have fewer than three letters and digits are skipped, but
            // scanning continues past them.
            if (text.length >= 3 && letterCount(text) + digitCount(text) >= 3) {
                parts.add(text)
            }
            i += 1
        }
        val joined = parts.joinToString(", ").replace(",,", ",").trim(' ', ',', '•', '·', ':', ';')
        // A joined address shorter than four characters is dropped, so this returns null.
        return joined.takeIf { it.length >= 4 }
    }

    /** Outward code of a UK postcode, taken from a full postcode or from a trailing outward code alone. */
    fun postcodeArea(address: String): String? {
        // Commas become spaces for the full-postcode search, so "M1,1AA" still matches. The
        // fallback keeps the commas because outwardOnly anchors on them.
        val upper = address.uppercase().replace(",", " ")
        fullPostcode.find(upper)?.let { return it.groupValues[1] }
        return outwardOnly.find(address.uppercase())?.groupValues?.get(1)
    }

    private fun product(text: String): String? {
        val compact = text.lowercase().trim()
        // Lines longer than 18 characters or containing any digit are never read as a product.
        if (compact.length > 18 || digitCount(compact) > 0) return null
        if (compact == "xl") return "XL"
        if (compact == "eco") return "Economy"
        // The first substring hit in list order wins, so "uberxl" maps to XL before "uberx" can
        // map it to Standard.
        return listOf(
            "uberxl" to "XL", "uber xl" to "XL",
            "comfort" to "Comfort", "exec" to "Exec",
            "electric" to "Electric", "green" to "Green", "pet" to "Pet",
            "assist" to "Assist", "wav" to "WAV", "access" to "WAV",
            "lux" to "Lux", "black" to "Black", "premium" to "Premium",
            "economy" to "Economy", "taxi" to "Taxi",
            "uberx" to "Standard", "uber x" to "Standard",
            "bolt" to "Standard", "standard" to "Standard"
        ).firstOrNull { it.first in compact }?.second
    }

    private fun rating(text: String): Double? {
        val value = ratingRegex.find(text.trim())?.groupValues?.get(1)
            ?.replace(',', '.')?.toDoubleOrNull() ?: return null
        // The regex accepts 1.0 to 5.99, but only values from 3.0 to 5.0 are returned, so "2.5"
        // gives null.
        return if (value in 3.0..5.0) value else null
    }

    /** Fuzzy OCR match for the accept button; tolerant of mis-/partial reads. */
    fun isOfferButton(text: String): Boolean {
        val t = text.trim().lowercase()
        // Long lines are rejected early, so a sentence that merely mentions accepting does not
        // count as the button.
        if (t.length > 18) return false
        if (t.startsWith("tap to accept") || t.startsWith("swipe to accept") ||
            t.startsWith("slide to accept") || t.startsWith("take ride") ||
            t.startsWith("take trip") || t.startsWith("take job") ||
            t.startsWith("take order") || t.startsWith("accept ride") ||
            t.startsWith("accept trip") || t.startsWith("accept order") ||
            t.startsWith("accept job")) return true
        // Short fragments such as "atch", "onfirm" and "ccept" catch reads that dropped a first
        // letter, but only on lines of 12 characters or fewer.
        if (t.length > 12) return false
        return t.startsWith("match") || t.startsWith("matc") || t.startsWith("atch") ||
            t.startsWith("confirm") || t.startsWith("confir") || t.startsWith("onfirm") ||
            t.startsWith("accept") || t.startsWith("accep") || t.startsWith("ccept") ||
            t == "match" || t == "confirm" || t == "accept"
    }

    /**
     * Only the first match is used, and a decimal comma is read as a point, so "£7,50" gives 7.5.
     */
    fun extractFare(t: String): Double? {
        val m = fareRegex.find(t) ?: return null
        return m.groupValues[1].replace(',', '.').toDoubleOrNull()
    }

    /**
     * A miles reading takes priority. Kilometres are converted and rounded to one decimal, e.g. 5
     * km × 0.621371 = 3.106855, ×10 rounds to 31, giving 3.1.
     */
    fun extractMiles(t: String): Double? {
        milesRegex.find(t)?.groupValues?.get(1)
            ?.replace(',', '.')?.toDoubleOrNull()?.let { return it }
        kmRegex.find(t)?.groupValues?.get(1)?.replace(',', '.')?.toDoubleOrNull()
            ?.let { km -> return Math.round(km * 0.621371 * 10) / 10.0 }
        return null
    }

    fun fareOnly(t: String): Double? {
        val fare = extractFare(t) ?: return null
        // Qualifier words are removed as plain substrings, so "net" is also stripped inside longer
        // words.
        var junk = t.lowercase()
        for (w in listOf("estimated", "approx.", "approx", "est.", "est",
            "fare", "price", "about", "total", "net")) {
            junk = junk.replace(w, " ")
        }
        // "Est. £8.20" keeps no letters after stripping and is accepted, while "£8.20 per hour"
        // keeps many letters and gives null.
        return if (letterCount(junk) <= 2) fare else null
    }

    /**
     * Only the first hours and first minutes matches are used. "1 hr 5 min" gives 65, and "45
     * mins" gives 45.
     */
    fun extractMinutes(t: String): Double? {
        val h = hoursRegex.find(t)?.groupValues?.get(1)?.toDoubleOrNull()
        val m = minsRegex.find(t)?.groupValues?.get(1)?.toDoubleOrNull()
        if (h == null && m == null) return null
        return (h ?: 0.0) * 60 + (m ?: 0.0)
    }

    /**
     * True only when the line holds a time, optionally with hours, followed by a bullet and
     * nothing else.
     */
    fun isTimeHalfRow(t: String): Boolean = timeHalf.containsMatchIn(t)

    private fun letterCount(t: String) = t.count { it.isLetter() }
    private fun digitCount(t: String) = t.count { it.isDigit() }

    /** Normalize common OCR look-alikes (Cyrillic) to Latin. */
    fun normalize(t: String): String {
        // The map is rebuilt on each call. Characters not in it pass through unchanged.
        val map = mapOf(
            '\u0425' to 'X', '\u0445' to 'x', '\u041e' to 'O', '\u043e' to 'o',
            '\u0415' to 'E', '\u0435' to 'e', '\u0410' to 'A', '\u0430' to 'a',
            '\u0420' to 'P', '\u0440' to 'p', '\u0421' to 'C', '\u0441' to 'c',
            '\u0422' to 'T', '\u041a' to 'K', '\u041c' to 'M', '\u041d' to 'H',
            '\u0412' to 'B', '\u0443' to 'y', '\u0404' to 'E', '\u0454' to 'e'
        )
        return t.map { map[it] ?: it }.joinToString("")
    }

    /**
     * Pickup fields come from the first duration row and trip/dropoff fields from the second. The
     * area fields are postcodeArea() results of the matching addresses.
     */
    data class CardDetails(
        val product: String? = null,
        val pickupMinutes: Double? = null,
        val pickupMiles: Double? = null,
        val tripMinutes: Double? = null,
        val tripMiles: Double? = null,
        val pickupAddress: String? = null,
        val dropoffAddress: String? = null,
        val pickupArea: String? = null,
        val dropoffArea: String? = null,
        val riderRating: Double? = null,
        val tags: List<String> = emptyList()
    )
}
