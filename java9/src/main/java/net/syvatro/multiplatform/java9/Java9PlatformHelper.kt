/*
 * Adapts the merge to javac 9 and later. Detecting generated elements is left to the Java 8
 * helper, and element removal goes through Java9ElementRemover. addExports opens javac's internal
 * packages to the processor's module, so it has to run before the processor touches any
 * com.sun.tools.javac class, because the module system blocks that access until then.
 */
package net.syvatro.multiplatform.java9

import net.syvatro.multiplatform.bootstrap.PlatformHelper
import net.syvatro.multiplatform.java8.Java8PlatformHelper
import sun.misc.Unsafe
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import javax.annotation.processing.ProcessingEnvironment
import javax.lang.model.element.Element
import javax.lang.model.element.TypeElement

/**
 * The helper for javac 9 and later, registered as a service; JDK 8 users leave its jar out.
 */
class Java9PlatformHelper : PlatformHelper {
    /**
     * Gives the same answer as on Java 8; only export handling and removal differ.
     */
    override fun isGenerated(
        processingEnvironment: ProcessingEnvironment,
        element: Element,
    ): Boolean = Java8PlatformHelper.isGenerated(processingEnvironment, element)

    /**
     * Makes module jdk.compiler export all its packages to the processor's module, which the
     * module system would otherwise keep from javac's internals.
     */
    override fun addExports(processorClass: Class<*>) {
        // Module.implAddExports is reachable only through the JDK's own trusted lookup.
        val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe
        // IMPL_LOOKUP is private, so Unsafe reads it by static base and offset instead of going
        // through reflection's access checks.
        val lookupField = MethodHandles.Lookup::class.java.getDeclaredField("IMPL_LOOKUP")
        val lookup = unsafe.getObject(unsafe.staticFieldBase(lookupField), unsafe.staticFieldOffset(lookupField)) as MethodHandles.Lookup
        val addExports = lookup.findVirtual(Module::class.java, "implAddExports", MethodType.methodType(Void.TYPE, String::class.java, Module::class.java))

        val compiler = ModuleLayer.boot().findModule("jdk.compiler").get()
        // Every package of jdk.compiler is exported, not only the ones the processor uses.
        for (packageName in compiler.packages) {
            addExports.invokeWithArguments(compiler, packageName, processorClass.module)
        }
    }

    override val elementRemover: (ProcessingEnvironment, TypeElement) -> Unit
        get() = Java9ElementRemover
}
