/*
 * A FilterCriterion holding one required string input, callerMethodAnnotation, tracked by Gradle
 * as a value.
 */
package com.solratra.gradle.instrumentor.specs.cache

import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input

public abstract class CallerMethodAnnotationFilterCriterion : FilterCriterion {
  @get:Input public abstract val callerMethodAnnotation: Property<String>
}
