/*
 * Reads every Display Link source the mod attaches to a block the way a link set to each mode
 * would, and compares the text. read() makes a fresh link context for each source and writes the
 * label into its config. It lets the source add its configuration widgets to learn its mode list,
 * then sets each mode index in turn and joins the lines it provides. put() places a block and
 * ticks once before it is read. The tests cover every machine's modes, how a label is applied, an
 * out-of-range mode, a drive extender with no drive, and the registry keys the sources are saved
 * under.
 */
package uk.co.quaronix.aerowarptics.compat.display;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.api.registry.CreateBuiltInRegistries;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;
import com.simibubi.create.foundation.gui.ModularGuiLineBuilder;

import host.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import uk.co.quaronix.aerowarptics.drive.RiftDriveTier;
import uk.co.quaronix.aerowarptics.registry.AWBlocks;

/** A Display Link on the mod's machines: each source offers its modes, and each mode reads a line. */
class DisplayLinkTest {
    private final Game game = Game.start();
    private final ServerLevel level = game.server.overworld();
    /**
     * One board size is shared by every read, so each source lays out its lines against the same
     * target.
     */
    private static final DisplayTargetStats BOARD = new DisplayTargetStats(4, 32);

    /** "mode: line" for every source on the block at {@code pos} and every mode it offers, as a link set to each reads. */
    private List<String> read(BlockPos pos, String label) {
        List<String> out = new ArrayList<>();
        // A block can carry several sources; the coupler has two, and each is read with all of its
        // modes.
        for (DisplaySource source : DisplaySource.getAll(level, pos)) {
            DisplayLinkContext context = new DisplayLinkContext(level, pos);
            // The label is written before the widgets are built and before any text is asked for.
            context.sourceConfig().putString(AWDisplaySource.LABEL, label);
            ModularGuiLineBuilder line = new ModularGuiLineBuilder();
            source.initConfigurationWidgets(context, line, true);
            // A source that offers no mode selection gets a single placeholder mode named "-", so
            // it is still read once; the coupler's roster shows as "-: ".
            List<Component> modes = line.selections().getOrDefault(AWDisplaySource.MODE, List.of(Component.literal("-")));
            for (int mode = 0; mode < modes.size(); mode++) {
                context.sourceConfig().putInt(AWDisplaySource.MODE, mode);
                // Multi-line output is joined with " | " into one string per mode.
                String text = String.join(" | ", source.provideText(context, BOARD).stream().map(MutableComponent::getString).toList());
                out.add(modes.get(mode).getString() + ": " + text);
            }
        }
        return out;
    }

    private BlockPos put(BlockPos pos, BlockState state) {
        level.setBlockAndUpdate(pos, state);
        game.tick();
        return pos;
    }

    @Test
    void aLinkOnEachMachineShowsEachOfItsSourcesModes() {
        BlockPos drive = put(new BlockPos(-9300, 64, 9300), AWBlocks.RIFT_DRIVES.get(RiftDriveTier.MK_I).get().defaultBlockState());
        assertEquals(List.of("State: Idle", "Charge: 0%", "Tier: Mk I", "Destination: No course set"), read(drive, ""));
        BlockPos brazier = put(new BlockPos(-9300, 64, 9310), AWBlocks.RIFT_BRAZIER.get().defaultBlockState());
        assertEquals(List.of("State: Unlit", "Essence: 0", "Fill: 0%"), read(brazier, ""));
        BlockPos coupler = put(new BlockPos(-9300, 64, 9320), AWBlocks.RIFT_COUPLER.get().defaultBlockState());
        List<String> couplerLines = read(coupler, "");
        // Six lines come from the coupler's two sources: five modes from the first and the
        // roster's single placeholder line.
        assertEquals(6, couplerLines.size(), couplerLines.toString());
        assertTrue(couplerLines.get(3).startsWith("Ready count: "), couplerLines.toString());
        assertTrue(couplerLines.get(5).startsWith("-: "), "the roster has no modes: " + couplerLines);
        BlockPos cradle = put(new BlockPos(-9300, 64, 9400), AWBlocks.COLLAPSE_CRADLE.get().defaultBlockState());
        // Progress and Instability read empty while the cradle is idle.
        assertEquals(List.of("State: Idle", "Progress: ", "Instability: ", "Essence: 0"), read(cradle, ""));
        BlockPos ward = put(new BlockPos(-9300, 64, 9420), AWBlocks.RIFT_WARD.get().defaultBlockState());
        assertEquals(List.of("State: Down", "Charge: 0", "Radius: 32", "Turned aside: 0"), read(ward, ""));
        BlockPos collar = put(new BlockPos(-9300, 64, 9440), AWBlocks.RIFT_COLLAR.get().defaultBlockState());
        assertEquals(List.of("State: No fissure behind the collar", "Strain: 0%", "Heading: 0%", "Essence: 0", "Gullet: 0"),
                read(collar, ""));
    }

    @Test
    void aLinksLabelGoesBeforeFiguresOnlyAndAStaleModeReadsAsTheFirst() {
        BlockPos drive = put(new BlockPos(-9300, 64, 9330), AWBlocks.RIFT_DRIVES.get(RiftDriveTier.MK_I).get().defaultBlockState());
        // The label "Core" appears only in front of the charge figure; the state, tier and
        // destination lines are unchanged.
        assertEquals(List.of("State: Idle", "Charge: Core 0%", "Tier: Mk I", "Destination: No course set"), read(drive, "Core"));
        DisplaySource source = DisplaySource.getAll(level, drive).get(0);
        DisplayLinkContext context = new DisplayLinkContext(level, drive);
        // Mode 9 lies past the four modes the drive offers, and the source answers with the first
        // mode's text.
        context.sourceConfig().putInt(AWDisplaySource.MODE, 9);
        assertEquals("Idle", source.provideText(context, BOARD).get(0).getString());
        // A link on a bare extender, with no drive behind it, reads nothing.
        BlockPos extender = put(new BlockPos(-9300, 64, 9340), AWBlocks.DRIVE_EXTENDER.get().defaultBlockState());
        assertEquals(List.of("State: ", "Charge: ", "Tier: ", "Destination: "), read(extender, ""));
    }

    @Test
    void aLinkSavesItsSourceByItsKeyInCreatesRegistryAndShowsItsName() {
        // Seven display sources are registered under the mod's namespace.
        assertEquals(7, CreateBuiltInRegistries.DISPLAY_SOURCE.keySet().stream().filter(id -> id.getNamespace().equals("aerowarptics")).count());
        BlockPos coupler = put(new BlockPos(-9300, 64, 9350), AWBlocks.RIFT_COUPLER.get().defaultBlockState());
        List<String> saved = new ArrayList<>();
        for (DisplaySource source : DisplaySource.getAll(level, coupler)) {
            ResourceLocation id = CreateBuiltInRegistries.DISPLAY_SOURCE.getKey(source);
            // Looking up the saved key gives back the very same source instance, so a link saved
            // by key loads the same source.
            assertSame(source, DisplaySource.get(id));
            saved.add(id + " " + source.getName().getString());
        }
        assertEquals(List.of("aerowarptics:rift_coupler Rift Coupler", "aerowarptics:rift_coupler_roster Flotilla Roster"), saved);
    }
}
