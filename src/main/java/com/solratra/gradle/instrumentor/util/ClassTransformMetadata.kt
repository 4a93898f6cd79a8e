package com.solratra.gradle.instrumentor.util

import com.solratra.gradle.build.InstrumentationSpecProtos.InstructionInjectionSpec
import com.solratra.gradle.build.InstrumentationSpecProtos.InvocationReplacementSpec
import com.solratra.gradle.build.InstrumentationSpecProtos.MethodRef
import com.solratra.gradle.build.TransformDataProtos.InvocationInstruction

/**
 * Metadata useful for transforming a class, indexed by the method to be replaced.
 */
data class ClassTransformMetadata(
    val injectionSpecs: MutableMap<MethodRef,
            MutableList<InstructionInjectionSpec>> = mutableMapOf(),
    val replacements: MutableMap<MethodRef, MutableMap<InvocationInstruction,
            InvocationReplacementSpec>> = mutableMapOf(),
    val constructorReplacements: MutableMap<MethodRef, MutableMap<InvocationInstruction,
            InvocationReplacementSpec>> = mutableMapOf(),
    val lambdas: MutableMap<MethodRef, MutableList<InstructionInjectionSpec>> = mutableMapOf()
) {
    /**
     * True if no transforms need to be done to the class this metadata refers to.
     */
    val shouldSkip: Boolean
        get() =
            injectionSpecs.isEmpty() && replacements.isEmpty() && constructorReplacements.isEmpty() &&
                    lambdas.isEmpty()
}
