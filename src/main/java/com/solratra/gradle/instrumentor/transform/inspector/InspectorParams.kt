/*
 * Declares the parameters the injection inspector factory reads, plus a gate on whether a class
 * may be inspected. Gradle counts the Input and Classpath values when checking if work is up to
 * date and skips the Internal service properties; the gate reads the flag before the exclusion
 * service.
 */
package com.solratra.gradle.instrumentor.transform.inspector

import com.android.build.api.instrumentation.ClassData
import com.android.build.api.instrumentation.InstrumentationParameters
import com.solratra.gradle.instrumentor.services.InstrumentationSpecsService
import com.solratra.gradle.instrumentor.services.SignedJarClassExclusionService
import com.solratra.gradle.instrumentor.services.TransformDataService
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Classpath
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal

interface InspectorParams
    : InstrumentationParameters
{
    @get:Input
    val csqInstrumentationEnabled: Property<Boolean>

    // Its containerViews are read twice, once to filter classes and again to gather their
    // candidate specs.
    @get:Internal
    val instrumentationSpecsService: Property<InstrumentationSpecsService>

    // Supplies the per-class metadata that the inspector fills with matched specs.
    @get:Internal
    val transformDataService: Property<TransformDataService>

    @get:Internal
    val signedJarClassExclusionService: Property<SignedJarClassExclusionService>

    @get:Classpath
    val signedJarCandidateArtifacts: ConfigurableFileCollection

    @get:Classpath
    val instrumentorImplementationClasspath: ConfigurableFileCollection

    @get:Input
    val instrumentationSpecsFingerprint: Property<String>
}

/**
 * Gate for class inspection: false when [InspectorParams.csqInstrumentationEnabled] is false
 * or when the signed-jar exclusion service excludes the class.
 */
fun InspectorParams.canCsqInspect(classData: ClassData): Boolean =
    if (!csqInstrumentationEnabled.get())
    {
        // Returning here means the exclusion service is never fetched while instrumentation is
        // disabled.
        false
    }
    else
    {
        !signedJarClassExclusionService.get().excludes(classData.className)
    }
