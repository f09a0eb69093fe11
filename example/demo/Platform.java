/*
 * Mixes merged and hand-written members: describe joins the merged name() and VERSION, giving "jvm
 * 8" with PlatformActual.
 */
package demo;

import net.syvatro.multiplatform.annotations.Expect;

// Only the marked members come from PlatformActual; the rest stays as written here.
public class Platform {
    @Expect
    public static String name();

    @Expect
    public static final int VERSION;

    public static String describe() {
        return name() + " " + VERSION;
    }
}
