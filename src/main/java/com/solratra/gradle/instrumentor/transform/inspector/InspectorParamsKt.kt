@file:JvmName("InspectorParamsKt")

package com.solratra.gradle.instrumentor.transform.inspector

import com.android.build.api.instrumentation.ClassData

/**
 * Gate for class inspection: false when [InspectorParams.csqInstrumentationEnabled] is false
 * or when the signed-jar exclusion service excludes the class.
 */
fun InspectorParams.canCsqInspect(classData: ClassData): Boolean =
    if (!csqInstrumentationEnabled.get())
    {
        // When disabled, the exclusion service is not consulted.
        false
    }
    else
    {
        // Classes that the signed-jar service excludes are never inspected.
        !signedJarClassExclusionService.get().excludes(classData.className)
    }
