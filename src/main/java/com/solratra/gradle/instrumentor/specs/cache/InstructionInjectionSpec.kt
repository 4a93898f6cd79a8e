/*
 * Gradle-tracked description of one instruction injection: names, a nested target and called
 * MethodRef, captures, class prefix allow and block lists, and an injection point.
 */
package com.solratra.gradle.instrumentor.specs.cache

import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Nested

public abstract class InstructionInjectionSpec {
  @get:Input public abstract val specName: Property<String>

  @get:Input public abstract val description: Property<String>

  @get:Nested public abstract val targetSpec: Property<TargetSpec>

  @get:Nested public abstract val call: Property<MethodRef>

  /**
   * Nested list: each Capture is snapshotted by its position, so reordering changes the input.
   */
  @get:Nested public abstract val captures: ListProperty<Capture>

  @get:Input public abstract val classPrefixAllowlist: ListProperty<String>

  @get:Input public abstract val classPrefixBlocklist: ListProperty<String>

  @get:Input public abstract val injectionPoint: Property<InjectionPoint>
}
