/*
 * Decides once per service whether CSQ instrumentation is on, from the variant's ordered
 * `enabledList` and the project extension's `enabled` value. Both come in as service parameters
 * and must be set before `csqEnabled` is first read. The first read runs the lazy block, and later
 * reads return the same cached answer. The list takes priority over the project value, and with
 * neither set the result is `true`.
 */
package com.solratra.gradle.instrumentor.services

import com.solratra.gradle.instrumentor.config.CSQConfigExtension
import com.solratra.gradle.instrumentor.config.CSQVariantDslExtension
import org.gradle.api.provider.Property
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters
import org.gradle.api.tasks.Input

abstract class ConfigService : BuildService<ConfigService.Params> {
    abstract class Params : BuildServiceParameters {
        @get:Input
        abstract val projectExtension: Property<CSQConfigExtension>
        @get:Input
        abstract val variantExtensions: Property<CSQVariantDslExtension>
    }

    /**
     * Runs only on the first `csqEnabled` read; `get()` on either parameter throws if it was never
     * set.
     */
    private val csqEnabledDelegate = lazy {
        val projectExt = parameters.projectExtension.get()
        val variantExts = parameters.variantExtensions.get()

        val isEnabledProject = projectExt.enabled
        val isEnabledList = variantExts.enabledList.get()

        // Determine CSQ status based on lists and project settings
        when {
            // For example, an empty list with project `null` gives `true`, and an empty list with
            // project `false` gives `false`.
            isEnabledList.isEmpty() && (isEnabledProject == null) -> {
                // If nothing is specified anywhere, default to true
                true
            }

            // The list holds only non-null values, already in priority order, so its first element
            // wins; [false, true] gives `false`.
            isEnabledList.isNotEmpty() -> {
                // Use the highest-priority flavor or build type setting
                isEnabledList.first()
            }

            else -> {
                // Otherwise, use project enabled
                isEnabledProject
                    ?: throw IllegalStateException(
                        "Unable to find `enabled` setting for Android project. Contact CSQ support."
                    )
            }
        }
    }

    val csqEnabled: Boolean
        /**
         * All threads go through this getter and share the one value the lazy block computed.
         */
        @Synchronized get() = csqEnabledDelegate.value
}
