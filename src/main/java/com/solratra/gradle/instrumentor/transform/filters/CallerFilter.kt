/*
 * Defines the common check that every caller filter performs on the calling class data and method
 * reference, and a factory that builds one filter from a spec rule's Filter proto. The factory
 * chooses the filter class by the proto's criterion oneof and passes that criterion's string to
 * it. SpecApplicator builds the filters for a rule and combines their results.
 */
package com.solratra.gradle.instrumentor.transform.filters

import com.android.build.api.instrumentation.ClassData
import com.solratra.gradle.build.InstrumentationSpecProtos.MethodRef
import com.solratra.gradle.build.InstrumentationSpecProtos.SpecApplicationRule
import com.solratra.gradle.instrumentor.error.CSQGradleException

/**
 * Implementations get both the caller's ClassData and MethodRef but may use only one of them.
 */
interface CallerFilter {
    fun matches(callerClassData: ClassData, callerMethodRef: MethodRef): Boolean

    /**
     * Holds no state, so a new instance per call behaves the same as a shared one.
     */
    class Factory {
        fun createFilter(filterProto: SpecApplicationRule.Filter): CallerFilter {
            // Each supported case reads the field that belongs to it; an unset criterion, or any
            // case not listed, throws CSQGradleException instead of yielding a filter that always
            // matches.
            return when (filterProto.criterionCase) {
                SpecApplicationRule.Filter.CriterionCase.CALLER_CLASS_REGEX ->
                    CallerClassRegexFilter(filterProto.callerClassRegex)
                SpecApplicationRule.Filter.CriterionCase.CALLER_CLASS_SUPERCLASS_NAME ->
                    CallerClassSuperclassNameFilter(filterProto.callerClassSuperclassName)
                SpecApplicationRule.Filter.CriterionCase.CALLER_CLASS_INTERFACE_NAME ->
                    CallerClassInterfaceNameFilter(filterProto.callerClassInterfaceName)
                SpecApplicationRule.Filter.CriterionCase.CALLER_METHOD_REGEX ->
                    CallerMethodRegexFilter(filterProto.callerMethodRegex)
                SpecApplicationRule.Filter.CriterionCase.CALLER_METHOD_DESCRIPTOR ->
                    CallerMethodDescriptorFilter(filterProto.callerMethodDescriptor)
                else -> throw CSQGradleException(
                    "Failed to instantiate filter for filter type: " +
                        "${filterProto.criterionCase}."
                )
            }
        }
    }
}
