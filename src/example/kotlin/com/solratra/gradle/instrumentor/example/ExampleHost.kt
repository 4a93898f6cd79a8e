/*
 * Stand-in for the host's part, not part of the plugin: it does in one process what Gradle and the
 * Android Gradle Plugin do around this plugin in a real build. Gradle's ProjectBuilder runs the
 * app's build.gradle with the real AGP, the JDK's compiler stands in for AGP's compile task, AGP's
 * own AsmInstrumentationManager does the work of the transform<Variant>ClassesWithAsm task, and the
 * actions the plugin added to package<Variant> run on a resource jar the example supplies.
 *
 * Usage: java [-Dcsq.logging=debug] ... ExampleHostKt <app-dir> [variant]
 */
package com.solratra.gradle.instrumentor.example

import com.android.build.api.artifact.SingleArtifact
import com.android.build.api.variant.AndroidComponentsExtension
import com.android.build.api.variant.Variant
import com.android.build.gradle.internal.instrumentation.AsmInstrumentationManager
import com.android.build.gradle.internal.instrumentation.ClassesDataCache
import com.android.build.gradle.internal.instrumentation.ClassesHierarchyResolver
import com.android.build.gradle.internal.instrumentation.InstrumentationIssueHandler
import com.android.build.gradle.tasks.PackageAndroidArtifact
import com.android.build.gradle.tasks.TransformClassesWithAsmTask
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Locale
import java.util.jar.JarFile
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import javax.tools.ToolProvider
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder

/** What one run produced: the output folders and the classes whose bytes the transform changed. */
class ExampleResult(val project: Project, val classesDir: File, val jarsDir: File, val resourcesJar: File?, val changedClasses: List<String>)

object ExampleHost {
    private const val GRADLE_VERSION = "8.10"
    private var gradleRuntimePrepared = false

    /**
     * ProjectBuilder looks up Gradle's modules by jar name on java.class.path; the redistributed
     * gradle-api jar holds all their classes, so each module gets a jar holding only its
     * classpath entry, and each external jar that a module lists gets an empty one.
     */
    @Synchronized
    fun prepareGradleRuntime() {
        if (gradleRuntimePrepared) return
        val classPath = System.getProperty("java.class.path").split(File.pathSeparator)
        val gradleApiJar = classPath.map(::File).first { it.name == "gradle-api-$GRADLE_VERSION.jar" }
        val dir = File(System.getProperty("java.io.tmpdir"), "csq-example-gradle-runtime").apply { mkdirs() }
        val added = linkedSetOf<File>()
        ZipFile(gradleApiJar).use { apiJar ->
            apiJar.entries().asSequence().filter { !it.name.contains('/') && it.name.endsWith("-classpath.properties") }.forEach { entry ->
                val bytes = apiJar.getInputStream(entry).use { it.readBytes() }
                val moduleJar = File(dir, "${entry.name.removeSuffix("-classpath.properties")}-$GRADLE_VERSION.jar")
                moduleJar.writeBytes(zip(mapOf(entry.name to bytes)))
                added += moduleJar
                String(bytes).lines().filter { it.startsWith("runtime=") }
                    .flatMap { it.removePrefix("runtime=").split(',') }.filter { it.isNotBlank() }
                    .forEach { name -> added += File(dir, name.trim()).also { if (!it.exists()) it.writeBytes(zip(emptyMap())) } }
            }
        }
        System.setProperty("java.class.path", (classPath + added.map { it.absolutePath }).joinToString(File.pathSeparator))
        gradleRuntimePrepared = true
    }

    /** Builds and evaluates the app project; each subdirectory with a build.gradle is a subproject. */
    fun loadProject(appDir: File): Project {
        prepareGradleRuntime()
        val root = ProjectBuilder.builder().withProjectDir(appDir).withName(appDir.name)
            .withGradleUserHomeDir(File(appDir, "build/gradle-user-home")).build()
        appDir.listFiles().orEmpty().filter { File(it, "build.gradle").isFile }.sortedBy { it.name }.forEach { dir ->
            val sub = ProjectBuilder.builder().withParent(root).withProjectDir(dir).withName(dir.name).build()
            (sub as ProjectInternal).evaluate()
        }
        variants.clear()
        root.pluginManager.withPlugin("com.android.application") {
            root.extensions.getByType(AndroidComponentsExtension::class.java).onVariants { variants += it }
        }
        (root as ProjectInternal).evaluate()
        return root
    }

    fun run(appDir: File, variantName: String = "debug"): ExampleResult {
        val project = loadProject(appDir.absoluteFile)
        val capitalized = variantName.replaceFirstChar { it.titlecase(Locale.ROOT) }
        val out = File(project.projectDir, "build/csq/$variantName").apply { deleteRecursively() }

        // The build resolves the runtime classpath before its transform tasks run.
        val artifacts = project.configurations.getByName("${variantName}RuntimeClasspath").resolve().filter { it.isFile }
        val jars = artifacts.map { if (it.extension == "aar") extractClassesJar(it, File(out, "aars")) else it }

        val javac = File(out, "javac").apply { mkdirs() }
        val sources = File(project.projectDir, "src/main/java").walkTopDown().filter { it.extension == "java" }.map { it.path }.toList()
        if (sources.isNotEmpty()) {
            val args = listOf("-d", javac.path, "-classpath", jars.joinToString(File.pathSeparator)) + sources
            check(ToolProvider.getSystemJavaCompiler().run(null, null, null, *args.toTypedArray()) == 0) { "Compiling ${project.projectDir}/src/main/java failed." }
        }

        val task = project.tasks.getByName("transform${capitalized}ClassesWithAsm") as TransformClassesWithAsmTask
        val classesDir = File(out, "classes")
        val jarsDir = File(out, "jars").apply { mkdirs() }
        val instrumentedJars = jars.mapIndexed { i, jar -> File(jarsDir, "${i}_${jar.name}") }
        val resolver = ClassesHierarchyResolver.Builder(ClassesDataCache())
            .addProjectSources(javac)
            .addDependenciesSources(jars + File(System.getProperty("java.home"), "lib/jrt-fs.jar"))
            .build()
        AsmInstrumentationManager(
            task.visitorsList.get(), task.asmApiVersion.get(), resolver, InstrumentationIssueHandler(),
            task.framesComputationMode.get(), task.excludes.get(), emptyList(),
        ).use { manager ->
            manager.instrumentClassesFromDirectoryToDirectory(javac, classesDir)
            jars.zip(instrumentedJars).forEach { (jar, instrumented) -> manager.instrumentClassesFromJarToJar(jar, instrumented) }
        }

        val resourcesJar = runPackageActions(project, capitalized, File(out, "resources.jar"))
        val changed = changedClasses(javac, classesDir) +
            jars.zip(instrumentedJars).flatMap { (jar, instrumented) -> changedClasses(jar, instrumented) }
        return ExampleResult(project, classesDir, jarsDir, resourcesJar, changed)
    }

    /**
     * Runs the actions that were added to package<Variant> as Gradle would before the task, on
     * the app's resources.jar put where the task expects its jar input, and mapping.txt put where
     * the variant's obfuscation mapping artifact points.
     */
    private fun runPackageActions(project: Project, capitalized: String, copyTo: File): File? {
        val appJar = File(project.projectDir, "resources.jar")
        val task = project.tasks.findByName("package$capitalized") ?: return null
        if (!appJar.isFile) return null
        val variant = variants.first { it.name.equals(capitalized, ignoreCase = true) }
        File(project.projectDir, "mapping.txt").takeIf { it.isFile }?.let { mapping ->
            variant.artifacts.get(SingleArtifact.OBFUSCATION_MAPPING_FILE).orNull?.asFile?.let { mapping.copyTo(it, overwrite = true) }
        }
        val jarInput = (task as PackageAndroidArtifact).javaResourceFiles.files.first { it.extension == "jar" }
        appJar.copyTo(jarInput, overwrite = true)
        task.actions.filter { isPluginAction(it) }.forEach { it.execute(task) }
        return jarInput.copyTo(copyTo, overwrite = true)
    }

    /** Gradle wraps a doFirst action; the wrapped action's class tells whose it is. */
    private fun isPluginAction(action: Action<in Task>): Boolean {
        val field = action.javaClass.declaredFields.firstOrNull { it.name == "action" } ?: return false
        field.isAccessible = true
        return field.get(action).javaClass.name.startsWith("com.solratra.gradle.instrumentor.")
    }

    /** The variants of the app loaded last, as AGP hands them to onVariants. */
    private val variants = mutableListOf<Variant>()

    private fun extractClassesJar(aar: File, dir: File): File {
        val target = File(dir, "${aar.nameWithoutExtension}/classes.jar").apply { parentFile.mkdirs() }
        JarFile(aar).use { zip -> zip.getInputStream(zip.getEntry("classes.jar")).use { input -> target.outputStream().use { input.copyTo(it) } } }
        return target
    }

    private fun changedClasses(before: File, after: File): List<String> {
        val old = classBytes(before)
        return classBytes(after).filter { (name, bytes) -> old[name]?.contentEquals(bytes) != true }.keys.sorted()
    }

    private fun classBytes(file: File): Map<String, ByteArray> = when {
        file.isDirectory -> file.walkTopDown().filter { it.extension == "class" }
            .associate { it.relativeTo(file).invariantSeparatorsPath to it.readBytes() }
        file.isFile -> ZipFile(file).use { zip ->
            zip.entries().asSequence().filter { it.name.endsWith(".class") }
                .associate { it.name to zip.getInputStream(it).use { input -> input.readBytes() } }
        }
        else -> emptyMap()
    }

    /** A zip archive holding the given entries. */
    fun zip(entries: Map<String, ByteArray>): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip -> entries.forEach { (name, data) -> zip.putNextEntry(ZipEntry(name)); zip.write(data); zip.closeEntry() } }
    }.toByteArray()
}

fun main(args: Array<String>) {
    val code = try {
        require(args.isNotEmpty()) { "Usage: <app-dir> [variant]" }
        val result = ExampleHost.run(File(args[0]), args.getOrElse(1) { "debug" })
        result.changedClasses.forEach { println("instrumented: $it") }
        result.resourcesJar?.let { println("resources jar: $it") }
        0
    } catch (e: Throwable) {
        var cause: Throwable? = e
        while (cause != null) { System.err.println("BUILD FAILED: ${cause.message}"); cause = cause.cause?.takeIf { it !== cause } }
        1
    }
    // Gradle leaves non-daemon threads behind.
    System.out.flush()
    Runtime.getRuntime().halt(code)
}
