/*
 * Describes a whole settings page as serializable sections and supplies a built-in page for any
 * given id.
 */
package com.elvevia.app.settings

import kotlinx.serialization.Serializable

/**
 * No field has a default, so every one must appear in decoded JSON or decoding fails.
 */
@Serializable
data class SettingsPageDocument(
    val schemaVersion: String,
    val pageId: String,
    val revision: Int,
    val title: String,
    val sections: List<SettingsSection>,
) {
    companion object {
        /**
         * Uses revision 0 and one about section whose version row names app_version as its value
         * source instead of fixed text.
         */
        fun bundledFallback(pageId: String): SettingsPageDocument {
            return SettingsPageDocument(
                schemaVersion = "1.0",
                pageId = pageId,
                revision = 0,
                title = "设置",
                sections = listOf(
                    SettingsSection(
                        id = "about",
                        title = "关于",
                        items = listOf(
                            SettingsItem(
                                id = "version",
                                type = "info",
                                title = "版本",
                                valueFrom = "app_version",
                            ),
                        ),
                    ),
                ),
            )
        }
    }
}
