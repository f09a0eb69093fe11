package net.syvatro.multiplatform.annotations

/**
 * Marks a declaration whose implementation comes from the matching [Actual] one at compile time.
 * Constructors are accepted here so that the processor, not javac, rejects them with its message.
 */
@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION, AnnotationTarget.FIELD, AnnotationTarget.CONSTRUCTOR)
annotation class Expect
