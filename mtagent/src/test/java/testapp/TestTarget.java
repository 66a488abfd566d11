/*
 * Returns a greeting, or throws for the name "fail".
 */
package testapp;

public class TestTarget {

    public String greet(String name) {
        if (name.equals("fail")) {
            throw new IllegalStateException("failed " + name);
        }
        return "hello " + name;
    }
}
