/*
 * Defines the Compose screens of the main app, along with a theme and small layout helpers they
 * share. Each screen takes an AppState snapshot and sends user actions to MainViewModel or to the
 * onOpen and onPlay lambdas its caller supplies. Apart from the text typed into fields and the
 * portal chosen on Login, the screens keep no state of their own. Theme is expected to wrap them,
 * so that the Gold and Wine colours and white default text apply.
 */
package tv.dorvolio.player

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Gold is the theme's primary colour and also the title colour in PlayerActivity; Wine is the
 * secondary colour.
 */
val Gold = Color(0xFFD4A537)
val Wine = Color(0xFF7A101E)

/**
 * Sets white as LocalContentColor, so any Text without an explicit colour is drawn white on the
 * dark scheme.
 */
@Composable
fun Theme(content: @Composable () -> Unit) =
    MaterialTheme(darkColorScheme(primary = Gold, onPrimary = Color.Black, secondary = Wine, onSecondary = Color.White)) {
        CompositionLocalProvider(LocalContentColor provides Color.White, content = content)
    }

/**
 * Column used by most screens: full size, 32dp padding and 8dp between children.
 */
@Composable
private fun Page(content: @Composable () -> Unit) =
    Column(Modifier.fillMaxSize().padding(32.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { content() }

/**
 * Single-line field whose input is masked, used for the login password and for both PIN entries.
 */
@Composable
private fun Secret(value: String, label: String, onChange: (String) -> Unit) =
    OutlinedTextField(value, onChange, label = { Text(label) }, singleLine = true, visualTransformation = PasswordVisualTransformation())

/**
 * Calls onLogin with the portal id, user name and password, in that order.
 */
@Composable
fun Login(portals: List<PortalConfig>, onLogin: (String, String, String) -> Unit) = Page {
    // Keyed on portals, so when a new portal list arrives the choice resets to its first entry;
    // with an empty list it is null.
    var portal by remember(portals) { mutableStateOf(portals.firstOrNull()) }
    var user by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    Image(painterResource(R.drawable.win_kaptan_player_logo), "Logo", Modifier.height(80.dp))
    // A chip is selected by data-class equality with the chosen PortalConfig, not by identity.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { portals.forEach { FilterChip(it == portal, { portal = it }, { Text(it.name) }) } }
    OutlinedTextField(user, { user = it }, label = { Text("Kullanıcı adı") }, singleLine = true)
    Secret(pass, "Şifre") { pass = it }
    // With no portal chosen the button does nothing.
    Button({ portal?.let { onLogin(it.id, user, pass) } }) { Text("Giriş yap") }
}

@Composable
fun Home(s: AppState, vm: MainViewModel) = Page {
    // The account block appears only once an account is known. A null expiresAt shows "Süresiz";
    // otherwise seconds are multiplied by 1000 for Date, e.g. 86400 becomes 86400000 ms.
    s.account?.let { a ->
        Text("${a.username} • ${a.status}", style = MaterialTheme.typography.headlineSmall)
        // expiresAt is in Unix seconds.
        Text("Bitiş: " + (a.expiresAt?.let { SimpleDateFormat("dd.MM.yyyy", Locale("tr")).format(Date(it * 1000)) } ?: "Süresiz"))
        Text("Bağlantı: ${a.activeConnections}/${a.maxConnections}")
    }
    // Eight buttons chunked by four give two rows of four.
    listOf<Pair<String, () -> Unit>>(
        "Canlı TV" to { vm.openType(ContentType.LIVE) }, "Filmler" to { vm.openType(ContentType.MOVIE) },
        "Diziler" to { vm.openType(ContentType.SERIES) }, "Son izlenenler" to vm::recent, "Favoriler" to vm::favorites,
        "Ayarlar" to vm::settings, "Yenile" to { vm.refresh() }, "Çıkış" to vm::logout,
    ).chunked(4).forEach { row -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { row.forEach { (label, action) -> Button(action) { Text(label) } } } }
}

/**
 * Shows the category list on the left, except in recentMode, and the entries on the right. A
 * category label gets "▶ " when it is the selected one and " (n)" when categoryCounts has its id,
 * e.g. "▶ Spor (2)".
 */
@Composable
fun Content(s: AppState, vm: MainViewModel, onOpen: (MediaEntry) -> Unit) = Row(Modifier.fillMaxSize().padding(24.dp)) {
    if (!s.recentMode) LazyColumn(Modifier.width(280.dp)) {
        item { TextButton(vm::refresh) { Text("Yenile") } }
        items(s.categories) { c ->
            TextButton({ vm.selectCategory(c) }) {
                Text((if (c == s.selectedCategory) "▶ " else "") + c.name + (s.categoryCounts[c.id]?.let { " ($it)" } ?: ""))
            }
        }
    }
    LazyColumn(Modifier.weight(1f)) {
        items(s.entries) { e ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton({ onOpen(e) }, Modifier.weight(1f)) { Text(e.name) }
                // Re-read only when refreshToken or the entry changes, so the star flips after
                // toggleFavorite only once refreshToken moves.
                val favorite = remember(s.refreshToken, e) { vm.isFavorite(e) }
                TextButton({ vm.toggleFavorite(e) }) { Text(if (favorite) "★ Favori" else "☆ Favori") }
            }
        }
    }
}

/**
 * Renders only while selectedVod is set, and a field with an empty value gets no line.
 */
@Composable
fun Details(s: AppState, vm: MainViewModel, onPlay: (MediaDetails) -> Unit) = Page {
    s.selectedVod?.let { d ->
        Text(d.entry.name, style = MaterialTheme.typography.headlineSmall)
        listOf("Konu" to d.plot, "Puan" to d.rating, "Tür" to d.genre, "Oyuncular" to d.cast, "Yönetmen" to d.director, "Süre" to d.duration, "Çıkış" to d.releaseDate)
            .filter { it.second.isNotEmpty() }.forEach { (label, value) -> Text("$label: $value") }
        Button({ onPlay(d) }) { Text("Oynat") }
    }
}

@Composable
fun Episodes(s: AppState, vm: MainViewModel, onPlay: (Episode) -> Unit) = Page {
    // With no series selected the heading is empty.
    Text(s.selectedSeries?.name.orEmpty(), style = MaterialTheme.typography.headlineSmall)
    LazyColumn { items(s.episodes) { e -> TextButton({ onPlay(e) }) { Text(e.title) } } }
}

/**
 * "Kilidi kapat" clears the PIN by passing null. The typed PIN stays in the field after saving.
 * Support lines list sites first, then phones.
 */
@Composable
fun Settings(s: AppState, vm: MainViewModel) = Page {
    var pin by remember { mutableStateOf("") }
    Text(if (s.hasParentPin) "Ebeveyn kilidi açık" else "Ebeveyn kilidi kapalı")
    Secret(pin, "Ebeveyn PIN'i") { pin = it }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button({ vm.setPin(pin) }) { Text("PIN'i kaydet") }
        Button({ vm.setPin(null) }) { Text("Kilidi kapat") }
    }
    Text("Destek")
    (s.sites + s.phones).forEach { Text(it) }
}

/**
 * Dims the screen with a 60% black overlay and passes the typed PIN unchecked to onVerify; the
 * caller decides whether it matches.
 */
@Composable
fun PinDialog(name: String, onVerify: (String) -> Unit, onCancel: () -> Unit) =
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = .6f)), contentAlignment = Alignment.Center) {
        // Remembered inside the dialog, so the typed text lasts only while the dialog is in the
        // composition.
        var pin by remember { mutableStateOf("") }
        Surface(shape = MaterialTheme.shapes.large) {
            Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("$name için ebeveyn PIN'i")
                Secret(pin, "PIN") { pin = it }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button({ onVerify(pin) }) { Text("Tamam") }
                    TextButton(onCancel) { Text("İptal") }
                }
            }
        }
    }
