package com.solratra.gradle.instrumentor.transform.instrumentor.util

import com.solratra.gradle.build.InstrumentationSpecProtos.Capture
import com.solratra.gradle.build.InstrumentationSpecProtos.Capture.FieldInformation.OpcodeCase.GETFIELD
import com.solratra.gradle.build.InstrumentationSpecProtos.Capture.FieldInformation.OpcodeCase.GETFIELD_LOADTHIS
import com.solratra.gradle.build.InstrumentationSpecProtos.Capture.FieldInformation.OpcodeCase.GETSTATIC
import com.solratra.gradle.build.InstrumentationSpecProtos.Capture.KindCase.ARG_INDEX
import com.solratra.gradle.build.InstrumentationSpecProtos.Capture.KindCase.FIELD_INFO
import com.solratra.gradle.build.InstrumentationSpecProtos.Capture.KindCase.INSTRUMENTED_CLASS_NAME
import com.solratra.gradle.build.InstrumentationSpecProtos.Capture.KindCase.INSTRUMENTED_METHOD_NAME
import com.solratra.gradle.instrumentor.util.Method
import com.solratra.gradle.instrumentor.util.Type
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

/**
 * Builds and emits instructions to capture the value specified by a [Capture] proto.
 * The value does not get returned, but remains as the top element on the stack.
 */
class CaptureInstructionEmitter(
    private val methodBeingVisited: Method,
    private val mv: MethodVisitor
) {

    /**
     * The type of visitor - used to determine how capture arg indexes are mapped to locals.
     */
    private enum class CaptureOrigin {
        /**
         * The capture is emitted for an instruction injection; a target method is required
         * to map the arg index.
         */
        INSTRUCTION_INJECTION,

        /**
         * The capture is emitted for an invocation replacement; the arg index refers directly
         * to the visited method's parameters.
         */
        INVOCATION_REPLACEMENT
    }

    /**
     * For injection, the capture's arg index refers to the target method's parameters, not those
     * of the visited method.
     */
    fun emitInstructionInjectionCapture(
        target: Method,
        capture: Capture
    ) = emit(target, capture, CaptureOrigin.INSTRUCTION_INJECTION)

    /**
     * For replacement, the arg index refers directly to the visited method's parameters, so no
     * target is needed.
     */
    fun emitInvocationReplacementCapture(
        capture: Capture
    ) = emit(null, capture, CaptureOrigin.INVOCATION_REPLACEMENT)

    private fun emit(
        target: Method?,
        capture: Capture,
        origin: CaptureOrigin,
    ) = when (capture.kindCase) {
        ARG_INDEX -> {
            // The load opcode comes from the parameter's type, so wide and reference values are
            // loaded with the matching instruction.
            val (index, opcode) =
                if (origin == CaptureOrigin.INSTRUCTION_INJECTION) {
                    // Injection captures need target, because the index cannot be shifted without
                    // it.
                    target ?: throw IllegalStateException(
                        "Target method must be set for arg index capture" +
                                " for instruction injection."
                    )
                    getLocalsSlotAndParameterTypeForArgIndexCapture(
                        target,
                        capture.argIndex
                    )
                        .let { (index, type) -> index to type.varLoadOpcode }
                } else {
                    methodBeingVisited.getLocalsSlotForParameter(
                        capture.argIndex
                    ) to (
                            methodBeingVisited.getTypeForParameter(capture.argIndex)
                                ?: throw IllegalStateException(
                                    "Unable to find type for parameter."
                                )
                            ).varLoadOpcode
                }
            // Leaves the loaded value on top of the stack for the instructions that follow.
            mv.visitVarInsn(opcode, index)
        }
        FIELD_INFO -> {
            val fieldInfo = capture.fieldInfo
            val loadOpcode = when (fieldInfo.opcodeCase) {
                // Both read an instance field. GETFIELD_LOADTHIS only adds a push of this
                // beforehand.
                GETFIELD,
                GETFIELD_LOADTHIS -> Opcodes.GETFIELD
                GETSTATIC -> Opcodes.GETSTATIC
                else -> throw UnsupportedOperationException(
                    "Unsupported opcode case: ${fieldInfo.opcodeCase}. (capture = $capture)"
                )
            }

            // For a field read from `this`, load `this` from local slot 0 first.
            if (fieldInfo.hasGetfieldLoadthis()) {
                mv.visitVarInsn(Opcodes.ALOAD, 0)
            }
            // The owner is given as a type descriptor, but the field instruction takes its
            // internal name.
            val owner = Type.fromDescriptor(fieldInfo.owner)
            mv.visitFieldInsn(
                loadOpcode, owner.internalName,
                fieldInfo.name, fieldInfo.fieldDescriptor
            )
        }
        INSTRUMENTED_METHOD_NAME -> mv.visitLdcInsn(methodBeingVisited.name)
        // Converts the internal name to dotted form, e.g. "a/b/C" becomes "a.b.C".
        INSTRUMENTED_CLASS_NAME -> mv.visitLdcInsn(
            methodBeingVisited.owner.internalName.replace("/", ".")
        )
        else -> throw IllegalStateException("Unknown capture type: ${capture.kindCase}.")
    }

    /**
     * Returns the locals slot index and the parameter type in the visited method for the
     * given arg index of the [target] method.
     *
     * The arg index is shifted by the difference between the parameter counts of the visited
     * method and the [target] method.
     */
    private fun getLocalsSlotAndParameterTypeForArgIndexCapture(
        target: Method,
        captureArgIndex: Int
    ): Pair<Int, Type> {
        // This treats the target's parameters as the last ones of the visited method. For example,
        // if the visited method has 3 parameters and target has 2, the adjustment is 1, so capture
        // index 0 reads visited parameter 1.
        val argIndexAdjustment = methodBeingVisited.parameterTypes.size -
                target.parameterTypes.size
        val argIndex = captureArgIndex + argIndexAdjustment
        return methodBeingVisited.getLocalsSlotForParameter(argIndex) to
                (
                        methodBeingVisited.getTypeForParameter(argIndex)
                            ?: throw IllegalStateException("Unable to find type for parameter.")
                        )
    }
}
