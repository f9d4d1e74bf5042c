/*
 * Renders the top bar's overflow button and its drop-down menu, and does all of its work by
 * writing to state holders the caller passes in. Whether the menu is open is kept in menuOpen. The
 * two settings entries close the menu and set a flag that the caller observes. The clear entry
 * resets the conversation in place, using the speech player, the message list and the running job
 * it was given.
 */
package com.elvevia.app.companion

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteSweep
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.VolumeUp
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.elvevia.app.robot.ChatStrings
import com.elvevia.app.robot.RobotStore
import kotlinx.coroutines.Job

@Composable
internal fun CompanionTopBarActions(
    menuOpen: MutableState<Boolean>,
    strings: ChatStrings,
    speech: SpeechPlayer,
    greeting: ChatItem.Text,
    items: SnapshotStateList<ChatItem>,
    job: MutableState<Job?>,
    languageNotice: MutableState<String?>,
    showSettings: MutableState<Boolean>,
    showRobotSettings: MutableState<Boolean>,
) {
    // 溢出菜单：语音合成设置、机器人设置，分隔线后为「清空聊天」。
    Box {
        // The button only sets the flag, and DropdownMenu reads menuOpen.value, so recomposition
        // is what makes the menu appear.
        IconButton(onClick = { menuOpen.value = true }) {
            Icon(
                Icons.Outlined.MoreVert,
                contentDescription = strings.more,
                tint = DexueBrand.Bronze,
            )
        }
        // Tapping outside the menu or pressing back sets the same flag to false, so every way of
        // closing the menu goes through menuOpen.
        DropdownMenu(
            expanded = menuOpen.value,
            onDismissRequest = { menuOpen.value = false },
        ) {
            // Each entry sets menuOpen to false before setting its own flag, so the menu is
            // already collapsed when the caller reacts to showSettings or showRobotSettings.
            DropdownMenuItem(
                text = { Text(strings.buddySettings, color = DexueBrand.Ink) },
                onClick = {
                    menuOpen.value = false
                    showSettings.value = true
                },
                leadingIcon = { Icon(Icons.Outlined.VolumeUp, null, tint = DexueBrand.Bronze) },
            )
            DropdownMenuItem(
                text = { Text(strings.robotSettingsTitle, color = DexueBrand.Ink) },
                onClick = {
                    menuOpen.value = false
                    showRobotSettings.value = true
                },
                leadingIcon = { Icon(Icons.Outlined.Settings, null, tint = DexueBrand.Bronze) },
            )
            HorizontalDivider()
            // The entry cancels the job and stops speech before it rebuilds the list. job.value
            // may be null, and ?. then skips the cancel. After clear() the greeting is added back,
            // so the list always ends with exactly that one item. The active language is then
            // reset and any language notice is removed.
            DropdownMenuItem(
                text = { Text(strings.clear, color = DexueBrand.Vermilion) },
                onClick = {
                    menuOpen.value = false
                    job.value?.cancel()
                    speech.stop()
                    items.clear()
                    items += greeting
                    RobotStore.resetActiveLanguage()
                    languageNotice.value = null
                },
                leadingIcon = {
                    Icon(
                        Icons.Outlined.DeleteSweep,
                        null,
                        tint = DexueBrand.Vermilion,
                    )
                },
            )
        }
    }
}
