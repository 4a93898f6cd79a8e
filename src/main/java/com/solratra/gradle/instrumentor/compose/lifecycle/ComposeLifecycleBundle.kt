package com.solratra.gradle.instrumentor.compose.lifecycle

import com.solratra.gradle.build.InstrumentationSpecProtos

/**
 * Represents a complete Compose lifecycle bundle with all its metadata.
 */
data class ComposeLifecycleBundle(
    val id: String,
    val specs: InstrumentationSpecProtos.InstrumentationSpecList
)

/**
 * Includes the leading dot, so it can be appended directly to a base name.
 */
const val COMPOSE_LIFECYCLE_EXTENSION = ".compose-lifecycle"
