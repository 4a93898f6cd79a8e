/*
 * Rewrites method-call instructions as ASM streams a method body through this visitor. Each call's
 * opcode, owner, name and descriptor are looked up in the replacement map. A match is either
 * swapped for a static call, followed by a static transform of its result, or wrapped with static
 * observer calls before and/or after it. Unmatched calls, INVOKESPECIAL calls, and matches whose
 * captures cannot be served in lambdas or static methods pass through unchanged. Observation
 * spills the receiver and arguments into fresh locals so they can be reloaded for each observer
 * and for the original call, and observer signatures are checked against the spec before any of
 * that bytecode is written.
 */
package com.solratra.gradle.instrumentor.transform.instrumentor

import com.solratra.gradle.build.InstrumentationSpecProtos.Capture
import com.solratra.gradle.build.InstrumentationSpecProtos.InvocationReplacementSpec
import com.solratra.gradle.build.InstrumentationSpecProtos.MethodRef
import com.solratra.gradle.build.TransformDataProtos.InvocationInstruction
import com.solratra.gradle.instrumentor.transform.instrumentor.util.CaptureInstructionEmitter
import com.solratra.gradle.instrumentor.util.CSQLogger
import com.solratra.gradle.instrumentor.util.Method
import com.solratra.gradle.instrumentor.util.Type as CsqType
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type
import org.objectweb.asm.commons.LocalVariablesSorter

/**
 * Instruments method invocations that have an associated replacement spec.
 */
internal class ReplacementMethodInstrumentor(
    apiLevel: Int,
    nextMethodVisitor: MethodVisitor,
    private val methodBeingVisited: Method,
    private val replacements: Map<InvocationInstruction, InvocationReplacementSpec>,
    private val isLambda: Boolean
) : LocalVariablesSorter(
    apiLevel,
    if (methodBeingVisited.isStatic) Opcodes.ACC_STATIC else 0,
    methodBeingVisited.descriptor,
    nextMethodVisitor
) {
    /**
     * Emits each spec's extra captures through this visitor, so captured values are pushed into
     * the same instruction stream right where the replacement or observer call expects them.
     */
    private val captureInstructionEmitter =
        CaptureInstructionEmitter(methodBeingVisited, this)

    override fun visitMethodInsn(
        opcode: Int, owner: String?, name: String?, descriptor: String?, isInterface: Boolean
    ) {
        // When the owner cannot be turned into a type, or the name is missing, the call cannot be
        // matched, so it is forwarded untouched.
        val type = CsqType.fromInternalName(owner)
        if (name == null || type == null) {
            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
            return
        }

        // INVOKESPECIAL invocations are never replaced.
        if (opcode == Opcodes.INVOKESPECIAL) {
            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
            return
        }

        // Try to match this invocation with a replacement.
        val methodToInvoke = Method.fromParts(type, name, descriptor)
        // The lookup key is built from the same four fields the map is keyed by; protobuf messages
        // compare by content, so any equal key built here finds the entry.
        val invocation = InvocationInstruction.newBuilder().apply {
            this.opcode = opcode
            this.methodOwner = methodToInvoke.owner.internalName
            this.methodName = methodToInvoke.name
            this.methodDescriptor = methodToInvoke.descriptor
        }.build()
        val replacement = replacements[invocation]

        if (replacement == null) {
            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
            return
        }

        CSQLogger.trace(" ## Found replacement for $methodToInvoke.")

        // ARG_INDEX and GETFIELD_LOADTHIS captures are not supported in lambdas, so keep the
        // original invocation.
        if (isLambda && replacement.extraArgumentCapturesList.any { capture ->
                capture.hasArgIndex() ||
                        (capture.hasFieldInfo() && capture.fieldInfo.hasGetfieldLoadthis())
            }) {
            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)

            CSQLogger.debug("Skipping ${replacement.name} on lambda ${methodBeingVisited.name} " + "because of ARG_INDEX and/or GETFIELD_LOADTHIS capture.")
            return
        }
        // A static method has no `this` to load, so a GETFIELD_LOADTHIS capture cannot be emitted
        // there and the original call is kept.
        if (methodBeingVisited.isStatic && replacement.extraArgumentCapturesList.any { capture ->
                capture.hasFieldInfo() && capture.fieldInfo.hasGetfieldLoadthis()
            }) {
            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
            CSQLogger.debug("Skipping ${replacement.name} on static ${methodBeingVisited.name} " + "because of  GETFIELD_LOADTHIS capture. If you want to call getfield on " + "argument 0 of a static method, use an ARG_INDEX capture followed by a " + "GETFIELD capture.")
            return
        }

        when (replacement.emissionMode) {
            InvocationReplacementSpec.EmissionMode.REPLACE -> when {
                // The original call is kept and only its result is handed to the spec's method.
                replacement.transformReturnValue -> emitReturnValueTransformation(
                    opcode, owner, name, descriptor, isInterface, replacement
                )
                else -> {
                    // The original receiver and arguments stay on the stack, and the captures are
                    // pushed on top. The replacement static method therefore receives the receiver
                    // (for instance calls), then the original arguments, then the captured values,
                    // in that order.
                    replacement.extraArgumentCapturesList.forEach { capture ->
                        captureInstructionEmitter.emitInvocationReplacementCapture(capture)
                    }
                    val replacementMethod = Method.from(replacement.replacement)
                    CSQLogger.trace(" ### Replacing with $replacementMethod.")
                    super.visitMethodInsn(
                        Opcodes.INVOKESTATIC,
                        replacementMethod.owner.internalName,
                        replacementMethod.name,
                        replacementMethod.descriptor,
                        false
                    )
                }
            }
            InvocationReplacementSpec.EmissionMode.OBSERVE_BEFORE,
            InvocationReplacementSpec.EmissionMode.OBSERVE_AFTER_SUCCESS,
            InvocationReplacementSpec.EmissionMode.OBSERVE_BEFORE_AND_AFTER_SUCCESS -> emitObservation(
                opcode = opcode,
                owner = requireNotNull(owner),
                name = name,
                descriptor = requireNotNull(descriptor),
                isInterface = isInterface,
                spec = replacement
            )
            // Only reached for enum numbers the generated proto code does not know;
            // instrumentation aborts instead of guessing a mode.
            InvocationReplacementSpec.EmissionMode.UNRECOGNIZED ->
                error("Unrecognized invocation emission mode.")
        }
    }

    /**
     * The original call runs first and leaves its result on the stack, where it becomes the input
     * of the static transform call emitted right after it.
     */
    private fun emitReturnValueTransformation(
        opcode: Int,
        owner: String?,
        name: String?,
        descriptor: String?,
        isInterface: Boolean,
        replacement: InvocationReplacementSpec
    ) {
        val transformationMethod = Method.from(replacement.replacement)
        CSQLogger.trace(" ### Preserving original invocation and transforming its return value " + "with $transformationMethod.")
        super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
        super.visitMethodInsn(
            Opcodes.INVOKESTATIC,
            transformationMethod.owner.internalName,
            transformationMethod.name,
            transformationMethod.descriptor,
            false
        )
    }

    private fun emitObservation(
        opcode: Int,
        owner: String,
        name: String?,
        descriptor: String,
        isInterface: Boolean,
        spec: InvocationReplacementSpec
    ) {
        val mode = spec.emissionMode
        val paired = mode === InvocationReplacementSpec.EmissionMode.OBSERVE_BEFORE_AND_AFTER_SUCCESS
        if (spec.transformReturnValue) {
            error("Observation cannot be combined with transform_return_value: ${spec.name}")
        }
        // Fails unless after_success_observer is set in paired mode and absent in both
        // single-observer modes.
        check(spec.hasAfterSuccessObserver() == paired) {
            "after_success_observer is required only for paired observation: ${spec.name}"
        }

        val beforeObserver = when (mode) {
            InvocationReplacementSpec.EmissionMode.OBSERVE_BEFORE,
            InvocationReplacementSpec.EmissionMode.OBSERVE_BEFORE_AND_AFTER_SUCCESS -> spec.replacement
            else -> null
        }
        val afterObserver = when (mode) {
            InvocationReplacementSpec.EmissionMode.OBSERVE_AFTER_SUCCESS -> spec.replacement
            InvocationReplacementSpec.EmissionMode.OBSERVE_BEFORE_AND_AFTER_SUCCESS ->
                spec.afterSuccessObserver
            else -> null
        }
        // Validation runs before any bytecode is emitted, so a mismatched observer fails the build
        // rather than producing a broken method.
        beforeObserver?.let { validateObserverAbi(opcode, spec, it, includeResult = false) }
        afterObserver?.let { validateObserverAbi(opcode, spec, it, includeResult = true) }

        val argumentTypes = Type.getArgumentTypes(descriptor)
        val returnType = Type.getReturnType(descriptor)
        // The loop walks the arguments from last to first because the last one is on top of the
        // stack. For f(int a, long b) on stack [recv, a, b], index 1 is stored with LSTORE, then
        // index 0 with ISTORE, and the receiver is left for the next step. Locals from newLocal
        // are already remapped, so the store goes to mv rather than this visitor.
        val argumentLocals = IntArray(argumentTypes.size)
        for (index in argumentTypes.indices.reversed()) {
            val local = newLocal(argumentTypes[index])
            mv.visitVarInsn(argumentTypes[index].getOpcode(Opcodes.ISTORE), local)
            argumentLocals[index] = local
        }

        // The receiver lies beneath the arguments, so it can only be stored after all arguments
        // have been popped; static calls have none.
        val receiverType =
            if (opcode == Opcodes.INVOKESTATIC) null else Type.getObjectType(owner)
        val receiverLocal = receiverType?.let { type ->
            newLocal(type).also { storedLocal ->
                mv.visitVarInsn(Opcodes.ASTORE, storedLocal)
            }
        }
        beforeObserver?.let {
            emitObserver(
                returnType = returnType,
                spec = spec,
                receiverLocal = receiverLocal,
                argumentTypes = argumentTypes,
                argumentLocals = argumentLocals,
                observer = it,
                resultLocal = null
            )
        }

        // Restores the stack exactly as the original call expects it, so the call sees the same
        // values the observers saw.
        loadInvocationArguments(receiverLocal, argumentTypes, argumentLocals)
        super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)

        // This code follows the call in straight-line bytecode, so if the call throws, the after
        // observer never runs.
        if (afterObserver != null) {
            // A void call leaves nothing on the stack, so there is no result to store or pass on.
            val resultLocal = if (returnType == Type.VOID_TYPE) {
                null
            } else {
                newLocal(returnType).also { local ->
                    mv.visitVarInsn(returnType.getOpcode(Opcodes.ISTORE), local)
                }
            }
            emitObserver(
                returnType = returnType,
                spec = spec,
                receiverLocal = receiverLocal,
                argumentTypes = argumentTypes,
                argumentLocals = argumentLocals,
                observer = afterObserver,
                resultLocal = resultLocal
            )
            // Puts the result back on the stack so the code after the call sees the same stack as
            // without instrumentation.
            resultLocal?.let { mv.visitVarInsn(returnType.getOpcode(Opcodes.ILOAD), it) }
        }
    }

    /**
     * Builds the parameter list an observer must declare: the target's class name for non-static
     * calls, the target's parameter types, the target's return type in the post-success phase when
     * it is not void, then one type per extra capture. For an instance target with parameters
     * ["I"] returning "Z" and one INSTRUMENTED_METHOD_NAME capture, post-success expects
     * [className, "I", "Z", "Ljava/lang/String;"], and the before phase expects the same list
     * without "Z".
     */
    private fun validateObserverAbi(
        opcode: Int,
        spec: InvocationReplacementSpec,
        observer: MethodRef,
        includeResult: Boolean
    ) {
        val phase = if (includeResult) "post-success" else "before"
        check(observer.returnType == "V") {
            "Invalid $phase observation ABI for ${spec.name}. Observer must return V."
        }

        val expectedParameterTypes = buildList {
            if (opcode != Opcodes.INVOKESTATIC) {
                add(spec.target.className)
            }
            addAll(spec.target.parameterTypesList)
            if (includeResult && spec.target.returnType != "V") {
                add(spec.target.returnType)
            }
            addAll(expectedExtraCaptureParameterTypes(spec.extraArgumentCapturesList))
        }
        check(observer.parameterTypesList == expectedParameterTypes) {
            "Invalid $phase observation ABI for ${spec.name}. Expected observer parameters " +
                    "$expectedParameterTypes but got ${observer.parameterTypesList}."
        }
    }

    /**
     * Maps the capture list to the parameter types its emitted values will have. An ARG_INDEX
     * immediately followed by a GETFIELD capture yields one value, the field, so the pair adds one
     * type and advances by two. For [ARG_INDEX 1, GETFIELD with descriptor "J",
     * INSTRUMENTED_CLASS_NAME] the result is ["J", "Ljava/lang/String;"].
     */
    private fun expectedExtraCaptureParameterTypes(
        captures: List<Capture>
    ): List<String> {
        val expectedTypes = mutableListOf<String>()
        var index = 0
        while (index < captures.size) {
            val capture = captures[index]
            when (capture.kindCase) {
                Capture.KindCase.ARG_INDEX -> {
                    val next = captures.getOrNull(index + 1)
                    if (next != null && next.hasFieldInfo() && next.fieldInfo.hasGetfield()) {
                        expectedTypes.add(next.fieldInfo.fieldDescriptor)
                        index += 2
                    } else {
                        // A standalone ARG_INDEX takes the type of that parameter of the method
                        // being instrumented, not of the invoked target.
                        expectedTypes.add(
                            methodBeingVisited.getTypeForParameter(capture.argIndex)?.descriptor
                                ?: error(
                                    "Invalid observation ABI. Unable to resolve ARG_INDEX " +
                                            "${capture.argIndex} in ${methodBeingVisited.name}."
                                )
                        )
                        index++
                    }
                }
                Capture.KindCase.FIELD_INFO -> {
                    val fieldInfo = capture.fieldInfo
                    // A GETFIELD capture needs the object that the preceding ARG_INDEX pushes; if
                    // it stands alone here, no such pairing exists.
                    check(!fieldInfo.hasGetfield()) {
                        "Invalid observation ABI. GETFIELD capture must be immediately preceded " +
                                "by an ARG_INDEX capture."
                    }
                    expectedTypes.add(fieldInfo.fieldDescriptor)
                    index++
                }
                Capture.KindCase.INSTRUMENTED_CLASS_NAME,
                Capture.KindCase.INSTRUMENTED_METHOD_NAME -> {
                    expectedTypes.add("Ljava/lang/String;")
                    index++
                }
                else -> error(
                    "Invalid observation ABI. Unsupported extra capture type: ${capture.kindCase}."
                )
            }
        }
        return expectedTypes
    }

    /**
     * Pushes the receiver first and then the arguments in declaration order, mirroring the layout
     * an invoke instruction pops.
     */
    private fun loadInvocationArguments(
        receiverLocal: Int?,
        argumentTypes: Array<Type>,
        argumentLocals: IntArray
    ) {
        receiverLocal?.let { mv.visitVarInsn(Opcodes.ALOAD, it) }
        argumentTypes.forEachIndexed { index, type ->
            mv.visitVarInsn(type.getOpcode(Opcodes.ILOAD), argumentLocals[index])
        }
    }

    /**
     * Pushes the receiver, the arguments, the result (after phase only) and then the captures, the
     * same order validateObserverAbi checks. Everything comes from locals, so the stack around the
     * call site is left as it was once the void observer returns.
     */
    private fun emitObserver(
        returnType: Type,
        spec: InvocationReplacementSpec,
        receiverLocal: Int?,
        argumentTypes: Array<Type>,
        argumentLocals: IntArray,
        observer: MethodRef,
        resultLocal: Int?
    ) {
        loadInvocationArguments(receiverLocal, argumentTypes, argumentLocals)
        resultLocal?.let { mv.visitVarInsn(returnType.getOpcode(Opcodes.ILOAD), it) }
        spec.extraArgumentCapturesList.forEach { capture ->
            captureInstructionEmitter.emitInvocationReplacementCapture(capture)
        }
        val observerMethod = Method.from(observer)
        mv.visitMethodInsn(
            Opcodes.INVOKESTATIC,
            observerMethod.owner.internalName,
            observerMethod.name,
            observerMethod.descriptor,
            false
        )
    }
}
