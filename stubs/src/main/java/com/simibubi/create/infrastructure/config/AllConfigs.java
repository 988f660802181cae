// Stand-in for Create: the server config values the mod reads, at Create's defaults.
package com.simibubi.create.infrastructure.config;

import java.util.function.Supplier;

public final class AllConfigs {
    private static final Server SERVER = new Server();

    private AllConfigs() {
    }

    public static Server server() { return SERVER; }

    public static final class Server {
        public final Trains trains = new Trains();
    }

    public static final class Trains {
        public final Supplier<Integer> maxAssemblyLength = () -> 128;
        public final Supplier<Float> poweredTrainTopSpeed = () -> 28f;
    }
}
