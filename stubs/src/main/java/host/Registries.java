// Stand-in host: the game's registry access, made once per process.
package host;

import net.minecraft.core.RegistryAccess;

public final class Registries {
    private static RegistryAccess access = new RegistryAccess();

    private Registries() {
    }

    public static RegistryAccess access() { return access; }
}
