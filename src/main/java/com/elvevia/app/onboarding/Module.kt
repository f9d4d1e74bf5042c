/*
 * Lists the three modules the self-assessment step asks the user to rate with stars, each pairing
 * a key with a display name and a Material icon.
 */
package com.elvevia.app.onboarding

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.Functions
import androidx.compose.ui.graphics.vector.ImageVector

internal data class Module(val key: String, val name: String, val icon: ImageVector)

/** 「学情自评」一步给三个模块打星。 */
internal val MODULES = listOf(
    Module("algebra", "数与代数", Icons.Filled.Functions),
    Module("geometry", "图形与几何", Icons.Filled.Category),
    Module("statistics", "统计与概率", Icons.Filled.BarChart),
)
