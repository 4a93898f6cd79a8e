package com.solratra.gradle.instrumentor.specs.cache

import org.gradle.api.provider.Property
import org.gradle.api.tasks.Nested

/** Describes which classes should have instrumentation applied to them. */
abstract class TargetSpec {
    /** Target kind; see the subtypes of [TargetSpecKind]. */
    @get:Nested
    abstract val kind: Property<TargetSpecKind>
}
