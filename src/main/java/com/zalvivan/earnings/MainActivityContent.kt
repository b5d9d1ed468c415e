package com.zalvivan.earnings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zalvivan.earnings.ui.DM
import com.zalvivan.earnings.ui.InsightsScreen
import com.zalvivan.earnings.ui.OffersScreen
import com.zalvivan.earnings.ui.PaywallScreen
import com.zalvivan.earnings.ui.RecommendationsScreen
import com.zalvivan.earnings.ui.SettingsScreen
import com.zalvivan.earnings.ui.ShiftScreen
import com.zalvivan.earnings.ui.Type
import com.zalvivan.earnings.ui.ZalviVanTheme

// The two composable lambdas of MainActivity's content, held by MainActivitySingletons.

/** The app's root: the tabs, and the paywall or Recommendations over them when asked for. */
val rootContent: @Composable () -> Unit = {
    var tab by rememberSaveable { mutableStateOf("Shift") }
    var paywall by rememberSaveable { mutableStateOf(false) }
    var recommendations by rememberSaveable { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().background(DM.canvas)) {
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when {
                paywall -> {
                    BackHandler { paywall = false }
                    PaywallScreen(onClose = { paywall = false })
                }
                recommendations -> {
                    BackHandler { recommendations = false }
                    RecommendationsScreen(onBack = { recommendations = false })
                }
                tab == "Shift" -> ShiftScreen(onPaywall = { paywall = true })
                tab == "Offers" -> OffersScreen()
                tab == "Insights" -> InsightsScreen(onRecommendations = { recommendations = true })
                else -> SettingsScreen()
            }
        }
        if (!paywall && !recommendations) {
            Row(Modifier.fillMaxWidth().background(DM.surface).padding(vertical = 6.dp)) {
                for (name in listOf("Shift", "Offers", "Insights", "Settings")) {
                    Box(
                        Modifier.weight(1f).clickable { tab = name }.padding(vertical = 12.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            name,
                            color = if (name == tab) DM.accentInk else DM.ink3,
                            style = Type.callout.copy(fontWeight = if (name == tab) FontWeight.Bold else FontWeight.Normal),
                        )
                    }
                }
            }
        }
    }
}

/** The root inside the app's theme. */
@Suppress("UNCHECKED_CAST")
val themedRootContent: @Composable () -> Unit = {
    ZalviVanTheme(MainActivitySingletons.rootLambda as @Composable () -> Unit)
}
