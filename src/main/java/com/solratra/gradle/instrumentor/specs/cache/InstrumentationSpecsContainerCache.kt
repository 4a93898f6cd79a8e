/*
 * Parallels ContainerView's four fields with Gradle-managed properties: three string-keyed maps of
 * nested spec lists and one class prefix blocklist, all part of the input snapshot.
 */
package com.solratra.gradle.instrumentor.specs.cache

import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.MapProperty
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Nested

public abstract class InstrumentationSpecsContainerCache {
  @get:Nested
  public abstract val injectionSpecsGroupedMap: MapProperty<String, InstructionInjectionSpecList>

  @get:Nested
  public abstract val replacementSpecsGroupedMap: MapProperty<String, InvocationReplacementSpecList>

  @get:Nested
  public abstract val constructorReplacementSpecsGroupedMap:
    MapProperty<String, InvocationReplacementSpecList>

  @get:Input public abstract val injectionsClassPrefixBlocklist: ListProperty<String>
}
