/*
 * Converts instrumentation specs in both directions between Gradle managed objects, whose fields
 * are Gradle properties, and the generated InstrumentationSpecProtos messages. toProtoView walks a
 * cache's grouped maps and turns each spec list into proto messages. The toGradle functions
 * rebuild a cache from an InstrumentationSpecsContainer, creating every object through the
 * project's ObjectFactory. Each converter handles its own fields and delegates nested messages to
 * the matching converter, so one call converts a whole tree. Required properties are read with
 * get(), which throws when no value is set; optional ones fall back to defaults. Enum and oneof
 * cases are mapped explicitly, and a case outside the known set throws.
 */
package com.solratra.gradle.instrumentor.specs.cache

import com.solratra.gradle.build.InstrumentationSpecProtos
import com.solratra.gradle.instrumentor.specs.ContainerView
import com.solratra.gradle.instrumentor.specs.InstrumentationSpecsContainer
import com.google.protobuf.Empty
import org.gradle.api.Project

/**
 * Builds the proto view by converting each group's spec list and keeping the map keys unchanged,
 * so a key with an empty group maps to an empty list. The class-prefix blocklist is passed through
 * as it stands. The arguments go to ContainerView positionally as injection, replacement,
 * constructor-replacement and blocklist, so changing their order would silently swap the groups.
 */
fun InstrumentationSpecsContainerCache.toProtoView(): ContainerView {

    val injectionSpecs = injectionSpecsGroupedMap.get().mapValues { (_, specList) -> specList.toProto() }
    val replacementSpecs = replacementSpecsGroupedMap.get().mapValues { (_, specList) -> specList.toProto() }
    val constructorSpecs = constructorReplacementSpecsGroupedMap.get().mapValues { (_, specList) -> specList.toProto() }
    val prefixBlocklist = injectionsClassPrefixBlocklist.get()

    return ContainerView(
        injectionSpecs,
        replacementSpecs,
        constructorSpecs,
        prefixBlocklist
    )
}

/**
 * Converts each spec in list order, so the proto list keeps the order of the Gradle list. An empty
 * list gives an empty list.
 */
fun InstructionInjectionSpecList.toProto() = injectionSpecList.get().map { it.toProto() }
fun InvocationReplacementSpecList.toProto() = invocationReplacementSpecList.get().map { it.toProto() }

/**
 * specName, description, targetSpec and call are required: get() fails if any is unset. An unset
 * injectionPoint is written as ENTRY rather than failing. The two allowlists are appended as whole
 * lists.
 */
fun InstructionInjectionSpec.toProto(): InstrumentationSpecProtos.InstructionInjectionSpec {
    return InstrumentationSpecProtos.InstructionInjectionSpec.newBuilder().also { builder ->
        builder.name = specName.get()
        builder.description = description.get()
        builder.target = targetSpec.get().toProto()
        builder.call = call.get().toProto()
        builder.addAllCaptures(captures.get().map { it.toProto() })
        builder.addAllClassPrefixAllowlist(classPrefixAllowlist.get())
        builder.addAllClassPrefixBlocklist(classPrefixBlocklist.get())
        // The when covers both InjectionPoint constants and has no else branch, so adding a
        // constant to InjectionPoint stops this from compiling until it is mapped here.
        builder.injectionPoint = when (injectionPoint.getOrElse(InjectionPoint.ENTRY)) {
            InjectionPoint.ENTRY -> InstrumentationSpecProtos.InstructionInjectionSpec.InjectionPoint.ENTRY
            InjectionPoint.EXIT_SUCCESS -> InstrumentationSpecProtos.InstructionInjectionSpec.InjectionPoint.EXIT_SUCCESS
        }
    }.build()
}

/**
 * Copies a replacement spec into its proto. afterSuccessObserver is optional. transformReturnValue
 * falls back to false and emissionMode to REPLACE. Every other property is read with get() and
 * must have a value.
 */
fun InvocationReplacementSpec.toProto(): InstrumentationSpecProtos.InvocationReplacementSpec {
    return InstrumentationSpecProtos.InvocationReplacementSpec.newBuilder().also { builder ->
        builder.name = specName.get()
        builder.description = description.get()
        builder.target = target.get().toProto()
        builder.replacement = replacement.get().toProto()
        // The observer is written only when present. Otherwise the proto field stays unset, so
        // hasAfterSuccessObserver() is false on the way back and the Gradle property is again left
        // without a value.
        afterSuccessObserver.orNull?.let { builder.afterSuccessObserver = it.toProto() }
        builder.addAllExtraArgumentCaptures(extraArgumentCaptures.get().map { it.toProto() })
        builder.precedenceOrder = precedenceOrder.get()
        builder.specApplicationRule = specApplicationRule.get().toProto()
        builder.transformReturnValue = transformReturnValue.getOrElse(false)
        // Each of the four emission modes maps to the proto constant of the same name. With no
        // else branch, a new EmissionMode constant must be added here before this compiles.
        builder.emissionMode = when (emissionMode.getOrElse(EmissionMode.REPLACE)) {
            EmissionMode.REPLACE -> InstrumentationSpecProtos.InvocationReplacementSpec.EmissionMode.REPLACE
            EmissionMode.OBSERVE_BEFORE -> InstrumentationSpecProtos.InvocationReplacementSpec.EmissionMode.OBSERVE_BEFORE
            EmissionMode.OBSERVE_AFTER_SUCCESS -> InstrumentationSpecProtos.InvocationReplacementSpec.EmissionMode.OBSERVE_AFTER_SUCCESS
            EmissionMode.OBSERVE_BEFORE_AND_AFTER_SUCCESS -> InstrumentationSpecProtos.InvocationReplacementSpec.EmissionMode.OBSERVE_BEFORE_AND_AFTER_SUCCESS
        }
    }.build()
}

/**
 * Setting one of method, implementations or overrides selects that case of the proto's kind oneof.
 * The reverse converter branches on the resulting kindCase.
 */
fun TargetSpec.toProto(): InstrumentationSpecProtos.InstructionInjectionSpec.TargetSpec {
    return InstrumentationSpecProtos.InstructionInjectionSpec.TargetSpec.newBuilder().also { builder ->
        when (val kindValue = kind.get()) {
            is MethodTargetSpecKind -> builder.method = kindValue.method.get().toProto()
            is ImplementationsTargetSpecKind -> builder.implementations = kindValue.implementations.get().toProto()
            is OverridesTargetSpecKind -> builder.overrides = kindValue.overrides.get().toProto()
        }
    }.build()
}

/**
 * The Gradle methodName goes into the proto field called name. Parameter types are appended in
 * order, so the list order encodes the signature.
 */
fun MethodRef.toProto(): InstrumentationSpecProtos.MethodRef {
    return InstrumentationSpecProtos.MethodRef.newBuilder().also { builder ->
        builder.className = className.get()
        builder.name = methodName.get()
        builder.returnType = returnType.get()
        builder.addAllParameterTypes(parameterTypes.get())
    }.build()
}

/**
 * The instrumented-class-name and instrumented-method-name captures carry no data, so an Empty
 * default instance is used only to select that oneof case. Argument-index and field-info captures
 * copy their payloads. Any other kind class throws IllegalStateException.
 */
fun Capture.toProto(): InstrumentationSpecProtos.Capture {
    return InstrumentationSpecProtos.Capture.newBuilder().also { builder ->
        when (val captureKind = kind.get()) {
            is ArgIndexCaptureKind -> builder.argIndex = captureKind.argIndex.get()
            is InstrumentedClassNameCaptureKind -> builder.setInstrumentedClassName(Empty.getDefaultInstance())
            is InstrumentedMethodNameCaptureKind -> builder.setInstrumentedMethodName(Empty.getDefaultInstance())
            is FieldInfoCaptureKind -> builder.fieldInfo = captureKind.fieldInformation.get().toProto()
            else -> throw IllegalStateException("Unrecognized Capture kind: ${captureKind::class.java.name}.")
        }
    }.build()
}

/**
 * Maps ALL and ANY to the proto enum and throws on any other value. Filters are appended in list
 * order.
 */
fun SpecApplicationRule.toProto(): InstrumentationSpecProtos.SpecApplicationRule {
    return InstrumentationSpecProtos.SpecApplicationRule.newBuilder().also { builder ->
        builder.anyOrAll = when (anyOrAll.get()) {
            AnyOrAll.ALL -> InstrumentationSpecProtos.SpecApplicationRule.AnyOrAll.ALL
            AnyOrAll.ANY -> InstrumentationSpecProtos.SpecApplicationRule.AnyOrAll.ANY
            else -> throw IllegalStateException("Unrecognized AnyOrAll enum: ${anyOrAll.get()}")
        }
        builder.addAllFilters(filters.get().map { it.toProto() })
    }.build()
}

/**
 * Each criterion type copies its single string into the matching oneof field, and that field
 * choice is what tells the criteria apart in the proto.
 */
fun Filter.toProto(): InstrumentationSpecProtos.SpecApplicationRule.Filter {
    return InstrumentationSpecProtos.SpecApplicationRule.Filter.newBuilder().also { builder ->
        when (val criterionCase = criterion.get()) {
            is CallerClassRegexFilterCriterion -> builder.callerClassRegex = criterionCase.callerClassRegex.get()
            is CallerClassSuperclassNameFilterCriterion -> builder.callerClassSuperclassName = criterionCase.callerClassSuperclassName.get()
            is CallerClassInterfaceNameFilterCriterion -> builder.callerClassInterfaceName = criterionCase.callerClassInterfaceName.get()
            is CallerMethodRegexFilterCriterion -> builder.callerMethodRegex = criterionCase.callerMethodRegex.get()
            is CallerMethodDescriptorFilterCriterion -> builder.callerMethodDescriptor = criterionCase.callerMethodDescriptor.get()
            is CallerMethodAnnotationFilterCriterion -> builder.callerMethodAnnotation = criterionCase.callerMethodAnnotation.get()
        }
    }.build()
}

/**
 * The opcode is written as an Empty marker that selects the oneof case. Owner, field name and
 * descriptor are required strings, and fieldName goes to the proto field called name.
 */
fun FieldInformation.toProto(): InstrumentationSpecProtos.Capture.FieldInformation {
    return InstrumentationSpecProtos.Capture.FieldInformation.newBuilder().also { builder ->
        when(opcode.get()) {
            Opcode.GETFIELD -> builder.setGetfield(Empty.getDefaultInstance())
            Opcode.GETFIELD_LOADTHIS -> builder.setGetfieldLoadthis(Empty.getDefaultInstance())
            Opcode.GETSTATIC -> builder.setGetstatic(Empty.getDefaultInstance())
            else -> throw IllegalStateException("Unrecognized Opcode case: ${opcode.get()}.")
        }
        builder.owner = owner.get()
        builder.name = fieldName.get()
        builder.fieldDescriptor = fieldDescriptor.get()
    }.build()
}










// PROTO -> GRADLE
fun InstrumentationSpecsContainer.toGradle(project: Project): InstrumentationSpecsContainerCache {

    // Rebuilds the cache through project.objects.newInstance, which lets Gradle create and wire
    // its managed properties. Each map's keys are kept and every group is converted with the list
    // converters below. The blocklist comes from the nested instrumentationSpecList message, not
    // from a top-level map.
    return project.objects.newInstance(InstrumentationSpecsContainerCache::class.java).also { gradleCache ->
        gradleCache.injectionSpecsGroupedMap.set(injectionSpecsGroupedByTargetNameMap.mapValues { it.value.toGradle(project) })
        gradleCache.replacementSpecsGroupedMap.set(replacementSpecsGroupedByNameAndDescriptor.mapValues { it.value.toGradle(project) })
        gradleCache.constructorReplacementSpecsGroupedMap.set(constructorReplacementSpecsGroupedByNameAndDescriptor.mapValues { it.value.toGradle(project) })
        gradleCache.injectionsClassPrefixBlocklist.set(instrumentationSpecList.injectionsClassPrefixBlocklistList)
    }
}

/**
 * Appends the converted specs to the managed list property in the same order as the proto list.
 */
fun List<InstrumentationSpecProtos.InstructionInjectionSpec>.toGradle(project: Project): InstructionInjectionSpecList {

    return project.objects.newInstance(InstructionInjectionSpecList::class.java).also {
        it.injectionSpecList.addAll(map { spec -> spec.toGradle(project) })
    }
}

/**
 * Both list extensions erase to the same JVM signature (a List and a Project), so this one needs a
 * distinct JVM name for both to compile.
 */
@JvmName("replacementSpecsToGradle")
fun List<InstrumentationSpecProtos.InvocationReplacementSpec>.toGradle(project: Project): InvocationReplacementSpecList {

    return project.objects.newInstance(InvocationReplacementSpecList::class.java).also {
        it.invocationReplacementSpecList.addAll(map { spec -> spec.toGradle(project) })
    }
}

/**
 * Rebuilds an injection spec. Nested messages such as target, call and each capture go through
 * their own toGradle converters.
 */
fun InstrumentationSpecProtos.InstructionInjectionSpec.toGradle(project: Project): InstructionInjectionSpec {

    return project.objects.newInstance(InstructionInjectionSpec::class.java).also { gradleSpec ->
        gradleSpec.specName.set(name)
        gradleSpec.description.set(description)
        gradleSpec.targetSpec.set(target.toGradle(project))
        gradleSpec.call.set(call.toGradle(project))
        gradleSpec.captures.addAll(capturesList.map { it.toGradle(project) })
        gradleSpec.classPrefixAllowlist.addAll(classPrefixAllowlistList)
        gradleSpec.classPrefixBlocklist.addAll(classPrefixBlocklistList)
        // A wire value with no matching constant reads as UNRECOGNIZED and is rejected with
        // IllegalStateException instead of being given a default.
        gradleSpec.injectionPoint.set(
            when (injectionPoint) {
                InstrumentationSpecProtos.InstructionInjectionSpec.InjectionPoint.ENTRY -> InjectionPoint.ENTRY
                InstrumentationSpecProtos.InstructionInjectionSpec.InjectionPoint.EXIT_SUCCESS -> InjectionPoint.EXIT_SUCCESS
                InstrumentationSpecProtos.InstructionInjectionSpec.InjectionPoint.UNRECOGNIZED -> throw IllegalStateException("Unrecognized instruction injection point: $injectionPoint")
            }
        )
    }
}

/**
 * Mirrors InvocationReplacementSpec.toProto. Scalar fields are copied straight across, and nested
 * messages are rebuilt by their converters.
 */
fun InstrumentationSpecProtos.InvocationReplacementSpec.toGradle(project: Project): InvocationReplacementSpec {

    return project.objects.newInstance(InvocationReplacementSpec::class.java).also { gradleSpec ->
        gradleSpec.specName.set(name)
        gradleSpec.description.set(description)
        gradleSpec.target.set(target.toGradle(project))
        gradleSpec.replacement.set(replacement.toGradle(project))
        // The presence check keeps an absent observer absent. Without it, the proto's default
        // message would be converted and set as if an observer had been configured.
        if (hasAfterSuccessObserver()) {
            gradleSpec.afterSuccessObserver.set(afterSuccessObserver.toGradle(project))
        }
        gradleSpec.extraArgumentCaptures.addAll(extraArgumentCapturesList.map { it.toGradle(project) })
        gradleSpec.precedenceOrder.set(precedenceOrder)
        gradleSpec.specApplicationRule.set(specApplicationRule.toGradle(project))
        gradleSpec.transformReturnValue.set(transformReturnValue)
        // Maps the four emission modes by name. UNRECOGNIZED, meaning an unknown wire value,
        // throws.
        gradleSpec.emissionMode.set(
            when (emissionMode) {
                InstrumentationSpecProtos.InvocationReplacementSpec.EmissionMode.REPLACE -> EmissionMode.REPLACE
                InstrumentationSpecProtos.InvocationReplacementSpec.EmissionMode.OBSERVE_BEFORE -> EmissionMode.OBSERVE_BEFORE
                InstrumentationSpecProtos.InvocationReplacementSpec.EmissionMode.OBSERVE_AFTER_SUCCESS -> EmissionMode.OBSERVE_AFTER_SUCCESS
                InstrumentationSpecProtos.InvocationReplacementSpec.EmissionMode.OBSERVE_BEFORE_AND_AFTER_SUCCESS -> EmissionMode.OBSERVE_BEFORE_AND_AFTER_SUCCESS
                InstrumentationSpecProtos.InvocationReplacementSpec.EmissionMode.UNRECOGNIZED -> throw IllegalStateException("Unrecognized invocation emission mode: $emissionMode")
            }
        )
    }
}

/**
 * The TargetSpec is created first. Each branch then builds the kind object for the proto's
 * kindCase and stores it in target.kind. KIND_NOT_SET, or any other case, throws
 * UnsupportedOperationException.
 */
fun InstrumentationSpecProtos.InstructionInjectionSpec.TargetSpec.toGradle(project: Project): TargetSpec {

    val objects = project.objects
    val target = objects.newInstance(TargetSpec::class.java)
    when (kindCase) {
        InstrumentationSpecProtos.InstructionInjectionSpec.TargetSpec.KindCase.METHOD -> {
            objects.newInstance(MethodTargetSpecKind::class.java).apply {
                // Inside apply, method means the kind object's property, so the labeled
                // this@toGradle is needed to read the proto's method field. The same applies to
                // implementations and overrides below.
                method.set(this@toGradle.method.toGradle(project))
                target.kind.set(this)
            }
        }
        InstrumentationSpecProtos.InstructionInjectionSpec.TargetSpec.KindCase.IMPLEMENTATIONS -> {
            objects.newInstance(ImplementationsTargetSpecKind::class.java).apply {
                implementations.set(this@toGradle.implementations.toGradle(project))
                target.kind.set(this)
            }
        }
        InstrumentationSpecProtos.InstructionInjectionSpec.TargetSpec.KindCase.OVERRIDES -> {
            objects.newInstance(OverridesTargetSpecKind::class.java).apply {
                overrides.set(this@toGradle.overrides.toGradle(project))
                target.kind.set(this)
            }
        }
        else -> {
            throw UnsupportedOperationException("Unsupported TargetSpec kind: $kindCase.")
        }
    }
    return target
}

/**
 * Inside apply, className, methodName and returnType resolve to the Gradle MethodRef's properties,
 * so the proto's values are read through this@toGradle. The proto name field fills methodName,
 * which reverses MethodRef.toProto.
 */
fun InstrumentationSpecProtos.MethodRef.toGradle(project: Project): MethodRef {
    return project.objects.newInstance(MethodRef::class.java).apply {
        className.set(this@toGradle.className)
        methodName.set(this@toGradle.name)
        returnType.set(this@toGradle.returnType)
        parameterTypes.addAll(parameterTypesList)
    }
}

/**
 * Each oneof case creates the matching kind object. The two instrumented-name kinds need no
 * fields, matching the Empty markers written by Capture.toProto. An unset or unknown case throws
 * UnsupportedOperationException, whereas the forward direction throws IllegalStateException.
 */
fun InstrumentationSpecProtos.Capture.toGradle(project: Project): Capture {
    return project.objects.newInstance(Capture::class.java).also {
        when(kindCase) {
            InstrumentationSpecProtos.Capture.KindCase.ARG_INDEX -> {
                it.kind.set(project.objects.newInstance(ArgIndexCaptureKind::class.java).apply {
                    argIndex.set(this@toGradle.argIndex)
                })
            }
            InstrumentationSpecProtos.Capture.KindCase.INSTRUMENTED_CLASS_NAME -> {
                it.kind.set(project.objects.newInstance(InstrumentedClassNameCaptureKind::class.java))
            }
            InstrumentationSpecProtos.Capture.KindCase.INSTRUMENTED_METHOD_NAME -> {
                it.kind.set(project.objects.newInstance(InstrumentedMethodNameCaptureKind::class.java))
            }
            InstrumentationSpecProtos.Capture.KindCase.FIELD_INFO -> {
                it.kind.set(project.objects.newInstance(FieldInfoCaptureKind::class.java).also { kind ->
                    kind.fieldInformation.set(fieldInfo.toGradle(project))
                })
            }
            else -> {
                throw UnsupportedOperationException("Unsupported Capture kind: $kindCase.")
            }
        }
    }
}

/**
 * Picks the opcode from the oneof case before copying owner, name and descriptor. An unset or
 * unknown case throws.
 */
fun InstrumentationSpecProtos.Capture.FieldInformation.toGradle(project: Project) : FieldInformation {
    return project.objects.newInstance(FieldInformation::class.java).also {
        val opcode = when(opcodeCase) {
            InstrumentationSpecProtos.Capture.FieldInformation.OpcodeCase.GETFIELD -> Opcode.GETFIELD
            InstrumentationSpecProtos.Capture.FieldInformation.OpcodeCase.GETFIELD_LOADTHIS -> Opcode.GETFIELD_LOADTHIS
            InstrumentationSpecProtos.Capture.FieldInformation.OpcodeCase.GETSTATIC -> Opcode.GETSTATIC
            else -> throw UnsupportedOperationException("Unsupported Opcode case: $opcodeCase.")
        }
        it.opcode.set(opcode)
        it.owner.set(owner)
        it.fieldName.set(name)
        it.fieldDescriptor.set(fieldDescriptor)
    }
}

/**
 * An UNRECOGNIZED wire value falls into the else branch and throws. Filters are converted and
 * appended in order.
 */
fun InstrumentationSpecProtos.SpecApplicationRule.toGradle(project: Project): SpecApplicationRule {
    return project.objects.newInstance(SpecApplicationRule::class.java).also {
        it.anyOrAll.set(
            when(anyOrAll) {
                InstrumentationSpecProtos.SpecApplicationRule.AnyOrAll.ALL -> AnyOrAll.ALL
                InstrumentationSpecProtos.SpecApplicationRule.AnyOrAll.ANY -> AnyOrAll.ANY
                else -> throw UnsupportedOperationException("Unsupported AnyOrAll oneof: $anyOrAll.")
            }
        )
        it.filters.addAll(filtersList.map { filter -> filter.toGradle(project) })
    }
}

/**
 * Each criterion case creates its own criterion object holding the one string from the oneof,
 * which reverses Filter.toProto. An unset case throws UnsupportedOperationException.
 */
fun InstrumentationSpecProtos.SpecApplicationRule.Filter.toGradle(project: Project) : Filter {
    return project.objects.newInstance(Filter::class.java).also {
        when(criterionCase) {
            InstrumentationSpecProtos.SpecApplicationRule.Filter.CriterionCase.CALLER_CLASS_REGEX -> {
                it.criterion.set(
                    project.objects.newInstance(CallerClassRegexFilterCriterion::class.java).also { criterion ->
                        criterion.callerClassRegex.set(callerClassRegex)
                    }
                )
            }
            InstrumentationSpecProtos.SpecApplicationRule.Filter.CriterionCase.CALLER_CLASS_SUPERCLASS_NAME -> {
                it.criterion.set(
                    project.objects.newInstance(CallerClassSuperclassNameFilterCriterion::class.java).also { criterion ->
                        criterion.callerClassSuperclassName.set(callerClassSuperclassName)
                    }
                )
            }
            InstrumentationSpecProtos.SpecApplicationRule.Filter.CriterionCase.CALLER_CLASS_INTERFACE_NAME -> {
                it.criterion.set(
                    project.objects.newInstance(CallerClassInterfaceNameFilterCriterion::class.java).also { criterion ->
                        criterion.callerClassInterfaceName.set(callerClassInterfaceName)
                    }
                )
            }
            InstrumentationSpecProtos.SpecApplicationRule.Filter.CriterionCase.CALLER_METHOD_REGEX -> {
                it.criterion.set(
                    project.objects.newInstance(CallerMethodRegexFilterCriterion::class.java).also { criterion ->
                        criterion.callerMethodRegex.set(callerMethodRegex)
                    }
                )
            }
            InstrumentationSpecProtos.SpecApplicationRule.Filter.CriterionCase.CALLER_METHOD_DESCRIPTOR -> {
                it.criterion.set(
                    project.objects.newInstance(CallerMethodDescriptorFilterCriterion::class.java).also { criterion ->
                        criterion.callerMethodDescriptor.set(callerMethodDescriptor)
                    }
                )
            }
            InstrumentationSpecProtos.SpecApplicationRule.Filter.CriterionCase.CALLER_METHOD_ANNOTATION -> {
                it.criterion.set(
                    project.objects.newInstance(CallerMethodAnnotationFilterCriterion::class.java).also { criterion ->
                        criterion.callerMethodAnnotation.set(callerMethodAnnotation)
                    }
                )
            }
            else -> throw UnsupportedOperationException("Unsupported filter Criterion case: $criterionCase.")
        }
    }
}
