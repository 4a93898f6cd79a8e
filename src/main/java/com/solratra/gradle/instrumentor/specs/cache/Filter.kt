/*
 * Nested criterion: Gradle tracks its implementation class and its properties.
 */
package com.solratra.gradle.instrumentor.specs.cache

import org.gradle.api.provider.Property
import org.gradle.api.tasks.Nested

public abstract class Filter {
  @get:Nested public abstract val criterion: Property<FilterCriterion>
}
