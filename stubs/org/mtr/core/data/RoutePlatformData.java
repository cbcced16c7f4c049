/* Stand-in for one stop of an MTR route: the platform, and a destination shown there (null: none). */
package org.mtr.core.data;

public class RoutePlatformData {

    public final Platform platform;
    private final String destination;

    public RoutePlatformData(Platform platform, String destination) {
        this.platform = platform;
        this.destination = destination;
    }

    public String getDestination() {
        return destination;
    }
}
