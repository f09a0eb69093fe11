/*
 * Greeter's implementation; Locale.ROOT makes upper-casing ignore the default locale.
 */
package demo;

import java.util.Locale;
import net.syvatro.multiplatform.annotations.Actual;

@Actual
public class GreeterActual {
    public String greet(String name) {
        return "Hello, " + name.toUpperCase(Locale.ROOT);
    }
}
