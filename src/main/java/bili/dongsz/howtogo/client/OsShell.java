/*
 * Hands a folder path or a URL string to Blaze3D to open through the operating system.
 */
package bili.dongsz.howtogo.client;

import com.mojang.blaze3d.Blaze3D;

import java.net.URI;
import java.nio.file.Path;

public final class OsShell {

    private OsShell() {}

    public static void openFolder(Path dir) {
        Blaze3D.openPath(dir);
    }

    public static void openUrl(String url) {
        Blaze3D.openUri(URI.create(url));
    }
}
