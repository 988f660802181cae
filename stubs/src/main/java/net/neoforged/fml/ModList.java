// Stand-in for NeoForge: the loaded mods (this mod, and the stand-in hosts it names as present).
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private ModList() {
    }

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String modId) { return mods.containsKey(modId); }
    public Optional<? extends ModContainer> getModContainerById(String modId) { return Optional.ofNullable(mods.get(modId)); }
    /**
     * NeoForge's ModList has no add; here every entry comes from this call.
     */
    public void add(ModContainer container) { mods.put(container.getModId(), container); }
    public void remove(String modId) { mods.remove(modId); }
    public java.util.Collection<ModContainer> all() { return mods.values(); }
}
