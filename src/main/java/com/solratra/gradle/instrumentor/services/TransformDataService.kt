/*
 * Keeps one `ClassTransformMetadata` per class name in a concurrent map that all users of the
 * service share.
 */
package com.solratra.gradle.instrumentor.services

import com.solratra.gradle.instrumentor.util.ClassTransformMetadata
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters
import java.util.concurrent.ConcurrentHashMap

/**
 * Accumulates per-class metadata describing how each class is transformed.
 */
abstract class TransformDataService : BuildService<BuildServiceParameters.None> {
    private val transformClassData = ConcurrentHashMap<String, ClassTransformMetadata>()

    /**
     * `computeIfAbsent` creates the entry atomically on first request, so every caller asking
     * about a class gets the same instance.
     */
    fun getClassTransformMetadata(className: String): ClassTransformMetadata = transformClassData
        .computeIfAbsent(className) { ClassTransformMetadata() }
}
