package com.solratra.gradle.instrumentor.compose.lifecycle

import com.solratra.gradle.build.InstrumentationSpecProtos

/**
 * Represents a complete Compose lifecycle bundle with all its metadata.
 */
data class ComposeLifecycleBundle(
    val id: String,
    val specs: InstrumentationSpecProtos.InstrumentationSpecList
)
