package app.fenrilor.android

import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.exclude
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Most screenshots one report can carry. */
internal const val MAX_SCREENSHOTS = 4

/**
 * The SDK's bug report screen: a form inside the [ReportSheetHost] bottom sheet.
 *
 * Extras: `"screenshot_uri"` (optional) becomes the first attachment, and `"auto_attach"` marks it
 * as supplied by the SDK, so it does not count as user input when deciding whether a dismissal
 * needs the discard prompt.
 */
class BugReportActivity : ComponentActivity() {
    /**
     * Set in onCreate after the SDK check. On the early-finish path no content is set, so nothing
     * reads it.
     */
    private lateinit var host: ReportSheetHost

    /** Written from the form after each composition; read by the scrim and Back handlers. */
    private var dirty = false

    /** True once the report was sent; a sent sheet hides without a prompt. */
    private var approved by mutableStateOf(false)

    /** True while the report is being sent. */
    private var loading by mutableStateOf(false)

    /** Set by Discard: the input is given up, so the guard must no longer veto the hide. */
    private var discarded = false

    /**
     * Compose state, so raising it from the scrim or Back handler shows the dialog on the next
     * composition.
     */
    private var showDiscardPrompt by mutableStateOf(false)

    /** Auto-attach looks for screenshots taken since a little before the screen opened. */
    private val openedAtMillis = System.currentTimeMillis()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The form relies on FenriLorSDK for the permission request, sending and branding, so
        // without an initialized SDK the screen closes before building any UI.
        if (!FenriLorSDK.isInitialized()) {
            finish()
            return
        }
        // The palette follows the system night mode, not the host app's theme.
        val night = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
        val palette = if (night) DarkBrand else LightBrand
        val initialUri = intent.getStringExtra("screenshot_uri")?.let(Uri::parse)
        val autoAttach = intent.getBooleanExtra("auto_attach", false)

        host = ReportSheetHost(this, palette.scrim.toArgb())
        // Finishing waits until the sheet has settled hidden, so the slide-out completes before
        // the activity goes.
        host.onSettledHidden = { finish() }
        // Scrim taps and Back both pass through requestDismiss, so neither can drop unsent input
        // without the prompt.
        host.onScrimTap = { requestDismiss() }
        host.onDiscardPromptRequested = { showDiscardPrompt = true }
        // Always enabled, so system Back never finishes the activity directly.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = requestDismiss()
        })

        setContentView(host.root)
        host.composeView.setContent {
            CompositionLocalProvider(LocalBrand provides palette) {
                ReportScreen(initialUri, autoAttach, night)
            }
        }
    }

    /** Hides a clean or already sent sheet; otherwise asks before discarding the input. */
    private fun requestDismiss() {
        // A sent report hides without asking even though the typed text is still in the form.
        if (!dirty || approved) host.requestHide() else showDiscardPrompt = true
    }

    /**
     * Gives up the input and hides. The guard is cleared first, because the host vetoes the
     * hide slide of a dirty sheet.
     */
    private fun discardAndHide() {
        showDiscardPrompt = false
        // Stays true, so the next SideEffect cannot set dirty again from the still-filled form.
        discarded = true
        dirty = false
        // Pushed at once rather than on the next composition, so the guard is already clear when
        // requestHide runs.
        host.updateGuard(loading, dirty = false, approved)
        host.requestHide()
    }

    /**
     * The form and its discard prompt, themed from [brand] so the Material components follow
     * the SDK palette rather than the host app's theme.
     */
    @Composable
    private fun ReportScreen(initialUri: Uri?, autoAttach: Boolean, night: Boolean) {
        val b = brand()
        // Starting from the stock scheme keeps every role not overridden here matched to the mode.
        val scheme = (if (night) darkColorScheme() else lightColorScheme()).copy(
            primary = b.primary,
            onPrimary = b.onPrimary,
            secondaryContainer = b.accentTint,
            onSecondaryContainer = b.accentInk,
            background = b.paper,
            onBackground = b.ink,
            surface = b.paper,
            onSurface = b.ink,
            onSurfaceVariant = b.warm600,
            surfaceContainerHigh = b.cream50,
            outline = b.cream300,
            outlineVariant = b.cream200,
            error = b.dangerText,
        )
        MaterialTheme(colorScheme = scheme) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
                color = b.paper,
                contentColor = b.ink,
            ) {
                ReportForm(initialUri, autoAttach)
            }
            // Inside the same MaterialTheme, so the dialog also takes the SDK colours.
            if (showDiscardPrompt) {
                AlertDialog(
                    onDismissRequest = { showDiscardPrompt = false },
                    title = { Text(stringResource(R.string.fenrilor_report_discard_title)) },
                    text = { Text(stringResource(R.string.fenrilor_report_discard_text)) },
                    confirmButton = {
                        TextButton(onClick = ::discardAndHide) {
                            Text(stringResource(R.string.fenrilor_report_discard))
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { showDiscardPrompt = false }) {
                            Text(stringResource(R.string.fenrilor_report_keep_editing))
                        }
                    },
                )
            }
        }
    }

    /**
     * Description, type, severity, screenshots and Send. Pushes the dismissal guard to the host
     * after every composition.
     */
    @Composable
    private fun ReportForm(initialUri: Uri?, autoAttach: Boolean) {
        val b = brand()
        val scope = rememberCoroutineScope()
        // Description, type and severity survive recreation. The screenshot list and error text
        // use plain remember, so they are rebuilt from the intent.
        var description by rememberSaveable { mutableStateOf("") }
        var type by rememberSaveable(saver = enumSaver(BugType.entries)) { mutableStateOf(BugType.BUG) }
        var severity by rememberSaveable(saver = enumSaver(Severity.entries)) {
            mutableStateOf(Severity.MEDIUM)
        }
        val screenshots = remember { mutableStateListOf<Uri>().apply { initialUri?.let { add(it) } } }
        // True while screenshots[0] was put there by the SDK rather than by the user.
        val sdkSupplied = remember { mutableStateOf(autoAttach && initialUri != null) }
        var errorText by remember { mutableStateOf<String?>(null) }
        // Resolved here because stringResource is composable and cannot be called from the
        // coroutine in send().
        val sendFailedText = stringResource(R.string.fenrilor_report_send_failed)

        // Only user input counts: with an SDK-supplied shot plus one picked, size 2 > 1 is dirty.
        // The SDK shot alone gives 1 > 1, which is clean.
        val isDirty = description.isNotEmpty() || screenshots.size > (if (sdkSupplied.value) 1 else 0)
        // Runs after every successful composition, so the activity field and the host guard always
        // match the state just drawn.
        SideEffect {
            dirty = isDirty && !discarded
            host.updateGuard(loading, dirty, approved)
        }

        // The picker limit is only the overall cap, so the result is trimmed again. With 3
        // attached and 2 new picks, room is 1 and one is kept. Uris already attached are dropped
        // before trimming.
        val picker = rememberLauncherForActivityResult(
            ActivityResultContracts.PickMultipleVisualMedia(MAX_SCREENSHOTS)
        ) { uris ->
            val room = (MAX_SCREENSHOTS - screenshots.size).coerceAtLeast(0)
            screenshots.addAll(uris.filterNot { it in screenshots }.take(room))
        }
        val launchPhotoPicker: () -> Unit = {
            picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }

        fun addScreenshot() {
            FenriLorSDK.requestScreenshotPermission(this@BugReportActivity) { granted ->
                if (granted) {
                    scope.launch {
                        // The lookup window starts 5 s before the screen opened, so a screenshot
                        // taken just before opening the report still counts.
                        autoAttachLatestScreenshot(
                            screenshots,
                            launchPhotoPicker,
                            this@BugReportActivity,
                            openedAtMillis - 5_000,
                            sdkSupplied,
                        )
                    }
                } else {
                    // The system photo picker returns the chosen images without the media read
                    // permission, so a refusal still lets the user attach.
                    launchPhotoPicker()
                }
            }
        }

        fun send() {
            loading = true
            errorText = null
            // Inputs are copied before launching, so edits made during the send do not change what
            // is submitted.
            val text = description
            val uris = screenshots.toList()
            val reportType = type
            val reportSeverity = severity
            // Runs in the SDK's scope rather than the composition scope, so the send is not tied
            // to this composition's lifetime.
            FenriLorSDK.scope.launch {
                val metadata =
                    MetadataCollector.collect(this@BugReportActivity, FenriLorSDK.getCustomData())
                val result = FenriLorSDK.apiClient.submitBugReport(
                    text, uris, metadata, reportType.name, reportSeverity.name
                )
                // Cleared before branching, so the failure path gets an enabled Send button back
                // for a retry.
                loading = false
                if (result.isSuccess) {
                    // Set before the hide, so the guard no longer treats the filled form as
                    // unsaved input. The sent text stays visible for one second first.
                    approved = true
                    delay(1_000)
                    host.requestHide()
                } else {
                    // Keeps the form as typed so the user can retry.
                    errorText = result.exceptionOrNull()?.message ?: sendFailedText
                }
            }
        }

        Column(
            modifier = Modifier
                // The host lifts the whole sheet above the keyboard, so only the navigation bar
                // is padded here, and only while the keyboard is closed.
                .windowInsetsPadding(WindowInsets.navigationBars.exclude(WindowInsets.ime))
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource(R.string.fenrilor_report_title), style = MaterialTheme.typography.titleLarge)
            // Only the middle scrolls, so the title and Send stay on screen when the sheet is
            // shorter than the form.
            Column(
                modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                OutlinedTextField(
                    value = description,
                    onValueChange = { description = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.fenrilor_report_description_label)) },
                    placeholder = { Text(stringResource(R.string.fenrilor_report_description_placeholder)) },
                    minLines = 3,
                )

                SectionLabel(R.string.fenrilor_report_type)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    BugType.entries.forEach { option ->
                        FilterChip(
                            selected = type == option,
                            onClick = { type = option },
                            label = { Text(stringResource(option.labelRes)) },
                        )
                    }
                }

                SectionLabel(R.string.fenrilor_report_severity)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Severity.entries.forEach { option ->
                        val dot = option.dotColor()
                        FilterChip(
                            selected = severity == option,
                            onClick = { severity = option },
                            label = { Text(stringResource(option.labelRes)) },
                            leadingIcon = { Box(Modifier.size(8.dp).background(dot, CircleShape)) },
                        )
                    }
                }

                SectionLabel(R.string.fenrilor_report_screenshots)
                // Rows show their position, counted from 1, rather than a file name.
                screenshots.forEachIndexed { index, _ ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(b.cream50, RoundedCornerShape(8.dp))
                            .padding(start = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            stringResource(R.string.fenrilor_report_screenshot_item, index + 1),
                            modifier = Modifier.weight(1f),
                        )
                        TextButton(onClick = {
                            // Removing the SDK-supplied screenshot frees slot 0 for user attachments.
                            if (index == 0) sdkSupplied.value = false
                            screenshots.removeAt(index)
                        }) { Text(stringResource(R.string.fenrilor_report_remove)) }
                    }
                }
                // Hidden at MAX_SCREENSHOTS, so the add flow never starts with no room left.
                if (screenshots.size < MAX_SCREENSHOTS) {
                    TextButton(onClick = ::addScreenshot) {
                        Text(stringResource(R.string.fenrilor_report_add_screenshot))
                    }
                }
            }

            errorText?.let { Text(it, color = b.dangerText) }
            if (approved) {
                Text(stringResource(R.string.fenrilor_report_sent), color = b.accent)
            } else {
                // Screenshots alone cannot be sent because the description must be non-blank.
                // Disabled while loading so one tap makes one submission.
                Button(
                    onClick = ::send,
                    enabled = description.isNotBlank() && !loading,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    if (loading) {
                        // LocalContentColor keeps the spinner the same colour as the button label
                        // it replaces.
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = LocalContentColor.current,
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Text(stringResource(R.string.fenrilor_report_send))
                    }
                }
            }
            if (FenriLorSDK.getShowBranding()) {
                Text(
                    stringResource(R.string.fenrilor_report_powered_by),
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    color = b.warm500,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }

    /** A small heading above one group of the form. */
    @Composable
    private fun SectionLabel(textRes: Int) {
        Text(stringResource(textRes), style = MaterialTheme.typography.labelLarge, color = brand().warm600)
    }
}
