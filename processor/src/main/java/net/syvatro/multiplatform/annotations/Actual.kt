package net.syvatro.multiplatform.annotations

/**
 * Marks the implementation of an [Expect] declaration: a type named after it with the `Actual`
 * suffix, or a member of such a type.
 */
@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION, AnnotationTarget.FIELD, AnnotationTarget.CONSTRUCTOR)
annotation class Actual
