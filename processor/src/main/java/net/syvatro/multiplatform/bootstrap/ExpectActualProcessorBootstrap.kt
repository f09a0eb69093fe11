/*
 * Sets up the javac processor for the Expect and Actual annotations by naming the class that does
 * the work and the annotation types and one option it accepts.
 */
package net.syvatro.multiplatform.bootstrap

import net.syvatro.multiplatform.ExpectActualProcessor
import net.syvatro.multiplatform.annotations.Actual
import net.syvatro.multiplatform.annotations.Expect
import javax.annotation.processing.Completion
import javax.lang.model.element.AnnotationMirror
import javax.lang.model.element.Element
import javax.lang.model.element.ExecutableElement

/**
 * Passed as -AgenerateExpectStubs; javac accepts this key without an unrecognized-option warning
 * only because getSupportedOptions lists it.
 */
const val GENERATE_EXPECT_STUBS_OPTION = "generateExpectStubs"

/**
 * The processor javac loads through META-INF/services; it hands each round to [ExpectActualProcessor].
 */
class ExpectActualProcessorBootstrap : AnnotationProcessorBootstrapBase() {
    override val processorClass: Class<*> = ExpectActualProcessor::class.java

    /**
     * Uses fully qualified names, so only elements annotated with these two types are offered to
     * the processor.
     */
    override fun getSupportedAnnotationTypes(): Set<String> = setOf(Expect::class.java.name, Actual::class.java.name)

    override fun getSupportedOptions(): Set<String> = setOf(GENERATE_EXPECT_STUBS_OPTION)

    /**
     * Gives IDEs no completion suggestions for annotation values.
     */
    override fun getCompletions(element: Element?, annotation: AnnotationMirror?, member: ExecutableElement?, userText: String?): Iterable<Completion> = emptyList()
}
