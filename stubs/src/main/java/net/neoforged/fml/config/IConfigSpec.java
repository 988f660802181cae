// Stand-in for NeoForge: a config specification.
package net.neoforged.fml.config;

public interface IConfigSpec {
    boolean isLoaded();
}
