/*
 * Starts an annotation processor through a bootstrap step. During init it picks a PlatformHelper
 * service, lets it add exports for processorClass, and then creates the real processor by
 * reflection. Each round is passed to that instance. init must run before process, because the
 * delegate is lateinit.
 */
package net.syvatro.multiplatform.bootstrap

import net.syvatro.multiplatform.java8.Java8PlatformHelper
import java.util.ServiceLoader
import javax.annotation.processing.ProcessingEnvironment
import javax.annotation.processing.Processor
import javax.annotation.processing.RoundEnvironment
import javax.lang.model.SourceVersion
import javax.lang.model.element.TypeElement

abstract class AnnotationProcessorBootstrapBase : Processor {
    abstract val processorClass: Class<*>

    private lateinit var processor: BootstrappedProcessor

    override fun getSupportedSourceVersion(): SourceVersion {
        // Reports the newest version the running compiler supports, and never anything below
        // RELEASE_8.
        return SourceVersion.latestSupported().coerceAtLeast(SourceVersion.RELEASE_8)
    }

    override fun init(processingEnv: ProcessingEnvironment) {
        // At most one PlatformHelper service may be registered; otherwise fall back to the Java 8 helper
        val exporterIterator = ServiceLoader.load(PlatformHelper::class.java, javaClass.classLoader).iterator()
        val helper = if (exporterIterator.hasNext()) {
            exporterIterator.next().also { require(!exporterIterator.hasNext()) }
        } else {
            Java8PlatformHelper
        }

        // This runs before the constructor lookup, so any exports the helper adds are already in
        // place when the processor class is loaded and created.
        helper.addExports(processorClass)

        // processorClass must declare a public constructor taking exactly (ProcessingEnvironment,
        // PlatformHelper, Map), or getConstructor throws NoSuchMethodException.
        val constructor = processorClass.getConstructor(ProcessingEnvironment::class.java, PlatformHelper::class.java, Map::class.java)

        // The new instance must implement BootstrappedProcessor, or the cast throws.
        processor = constructor.newInstance(processingEnv, helper, processingEnv.options) as BootstrappedProcessor
    }

    override fun process(annotations: Set<TypeElement>, roundEnvironment: RoundEnvironment): Boolean {
        processor.process(roundEnvironment)

        // Returning true claims the round's annotations, so later processors do not handle them.
        return true
    }
}
