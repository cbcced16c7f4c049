/* Stand-in for MTR's route: the platforms a line calls at, in order. */
package org.mtr.core.data;

import java.util.List;

public class Route extends NamedData {

    private final boolean hidden;
    private final List<RoutePlatformData> routePlatforms;

    public Route(long id, String name, int color, boolean hidden, List<RoutePlatformData> stops) {
        super(id, name, color);
        this.hidden = hidden;
        this.routePlatforms = List.copyOf(stops);
    }

    public boolean getHidden() {
        return hidden;
    }

    public List<RoutePlatformData> getRoutePlatforms() {
        return routePlatforms;
    }
}
