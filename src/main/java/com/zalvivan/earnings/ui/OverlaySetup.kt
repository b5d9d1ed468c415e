package com.zalvivan.earnings.ui

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zalvivan.earnings.Store

/** Whether "Mate offer reader" is on, and the way to Android's accessibility settings. */
@Composable
fun ColumnScope.OverlaySetup() {
    val context = LocalContext.current
    val connected by Store.readerConnected.collectAsState()
    SectionTitle("Offer reader", if (connected) "Mate offer reader is on" else "Mate offer reader is off")
    if (!connected) {
        Text(
            "In Accessibility, open Installed apps › Mate offer reader and turn it on. " +
                "It reads each offer on screen while you are on shift.",
            style = Type.footnote, color = DM.ink3,
        )
    }
    DMButton(
        if (connected) "Accessibility settings" else "Turn on Mate offer reader",
        kind = if (connected) ButtonKind.QUIET else ButtonKind.PRIMARY,
        height = 44.dp,
    ) {
        context.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
