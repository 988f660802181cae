package uk.co.quaronix.aerowarptics.flotilla;

import java.util.Collection;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/** Ship names within a flotilla. */
public final class FleetNames {

    /** The rename box's length; longer names are cut. */
    public static final int MAX = 32;

    private FleetNames() {
    }

    /**
     * Trims, collapses each whitespace run to one space and drops control characters and '§'
     * (formatting codes); null becomes "".
     */
    public static String clean(@Nullable String raw) {
        if (raw == null) return "";
        StringBuilder out = new StringBuilder();
        for (char c : raw.toCharArray()) {
            if (c >= 0x20 && c != 0x7F && c != '\u00A7') out.append(c);
        }
        String cleaned = out.toString().trim().replaceAll("\\s+", " ");
        return cleaned.length() > MAX ? cleaned.substring(0, MAX).trim() : cleaned;
    }

    /** True if another ship already holds the name, ignoring case. An empty name is never taken. */
    public static boolean taken(String name, Collection<String> others) {
        String key = clean(name).toLowerCase(Locale.ROOT);
        if (key.isEmpty()) return false;
        for (String other : others) {
            if (clean(other).toLowerCase(Locale.ROOT).equals(key)) return true;
        }
        return false;
    }
}
