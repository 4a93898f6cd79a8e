/*
 * Routes methods of a class that have entries in the class's replacement metadata through a
 * ReplacementMethodInstrumentor, while every other method goes straight to the next visitor. Each
 * method is identified by the class type, its name, descriptor and static flag, and that key is
 * looked up in the replacements map.
 */
package com.solratra.gradle.instrumentor.transform.instrumentor

import com.solratra.gradle.instrumentor.util.CSQLogger
import com.solratra.gradle.instrumentor.util.ClassTransformMetadata
import com.solratra.gradle.instrumentor.util.Method
import com.solratra.gradle.instrumentor.util.Type
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

class ReplacementClassInstrumentor(
    private val apiLevel: Int,
    nextClassVisitor: ClassVisitor,
    currentClassName: String,
    classTransformMetadata: ClassTransformMetadata
) : ClassVisitor(apiLevel, nextClassVisitor) {

    /**
     * Can be null; visitMethod then leaves every method of the class unreplaced.
     */
    private val currentType = Type.fromClassDataName(currentClassName)

    private val replacements = classTransformMetadata.replacements

    override fun visitMethod(
        access: Int,
        name: String?,
        descriptor: String?,
        signature: String?,
        exceptions: Array<out String>?
    ): MethodVisitor {
        // Taken first so the wrapper, or the method itself, still reaches the next visitor.
        val mv = super.visitMethod(access, name, descriptor, signature, exceptions)
        if (name == null) {
            return mv
        }
        if (currentType == null) {
            return mv
        }

        // Parsed as (access and ACC_STATIC) != 0, e.g. 0x0009 and 0x0008 gives 8, so static.
        val isStatic = access and Opcodes.ACC_STATIC != 0
        val methodToVisit = Method.fromParts(
            owner = currentType,
            name = name,
            descriptor = descriptor,
            isStatic = isStatic,
        )

        CSQLogger.trace(" # (ReplacementClassInstrumentor) Visiting method: ${methodToVisit}. replacements = $replacements")
        val methodInstructions =  replacements[methodToVisit.toMethodRef()]
        return if (methodInstructions != null) {
            // Any method flagged ACC_SYNTHETIC is treated as a lambda here.
            ReplacementMethodInstrumentor(
                apiLevel = apiLevel,
                nextMethodVisitor = mv,
                methodBeingVisited = methodToVisit,
                replacements = methodInstructions,
                isLambda = access and Opcodes.ACC_SYNTHETIC != 0
            )
        } else {
            mv
        }
    }
}
