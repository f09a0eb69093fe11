/*
 * Its name, Platform plus Actual, pairs these members with Platform's.
 */
package demo;

import net.syvatro.multiplatform.annotations.Actual;

public class PlatformActual {
    @Actual
    public static String name() {
        return "jvm";
    }

    @Actual
    public static final int VERSION = 8;
}
