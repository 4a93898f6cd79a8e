/*
 * Gradle-tracked description of one invocation replacement: target and replacement MethodRefs, an
 * optional observer, extra captures, and scalar settings for precedence, application rule,
 * return-value transform and emission mode.
 */
package com.solratra.gradle.instrumentor.specs.cache

import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Nested
import org.gradle.api.tasks.Optional

public abstract class InvocationReplacementSpec {
  @get:Input public abstract val specName: Property<String>

  @get:Input public abstract val description: Property<String>

  @get:Nested public abstract val target: Property<MethodRef>

  @get:Nested public abstract val replacement: Property<MethodRef>

  @get:Optional @get:Nested public abstract val afterSuccessObserver: Property<MethodRef>

  @get:Nested public abstract val extraArgumentCaptures: ListProperty<Capture>

  @get:Input public abstract val precedenceOrder: Property<Int>

  @get:Input public abstract val specApplicationRule: Property<SpecApplicationRule>

  @get:Input public abstract val transformReturnValue: Property<Boolean>

  @get:Input public abstract val emissionMode: Property<EmissionMode>
}
