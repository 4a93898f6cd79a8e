/*
 * Holds a list of filters and the mode that decides how they combine, all exposed to Gradle as
 * task inputs.
 */
package com.solratra.gradle.instrumentor.specs.cache

import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Nested

/** Filters combined according to [anyOrAll]. */
abstract class SpecApplicationRule {
    @get:Input
    abstract val anyOrAll: Property<AnyOrAll>

    /**
     * Nested means Gradle also tracks each filter's own annotated properties.
     */
    @get:Nested
    abstract val filters: ListProperty<Filter>
}
