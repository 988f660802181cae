// Stand-in for Create: the mod's entry point, holding the one railway manager of the server.
package com.simibubi.create;

import com.simibubi.create.content.trains.GlobalRailwayManager;

public final class Create {
    public static final GlobalRailwayManager RAILWAYS = new GlobalRailwayManager();

    private Create() {
    }
}
