/*
 * Shows the home screen, prints a greeting that embeds version, then passes one click event to a
 * lambda that prints it.
 */
package com.example.app;

import java.util.function.Consumer;

public class Main {
    static String version = "1.0";

    public static void main(String[] args) {
        new HomeScreen().onShow("start");
        Greeter greeter = new Greeter();
        System.out.println(greeter.greet("world"));
        Consumer<String> listener = event -> System.out.println("event " + event);
        listener.accept("click");
    }
}
