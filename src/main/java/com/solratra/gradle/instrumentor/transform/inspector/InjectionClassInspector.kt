package com.solratra.gradle.instrumentor.transform.inspector

import com.solratra.gradle.build.InstrumentationSpecProtos.InstructionInjectionSpec
import com.solratra.gradle.instrumentor.util.ClassTransformMetadata
import com.solratra.gradle.instrumentor.util.Method
import com.solratra.gradle.instrumentor.util.Type
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

/**
 * Passes every method through to the next visitor unchanged and only records, per method, which
 * candidate specs target it.
 */
class InjectionClassInspector(
    apiLevel: Int,
    nextClassVisitor: ClassVisitor,
    private val currentClassName: String,
    private val classTransformMetadata: ClassTransformMetadata,
    private val candidateInstrumentationSpecs: List<InstructionInjectionSpec>
) : ClassVisitor(apiLevel, nextClassVisitor)
{
    // May be null; in that case no method of this class is inspected.
    private val currentClass = Type.fromClassDataName(currentClassName)

    /**
     * Called when a method is visited. Records the candidate specs that target this method.
     *
     * @param access the method's access flags (see [Opcodes]). This parameter also indicates if the method is
     * synthetic and/or deprecated.
     * @param name the method's name.
     * @param descriptor the method's descriptor (see [org.objectweb.asm.Type]).
     * @param signature the method's signature. May be `null` if the method parameters, return type and exceptions
     * do not use generic types.
     * @param exceptions the internal names of the method's exceptions. May be `null`.
     * @return the method visitor returned by the next class visitor.
     */
    override fun visitMethod(
        access: Int,
        name: String?,
        descriptor: String?,
        signature: String?,
        exceptions: Array<String>?
    ): MethodVisitor {
        // Delegates first so the next visitor sees every method, including those that return early
        // below.
        val mv = super.visitMethod(access, name, descriptor, signature, exceptions)

        // Without a method name or a parsed class type there is nothing to match against.
        if (name == null || currentClass == null)
        {
            return mv
        }

        val isStatic = (access and Opcodes.ACC_STATIC) != 0
        val method = Method.fromParts(currentClass, name, descriptor, isStatic)

        // Matches on name and descriptor only, not on staticness or owner. The factory already
        // narrowed the candidates to this class and its interfaces and superclasses.
        val instrumentationSpecsForMethod =
            candidateInstrumentationSpecs.filter {
                val targetMethod = Method.from(it.target)
                targetMethod.descriptor == method.descriptor
                        && targetMethod.name == method.name
            }

        // Only methods with at least one matching spec get an entry, and that entry replaces any
        // earlier one for the same method ref.
        if (instrumentationSpecsForMethod.isNotEmpty())
        {
            classTransformMetadata.injectionSpecs[method.toMethodRef()] =
                instrumentationSpecsForMethod.toMutableList()
        }

        return mv
    }
}
