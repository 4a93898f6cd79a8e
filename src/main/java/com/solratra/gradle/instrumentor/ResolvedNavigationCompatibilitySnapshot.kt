package com.solratra.gradle.instrumentor

/**
 * Resolved module and dependency facts relevant to navigation compatibility.
 */
internal data class ResolvedNavigationCompatibilitySnapshot(
    val autocaptureVersions: Set<String>,
    val hasNavigation2Compose2_8Plus: Boolean,
    val hasNavigation3: Boolean,
    val navigation2ComposeCompatibilityVersions: Set<String>,
    val navigation3CompatibilityVersions: Set<String>
)
