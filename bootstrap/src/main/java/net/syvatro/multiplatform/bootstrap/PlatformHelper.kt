/*
 * Lists the compiler-specific operations the processor needs: spotting compiler-generated
 * elements, adding exports for the processor class, and removing a type element.
 */
package net.syvatro.multiplatform.bootstrap

import javax.annotation.processing.ProcessingEnvironment
import javax.lang.model.element.Element
import javax.lang.model.element.TypeElement

interface PlatformHelper {
    fun isGenerated(
        processingEnvironment: ProcessingEnvironment,
        element: Element,
    ): Boolean

    fun addExports(processorClass: Class<*>)

    val elementRemover: (ProcessingEnvironment, TypeElement) -> Unit
}
