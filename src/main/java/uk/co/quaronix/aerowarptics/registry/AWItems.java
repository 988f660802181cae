/*
 * Registers the mod's items on one deferred item register: plain crafting materials, block items
 * that place the blocks in AWBlocks, and custom item classes for tools and bound items. Most block
 * items take the AWBlocks holder directly, so each one's id follows its block's name. Items that
 * need their block instance call get() inside their factory, which runs only while items are being
 * registered. The drive tiers are expanded into one block item each, in step with AWBlocks' map of
 * drive blocks. register attaches the register to the mod event bus.
 */
package uk.co.quaronix.aerowarptics.registry;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import uk.co.quaronix.aerowarptics.button.EmergencyButtonItem;
import uk.co.quaronix.aerowarptics.drive.RiftDriveTier;
import uk.co.quaronix.aerowarptics.pearl.RiftPearlItem;
import uk.co.quaronix.aerowarptics.weather.StormglassItem;
import uk.co.quaronix.aerowarptics.weather.UnsetStormglassItem;
import uk.co.quaronix.aerowarptics.fold.ShipCompassItem;
import uk.co.quaronix.aerowarptics.fissure.RiftGogglesItem;
import uk.co.quaronix.aerowarptics.fissure.ScarChartItem;

/**
 * The mod's items, grouped like {@link AWBlocks}: the crafting materials, then each part's
 * block items and tools. The essence bucket is in AWFluids, beside its fluid.
 */
public final class AWItems {
    /**
     * AWFluids also adds its bucket to this register when that class loads.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("aerowarptics");

    // == Materials ==
    public static final DeferredItem<Item> WARP_CRYSTAL = ITEMS.registerSimpleItem("warp_crystal");
    /**
     * Simple items with no behaviour of their own; they take their id from the given name and
     * default properties.
     */
    public static final DeferredItem<Item> FOLDED_WARP_CRYSTAL = ITEMS.registerSimpleItem("folded_warp_crystal");
    /**
     * Rarity only changes the colour of the item's name.
     */
    public static final DeferredItem<Item> PEARLESCENT_WARP_CRYSTAL = ITEMS.registerSimpleItem("pearlescent_warp_crystal",
            new Item.Properties().rarity(Rarity.UNCOMMON));
    public static final DeferredItem<Item> RIFT_LENS = ITEMS.registerSimpleItem("rift_lens");
    public static final DeferredItem<Item> OPENED_RIFT_LENS = ITEMS.registerSimpleItem("opened_rift_lens");
    public static final DeferredItem<Item> RIFT_CORE = ITEMS.registerSimpleItem("rift_core");
    public static final DeferredItem<Item> SCAR_HEART = ITEMS.registerSimpleItem("scar_heart",
            new Item.Properties().rarity(Rarity.RARE));
    /**
     * Each simple block item takes its id from the block holder, so it shares its block's name.
     */
    public static final DeferredItem<BlockItem> RIFT_CASING = ITEMS.registerSimpleBlockItem(AWBlocks.RIFT_CASING);
    public static final DeferredItem<BlockItem> WARP_GLASS = ITEMS.registerSimpleBlockItem(AWBlocks.WARP_GLASS);
    public static final DeferredItem<BlockItem> SCARRED_STONE = ITEMS.registerSimpleBlockItem(AWBlocks.SCARRED_STONE);

    // == Bond ==
    /** Carries the bond it was tuned to (AWDataComponents.BOND) to the block it places. */
    public static final DeferredItem<BlockItem> RIFT_BOND = ITEMS.registerSimpleBlockItem(AWBlocks.RIFT_BOND);

    // == Machines ==
    // Each machine's block items and tools come in here, grouped like AWBlocks.

    // == Drive ==
    /** The drive blocks' items, one per tier. */
    public static final Map<RiftDriveTier, DeferredItem<BlockItem>> RIFT_DRIVES = riftDrives();
    /**
     * Follows the drive map, so the extender's item is registered after every tier's item.
     */
    public static final DeferredItem<BlockItem> DRIVE_EXTENDER = ITEMS.registerSimpleBlockItem(AWBlocks.DRIVE_EXTENDER);

    // == Lever ==
    public static final DeferredItem<BlockItem> FLIGHT_LEVER = ITEMS.registerSimpleBlockItem(AWBlocks.FLIGHT_LEVER);

    // == Buttons ==
    /** Sneak-use on a drive binds it (AWDataComponents.EMERGENCY_BINDING); otherwise it places the button. */
    public static final DeferredItem<EmergencyButtonItem> EMERGENCY_BUTTON = ITEMS.registerItem("emergency_button",
            properties -> new EmergencyButtonItem(AWBlocks.EMERGENCY_BUTTON.get(), properties));
    /**
     * A plain block item; unlike the emergency button, it carries no binding.
     */
    public static final DeferredItem<BlockItem> PEDESTAL_BUTTON = ITEMS.registerSimpleBlockItem(AWBlocks.PEDESTAL_BUTTON);

    // == Fold ==
    public static final DeferredItem<ShipCompassItem> SHIP_COMPASS = ITEMS.registerItem("ship_compass",
            ShipCompassItem::new, new Item.Properties().stacksTo(1));
    /** Summons the ship it is bound to (AWDataComponents.RIFT_BEACON). */
    public static final DeferredItem<uk.co.quaronix.aerowarptics.beacon.RiftBeaconItem> RIFT_BEACON = ITEMS.registerItem("rift_beacon",
            uk.co.quaronix.aerowarptics.beacon.RiftBeaconItem::new, new Item.Properties().stacksTo(1));

    // == Cooling ==
    public static final DeferredItem<BlockItem> COOLING_VENT = ITEMS.registerSimpleBlockItem(AWBlocks.COOLING_VENT);

    // == Berth ==
    public static final DeferredItem<BlockItem> BERTH = ITEMS.registerSimpleBlockItem(AWBlocks.BERTH);
    /**
     * Places the rift coupler block from the flotilla group in AWBlocks.
     */
    public static final DeferredItem<BlockItem> RIFT_COUPLER = ITEMS.registerSimpleBlockItem(AWBlocks.RIFT_COUPLER);

    // == Detector ==
    public static final DeferredItem<BlockItem> SPATIAL_WAVE_DETECTOR = ITEMS.registerSimpleBlockItem(AWBlocks.SPATIAL_WAVE_DETECTOR);

    // == Anchor ==
    public static final DeferredItem<BlockItem> WARP_ANCHOR = ITEMS.registerSimpleBlockItem(AWBlocks.WARP_ANCHOR);

    // == Rifting ==
    public static final DeferredItem<BlockItem> RIFT_BRAZIER = ITEMS.registerSimpleBlockItem(AWBlocks.RIFT_BRAZIER);

    // == Fissure ==
    public static final DeferredItem<RiftGogglesItem> RIFT_GOGGLES = ITEMS.registerItem("rift_goggles",
            RiftGogglesItem::new, new Item.Properties().stacksTo(1));
    /** Opens into a filled map marking the nearest uncharted rift scar (structure tag on_scar_maps). */
    public static final DeferredItem<ScarChartItem> SCAR_CHART = ITEMS.registerItem("scar_chart", ScarChartItem::new);

    // == Modulator ==
    public static final DeferredItem<BlockItem> RIFT_CHUTE = ITEMS.registerSimpleBlockItem(AWBlocks.RIFT_CHUTE);
    /**
     * Both the chute and the modulator are plain block items with no binding data.
     */
    public static final DeferredItem<BlockItem> RIFT_MODULATOR = ITEMS.registerSimpleBlockItem(AWBlocks.RIFT_MODULATOR);

    // == Ward ==
    public static final DeferredItem<uk.co.quaronix.aerowarptics.collapse.CollapseCradleItem> COLLAPSE_CRADLE = ITEMS.registerItem("collapse_cradle",
            properties -> new uk.co.quaronix.aerowarptics.collapse.CollapseCradleItem(AWBlocks.COLLAPSE_CRADLE.get(), properties));
    /**
     * Like the collapse cradle above, it uses its own item class built around the master block,
     * which it reads when the item is constructed.
     */
    public static final DeferredItem<uk.co.quaronix.aerowarptics.ward.RiftWardItem> RIFT_WARD = ITEMS.registerItem("rift_ward",
            properties -> new uk.co.quaronix.aerowarptics.ward.RiftWardItem(AWBlocks.RIFT_WARD.get(), properties));

    // == Plotter ==
    public static final DeferredItem<BlockItem> RIFT_PLOTTER = ITEMS.registerSimpleBlockItem(AWBlocks.RIFT_PLOTTER);

    // == Pearl ==
    /** Thrown like an ender pearl; what it hits may be hopped through a rift. */
    public static final DeferredItem<RiftPearlItem> RIFT_PEARL = ITEMS.registerItem("rift_pearl",
            RiftPearlItem::new, new Item.Properties().stacksTo(16));

    // == Weather ==
    /** Calls a rift storm; its tooltip reads the forecast. */
    public static final DeferredItem<StormglassItem> STORMGLASS = ITEMS.registerItem("stormglass",
            StormglassItem::new, new Item.Properties().stacksTo(16));
    /** Sets into a Stormglass when held out in a raging storm (AWDataComponents.STORMGLASS_PROGRESS). */
    public static final DeferredItem<UnsetStormglassItem> UNSET_STORMGLASS = ITEMS.registerItem("unset_stormglass",
            UnsetStormglassItem::new, new Item.Properties().stacksTo(16));

    // == Gate ==
    public static final DeferredItem<BlockItem> RIFT_GATE = ITEMS.registerSimpleBlockItem(AWBlocks.RIFT_GATE);
    /**
     * Places the gate frame. The portal, socket and mouth blocks get no items here, since they
     * have no loot and only the gate places them.
     */
    public static final DeferredItem<BlockItem> RIFT_GATE_FRAME = ITEMS.registerSimpleBlockItem(AWBlocks.RIFT_GATE_FRAME);

    // == Probe ==
    public static final DeferredItem<BlockItem> RIFT_PROBE = ITEMS.registerSimpleBlockItem(AWBlocks.RIFT_PROBE);

    // == Astrolabe ==
    public static final DeferredItem<BlockItem> ASTROLABE = ITEMS.registerSimpleBlockItem(AWBlocks.ASTROLABE);

    // == Wellhead ==
    public static final DeferredItem<BlockItem> RIFT_COLLAR = ITEMS.registerSimpleBlockItem(AWBlocks.RIFT_COLLAR);

    // == Stabiliser ==
    public static final DeferredItem<BlockItem> SPATIAL_STABILISER = ITEMS.registerSimpleBlockItem(AWBlocks.SPATIAL_STABILISER);

    // == Siphon ==
    public static final DeferredItem<BlockItem> SPATIAL_SIPHON = ITEMS.registerSimpleBlockItem(AWBlocks.SPATIAL_SIPHON);

    // == Sunderer ==
    public static final DeferredItem<BlockItem> RIFT_SUNDERER = ITEMS.registerSimpleBlockItem(AWBlocks.RIFT_SUNDERER);

    /**
     * Only holds static registrations, so it is never instantiated.
     */
    private AWItems() {
    }

    /**
     * Both this and AWBlocks.riftDrives loop over the same RiftDriveTier.values(), so every tier's
     * get returns a drive block, never null. Reading AWBlocks.RIFT_DRIVES here loads AWBlocks
     * first if it has not loaded yet.
     */
    private static Map<RiftDriveTier, DeferredItem<BlockItem>> riftDrives() {
        Map<RiftDriveTier, DeferredItem<BlockItem>> items = new EnumMap<>(RiftDriveTier.class);
        // A tier named x gets an item with the same id as its block, rift_drive_x.
        for (RiftDriveTier tier : RiftDriveTier.values()) {
            items.put(tier, ITEMS.registerSimpleBlockItem(AWBlocks.RIFT_DRIVES.get(tier)));
        }
        // An EnumMap keeps the tiers in declaration order, so lookups by tier are direct.
        return items;
    }

    /**
     * Only makes the registrations happen when the item registry event fires; the items exist only
     * after that, and holders before then have nothing to return.
     */
    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
    }
}
