// Stand-in for NeoForge: a mod's config of one type.
package net.neoforged.fml.config;

public class ModConfig {
    public enum Type { COMMON, CLIENT, SERVER, STARTUP }

    private final Type type;
    private final IConfigSpec spec;
    private final String modId;

    public ModConfig(Type type, IConfigSpec spec, String modId) {
        this.type = type;
        this.spec = spec;
        this.modId = modId;
    }

    public Type getType() { return type; }
    public IConfigSpec getSpec() { return spec; }
    public String getModId() { return modId; }
    /**
     * Always modId-type.toml, e.g. x-common.toml; NeoForge allows a custom name.
     */
    public String getFileName() { return modId + "-" + type.name().toLowerCase(java.util.Locale.ROOT) + ".toml"; }
}
