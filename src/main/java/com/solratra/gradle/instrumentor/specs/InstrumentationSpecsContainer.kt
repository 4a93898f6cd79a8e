/*
 * Wraps a parsed instrumentation spec list and builds lookup maps from it on first access.
 * Injection specs are keyed by target class name, and replacement specs are split into
 * non-constructor and constructor groups keyed by method name plus descriptor. Validation runs
 * inside the lazy initializers, so an invalid spec throws IllegalStateException (from check or
 * error) when a map is first read, not when the container is built. Injection specs with an
 * unsupported target kind are logged and dropped before validation. Both replacement maps filter
 * the same private validatedReplacementSpecs list, so reading either map validates every
 * replacement spec, constructor or not.
 */
package com.solratra.gradle.instrumentor.specs

import com.solratra.gradle.build.InstrumentationSpecProtos.Capture
import com.solratra.gradle.build.InstrumentationSpecProtos.InstructionInjectionSpec
import com.solratra.gradle.build.InstrumentationSpecProtos.InstrumentationSpecList
import com.solratra.gradle.build.InstrumentationSpecProtos.InvocationReplacementSpec
import com.solratra.gradle.build.InstrumentationSpecProtos.MethodRef
import com.solratra.gradle.build.InstrumentationSpecProtos.SpecApplicationRule
import com.solratra.gradle.instrumentor.util.CSQLogger
import com.solratra.gradle.instrumentor.util.Method

/**
 * As a data class, equals and hashCode come only from instrumentationSpecList; the lazy maps in
 * the body play no part in them.
 */
data class InstrumentationSpecsContainer(
    val instrumentationSpecList: InstrumentationSpecList
) {
    /**
     * Keeps input order within each group. For example, two METHOD specs on class A and one
     * OVERRIDES spec on class B give a map with A holding two specs and B holding one.
     */
    val injectionSpecsGroupedByTargetNameMap: Map<String, List<InstructionInjectionSpec>> by lazy {
        instrumentationSpecList.injectionsList
            .filter {
                // Only these three kinds pass. Any other kind case, such as an unset oneof, is
                // logged at debug level and skipped rather than failing validation.
                val validKindCase = it.target.kindCase in setOf(
                    InstructionInjectionSpec.TargetSpec.KindCase.IMPLEMENTATIONS,
                    InstructionInjectionSpec.TargetSpec.KindCase.OVERRIDES,
                    InstructionInjectionSpec.TargetSpec.KindCase.METHOD,
                )
                if (!validKindCase) {
                    CSQLogger.debug("Unsupported target spec kind found in instrumentation specs: name = ${it.name}; kind = ${it.target.kindCase.name}.")
                }
                validKindCase
            }
            .onEach(::validate)
            .groupBy {
                // The filter above already removed other kinds, so the else branch only makes this
                // when expression exhaustive over the enum.
                when (it.target.kindCase) {
                    InstructionInjectionSpec.TargetSpec.KindCase.IMPLEMENTATIONS -> it.target.implementations.className
                    InstructionInjectionSpec.TargetSpec.KindCase.OVERRIDES -> it.target.overrides.className
                    InstructionInjectionSpec.TargetSpec.KindCase.METHOD -> it.target.method.className
                    else -> throw UnsupportedOperationException("Unsupported target spec kind case: name = ${it.name}; kind = ${it.target.kindCase.name}.")
                }
            }
    }

    /**
     * The key is the name followed directly by the descriptor, with no separator and no owner
     * class. Overloads therefore fall into separate groups, while specs with the same name and
     * descriptor on different classes share one list.
     */
    val replacementSpecsGroupedByNameAndDescriptor: Map<String, List<InvocationReplacementSpec>> by lazy {
        validatedReplacementSpecs
            .filter { it.target.name != "<init>" }
            .groupBy { Method.from(it.target).let { method -> method.name + method.descriptor } }
    }

    /**
     * Holds only targets named <init>, so every key here starts with "<init>" followed by the
     * constructor descriptor.
     */
    val constructorReplacementSpecsGroupedByNameAndDescriptor: Map<String, List<InvocationReplacementSpec>> by lazy {
        validatedReplacementSpecs
            .filter { it.target.name == "<init>" }
            .groupBy { Method.from(it.target).let { method -> method.name + method.descriptor } }
    }

    /**
     * Shared by both replacement maps, so each replacement spec is validated once, whichever map
     * is read first.
     */
    private val validatedReplacementSpecs: List<InvocationReplacementSpec> by lazy {
        instrumentationSpecList.replacementsList
            .onEach(::validate) // ensure spec is valid
    }

    /**
     * Injection specs get only the GETFIELD capture checks; target kind was already filtered by
     * the caller.
     */
    private fun validate(spec: InstructionInjectionSpec) {
        check(validateGetfieldCapturesPrecededByArgIndexCaptures(spec.capturesList)) {
            "Invalid instruction injection spec. Every GETFIELD capture must be immediately preceded by an ARG_INDEX capture: " +
                "$spec."
        }
        check(validateGetfieldCapturesHaveValidOwners(spec.capturesList)) {
            "Invalid instruction injection spec. At least one GETFIELD capture has an invalid owner. All GETFIELD captures must have non-primitive, non-array owners. Check your instrumentation specs: " +
                "$spec."
        }
    }

    private fun validate(spec: InvocationReplacementSpec) {
        // Return-value transformation is only allowed with REPLACE, since observation modes call
        // an observer instead of swapping the result.
        check(!spec.transformReturnValue || spec.emissionMode == InvocationReplacementSpec.EmissionMode.REPLACE) {
            "Invalid invocation replacement spec. transform_return_value cannot be combined with emission_mode=${spec.emissionMode}. (spec = $spec)"
        }
        val usesPairedObservation =
            spec.emissionMode == InvocationReplacementSpec.EmissionMode.OBSERVE_BEFORE_AND_AFTER_SUCCESS
        // after_success_observer must be set exactly when the mode is
        // OBSERVE_BEFORE_AND_AFTER_SUCCESS. OBSERVE_BEFORE with an observer set fails, and so does
        // the paired mode without one.
        check(spec.hasAfterSuccessObserver() == usesPairedObservation) {
            "Invalid invocation observation spec. after_success_observer must be present only for " +
                "OBSERVE_BEFORE_AND_AFTER_SUCCESS. (spec = $spec)"
        }

        // In observation modes, the replacement field serves as the observer for the single phase.
        // The paired mode checks replacement as the before observer and afterSuccessObserver as
        // the post-success one, while REPLACE gets no observer checks.
        when (spec.emissionMode) {
            InvocationReplacementSpec.EmissionMode.REPLACE -> {}
            InvocationReplacementSpec.EmissionMode.OBSERVE_BEFORE -> {
                validateObservationObserver(spec, spec.replacement, phase = "before")
            }
            InvocationReplacementSpec.EmissionMode.OBSERVE_AFTER_SUCCESS -> {
                validateObservationObserver(spec, spec.replacement, phase = "post-success")
            }
            InvocationReplacementSpec.EmissionMode.OBSERVE_BEFORE_AND_AFTER_SUCCESS -> {
                validateObservationObserver(spec, spec.replacement, phase = "before")
                validateObservationObserver(spec, spec.afterSuccessObserver, phase = "post-success")
            }
            // UNRECOGNIZED is the protobuf value for an enum number unknown to the generated code.
            InvocationReplacementSpec.EmissionMode.UNRECOGNIZED -> {
                error("Invalid invocation replacement spec. Unrecognized emission mode. (spec = $spec)")
            }
        }

        if (spec.transformReturnValue) {
            validateReturnValueTransformation(spec)
        }

        if (spec.target.name == "<init>") {
            validateConstructorReplacement(spec)
        }

        // Any ARG_INDEX extra capture triggers the stricter filter rules below.
        val targetMethodParamContainsLocalVarArray = spec.extraArgumentCapturesList.any {
            it.kindCase == Capture.KindCase.ARG_INDEX
        }
        if (targetMethodParamContainsLocalVarArray) {
            check(spec.specApplicationRule.filtersList.any {
                it.criterionCase == SpecApplicationRule.Filter.CriterionCase.CALLER_METHOD_DESCRIPTOR
            }) {
                "Invalid replacement spec: A caller method descriptor filter is required for local variable array arg_index capture. (spec = $spec)"
            }
            // Example: a single CALLER_METHOD_DESCRIPTOR filter passes whatever anyOrAll is, but
            // two or more filters pass only when combined with ALL.
            check(
                spec.specApplicationRule.filtersList.size <= 1 ||
                    spec.specApplicationRule.anyOrAll == SpecApplicationRule.AnyOrAll.ALL
            ) {
                "Invalid replacement spec: Invocation replacement spec with local variable array arg_index capture must have spec_application_rule.anyOrAllValue of 0 (ALL). (spec = $spec)"
            }
        }

        // The same capture-order and owner rules as injection specs apply to extra argument
        // captures.
        check(validateGetfieldCapturesPrecededByArgIndexCaptures(spec.extraArgumentCapturesList)) {
            "Invalid invocation replacement spec. Every GETFIELD capture must be immediately preceded by an ARG_INDEX capture: " +
                "$spec."
        }
        check(validateGetfieldCapturesHaveValidOwners(spec.extraArgumentCapturesList)) {
            "Invalid invocation replacement spec. At least one GETFIELD capture has an invalid owner. All GETFIELD captures must have non-primitive, non-array owners. Check your instrumentation specs: " +
                "$spec."
        }
    }

    /**
     * The replacement must be a static method that takes the constructed object first and returns
     * that same type. For target class X, the replacement looks like (X, ...)X. Types are compared
     * as exact strings, so the target's className and the replacement's types must use the same
     * notation.
     */
    private fun validateConstructorReplacement(spec: InvocationReplacementSpec) {
        check(spec.target.name == "<init>") {
            "Invalid constructor replacement spec. Constructor target must be <init>. (spec = $spec)"
        }
        check(spec.target.returnType == "V") {
            "Invalid constructor replacement spec. Constructor target must return V. (spec = $spec)"
        }
        check(spec.replacement.name != "<init>") {
            "Invalid constructor replacement spec. Replacement method must be a static instrumentation method, not another constructor. (spec = $spec)"
        }
        check(spec.replacement.parameterTypesList.isNotEmpty()) {
            "Invalid constructor replacement spec. Replacement method must take the constructed object as its first parameter. (spec = $spec)"
        }
        val firstReplacementParameterType = spec.replacement.parameterTypesList.first()
        check(firstReplacementParameterType == spec.target.className) {
            "Invalid constructor replacement spec. Replacement method's first parameter must be the constructed type. Expected ${spec.target.className}, got $firstReplacementParameterType. (spec = $spec)"
        }
        check(spec.replacement.returnType == spec.target.className) {
            "Invalid constructor replacement spec. Replacement method must return the constructed type. Expected ${spec.target.className}, got ${spec.replacement.returnType}. (spec = $spec)"
        }
    }

    /**
     * For a target returning type T, the replacement must have the shape (T)T with no extra
     * captures. The check on V rules out void targets.
     */
    private fun validateReturnValueTransformation(spec: InvocationReplacementSpec) {
        check(spec.target.returnType != "V") {
            "Invalid return-value transformation spec. Target method must return a value. (spec = $spec)"
        }
        check(spec.extraArgumentCapturesCount == 0) {
            "Invalid return-value transformation spec. extra_argument_captures are not supported. (spec = $spec)"
        }
        check(spec.replacement.parameterTypesCount == 1) {
            "Invalid return-value transformation spec. Replacement method must accept exactly one parameter. (spec = $spec)"
        }
        check(spec.replacement.getParameterTypes(0) == spec.target.returnType) {
            "Invalid return-value transformation spec. Replacement parameter type must match the target return type. Expected ${spec.target.returnType}, got ${spec.replacement.getParameterTypes(0)}. (spec = $spec)"
        }
        check(spec.replacement.returnType == spec.target.returnType) {
            "Invalid return-value transformation spec. Replacement return type must match the target return type. Expected ${spec.target.returnType}, got ${spec.replacement.returnType}. (spec = $spec)"
        }
    }

    /**
     * phase only changes the error text. The rules are that neither the target nor the observer is
     * a constructor or static initializer, the observer returns V, and its owner and name are not
     * blank.
     */
    private fun validateObservationObserver(
        spec: InvocationReplacementSpec,
        observer: MethodRef,
        phase: String
    ) {
        check(spec.target.name != "<init>" && spec.target.name != "<clinit>") {
            "Invalid $phase observation spec. Constructors must use constructor instrumentation. (spec = $spec)"
        }
        check(observer.name != "<init>" && observer.name != "<clinit>") {
            "Invalid $phase observation spec. Observer must be a static instrumentation method, not a constructor. (spec = $spec)"
        }
        check(observer.returnType == "V") {
            "Invalid $phase observation spec. Observer must return V. Got ${observer.returnType}. (spec = $spec)"
        }
        check(observer.className.isNotBlank() && observer.name.isNotBlank()) {
            "Invalid $phase observation spec. Observer owner and name are required. (spec = $spec)"
        }
    }

    companion object {
        /**
         * Every GETFIELD capture must sit directly after an ARG_INDEX capture. The index == 0
         * check runs first and short-circuits, so the index - 1 lookup never reads position -1.
         * Example: [ARG_INDEX, GETFIELD] is true; [GETFIELD] is false; [ARG_INDEX, GETFIELD,
         * GETFIELD] is false because the third entry follows a GETFIELD. An empty list is true.
         */
        internal fun validateGetfieldCapturesPrecededByArgIndexCaptures(capturesList: List<Capture>): Boolean {
            val getfieldCapturesIndexed = capturesList.withIndex().filter {
                it.value.hasFieldInfo() && it.value.fieldInfo.hasGetfield()
            }
            return getfieldCapturesIndexed.none { it.index == 0 } && getfieldCapturesIndexed.none {
                !capturesList[it.index - 1].hasArgIndex()
            }
        }

        /**
         * Each GETFIELD owner must be an object type descriptor of the form L...;. For example,
         * "Lfoo/Bar;" passes, while "I" and "[Lfoo/Bar;" fail. A list with no GETFIELD captures
         * returns true.
         */
        internal fun validateGetfieldCapturesHaveValidOwners(
            capturesList: List<Capture>
        ): Boolean {
            return capturesList
                .filter { it.hasFieldInfo() && it.fieldInfo.hasGetfield() }
                .map { it.fieldInfo }
                .all { it.owner.startsWith("L") && it.owner.endsWith(";") }
        }
    }
}
