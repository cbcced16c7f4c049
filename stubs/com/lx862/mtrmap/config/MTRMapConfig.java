/* Stand-in for MTR Map Overlay: its config, read and set by HowToGo by reflection. Its toggles start
   each run from the overlay's defaults (its section of the data file may set "routeLinesEnabled" and
   "trackLinesEnabled", both true when absent) and are not saved by the overlay: a change lasts for
   the run only, unless someone else restores it. The overlay's key mappings flip them (MTRMapClient). */
package com.lx862.mtrmap.config;

import com.google.gson.JsonObject;

import standin.Mods;

public final class MTRMapConfig {

    public static final MTRMapConfig INSTANCE = new MTRMapConfig(Mods.data("mtrmap"));

    public final Value<Boolean> routeLinesEnabled;
    public final Value<Boolean> trackLinesEnabled;

    private MTRMapConfig(JsonObject data) {
        routeLinesEnabled = new Value<>(flag(data, "routeLinesEnabled"));
        trackLinesEnabled = new Value<>(flag(data, "trackLinesEnabled"));
    }

    private static boolean flag(JsonObject data, String name) {
        return data == null || !data.has(name) || data.get(name).getAsBoolean();
    }

    /** One config entry. */
    public static final class Value<T> {

        private volatile T value;

        Value(T value) {
            this.value = value;
        }

        public T get() {
            return value;
        }

        public void set(T value) {
            this.value = value;
        }
    }
}
