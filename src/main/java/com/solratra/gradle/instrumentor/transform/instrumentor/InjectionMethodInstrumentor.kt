package com.solratra.gradle.instrumentor.transform.instrumentor

import com.solratra.gradle.build.InstrumentationSpecProtos.Capture
import com.solratra.gradle.build.InstrumentationSpecProtos.InstructionInjectionSpec
import com.solratra.gradle.build.InstrumentationSpecProtos.InstructionInjectionSpec.InjectionPoint
import com.solratra.gradle.instrumentor.transform.instrumentor.util.CaptureInstructionEmitter
import com.solratra.gradle.instrumentor.util.CSQLogger
import com.solratra.gradle.instrumentor.util.Method
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes.ARETURN
import org.objectweb.asm.Opcodes.DRETURN
import org.objectweb.asm.Opcodes.FRETURN
import org.objectweb.asm.Opcodes.INVOKESTATIC
import org.objectweb.asm.Opcodes.IRETURN
import org.objectweb.asm.Opcodes.LRETURN
import org.objectweb.asm.Opcodes.RETURN

/**
 * Wraps one method's visitor and inserts static calls from the specs at method entry and before
 * each normal return.
 */
internal class InjectionMethodInstrumentor(
    apiLevel: Int,
    mv: MethodVisitor,
    private val method: Method,
    private val instructionInjectionSpecs: Collection<InstructionInjectionSpec>,
    private val isLambda: Boolean
) : MethodVisitor(apiLevel, mv) {

    /**
     * Gets this visitor rather than mv, so captured values are emitted through this visitor.
     */
    private val captureInstructionEmitter = CaptureInstructionEmitter(
        methodBeingVisited = method,
        mv = this,
    )

    /**
     * visitCode runs once before the first instruction, so ENTRY specs execute ahead of the
     * original body.
     */
    override fun visitCode() {
        super.visitCode()
        CSQLogger.trace(" - Visiting method code: ${method.owner.internalName}:${method.name}.")
        CSQLogger.trace("   - Contains ${instructionInjectionSpecs.size} specs.")
        instructionInjectionSpecs
            .filter { it.injectionPoint == InjectionPoint.ENTRY }
            .forEach { emitInstruction(it) }
    }

    /**
     * The injected call is emitted before the return opcode, with any return value still on the
     * operand stack beneath the captures.
     */
    override fun visitInsn(opcode: Int) {
        if (isSuccessfulReturn(opcode)) {
            instructionInjectionSpecs
                .filter { it.injectionPoint == InjectionPoint.EXIT_SUCCESS }
                .forEach { emitInstruction(it) }
        }
        super.visitInsn(opcode)
    }

    private fun emitInstruction(
        spec: InstructionInjectionSpec,
    ) {
        CSQLogger.trace("   - Emitting instruction: ${spec.name}.")
        val target = Method.from(spec.target)
        // Lambdas passed to a callee capture the variables they use, including `this` and its fields if a non static method is called.
        // In this case, argument 0 of the lambda is not the `this` object and including a GETFIELD_LOADTHIS capture would fail.
        // To avoid this issue, we skip a spec on lambdas if it captures argument 0 or uses GETFIELD_LOADTHIS.
        if (isLambda &&
            ( spec.capturesList.stream().anyMatch(CAPTURE_ARG0::equals) || spec.capturesList.any { it.hasFieldInfo() && it.fieldInfo.hasGetfieldLoadthis() } )
        ) {
            CSQLogger.debug("Skipping ${spec.name} on lambda ${method.name} because of arg0 capture.")
            return
        }

        // If a static method calls getfield on argument 0, it actually uses argument 0 as a container object and not as `this`.
        // In this case, GETFIELD_LOADTHIS is not allowed and we instead expect to see an ARG_INDEX capture (with 0 as index) followed by a GETFIELD capture.
        if (method.isStatic && spec.capturesList.any { it.hasFieldInfo() && it.fieldInfo.hasGetfieldLoadthis() }) {
            CSQLogger.debug("Skipping ${spec.name} on static ${method.name} because of GETFIELD_LOADTHIS capture. If you want to call getfield on argument 0 of a static method, use an ARG_INDEX capture followed by a GETFIELD capture.")
            return
        }


        // Capture all required arguments onto the stack.
        spec.capturesList.forEach { captureSpec ->
            captureInstructionEmitter.emitInstructionInjectionCapture(
                target = target,
                capture = captureSpec,
            )
        }

        // Emit the actual call.
        val call = Method.from(spec.call)
        // TODO What I do here may be an issue if the instruction call is to an interface (INVOKEINTERFACE vs INVOKESTATIC).
        mv.visitMethodInsn(INVOKESTATIC, call.owner.internalName, call.name, call.descriptor, false)
    }

    companion object {
        /**
         * Protobuf equality matches only a capture whose sole set field is argIndex 0, so
         * ARG_INDEX 0 captures carrying other fields are not caught here.
         */
        private val CAPTURE_ARG0 = Capture.newBuilder().setArgIndex(0).build()

        /**
         * ATHROW is absent, so exits by exception never run EXIT_SUCCESS specs.
         */
        private fun isSuccessfulReturn(opcode: Int) = when (opcode) {
            IRETURN,
            LRETURN,
            FRETURN,
            DRETURN,
            ARETURN,
            RETURN -> true
            else -> false
        }
    }
}
