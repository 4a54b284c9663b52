/*
 * Builds the app's Material 3 theme from fixed light and dark palettes, a Figtree type scale and
 * an extra set of semantic color roles. SolvoZoTheme picks one palette from darkTheme, publishes
 * the matching semantic set through LocalSolvoZoColors and wraps content in MaterialTheme with the
 * matching color scheme. SolvoZoSystemBars is called on its own and colors the status and
 * navigation bars from the same canvas values.
 */
package com.solvozo.app.ui.theme

import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.solvozo.app.R

/**
 * Light palette, written as opaque ARGB values. Live is used in both the light and dark semantic
 * sets, and LiveStrong is used only as the light error color.
 */
private val CanvasLight = Color(0xFFF7F7F2)
private val SurfaceLight = Color(0xFFFFFFFF)
private val SurfaceSubtleLight = Color(0xFFEFF0E9)
private val InkLight = Color(0xFF1A1A1A)
private val InkMutedLight = Color(0xFF5B5E58)
private val BorderLight = Color(0xFFD9DCD3)
private val TrustLight = Color(0xFF034F46)
private val TrustSoftLight = Color(0xFFDDEDEA)
private val Live = Color(0xFFFF646C)
private val LiveStrong = Color(0xFFA91F31)
private val AttentionLight = Color(0xFFFF9E0B)
private val SuccessLight = Color(0xFF236849)

/**
 * Dark palette. InkDark has the same value as CanvasLight, and TrustStrongDark has the same value
 * as TrustLight.
 */
private val CanvasDark = Color(0xFF101311)
private val SurfaceDark = Color(0xFF1A1E1B)
private val SurfaceSubtleDark = Color(0xFF242924)
private val InkDark = Color(0xFFF7F7F2)
private val InkMutedDark = Color(0xFFBCC4BB)
private val BorderDark = Color(0xFF384039)
private val TrustDark = Color(0xFF78BFB6)
private val TrustStrongDark = Color(0xFF034F46)
private val AttentionDark = Color(0xFFFFB23D)
private val DangerDark = Color(0xFFFF8790)

/**
 * The four entries point at one font resource, each registered under a different weight. A style
 * asking for Normal, Medium, SemiBold or Bold therefore resolves to that file, and any other
 * weight is matched against these four.
 */
private val Figtree = FontFamily(
    Font(R.font.figtree_variable, FontWeight.Normal),
    Font(R.font.figtree_variable, FontWeight.Medium),
    Font(R.font.figtree_variable, FontWeight.SemiBold),
    Font(R.font.figtree_variable, FontWeight.Bold),
)

/**
 * The default matches the light set built below and is used when colors are read outside
 * SolvoZoTheme; keep the two in step.
 */
val LocalSolvoZoColors = staticCompositionLocalOf {
    // This lambda runs only when the local is read with no SolvoZoTheme provider above it.
    SolvoZoSemanticColors(
        live = Live,
        liveContent = InkLight,
        trustSoft = TrustSoftLight,
        attention = AttentionLight,
        success = SuccessLight,
        border = BorderLight,
    )
}

/**
 * Roles not named here keep Material's baseline light values.
 */
private val LightScheme = lightColorScheme(
    primary = TrustLight,
    onPrimary = Color.White,
    primaryContainer = TrustSoftLight,
    onPrimaryContainer = InkLight,
    secondary = SuccessLight,
    tertiary = AttentionLight,
    background = CanvasLight,
    onBackground = InkLight,
    surface = SurfaceLight,
    onSurface = InkLight,
    surfaceVariant = SurfaceSubtleLight,
    onSurfaceVariant = InkMutedLight,
    error = LiveStrong,
    outline = BorderLight,
)

/**
 * Dark roles not named here keep Material's baseline dark values. Secondary reuses TrustDark, so
 * primary and secondary are the same color in dark mode.
 */
private val DarkScheme = darkColorScheme(
    primary = TrustDark,
    onPrimary = CanvasDark,
    primaryContainer = TrustStrongDark,
    onPrimaryContainer = InkDark,
    secondary = TrustDark,
    tertiary = AttentionDark,
    background = CanvasDark,
    onBackground = InkDark,
    surface = SurfaceDark,
    onSurface = InkDark,
    surfaceVariant = SurfaceSubtleDark,
    onSurfaceVariant = InkMutedDark,
    error = DangerDark,
    outline = BorderDark,
)

/**
 * Styles not listed here keep Material defaults, not Figtree. The large and medium body line
 * heights are 1.5x the size, for example 18sp gives 27sp.
 */
private val SolvoZoTypography = Typography(
    headlineLarge = TextStyle(fontFamily = Figtree, fontWeight = FontWeight.SemiBold, fontSize = 32.sp, lineHeight = 37.sp),
    headlineMedium = TextStyle(fontFamily = Figtree, fontWeight = FontWeight.SemiBold, fontSize = 24.sp, lineHeight = 29.sp),
    titleLarge = TextStyle(fontFamily = Figtree, fontWeight = FontWeight.SemiBold, fontSize = 20.sp, lineHeight = 25.sp),
    bodyLarge = TextStyle(fontFamily = Figtree, fontSize = 18.sp, lineHeight = 27.sp),
    bodyMedium = TextStyle(fontFamily = Figtree, fontSize = 16.sp, lineHeight = 24.sp),
    bodySmall = TextStyle(fontFamily = Figtree, fontSize = 14.sp, lineHeight = 20.sp),
    labelLarge = TextStyle(fontFamily = Figtree, fontWeight = FontWeight.SemiBold, fontSize = 14.sp, lineHeight = 18.sp),
    labelMedium = TextStyle(fontFamily = Figtree, fontWeight = FontWeight.Medium, fontSize = 12.sp, lineHeight = 16.sp),
)

/**
 * darkTheme defaults to the system setting read during composition. Passing an explicit value
 * overrides it for the whole subtree.
 */
@Composable
fun SolvoZoTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // In dark mode the roles are remapped rather than only darkened. liveContent becomes the dark
    // canvas so text on Live stays dark, trustSoft uses the subtle dark surface and success reuses
    // the trust accent.
    val colors = if (darkTheme) {
        SolvoZoSemanticColors(
            live = Live,
            liveContent = CanvasDark,
            trustSoft = SurfaceSubtleDark,
            attention = AttentionDark,
            success = TrustDark,
            border = BorderDark,
        )
    } else {
        SolvoZoSemanticColors(
            live = Live,
            liveContent = InkLight,
            trustSoft = TrustSoftLight,
            attention = AttentionLight,
            success = SuccessLight,
            border = BorderLight,
        )
    }

    // The provider sits outside MaterialTheme, so content can read both the semantic set and
    // MaterialTheme values.
    CompositionLocalProvider(LocalSolvoZoColors provides colors) {
        MaterialTheme(
            colorScheme = if (darkTheme) DarkScheme else LightScheme,
            typography = SolvoZoTypography,
            content = content,
        )
    }
}

@Composable
fun SolvoZoSystemBars(activity: ComponentActivity, darkTheme: Boolean) {
    // SideEffect runs after every successful composition, so the bar style follows darkTheme
    // changes. Pass the same darkTheme as to SolvoZoTheme, or the bars will not match the
    // canvas.
    SideEffect {
        // SystemBarStyle takes packed ARGB ints, so the Compose Color is converted first.
        val canvasArgb = (if (darkTheme) CanvasDark else CanvasLight).toArgb()
        val style = if (darkTheme) {
            // The dark style takes a single scrim color.
            SystemBarStyle.dark(canvasArgb)
        } else {
            // The light style takes a scrim and a dark-mode scrim. Passing the light canvas for
            // both keeps one bar color whichever scrim the platform picks.
            SystemBarStyle.light(canvasArgb, canvasArgb)
        }
        // Both bars get the same style object, so they always share one color and icon contrast.
        activity.enableEdgeToEdge(statusBarStyle = style, navigationBarStyle = style)
    }
}
