package uk.co.quaronix.aerowarptics.compat.display;

import com.simibubi.create.api.behaviour.display.DisplaySource;

import java.util.List;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

/**
 * Attaches the mod's Display Link sources to their blocks once the block
 * entity types exist.
 */
@EventBusSubscriber(modid = "aerowarptics", bus = EventBusSubscriber.Bus.MOD)
public final class AWDisplaySources {

    private AWDisplaySources() {
    }

    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        event.enqueueWork(AWDisplaySources::register);
    }

    static void register() {
        for (AWDisplaySource<?> source : List.of(new RiftDriveDisplaySource(), new RiftBrazierDisplaySource(),
                new CollapseCradleDisplaySource(), new RiftCouplerDisplaySource(), new RiftWardDisplaySource(),
                new RiftWellheadDisplaySource())) {
            DisplaySource.BY_BLOCK_ENTITY.add(source.blockEntityType(), source);
            source.registerExtras();
        }
        RiftCouplerRosterDisplaySource roster = new RiftCouplerRosterDisplaySource();
        DisplaySource.BY_BLOCK_ENTITY.add(roster.blockEntityType(), roster);
    }
}
