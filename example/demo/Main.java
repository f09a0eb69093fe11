/*
 * Runs both merges, printing "Hello, WORLD" and then "jvm 8".
 */
package demo;

public class Main {
    public static void main(String[] args) {
        System.out.println(new Greeter().greet("world"));
        System.out.println(Platform.describe());
    }
}
