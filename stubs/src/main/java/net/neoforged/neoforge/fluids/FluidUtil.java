// Stand-in for NeoForge: moves fluid between a held bucket and a block's tank.
package net.neoforged.neoforge.fluids;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

public final class FluidUtil {
    private FluidUtil() {
    }

    /** A filled bucket empties into the tank, or an empty bucket fills from it; true if anything moved. */
    public static boolean interactWithFluidHandler(Player player, InteractionHand hand, Level level, BlockPos pos, Direction side) {
        IFluidHandler tank = level.getCapability(Capabilities.FluidHandler.BLOCK, pos, side);
        return tank != null && interactWithFluidHandler(player, hand, tank);
    }

    /**
     * Only bucket items of exactly 1000 mB work here, with no sound; NeoForge uses the held item's
     * fluid handler capability, so any fluid container item works, and it plays the fill or empty
     * sound.
     */
    public static boolean interactWithFluidHandler(Player player, InteractionHand hand, IFluidHandler tank) {
        ItemStack held = player.getItemInHand(hand);
        Fluid inBucket = BucketFluids.fluidOf(held.getItem());
        if (inBucket != null) {
            FluidStack pour = new FluidStack(inBucket, 1000);
            if (tank.fill(pour, IFluidHandler.FluidAction.SIMULATE) != 1000) return false;
            tank.fill(pour, IFluidHandler.FluidAction.EXECUTE);
            if (!player.isCreative()) player.setItemInHand(hand, new ItemStack(Items.BUCKET));
            return true;
        }
        if (held.is(Items.BUCKET)) {
            FluidStack take = tank.drain(1000, IFluidHandler.FluidAction.SIMULATE);
            if (take.getAmount() != 1000) return false;
            Item bucket = take.getFluid().getBucket();
            if (bucket == Items.AIR) return false;
            tank.drain(1000, IFluidHandler.FluidAction.EXECUTE);
            if (!player.isCreative()) {
                held.shrink(1);
                ItemStack filled = new ItemStack(bucket);
                if (held.isEmpty()) player.setItemInHand(hand, filled);
                else player.getInventory().placeItemBackInInventory(filled);
            }
            return true;
        }
        return false;
    }

    /** Which fluid a bucket item holds, from the fluids' own buckets. */
    static final class BucketFluids {
        static Fluid fluidOf(Item item) {
            for (Fluid f : net.minecraft.core.registries.BuiltInRegistries.FLUID)
                if (f.getBucket() == item && item != Items.AIR) return f;
            return null;
        }
    }
}
