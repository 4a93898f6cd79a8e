package com.solratra.gradle.instrumentor.specs.cache

import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Nested
import org.gradle.api.tasks.Optional

public abstract class InvocationReplacementSpec {
  @Input public abstract fun getSpecName(): Property<String>

  @Input public abstract fun getDescription(): Property<String>

  @Nested public abstract fun getTarget(): Property<MethodRef>

  @Nested public abstract fun getReplacement(): Property<MethodRef>

  /**
   * The only optional member: the observer may be absent, but every other property must be set.
   */
  @Optional @Nested public abstract fun getAfterSuccessObserver(): Property<MethodRef>

  /**
   * Capture order is recorded, so reordering captures changes the input.
   */
  @Nested public abstract fun getExtraArgumentCaptures(): ListProperty<Capture>

  /**
   * Changing precedence alone invalidates cached results.
   */
  @Input public abstract fun getPrecedenceOrder(): Property<Int>

  @Input public abstract fun getSpecApplicationRule(): Property<SpecApplicationRule>

  @Input public abstract fun getTransformReturnValue(): Property<Boolean>

  @Input public abstract fun getEmissionMode(): Property<EmissionMode>
}
