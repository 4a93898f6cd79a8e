/*
 * Connects ReplacementClassInspector to the Android Gradle plugin's ASM instrumentation. It uses
 * the same eligibility rule as the lambda factory and takes per-class metadata from the transform
 * data service.
 */
package com.solratra.gradle.instrumentor.transform.inspector

import com.android.build.api.instrumentation.AsmClassVisitorFactory
import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.ClassData
import org.objectweb.asm.ClassVisitor

abstract class ReplacementClassInspectorFactory : AsmClassVisitorFactory<InspectorParams> {
    /**
     * run is inline, so return false leaves isInstrumentable directly. With no container views, no
     * class is visited.
     */
    override fun isInstrumentable(classData: ClassData): Boolean =
        parameters.get().run {
            if (!canCsqInspect(classData)) {
                return false
            }

            return instrumentationSpecsService.get().run {
                containerViews.isNotEmpty()
            }
        }

    override fun createClassVisitor(classContext: ClassContext, nextClassVisitor: ClassVisitor): ClassVisitor =
            with (parameters.get()) {
                val instrumentationSpecsService = instrumentationSpecsService.get()
                val transformDataService = transformDataService.get()
                // Looked up by class name, so the inspector works on this class's record only.
                // Unlike the lambda inspector, it also receives classContext itself.
                val metadata = transformDataService.getClassTransformMetadata(classContext.currentClassData.className)
                ReplacementClassInspector(
                        apiLevel = instrumentationContext.apiVersion.get(),
                        nextClassVisitor = nextClassVisitor,
                        classTransformMetadata = metadata,
                        instrumentationSpecsContainer = instrumentationSpecsService.containerViews,
                        classContext = classContext
                )
            }
}
