/* Stand-in for the loader's side marker: only what HowToGo names. */
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
