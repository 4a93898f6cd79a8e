/*
 * A TargetSpecKind whose single nested MethodRef, implementations, is tracked property by
 * property.
 */
package com.solratra.gradle.instrumentor.specs.cache

import org.gradle.api.provider.Property
import org.gradle.api.tasks.Nested

public abstract class ImplementationsTargetSpecKind : TargetSpecKind {
  @get:Nested public abstract val implementations: Property<MethodRef>
}
