// Stand-in for NeoForge: the side this process runs (one process plays both, as in single player).
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    public static Dist dist = Dist.CLIENT;
    public static boolean production = false;

    private FMLEnvironment() {
    }
}
