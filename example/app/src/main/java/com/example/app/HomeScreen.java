/*
 * A Screen titled Home whose onShow prints its title along with the reason it is given.
 */
package com.example.app;

public class HomeScreen extends Screen {
    public HomeScreen() {
        super("Home");
    }

    @Override
    public void onShow(String reason) {
        System.out.println("showing " + title + " because " + reason);
    }
}
