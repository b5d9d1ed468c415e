package com.zalvivan.earnings

import java.util.UUID

/** The random id this device shares under. Made once, then kept with the settings. */
object DriverId {
    fun get(): String = Store.settings.value.driverId ?: UUID.randomUUID().toString().also { id ->
        Store.updateSettings { it.copy(driverId = id) }
    }
}
