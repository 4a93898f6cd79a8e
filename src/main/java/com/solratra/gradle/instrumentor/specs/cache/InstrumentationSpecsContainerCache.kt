package com.solratra.gradle.instrumentor.specs.cache

import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.MapProperty
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Nested

public abstract class InstrumentationSpecsContainerCache {
  /**
   * Parallels ContainerView's four members, expressed as Gradle task inputs.
   */
  @Nested
  public abstract fun getInjectionSpecsGroupedMap(): MapProperty<String, InstructionInjectionSpecList>

  @Nested
  public abstract fun getReplacementSpecsGroupedMap(): MapProperty<String, InvocationReplacementSpecList>

  @Nested
  public abstract fun getConstructorReplacementSpecsGroupedMap():
    MapProperty<String, InvocationReplacementSpecList>

  @Input public abstract fun getInjectionsClassPrefixBlocklist(): ListProperty<String>
}
