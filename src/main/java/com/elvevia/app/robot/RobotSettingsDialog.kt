/*
 * A settings dialog for one scene's robot that reads each current setting straight from RobotStore
 * during composition and writes changes back through RobotStore.update. The store, not the dialog,
 * therefore holds all selection state: a chip or switch shows as selected only because its value
 * compares equal to the stored one. A preview row plays the scene greeting through the optional
 * speaker. Label and Chip are private helpers that give the section headings and the pill-shaped
 * options a shared style.
 */
package com.elvevia.app.robot

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvevia.app.ui.theme.Brand

/**
 * Robot settings dialog.
 * Zone 1 language list / Zone 2 voice / Zone 3 auto-narration / Zone 4 cloud/local
 * model pref. Section/button/footer copy comes from [RobotStore.strings].
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun RobotSettingsDialog(
    scene: String,
    speaker: RobotSpeaker?,
    models: RobotCatalog.Models?,
    onDismiss: () -> Unit,
    onLanguageChanged: () -> Unit,
) {
    val catalog = RobotStore.catalog
    val robot = catalog.robotFor(scene)
    val meta = catalog.scene(scene)
    // Tags the preview utterance with a per-scene id, such as "preview-kitchen" for scene
    // "kitchen", so it can be told apart from other speech from the same speaker.
    val previewId = "preview-$scene"
    val strings = RobotStore.strings

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(strings.done, color = Brand.teal, fontWeight = FontWeight.Bold)
            }
        },
        title = { Text(strings.robotSettingsTitle, fontWeight = FontWeight.ExtraBold) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Preview current persona
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                    // The avatar shows Speaking only while the speaker's current utterance carries
                    // this dialog's preview id; otherwise, or with no speaker, it shows Waving.
                    RobotAvatar(robot,
                        if (speaker?.speakingId == previewId) RobotMood.Speaking else RobotMood.Waving, 64.dp)
                    Column(verticalArrangement = Arrangement.Top) {
                        Text("${robot.name} · ${meta.label}", fontWeight = FontWeight.Bold)
                        // The same id is passed to toggle, so one tap plays the greeting and a
                        // second tap on the same preview can stop it; with a null speaker the safe
                        // call makes the button do nothing.
                        TextButton(onClick = { speaker?.toggle(meta.greeting, previewId, scene) }) {
                            Text(strings.preview, color = Brand.teal)
                        }
                    }
                }
                Text(strings.robotFooter, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)

                // Zone 1 — narration language pills
                Label(strings.languageSection)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    catalog.languages.forEach { l ->
                        Chip(l.label, RobotStore.language == l.code) {
                            // Tapping the already-selected language is ignored, so
                            // onLanguageChanged fires only on a real change.
                            if (RobotStore.language != l.code) {
                                RobotStore.update(language = l.code)
                                onLanguageChanged()
                            }
                        }
                    }
                }
                // The footer text is built from the store's current UI language label.
                Text(strings.languageFooter(RobotStore.uiLanguageLabel),
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)

                // Zone 2 — voice (follow robot default / server voices)
                Label(strings.voiceSection)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A null voice means the robot's default voice, so this chip is selected
                    // exactly when no voice id is stored. Unlike the language chips, voice chips
                    // call update even when already selected.
                    Chip(strings.followDefault, RobotStore.voice == null) {
                        RobotStore.update(voice = null)
                    }
                    catalog.voices.forEach { v ->
                        Chip(v.label, RobotStore.voice == v.id) { RobotStore.update(voice = v.id) }
                    }
                }

                // Zone 3 — auto narration
                Row(Modifier.fillMaxWidth(), verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                    Text(strings.autoSpeak, modifier = Modifier.weight(1f))
                    // The switch hands its new checked state straight to the store, so its
                    // displayed value follows RobotStore.autoSpeak.
                    Switch(checked = RobotStore.autoSpeak, onCheckedChange = { RobotStore.update(autoSpeak = it) })
                }

                // Zone 4 — cloud/local model preference
                Label(strings.modelSection)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = androidx.compose.ui.Alignment.Top) {
                    // These keys are what update(modelPref = …) stores and what modelPref is compared
                    // against, so each chip's key must match the stored value for it to show as
                    // selected.
                    listOf("auto" to strings.modelAuto, "local" to strings.modelLocal,
                        "cloud" to strings.modelCloud).forEach { (key, label) ->
                        Chip(label, RobotStore.modelPref == key) { RobotStore.update(modelPref = key) }
                    }
                }
                // With model info the footer is filled in from its local and cloud values; with
                // null models the fixed modelFooter text is used instead.
                val mFooter = models?.let {
                    strings.modelFooter(it.local, it.cloud)
                } ?: strings.modelFooter
                Text(mFooter, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
        },
    )
}

@Composable
private fun Label(text: String) {
    // The top padding separates each heading from the group above it, inside the column's 10 dp
    // spacing.
    Text(text, modifier = Modifier.padding(top = 4.dp), color = Brand.teal,
        fontSize = 13.sp, fontWeight = FontWeight.Bold)
}

@Composable
private fun Chip(text: String, selected: Boolean, onClick: () -> Unit) {
    // A corner size of 50 percent turns the shape into a pill. Because clickable comes before
    // padding, the padded area also responds to taps. The selected state changes the fill, border,
    // text colour and weight together.
    Text(text,
        modifier = Modifier
            .background(if (selected) Brand.teal.copy(alpha = 0.12f) else MaterialTheme.colorScheme.surface,
                RoundedCornerShape(50))
            .border(1.dp, if (selected) Brand.teal else Brand.border, RoundedCornerShape(50))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        color = if (selected) Brand.teal else MaterialTheme.colorScheme.onSurface,
        fontSize = 13.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
}
