/*
 * Builds the settings screen for movie speed, live wallpaper and lock screen, and hosts it in an
 * activity. The product list loads once on the IO dispatcher. Each setting is read once from Prefs
 * into Compose state, and each edit updates that state and writes back to Prefs. Sliders save only
 * when released, while pickers, framing menus and the switch save at once. Lock screen edits also
 * call LockScreenWorker.apply, but only while the lock screen switch is on. The switch itself
 * calls it in both states.
 */
package space.dortatix.heliogram

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import space.dortatix.heliogram.contract.RemoteProduct

/** The top of the speed slider, which stands for full speed. */
private const val FULL_FPS = 18f

@Composable
fun SettingsScreen(onBack: () -> Unit) {
    val context = LocalContext.current

    // The product list loads once off the main thread.
    val products = remember { mutableStateOf(emptyList<RemoteProduct>()) }
    // With a Unit key, this effect runs once while the screen stays in composition. Products
    // without videos are dropped, so neither picker ever offers them. Until the load finishes, the
    // list is empty and each MultiPicker shows its loading text.
    LaunchedEffect(Unit) {
        val list = withContext(Dispatchers.IO) { Imagery.products(context) }
        products.value = list.filter { it.videos.isNotEmpty() }
    }

    // These values are read from Prefs only on first composition. A change made elsewhere while
    // the screen is open is not picked up.
    val lockOn = remember { mutableStateOf(Prefs.lockOn(context)) }
    val lockProducts = remember { mutableStateOf(Prefs.lockProducts(context)) }
    val wallProducts = remember { mutableStateOf(Prefs.wallpaperProducts(context)) }
    val lockFill = remember { mutableStateOf(Prefs.lockFill(context)) }
    val wallFill = remember { mutableStateOf(Prefs.wallpaperFill(context)) }
    val lockContrast = remember { mutableFloatStateOf(Prefs.lockContrast(context)) }
    val wallContrast = remember { mutableFloatStateOf(Prefs.wallpaperContrast(context)) }
    // A stored speed of zero or less means full speed.
    val fps = remember { mutableFloatStateOf(Prefs.movieFps(context).takeIf { it > 0f } ?: FULL_FPS) }

    // While the lock screen switch is off, lock edits are only saved and the worker is not called.
    fun applyLockChange() { if (lockOn.value) LockScreenWorker.apply(context) }

    Column(
        modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Settings", color = Gold, style = MaterialTheme.typography.headlineMedium)

        Section("Movies", "How fast the 48 hour movies play, in the app and as the live wallpaper.")
        // The slider has 16 steps between 1 and 18, giving 18 stops, one per whole number. For
        // example, 7 reads as "7 frames a second" and 18 reads as "full". On release, full is
        // stored as 0, which matches the zero-or-less rule used when reading the speed back.
        Labeled(if (fps.floatValue >= FULL_FPS) "Speed: full" else "Speed: ${fps.floatValue.toInt()} frames a second") {
            Slider(
                value = fps.floatValue,
                onValueChange = { fps.floatValue = it },
                valueRange = 1f..FULL_FPS,
                steps = FULL_FPS.toInt() - 2,
                onValueChangeFinished = { Prefs.setMovieFps(context, if (fps.floatValue >= FULL_FPS) 0f else fps.floatValue) },
                colors = SliderDefaults.colors(thumbColor = Gold, activeTrackColor = Gold),
            )
        }

        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp), color = Panel)
        Section("Live wallpaper", "The movie playing behind your home screen, only while it is showing. Pick several wavelengths to play one after another.")
        // Wallpaper edits are only saved here, and no worker is called for them.
        Labeled("Wavelengths") { MultiPicker(products = products.value, selected = wallProducts.value) { wallProducts.value = it; Prefs.setWallpaperProducts(context, it) } }
        Labeled("Framing") { FitFill(wallFill.value) { wallFill.value = it; Prefs.setWallpaperFill(context, it) } }
        // Dragging updates only the shown value. Prefs is written on release.
        ContrastSlider(wallContrast.floatValue, { wallContrast.floatValue = it }) { Prefs.setWallpaperContrast(context, wallContrast.floatValue) }

        Button(onClick = onBack, colors = ButtonDefaults.buttonColors(containerColor = Gold, contentColor = Color.Black)) { Text("Back") }

        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp), color = Panel)
        Section("Lock screen", "The latest still image on your lock screen, updated four times a day, or a new wavelength each hour when you pick several. Turning it off keeps the last image.")
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text("Keep my lock screen on the Sun", modifier = Modifier.weight(1f))
            // Unlike applyLockChange, this calls the worker whether the switch turns on or off.
            Switch(checked = lockOn.value, onCheckedChange = { lockOn.value = it; Prefs.setLockOn(context, it); LockScreenWorker.apply(context) }, colors = SwitchDefaults.colors(checkedTrackColor = Gold))
        }
        Labeled("Wavelengths") { MultiPicker(products = products.value, selected = lockProducts.value) { lockProducts.value = it; Prefs.setLockProducts(context, it); applyLockChange() } }
        Labeled("Framing") { FitFill(lockFill.value) { lockFill.value = it; Prefs.setLockFill(context, it); applyLockChange() } }
        // The lock contrast is saved and applied once, on release, not at each drag step.
        ContrastSlider(lockContrast.floatValue, { lockContrast.floatValue = it }) { Prefs.setLockContrast(context, lockContrast.floatValue); applyLockChange() }
    }
}

@Composable private fun Section(title: String, body: String) {
    Column {
        Text(title, style = MaterialTheme.typography.titleLarge)
        Text(body, color = Muted, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Stacks a muted caption above the given content.
 */
@Composable private fun Labeled(title: String, content: @Composable () -> Unit) {
    Column { Text(title, color = Muted, style = MaterialTheme.typography.titleSmall); content() }
}

/** The setting is written once on release. */
@Composable private fun ContrastSlider(value: Float, onChange: (Float) -> Unit, onDone: () -> Unit) {
    // The label shows the fraction as a whole percentage, so 0.35 reads "35%". With zero steps,
    // the slider moves smoothly from Prefs.MIN_CONTRAST to 1.
    Labeled("Contrast: ${(value * 100).toInt()}%, lower is subtler behind icons") {
        Slider(value = value, onValueChange = onChange, valueRange = Prefs.MIN_CONTRAST..1f, steps = 0, onValueChangeFinished = onDone,
            colors = SliderDefaults.colors(thumbColor = Gold, activeTrackColor = Gold))
    }
}

/** A full-width outlined button whose label is cut off with an ellipsis. */
@Composable private fun DropButton(text: String, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth(), border = BorderStroke(1.dp, Panel)) {
        // The weight gives the label the remaining width, so the arrow stays visible when a long
        // label is cut off.
        Text(text, modifier = Modifier.weight(1f), color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis); Text("\u25be", color = Gold)
    }
}

@Composable private fun FitFill(fill: Boolean, onPick: (Boolean) -> Unit) {
    val expanded = remember { mutableStateOf(false) }
    // The two pairs cover both Boolean values, so the lookup by fill below always finds a label.
    val options = listOf(false to "Fit: the whole Sun, on black", true to "Fill: covers the screen, edges cropped")
    Box {
        DropButton(options.first { it.first == fill }.second) { expanded.value = true }
        // Picking an option closes the menu before reporting the choice.
        DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
            options.forEach { (v, label) -> DropdownMenuItem(text = { Text(label) }, onClick = { expanded.value = false; onPick(v) }) }
        }
    }
}

@Composable fun MultiPicker(
    products: List<RemoteProduct>,
    selected: List<String>,
    onPick: (List<String>) -> Unit,
) {
    // The early return comes before the remember call below. The expanded state is therefore
    // created only after products arrive.
    if (products.isEmpty()) { Text("Loading products", color = Muted); return }
    val expanded = remember { mutableStateOf(false) }
    // Labels follow the product list order, not the selection order. A stored id that matches no
    // loaded product gets no label, and a product without a label shows its id.
    val labels = products.filter { it.id in selected }.map { it.label ?: it.id }
    Box {
        DropButton(labels.joinToString(", ").ifEmpty { "Choose" }) { expanded.value = true }
        DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
            products.forEach { product ->
                val checked = product.id in selected
                // Keeps the products' order; an empty selection is ignored so at least one stays.
                val onClick = { products.map { it.id }.filter { id -> if (id == product.id) !checked else id in selected }.takeIf { it.isNotEmpty() }?.let(onPick); Unit }
                DropdownMenuItem(
                    text = { Text(product.label ?: product.id) },
                    onClick = onClick,
                    leadingIcon = { Checkbox(checked = checked, onCheckedChange = { onClick() }) },
                )
            }
        }
    }
}

/** Settings, reached from the live wallpaper's settings in the system picker. */
class SettingsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The window draws edge to edge, and SettingsScreen pads by the safe-drawing insets to
        // keep its content clear of the system bars.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Back finishes this activity.
        setContent { HeliogramTheme { SettingsScreen(onBack = ::finish) } }
    }
}
