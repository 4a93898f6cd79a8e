/*
 * Tests build an instrumentation spec container from protobuf text-format input and check both how
 * it groups specs and which specs it rejects. The helpers wrap a spec body in a replacements or
 * injections block, parse it, and then read one of the container's grouped maps. Both steps run
 * inside assertThrows, so an expected IllegalStateException may come from either one. Each failure
 * case names a fragment of the expected message, matched as a substring, and several tests end
 * with a near-identical spec that must be accepted. The first test also converts the container to
 * its Gradle form and back, then compares the result with the original groups.
 */
package com.solratra.gradle.instrumentor

import com.google.protobuf.TextFormat
import com.solratra.gradle.build.InstrumentationSpecProtos.InstrumentationSpecList
import com.solratra.gradle.instrumentor.TestApp.Companion.ref
import com.solratra.gradle.instrumentor.example.ExampleHost
import com.solratra.gradle.instrumentor.specs.ContainerView
import com.solratra.gradle.instrumentor.specs.InstrumentationSpecsContainer
import com.solratra.gradle.instrumentor.specs.cache.toGradle
import com.solratra.gradle.instrumentor.specs.cache.toProtoView
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** The schema's text format, the container's grouping and its validation rules. */
class SpecsContainerTest {
    /**
     * TextFormat.parse throws on malformed text, so a typo in a test spec fails here, before any
     * of the container's rules run.
     */
    private fun container(text: String) = InstrumentationSpecsContainer(TextFormat.parse(text, InstrumentationSpecList::class.java))

    private fun replacementFails(text: String, message: String) {
        // Constructing the container and reading the replacement groups share one lambda, so the
        // expected error may come from either step; the full message is shown when the fragment is
        // missing.
        val e = assertThrows<IllegalStateException> { container("replacements { $text }").replacementSpecsGroupedByNameAndDescriptor }
        assertTrue(message in e.message!!, e.message)
    }

    private fun injectionFails(text: String, message: String) {
        // Same as replacementFails, but the text goes into an injections block and the injection
        // groups by target are read instead.
        val e = assertThrows<IllegalStateException> { container("injections { $text }").injectionSpecsGroupedByTargetNameMap }
        assertTrue(message in e.message!!, e.message)
    }

    private val string = "Ljava/lang/String;"
    /**
     * Expands to the method call on La/Target; that takes and returns a String, which is why the
     * replacement groups below use the key call(Ljava/lang/String;)Ljava/lang/String;.
     */
    private val target = "target { ${ref("La/Target;", "call", string, string)} }"

    @Test
    fun `a spec file that sets every field parses, survives the Gradle cache and is grouped by target`() {
        // Covers each capture kind once: an argument index, a GETFIELD right after its arg_index
        // capture, class name, method name, GETFIELD_LOADTHIS and GETSTATIC. Renaming captures to
        // extra_argument_captures reuses the same list for r1.
        val everyCapture = """
            captures { arg_index: 1 }
            captures { field_info { getfield {} owner: "La/Box;" name: "f" field_descriptor: "I" } }
            captures { instrumented_class_name {} }
            captures { instrumented_method_name {} }
            captures { field_info { getfield_loadthis {} owner: "La/A;" name: "g" field_descriptor: "J" } }
            captures { field_info { getstatic {} owner: "La/A;" name: "h" field_descriptor: "Z" } }
        """
        // i1 sets every injection field and r1 every replacement field, including all six filter
        // kinds. r3 targets <init>, so it has to land in the separate constructor map.
        val container = container("""
            injections { name: "i1" description: "d" target { implementations { ${ref("La/I;", "run", "V")} } } call { ${ref("Lh/H;", "c", "V", "I")} }
              $everyCapture class_prefix_allowlist: "La/" class_prefix_blocklist: "Lb/" injection_point: EXIT_SUCCESS }
            injections { name: "i2" target { overrides { ${ref("La/I;", "stop", "V")} } } call { ${ref("Lh/H;", "c", "V")} } }
            injections { name: "i3" target { method { ${ref("La/C;", "go", "V")} } } call { ${ref("Lh/H;", "c", "V")} } }
            replacements { name: "r1" description: "d" $target replacement { ${ref("Lh/H;", "before", "V", "La/Target;", string, "I")} }
              after_success_observer { ${ref("Lh/H;", "after", "V", "La/Target;", string, string, "I")} } ${everyCapture.replace("captures", "extra_argument_captures")}
              precedence_order: 3 emission_mode: OBSERVE_BEFORE_AND_AFTER_SUCCESS
              spec_application_rule { any_or_all: ALL filters { caller_class_regex: "x" } filters { caller_class_superclass_name: "La/S;" }
                filters { caller_class_interface_name: "La/I;" } filters { caller_method_regex: "y" } filters { caller_method_descriptor: "()V" }
                filters { caller_method_annotation: "La/N;" } } }
            replacements { name: "r2" target { ${ref("La/Other;", "call", string, string)} } replacement { ${ref("Lh/H;", "map", string, string)} } transform_return_value: true
              spec_application_rule { any_or_all: ANY filters { caller_method_regex: "z" } } }
            replacements { name: "r3" target { ${ref("La/Box;", "<init>", "V")} } replacement { ${ref("Lh/H;", "box", "La/Box;", "La/Box;")} } spec_application_rule {} }
            injections_class_prefix_blocklist: "Lz/"
        """)
        // Injections are keyed by the target's class name whether implementations, overrides or
        // method selects it. So i1 and i2 share La/I;, i3 is under La/C;, and each list keeps spec
        // order.
        assertEquals(mapOf("La/I;" to listOf("i1", "i2"), "La/C;" to listOf("i3")), container.injectionSpecsGroupedByTargetNameMap.mapValues { it.value.map { s -> s.name } })
        // Replacements are keyed by method name plus descriptor, not by owner, so r1 on La/Target;
        // and r2 on La/Other; share one key.
        assertEquals(mapOf("call(Ljava/lang/String;)Ljava/lang/String;" to listOf("r1", "r2")), container.replacementSpecsGroupedByNameAndDescriptor.mapValues { it.value.map { s -> s.name } })
        // r3 targets <init> returning V, so it appears only in the constructor map, under
        // <init>()V, and not in the map above.
        assertEquals(mapOf("<init>()V" to listOf("r3")), container.constructorReplacementSpecsGroupedByNameAndDescriptor.mapValues { it.value.map { s -> s.name } })

        ExampleHost.prepareGradleRuntime()
        // Converting into a fresh test project and back, then comparing with a ContainerView built
        // from the container directly, shows that the round trip keeps all three groupings and the
        // global block list Lz/.
        val view = container.toGradle(ProjectBuilder.builder().build()).toProtoView()
        assertEquals(ContainerView(container.injectionSpecsGroupedByTargetNameMap, container.replacementSpecsGroupedByNameAndDescriptor,
            container.constructorReplacementSpecsGroupedByNameAndDescriptor, listOf("Lz/")), view)
    }

    @Test
    fun `a GETFIELD capture needs an ARG_INDEX capture right before it and an object owner`() {
        // No arg_index capture comes before the GETFIELD capture, so the ordering rule is expected
        // to fail.
        injectionFails("target { method { ${ref("La/C;", "go", "V")} } } captures { field_info { getfield {} owner: \"La/Box;\" name: \"f\" field_descriptor: \"I\" } }",
            "Every GETFIELD capture must be immediately preceded by an ARG_INDEX capture")
        injectionFails("target { method { ${ref("La/C;", "go", "V")} } } captures { arg_index: 1 } captures { field_info { getfield {} owner: \"I\" name: \"f\" field_descriptor: \"I\" } }",
            "All GETFIELD captures must have non-primitive, non-array owners")
        // For replacements, the same rule applies to extra_argument_captures: a class-name capture
        // directly before the GETFIELD does not satisfy it.
        replacementFails("$target replacement { ${ref("Lh/H;", "r", string, "La/Target;", string, "I")} } extra_argument_captures { instrumented_class_name {} } " +
            "extra_argument_captures { field_info { getfield {} owner: \"La/Box;\" name: \"f\" field_descriptor: \"I\" } }", "Every GETFIELD capture must be immediately preceded")
        // The owner starts with [, so it is an array type. The caller descriptor filter is added
        // because a replacement's arg_index capture also needs one (see the last test), which
        // leaves only the owner rule to fail.
        replacementFails("$target replacement { ${ref("Lh/H;", "r", string)} } extra_argument_captures { arg_index: 0 } extra_argument_captures { field_info { getfield {} owner: \"[La/Box;\" name: \"f\" field_descriptor: \"I\" } }" +
            " spec_application_rule { filters { caller_method_descriptor: \"()V\" } }", "All GETFIELD captures must have non-primitive, non-array owners")
        // A valid pairing with an object owner must not throw. Unlike replacements, this injection
        // passes with an arg_index capture and no caller descriptor filter.
        container("injections { target { method { ${ref("La/C;", "go", "V")} } } captures { arg_index: 1 } captures { field_info { getfield {} owner: \"La/Box;\" name: \"f\" field_descriptor: \"I\" } } }")
            .injectionSpecsGroupedByTargetNameMap
    }

    @Test
    fun `emission modes pair with their observers, which return void and are plain static methods`() {
        // A void observer taking the target instance and its String argument; on its own it is
        // valid for OBSERVE_BEFORE.
        val observer = "replacement { ${ref("Lh/H;", "o", "V", "La/Target;", string)} }"
        replacementFails("$target $observer emission_mode: OBSERVE_BEFORE transform_return_value: true", "transform_return_value cannot be combined with emission_mode=OBSERVE_BEFORE")
        // The after-success mode needs a second observer, and here it has none.
        replacementFails("$target $observer emission_mode: OBSERVE_BEFORE_AND_AFTER_SUCCESS", "after_success_observer must be present only for OBSERVE_BEFORE_AND_AFTER_SUCCESS")
        // Another mode supplies an after-success observer it must not have, so the pairing also
        // fails in this direction.
        replacementFails("$target $observer emission_mode: OBSERVE_AFTER_SUCCESS after_success_observer { ${ref("Lh/H;", "o", "V")} }", "after_success_observer must be present only for")
        // The replacement returns I, and an observer used after success must return V.
        replacementFails("$target replacement { ${ref("Lh/H;", "o", "I")} } emission_mode: OBSERVE_AFTER_SUCCESS", "Invalid post-success observation spec. Observer must return V. Got I.")
        replacementFails("$target replacement { ${ref("Lh/H;", "<init>", "V")} } emission_mode: OBSERVE_BEFORE", "Observer must be a static instrumentation method, not a constructor.")
        // A name made of a single space is expected to count as missing.
        replacementFails("$target replacement { ${ref("Lh/H;", " ", "V")} } emission_mode: OBSERVE_BEFORE", "Observer owner and name are required.")
        // An <init> target is rejected on the replacement path even with a valid observer;
        // constructors go through constructor replacement.
        replacementFails("target { ${ref("La/Box;", "<init>", "V")} } $observer emission_mode: OBSERVE_BEFORE", "Constructors must use constructor instrumentation.")
        // The second observer is checked too: it returns Z, and the message reports that type.
        replacementFails("$target $observer emission_mode: OBSERVE_BEFORE_AND_AFTER_SUCCESS after_success_observer { ${ref("Lh/H;", "o", "Z")} }", "Invalid post-success observation spec. Observer must return V. Got Z.")
        // The mode is set as a raw number through the builder, so the message holds a value that
        // the container does not recognize as an emission mode.
        val unknownMode = TextFormat.parse("replacements { $target $observer }", InstrumentationSpecList::class.java).toBuilder()
            .apply { getReplacementsBuilder(0).emissionModeValue = 9 }.build()
        val e = assertThrows<IllegalStateException> { InstrumentationSpecsContainer(unknownMode).replacementSpecsGroupedByNameAndDescriptor }
        assertTrue("Unrecognized emission mode." in e.message!!)
    }

    @Test
    fun `a return-value transformation maps the target's return type to itself without captures`() {
        // Builds the replacement by hand rather than with ref so the parameter list can be empty
        // or wrong. params is raw text-format fields.
        val map = { params: String, returns: String -> "replacement { class_name: \"Lh/H;\" name: \"map\" return_type: \"$returns\" $params } transform_return_value: true" }
        // A void target has no return value to transform.
        replacementFails("target { ${ref("La/T;", "run", "V")} } ${map("parameter_types: \"V\"", "V")}", "Target method must return a value.")
        // Captures are rejected alongside transform_return_value even when the signature, String
        // to String, fits.
        replacementFails("$target ${map("parameter_types: \"$string\"", string)} extra_argument_captures { instrumented_method_name {} }", "extra_argument_captures are not supported.")
        // map("", string) yields no parameter_types, so the exactly-one-parameter rule fails.
        replacementFails("$target ${map("", string)}", "Replacement method must accept exactly one parameter.")
        // The expected type in the message is the target's return type, String, compared with the
        // replacement's only parameter, I.
        replacementFails("$target ${map("parameter_types: \"I\"", string)}", "Replacement parameter type must match the target return type. Expected $string, got I.")
        replacementFails("$target ${map("parameter_types: \"$string\"", "I")}", "Replacement return type must match the target return type. Expected $string, got I.")
    }

    @Test
    fun `a constructor replacement takes and returns the constructed type from a static method`() {
        val box = "target { ${ref("La/Box;", "<init>", "V")} }"
        // This constructor target declares return type I, and constructor targets must return V.
        replacementFails("target { ${ref("La/Box;", "<init>", "I")} } replacement { ${ref("Lh/H;", "b", "La/Box;", "La/Box;")} }", "Constructor target must return V.")
        replacementFails("$box replacement { ${ref("Lh/H;", "<init>", "La/Box;", "La/Box;")} }", "Replacement method must be a static instrumentation method, not another constructor.")
        // The replacement takes no parameters, so it has no slot for the constructed object.
        replacementFails("$box replacement { ${ref("Lh/H;", "b", "La/Box;")} }", "Replacement method must take the constructed object as its first parameter.")
        // Object is a supertype of La/Box;, but the first parameter has to name the constructed
        // type exactly.
        replacementFails("$box replacement { ${ref("Lh/H;", "b", "La/Box;", "Ljava/lang/Object;")} }", "Replacement method's first parameter must be the constructed type. Expected La/Box;, got Ljava/lang/Object;.")
    }

    @Test
    fun `an ARG_INDEX capture needs a caller descriptor filter, combined with ALL when there are others`() {
        // A base replacement with one arg_index capture and no spec_application_rule.
        val replaced = "$target replacement { ${ref("Lh/H;", "r", string, "La/Target;", string, "I")} } extra_argument_captures { arg_index: 1 }"
        // Without a caller_method_descriptor filter, an arg_index capture is expected to be
        // rejected.
        replacementFails(replaced, "A caller method descriptor filter is required for local variable array arg_index capture.")
        // Under ANY, the regex filter alone could admit a caller whose descriptor differs. The
        // error therefore asks for ALL, numbered 0, whenever other filters are present.
        replacementFails("$replaced spec_application_rule { any_or_all: ANY filters { caller_method_descriptor: \"(I)V\" } filters { caller_method_regex: \"x\" } }",
            "must have spec_application_rule.anyOrAllValue of 0 (ALL)")
        // ANY is accepted when the descriptor filter is the only filter.
        container("replacements { $replaced spec_application_rule { any_or_all: ANY filters { caller_method_descriptor: \"(I)V\" } } }").replacementSpecsGroupedByNameAndDescriptor
    }
}
