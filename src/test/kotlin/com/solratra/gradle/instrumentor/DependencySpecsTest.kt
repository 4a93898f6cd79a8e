/*
 * Builds Android test apps against a temporary Maven repository to check where instrumentation
 * specs come from and when the build rejects them. publish writes a pom and a jar or aar into that
 * repository, classes compiles small Java sources for those archives, and app declares published
 * coordinates as dependencies of a TestApp. Each test publishes before it builds, because an app
 * can resolve only what the repository already holds. Results are checked through the instrumented
 * program's printed lines or the build's failure text.
 */
package com.solratra.gradle.instrumentor

import com.solratra.gradle.instrumentor.TestApp.Companion.HOOK_SPECS
import com.solratra.gradle.instrumentor.TestApp.Companion.MAIN
import com.solratra.gradle.instrumentor.TestApp.Companion.ref
import com.solratra.gradle.instrumentor.example.ExampleHost.zip
import com.solratra.gradle.instrumentor.specs.pbtxt.AarPbtxtFileProvider
import java.io.File
import java.nio.file.Files
import javax.tools.ToolProvider
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Specs from dependencies, Compose lifecycle bundles, signed-jar exclusion and navigation compatibility. */
class DependencySpecsTest {
    /**
     * A new directory per test instance; under JUnit's default per-method lifecycle each test gets
     * its own repository, so coordinates reused across tests never collide.
     */
    private val repo = Files.createTempDirectory("csq-repo").toFile()

    /**
     * Dependency strings are pasted as Groovy after implementation, so they carry their own
     * quotes, as in 'g:m:1.0', or are project(':x') calls; the temporary repository is the only
     * one declared.
     */
    private fun app(vararg dependencies: String, android: String = "", specs: String? = null, bottom: String = "") = TestApp(
        specs = specs,
        // ProjectBuilder reads no gradle.properties, so android.useAndroidX=true cannot be set: mark AGP's
        // AndroidX check as already reported instead.
        top = "ext['com.android.build.gradle.internal.dependency.AndroidXDependencyCheck\$AndroidXDisabledJetifierDisabled_issue_reported'] = true",
        android = android,
        bottom = "repositories { maven { url '${repo.toURI()}' } }\ndependencies {\n${dependencies.joinToString("\n") { "implementation $it" }}\n}\n$bottom",
    )

    /** Writes a module into the local Maven repository: its pom, and its jar or aar with the given entries. */
    private fun publish(coordinate: String, packaging: String = "aar", entries: Map<String, ByteArray> = emptyMap(), dependencies: List<String> = emptyList()) {
        // Needs at least three colon-separated parts or the destructuring throws;
        // org.other:tool:1.0 lands in org/other/tool/1.0, the Maven layout Gradle searches.
        val (group, module, version) = coordinate.split(':')
        val dir = File(repo, "${group.replace('.', '/')}/$module/$version").apply { mkdirs() }
        // Each g:m:v becomes one pom dependency, which is how the navigation test makes one module
        // pull in another anchor version.
        val deps = dependencies.joinToString("") { dep ->
            dep.split(':').let { "<dependency><groupId>${it[0]}</groupId><artifactId>${it[1]}</artifactId><version>${it[2]}</version></dependency>" }
        }
        File(dir, "$module-$version.pom").writeText(
            "<project><modelVersion>4.0.0</modelVersion><groupId>$group</groupId><artifactId>$module</artifactId>" +
                "<version>$version</version><packaging>$packaging</packaging><dependencies>$deps</dependencies></project>"
        )
        // Every aar gets an empty classes.jar because the host extracts that entry from each aar
        // on the runtime classpath; the map sum lets later keys win, so the Compose test's own
        // classes.jar replaces the empty one.
        val content = if (packaging == "aar") mapOf("classes.jar" to zip(emptyMap())) + entries else entries
        File(dir, "$module-$version.$packaging").writeBytes(zip(content))
    }

    /** Compiles Java sources (each `package lib; ...`) into class entries. */
    private fun classes(vararg sources: String): Map<String, ByteArray> {
        val src = Files.createTempDirectory("csq-lib").toFile()
        val files = sources.map { source ->
            val type = Regex("class (\\w+)").find(source)!!.groupValues[1]
            File(src, "lib/$type.java").apply { parentFile.mkdirs(); writeText(source) }.path
        }
        val out = File(src, "out")
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", out.path, *files.toTypedArray()))
        return out.walkTopDown().filter { it.isFile }.associate { it.relativeTo(out).invariantSeparatorsPath to it.readBytes() }
    }

    private fun spec(text: String) = "$PREFIX/$text"

    @Test
    fun `pbtxt entries of AARs from the matching groups instrument the app, and a custom specs file replaces them`() {
        // Each value injects Hooks.call into Main.work with the instrumented method's name, under
        // its own label so the entries stay distinct.
        val value = { label: String -> "injections { target { method { ${ref("Lapp/Main;", "work", "V")} } } call { ${ref("Lhooks/Hooks;", "call", "V", "Ljava/lang/String;")} } captures { instrumented_method_name {} } name: \"$label\" }" }
        // a and b sit under the prefix, while c sits under other/ and so lies outside it.
        publish("$GROUP.test:one:1.0", entries = mapOf(spec("a.pbtxt") to value("a").toByteArray(), spec("b.pbtxt") to value("b").toByteArray(), "other/c.pbtxt" to value("c").toByteArray()))
        publish("$LEGACY_GROUP.test:two:1.0", entries = mapOf(spec("d.pbtxt") to value("d").toByteArray()))
        // org.other matches neither accepted group, so e is ignored even though its path is right.
        publish("org.other:three:1.0", entries = mapOf(spec("e.pbtxt") to value("e").toByteArray()))
        val deps = arrayOf("'$GROUP.test:one:1.0'", "'$LEGACY_GROUP.test:two:1.0'", "'org.other:three:1.0'")
        // Three hook lines precede work's own line: a and b from the first group, and d from the
        // legacy group.
        assertEquals("hook work\nhook work\nhook work\nwork", app(*deps).java(MAIN).build().run())
        // An app specs file replaces every dependency entry, leaving only HOOK_SPECS in effect.
        assertEquals("named app.Main.work\nwork", app(*deps, specs = HOOK_SPECS).java(MAIN).build().run())
    }

    @Test
    fun `a project dependency's publishing directory gives specs, and one without it gives none`() {
        val app = app("project(':specs')", "project(':plain')").java(MAIN)
        app.file("specs/build.gradle", "apply plugin: 'java-library'").file("plain/build.gradle", "apply plugin: 'java-library'")
        // The pbtxt sits under the same prefix an AAR would use; plain has no publishing tree and
        // adds nothing, so the output matches HOOK_SPECS alone.
        app.file("specs/publishing/aarFiles/$PREFIX/one.pbtxt", HOOK_SPECS)
        assertEquals("named app.Main.work\nwork", app.build().run())
    }

    @Test
    fun `the one Compose lifecycle bundle whose methods all exist is selected and applied`() {
        val hook = { name: String ->
            "injections { target { method { ${ref("Llib/Composer;", name, "V")} } } call { ${ref("Lhooks/Hooks;", "call", "V", "Ljava/lang/String;")} } captures { instrumented_method_name {} } injection_point: EXIT_SUCCESS }"
        }
        val composer = classes("package lib; public class Composer { public void start() { System.out.println(\"start\"); } }")
        // v1 targets only start, which Composer has; v2 also targets begin, which Composer lacks,
        // so v1 is the single complete bundle.
        publish("$GROUP.test:compose:1.0", entries = mapOf(
            spec("v1.compose-lifecycle") to hook("start").toByteArray(),
            spec("v2.compose-lifecycle") to (hook("start") + hook("begin")).toByteArray(),
            "classes.jar" to zip(composer),
        ))
        val app = app("'$GROUP.test:compose:1.0'").java("package app; public class Main { public static void main(String[] a) { new lib.Composer().start(); } }")
        assertTrue("Selected Compose lifecycle bundle 'v1'." in app.build().log)
        // EXIT_SUCCESS places the hook line after start's own output.
        assertEquals("start\nhook start", app.run())
    }

    @Test
    fun `no matching bundle, several, or an invalid one fail the build, except that a sync skips selection`() {
        val hook = { target: String, point: String ->
            "injections { target { $target } call { ${ref("Lhooks/Hooks;", "call", "V", "Ljava/lang/String;")} } captures { instrumented_method_name {} } injection_point: $point }"
        }
        // No dependency provides lib.Gone, so a bundle built on it can never be complete.
        val missing = hook("method { ${ref("Llib/Gone;", "start", "V")} }", "EXIT_SUCCESS")
        val present = hook("method { ${ref("Llib/Here;", "start", "V")} }", "EXIT_SUCCESS")
        val hereJar = "org.other:here:1.0"
        publish(hereJar, "jar", classes("package lib; public class Here { public void start() {} }"))
        // mapOf keeps insertion order, so case 0 is the lone v1 bundle on lib.Gone, which the sync
        // check below reuses.
        val cases = mapOf(
            mapOf("v1" to missing) to "No complete Compose lifecycle bundle matched the resolved bytecode.",
            mapOf("v1" to present, "v2" to present) to "Multiple Compose lifecycle bundles matched the resolved bytecode: v1, v2",
            mapOf("" to present) to "Compose lifecycle bundle ID must not be blank.",
            mapOf("v1" to "") to "Compose lifecycle bundle 'v1' contains no hooks.",
            mapOf("v1" to present + "replacements {}") to "Compose lifecycle bundle 'v1' supports method injection only.",
            mapOf("v1" to hook("overrides { ${ref("Llib/Gone;", "start", "V")} }", "EXIT_SUCCESS")) to "Compose lifecycle bundle 'v1' must use exact method targets.",
            mapOf("v1" to hook("method { ${ref("Llib/Gone;", "start", "V")} }", "ENTRY")) to "Compose lifecycle bundle 'v1' must use EXIT_SUCCESS injection.",
        )
        // The case index serves as the version, so each build resolves its own artifact rather
        // than an earlier case's.
        cases.entries.forEachIndexed { i, (bundles, message) ->
            publish("$GROUP.test:bundles:$i", entries = bundles.entries.associate { spec("${it.key}.compose-lifecycle") to it.value.toByteArray() })
            // The here jar lets present resolve, so each failure comes from the rule under test.
            val failure = app("'$GROUP.test:bundles:$i'", "'$hereJar'").java(MAIN).buildFails()
            assertTrue(message in failure, failure)
        }
        // This property marks a model-only sync; case 0 would fail a normal build, yet here it
        // builds and prints no hook line.
        System.setProperty("android.injected.build.model.only", "true")
        try {
            assertEquals("work", app("'$GROUP.test:bundles:0'").java(MAIN).build().run())
        } finally {
            // System properties are JVM-wide, so clearing it keeps later builds in this JVM from
            // skipping selection too.
            System.clearProperty("android.injected.build.model.only")
        }
    }

    @Test
    fun `classes of a signed dependency jar are not instrumented, the same classes unsigned are`() {
        val lib = classes("package lib; public class Tool { public void use() {} }")
        // Only these entries differ between 1.0 and 2.0; their one-byte contents are not a real
        // signature, so their presence alone decides the outcome.
        val signature = mapOf("META-INF/CERT.SF" to ByteArray(1), "META-INF/CERT.RSA" to ByteArray(1))
        publish("org.other:tool:1.0", "jar", lib + signature)
        publish("org.other:tool:2.0", "jar", lib)
        val specs = "injections { target { method { ${ref("Llib/Tool;", "use", "V")} } } call { ${ref("Lhooks/Hooks;", "call", "V", "Ljava/lang/String;")} } captures { instrumented_method_name {} } }"
        val signed = app("'org.other:tool:1.0'", specs = specs).java(MAIN).build()
        // changedClasses lists the classes whose bytes the transform changed, so no lib/ entry
        // means the signed jar was left untouched.
        assertFalse(signed.result.changedClasses.any { it.startsWith("lib/") }, signed.result.changedClasses.toString())
        app("'org.other:tool:2.0'", specs = specs).java(MAIN).build().assertInstrumented("lib/Tool")
    }

    @Test
    fun `navigation side-cars at the anchor's version join the runtime classpath, and a missing or mismatched one fails`() {
        publish("$ANCHOR:1.0")
        publish("$ANCHOR:2.0")
        publish("androidx.navigation:navigation-compose:2.8.0")
        publish("androidx.navigation3:navigation3-runtime:1.0.0")
        publish("$NAV2_SIDECAR:1.0")
        publish("$NAV3_SIDECAR:1.0")
        // With anchor 1.0 and both navigation libraries present, each sidecar is added to the
        // runtime classpath at version 1.0.
        val built = app("'$ANCHOR:1.0'", "'androidx.navigation:navigation-compose:2.8.0'", "'androidx.navigation3:navigation3-runtime:1.0.0'").java(MAIN).build()
        val resolved = built.result.project.configurations.getByName("debugRuntimeClasspath").resolvedConfiguration.resolvedArtifacts.map { it.moduleVersion.id.toString() }
        assertTrue("$NAV2_SIDECAR:1.0" in resolved && "$NAV3_SIDECAR:1.0" in resolved, resolved.toString())
        assertTrue("Validated CSQ Navigation compatibility for debug using AutoCapture version 1.0. nav2Compose=true, nav3=true" in built.log)

        // No sidecar 3.0 is published, so the nav2 sidecar at the anchor's version cannot resolve.
        publish("$ANCHOR:3.0")
        val missing = app("'$ANCHOR:3.0'", "'androidx.navigation:navigation-compose:2.8.0'").java(MAIN).buildFails()
        assertTrue("but $NAV2_SIDECAR:3.0 was not resolved." in missing, missing)

        // Sidecar 1.1 depends on anchor 2.0; declared directly in the compatibility configuration,
        // it makes Gradle's conflict resolution raise the anchor from the planned 1.0 to 2.0,
        // which the build rejects.
        publish("$NAV2_SIDECAR:1.1", dependencies = listOf("$ANCHOR:2.0"))
        val declared = app("'$ANCHOR:1.0'", "'androidx.navigation:navigation-compose:2.8.0'",
            bottom = "afterEvaluate { dependencies { csqDebugNavigationCompatibility '$NAV2_SIDECAR:1.1' } }").java(MAIN).buildFails()
        assertTrue("was planned with AutoCapture version 1.0, but the final runtime graph resolved AutoCapture to 2.0." in declared, declared)
    }

    @Test
    fun `the navigation compatibility mode accepts auto and off spellings and rejects others`() {
        // Input is trimmed and compared ignoring case, and a blank value means AUTO.
        listOf("", " auto ", "AUTO").forEach { assertEquals(NavigationCompatibilityMode.AUTO, NavigationCompatibilityMode.from(it)) }
        listOf("off", " Off ", "false", "disabled", "disable").forEach { assertEquals(NavigationCompatibilityMode.OFF, NavigationCompatibilityMode.from(it)) }
        assertThrows(Exception::class.java) { NavigationCompatibilityMode.from("sometimes") }
    }

    private companion object {
        const val PREFIX = AarPbtxtFileProvider.ENTRY_PREFIX
        // Groups that start with the two prefixes that CSQPlugin.getPbtxtProviders accepts.
        val GROUP = PREFIX.replace('/', '.')
        const val LEGACY_GROUP = CSQPlugin.LEGACY_HEAP_PLUGIN_ID
        /**
         * single() throws unless exactly one anchor coordinate is defined, which would break every
         * use of ANCHOR.
         */
        val ANCHOR = CSQ_AUTOCAPTURE_MODULE_COORDINATES.single()
        const val NAV2_SIDECAR = CSQ_NAV2_COMPOSE_COMPATIBILITY_MODULE
        const val NAV3_SIDECAR = CSQ_NAV3_COMPATIBILITY_MODULE
    }
}
