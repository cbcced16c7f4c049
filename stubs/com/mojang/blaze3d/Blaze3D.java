/* Stand-in for the game's Blaze3D platform helper: only what HowToGo calls. It opens nothing. */
package com.mojang.blaze3d;

import java.net.URI;
import java.nio.file.Path;

import standin.Out;

public final class Blaze3D {

    private Blaze3D() {
    }

    /** Says what it would open in the system's file browser. */
    public static void openPath(Path path) {
        Out.line("[shell] open " + path);
    }

    /** Says what it would open in the system's browser. */
    public static void openUri(URI uri) {
        Out.line("[shell] open " + uri);
    }
}
