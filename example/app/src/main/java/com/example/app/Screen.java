package com.example.app;

/** A base class whose onShow overrides are instrumented (OVERRIDES target). */
public abstract class Screen {
    protected final String title;

    protected Screen(String title) {
        this.title = title;
    }

    public abstract void onShow(String reason);
}
