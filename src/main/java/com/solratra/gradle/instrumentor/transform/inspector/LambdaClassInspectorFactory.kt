/*
 * Connects LambdaClassInspector to the Android Gradle plugin's ASM instrumentation.
 * isInstrumentable decides which classes are visited. createClassVisitor builds one inspector per
 * class, giving it that class's transform metadata and the container views from the specs service.
 */
package com.solratra.gradle.instrumentor.transform.inspector

import com.android.build.api.instrumentation.AsmClassVisitorFactory
import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.ClassData
import org.objectweb.asm.ClassVisitor

abstract class LambdaClassInspectorFactory
    : AsmClassVisitorFactory<InspectorParams> {
    // The return inside the inline with exits isInstrumentable itself. A class is visited only
    // when canCsqInspect accepts it and at least one container view exists.
    override fun isInstrumentable(classData: ClassData): Boolean =
            with (parameters.get()) {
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
                // Metadata is fetched by the current class name, so the inspector writes lambda
                // entries into that class's own record.
                LambdaClassInspector(
                        apiLevel = instrumentationContext.apiVersion.get(),
                        nextClassVisitor = nextClassVisitor,
                        currentClassName = classContext.currentClassData.className,
                        classTransformMetadata = transformDataService.getClassTransformMetadata(
                                classContext.currentClassData.className),
                        containerViews = instrumentationSpecsService.containerViews
                )
            }
}
