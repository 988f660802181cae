package uk.co.quaronix.aerowarptics.compat.dimensionalsable;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

import uk.co.quaronix.aerowarptics.AeroWarptics;

/**
 * Optional bridge to Dimensional Sable's sub-level warp method.
 *
 * <p>Nothing compiles against the warper class: the method is looked up by reflection the first
 * time it is needed, trying each shape in {@link #KNOWN} in turn, and adapted to {@link #CALL}.
 * When Dimensional Sable is absent or offers none of the known shapes, {@link #available()} is
 * false. The result of the lookup is cached.
 */
public final class DimensionalSableBridge {

    public static final String MOD_ID = "dimensional_sable";

    /** One known shape of the warp method: where it lives and how it is declared. */
    record Api(String version, String className, String method, MethodType signature) {

        /** This shape on a different class. */
        Api on(String otherClassName) {
            // Only the class changes; version, method name and signature are kept.
            return new Api(version, otherClassName, method, signature);
        }

        String describe() {
            return className + "." + method + signature;
        }
    }

    /**
     * The shape every resolved handle is adapted to: {@code (ServerSubLevel, ServerLevel, Vector3d) -> int},
     * the result being the warper's own status.
     */
    static final MethodType CALL = MethodType.methodType(int.class, ServerSubLevel.class, ServerLevel.class,
            Vector3d.class);

    /**
     * Declared with CALL itself, so asType is a no-op here. LEGACY takes a Level, which a
     * ServerLevel argument widens to through asType.
     */
    static final Api CURRENT = new Api("1.1.0+", "dev.egg.dimensionalsable.SubLevelWarper",
            "warpConnectedSubLevels", CALL);

    /** The 1.0.x shape, which takes any {@link Level}. */
    static final Api LEGACY = new Api("1.0.x", "dev.egg.SubLevelWarper", "WarpSubLevel",
            MethodType.methodType(int.class, ServerSubLevel.class, Level.class, Vector3d.class));

    /** Newest first; tried in this order. */
    static final List<Api> KNOWN = List.of(CURRENT, LEGACY);

    /** The outcome of the lookup; {@code warp} is null when no known shape was found. */
    private record Resolved(@Nullable MethodHandle warp) {}

    /** A found shape and the handle to call it through. */
    record Found(Api api, MethodHandle warp) {}

    /** Null until the first {@link #available()}/{@link #warp}. */
    @Nullable
    private static Resolved resolved;

    private DimensionalSableBridge() {}

    /**
     * The first call does the lookup and logs its outcome; every later call reads the cached
     * result.
     */
    public static boolean available() {
        return handle() != null;
    }

    /**
     * Warps {@code subLevel} to {@code destination} at {@code desiredPos} through Dimensional Sable,
     * returning its status.
     *
     * @throws IllegalStateException if Dimensional Sable is not available
     */
    public static int warp(ServerSubLevel subLevel, ServerLevel destination, Vector3d desiredPos) throws Throwable {
        MethodHandle handle = handle();
        if (handle == null) {
            throw new IllegalStateException("Dimensional Sable is not available");
        }
        // invokeExact needs the call site to match CALL exactly: these parameter types and the
        // (int) cast. Changing either makes the call throw WrongMethodTypeException.
        return (int) handle.invokeExact(subLevel, destination, desiredPos);
    }

    @Nullable
    private static MethodHandle handle() {
        // The field is read once into a local. Null means no lookup has been done yet.
        Resolved resolved = DimensionalSableBridge.resolved;
        if (resolved == null) {
            MethodHandle handle = null;
            // A missing mod list counts as Dimensional Sable being absent, and that outcome is
            // cached like any other.
            if (ModList.get() != null && ModList.get().isLoaded(MOD_ID)) {
                Found found = find(KNOWN, DimensionalSableBridge.class.getClassLoader());
                if (found == null) {
                    AeroWarptics.LOGGER.warn("Dimensional Sable {} is installed but has none of {} - this version"
                            + " is not one AeroWarptics knows how to call, so warps will stay in their own dimension.",
                            installedVersion(), KNOWN.stream().map(Api::describe).toList());
                } else {
                    AeroWarptics.LOGGER.info(
                            "Dimensional Sable {} found: warps can cross dimensions, through {}",
                            installedVersion(), found.api().describe());
                    handle = found.warp();
                }
            }
            // A null handle is cached as well, so a failed lookup is not retried and its warning
            // is logged only once.
            resolved = new Resolved(handle);
            DimensionalSableBridge.resolved = resolved;
        }
        return resolved.warp();
    }

    private static String installedVersion() {
        // Only reached after isLoaded was true, so ModList.get() is not null here.
        return ModList.get().getModContainerById(MOD_ID)
                .map(container -> container.getModInfo().getVersion().toString())
                .orElse("(unknown version)");
    }

    /** The first shape in {@code apis} whose method can be found, with its handle, or null if none can. */
    @Nullable
    static Found find(List<Api> apis, ClassLoader loader) {
        // The first match wins, so list order decides which shape is used when more than one
        // resolves.
        for (Api api : apis) {
            @Nullable MethodHandle handle = resolve(api, loader);
            if (handle != null) {
                return new Found(api, handle);
            }
        }
        return null;
    }

    /** {@code api}'s method adapted to {@link #CALL}, or null if it cannot be found. */
    @Nullable
    static MethodHandle resolve(Api api, ClassLoader loader) {
        try {
            // With initialize false, the lookup does not run the warper's static initialisers.
            Class<?> warper = Class.forName(api.className(), false, loader);
            // publicLookup only reaches public members of public classes, so a non-public warp
            // method counts as not found.
            return MethodHandles.publicLookup().findStatic(warper, api.method(), api.signature()).asType(CALL);
        } catch (ReflectiveOperationException | LinkageError | IllegalArgumentException e) {
            // Absent, renamed or not callable: treated as an unknown version.
            return null;
        }
    }

}
