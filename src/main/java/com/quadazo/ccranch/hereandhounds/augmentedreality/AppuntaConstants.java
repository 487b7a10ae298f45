package com.quadazo.ccranch.hereandhounds.augmentedreality;

/**
 * Settings of the augmented-reality view.
 */
public class AppuntaConstants {

    /**
     * Search radius of the nearby places shown in AR (the "distance" of GET places); an AR smart
     * button replaces it with its own radius.
     */
    public static int MAX_DISTANCE = 1000;
}
