/*
 * A FilterCriterion holding one required string input, callerClassRegex, kept as text.
 */
package com.solratra.gradle.instrumentor.specs.cache

import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input

public abstract class CallerClassRegexFilterCriterion : FilterCriterion {
  @get:Input public abstract val callerClassRegex: Property<String>
}
