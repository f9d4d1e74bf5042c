/*
 * Defines selectable onboarding choices, each pairing a key with a Material icon and two display
 * strings, plus the fixed four-entry list used for the learning-goal step.
 */
package com.elvevia.app.onboarding

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoStories
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Each PERSONAS entry has a distinct key, while icon, title and sub hold only what is displayed.
 */
internal data class Option(val key: String, val icon: ImageVector, val title: String, val sub: String)

/** 「学习目标」一步的选项。 */
internal val PERSONAS = listOf(
    Option("catch_up", Icons.Filled.Build, "查漏补缺", "把没学懂的知识点补扎实"),
    Option("preview", Icons.Filled.AutoStories, "预习新课", "提前学，课上听得更轻松"),
    Option("exam", Icons.Filled.EmojiEvents, "考前冲刺", "针对考点集中练习"),
    Option("interest", Icons.Filled.Lightbulb, "培养兴趣", "慢慢来，学得开心最重要"),
)
