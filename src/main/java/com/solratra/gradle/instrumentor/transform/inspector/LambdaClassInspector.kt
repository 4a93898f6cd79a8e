/*
 * Scans a class's invokedynamic lambda call sites and records which instruction injection specs
 * apply to each lambda's implementation method. It then replays the buffered class through a chain
 * of instrumentors. Because it extends ClassNode, each method is stored while the wrapper from
 * visitMethod inspects its instructions, so classTransformMetadata.lambdas is filled for the whole
 * class before visitEnd. visitEnd then picks instrumentors from the collected metadata and calls
 * accept to push the stored class through them.
 */
package com.solratra.gradle.instrumentor.transform.inspector

import com.solratra.gradle.build.InstrumentationSpecProtos
import com.solratra.gradle.instrumentor.specs.ContainerView
import com.solratra.gradle.instrumentor.transform.instrumentor.ConstructorClassInstrumentor
import com.solratra.gradle.instrumentor.transform.instrumentor.InjectionClassInstrumentor
import com.solratra.gradle.instrumentor.transform.instrumentor.ReplacementClassInstrumentor
import com.solratra.gradle.instrumentor.util.CSQLogger
import com.solratra.gradle.instrumentor.util.ClassTransformMetadata
import com.solratra.gradle.instrumentor.util.Method
import com.solratra.gradle.instrumentor.util.Type
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.Handle
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.tree.ClassNode

/**
 * Extends ClassNode, so the class is buffered and nextClassVisitor receives nothing until visitEnd
 * runs.
 */
class LambdaClassInspector constructor(
        private val apiLevel: Int,
        private val nextClassVisitor: ClassVisitor,
        private val currentClassName: String,
        private val classTransformMetadata: ClassTransformMetadata,
        private val containerViews: List<ContainerView>
) : ClassNode(apiLevel) {
    override fun visitMethod(access: Int,
                             name: String?,
                             descriptor: String?,
                             signature: String?,
                             exceptions: Array<String>?): MethodVisitor {
        // The visitor returned by ClassNode stores this method's instructions, and the wrapper
        // below forwards to it so the node keeps them unchanged.
        val methodVisitor: MethodVisitor = super.visitMethod(access, name, descriptor, signature, exceptions)

        return object: MethodVisitor(apiLevel, methodVisitor) {
            override fun visitInvokeDynamicInsn(
                    name: String?,
                    descriptor: String?,
                    bootstrapMethodHandle: Handle?,
                    vararg bootstrapMethodArguments: Any?
            ) {
                // Handles are compared with equals, so only a bootstrap with exactly the tag,
                // owner, name, descriptor and interface flag of a companion constant is handled.
                // Any other invokedynamic site is only forwarded.
                when (bootstrapMethodHandle) {
                    LAMBDA_METAFACTORY_HANDLE -> {
                        // At a lambda call site the return type of the indy descriptor is the
                        // functional interface and name is its abstract method, so this line and
                        // the next two rebuild that interface method.
                        val targetInterface = org.objectweb.asm.Type.getMethodType(descriptor).returnType.let(Type.Companion::from)
                        // Bootstrap argument 0 is the interface method's type, and argument 1 is
                        // the handle of the method that implements the lambda body.
                        val interfaceMethodDescriptor = (bootstrapMethodArguments[0] as org.objectweb.asm.Type).descriptor
                        val targetInterfaceMethod = Method.fromParts(targetInterface, name!!, interfaceMethodDescriptor)
                        val lambdaMethod = (bootstrapMethodArguments[1] as Handle).let(Method.Companion::from)
                        // Each container view looks up specs by the interface's descriptor, so a
                        // spec on an interface reaches every lambda implementing it unless the
                        // lambda's owner is filtered out. Views with no entry contribute nothing.
                        val injectionSpecs = containerViews
                                .flatMap { containerView ->
                                    containerView.injectionSpecsGroupedByTargetNameMap[
                                            targetInterfaceMethod.owner.descriptor]
                                            ?.filter {
                                                shouldApplyInjectionSpecToLambdaOwner(it, lambdaMethod.owner.descriptor, containerView)
                                            }
                                            .orEmpty()
                                }
                        // The assignment replaces any list already stored for the same
                        // implementation method. An empty list is still stored when nothing
                        // matches, and that alone makes lambdas non-empty in visitEnd.
                        classTransformMetadata.lambdas[lambdaMethod.toMethodRef()] = injectionSpecs.toMutableList()
                    }

                    LAMBDA_ALT_METAFACTORY_HANDLE -> {
                        // Call sites that use altMetafactory are only logged, so their lambdas get
                        // no entry in lambdas.
                        CSQLogger.debug(
                                "Skipping LambdaMetafactory.altMetafactory in $currentClassName " +
                                        "method $name$descriptor.")
                    }
                }

                // Forwarded in every case so the ClassNode keeps the instruction; without this
                // call the call site would be missing from the replayed class.
                super.visitInvokeDynamicInsn(name, descriptor, bootstrapMethodHandle, *bootstrapMethodArguments)
            }
        }
    }

    /**
     * Runs after every method has been visited, so lambda entries from all methods are available
     * when choosing instrumentors.
     */
    override fun visitEnd() {
        var nextVisitor = nextClassVisitor
        // When shouldSkip is set, the buffered class goes straight to nextClassVisitor unchanged.
        if (!classTransformMetadata.shouldSkip) {
            if (classTransformMetadata.injectionSpecs.isNotEmpty() || classTransformMetadata.lambdas.isNotEmpty()) {
                // Each stage wraps the one built before it, so events reach Constructor, then
                // Replacement, then Injection, then nextClassVisitor. Reordering these blocks
                // changes which stage sees the output of the others.
                nextVisitor = InjectionClassInstrumentor(
                        apiLevel = apiLevel,
                        nextClassVisitor = nextVisitor,
                        currentClassName = currentClassName,
                        classTransformMetadata = classTransformMetadata
                )
            }
            if (classTransformMetadata.replacements.isNotEmpty()) {
                nextVisitor = ReplacementClassInstrumentor(
                        apiLevel = apiLevel,
                        nextClassVisitor = nextVisitor,
                        currentClassName = currentClassName,
                        classTransformMetadata = classTransformMetadata
                )
            }
            if (classTransformMetadata.constructorReplacements.isNotEmpty()) {
                nextVisitor = ConstructorClassInstrumentor(
                        apiLevel = apiLevel,
                        nextClassVisitor = nextVisitor,
                        currentClassName = currentClassName,
                        classTransformMetadata = classTransformMetadata
                )
            }
        }
        // Replays the stored class into the chosen chain; this is the only place the class is
        // emitted.
        accept(nextVisitor)
        super.visitEnd()
    }

    /**
     * An allowlist match overrides any blocklist. Matching both a block prefix and an allow prefix
     * keeps the spec, and matching neither keeps it. Only a block match without an allow match
     * drops it.
     */
    private fun shouldApplyInjectionSpecToLambdaOwner(spec: InstrumentationSpecProtos.InstructionInjectionSpec,
                                                      lambdaOwnerDescriptor: String,
                                                      containerView: ContainerView
    ): Boolean {
        return !isLambdaOwnerBlocklisted(spec, lambdaOwnerDescriptor, containerView)
                || isLambdaOwnerAllowlisted(spec, lambdaOwnerDescriptor)
    }

    private fun isLambdaOwnerBlocklisted(
            spec: InstrumentationSpecProtos.InstructionInjectionSpec,
            lambdaOwnerDescriptor: String,
            containerView: ContainerView
    ): Boolean {
        // Both lists use plain startsWith, so a prefix also matches every longer owner descriptor
        // that begins with it.
        val globallyBlocklisted = containerView.injectionsClassPrefixBlocklist.any(lambdaOwnerDescriptor::startsWith)
        val specBlocklisted = spec.classPrefixBlocklistList.any(lambdaOwnerDescriptor::startsWith)
        return globallyBlocklisted || specBlocklisted
    }

    private fun isLambdaOwnerAllowlisted(spec: InstrumentationSpecProtos.InstructionInjectionSpec,
                                 lambdaOwnerDescriptor: String
    ) = spec.classPrefixAllowlistList.any(lambdaOwnerDescriptor::startsWith)

    companion object {
        // Bootstrap method of plain lambda call sites
        private val LAMBDA_METAFACTORY_HANDLE: Handle = Handle(
                /* tag = */ Opcodes.H_INVOKESTATIC,
                /* owner = */ "java/lang/invoke/LambdaMetafactory",
                /* name = */ "metafactory",
                /* descriptor = */ "(Ljava/lang/invoke/MethodHandles\$Lookup;" +
                "Ljava/lang/String;" +
                "Ljava/lang/invoke/MethodType;" +
                "Ljava/lang/invoke/MethodType;" +
                "Ljava/lang/invoke/MethodHandle;" +
                "Ljava/lang/invoke/MethodType;" +
                ")Ljava/lang/invoke/CallSite;",
                /* isInterface = */ false)

        // Bootstrap method of serializable or marker-interface lambda call sites
        private val LAMBDA_ALT_METAFACTORY_HANDLE: Handle = Handle(
                /* tag = */ Opcodes.H_INVOKESTATIC,
                /* owner = */ "java/lang/invoke/LambdaMetafactory",
                /* name = */ "altMetafactory",
                /* descriptor = */ "(Ljava/lang/invoke/MethodHandles\$Lookup;" +
                "Ljava/lang/String;" +
                "Ljava/lang/invoke/MethodType;" +
                "[Ljava/lang/Object;" +
                ")Ljava/lang/invoke/CallSite;",
                /* isInterface = */ false)
    }
}
