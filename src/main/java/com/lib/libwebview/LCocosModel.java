package com.lib.libwebview;

/**
 * A message for the game script, such as gameQuit, turned into JSON by Gson.
 */
public class LCocosModel {
    /**
     * Gson reads this field by reflection, so its name becomes the JSON key.
     */
    private final String name;

    public LCocosModel(String name) {
        this.name = name;
    }
}
