/*
 * Builds a greeting for the given name that embeds Main's version string.
 */
package com.example.app;

public class Greeter {
    public String greet(String name) {
        return "Hello, " + name + " (v" + Main.version + ")";
    }
}
