/*
 * Inspects every method of a class during an Android Gradle instrumentation pass and records, for
 * each calling method, which replacement spec applies to each invocation it makes, while
 * forwarding every instruction unchanged to the next visitor. A per-method MethodVisitor matches
 * ordinary calls against replacement specs grouped by name and descriptor. It widens the match to
 * the owner's superclasses and interfaces loaded through the ClassContext, filters by each spec's
 * application rule through a SpecApplicator and picks the highest precedence. Constructor calls
 * are paired with their preceding NEW through a stack of pending owners, then matched against
 * constructor replacement specs by exact target. Results go into the shared ClassTransformMetadata
 * maps keyed by the caller's MethodRef and an InvocationInstruction, and a tie at the top
 * precedence aborts with a CSQGradleException.
 */
package com.solratra.gradle.instrumentor.transform.inspector

import com.android.build.api.instrumentation.ClassContext
import com.solratra.gradle.build.InstrumentationSpecProtos
import com.solratra.gradle.build.TransformDataProtos.InvocationInstruction
import com.solratra.gradle.instrumentor.error.CSQGradleException
import com.solratra.gradle.instrumentor.specs.ContainerView
import com.solratra.gradle.instrumentor.transform.filters.SpecApplicator
import com.solratra.gradle.instrumentor.util.CSQLogger
import com.solratra.gradle.instrumentor.util.ClassTransformMetadata
import com.solratra.gradle.instrumentor.util.Method
import com.solratra.gradle.instrumentor.util.Type
import org.objectweb.asm.AnnotationVisitor
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

/**
 * apiLevel is the ASM API version given both to this visitor and to each per-method wrapper;
 * instrumentationSpecsContainer supplies the spec lookups and classTransformMetadata receives the
 * resolved choices.
 */
class ReplacementClassInspector(
    private val apiLevel: Int,
    nextClassVisitor: ClassVisitor,
    private val classTransformMetadata: ClassTransformMetadata,
    private val instrumentationSpecsContainer: List<ContainerView>,
    private val classContext: ClassContext,
) : ClassVisitor(apiLevel, nextClassVisitor) {

    /**
     * Null when the class name cannot be turned into a Type; every method is then passed through
     * uninspected by the check below.
     */
    private val currentClass = Type.fromClassDataName(classContext.currentClassData.className)

    override fun visitMethod(
        access: Int,
        name: String?,
        descriptor: String?,
        signature: String?,
        exceptions: Array<out String>?
    ): MethodVisitor? {
        // The downstream visitor is obtained first so that every return path, including the
        // wrapping one, delegates to it and the method body reaches the next stage unchanged.
        val mv = super.visitMethod(access, name, descriptor, signature, exceptions)

        if (currentClass == null)
            return mv

        val callerClassPrefixInvocationBlocklist = emptyList<String>()

        if (callerClassPrefixInvocationBlocklist.any {
                currentClass.descriptor.startsWith(it)
            }) {
            return mv
        }

        val classType = Type.fromInternalName(currentClass.internalName)
        return if (classType != null && name != null) {
            val callerMethod = Method.fromParts(classType, name, descriptor)
            object : MethodVisitor(apiLevel, mv) {

                // Stack of internal names from NEW instructions not yet paired with a constructor
                // call; for new A(new B()) A is pushed, then B, and B's <init> is visited first.
                private val pendingNewOwners = ArrayDeque<String>()

                // Built on first use, which follows the method's visitAnnotation calls because ASM
                // visits annotations before code, so annotations added below are already on
                // callerMethod when it is converted.
                private val callerMethodRef by lazy {
                    callerMethod.toMethodRef(true)
                }

                // One applier per visited method, tied to the caller's class data and MethodRef,
                // evaluates spec application rules for the invocations inside that method.
                private val applier: SpecApplicator by lazy {
                    SpecApplicator(classContext.currentClassData, callerMethodRef)
                }

                override fun visitAnnotation(descriptor: String?, visible: Boolean): AnnotationVisitor {
                    CSQLogger.trace("Visiting annotation: $descriptor.")
                    val type = Type.fromDescriptor(descriptor)
                    callerMethod.addAnnotation(type)
                    return super.visitAnnotation(descriptor, visible)
                }

                override fun visitTypeInsn(opcode: Int, type: String?) {
                    when (opcode) {
                        // Only NEW is tracked; other type instructions such as CHECKCAST pass
                        // through without touching the stack.
                        Opcodes.NEW -> {
                            type?.let {
                                pendingNewOwners.addLast(it)
                            }
                        }
                    }
                    super.visitTypeInsn(opcode, type)
                }

                override fun visitMethodInsn(
                    opcode: Int,
                    owner: String?,
                    name: String?,
                    descriptor: String?,
                    isInterface: Boolean
                ) {
                    // Nothing can be matched without all three parts, so the call is forwarded as
                    // is.
                    if (owner == null || name == null || descriptor == null) {
                        super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
                        return
                    }

                    // Constructor calls take their own path and skip the method replacement specs;
                    // a super() or this() call finds no pending NEW of its owner unless one of the
                    // same type is still open.
                    if (opcode == Opcodes.INVOKESPECIAL && name == "<init>") {
                        inspectConstructorReplacement(opcode, owner, name, descriptor, callerMethodRef, applier)
                        super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
                        return
                    }

                    // Specs are looked up by name and descriptor joined, e.g. name send with
                    // descriptor (I)V gives the key send(I)V; lists from all containers are
                    // merged.
                    val candidateReplacementSpecs = instrumentationSpecsContainer.mapNotNull {
                        it.replacementSpecsGroupedByNameAndDescriptor[name + descriptor]
                    }.flatten()

                    if (candidateReplacementSpecs.isEmpty()) {
                        super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
                        return
                    }

                    // Non-constructor INVOKESPECIAL calls, such as super.method() calls, are
                    // forwarded without recording anything.
                    if (opcode != Opcodes.INVOKESPECIAL) {
                        val ownerType = Type.fromInternalName(owner)!!

                        val method = Method.fromParts(ownerType, name, descriptor)

                        val invocationInstruction = InvocationInstruction.newBuilder().apply {
                            this.opcode = opcode
                            methodOwner = method.owner.internalName
                            methodName = method.name
                            methodDescriptor = method.descriptor
                        }.build()

                        // An invocation already recorded for this caller keeps its earlier
                        // resolution, so repeated identical calls in one body are resolved only
                        // once.
                        if (classTransformMetadata.replacements[callerMethodRef]
                                ?.containsKey(invocationInstruction) == true
                        ) {
                            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
                            return
                        }

                        // ClassContext takes dotted names, so com/example/Foo becomes
                        // com.example.Foo; a class that cannot be loaded leaves the call
                        // unrecorded.
                        val ownerJavaClassName = owner.replace("/", ".")
                        val ownerClassData = classContext.loadClassData(ownerJavaClassName) ?: run {
                            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
                            return
                        }

                        // The owner plus its superclasses and interfaces, so a spec targeting a
                        // method declared on a supertype still matches a call compiled against a
                        // subclass.
                        val allPossibleInvokingClasses = with(ownerClassData) {
                            listOf(className) + superClasses + interfaces
                        }

                        val allPossibleMatchingMethods = allPossibleInvokingClasses.map {
                            val type = Type.fromClassDataName(it)!!
                            Method.fromParts(type, name, descriptor).toMethodRef()
                        }.toSet()

                        // Determine which of those replacement specs apply to the target invocation.
                        val typeValidatedReplacementSpecs = candidateReplacementSpecs.filter {
                            allPossibleMatchingMethods.any { possibleMethod ->
                                it.target == possibleMethod
                            }
                        }

                        // Check if the replacement spec also has a chaining rule, and if yes, then
                        // check if the rule is applicable to the method being instrumented.
                        val replacementSpecsValidatedForThisMethod = typeValidatedReplacementSpecs.filter {
                            if (it.hasSpecApplicationRule()) {
                                applier.testSpecFiltersAgainstInstruction(it.specApplicationRule)
                            } else {
                                true
                            }
                        }.sortedByDescending {
                            it.precedenceOrder
                        }

                        if (replacementSpecsValidatedForThisMethod.isEmpty()) {
                            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
                            return
                        }

                        // Only the top two are compared: precedences 5, 3, 3 resolve to the 5,
                        // while 5, 5, 1 throws because the winner is ambiguous.
                        if (replacementSpecsValidatedForThisMethod.size > 1) {
                            replacementSpecsValidatedForThisMethod[0].let { first ->
                                replacementSpecsValidatedForThisMethod[1].let { second ->
                                    if (first.precedenceOrder == second.precedenceOrder) {
                                        throw CSQGradleException(
                                            "Two valid replacement specs for $invocationInstruction have " +
                                                    "matching precedence numbers. Please check the " +
                                                    "instrumentation specs. (first = $first; second = $second)."
                                        )
                                    }
                                }
                            }
                        }

                        val resolvedReplacementSpec = replacementSpecsValidatedForThisMethod.first()
                        // Stored per caller, so the same invocation can resolve differently in
                        // different methods when application rules depend on the caller.
                        classTransformMetadata.replacements.getOrPut(callerMethodRef) { mutableMapOf() }[invocationInstruction] =
                            resolvedReplacementSpec
                    }
                    super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
                }

                private fun inspectConstructorReplacement(
                    opcode: Int,
                    owner: String,
                    name: String,
                    descriptor: String,
                    callerMethodRef: InstrumentationSpecProtos.MethodRef,
                    applier: SpecApplicator,
                ) {
                    // Without a pending NEW of this owner the call is not treated as a fresh
                    // allocation, so no constructor replacement is considered.
                    if (!consumeMatchingNew(owner)) {
                        return
                    }

                    val candidateConstructorSpecs = instrumentationSpecsContainer.mapNotNull {
                        it.constructorReplacementSpecsGroupedByNameAndDescriptor[name + descriptor]
                    }.flatten()

                    if (candidateConstructorSpecs.isEmpty()) {
                        return
                    }

                    val ownerType = Type.fromInternalName(owner) ?: return
                    val invokedConstructor = Method.fromParts(ownerType, name, descriptor).toMethodRef()

                    // Unlike ordinary calls, constructors match on the exact owner only, with no
                    // walk over superclasses or interfaces.
                    val typeValidatedConstructorSpecs = candidateConstructorSpecs.filter {
                        it.target == invokedConstructor
                    }

                    val constructorSpecsValidatedForThisMethod = typeValidatedConstructorSpecs.filter {
                        if (it.hasSpecApplicationRule()) {
                            applier.testSpecFiltersAgainstInstruction(it.specApplicationRule)
                        } else {
                            true
                        }
                    }.sortedByDescending {
                        it.precedenceOrder
                    }

                    if (constructorSpecsValidatedForThisMethod.isEmpty()) {
                        return
                    }

                    // Same tie rule as for method replacements: a shared top precedence throws
                    // instead of choosing one.
                    if (constructorSpecsValidatedForThisMethod.size > 1) {
                        val first = constructorSpecsValidatedForThisMethod[0]
                        val second = constructorSpecsValidatedForThisMethod[1]
                        if (first.precedenceOrder == second.precedenceOrder) {
                            throw CSQGradleException(
                                "Two valid constructor replacement specs for $owner.$name$descriptor have " +
                                        "matching precedence numbers. Please check the " +
                                        "instrumentation specs. (first = $first; second = $second)."
                            )
                        }
                    }

                    val resolvedReplacementSpec = constructorSpecsValidatedForThisMethod.first()
                    val invocationInstruction = InvocationInstruction.newBuilder().apply {
                        this.opcode = opcode
                        methodOwner = owner
                        methodName = name
                        methodDescriptor = descriptor
                    }.build()

                    // Kept in a map separate from method replacements but keyed the same way, by
                    // caller and instruction.
                    classTransformMetadata.constructorReplacements
                        .getOrPut(callerMethodRef) { mutableMapOf() }[invocationInstruction] = resolvedReplacementSpec
                }

                private fun consumeMatchingNew(owner: String): Boolean {
                    // Searching from the end pairs the <init> with the most recent pending NEW of
                    // that type. With pending [A, B, A, C] and owner A the index is 2; C and that
                    // A are removed, leaving [A, B].
                    val matchIndex = pendingNewOwners.indexOfLast { it == owner }
                    if (matchIndex == -1) {
                        return false
                    }
                    while (pendingNewOwners.size > matchIndex) {
                        pendingNewOwners.removeLast()
                    }
                    return true
                }
            }
        } else {
            // Methods whose class type or name cannot be resolved get the plain downstream visitor
            // without inspection.
            mv
        }
    }
}
