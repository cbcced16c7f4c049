/* Stand-in for Create (a mod): its client side, only the railway manager HowToGo reads. */
package com.simibubi.create;

import com.simibubi.create.content.trains.GlobalRailwayManager;

public final class CreateClient {

    /** The client's copy of the train-track graphs. */
    public static final GlobalRailwayManager RAILWAYS = new GlobalRailwayManager();

    private CreateClient() {
    }
}
