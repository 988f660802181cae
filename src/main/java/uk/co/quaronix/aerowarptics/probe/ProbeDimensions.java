package uk.co.quaronix.aerowarptics.probe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.rail.RailCorridor;
import uk.co.quaronix.aerowarptics.warp.CrossDimensionWarp;

/**
 * Which dimensions a probe from a given world may target, and how their names
 * are shown.
 */
public final class ProbeDimensions {

    /** The wildcard entry, matching every dimension. */
    public static final String EVERY = "*";

    /** Most dimensions a list holds, the own one included. */
    public static final int MAX_LISTED = 32;

    private static final int LONGEST_NAME = 32;

    private ProbeDimensions() {
    }

    // Exact ids and the wildcard only; entries are trimmed before comparing.
    public static boolean listed(List<? extends String> configured, ResourceLocation dimension) {
        String id = dimension.toString();
        // Case-sensitive and exact, with no namespace or prefix matching; an empty list matches
        // nothing.
        return configured.stream().anyMatch(entry -> {
            String trimmed = entry.trim();
            return trimmed.equals(EVERY) || trimmed.equals(id);
        });
    }

    /**
     * The menu's page order: the own world first, then the rest
     * alphabetically by id, deterministic however the set is handed over.
     * Capped at {@link #MAX_LISTED}.
     */
    public static List<ResourceKey<Level>> ordered(ResourceKey<Level> own,
                                                   Collection<ResourceKey<Level>> others) {
        List<ResourceKey<Level>> sorted = new ArrayList<>(others);
        // Only one copy of the own key is removed here; the contains check below skips any further
        // copies and duplicate others.
        sorted.remove(own);
        sorted.sort(Comparator.comparing(key -> key.location().toString()));
        // The own world counts toward the cap, so at most 31 others are kept, the alphabetically
        // last ones dropped.
        List<ResourceKey<Level>> ordered = new ArrayList<>(Math.min(MAX_LISTED, sorted.size() + 1));
        ordered.add(own);
        for (ResourceKey<Level> other : sorted) {
            if (ordered.size() >= MAX_LISTED) {
                break;
            }
            if (!ordered.contains(other)) {
                ordered.add(other);
            }
        }
        return ordered;
    }

    /**
     * What a probe in {@code here} is offered: the server's other levels that
     * are not the rail corridor, are listed in {@link AWConfig#PROBE_DIMENSIONS}
     * and are joined to {@code here} for cross-dimension warps.
     */
    public static List<ResourceKey<Level>> offered(ServerLevel here) {
        List<ResourceKey<Level>> others = new ArrayList<>();
        // Without cross-dimension support nothing else is offered, and the list is just the own
        // world.
        if (CrossDimensionWarp.isSupported()) {
            List<? extends String> configured = AWConfig.PROBE_DIMENSIONS.get();
            for (ServerLevel level : here.getServer().getAllLevels()) {
                // The corridor is skipped before the config check, so even the wildcard never
                // offers it.
                if (level == here || RailCorridor.isCorridor(level)) {
                    continue;
                }
                if (listed(configured, level.dimension().location())
                        && CrossDimensionWarp.joined(here, level)) {
                    others.add(level.dimension());
                }
            }
        }
        // The own world is always first, even when no other dimension passes.
        return ordered(here.dimension(), others);
    }

    /**
     * Whether a probe in {@code here} may target {@code dimension}, derived
     * again on the server rather than taken from what the menu showed.
     */
    public static boolean offers(ServerLevel here, ResourceKey<Level> dimension) {
        // Rebuilt on every call. The own dimension is in the list, so a probe always offers its
        // own world.
        return offered(here).contains(dimension);
    }

    /**
     * A readable name made from the last path segment, used where the
     * translation is missing. "the_nether" is "The Nether"; hyphens and dots
     * split words as well.
     */
    public static String plainName(ResourceLocation dimension) {
        String path = dimension.getPath();
        // With no slash, lastIndexOf gives -1 and the whole path is used.
        String last = path.substring(path.lastIndexOf('/') + 1);
        StringBuilder name = new StringBuilder();
        // Runs of separators collapse; a leading one gives an empty first word, skipped below.
        for (String word : last.split("[_\\-.]+")) {
            if (!word.isEmpty()) {
                if (name.length() > 0) {
                    name.append(' ');
                }
                name.append(word.substring(0, 1).toUpperCase(Locale.ROOT))
                        .append(word.substring(1));
            }
        }
        // A segment made only of separators, such as "__", falls back to the full id.
        if (name.isEmpty()) {
            name.append(dimension);
        }
        // Trimmed after cutting, so a cut just after a space can leave fewer than 32 characters.
        return name.length() <= LONGEST_NAME ? name.toString() : name.substring(0, LONGEST_NAME).trim();
    }

    /** The lang key a dimension's name reads under. */
    public static String translationKey(ResourceLocation dimension) {
        // Slashes become dots: "ns:deep/caves" reads under "aerowarptics.dimension.ns.deep.caves".
        return "aerowarptics.dimension." + dimension.getNamespace() + "."
                + dimension.getPath().replace('/', '.');
    }

    /**
     * A dimension's name: the translation if present, otherwise
     * {@link #plainName}.
     */
    public static Component name(ResourceLocation dimension) {
        return Component.translatableWithFallback(translationKey(dimension), plainName(dimension));
    }
}
