package uk.co.quaronix.aerowarptics.compat.curios;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.neoforged.fml.ModList;

/**
 * Optional bridge to Curios.
 *
 * <p>This class names no Curios API itself: the Curios work lives in {@link CuriosSlots}, which is
 * only reached from {@link #wears} after {@link #loaded()} has come back true, so without Curios
 * those classes are never loaded.
 */
public final class CuriosBridge {

    public static final String MOD_ID = "curios";

    /**
     * Boxed so that null means "not asked yet"; a false answer is cached just like a true one.
     */
    private static Boolean loaded;

    private CuriosBridge() {}

    /** Whether Curios is loaded. Cached once the mod list is available. */
    public static boolean loaded() {
        Boolean known = loaded;
        if (known == null) {
            ModList mods = ModList.get();
            // Before the mod list exists, this answers false without caching, so a later call asks
            // again.
            if (mods == null) {
                return false;
            }
            known = mods.isLoaded(MOD_ID);
            loaded = known;
        }
        return known;
    }

    /**
     * Whether {@code entity} has {@code goggles} equipped in any Curios slot.
     *
     * <p>False whenever Curios is not loaded, in which case {@link CuriosSlots} is never resolved.
     */
    public static boolean wears(LivingEntity entity, Item goggles) {
        // The entity check and loaded() run before CuriosSlots is touched, so without Curios its
        // class is never resolved.
        return entity != null && loaded() && CuriosSlots.wears(entity, goggles);
    }
}
