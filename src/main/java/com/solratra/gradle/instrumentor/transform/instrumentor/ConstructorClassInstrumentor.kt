/*
 * Wraps the visitor of each method that has entries in the class's constructor replacement
 * metadata in a ConstructorMethodInstrumentor, passing it those replacements and whether the
 * method is synthetic. All other methods get the downstream visitor unchanged. One instance serves
 * one class, since its type and replacement map are fixed from the class name and metadata given
 * at construction.
 */
package com.solratra.gradle.instrumentor.transform.instrumentor

import com.solratra.gradle.instrumentor.util.CSQLogger
import com.solratra.gradle.instrumentor.util.ClassTransformMetadata
import com.solratra.gradle.instrumentor.util.Method
import com.solratra.gradle.instrumentor.util.Type
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

internal class ConstructorClassInstrumentor(
  private val apiLevel: Int,
  nextClassVisitor: ClassVisitor,
  currentClassName: String,
  classTransformMetadata: ClassTransformMetadata,
) : ClassVisitor(apiLevel, nextClassVisitor) {

  /**
   * Null when the class name does not resolve to a type; visitMethod then instruments nothing.
   */
  private val currentType = Type.fromClassDataName(currentClassName)
  private val constructorReplacements = classTransformMetadata.constructorReplacements

  override fun visitMethod(
    access: Int,
    name: String?,
    descriptor: String?,
    signature: String?,
    exceptions: Array<String?>?,
  ): MethodVisitor {
    // The downstream visitor is created first so a wrapper can forward into it and unmatched
    // methods return it directly.
    var methodInstrumentor = super.visitMethod(access, name, descriptor, signature, exceptions)

    if (name == null || currentType == null) {
      return methodInstrumentor
    }

    val isStatic = (access and Opcodes.ACC_STATIC) != 0
    val methodToVisit = Method.fromParts(currentType, name, descriptor, isStatic)
    CSQLogger.trace(
      " # (ConstructorClassInstrumentor) Visiting method: $methodToVisit. constructorReplacements = $constructorReplacements"
    )

    // Keyed by the reference of the method built above from the class type, name, descriptor and
    // static flag.
    val invocationInstructionMetadatas =
      constructorReplacements[methodToVisit.toMethodRef()]

    if (invocationInstructionMetadatas != null) {
      // Synthetic methods are treated as lambda bodies.
      val isLambda = (access and Opcodes.ACC_SYNTHETIC) != 0
      methodInstrumentor =
        ConstructorMethodInstrumentor(
          apiLevel,
          methodInstrumentor,
          methodToVisit,
          invocationInstructionMetadatas,
          isLambda,
        )
    }

    return methodInstrumentor
  }
}
