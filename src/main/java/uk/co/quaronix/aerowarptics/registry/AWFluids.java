/*
 * Registers rift essence as a fluid: a fluid type, a source fluid and a flowing fluid, plus a
 * liquid block and a bucket that go on the shared block and item registers of AWBlocks and
 * AWItems. The two fluids, the block and the bucket all refer to one another, so each link goes
 * through a deferred holder and is resolved only when the registries fill. register attaches just
 * this class's own two registers; the block and bucket are registered along with AWBlocks and
 * AWItems.
 */
package uk.co.quaronix.aerowarptics.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.fluids.BaseFlowingFluid;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Rift essence: the mod's one fluid, with its fluid type, its source and flowing forms, the
 * liquid block it is in the world and its bucket.
 */
public final class AWFluids {
    /**
     * Fluid types sit in a NeoForge registry of their own, apart from the vanilla fluid registry
     * below, so each needs its own register.
     */
    public static final DeferredRegister<FluidType> FLUID_TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.FLUID_TYPES, "aerowarptics");
    public static final DeferredRegister<Fluid> FLUIDS = DeferredRegister.create(Registries.FLUID, "aerowarptics");

    /**
     * Holds the fluid's shared traits, such as its light, density and viscosity and whether
     * entities can swim or drown in it; both fluid forms get this same type through properties().
     */
    public static final DeferredHolder<FluidType, FluidType> RIFT_ESSENCE_TYPE = FLUID_TYPES.register("rift_essence",
            () -> new FluidType(FluidType.Properties.create()
                    .descriptionId("fluid.aerowarptics.rift_essence")
                    .lightLevel(10)
                    .density(800)
                    .viscosity(1500)
                    .canDrown(true)
                    .canSwim(true)));

    /**
     * The source and flowing forms each get a fresh Properties from properties(), and that
     * Properties names both of them, so each form can reach the other.
     */
    public static final DeferredHolder<Fluid, BaseFlowingFluid.Source> RIFT_ESSENCE =
            FLUIDS.register("rift_essence", () -> new BaseFlowingFluid.Source(properties()));
    public static final DeferredHolder<Fluid, BaseFlowingFluid.Flowing> FLOWING_RIFT_ESSENCE =
            FLUIDS.register("flowing_rift_essence", () -> new BaseFlowingFluid.Flowing(properties()));

    /**
     * The block's factory reads RIFT_ESSENCE only when the block is built, not when this field is
     * set.
     */
    public static final DeferredBlock<LiquidBlock> RIFT_ESSENCE_BLOCK = AWBlocks.BLOCKS.registerBlock("rift_essence",
            p -> new LiquidBlock(RIFT_ESSENCE.get(), p),
            BlockBehaviour.Properties.of().noCollission().strength(100f).lightLevel(state -> 10).noLootTable().liquid()
                    .replaceable());
    /**
     * The craft remainder hands back an empty bucket when this bucket is used up in crafting.
     */
    public static final DeferredItem<BucketItem> RIFT_ESSENCE_BUCKET = AWItems.ITEMS.registerItem("rift_essence_bucket",
            p -> new BucketItem(RIFT_ESSENCE.get(), p), new Item.Properties().craftRemainder(Items.BUCKET).stacksTo(1));

    private AWFluids() {
    }

    /**
     * Takes holders rather than built objects, so it can be called before the bucket and block
     * fields below are set.
     */
    private static BaseFlowingFluid.Properties properties() {
        return new BaseFlowingFluid.Properties(RIFT_ESSENCE_TYPE, RIFT_ESSENCE, FLOWING_RIFT_ESSENCE)
                .bucket(RIFT_ESSENCE_BUCKET)
                .block(RIFT_ESSENCE_BLOCK);
    }

    /**
     * The liquid block and bucket are not registered here, since they belong to AWBlocks.BLOCKS
     * and AWItems.ITEMS.
     */
    public static void register(IEventBus modBus) {
        FLUID_TYPES.register(modBus);
        FLUIDS.register(modBus);
    }
}
