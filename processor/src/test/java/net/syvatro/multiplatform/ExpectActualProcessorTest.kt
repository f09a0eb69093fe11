/*
 * Compiles small demo sources with the system javac running in this JVM, using the processor found
 * on the test class path. It then loads the output through a fresh class loader and checks by
 * reflection that type, method and field merges, and stubs, behave like the actual or stub code.
 * Rejected inputs must make the processor throw, and each rejection case checks that the error
 * message names the problem.
 */
package net.syvatro.multiplatform

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.net.URLClassLoader
import java.util.function.Supplier
import javax.tools.ToolProvider
import kotlin.io.path.createTempDirectory

/**
 * Compiles [sources] (class name to body, in package demo) with the system javac in this JVM; it
 * finds the processor on the class path through its service file, as a user's javac does.
 */
internal fun compile(sources: Map<String, String>, vararg options: String): File {
    val dir = createTempDirectory("expect-actual").toFile()
    // Every source gets the package line and the annotation import prepended. Its file is named
    // after the map key, which must equal its public class name.
    val files = sources.map { (name, body) ->
        File(dir, "$name.java").apply { writeText("package demo; import net.syvatro.multiplatform.annotations.*;\n$body") }
    }
    val out = File(dir, "out").apply { mkdir() }
    val compiler = ToolProvider.getSystemJavaCompiler()
    val fileManager = compiler.getStandardFileManager(null, null, null)
    // The test's own class path carries both the annotations and the processor's service file;
    // extra options such as -AgenerateExpectStubs go last.
    val arguments = listOf("-classpath", System.getProperty("java.class.path"), "-d", out.path) + options
    // Errors reported as diagnostics make call() return false. A processor that throws makes
    // call() throw a RuntimeException wrapping that exception, which the rejection test unwraps.
    assertTrue(compiler.getTask(null, fileManager, null, arguments, null, fileManager.getJavaFileObjectsFromFiles(files)).call())
    return out
}

/**
 * A new loader is made on every call, with the output folder as its only URL, so each compile's
 * classes are loaded apart from the others.
 */
internal fun load(out: File, name: String): Class<*> = URLClassLoader(arrayOf(out.toURI().toURL())).loadClass("demo.$name")

class ExpectActualProcessorTest {
    // Parameter types are the arguments' runtime classes, so "x" finds name(String) and no
    // arguments find name(). The null receiver requires a static method.
    private fun call(type: Class<*>, method: String, vararg arguments: Any): Any? =
        type.getMethod(method, *arguments.map { it.javaClass }.toTypedArray()).invoke(null, *arguments)

    @Test
    fun `type merge gives the expect type the actual's members, supertypes and imports`() {
        val out = compile(
            mapOf(
                "Foo" to "@Expect public class Foo { public enum Mode { A } public String hello(Mode mode); }",
                "FooActual" to """
                    import java.util.function.Supplier;
                    @Actual public class FooActual<T> implements Supplier<String> {
                        public enum Mode { A }
                        @Actual public String hello(Mode mode) { return get() + mode; }
                        public String get() { return "actual"; }
                    }
                """,
            ),
        )

        val foo = load(out, "Foo")
        val instance = foo.getConstructor().newInstance()
        // single() asserts that the expect and actual Mode enums ended up as one nested class.
        val mode = foo.declaredClasses.single()
        // hello(A) returns get() + mode, that is "actual" + "A" = "actualA", so both the actual
        // body and its call to a method only the actual declared survive.
        assertEquals("actualA", foo.getMethod("hello", mode).invoke(instance, mode.enumConstants[0]))
        assertEquals("actual", (instance as Supplier<*>).get())
        // FooActual's type parameter T is carried over, although Foo declared none.
        assertEquals(1, foo.typeParameters.size)
        // The actual type produces no class file of its own.
        assertFalse(File(out, "demo/FooActual.class").exists())
    }

    @Test
    fun `method merge runs the actual body of the overload with the same parameters`() {
        val out = compile(
            mapOf(
                "Foo" to "public class Foo { @Expect public static String name(); @Expect public static String name(String suffix); }",
                "FooActual" to """
                    public class FooActual {
                        @Actual public static String name() { return "actual"; }
                        @Actual public static String name(String suffix) { return "actual-" + suffix; }
                    }
                """,
            ),
        )

        // Each overload runs the actual body with matching parameters: "actual", and "actual-" +
        // "x".
        assertEquals("actual", call(load(out, "Foo"), "name"))
        assertEquals("actual-x", call(load(out, "Foo"), "name", "x"))
    }

    @Test
    fun `field merge gives the expect field the actual initializer`() {
        val out = compile(
            mapOf(
                "Foo" to "public class Foo { @Expect public static final int X; }",
                "FooActual" to "public class FooActual { @Actual public static final int X = 42; }",
            ),
        )

        // The merged initializer 42 comes back boxed as an Integer.
        assertEquals(42, load(out, "Foo").getField("X").get(null))
    }

    @Test
    fun `stubs stand in for expect members and types with no actual`() {
        // Without -AgenerateExpectStubs these missing actuals are rejected, as the first rejection
        // case shows.
        val out = compile(
            mapOf(
                "Foo" to """
                    public class Foo {
                        @Expect public static String name();
                        @Expect public static final long COUNT;
                        @Expect public static final boolean FLAG;
                        @Expect public static final String TEXT;
                    }
                """,
                "Bar" to "@Expect public class Bar { public static String hello(); }",
            ),
            "-AgenerateExpectStubs",
        )

        val foo = load(out, "Foo")
        // Stub defaults follow the type: long COUNT gets (long) 0 = 0L, boolean FLAG gets false
        // and String TEXT gets null.
        assertEquals(listOf(0L, false, null), listOf("COUNT", "FLAG", "TEXT").map { foo.getField(it).get(null) })
        for (stubbed in listOf(foo.getMethod("name"), load(out, "Bar").getMethod("hello"))) {
            // Method.invoke wraps whatever the stub throws in InvocationTargetException, so the
            // check is made on the cause.
            assertTrue(assertThrows<InvocationTargetException> { stubbed.invoke(null) }.cause is UnsupportedOperationException)
        }
    }

    @Test
    fun `rejections name what is wrong`() {
        // Keys are substrings expected in the error message; values are the sources, compiled
        // without stubs.
        val cases = mapOf(
            "demo.Foo.X includes @Expect with no @Actual" to mapOf("Foo" to "public class Foo { @Expect static int X; }"),
            "includes @Expect has more than one @Actual" to mapOf(
                "Foo" to "public class Foo { @Expect static <T> String a(T t); }",
                "FooActual" to "public class FooActual { @Actual static <T> String a(T t) { return null; } @Actual static <T extends Number> String a(T t) { return null; } }",
            ),
            "different kind from its @Expect, expected CLASS but found INTERFACE" to mapOf(
                "Foo" to "@Expect public class Foo {}",
                "FooActual" to "@Actual public interface FooActual {}",
            ),
            "different modifiers from its @Expect, expected [public] but found [public, final]" to mapOf(
                "Foo" to "@Expect public class Foo {}",
                "FooActual" to "@Actual public final class FooActual {}",
            ),
            "differing type from @Actual, expected int but found long" to mapOf(
                "Foo" to "public class Foo { @Expect static int X; }",
                "FooActual" to "public class FooActual { @Actual static long X = 1; }",
            ),
            "@Expect method demo.Foo.a has body" to mapOf(
                "Foo" to "public class Foo { @Expect static String a() { return null; } }",
                "FooActual" to "public class FooActual { @Actual static String a() { return null; } }",
            ),
            "@Expect field demo.Foo.X has initializer" to mapOf(
                "Foo" to "public class Foo { @Expect static int X = 2; }",
                "FooActual" to "public class FooActual { @Actual static int X = 1; }",
            ),
            "demo.FooActual.X includes an @Actual without a corresponding @Expect" to mapOf(
                "FooActual" to "public class FooActual { @Actual static int X = 1; }",
            ),
            "demo.Other does not end with Actual" to mapOf(
                "Foo" to "public class Foo { @Expect static int X; }",
                "FooActual" to "public class FooActual { @Actual static int X = 1; }",
                "Other" to "public class Other { @Actual static int X = 1; }",
            ),
            "demo.Foo.a has @Expect while owned by @Expect type" to mapOf(
                "Foo" to "@Expect public class Foo { @Expect String a(); }",
                "FooActual" to "@Actual public class FooActual { @Actual String a() { return null; } }",
            ),
            "Found @Expect on element of unsupported kind CONSTRUCTOR" to mapOf("Foo" to "public class Foo { @Expect public Foo() {} }"),
        )

        for ((message, sources) in cases) {
            // compile must throw. A compile that merely fails trips assertTrue with an
            // AssertionFailedError, which is not a RuntimeException, so assertThrows fails as
            // well.
            val error = assertThrows<RuntimeException> { compile(sources) }.cause
            // The lazy message shows the real error when the substring is missing.
            assertTrue(error?.message.orEmpty().contains(message)) { "expected \"$message\" but got $error" }
        }
    }
}
