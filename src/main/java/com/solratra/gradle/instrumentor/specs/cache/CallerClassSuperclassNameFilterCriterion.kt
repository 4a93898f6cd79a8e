package com.solratra.gradle.instrumentor.specs.cache

import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input

public abstract class CallerClassSuperclassNameFilterCriterion : FilterCriterion {
  @Input public abstract fun getCallerClassSuperclassName(): Property<String>
}
