// Stand-in for NeoForge: a loaded mod with its bus and configs.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;

public class ModContainer {
    private final String modId;
    private final IEventBus eventBus;
    private final List<ModConfig> configs = new ArrayList<>();

    public ModContainer(String modId, IEventBus eventBus) {
        this.modId = modId;
        this.eventBus = eventBus;
    }

    public String getModId() { return modId; }
    public IEventBus getEventBus() { return eventBus; }
    public List<ModConfig> getConfigs() { return configs; }
    public ModInfo getModInfo() { return new ModInfo(modId); }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec) { configs.add(new ModConfig(type, spec, modId)); }
    /**
     * Drops fileName, so getFileName keeps the default; NeoForge names the file with it.
     */
    public void registerConfig(ModConfig.Type type, IConfigSpec spec, String fileName) { registerConfig(type, spec); }
    /**
     * Stores nothing; NeoForge keeps the point for getCustomExtension.
     */
    public <T> void registerExtensionPoint(Class<T> type, T point) { }
    public <T> void registerExtensionPoint(Class<T> type, java.util.function.Supplier<T> point) { }

    public record ModInfo(String modId) {
        public String getModId() { return modId; }
        public String getDisplayName() { return modId; }
        public Version getVersion() { return new Version("0.1.0"); }
    }

    public record Version(String text) {
        @Override public String toString() { return text; }
    }
}
