package com.solratra.gradle.instrumentor.specs.cache

import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input

public abstract class CallerMethodAnnotationFilterCriterion : FilterCriterion {
  @Input public abstract fun getCallerMethodAnnotation(): Property<String>
}
