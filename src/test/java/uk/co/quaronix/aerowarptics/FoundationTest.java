/*
 * Checks that, once the game has started, the mod's registries, config, root command, rifting
 * recipes, built-in pack, chute capabilities and a clientboundpayload codec all work. Every test
 * reads the running game through its server, overworld, player and console. The command test
 * drains the console first so that only the command's own replies are read. The packet test sends
 * a filled panel record to the player and reads back what the client stored for that position.
 */
package uk.co.quaronix.aerowarptics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Console;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import uk.co.quaronix.aerowarptics.client.CradlePanels;
import uk.co.quaronix.aerowarptics.collapse.CradlePanel;
import uk.co.quaronix.aerowarptics.network.AWNetwork;
import uk.co.quaronix.aerowarptics.network.ClientboundCradlePanelPacket;
import net.minecraft.server.packs.repository.Pack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import uk.co.quaronix.aerowarptics.pack.ClassicRecipes;
import uk.co.quaronix.aerowarptics.registry.AWBlocks;
import uk.co.quaronix.aerowarptics.registry.AWFluids;
import uk.co.quaronix.aerowarptics.registry.AWItems;
import uk.co.quaronix.aerowarptics.registry.AWRecipeTypes;
import uk.co.quaronix.aerowarptics.rifting.RiftingRecipe;
import host.Game;
import net.minecraft.core.registries.BuiltInRegistries;

/** The mod loads through the stand-in loader and joins its parts to the game. */
class FoundationTest {
    /**
     * Each test reads the game that Game.start() returns, through its server, overworld and
     * player.
     */
    private final Game game = Game.start();

    @Test
    void loadsRegistersAndAnswersItsRootCommand() {
        assertTrue(BuiltInRegistries.SOUND_EVENT.containsKey(AeroWarptics.id("rift_open")));
        assertTrue(BuiltInRegistries.PARTICLE_TYPE.containsKey(AeroWarptics.id("rift_spark")));
        assertTrue(AWConfig.SERVER_SPEC.isLoaded() && AWConfig.CLIENT_SPEC.isLoaded());
        assertNotNull(game.server.getCommands().getDispatcher().getRoot().getChild("aerowarptics"));
        // Clears earlier output, so that said.get(0) is the first line this command produced.
        Console.drain();
        game.command("/aerowarptics nonsense");
        List<String> said = Console.drain();
        // The root is registered but has no "nonsense" child, so the dispatcher refuses the
        // argument and its standard message comes first.
        assertEquals("[chat] Incorrect argument for command", said.get(0));
    }

    @Test
    void registersItsBlocksItemsFluidTriggersAndLoadsItsRecipesThroughTheirSerializers() {
        assertTrue(BuiltInRegistries.BLOCK.containsKey(AeroWarptics.id("warp_glass")));
        assertTrue(BuiltInRegistries.TRIGGER_TYPES.containsKey(AeroWarptics.id("collapse_finished")));
        // Bucket and fluid name each other both ways: the fluid's bucket is the registered bucket,
        // and the liquid block's fluid leads back to the registered source.
        assertEquals(AWFluids.RIFT_ESSENCE_BUCKET.get(), AWFluids.RIFT_ESSENCE.get().getBucket());
        assertEquals(AWFluids.RIFT_ESSENCE.get(), AWFluids.RIFT_ESSENCE_BLOCK.get().getFluid().getSource());
        ItemStack lens = new ItemStack(AWItems.RIFT_LENS.get());
        // A lone rift lens must match a rifting recipe loaded through its serializer. orElseThrow
        // fails the test if none matches.
        RiftingRecipe rifting = AWRecipeTypes.RIFTING.find(new SingleRecipeInput(lens), game.server.overworld()).orElseThrow().value();
        assertTrue(rifting.getResultItem(game.server.registryAccess()).is(AWItems.OPENED_RIFT_LENS.get()));
    }

    @Test
    void offersTheClassicRecipesPackAndHandsAChuteItsTankAndMouthThroughCapabilities() {
        // The list must hold exactly one pack, the classic recipes pack, so any extra pack fails
        // this equality.
        assertEquals(List.of(AeroWarptics.id(ClassicRecipes.PATH)), game.packs.stream().map(Pack::id).toList());
        BlockPos pos = new BlockPos(-40, 64, 31);
        game.server.overworld().setBlockAndUpdate(pos, AWBlocks.RIFT_CHUTE.get().defaultBlockState());
        IItemHandler mouth = game.server.overworld().getCapability(Capabilities.ItemHandler.BLOCK, pos, null);
        // With simulate false, insertItem returns what did not fit. An empty remainder means all
        // five diamonds went into slot 0, and the next line reads that back.
        assertTrue(mouth.insertItem(0, new ItemStack(Items.DIAMOND, 5), false).isEmpty());
        assertEquals(5, mouth.getStackInSlot(0).getCount());
        assertNotNull(game.server.overworld().getCapability(Capabilities.FluidHandler.BLOCK, pos, null));
    }

    @Test
    void aClientboundPayloadReachesItsClientClassThroughItsCodec() {
        BlockPos pos = new BlockPos(3, 64, -2);
        // Nearly every field gets a distinct value, with one nested offering at x -3 and an
        // obsidian result, so that the progress, outcome, offering and result read below each show
        // whether they survived the codec.
        CradlePanel sent = new CradlePanel(pos, CradlePanel.FOLD, 1, 0, 0.25F, 0.5F, 90F, true, 400, 8000, 250,
                64F, 32F, 128F, 3, 0.1F, -0.2F, 0.35F, 0.7F,
                List.of(new CradlePanel.Offering(new ItemStack(Items.DIAMOND, 2), -3, 4)), new ItemStack(Items.OBSIDIAN), 0, "settled");
        AWNetwork.sendTo(game.player, new ClientboundCradlePanelPacket(sent));
        // The lookup is by the same position the panel carried. assertNotNull fails if nothing
        // reached the client store there.
        CradlePanel got = CradlePanels.of(pos);
        assertNotNull(got);
        assertEquals(sent.progress(), got.progress());
        assertEquals("settled", got.lastOutcome());
        assertEquals(2, got.offerings().get(0).stack().getCount());
        assertEquals(-3, got.offerings().get(0).x());
        assertTrue(got.result().is(Items.OBSIDIAN));
    }
}
