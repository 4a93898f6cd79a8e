package com.solratra.gradle.instrumentor.transform.filters

import com.android.build.api.instrumentation.ClassData
import com.solratra.gradle.build.InstrumentationSpecProtos.MethodRef
import com.solratra.gradle.instrumentor.util.Method

/**
 * Matches the caller method's descriptor exactly; no pattern syntax is applied.
 */
class CallerMethodDescriptorFilter(private val methodDescriptor: String): CallerFilter {
    override fun matches(
        callerClassData: ClassData,
        callerMethodRef: MethodRef
    ): Boolean {
        // methodDescriptor must be in the same form as Method.descriptor, or nothing matches.
        return Method.from(callerMethodRef).descriptor == methodDescriptor
    }
}
