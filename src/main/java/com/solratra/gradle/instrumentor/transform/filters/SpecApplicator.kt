/*
 * Decides whether a spec application rule applies to one calling method by building the rule's
 * filters and combining their results with ANY or ALL. The caller's ClassData and MethodRef are
 * fixed at construction, so one instance can test several rules for the same call site.
 */
package com.solratra.gradle.instrumentor.transform.filters

import com.android.build.api.instrumentation.ClassData
import com.solratra.gradle.build.InstrumentationSpecProtos.MethodRef
import com.solratra.gradle.build.InstrumentationSpecProtos.SpecApplicationRule
import com.solratra.gradle.instrumentor.error.CSQGradleException

class SpecApplicator(
    private val callerClassData: ClassData,
    private val callerMethodRef: MethodRef
) {
    fun testSpecFiltersAgainstInstruction(specApplicationRule: SpecApplicationRule): Boolean {
        // Filters are rebuilt on every call, and an unsupported criterion throws here before any
        // filter is evaluated.
        val callerFilters = specApplicationRule.filtersList.map {
            CallerFilter.Factory().createFilter(it)
        }
        
        // With no filters, ANY returns false and ALL returns true; both stop at the first decisive
        // filter.
        return when (specApplicationRule.anyOrAll) {
            SpecApplicationRule.AnyOrAll.ANY -> callerFilters.any {
                it.matches(callerClassData, callerMethodRef)
            }
            SpecApplicationRule.AnyOrAll.ALL -> callerFilters.all {
                it.matches(callerClassData, callerMethodRef)
            }
            else -> throw CSQGradleException(
                "Invalid spec rule operator: ${specApplicationRule.anyOrAll.name}."
            )
        }
    }
}
