package com.example.hooks;

/** The calls that specs.pbtxt injects into the app, and the static method a call's result passes through. */
public final class Hooks {
    private Hooks() {}

    public static void entered(String className, String methodName) {
        System.out.println("[hook] entered " + className + "." + methodName);
    }

    public static void exited(String methodName) {
        System.out.println("[hook] exited " + methodName);
    }

    public static void argument(Object value) {
        System.out.println("[hook] argument " + value);
    }

    public static void field(Object value) {
        System.out.println("[hook] field " + value);
    }

    public static String upperCase(String value) {
        return value.toUpperCase();
    }
}
