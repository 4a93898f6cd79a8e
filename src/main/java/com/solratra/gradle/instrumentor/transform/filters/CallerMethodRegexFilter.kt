/*
 * Matches a caller method whose name, taken from the MethodRef, contains a match for the
 * configured regex; the class is not checked.
 */
package com.solratra.gradle.instrumentor.transform.filters

import com.android.build.api.instrumentation.ClassData
import com.solratra.gradle.build.InstrumentationSpecProtos.MethodRef

class CallerMethodRegexFilter(callerMethodRegexExp: String) : CallerFilter {
    private val regex = callerMethodRegexExp.toRegex()

    override fun matches(
        callerClassData: ClassData,
        callerMethodRef: MethodRef
    ): Boolean {
        // Unanchored, so "get" matches both "getName" and "forget".
        return regex.containsMatchIn(callerMethodRef.name)
    }
}
