package com.solratra.gradle.instrumentor

/**
 * Resolved dependency metadata.
 */
internal data class ResolvedModuleId(
    val group: String,
    val module: String,
    val version: String
) {
    /**
     * Returns the Maven coordinate without the version segment.
     */
    val coordinateWithoutVersion: String
        get() = "$group:$module"
}
