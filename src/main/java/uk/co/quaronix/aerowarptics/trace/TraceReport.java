package uk.co.quaronix.aerowarptics.trace;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.electronwill.nightconfig.core.UnmodifiableConfig;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.ModConfigSpec;

import uk.co.quaronix.aerowarptics.AWConfig;

/**
 * The header of a trace session: why it started, the versions of the mod and
 * the hosts it works with, and every config value, so a log read later says
 * what it was taken under. {@link #versions} and {@link #configLines} are safe
 * on either side.
 */
public final class TraceReport {

    /** The mods a report names, this one first; an absent one reads as "absent". */
    private static final List<String> MODS = List.of("aerowarptics", "minecraft", "neoforge", "create", "sable",
            "simulated", "geckolib", "curios", "dimensional_sable");

    private TraceReport() {
    }

    /** Writes the server's header, whatever the switch reads. */
    public static void write(MinecraftServer server, String why) {
        Trace.always(Trace.SESSION, "==== AeroWarptics trace started: {} ====", why);
        Trace.always(Trace.SESSION, "versions: {}", versions());
        List<String> levels = new ArrayList<>();
        for (ServerLevel level : server.getAllLevels()) levels.add(level.dimension().location().toString());
        Trace.always(Trace.SESSION, "server {}: {} player(s), levels {}", server.getServerVersion(),
                server.getPlayerList().getPlayers().size(), levels);
        for (String line : configLines(AWConfig.SERVER_SPEC)) {
            Trace.always(Trace.SESSION, "server {}", line);
        }
    }

    /** "id version" for each mod a report names, joined with commas. */
    public static String versions() {
        List<String> out = new ArrayList<>();
        for (String id : MODS) {
            out.add(id + " " + ModList.get().getModContainerById(id)
                    .map(mod -> mod.getModInfo().getVersion().toString()).orElse("absent"));
        }
        return String.join(", ", out);
    }

    /** One "section.name = value" line per value of the spec, in the spec's order. */
    public static Iterable<String> configLines(ModConfigSpec spec) {
        List<String> lines = new ArrayList<>();
        walk("", spec.getValues(), lines);
        return lines;
    }

    private static void walk(String prefix, UnmodifiableConfig config, List<String> lines) {
        for (Map.Entry<String, Object> entry : config.valueMap().entrySet()) {
            String path = prefix + entry.getKey();
            if (entry.getValue() instanceof UnmodifiableConfig section) {
                walk(path + ".", section, lines);
            } else if (entry.getValue() instanceof ModConfigSpec.ConfigValue<?> value) {
                lines.add(path + " = " + value.get());
            }
        }
    }
}
