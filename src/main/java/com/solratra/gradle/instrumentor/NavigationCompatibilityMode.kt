/*
 * Parses the raw csq.navigationCompatibility.mode text into AUTO or OFF after trimming and
 * lowercasing it, and throws CSQGradleException for any unrecognized value.
 */
package com.solratra.gradle.instrumentor

import com.solratra.gradle.instrumentor.error.CSQGradleException
import java.util.Locale

/**
 * Controls whether the plugin auto-injects navigation compatibility modules.
 */
internal enum class NavigationCompatibilityMode {
    AUTO,
    OFF;

    companion object {
        /**
         * Parses the csq.navigationCompatibility.mode value.
         */
        fun from(rawValue: String): NavigationCompatibilityMode {
            // Normalizing first makes " Auto " parse as AUTO, and blank input also means AUTO;
            // Locale.ROOT keeps lowercasing independent of the default locale.
            return when (rawValue.trim().lowercase(Locale.ROOT).replace("-", "_")) {
                "", "auto" -> AUTO
                "off", "false", "disabled", "disable" -> OFF
                else -> throw CSQGradleException(
                    "Unknown value for csq.navigationCompatibility.mode: '$rawValue'. " +
                        "Supported values are: auto, off."
                )
            }
        }
    }
}
