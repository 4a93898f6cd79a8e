package com.solratra.gradle.instrumentor.specs.pbtxt

import com.solratra.gradle.build.InstrumentationSpecProtos
import com.solratra.gradle.instrumentor.compose.lifecycle.ComposeLifecycleBundle

internal interface PbtxtFileProvider<T> {

    /**
     * Source of the spec text, an AAR file or a path string; null means nothing is configured.
     */
    val pbtxtFileProvider: T?

    fun loadInstrumentationSpecs(): InstrumentationSpecProtos.InstrumentationSpecList

    /**
     * Compose lifecycle spec bundles shipped with this specs provider.
     *
     * Default is empty so that providers not backed by an AAR (custom pbtxt files) can opt out
     * without knowing about the concept.
     */
    fun loadComposeLifecycleBundles(): List<ComposeLifecycleBundle> = emptyList()
}
