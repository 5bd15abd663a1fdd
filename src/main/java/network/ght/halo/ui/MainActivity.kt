package network.ght.halo.ui

import android.app.Activity
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.os.Process
import android.provider.Settings
import android.speech.RecognizerIntent
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import network.ght.halo.HaloApp
import network.ght.halo.R
import network.ght.halo.core.AppStatus
import network.ght.halo.core.AuditEntry
import network.ght.halo.core.ConnectionService
import network.ght.halo.device.ProjectionHolder

internal val Ink = Color(0xFF07090C)
private val Ink2 = Color(0xFF0B0E13)
internal val Surface1 = Color(0xFF12161D)
private val Surface2 = Color(0xFF181D26)
private val Line = Color(0xFF232A35)
private val TextHi = Color(0xFFE7ECF3)
internal val TextDim = Color(0xFF7C8696)
internal val Accent = Color(0xFF36C6FF)
private val AccentDim = Color(0xFF153449)
private val Amber = Color(0xFFFFB020)
private val Ok = Color(0xFF34D399)
private val Danger = Color(0xFFFF5C6C)

private val SUGGESTIONS = listOf(
    "What device is this?",
    "What app is in the foreground?",
    "Read my clipboard",
    "What can you do on this device?",
)

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The screen pads for the system bars and the keyboard itself.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        startForegroundService(Intent(this, ConnectionService::class.java))
        setContent { HaloScreen() }
    }
}

@Composable
internal fun HaloScreen() {
    val controller = HaloApp.controller
    val status by controller.status.collectAsState()
    val messages by controller.messages.collectAsState()
    val audit by controller.audit.collectAsState()
    val trace by controller.trace.collectAsState()
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    val listState = rememberLazyListState()
    var input by remember { mutableStateOf("") }
    var busyLocal by remember { mutableStateOf(false) }
    var showActivity by remember { mutableStateOf(false) }

    // Runs once per entry into composition, so the grant chips and header start from the current
    // status rather than a stale one.
    LaunchedEffect(Unit) { controller.refreshStatus() }
    // Keyed on the list size, so this reruns only when a message is added or removed, not when an
    // existing one changes. The guard avoids scrolling to index -1 on an empty list.
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) listState.animateScrollToItem(messages.size - 1)
    }

    // Keeps the screen-capture consent so the device side can start a projection later.
    val projectionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK && result.data != null) {
            // Both the result code and the intent are needed to start a projection later. They are
            // stored only on RESULT_OK with data, so a cancelled or failed consent leaves any
            // earlier consent in place.
            ProjectionHolder.resultCode = result.resultCode
            ProjectionHolder.data = result.data
            // Refreshes the status so the header and chips pick up the new consent without waiting
            // for the next poll.
            controller.refreshStatus()
        }
    }
    // Only the first recognition result is used, and it replaces the whole input. A cancelled
    // recognizer returns no data, so the field keeps what was typed.
    val voiceLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result -> result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()?.let { input = it } }

    fun send(text: String) {
        val t = text.trim()
        // Blank or whitespace-only text is dropped, and so is any send while an earlier one is
        // still running; the busy flag is the only guard against overlapping controller calls from
        // the composer, the keyboard action and the suggestion chips.
        if (t.isEmpty() || busyLocal) return
        // The field is cleared before the coroutine starts, so the user can type the next message
        // while the current one is in flight.
        input = ""
        busyLocal = true
        scope.launch {
            controller.send(t)
            // The flag is cleared only after controller.send returns, so the trace line stays
            // visible for the whole round trip. If send throws, the flag is never reset and
            // further sends are ignored.
            busyLocal = false
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Ink2, Ink)))
            .statusBarsPadding(),
    ) {
        // Soft glow behind the header.
        Box(
            Modifier
                .align(Alignment.TopCenter)
                .padding(top = 4.dp)
                .size(460.dp)
                .background(Brush.radialGradient(listOf(Accent.copy(alpha = 0.1f), Color.Transparent))),
        )
        Column(modifier = Modifier.fillMaxSize()) {
            Header(
                status = status,
                onToggleArm = { if (status.armed) controller.disarm() else controller.arm() },
            )
            // Touch and Usage open the system settings screens, where the user grants access by
            // hand. Screen asks for consent directly, and its result comes back through the
            // projection launcher.
            GrantRow(
                status = status,
                onAccessibility = { ctx.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) },
                onCapture = {
                    val mgr = ctx.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
                    projectionLauncher.launch(mgr.createScreenCaptureIntent())
                },
                onUsage = { ctx.startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)) },
            )

            // The weight lets the message area take all height left after the header, grants,
            // trace, activity and composer rows, so the composer stays pinned to the bottom.
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                if (messages.isEmpty()) {
                    // Suggestions go through the same send path as typed text, so they respect the
                    // busy guard.
                    EmptyState { suggestion -> send(suggestion) }
                } else {
                    LazyColumn(
                        state = listState,
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        items(messages) { MessageBubble(it.role, it.text) }
                    }
                }
            }

            // Tied to the local busy flag rather than to the trace contents, so the line
            // disappears as soon as the send coroutine finishes even if the trace text is stale.
            if (busyLocal) {
                TraceLine(trace)
            }
            // The strip and its list are hidden until at least one audit entry exists.
            if (audit.isNotEmpty()) {
                ActivityStrip(open = showActivity, count = audit.size, onToggle = { showActivity = !showActivity })
                if (showActivity) ActivityList(audit)
            }
            Composer(
                value = input,
                onValue = { input = it },
                onSend = { send(input) },
                onVoice = {
                    val i = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    voiceLauncher.launch(i)
                },
            )
        }
    }
}

@Composable
private fun Header(status: AppStatus, onToggleArm: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, top = 16.dp, end = 16.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(id = R.drawable.ic_halo_mark),
            contentDescription = "Halo",
            modifier = Modifier.size(26.dp),
        )
        Spacer(Modifier.width(9.dp))
        Text(
            "HALO", color = TextHi, fontSize = 18.sp, fontWeight = FontWeight.Bold,
            letterSpacing = 2.sp,
        )
        Spacer(Modifier.width(10.dp))
        LiveDot(status.connected)
        Spacer(Modifier.width(5.dp))
        Text(
            if (status.connected) "online" else "offline",
            color = if (status.connected) Ok else Danger, fontSize = 12.sp,
        )
        Spacer(Modifier.weight(1f))
        ArmPill(armed = status.armed, onClick = onToggleArm)
    }
}

@Composable
private fun LiveDot(connected: Boolean) {
    // The animation is created only while connected. Going offline drops the transition and shows
    // a steady red dot.
    if (connected) {
        val t = rememberInfiniteTransition(label = "pulse")
        // Alpha swings between 0.35 and 1 over 1100 ms each way, so a full pulse takes about 2.2
        // s.
        val a by t.animateFloat(
            0.35f, 1f,
            infiniteRepeatable(tween(1100, easing = FastOutSlowInEasing), RepeatMode.Reverse), label = "a",
        )
        Box(Modifier.size(9.dp).alpha(a).clip(CircleShape).background(Ok))
    } else {
        Box(Modifier.size(9.dp).clip(CircleShape).background(Danger))
    }
}

@Composable
private fun ArmPill(armed: Boolean, onClick: () -> Unit) {
    val bg = if (armed) Amber.copy(alpha = 0.16f) else Color.Transparent
    val border = if (armed) Amber else Line
    val fg = if (armed) Amber else TextDim
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(bg)
            .border(1.dp, border, RoundedCornerShape(20.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(7.dp).clip(CircleShape).background(fg))
        Spacer(Modifier.width(7.dp))
        Text(if (armed) "ARMED" else "DISARMED", color = fg, fontSize = 11.sp, fontWeight = FontWeight.Medium, letterSpacing = 1.sp)
    }
}

@Composable
private fun GrantRow(
    status: AppStatus,
    onAccessibility: () -> Unit,
    onCapture: () -> Unit,
    onUsage: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        GrantChip("Touch", status.accessibilityOn, Modifier.weight(1f), onAccessibility)
        // Read straight from the holder at composition time, not from status, so this chip updates
        // only when something else triggers recomposition, such as the status refresh after
        // consent.
        GrantChip("Screen", ProjectionHolder.hasConsent(), Modifier.weight(1f), onCapture)
        // Usage access is an app op the user grants in settings, so it is read from AppOpsManager
        // at composition time too.
        val ctx = LocalContext.current
        val usageOn = (ctx.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager).unsafeCheckOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), ctx.packageName,
        ) == AppOpsManager.MODE_ALLOWED
        GrantChip("Usage", usageOn, Modifier.weight(1f), onUsage)
    }
}

@Composable
private fun GrantChip(label: String, on: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val border = if (on) Ok.copy(alpha = 0.5f) else Line
    val fg = if (on) Ok else TextDim
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(if (on) Ok.copy(alpha = 0.08f) else Surface1.copy(alpha = 0.5f))
            .border(1.dp, border, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(6.dp).clip(CircleShape).background(fg))
        Spacer(Modifier.width(6.dp))
        Text(label, color = fg, fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
private fun EmptyState(onSuggestion: (String) -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
        content = {
            Box(
                contentAlignment = Alignment.Center,
                content = {
                    Box(
                        modifier = Modifier
                            .size(190.dp)
                            .clip(CircleShape)
                            .background(Brush.radialGradient(listOf(Accent.copy(alpha = 0.20f), Color.Transparent))),
                    )
                    Image(
                        painter = painterResource(id = R.drawable.ic_halo_mark),
                        contentDescription = "Halo",
                        modifier = Modifier.size(124.dp),
                    )
                },
            )
            Spacer(Modifier.height(16.dp))
            Text("HALO", color = TextHi, fontSize = 30.sp, fontWeight = FontWeight.Bold, letterSpacing = 4.sp)
            Spacer(Modifier.height(6.dp))
            Text("Your device, at your command.", color = TextDim, fontSize = 14.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(28.dp))
            SUGGESTIONS.forEach { s ->
                SuggestionChip(s) { onSuggestion(s) }
                // A spacer follows every chip, including the last, which leaves 10 dp of extra
                // space below the list.
                Spacer(Modifier.height(10.dp))
            }
        },
    )
}

@Composable
private fun SuggestionChip(text: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Surface1.copy(alpha = 0.6f))
            .border(1.dp, Line, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("→", color = Accent, fontSize = 15.sp)
        Spacer(Modifier.width(12.dp))
        Text(text, color = TextHi, fontSize = 14.sp)
    }
}

@Composable
internal fun MessageBubble(role: String, text: String) {
    // Any role other than exactly "user" is drawn as a Halo reply, left aligned.
    val isUser = role == "user"
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start) {
        // The small 4 dp corner sits on the side nearest the sender: bottom-start for the user,
        // top-start for replies.
        val shape = RoundedCornerShape(
            topStart = if (isUser) 18.dp else 4.dp,
            topEnd = 18.dp,
            bottomEnd = 18.dp,
            bottomStart = if (isUser) 4.dp else 18.dp,
        )
        Column(
            modifier = Modifier
                .widthIn(max = 300.dp)
                .clip(shape)
                .then(if (isUser) Modifier.background(Brush.linearGradient(listOf(Accent.copy(alpha = 0.22f), Accent.copy(alpha = 0.12f)))) else Modifier.background(Surface1))
                .border(1.dp, if (isUser) Accent.copy(alpha = 0.35f) else Line, shape)
                .padding(horizontal = 14.dp, vertical = 11.dp),
            content = {
                Text(
                    text = if (isUser) "YOU" else "HALO",
                    color = if (isUser) Accent else TextDim,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.5.sp,
                )
                Spacer(Modifier.height(4.dp))
                Text(text, color = TextHi, fontSize = 14.sp, lineHeight = 20.sp)
            },
        )
    }
}

@Composable
private fun TraceLine(trace: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 22.dp, top = 4.dp, end = 22.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = {
            val t = rememberInfiniteTransition(label = "work")
            val a by t.animateFloat(0.3f, 1f, infiniteRepeatable(tween(700), RepeatMode.Reverse), label = "wa")
            Box(Modifier.size(7.dp).clip(CircleShape).background(Accent).alpha(a))
            Spacer(Modifier.width(8.dp))
            Text(trace.ifBlank { "thinking…" }, color = Accent, fontSize = 12.sp, maxLines = 1)
        },
    )
}

@Composable
private fun ActivityStrip(open: Boolean, count: Int, onToggle: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth()
            .clickable(onClick = onToggle)
            .padding(horizontal = 20.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(if (open) "▾" else "▸", color = TextDim, fontSize = 12.sp)
        Spacer(Modifier.width(8.dp))
        Text("Device activity", color = TextDim, fontSize = 12.sp, fontWeight = FontWeight.Medium, letterSpacing = 0.5.sp)
        Spacer(Modifier.width(8.dp))
        Text(count.toString(), color = Accent, fontSize = 12.sp)
    }
}

@Composable
private fun ActivityList(audit: List<AuditEntry>) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 4.dp).heightIn(max = 150.dp),
    ) {
        // Shows at most the six newest entries, newest first. The height cap keeps the list from
        // crowding out messages.
        audit.takeLast(6).reversed().forEach { e ->
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(6.dp).clip(CircleShape).background(if (e.ok) Ok else Danger))
                Spacer(Modifier.width(10.dp))
                Text(e.action, color = TextHi, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.width(8.dp))
                Text(e.summary, color = TextDim, fontSize = 12.sp, maxLines = 1)
            }
        }
    }
}

@Composable
private fun Composer(value: String, onValue: (String) -> Unit, onSend: () -> Unit, onVoice: () -> Unit) {
    // Navigation bar and keyboard insets come after the inner padding, so the row lifts above the
    // keyboard instead of being covered by it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Ink)
            .padding(horizontal = 14.dp, vertical = 10.dp)
            .navigationBarsPadding()
            .imePadding(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TextField(
            value = value,
            onValueChange = onValue,
            modifier = Modifier
                .weight(1f),
            placeholder = { Text("Message your device…", color = TextDim) },
            shape = RoundedCornerShape(16.dp),
            colors = TextFieldDefaults.colors(
                focusedContainerColor = Surface1,
                unfocusedContainerColor = Surface1.copy(alpha = 0.7f),
                focusedIndicatorColor = Accent.copy(alpha = 0.6f),
                unfocusedIndicatorColor = Color.Transparent,
                cursorColor = Accent,
                focusedTextColor = TextHi,
                unfocusedTextColor = TextHi,
            ),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
            keyboardActions = KeyboardActions(onSend = { onSend() }),
            singleLine = false,
            maxLines = 4,
        )
        Spacer(Modifier.width(8.dp))
        IconButton(onClick = onVoice) {
            Icon(Icons.Filled.Mic, contentDescription = "Voice", tint = TextDim)
        }
        Box(
            modifier = Modifier
                .size(46.dp)
                .clip(CircleShape)
                .background(Brush.linearGradient(listOf(Accent, Color(0xFF2E7DD6))))
                .clickable(onClick = onSend),
            contentAlignment = Alignment.Center,
            content = {
                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send", tint = Color(0xFF04101F))
            },
        )
    }
}
