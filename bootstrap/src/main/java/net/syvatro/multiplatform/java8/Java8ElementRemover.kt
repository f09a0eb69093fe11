/*
 * Makes javac forget that a class was compiled by removing the class's flat name from the
 * Check.compiled map, which it gets through the javac context.
 */
package net.syvatro.multiplatform.java8

import com.sun.tools.javac.code.Symbol
import com.sun.tools.javac.comp.Check
import com.sun.tools.javac.processing.JavacProcessingEnvironment
import javax.annotation.processing.ProcessingEnvironment
import javax.lang.model.element.TypeElement

object Java8ElementRemover : (ProcessingEnvironment, TypeElement) -> Unit {
    override fun invoke(
        processingEnvironment: ProcessingEnvironment,
        element: TypeElement,
    ) {
        // Both casts need javac's own environment and ClassSymbol; any other implementation throws
        // ClassCastException.
        val javacEnvironment = processingEnvironment as JavacProcessingEnvironment
        val check = Check.instance(javacEnvironment.context)

        check.compiled.remove((element as Symbol.ClassSymbol).flatname)
    }
}
