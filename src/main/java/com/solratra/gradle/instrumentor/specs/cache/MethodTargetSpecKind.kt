package com.solratra.gradle.instrumentor.specs.cache

import org.gradle.api.provider.Property
import org.gradle.api.tasks.Nested

/** A target spec that applies to a specific method. */
internal abstract class MethodTargetSpecKind : TargetSpecKind {
    /** Reference to the method that must match the target. */
    @get:Nested
    abstract val method: Property<MethodRef>
}
