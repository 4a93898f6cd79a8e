/*
 * A test harness writes an Android app project into a temporary directory, builds one variant
 * through ExampleHost and runs the built main class in its own class loader. The constructor
 * writes build.gradle with the Android application plugin and this plugin applied, plus the hooks
 * source. Unless specs is null, it also writes a specs file that a buildConfigField points to.
 * file and java add sources and return the same instance for chaining. build stores result and
 * log, so run, assertInstrumented and reads of result or log need a successful build first.
 */
package com.solratra.gradle.instrumentor

import com.solratra.gradle.instrumentor.example.ExampleHost
import com.solratra.gradle.instrumentor.example.ExampleResult
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.URLClassLoader
import java.nio.file.Files
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.assertThrows

/** Stand in for the two legacy plugins that CSQPlugin rejects; a test registers each under its id. */
class LegacyPlugin : Plugin<Project> {
    override fun apply(project: Project) {}
}

class LegacyNetworkPlugin : Plugin<Project> {
    override fun apply(project: Project) {}
}

/** An app written into a temporary directory and built through the example host. */
class TestApp(
    android: String = "",
    specs: String? = HOOK_SPECS,
    top: String = "",
    bottom: String = "",
    val dir: File = Files.createTempDirectory("csq-app").toFile(),
) {
    init {
        // A null specs writes neither the file nor the field, so a test can declare its own field
        // through android.
        val specsField = if (specs == null) "" else {
            file("specs.pbtxt", specs)
            "defaultConfig { buildConfigField 'String', 'csq_custom_instrumentation_specs', \"\\\"\${projectDir}/specs.pbtxt\\\"\" }"
        }
        // top and bottom wrap the whole script: top runs before either plugin is applied, and
        // bottom runs after the android block.
        file("build.gradle", """
            $top
            apply plugin: 'com.android.application'
            apply plugin: 'com.solratra.gradle'
            android {
                namespace 'com.example.app'
                compileSdk 34
                buildFeatures { buildConfig true }
                $specsField
                $android
            }
            $bottom
        """.trimIndent())
        // Hooks is written into every app, so any spec can call hooks.Hooks.
        file("src/main/java/hooks/Hooks.java", HOOKS)
    }

    /**
     * Creates parent directories first and overwrites an existing file, so a later call with the
     * same path replaces its text.
     */
    fun file(path: String, text: String) = apply { File(dir, path).apply { parentFile.mkdirs() }.writeText(text) }

    /** A Java source under src/main/java, its path taken from its package and first type. */
    fun java(source: String) = apply {
        // A source without a package statement goes directly under src/main/java.
        val pkg = Regex("package ([\\w.]+);").find(source)?.groupValues?.get(1)
        // The first class or interface keyword names the file; a source with neither throws here.
        val type = Regex("(?:class|interface) (\\w+)").find(source)!!.groupValues[1]
        file("src/main/java/${pkg?.replace('.', '/')?.plus("/").orEmpty()}$type.java", source)
    }

    lateinit var result: ExampleResult
    lateinit var log: String

    fun build(variant: String = "debug") = apply {
        // If ExampleHost.run throws, neither result nor log is assigned, so both keep any earlier
        // values.
        val out = captureOut { result = ExampleHost.run(dir, variant) }
        log = out
    }

    fun buildFails(variant: String = "debug"): String {
        // Accepts any Throwable and joins the messages of its whole cause chain with " | ", so
        // assertions can match text from a nested cause.
        val e = assertThrows<Throwable> { captureOut { ExampleHost.run(dir, variant) } }
        return generateSequence(e) { it.cause }.joinToString(" | ") { it.message.orEmpty() }
    }

    /** Runs the instrumented app's main class and returns what it printed. */
    fun run(mainClass: String = "app.Main"): String {
        // The classes directory comes first, then every file in the jars directory. orEmpty covers
        // listFiles returning null when that directory is missing.
        val urls = listOf(result.classesDir.toURI().toURL()) + result.jarsDir.listFiles().orEmpty().map { it.toURI().toURL() }
        // The parent is the platform loader rather than the test's loader, so app and hook classes
        // load only from the build output. use closes the loader after main returns.
        return URLClassLoader(urls.toTypedArray(), ClassLoader.getPlatformClassLoader()).use { loader ->
            captureOut { loader.loadClass(mainClass).getMethod("main", Array<String>::class.java).invoke(null, arrayOf<String>()) }
        }.trim()
    }

    fun assertInstrumented(vararg classes: String) = classes.forEach {
        assertTrue("$it.class" in result.changedClasses, "$it not instrumented: ${result.changedClasses}")
    }

    companion object {
        fun captureOut(block: () -> Unit): String {
            val original = System.out
            val bytes = ByteArrayOutputStream()
            System.setOut(PrintStream(bytes, true))
            try {
                block()
            } finally {
                System.setOut(original)
            }
            // Captured text is echoed to the restored stream so it still shows in the test output.
            // If block throws, System.out is restored but nothing is echoed or returned.
            return bytes.toString().also { original.print(it) }
        }

        /** A method ref in text format: `ref("Lhooks/Hooks;", "call", "V", "Ljava/lang/String;")`. */
        fun ref(owner: String, name: String, returnType: String, vararg params: String) =
            "class_name: \"$owner\" name: \"$name\" return_type: \"$returnType\"" + params.joinToString("") { " parameter_types: \"$it\"" }

        const val HOOKS = """
            package hooks;
            public final class Hooks {
                public static void call(String label) { System.out.println("hook " + label); }
                public static void value(Object value) { System.out.println("value " + value); }
                public static void named(String owner, String method) { System.out.println("named " + owner + "." + method); }
            }
        """

        /** One ENTRY injection into `void app.Main.work()` that prints "named app.Main.work". */
        val HOOK_SPECS = """
            injections {
              name: "work"
              target { method { ${ref("Lapp/Main;", "work", "V")} } }
              call { ${ref("Lhooks/Hooks;", "named", "V", "Ljava/lang/String;", "Ljava/lang/String;")} }
              captures { instrumented_class_name {} }
              captures { instrumented_method_name {} }
            }
        """.trimIndent()

        const val MAIN = """
            package app;
            public class Main {
                public static void main(String[] args) { new Main().work(); }
                void work() { System.out.println("work"); }
            }
        """
    }
}
