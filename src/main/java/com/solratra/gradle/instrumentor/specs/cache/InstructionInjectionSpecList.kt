/*
 * Holds one nested list of injection specs; InstrumentationSpecsContainerCache uses it as each
 * grouped-map value.
 */
package com.solratra.gradle.instrumentor.specs.cache

import org.gradle.api.provider.ListProperty
import org.gradle.api.tasks.Nested

public abstract class InstructionInjectionSpecList {
  @get:Nested public abstract val injectionSpecList: ListProperty<InstructionInjectionSpec>
}
