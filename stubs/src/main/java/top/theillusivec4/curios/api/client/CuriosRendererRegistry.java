// Stand-in for Curios: the renderers of items worn in curio slots, by item.
package top.theillusivec4.curios.api.client;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.world.item.Item;

public final class CuriosRendererRegistry {
    private static final Map<Item, Supplier<ICurioRenderer>> RENDERERS = new HashMap<>();

    private CuriosRendererRegistry() {}

    public static void register(Item item, Supplier<ICurioRenderer> renderer) {
        RENDERERS.put(item, renderer);
    }

    public static Optional<ICurioRenderer> getRenderer(Item item) {
        // Calls the supplier on each lookup; Curios makes each renderer once, when loading.
        return Optional.ofNullable(RENDERERS.get(item)).map(Supplier::get);
    }
}
