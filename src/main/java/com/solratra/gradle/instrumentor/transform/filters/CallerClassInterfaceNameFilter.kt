/*
 * Matches a caller when any interface name in its ClassData, converted by Type.fromClassDataName
 * to a descriptor, equals interfaceName exactly, so interfaceName must use that descriptor form.
 */
package com.solratra.gradle.instrumentor.transform.filters

import com.android.build.api.instrumentation.ClassData
import com.solratra.gradle.build.InstrumentationSpecProtos.MethodRef
import com.solratra.gradle.instrumentor.util.Type

class CallerClassInterfaceNameFilter(private val interfaceName: String) : CallerFilter {
    override fun matches(
        callerClassData: ClassData,
        callerMethodRef: MethodRef
    ): Boolean {
        // Names that fail conversion are dropped rather than causing an error.
        val callerInterfaceTypes = callerClassData.interfaces.mapNotNull {
            Type.fromClassDataName(it)?.descriptor
        }
        return callerInterfaceTypes.contains(interfaceName)
    }
}
