package com.solratra.gradle.instrumentor.specs.cache

import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input

public abstract class MethodRef {
  @Input public abstract fun getClassName(): Property<String>

  @Input public abstract fun getMethodName(): Property<String>

  @Input public abstract fun getReturnType(): Property<String>

  /**
   * Parameter types form an ordered list, so reordering them yields a different input.
   */
  @Input public abstract fun getParameterTypes(): ListProperty<String>
}
