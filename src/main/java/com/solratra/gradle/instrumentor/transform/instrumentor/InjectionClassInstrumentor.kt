/*
 * Decides per method whether injections apply. It looks up the method's reference in both the
 * injection spec map and the lambda map of the class metadata and concatenates the two lists. It
 * wraps the downstream visitor in an InjectionMethodInstrumentor only when the combined list is
 * non-empty. Methods with no name, no resolvable class type or no specs get the downstream visitor
 * unchanged.
 */
package com.solratra.gradle.instrumentor.transform.instrumentor

import com.solratra.gradle.instrumentor.util.ClassTransformMetadata
import com.solratra.gradle.instrumentor.util.Method
import com.solratra.gradle.instrumentor.util.Type
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

/** Visits the transformed classes and delegates method visiting for applying injections. */
internal class InjectionClassInstrumentor(
  private val apiLevel: Int,
  nextClassVisitor: ClassVisitor,
  currentClassName: String,
  private val classTransformMetadata: ClassTransformMetadata,
) : ClassVisitor(apiLevel, nextClassVisitor) {

  /**
   * Null if the class name does not map to a type; every method then passes through untouched.
   */
  private val currentType = Type.fromClassDataName(currentClassName)

  override fun visitMethod(
    access: Int,
    name: String?,
    descriptor: String?,
    signature: String?,
    exceptions: Array<String?>?,
  ): MethodVisitor {
    // Created first so that the wrapper forwards into it.
    var methodInstrumentor = super.visitMethod(access, name, descriptor, signature, exceptions)
    if (name == null) {
      return methodInstrumentor
    }

    if (currentType == null) {
      return methodInstrumentor
    }

    val isStatic = (access and Opcodes.ACC_STATIC) != 0
    val method = Method.fromParts(currentType, name, descriptor, isStatic)

    // A missing entry becomes an empty list, so a method listed in only one map still gets that
    // map's specs; plain specs precede lambda specs.
    val plainVanillaSpecs = classTransformMetadata.injectionSpecs[method.toMethodRef()].orEmpty()
    val lambdaSpecs = classTransformMetadata.lambdas[method.toMethodRef()].orEmpty()
    val allInjectionSpecs = plainVanillaSpecs + lambdaSpecs

    if (allInjectionSpecs.isNotEmpty()) {
      // Synthetic methods are treated as lambda bodies.
      val isLambda = (access and Opcodes.ACC_SYNTHETIC) != 0
      methodInstrumentor =
        InjectionMethodInstrumentor(
          apiLevel,
          methodInstrumentor,
          method,
          allInjectionSpecs,
          isLambda,
        )
    }

    return methodInstrumentor
  }
}
