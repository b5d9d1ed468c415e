/*
 * Holds the app's Compose design system: two colour palettes, the theme that picks between them,
 * brand gradients, text styles, money formatting and small reusable widgets. ZalviVanTheme reads
 * the system dark-mode setting. It provides DarkDM or LightDM through LocalDM and maps a few of
 * those colours into a Material 3 scheme. Every widget here reads its colours through the DM
 * accessor, so a widget placed outside ZalviVanTheme falls back to LightDM. Gradients and Type
 * styles are fixed values and look the same in both modes.
 */
package com.zalvivan.earnings.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvivan.earnings.R
import java.util.Locale

/**
 * Colours are passed to DMColors by position, so each colour's role depends on the order of the
 * constructor's parameters. DarkDM must list its colours in the same order, or roles swap
 * silently.
 */
val LightDM = DMColors(
    Color(0xFF7C3AED), Color(0xFF6D28D9),
    Color(0xFFF1EBFE), Color(0xFFF6F7F9),
    Color(0xFFFFFFFF), Color(0xFFF1F3F7),
    Color(0xFFE7EAF1), Color(0xFFE3E7EE),
    Color(0xFF0B1020), Color(0xFF414A5F), Color(0xFF6B768D), Color(0xFF98A2B6),
    Color(0xFF0F9D6E), Color(0xFFD97706), Color(0xFFE11D48),
)

/**
 * ZalviVanTheme selects this dark counterpart of LightDM when the system is in dark mode.
 */
val DarkDM = DMColors(
    Color(0xFF7C3AED), Color(0xFFC4B5FD),
    Color(0xFF241B45), Color(0xFF080B14),
    Color(0xFF10141F), Color(0xFF171D2B),
    Color(0xFF1F2637), Color(0xFF222A3A),
    Color(0xFFF2F5FB), Color(0xFFC0C8D9), Color(0xFF8D97AD), Color(0xFF69738A),
    Color(0xFF2DD4A0), Color(0xFFF5A524), Color(0xFFFB5C78),
)

/**
 * A static local makes any change of the provided value recompose the whole subtree rather than
 * tracking readers. That is acceptable because the value only changes when dark mode flips. The
 * default of LightDM applies to content with no provider above it.
 */
val LocalDM = staticCompositionLocalOf { LightDM }

// Static gradients, shared by both themes.
val BrandGradient = Brush.verticalGradient(listOf(Color(0xFF8B5CF6), Color(0xFF7C3AED), Color(0xFF6D28D9)))
/**
 * Backs ButtonKind.GO, whose shadow in DMButton uses a matching green spot colour.
 */
val GoGradient = Brush.verticalGradient(listOf(Color(0xFF24C98F), Color(0xFF0F9D6E)))
val HeroGradient = Brush.linearGradient(listOf(Color(0xFF7C3AED), Color(0xFF5B21B6), Color(0xFF3B0F8C)))

// Convenience accessor — `DM.surface`, `DM.ink`, etc. follow the active theme.
val DM: DMColors
    /**
     * Because it reads a composition local, this getter only works from composable code. Each read
     * returns the palette of the nearest provider.
     */
    @Composable get() = LocalDM.current

@Composable
fun ZalviVanTheme(content: @Composable () -> Unit) {
    // This is re-read on recomposition, so toggling system dark mode swaps both the DM palette and
    // the Material scheme together.
    val dark = isSystemInDarkTheme()
    // Only primary, background and surface come from the DM palette. Other Material roles keep
    // library defaults, so stock Material components match DM colours only in these roles.
    val lightScheme = lightColorScheme(primary = LightDM.accent, background = LightDM.canvas, surface = LightDM.surface)
    val darkScheme = darkColorScheme(primary = DarkDM.accent, background = DarkDM.canvas, surface = DarkDM.surface)
    CompositionLocalProvider(LocalDM provides (if (dark) DarkDM else LightDM)) {
        MaterialTheme(colorScheme = if (dark) darkScheme else lightScheme, content = content)
    }
}

/** Soft-shadow elevated card. */
@Composable
fun DMCard(modifier: Modifier = Modifier, padding: Dp = 20.dp, content: @Composable ColumnScope.() -> Unit) {
    // Modifier order matters. The shadow comes before clip so it isn't clipped away. Clip comes
    // before background so the fill gets rounded corners. Padding comes last so it sits inside the
    // fill.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .shadow(6.dp, RoundedCornerShape(24.dp), ambientColor = Color(0x14000000), spotColor = Color(0x14000000))
            .clip(RoundedCornerShape(24.dp))
            .background(DM.surface)
            .padding(padding),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}

/** Full-width pill button. */
@Composable
fun DMButton(text: String, modifier: Modifier = Modifier, kind: ButtonKind = ButtonKind.PRIMARY, height: Dp = 56.dp, enabled: Boolean = true, onClick: () -> Unit) {
    // PRIMARY and GO use fixed gradients that look the same in both modes. The other kinds follow
    // the active palette.
    val bg = when (kind) {
        ButtonKind.PRIMARY -> Modifier.background(BrandGradient)
        ButtonKind.GO -> Modifier.background(GoGradient)
        ButtonKind.SOFT -> Modifier.background(DM.accentSoft)
        ButtonKind.QUIET -> Modifier.background(DM.surface2)
        ButtonKind.DANGER -> Modifier.background(DM.alert)
    }
    // SOFT and QUIET sit on pale palette fills, so they use palette ink. The saturated fills take
    // white text.
    val fg = when (kind) {
        ButtonKind.SOFT -> DM.accentInk
        ButtonKind.QUIET -> DM.ink
        else -> Color.White
    }
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .shadow(if (kind == ButtonKind.PRIMARY || kind == ButtonKind.GO) 8.dp else 0.dp, CircleShape, spotColor = if (kind == ButtonKind.GO) Color(0x660F9D6E) else Color(0x667C3AED))
            .clip(CircleShape)
            .then(bg)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Text is 17sp at the default height of 56dp or taller. A 48dp button, for example, gets
        // 15sp.
        Text(text, color = fg.copy(alpha = if (enabled) 1f else 0.5f), style = TextStyle(fontSize = if (height >= 56.dp) 17.sp else 15.sp, fontWeight = FontWeight.SemiBold))
    }
}

/** Small accent capsule. */
@Composable
fun DMBadge(text: String, fg: Color = DM.accentInk, bg: Color = DM.accentSoft) {
    // The default colours read DM inside parameter defaults, which is allowed because the function
    // is composable.
    Box(
        modifier = Modifier.clip(CircleShape).background(bg).padding(horizontal = 10.dp, vertical = 4.dp),
    ) { Text(text, color = fg, style = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.SemiBold)) }
}

// Tiny control chip.
@Composable
fun Chip(text: String, selected: Boolean, onClick: () -> Unit) {
    // Selection inverts the colours: an ink fill with surface-coloured text. The border goes
    // transparent so it doesn't outline the ink fill. Clickable precedes padding, so the whole
    // padded capsule is tappable.
    Box(
        modifier = Modifier
            .clip(CircleShape)
            .background(if (selected) DM.ink else DM.surface)
            .border(1.dp, if (selected) Color.Transparent else DM.line, CircleShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    ) { Text(text, color = if (selected) DM.surface else DM.ink2, style = Type.footnote.copy(fontWeight = FontWeight.SemiBold)) }
}

@Composable
fun SectionTitle(title: String, subtitle: String? = null) {
    Column(Modifier.fillMaxWidth()) {
        Text(title, style = Type.headline, color = DM.ink)
        // With a null subtitle no second Text is emitted, so the title stands alone.
        if (subtitle != null) Text(subtitle, style = Type.footnote, color = DM.ink3)
    }
}

@Composable
fun Stat(label: String, value: String, modifier: Modifier = Modifier, detail: String? = null, tint: Color = DM.ink) {
    // Stat wraps its column in a DMCard with tighter 16dp padding. The card's own 12dp spacing is
    // irrelevant here, because the card holds a single child.
    DMCard(padding = 16.dp, modifier = modifier) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(label.uppercase(), style = Type.caption, color = DM.ink3)
            // maxLines = 1 truncates long values instead of wrapping, which keeps the figure on
            // one line.
            Text(value, style = Type.number(24), color = tint, maxLines = 1)
            // A null detail renders a single space. This keeps the line's height, so a card
            // without detail lines up with neighbours whose detail is one line.
            Text(detail ?: " ", style = Type.footnote, color = DM.ink3, maxLines = 2)
        }
    }
}

/** Logo mark next to the app wordmark and a subtitle. */
@Composable
fun Logo(subtitle: String = "by ZalviVan") {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A null contentDescription makes accessibility services skip the mark; the wordmark text
        // beside it carries the meaning.
        Image(painter = painterResource(R.drawable.logo_mark), contentDescription = null, modifier = Modifier.size(44.dp).clip(RoundedCornerShape(11.dp)))
        Spacer(Modifier.width(10.dp))
        Column {
            // The negative letter spacing tightens the wordmark.
            Text("Mate", color = DM.ink, style = TextStyle(fontSize = 19.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-0.6).sp))
            Text(subtitle, style = Type.footnote, color = DM.accentInk)
        }
    }
}

/**
 * Takes a plain Int and treats it as dp, so Gap(8) is an 8dp vertical space.
 */
@Composable
fun Gap(h: Int) = Spacer(Modifier.height(h.dp))

/** The app's text styles. */
object Type {
    val title = TextStyle(fontSize = 28.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.5).sp)
    val headline = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    val body = TextStyle(fontSize = 16.sp)
    val callout = TextStyle(fontSize = 15.sp)
    val footnote = TextStyle(fontSize = 13.sp)
    // The caption style is used with uppercased labels in Stat; its positive letter spacing opens
    // up the capitals.
    val caption = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.4.sp)

    /** Figures, in tabular digits. */
    fun number(size: Int) = TextStyle(fontSize = size.sp, fontWeight = FontWeight.SemiBold, fontFeatureSettings = "tnum")
}

/** Pounds and pence, UK style. */
fun money(v: Double): String = "£%.2f".format(Locale.UK, v)

/** Heatmap fill for a "Maybe" hour. */
val MaybeFill = Color(0xFFC4B5FD)

/** A colour swatch and its meaning. */
@Composable
fun Legend(color: Color, label: String, outlined: Boolean = false) {
    // The swatch is a 10dp rounded square. Passing outlined = true adds a 1dp border in DM.line.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(10.dp).clip(RoundedCornerShape(3.dp)).background(color)
                .border(if (outlined) 1.dp else 0.dp, DM.line, RoundedCornerShape(3.dp)),
        )
        Spacer(Modifier.width(4.dp))
        // The label uses caption style in ink3, matching the Stat labels.
        Text(label, style = Type.caption, color = DM.ink3)
    }
}
