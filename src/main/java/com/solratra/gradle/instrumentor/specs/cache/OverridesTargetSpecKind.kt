package com.solratra.gradle.instrumentor.specs.cache

import org.gradle.api.provider.Property
import org.gradle.api.tasks.Nested

/** A target spec that applies to classes which override a specific method. */
internal abstract class OverridesTargetSpecKind : TargetSpecKind {
    /** Reference to the overridable method that must match the target class. */
    @get:Nested
    abstract val overrides: Property<MethodRef>
}
