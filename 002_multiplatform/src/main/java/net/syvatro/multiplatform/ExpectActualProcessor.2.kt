package net.syvatro.multiplatform

import net.syvatro.multiplatform.annotations.Actual
import net.syvatro.multiplatform.annotations.Expect

internal val EXPECT_ANNOTATION_NAME = "@${Expect::class.simpleName}"
/**
 * simpleName is null only for anonymous or local classes; Actual is named.
 */
internal val ACTUAL_SUFFIX: String = Actual::class.simpleName!!
internal val ACTUAL_ANNOTATION_NAME = "@$ACTUAL_SUFFIX"
