package com.solratra.gradle.instrumentor.transform.inspector

import com.android.build.api.instrumentation.AsmClassVisitorFactory
import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.ClassData
import com.solratra.gradle.build.InstrumentationSpecProtos.InstructionInjectionSpec
import com.solratra.gradle.build.InstrumentationSpecProtos.InstructionInjectionSpec.TargetSpec
import com.solratra.gradle.instrumentor.specs.ContainerView
import com.solratra.gradle.instrumentor.util.Type
import org.objectweb.asm.ClassVisitor

abstract class InjectionClassInspectorFactory:
    AsmClassVisitorFactory<InspectorParams>
{
    /**
     * Must filter the current classData based on if className is interested.
     *
     * @param classData Data of the currently visited class.
     * @return if visitClass should be invoked for the given class.
     */
    override fun isInstrumentable(classData: ClassData): Boolean {
        val params = parameters.get()

        // The enable flag and signed-jar exclusion are checked before any spec lookup.
        if (!params.canCsqInspect(classData))
        {
            return false
        }

        val instrumentationSpecsService = params.instrumentationSpecsService.get()
        // True when at least one container view yields a spec for this class.
        return instrumentationSpecsService.containerViews.any {
            getInjectionsForClassData(classData, it).isNotEmpty()
        }
    }

    /**
     * Invoked for every scanned class if isInstrumentable returned true.
     *
     * @param classContext Information regarding the currently visited class
     * @param nextClassVisitor Class visitor to pass modifications to.
     * @return the next ClassVisitor to pass instrumentation to.
     */
    override fun createClassVisitor(
        classContext: ClassContext,
        nextClassVisitor: ClassVisitor
    ): ClassVisitor {
        val params = parameters.get()

        val transformDataService = params.transformDataService.get()
        val instrumentationSpecsService = params.instrumentationSpecsService.get()

        // Concatenates candidates from every view in view order. reduce needs a non-empty list,
        // and isInstrumentable returns true only when there is at least one view.
        val candidateInstrumentationSpecs: List<InstructionInjectionSpec> =
            instrumentationSpecsService.containerViews.map {
                getInjectionsForClassData(classContext.currentClassData, it)
            }.reduce { a, b -> a + b }

        val apiLevel = instrumentationContext.apiVersion.get()
        return InjectionClassInspector(
            apiLevel,
            nextClassVisitor,
            classContext.currentClassData.className,
            transformDataService.getClassTransformMetadata(classContext.currentClassData.className),
            candidateInstrumentationSpecs
        )
    }

    /**
     * Given a class, find all injections in the given instrumentation specs container
     * that apply to it.
     *
     * interfaces + super classes + target classes
     *
     * @param classData Data of the current class.
     * @param instrumentationSpecsContainer InstrumentationSpecService.container view
     * @return list of all candidate injections to be applied for a given class.
     */
    private fun getInjectionsForClassData(
        classData: ClassData,
        instrumentationSpecsContainer: ContainerView
    ) : List<InstructionInjectionSpec>
    {
        // Specs are keyed by the descriptor of their target type, so each related type is looked
        // up by its own descriptor.
        val instrumentationSpecsGrouped =
            instrumentationSpecsContainer.injectionSpecsGroupedByTargetNameMap
        val currentType = Type.fromClassDataName(classData.className)

        // An interface contributes only IMPLEMENTATIONS specs, a superclass only OVERRIDES specs,
        // and the class itself only METHOD specs.
        val injectionSpecsForInterfaces = classData.interfaces.flatMap {
            val interfaceType = Type.fromClassDataName(it)
            val injectionsByName = instrumentationSpecsGrouped[interfaceType?.descriptor]

            // The block and allow lists are checked against the visited class, not the interface
            // or superclass that keyed the spec.
            injectionsByName?.filter { spec ->
                spec.target.kindCase == TargetSpec.KindCase.IMPLEMENTATIONS
                    && shouldApplyInjectionSpec(spec, currentType, instrumentationSpecsContainer)
            }.orEmpty()
        }

        val injectionSpecsSuperClasses = classData.superClasses.flatMap {
            val superType = Type.fromClassDataName(it)
            val injectionsByName = instrumentationSpecsGrouped[superType?.descriptor]

            injectionsByName?.filter { spec ->
                spec.target.kindCase == TargetSpec.KindCase.OVERRIDES
                    && shouldApplyInjectionSpec(spec, currentType, instrumentationSpecsContainer)
            }.orEmpty()
        }

        val injectionSpecsForClass = instrumentationSpecsGrouped[currentType?.descriptor]?.filter {
            it.target.kindCase == TargetSpec.KindCase.METHOD
                && shouldApplyInjectionSpec(it, currentType, instrumentationSpecsContainer)
        }.orEmpty()

        // The order is interfaces, then superclasses, then the class itself. Duplicates are kept.
        return injectionSpecsForInterfaces + injectionSpecsSuperClasses + injectionSpecsForClass
    }

    private fun shouldApplyInjectionSpec(
        spec: InstructionInjectionSpec,
        currentType: Type?,
        instrumentationSpecsContainer: ContainerView
    ): Boolean
    {
        // The allowlist overrides both blocklists. With block prefix "a/" and allow prefix "a/b/",
        // "a/b/C" is kept and "a/X" is dropped.
        return !isBlockListed(spec, currentType, instrumentationSpecsContainer) || isAllowListed(spec, currentType)
    }

    /**
     * Returns `true` if any of these are true:
     *
     * 1. [Type]'s [Type.getDescriptor] matches any on
     *    [InspectorParams.getInstrumentationSpecsService]'s [ContainerView.getInjectionsClassPrefixBlocklist]
     * 2. [Type]'s [Type.getDescriptor] matches any on
     *    [InstructionInjectionSpec.getClassPrefixBlocklistList]
     *
     * @param spec The [InstructionInjectionSpec] to check the [Type.getDescriptor] against.
     * @param type The [Type] whose [Type.getDescriptor] to check.
     * @param instrumentationSpecsContainer The [ContainerView] whose [ContainerView.getInjectionsClassPrefixBlocklist]
     *                                      to check the [Type.getDescriptor] against.
     * @return If the given [Type]'s [Type.getDescriptor] is block listed.
     */
    private fun isBlockListed(
        spec: InstructionInjectionSpec,
        type: Type?,
        instrumentationSpecsContainer: ContainerView
    ): Boolean
    {
        // A type that could not be parsed is never block-listed, so its specs apply.
        val descriptor = type?.descriptor ?: return false

        // This is a plain prefix match on the descriptor form, not on the class data name.
        val globallyBlockListed =
            instrumentationSpecsContainer.injectionsClassPrefixBlocklist.any(descriptor::startsWith)

        val specBlockListed =
            spec.classPrefixBlocklistList.any(descriptor::startsWith)

        return globallyBlockListed || specBlockListed
    }

    /**
     * Returns `true` if any of these are true:
     *
     * 1. [Type]'s [Type.getDescriptor] matches any on
     *    [InstructionInjectionSpec.getClassPrefixAllowlistList]
     *
     * @param spec The [InstructionInjectionSpec] to check the [Type.getDescriptor] against.
     * @param type The [Type] whose [Type.getDescriptor] to check.
     * @return If the given [Type]'s [Type.getDescriptor] is allow listed.
     */
    private fun isAllowListed(
        spec: InstructionInjectionSpec,
        type: Type?
    ): Boolean
    {
        return spec.classPrefixAllowlistList.any { matchesAllowPrefix(type, it) }
    }

    private fun matchesAllowPrefix(type: Type?, prefix: String): Boolean
    {
        // A type that could not be parsed never matches an allow prefix.
        val descriptor = type?.descriptor ?: return false
        return descriptor.startsWith(prefix)
    }
}
