/* Stand-in for one stop of an MTR route: the platform. */
package org.mtr.core.data;

public class RoutePlatformData {

    public final Platform platform;

    public RoutePlatformData(Platform platform) {
        this.platform = platform;
    }
}
