package com.solratra.gradle.instrumentor.specs.cache

import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Nested

public abstract class InstructionInjectionSpec {
  /**
   * Every property, description text included, is an input, so rewording alone invalidates caches.
   */
  @Input public abstract fun getSpecName(): Property<String>

  @Input public abstract fun getDescription(): Property<String>

  @Nested public abstract fun getTargetSpec(): Property<TargetSpec>

  @Nested public abstract fun getCall(): Property<MethodRef>

  /**
   * Capture list order is part of the input snapshot.
   */
  @Nested public abstract fun getCaptures(): ListProperty<Capture>

  @Input public abstract fun getClassPrefixAllowlist(): ListProperty<String>

  @Input public abstract fun getClassPrefixBlocklist(): ListProperty<String>

  @Input public abstract fun getInjectionPoint(): Property<InjectionPoint>
}
