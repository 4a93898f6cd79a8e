/*
 * End-to-end tests write a small Android app with TestApp, build one variant through the example
 * host, then run the instrumented classes and compare what they print. They cover plugin
 * registration, the per-variant enabled setting, the logging system property, rejection of legacy
 * plugin ids, and a bad specs build config field. They also check how injections reach targets,
 * load captures and follow allow and block lists. Apps without their own specs get TestApp's
 * default spec, which makes app.Main.work print "named app.Main.work" before its own "work". Tests
 * that pass specs replace it, and hooks.Hooks provides the printing hook methods.
 */
package com.solratra.gradle.instrumentor

import com.solratra.gradle.instrumentor.TestApp.Companion.MAIN
import com.solratra.gradle.instrumentor.TestApp.Companion.ref
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Applying the plugin, enabling it per variant, the custom specs file and instruction injection. */
class StartTest {

    @Test
    fun `the plugin applied by its id registers csq on android, build types and flavors and instruments the app`() {
        // Enables the csq block on the project, the debug build type and the free flavor, so each
        // level is shown to accept it.
        val app = TestApp(android = """
            csq { enabled = true }
            buildTypes { debug { csq { enabled = true } } }
            flavorDimensions 'tier'
            productFlavors { free { dimension 'tier'; csq { enabled = true } } }
        """).java(MAIN).build("freeDebug")
        // The hook line comes first because the default spec injects at method entry.
        assertEquals("named app.Main.work\nwork", app.run())
        // Every variant ran the navigation compatibility setup; a plain app gets nothing added.
        listOf("FreeDebug", "FreeRelease").forEach {
            // getByName throws if no configuration with that name exists, so this also checks that
            // one was created for each variant.
            assertTrue(app.result.project.configurations.getByName("csq${it}NavigationCompatibility").allDependencies.isEmpty())
        }
    }

    @Test
    fun `csq logging sets the log level and an unknown value falls back to INFO with a notice`() {
        // Sets the property for a single build and clears it in finally, so later tests never
        // inherit a level.
        fun logWith(level: String): String {
            System.setProperty("csq.logging", level)
            try {
                return TestApp().java(MAIN).build().log
            } finally {
                System.clearProperty("csq.logging")
            }
        }
        // The debug level prints the banner with its DEV marker.
        assertTrue("CSQ Gradle Plugin (DEV)" in logWith("debug"))
        // none suppresses the banner entirely.
        assertFalse("CSQ Gradle Plugin" in logWith("none"))
        val unknown = logWith("loud")
        // An unknown value is reported, and the build goes on at INFO, which prints no DEV marker.
        assertTrue("Unknown log level (csq.logging=loud). Defaulting to INFO." in unknown)
        assertFalse("(DEV)" in unknown)
    }

    @Test
    fun `a legacy plugin applied before or after the plugin fails the build`() {
        /** The app's buildscript classpath registers [type] under [id], applied before or after the plugin. */
        fun failure(id: String, type: Class<*>, before: Boolean): String {
            val apply = "apply plugin: '$id'"
            // When before is true, the apply line goes in top, ahead of the plugin's own apply.
            // Otherwise it goes in bottom, after the android block.
            return TestApp(top = "buildscript { dependencies { classpath files('legacy') } }\n${if (before) apply else ""}", bottom = if (before) "" else apply)
                .file("legacy/META-INF/gradle-plugins/$id.properties", "implementation-class=${type.name}").java(MAIN).buildFails()
        }
        // One legacy id is applied after the plugin and the other before it, so both orders are
        // covered.
        listOf(
            Triple(CSQPlugin.LEGACY_HEAP_PLUGIN_ID, LegacyPlugin::class.java, false),
            Triple(CSQPlugin.LEGACY_CS_NETWORK_PLUGIN_ID, LegacyNetworkPlugin::class.java, true),
        ).forEach { (id, type, before) ->
            val message = failure(id, type, before)
            // The failure text is expected to name the root project and show the id("...") form
            // for the offending plugin.
            assertTrue("was detected in project ':'" in message && "id(\"$id\")" in message, message)
        }
    }

    @Test
    fun `enabled follows the last flavor, then the build type, then the project, and a disabled variant instruments nothing`() {
        // Project default false, debug true, and flavors on two dimensions, with store listed
        // last.
        val app = TestApp(android = """
            csq { enabled = false }
            buildTypes { debug { csq { enabled = true } } }
            flavorDimensions 'tier', 'store'
            productFlavors {
                free { dimension 'tier'; csq { enabled = false } }
                paid { dimension 'tier' }
                play { dimension 'store' }
                amazon { dimension 'store'; csq { enabled = true } }
            }
        """).java(MAIN)
        // paidPlayDebug: no flavor sets it, so debug's true applies. paidPlayRelease falls back to
        // the project's false. freePlayDebug: free's false beats debug. freeAmazonRelease: amazon,
        // in the last dimension, gives true over free's false.
        mapOf("paidPlayDebug" to true, "paidPlayRelease" to false, "freePlayDebug" to false, "freeAmazonRelease" to true)
            .forEach { (variant, instrumented) ->
                app.build(variant)
                // A disabled variant must leave every class unchanged, not merely skip the hook.
                assertEquals(instrumented, app.result.changedClasses.isNotEmpty(), variant)
                assertEquals(if (instrumented) "named app.Main.work\nwork" else "work", app.run(), variant)
            }
    }

    @Test
    fun `a missing specs file or a specs field that is not a String fails the build`() {
        // specs = null leaves out TestApp's own field, so the field given here is the only one.
        val missing = TestApp(specs = null, android = "defaultConfig { buildConfigField 'String', 'csq_custom_instrumentation_specs', '\"/no/such/specs.pbtxt\"' }")
        // The missing path is expected to be named in the error together with the field.
        assertTrue("/no/such/specs.pbtxt for build config field csq_custom_instrumentation_specs does not exist." in missing.java(MAIN).buildFails())
        val notString = TestApp(specs = null, android = "defaultConfig { buildConfigField 'int', 'csq_custom_instrumentation_specs', '1' }")
        // A field typed int is rejected with its own message.
        assertTrue("CSQ: csq_custom_instrumentation_specs must be a string." in notString.java(MAIN).buildFails())
    }

    @Test
    fun `entry and exit injections reach methods, overrides in subclasses and implementations of interfaces`() {
        // Each injection calls Hooks.call, which prints "hook " plus the captured method name.
        val label = { name: String -> "call { ${ref("Lhooks/Hooks;", "call", "V", "Ljava/lang/String;")} } captures { instrumented_method_name {} } name: \"$name\"" }
        val app = TestApp(specs = """
            injections { target { method { ${ref("Lapp/Main;", "work", "V")} } } ${label("m")} }
            injections { target { method { ${ref("Lapp/Main;", "work", "V")} } } ${label("m")} injection_point: EXIT_SUCCESS }
            injections { target { overrides { ${ref("Lapp/Base;", "show", "V")} } } ${label("o")} }
            injections { target { implementations { ${ref("Lapp/Listener;", "heard", "V")} } } ${label("i")} }
        """).java("""
            package app;
            public class Main {
                public static void main(String[] args) { new Main().work(); new Child().show(); new Ear().heard(); }
                void work() { System.out.println("work"); }
            }
        """).java("package app; public abstract class Base { abstract void show(); }")
            .java("package app; public class Child extends Base { void show() { System.out.println(\"show\"); } }")
            .java("package app; public interface Listener { void heard(); }")
            .java("package app; public class Ear implements Listener { public void heard() { System.out.println(\"heard\"); } }")
            .build()
        // work gets both an entry and an EXIT_SUCCESS hook, so "hook work" appears on both sides
        // of "work". Child.show and Ear.heard are reached through the override of Base.show and
        // the implementation of Listener.heard.
        assertEquals("hook work\nwork\nhook work\nhook show\nshow\nhook heard\nheard", app.run())
    }

    @Test
    fun `captures load arguments, fields of an argument, of this and static fields`() {
        val value = "call { ${ref("Lhooks/Hooks;", "value", "V", "Ljava/lang/Object;")} }"
        // The target is the instance method work(Box)V, so arg_index 1 is the box, with slot 0
        // holding this.
        val target = "target { method { ${ref("Lapp/Main;", "work", "V", "Lapp/Box;")} } }"
        val app = TestApp(specs = """
            injections { $target $value captures { arg_index: 1 } }
            injections { $target $value captures { arg_index: 1 } captures { field_info { getfield {} owner: "Lapp/Box;" name: "content" field_descriptor: "Ljava/lang/Object;" } } }
            injections { $target $value captures { field_info { getfield_loadthis {} owner: "Lapp/Main;" name: "id" field_descriptor: "Ljava/lang/Object;" } } }
            injections { $target $value captures { field_info { getstatic {} owner: "Lapp/Main;" name: "VERSION" field_descriptor: "Ljava/lang/Object;" } } }
        """).java("""
            package app;
            public class Main {
                static Object VERSION = "v1";
                Object id = "main";
                public static void main(String[] args) { new Main().work(new Box()); }
                void work(Box box) { System.out.println("work"); }
            }
        """).java("package app; public class Box { Object content = \"gift\"; public String toString() { return \"box\"; } }").build()
        // The four entry injections print in spec order before "work": the box itself through its
        // toString, its content "gift", this.id "main" and static VERSION "v1".
        assertEquals("value box\nvalue gift\nvalue main\nvalue v1\nwork", app.run())
    }

    @Test
    fun `allow lists win over a spec's block list and the list's global block list`() {
        // Each spec hooks work on the given class and prints its captured class name; lists holds
        // that spec's allow and block fields.
        val spec = { owner: String, lists: String ->
            "injections { target { method { ${ref("L$owner;", "work", "V")} } } call { ${ref("Lhooks/Hooks;", "call", "V", "Ljava/lang/String;")} } captures { instrumented_class_name {} } $lists }"
        }
        val app = TestApp(specs = """
            ${spec("a/Kept", "class_prefix_blocklist: \"La/\" class_prefix_allowlist: \"La/Kept\"")}
            ${spec("a/Blocked", "class_prefix_blocklist: \"La/\"")}
            ${spec("g/Kept", "class_prefix_allowlist: \"Lg/K\"")}
            ${spec("g/Blocked", "")}
            injections_class_prefix_blocklist: "Lg/"
        """).java("""
            package app;
            public class Main {
                public static void main(String[] args) { new a.Kept().work(); new a.Blocked().work(); new g.Kept().work(); new g.Blocked().work(); }
            }
        """)
        // Each of the four classes gets an empty work method, so any printed line comes from a
        // hook.
        listOf("a/Kept", "a/Blocked", "g/Kept", "g/Blocked").forEach { app.file("src/main/java/$it.java", "package ${it.substringBefore('/')}; public class ${it.substringAfter('/')} { public void work() {} }") }
        // a.Kept: the allowlist La/Kept beats the spec's La/ block. a.Blocked stays blocked.
        // g.Kept: Lg/K beats the global Lg/ block. g.Blocked is blocked globally. Class names
        // print dotted.
        assertEquals("hook a.Kept\nhook g.Kept", app.build().run())
    }

    @Test
    fun `lambdas of a target interface are instrumented, except for captures of argument 0 or of this, and static methods skip GETFIELD_LOADTHIS`() {
        val call = "call { ${ref("Lhooks/Hooks;", "value", "V", "Ljava/lang/Object;")} }"
        // Targets every implementation of Consumer.accept, which includes the lambda inside main.
        val consumer = "target { implementations { ${ref("Ljava/util/function/Consumer;", "accept", "V", "Ljava/lang/Object;")} } }"
        val app = TestApp(specs = """
            injections { $consumer $call captures { arg_index: 1 } }
            injections { $consumer $call captures { arg_index: 0 } }
            injections { $consumer $call captures { field_info { getfield_loadthis {} owner: "Lapp/Main;" name: "id" field_descriptor: "Ljava/lang/Object;" } } }
            injections { target { method { ${ref("Lapp/Main;", "main", "V", "[Ljava/lang/String;")} } } $call captures { field_info { getfield_loadthis {} owner: "Lapp/Main;" name: "id" field_descriptor: "Ljava/lang/Object;" } } }
        """).java("""
            package app;
            import java.util.function.Consumer;
            public class Main {
                Object id = "main";
                public static void main(String[] args) {
                    Consumer<String> c = event -> System.out.println("event " + event);
                    c.accept("click");
                }
            }
        """).build()
        // Only the lambda's arg_index 1 capture fires and prints "click". The arg_index 0 and
        // GETFIELD_LOADTHIS specs on the lambda, and GETFIELD_LOADTHIS on static main, add no
        // output.
        assertEquals("value click\nevent click", app.run())
    }
}
