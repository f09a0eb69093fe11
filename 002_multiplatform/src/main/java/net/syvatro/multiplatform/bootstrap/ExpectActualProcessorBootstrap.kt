package net.syvatro.multiplatform.bootstrap

/**
 * The option key is this literal string, so renaming changes the expected key.
 */
const val GENERATE_EXPECT_STUBS_OPTION = "generateExpectStubs"
