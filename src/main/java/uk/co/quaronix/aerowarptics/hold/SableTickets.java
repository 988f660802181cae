package uk.co.quaronix.aerowarptics.hold;

import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicket;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.AeroWarptics;

/**
 * Reads the type and key of Sable's loading tickets through reflective accessors, trying each
 * accessor name in turn.
 */
final class SableTickets {
    /**
     * Resolved once, when the class loads. Either handle stays null if Sable has none of the
     * listed names, and every read through it then yields null.
     */
    private static final MethodHandle TYPE = accessor(SubLevelLoadingTicket.class, "type", "getType");
    private static final MethodHandle KEY = accessor(SubLevelLoadingTicket.class, "key", "getKey");

    private SableTickets() {
    }

    /**
     * True only when both accessors resolved; otherwise type and key always return null.
     */
    static boolean available() {
        return TYPE != null && KEY != null;
    }

    /** The ticket's type, or {@code null} if it cannot be read. */
    @Nullable
    static Object type(SubLevelLoadingTicket<?> ticket) {
        return read(TYPE, ticket);
    }

    /** The ticket's key, or {@code null} if it cannot be read. */
    @Nullable
    static Object key(SubLevelLoadingTicket<?> ticket) {
        return read(KEY, ticket);
    }

    @Nullable
    private static Object read(@Nullable MethodHandle accessor, Object ticket) {
        if (accessor == null) {
            return null;
        }
        // Any failure from the call, including an exception the accessor itself throws, becomes
        // null instead of propagating.
        try {
            return accessor.invoke(ticket);
        } catch (Throwable failure) {
            return null;
        }
    }

    /**
     * A handle to the first public, non-static, non-void no-argument method of {@code owner} among
     * {@code names}, adapted to take and return {@code Object}; {@code null} (with a warning) if none exists.
     */
    @Nullable
    static MethodHandle accessor(Class<?> owner, String... names) {
        for (String name : names) {
            try {
                Method method = owner.getMethod(name);
                // A static or void method of this name cannot be a per-ticket getter, so the next
                // name is tried.
                if (Modifier.isStatic(method.getModifiers()) || method.getReturnType() == void.class) {
                    continue;
                }
                // Adapted to (Object)Object so invoke accepts the ticket as a plain Object.
                return MethodHandles.publicLookup().unreflect(method)
                        .asType(MethodType.methodType(Object.class, Object.class));
            } catch (NoSuchMethodException | IllegalAccessException ignored) {
                // Not under this name - then maybe it is under the next one.
            }
        }
        // Reached only when no name fits, and logged once per accessor at class load.
        AeroWarptics.LOGGER.warn("Sable's {} has none of {} - this version of AeroWarptics cannot read its tickets",
                owner.getSimpleName(), String.join(", ", names));
        return null;
    }
}
