package uk.co.quaronix.aerowarptics.compat.display;

import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.api.registry.CreateRegistries;

import java.util.List;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The mod's Display Link sources: entries of Create's display source registry under their source ids (a link names
 * and saves its source by that key), attached to their blocks once the block entity types exist.
 */
@EventBusSubscriber(modid = "aerowarptics", bus = EventBusSubscriber.Bus.MOD)
public final class AWDisplaySources {

    public static final DeferredRegister<DisplaySource> SOURCES =
            DeferredRegister.create(CreateRegistries.DISPLAY_SOURCE, "aerowarptics");

    private static final List<AWDisplaySource<?>> READERS = List.of(new RiftDriveDisplaySource(),
            new RiftBrazierDisplaySource(), new CollapseCradleDisplaySource(), new RiftCouplerDisplaySource(),
            new RiftWardDisplaySource(), new RiftWellheadDisplaySource());

    private static final RiftCouplerRosterDisplaySource ROSTER = new RiftCouplerRosterDisplaySource();

    static {
        for (AWDisplaySource<?> source : READERS) SOURCES.register(source.sourceId(), () -> source);
        SOURCES.register(ROSTER.sourceId(), () -> ROSTER);
    }

    private AWDisplaySources() {
    }

    /** Pass the mod event bus, so the sources are in the registry when it is filled. */
    public static void register(IEventBus modEventBus) {
        SOURCES.register(modEventBus);
    }

    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        event.enqueueWork(AWDisplaySources::register);
    }

    static void register() {
        for (AWDisplaySource<?> source : READERS) {
            DisplaySource.BY_BLOCK_ENTITY.add(source.blockEntityType(), source);
            source.registerExtras();
        }
        DisplaySource.BY_BLOCK_ENTITY.add(ROSTER.blockEntityType(), ROSTER);
    }
}
