/*
 * Rewrites constructor calls inside one method. NEW pushes a pending allocation, DUP marks the
 * newest one as kept, and each INVOKESPECIAL <init> pops its matching entry. The original call is
 * always emitted. When a replacement spec matches and the object came from a tracked NEW followed
 * by a DUP, the copy is left on the stack. Extra argument captures are then pushed on top of it,
 * and an INVOKESTATIC to the spec's replacement follows. Lambda and static methods skip specs
 * whose captures need arguments or this.
 */
package com.solratra.gradle.instrumentor.transform.instrumentor

import com.solratra.gradle.build.InstrumentationSpecProtos.InvocationReplacementSpec
import com.solratra.gradle.build.TransformDataProtos.InvocationInstruction
import com.solratra.gradle.instrumentor.transform.instrumentor.util.CaptureInstructionEmitter
import com.solratra.gradle.instrumentor.util.CSQLogger
import com.solratra.gradle.instrumentor.util.Method
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

internal class ConstructorMethodInstrumentor(
  apiLevel: Int,
  nextMethodVisitor: MethodVisitor,
  private val methodBeingVisited: Method,
  private val constructorReplacements: Map<InvocationInstruction, InvocationReplacementSpec>,
  private val isLambda: Boolean,
) : MethodVisitor(apiLevel, nextMethodVisitor) {

  /**
   * One NEW awaiting its <init>; owner is the allocated type's internal name.
   */
  private data class PendingConstructorAllocation(
    val owner: String,
    var hasRetainedDuplicate: Boolean = false,
  )

  /**
   * The last entry is the newest NEW; new A(new B()) stacks as [A, B] until B's <init> consumes B.
   */
  private val pendingConstructorAllocations = ArrayDeque<PendingConstructorAllocation>()
  private val captureInstructionEmitter = CaptureInstructionEmitter(methodBeingVisited, this)

  override fun visitTypeInsn(opcode: Int, type: String?) {
    if (opcode == Opcodes.NEW && type != null) {
      pendingConstructorAllocations.addLast(PendingConstructorAllocation(owner = type))
    }
    super.visitTypeInsn(opcode, type)
  }

  override fun visitInsn(opcode: Int) {
    if (opcode == Opcodes.DUP && pendingConstructorAllocations.isNotEmpty()) {
      // For NEW A, DUP, INVOKESPECIAL A.<init>, this flag means a reference to A is still on the
      // stack after the constructor returns.
      pendingConstructorAllocations.last().hasRetainedDuplicate = true
    }
    super.visitInsn(opcode)
  }

  override fun visitMethodInsn(
    opcode: Int,
    owner: String?,
    name: String?,
    descriptor: String?,
    isInterface: Boolean,
  ) {
    if (
      opcode == Opcodes.INVOKESPECIAL &&
        owner != null &&
        name == "<init>" &&
        descriptor != null
    ) {
      // Consumed before the lookup, so the pending stack stays in step with every <init>,
      // including those with no replacement.
      val pendingAllocation = consumeMatchingNew(owner)
      // Matching needs an InvocationInstruction equal in opcode, owner, name and descriptor to a
      // map key.
      val replacementSpec =
        constructorReplacements[
          InvocationInstruction.newBuilder()
            .setOpcode(opcode)
            .setMethodOwner(owner)
            .setMethodName(name)
            .setMethodDescriptor(descriptor)
            .build()
        ]

      // Emitted before any check, so skipped replacements leave the original bytecode intact.
      super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)

      if (replacementSpec == null) {
        return
      }

      if (pendingAllocation == null) {
        CSQLogger.debug(
          "Skipping ${replacementSpec.name} in ${methodBeingVisited.name} because $owner.<init>$descriptor did not come from a tracked NEW allocation."
        )
        return
      }

      if (!pendingAllocation.hasRetainedDuplicate) {
        CSQLogger.debug(
          "Skipping ${replacementSpec.name} in ${methodBeingVisited.name} because $owner.<init>$descriptor does not leave the constructed object on the stack."
        )
        return
      }

      if (shouldSkipForLambda(replacementSpec)) return

      if (shouldSkipForStaticMethod(replacementSpec)) return

      // Captures are pushed in spec order above the retained object, ahead of the static call.
      for (extraArgumentCapture in replacementSpec.extraArgumentCapturesList) {
        captureInstructionEmitter.emitInvocationReplacementCapture(extraArgumentCapture)
      }

      val replacement = Method.from(replacementSpec.replacement)

      CSQLogger.trace(
        " ### Instrumenting constructor $owner.<init>$descriptor with ${replacement}."
      )

      super.visitMethodInsn(
        Opcodes.INVOKESTATIC,
        replacement.owner.internalName,
        replacement.name,
        replacement.descriptor,
        false, // isInterface
      )
    } else {
      super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
    }
  }

  private fun consumeMatchingNew(owner: String): PendingConstructorAllocation? {
    // Searches from the newest entry and pops it with everything above it, discarding NEWs whose
    // <init> never matched; pending [A, B, A] with owner B returns B and leaves [A].
    val matchIndex = pendingConstructorAllocations.indexOfLast { it.owner == owner }
    if (matchIndex == -1) return null

    val match = pendingConstructorAllocations[matchIndex]
    while (pendingConstructorAllocations.size > matchIndex) {
      pendingConstructorAllocations.removeLast()
    }
    return match
  }

  private fun shouldSkipForLambda(replacement: InvocationReplacementSpec): Boolean {
    if (!isLambda) return false
    val shouldSkip =
      replacement.extraArgumentCapturesList.any {
        it.hasArgIndex() || (it.hasFieldInfo() && it.fieldInfo.hasGetfieldLoadthis())
      }

    if (shouldSkip) {
      CSQLogger.debug(
        "Skipping ${replacement.name} on lambda ${methodBeingVisited.name} because of ARG_INDEX and/or GETFIELD_LOADTHIS capture."
      )
    }

    return shouldSkip
  }

  private fun shouldSkipForStaticMethod(replacement: InvocationReplacementSpec): Boolean {
    // A static method has no this, so only field captures that load this are rejected; ARG_INDEX
    // captures stay allowed here.
    if (!methodBeingVisited.isStatic) return false
    val shouldSkip =
      replacement.extraArgumentCapturesList.any {
        it.hasFieldInfo() && it.fieldInfo.hasGetfieldLoadthis()
      }

    if (shouldSkip) {
      CSQLogger.debug(
        "Skipping ${replacement.name} on static ${methodBeingVisited.name} because of GETFIELD_LOADTHIS capture." +
          " If you want to call getfield on argument 0 of a static method, use an ARG_INDEX capture followed by a GETFIELD capture."
      )
    }

    return shouldSkip
  }
}
