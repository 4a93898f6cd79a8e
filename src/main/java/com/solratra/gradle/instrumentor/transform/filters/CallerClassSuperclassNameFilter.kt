/*
 * Matches a caller when any superclass name in its ClassData, converted by Type.fromClassDataName
 * to a descriptor, equals superclassName exactly, so superclassName must use that descriptor form.
 */
package com.solratra.gradle.instrumentor.transform.filters

import com.android.build.api.instrumentation.ClassData
import com.solratra.gradle.build.InstrumentationSpecProtos.MethodRef
import com.solratra.gradle.instrumentor.util.Type

class CallerClassSuperclassNameFilter(private val superclassName: String) : CallerFilter {
    override fun matches(
        callerClassData: ClassData,
        callerMethodRef: MethodRef
    ): Boolean {
        // Unconvertible names are skipped, not reported.
        val callerSuperclassTypes = callerClassData.superClasses.mapNotNull {
            Type.fromClassDataName(it)?.descriptor
        }
        return callerSuperclassTypes.contains(superclassName)
    }
}
