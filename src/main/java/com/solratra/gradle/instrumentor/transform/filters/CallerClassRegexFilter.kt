/*
 * Matches a caller whose class name, converted to a descriptor by Type.fromClassDataName, contains
 * a match for the configured regex, so the pattern must be written against descriptor form.
 */
package com.solratra.gradle.instrumentor.transform.filters

import com.android.build.api.instrumentation.ClassData
import com.solratra.gradle.build.InstrumentationSpecProtos.MethodRef
import com.solratra.gradle.instrumentor.util.Type

class CallerClassRegexFilter(callerClassRegexExp: String) : CallerFilter {
    /**
     * Compiled once per filter, so an invalid pattern throws at construction.
     */
    private val regex = callerClassRegexExp.toRegex()

    override fun matches(
        callerClassData: ClassData,
        callerMethodRef: MethodRef
    ): Boolean {
        val callerClassType = Type.fromClassDataName(callerClassData.className)
        return if (callerClassType != null) {
            // containsMatchIn accepts a partial match; anchor with ^ and $ for a whole-descriptor
            // match.
            regex.containsMatchIn(callerClassType.descriptor)
        } else {
            // A class name that cannot be converted never matches.
            false
        }
    }
}
