/*
 * Makes javac's Check forget a compiled class, so that a merged copy can be entered again without
 * a duplicate-class error. The suppression allows compiling against jdk.compiler packages that are
 * not exported.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package net.syvatro.multiplatform.java9

import com.sun.tools.javac.code.Symbol
import com.sun.tools.javac.comp.Check
import com.sun.tools.javac.processing.JavacProcessingEnvironment
import javax.annotation.processing.ProcessingEnvironment
import javax.lang.model.element.TypeElement

object Java9ElementRemover : (ProcessingEnvironment, TypeElement) -> Unit {
    override fun invoke(
        processingEnvironment: ProcessingEnvironment,
        element: TypeElement,
    ) {
        // Only javac's own environment passes this cast; any other throws ClassCastException.
        val javacEnvironment = processingEnvironment as JavacProcessingEnvironment

        // JDK 9+ keys Check's compiled records by module and flat name and keeps them private;
        // removeCompiled is the public way in.
        Check.instance(javacEnvironment.context).removeCompiled(element as Symbol.ClassSymbol)
    }
}
