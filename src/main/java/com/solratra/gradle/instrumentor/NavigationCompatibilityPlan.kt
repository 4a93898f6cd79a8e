package com.solratra.gradle.instrumentor

/**
 * Resolved compatibility modules that will be injected.
 */
internal data class NavigationCompatibilityPlan(
    val mode: NavigationCompatibilityMode,
    val strict: Boolean,
    val autocaptureVersion: String?,
    val autocaptureVersionWasOverridden: Boolean,
    val injectNavigation2ComposeCompatibility: Boolean,
    val injectNavigation3Compatibility: Boolean,
    val coordinates: List<String>,
    val reason: String
) {
    /**
     * True when this plan will add at least one compatibility dependency.
     */
    val injectsAnything: Boolean
        get() = coordinates.isNotEmpty()
}
