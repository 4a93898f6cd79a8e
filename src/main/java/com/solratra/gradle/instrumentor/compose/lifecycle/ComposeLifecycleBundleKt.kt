@file:JvmName("ComposeLifecycleBundleKt")

package com.solratra.gradle.instrumentor.compose.lifecycle

/**
 * Includes the leading dot, so it can be appended directly to a base name.
 */
const val COMPOSE_LIFECYCLE_EXTENSION = ".compose-lifecycle"
