/*
 * Serves as the default PlatformHelper when no service is registered. It detects generated
 * elements through javac symbol flags, adds no exports, and hands removal to Java8ElementRemover.
 */
package net.syvatro.multiplatform.java8

import com.sun.tools.javac.code.Flags
import com.sun.tools.javac.code.Symbol
import javax.annotation.processing.ProcessingEnvironment
import javax.lang.model.element.Element
import javax.lang.model.element.TypeElement
import net.syvatro.multiplatform.bootstrap.PlatformHelper

object Java8PlatformHelper : PlatformHelper {
    // Symbol flag bits that mark compiler-generated elements
    override fun isGenerated(
        processingEnvironment: ProcessingEnvironment,
        element: Element,
    ): Boolean = ((element as Symbol).flags() and (Flags.GENERATEDCONSTR or Flags.MANDATED.toLong())) > 0L

    /**
     * Left empty, so no exports are added on this platform.
     */
    override fun addExports(processorClass: Class<*>) {
    }

    override val elementRemover: (ProcessingEnvironment, TypeElement) -> Unit
        get() = Java8ElementRemover
}
