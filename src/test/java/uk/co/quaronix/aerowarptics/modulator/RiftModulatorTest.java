/*
 * Places a Rift Modulator and drives it the way a player would, then checks its theme, tank,
 * colour and accent on the server and on the client's copy of the block entity. use() sets the
 * player's main hand and clicks the top face of the block through Game.use. Console.drain() is
 * called just before the actions whose action-bar lines are checked, so only those lines are
 * compared.
 */
package uk.co.quaronix.aerowarptics.modulator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Console;
import host.Game;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import uk.co.quaronix.aerowarptics.registry.AWBlocks;
import uk.co.quaronix.aerowarptics.registry.AWFluids;
import uk.co.quaronix.aerowarptics.registry.AWItems;

/** The Rift Modulator: an empty hand turns its theme; a bucket of essence fills it; a dye colours it. */
class RiftModulatorTest {
    private final Game game = Game.start();
    private final ServerLevel level = game.server.overworld();

    /**
     * Aims at the middle of the block's top face: the centre raised half a block, facing up.
     */
    private static BlockHitResult on(BlockPos pos) {
        return new BlockHitResult(Vec3.atCenterOf(pos).relative(Direction.UP, 0.5), Direction.UP, pos, false);
    }

    private void use(BlockPos pos, ItemStack held) {
        game.player.setItemInHand(InteractionHand.MAIN_HAND, held);
        Game.use(game.player, level, on(pos));
    }

    @Test
    void anEmptyHandTurnsTheThemeAndABucketFillsIt() {
        BlockPos pos = new BlockPos(-6200, 64, 6200);
        level.setBlockAndUpdate(pos.below(), Blocks.STONE.defaultBlockState());
        ItemStack item = new ItemStack(AWItems.RIFT_MODULATOR.get());
        game.player.setItemInHand(InteractionHand.MAIN_HAND, item);
        // Using the item on the stone's top face places the modulator one block up, at pos, where
        // its block entity is read back.
        item.getItem().useOn(new UseOnContext(game.player, InteractionHand.MAIN_HAND, on(pos.below())));
        RiftModulatorBlockEntity modulator = (RiftModulatorBlockEntity) level.getBlockEntity(pos);
        assertEquals(RiftModulatorTheme.STANDARD, modulator.theme());

        // Clears older output so the next check sees exactly one action-bar line.
        Console.drain();
        use(pos, ItemStack.EMPTY);
        assertEquals(RiftModulatorTheme.INK, modulator.theme());
        assertEquals(List.of("[actionbar] Rift theme: Ink"), Console.drain());
        // Three empty-hand turns in all, from STANDARD through INK, bring the theme back to
        // STANDARD.
        use(pos, ItemStack.EMPTY);
        use(pos, ItemStack.EMPTY);
        assertEquals(RiftModulatorTheme.STANDARD, modulator.theme(), "the themes go round");
        use(pos, new ItemStack(Items.DIAMOND));
        assertEquals(RiftModulatorTheme.STANDARD, modulator.theme(), "only an empty hand turns it");

        // A full bucket puts 1000 mB of essence in the tank, and the theme is unchanged.
        use(pos, new ItemStack(AWFluids.RIFT_ESSENCE_BUCKET.get()));
        assertEquals(1000, modulator.tank().getFluidInTank(0).getAmount());
        // One tick carries the server's state to the client, whose block entity must then match
        // theme and colour.
        game.tick();
        RiftModulatorBlockEntity seen = (RiftModulatorBlockEntity) Minecraft.getInstance().level.getBlockEntity(pos);
        assertEquals(RiftModulatorTheme.STANDARD, seen.theme());
        assertEquals(modulator.colour(), seen.colour());
    }

    private static ItemStack dye(DyeColor colour) {
        // Builds a vanilla item id from the dye name, e.g. "blue" gives minecraft:blue_dye.
        return new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace(colour.getName() + "_dye")));
    }

    @Test
    void aDyeSetsTheColourAndADyeUsedSneakingTheAccent() {
        BlockPos pos = new BlockPos(-6210, 64, 6200);
        level.setBlockAndUpdate(pos, AWBlocks.RIFT_MODULATOR.get().defaultBlockState());
        RiftModulatorBlockEntity modulator = (RiftModulatorBlockEntity) level.getBlockEntity(pos);
        Console.drain();
        use(pos, dye(DyeColor.BLUE));
        // Sneaking is on only for the red dye and is switched off in finally, so a failure cannot
        // leave the player sneaking for later clicks.
        game.player.setShiftKeyDown(true);
        try {
            use(pos, dye(DyeColor.RED));
        } finally {
            game.player.setShiftKeyDown(false);
        }
        assertEquals(List.of("[actionbar] Rift colour: Blue", "[actionbar] Rift accent: Red"), Console.drain());
        // The mask keeps the low 24 RGB bits and drops the alpha byte from the dye's diffuse
        // colour.
        assertEquals(DyeColor.BLUE.getTextureDiffuseColor() & 0xFFFFFF, modulator.colour());
        assertEquals(DyeColor.RED.getTextureDiffuseColor() & 0xFFFFFF, modulator.accentColour());
        game.tick();
        RiftModulatorBlockEntity seen = (RiftModulatorBlockEntity) Minecraft.getInstance().level.getBlockEntity(pos);
        assertEquals(modulator.accentColour(), seen.accentColour());
    }
}
