/* Stand-in for MTR's entry class: it holds the railway's Main, which HowToGo finds by its type. */
package org.mtr;

import org.mtr.core.Main;

public final class MTR {

    public static final Main main = new Main();

    private MTR() {
    }
}
