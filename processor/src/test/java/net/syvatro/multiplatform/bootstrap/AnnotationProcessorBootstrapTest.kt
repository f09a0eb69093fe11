/*
 * Runs the JDK's javac command as a child process with a chosen processor path, to check how the
 * bootstrap picks its PlatformHelper from registered service files. With none registered the Java
 * 8 helper still carries out the merge, and two registered helpers stop the run. Each run returns
 * both the output folder and the exit text, so a test can check the compile and its merged result.
 */
package net.syvatro.multiplatform.bootstrap

import net.syvatro.multiplatform.java9.Java9PlatformHelper
import net.syvatro.multiplatform.load
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import javax.lang.model.SourceVersion
import kotlin.io.path.createTempDirectory

/**
 * A second registered helper, which the bootstrap must refuse.
 */
class SecondPlatformHelper : PlatformHelper by Java9PlatformHelper()

class AnnotationProcessorBootstrapTest {
    /**
     * Split into entries so that single ones can be filtered out or added.
     */
    private val classPath = System.getProperty("java.class.path").split(File.pathSeparator)

    /**
     * Runs the javac command on a method merge with [processorPath], so that the bootstrap sees only
     * the helpers registered there; returns the output folder, or the output text with the exit code.
     */
    private fun javac(processorPath: List<String>, vararg options: String): Pair<File, String> {
        val dir = createTempDirectory("bootstrap").toFile()
        val header = "package demo; import net.syvatro.multiplatform.annotations.*;"
        File(dir, "Foo.java").writeText("$header public class Foo { @Expect public static String name(); }")
        File(dir, "FooActual.java").writeText("$header public class FooActual { @Actual public static String name() { return \"actual\"; } }")
        // The JDK running the tests supplies javac; processorPath decides which helper service
        // files it sees.
        val command = listOf(File(System.getProperty("java.home"), "bin/javac").path, *options) +
            listOf("-processorpath", processorPath.joinToString(File.pathSeparator), "-classpath", classPath.joinToString(File.pathSeparator)) +
            listOf("-d", File(dir, "out").path, File(dir, "Foo.java").path, File(dir, "FooActual.java").path)
        val process = ProcessBuilder(command).redirectErrorStream(true).start()
        // Reading to the end before waitFor drains the merged output, so the child process cannot
        // block on a full pipe.
        val output = process.inputStream.bufferedReader().readText()
        return File(dir, "out") to "exit ${process.waitFor()}: $output"
    }

    @Test
    fun `with no registered helper the Java 8 helper runs the merge`() {
        // The folder or jar holding Java9PlatformHelper, found through its class's code source.
        val java9 = File(Java9PlatformHelper::class.java.protectionDomain.codeSource.location.toURI())
        // JDK 8's helper opens nothing, so javac 17 is given the exports the merge needs.
        val exports = listOf("api", "processing", "tree", "util").map { "-J--add-exports=jdk.compiler/com.sun.tools.javac.$it=ALL-UNNAMED" }
        // Leaving that entry off the processor path hides its helper service file.
        val (out, output) = javac(classPath.filter { File(it) != java9 }, *exports.toTypedArray())

        // Expects exit code 0 and no output at all, not even a warning.
        assertEquals("exit 0: ", output)
        assertEquals("actual", load(out, "Foo").getMethod("name").invoke(null))
    }

    @Test
    fun `two registered helpers make init fail`() {
        val services = createTempDirectory("services").toFile()
        File(services, "META-INF/services").mkdirs()
        // Registers a helper in addition to the one already on the class path, so that two are
        // found.
        File(services, "META-INF/services/${PlatformHelper::class.java.name}").writeText(SecondPlatformHelper::class.java.name)

        val (_, output) = javac(classPath + services.path)

        // Kotlin's require throws IllegalArgumentException with this default message.
        assertTrue(output.contains("java.lang.IllegalArgumentException: Failed requirement.")) { output }
    }

    @Test
    fun `reports the newest source version javac knows`() {
        assertEquals(SourceVersion.latestSupported(), ExpectActualProcessorBootstrap().supportedSourceVersion)
    }
}
