/*
 * Builds small apps whose specs.pbtxt rewrites or observes calls and constructors, runs them, and
 * compares either the printed lines or, for invalid specs, the build's error text. Every app is
 * assembled through TestApp from Java sources in package app, and spec references use ref with JVM
 * type descriptors. The last test instead checks what the package task's actions write into the
 * resource jar of a minified release build.
 */
package com.solratra.gradle.instrumentor

import com.solratra.gradle.instrumentor.TestApp.Companion.ref
import com.solratra.gradle.instrumentor.example.ExampleHost.zip
import java.io.File
import java.util.jar.JarFile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Invocation and constructor replacement, observation, their validation, and the class mappings entry. */
class ReplacementTest {
    /**
     * Greeter.greet(String) returning String, the target that several tests replace or reject.
     */
    private val greet = ref("Lapp/Greeter;", "greet", "Ljava/lang/String;", "Ljava/lang/String;")
    /**
     * Shared source: greet prefixes hi and shout uppercases, so output without those shapes shows
     * that a call was rewritten.
     */
    private val greeter = """
        package app;
        public class Greeter {
            public String greet(String name) { return "hi " + name; }
            public String shout(String name) { return name.toUpperCase(); }
        }
    """

    @Test
    fun `a call is replaced by a static call with receiver, arguments and captures, or its result is transformed`() {
        // greet's call becomes Spy.greet with the receiver first, then the argument, then the
        // captured caller name; shout still runs, and its result passes through exclaim.
        val app = TestApp(specs = """
            replacements { target { $greet } replacement { ${ref("Lapp/Spy;", "greet", "Ljava/lang/String;", "Lapp/Greeter;", "Ljava/lang/String;", "Ljava/lang/String;")} } extra_argument_captures { instrumented_method_name {} } }
            replacements { target { ${ref("Lapp/Greeter;", "shout", "Ljava/lang/String;", "Ljava/lang/String;")} } replacement { ${ref("Lapp/Spy;", "exclaim", "Ljava/lang/String;", "Ljava/lang/String;")} } transform_return_value: true }
        """).java(greeter).java("""
            package app;
            public class Spy {
                public static String greet(Greeter g, String name, String method) { return "replaced " + name + " in " + method; }
                public static String exclaim(String s) { return s + "!"; }
            }
        """).java("""
            package app;
            public class Main {
                public static void main(String[] args) { Greeter g = new Greeter(); System.out.println(g.greet("ann")); System.out.println(g.shout("bob")); }
            }
        """).build()
        // main is the method making the call, so ann is replaced in main; shout returns BOB, which
        // exclaim turns into BOB!.
        assertEquals("replaced ann in main\nBOB!", app.run())
    }

    @Test
    fun `observers see receiver, arguments, result and captures before and after a successful call`() {
        val counter = "Lapp/Counter;"
        // add is observed on both sides, total only after it returns, and reset only before;
        // observers take the receiver, then the arguments, then the result when called after.
        val app = TestApp(specs = """
            replacements { target { ${ref(counter, "add", "I", "I")} } emission_mode: OBSERVE_BEFORE_AND_AFTER_SUCCESS
              replacement { ${ref("Lapp/Spy;", "before", "V", counter, "I")} } after_success_observer { ${ref("Lapp/Spy;", "after", "V", counter, "I", "I")} } }
            replacements { target { ${ref(counter, "total", "I")} } emission_mode: OBSERVE_AFTER_SUCCESS
              replacement { ${ref("Lapp/Spy;", "total", "V", counter, "I", "Ljava/lang/String;")} } extra_argument_captures { instrumented_class_name {} } }
            replacements { target { ${ref(counter, "reset", "V")} } emission_mode: OBSERVE_BEFORE replacement { ${ref("Lapp/Spy;", "reset", "V", counter)} } }
        """).java("""
            package app;
            public class Counter {
                int sum;
                public int add(int n) { sum += n; return sum; }
                public int total() { return sum; }
                public void reset() { System.out.println("reset at " + sum); sum = 0; }
            }
        """).java("""
            package app;
            public class Spy {
                public static void before(Counter c, int n) { System.out.println("before " + n); }
                public static void after(Counter c, int n, int result) { System.out.println("after " + n + "=" + result); }
                public static void total(Counter c, int result, String caller) { System.out.println("total " + result + " in " + caller); }
                public static void reset(Counter c) { System.out.println("resetting " + c.sum); }
            }
        """).java("""
            package app;
            public class Main {
                public static void main(String[] args) { Counter c = new Counter(); c.add(2); System.out.println(c.add(3)); System.out.println(c.total()); c.reset(); }
            }
        """).build()
        // Traced: add(2) gives before 2 and after 2=2; add(3) gives before 3, after 3=5, and main
        // prints 5; total logs its result 5 with caller class app.Main before main prints 5;
        // reset's observer sees sum 5 before the method prints it and clears it.
        assertEquals("before 2\nafter 2=2\nbefore 3\nafter 3=5\n5\ntotal 5 in app.Main\n5\nresetting 5\nreset at 5", app.run())
    }

    @Test
    fun `a target on a superclass or interface matches calls on subtypes, and the higher precedence wins`() {
        // Replaces name() on the given owner with the Spy method of the given name, at the given
        // precedence number.
        val name = { owner: String, spy: String, precedence: Int ->
            "replacements { target { ${ref(owner, "name", "Ljava/lang/String;")} } replacement { ${ref("Lapp/Spy;", spy, "Ljava/lang/String;", owner)} } precedence_order: $precedence }"
        }
        val app = TestApp(specs = name("Lapp/Base;", "base", 2) + name("Lapp/Named;", "named", 1))
            .java("package app; public interface Named { String name(); }")
            .java("package app; public class Base implements Named { public String name() { return \"base\"; } }")
            .java("package app; public class Child extends Base {}")
            .java("""
                package app;
                public class Spy {
                    public static String base(Base b) { return "spy base"; }
                    public static String named(Named n) { return "spy named"; }
                }
            """).java("""
                package app;
                public class Main {
                    public static void main(String[] args) { Named n = new Child(); System.out.println(new Child().name()); System.out.println(n.name()); }
                }
            """)
        // new Child().name() matches both Base, its superclass, and Named, its interface, and
        // Base's precedence 2 beats 1; n.name() is called through Named, which is not a Base, so
        // only the Named spec applies.
        assertEquals("spy base\nspy named", app.build().run())
        // Rewriting specs.pbtxt with both at 1 leaves two matches tied, which fails the build.
        app.file("specs.pbtxt", name("Lapp/Base;", "base", 1) + name("Lapp/Named;", "named", 1))
        assertTrue("have matching precedence numbers" in app.buildFails())
    }

    @Test
    fun `caller filters select the calling class and method under ALL and ANY`() {
        // Replaces Log.<target>(String) with Spy.log only where the caller satisfies the rule.
        val rule = { target: String, rule: String ->
            "replacements { target { ${ref("Lapp/Log;", target, "V", "Ljava/lang/String;")} } replacement { ${ref("Lapp/Spy;", "log", "V", "Ljava/lang/String;")} } spec_application_rule { $rule } }"
        }
        // Rule a needs all three: the caller extends Base, implements Runnable, and runs in a
        // method named run; rule b needs either a class name matching Screen or a caller
        // descriptor of (I)V.
        val app = TestApp(specs = rule("a", "any_or_all: ALL filters { caller_class_superclass_name: \"Lapp/Base;\" } filters { caller_class_interface_name: \"Ljava/lang/Runnable;\" } filters { caller_method_regex: \"^run$\" }") +
            rule("b", "any_or_all: ANY filters { caller_class_regex: \"Screen\" } filters { caller_method_descriptor: \"(I)V\" }"))
            .java("""
                package app;
                public class Log {
                    public static void a(String s) { System.out.println("log " + s); }
                    public static void b(String s) { System.out.println("log " + s); }
                }
            """).java("package app; public class Spy { public static void log(String s) { System.out.println(\"spy \" + s); } }")
            .java("package app; public class Base {}")
            .java("package app; public class Screen extends Base implements Runnable { public void run() { Log.a(\"1\"); Log.b(\"2\"); } }")
            .java("""
                package app;
                public class Main implements Runnable {
                    public static void main(String[] args) { new Screen().run(); new Main().run(); helper(1); }
                    public void run() { Log.a("3"); Log.b("4"); }
                    static void helper(int i) { Log.b("5"); }
                }
            """).build()
        // Screen.run meets both rules, giving spy 1 and spy 2; Main does not extend Base, and
        // neither its name nor the ()V descriptor fits b, so log 3 and log 4 stay; helper(int) has
        // descriptor (I)V, so 5 goes to Spy.
        assertEquals("spy 1\nspy 2\nlog 3\nlog 4\nspy 5", app.run())
    }

    @Test
    fun `new objects are handed to a static method, except for super and this calls, lambdas and static methods with the captures the code names`() {
        // Box(String) and Tag() constructions are handed to static methods that return the object;
        // Tag's replacement also takes Main's id field, read from this.
        val app = TestApp(specs = """
            replacements { target { ${ref("Lapp/Box;", "<init>", "V", "Ljava/lang/String;")} } replacement { ${ref("Lapp/Spy;", "box", "Lapp/Box;", "Lapp/Box;")} } }
            replacements { target { ${ref("Lapp/Tag;", "<init>", "V")} } replacement { ${ref("Lapp/Spy;", "tag", "Lapp/Tag;", "Lapp/Tag;", "Ljava/lang/Object;")} }
              extra_argument_captures { field_info { getfield_loadthis {} owner: "Lapp/Main;" name: "id" field_descriptor: "Ljava/lang/Object;" } } }
        """).java("""
            package app;
            public class Box {
                final String label;
                public Box() { this("plain"); }
                public Box(String label) { this.label = label; }
                public String toString() { return "box " + label; }
            }
        """).java("package app; public class BigBox extends Box { public BigBox() { super(\"big\"); } }")
            .java("package app; public class Tag { public String toString() { return \"tag\"; } }")
            .java("""
                package app;
                public class Spy {
                    public static Box box(Box b) { System.out.println("made " + b); return b; }
                    public static Tag tag(Tag t, Object owner) { System.out.println("tagged by " + owner); return t; }
                }
            """).java("""
                package app;
                public class Main {
                    Object id = "main";
                    public static void main(String[] args) {
                        System.out.println(new Box("a"));
                        System.out.println(new Box());
                        System.out.println(new BigBox());
                        System.out.println(new Tag());
                        new Main().make();
                    }
                    void make() {
                        System.out.println(new Tag());
                        Runnable r = () -> System.out.println(new Tag() + " " + id);
                        r.run();
                    }
                }
            """).build()
        // Traced: new Box("a") prints made box a, then box a; Box() reaches Box(String) through
        // this(...) and BigBox through super(...), and neither is replaced; the Tag in static main
        // has no this for the field capture, so it prints plain tag; make() gives tagged by main;
        // the lambda's Tag stays unreplaced and prints tag main.
        assertEquals("made box a\nbox a\nbox plain\nbox big\ntag\ntagged by main\ntag\ntag main", app.run())
    }

    @Test
    fun `invalid specs fail the build with their message`() {
        // Starts with no specs; each case below writes its own specs.pbtxt into this same app.
        val app = TestApp().java(greeter)
        // Observers must take the receiver and then the target's arguments, and must return V; a
        // constructor replacement must return the constructed type, not a supertype.
        val cases = mapOf(
            "replacements { target { $greet } emission_mode: OBSERVE_BEFORE replacement { ${ref("Lapp/Spy;", "seen", "V", "Ljava/lang/String;")} } }"
                to "Expected observer parameters [Lapp/Greeter;, Ljava/lang/String;] but got [Ljava/lang/String;].",
            "replacements { target { $greet } emission_mode: OBSERVE_BEFORE replacement { ${ref("Lapp/Spy;", "seen", "I", "Lapp/Greeter;", "Ljava/lang/String;")} } }"
                to "Observer must return V. Got I.",
            "replacements { target { ${ref("Lapp/Greeter;", "<init>", "V")} } replacement { ${ref("Lapp/Spy;", "make", "Ljava/lang/Object;", "Lapp/Greeter;")} } }"
                to "Replacement method must return the constructed type. Expected Lapp/Greeter;, got Ljava/lang/Object;.",
        )
        app.java("package app; public class Main { public static void main(String[] a) { System.out.println(new Greeter().greet(\"x\")); } }")
        // Each case rewrites specs.pbtxt and rebuilds, so one case's spec never carries into the
        // next.
        cases.forEach { (spec, message) ->
            app.file("specs.pbtxt", spec)
            val failure = app.buildFails()
            assertTrue(message in failure, failure)
        }
    }

    @Test
    fun `the package task's resource jar gets the class lines of mapping txt, and none without a mapping artifact`() {
        // Release is minified and so has a mapping artifact, while extra.jar becomes one more file
        // input of packageRelease; in mapping.txt the class lines end in a colon at column zero,
        // and the indented line maps a member.
        val app = TestApp(android = "buildTypes { release { minifyEnabled true } }", bottom = "afterEvaluate { tasks.getByName('packageRelease').inputs.file(file('extra.jar')) }")
            .file("mapping.txt", "app.Main -> a:\n    void main(java.lang.String[]) -> b\napp.Greeter -> c:\n")
            .java(greeter)
        // resources.jar carries the marker entry alongside res.txt, whose content writeJar sets to
        // res.
        writeJar(File(app.dir, "resources.jar"), CSQPlugin.MAGIC_ENTRY_NAME, "res.txt")
        writeJar(File(app.dir, "extra.jar"), "other.txt")
        val release = app.build("release").result.resourcesJar!!
        // Only the two class lines survive, and the member line is dropped.
        assertEquals("app.Main -> a:\napp.Greeter -> c:\n", entry(release, CSQPlugin.HEAP_CLASS_MAPPINGS_JAR_ENTRY))
        assertEquals("res", entry(release, "res.txt"))
        // extra.jar is also a task input but gets no mapping entry.
        assertNull(entry(File(app.dir, "extra.jar"), CSQPlugin.HEAP_CLASS_MAPPINGS_JAR_ENTRY))
        // Debug is not minified, so with no mapping artifact nothing is added.
        assertNull(entry(app.build("debug").result.resourcesJar!!, CSQPlugin.HEAP_CLASS_MAPPINGS_JAR_ENTRY))
    }

    /**
     * Each entry's content is its file name without directories or extension, so res.txt holds
     * res; the manifest always comes first.
     */
    private fun writeJar(file: File, vararg names: String) =
        file.writeBytes(zip(mapOf(JarFile.MANIFEST_NAME to "Manifest-Version: 1.0\n".toByteArray()) + names.associateWith { it.substringAfterLast('/').substringBefore('.').toByteArray() }))

    /**
     * Returns the entry's text, or null when the jar has no entry of that name.
     */
    private fun entry(jar: File, name: String) = JarFile(jar).use { j -> j.getJarEntry(name)?.let { String(j.getInputStream(it).readBytes()) } }
}
