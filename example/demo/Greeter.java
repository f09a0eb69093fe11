/*
 * Expect class used by Main; greet has no body until the merge supplies one.
 */
package demo;

import net.syvatro.multiplatform.annotations.Expect;

// The whole type comes from GreeterActual.
@Expect
public class Greeter {
    public String greet(String name);
}
