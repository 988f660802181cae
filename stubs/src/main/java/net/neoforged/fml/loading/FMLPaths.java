// Stand-in for NeoForge: the game's folders (under the working folder's run/).
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""), CONFIGDIR("config"), MODSDIR("mods");

    private final String sub;

    FMLPaths(String sub) { this.sub = sub; }

    public Path get() { return Path.of(System.getProperty("aerowarptics.gamedir", "run")).resolve(sub).toAbsolutePath(); }
}
