/*
 * Lets a processor receive one call per processing round, with only that round's environment to
 * look up elements.
 */
package net.syvatro.multiplatform.bootstrap

import javax.annotation.processing.RoundEnvironment

/**
 * Gets each round's environment, but not the annotation set.
 */
interface BootstrappedProcessor {
    fun process(roundEnvironment: RoundEnvironment)
}
