/*
 * Tests the client effects as the server's packets and the game's frames reach them, counting
 * draws through host.Frames and title or action-bar lines through Console. It covers the
 * rift-storm sky and rain, flotilla cue titles and muster slot boxes, and supercruise streaks with
 * the HUD's corridor frame, with the warp corridor setting on and off. It also checks what a level
 * change clears, which renderers and models are registered, and how a held rift looks in each
 * modulator theme. engage() and leave() bracket supercruise, and corridorFrame() renders the HUD
 * into an offscreen GuiGraphics and counts the frame's fills.
 */
package uk.co.quaronix.aerowarptics.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import host.Console;
import host.Frames;
import host.Game;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.extensions.common.IClientBlockExtensions;
import software.bernie.geckolib.renderer.GeoBlockRenderer;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.client.fx.HyperspaceStreaks;
import uk.co.quaronix.aerowarptics.client.fx.RiftStormSky;
import uk.co.quaronix.aerowarptics.client.model.FlightLeverModel;
import uk.co.quaronix.aerowarptics.client.model.RiftCouplerModel;
import uk.co.quaronix.aerowarptics.client.render.EmergencyButtonRenderer;
import uk.co.quaronix.aerowarptics.modulator.RiftModulatorTheme;
import uk.co.quaronix.aerowarptics.network.AWNetwork;
import uk.co.quaronix.aerowarptics.network.ClientboundFlotillaCuePacket;
import uk.co.quaronix.aerowarptics.network.ClientboundFlotillaCuePacket.Cue;
import uk.co.quaronix.aerowarptics.network.ClientboundMusterPacket;
import uk.co.quaronix.aerowarptics.network.ClientboundSupercruisePacket;
import uk.co.quaronix.aerowarptics.network.ClientboundWarpEffectPacket;
import uk.co.quaronix.aerowarptics.network.ClientboundWarpEffectPacket.Stage;
import uk.co.quaronix.aerowarptics.registry.AWBlockEntities;
import uk.co.quaronix.aerowarptics.registry.AWBlocks;
import uk.co.quaronix.aerowarptics.weather.RiftStorm;
import uk.co.quaronix.aerowarptics.weather.StormForecast;

/** The client effects, as the server's payloads and the game's frames reach them. */
class ClientFxTest {
    private final Game game = Game.start();
    private final ServerLevel level = game.server.overworld();

    @Test
    void aRiftStormOverThePlayerDrawsTheStormSkyAndItsRain() {
        // Any storm already raging is waited out for up to 20,000 ticks, and then the game runs on
        // further, so the first draw check starts from a clear sky.
        for (int i = 0; i < 20_000 && RiftStorm.ragingOver(level); i++) game.tick();
        game.tick(6_000);
        game.tick();
        assertEquals(0, Frames.drawn("aerowarptics_rift_sky_shade"), "a clear sky is left alone");
        // Calling the storm on the player must succeed; the 40 ticks after it give the client time
        // to pick the storm up.
        assertEquals(StormForecast.Call.CALLED, RiftStorm.call(game.player));
        game.tick(40);
        // weather is read with a partial tick of 1.
        assertTrue(RiftStormSky.weather(1F) > 0F, "the storm gathers on the client");
        assertTrue(Frames.drawn("aerowarptics_rift_sky_shade") > 0, "the sky darkens");
        assertTrue(Frames.drawn("entity_translucent aerowarptics:dynamic/rift_rain") > 0, "violet rain falls");
    }

    @Test
    void aFlotillaCueTitlesTheScreenAndAMusterMarksItsSlots() {
        Console.drain();
        // A SOUND_STATIONS cue sent straight to the player must show as a title.
        AWNetwork.sendTo(game.player, new ClientboundFlotillaCuePacket(Cue.SOUND_STATIONS, 0, true));
        assertTrue(Console.drain().contains("[title] Sound stations!"));

        BlockPos at = new BlockPos(-5200, 90, 5200);
        level.setBlockAndUpdate(at, Blocks.STONE.defaultBlockState());
        // The ship is a single stone block; the coupler position used below is the minimum corner
        // of its plot.
        ServerSubLevel ship = SubLevelContainer.getContainer(level).assemble(at, at, "Muster");
        BoundingBox3ic plot = ship.getPlot().getBoundingBox();
        BlockPos coupler = new BlockPos(plot.minX(), plot.minY(), plot.minZ());
        game.tick();
        // Before any muster, no lines are drawn.
        assertEquals(0, Frames.drawn("lines"));
        // The muster carries one entry, so exactly one slot box is expected.
        ClientboundMusterPacket muster = new ClientboundMusterPacket(ship.getUniqueId(), coupler, Vec3.ZERO, 0, 1,
                0, 0F, 1F, 2, 0, List.of(new ClientboundMusterPacket.Entry(UUID.randomUUID(), BlockPos.ZERO, 1,
                        8, 0, 0, 3F, 2F, 0, 0.5F, 0, 1, false, 0F, 0F, 0F)));
        AWNetwork.sendTo(game.player, muster);
        game.tick();
        // 24 is two per edge for the twelve edges of the one slot's box.
        assertEquals(24, Frames.drawn("lines"), "one slot's box, twelve edges");
    }

    /** The fills of the violet frame the HUD draws round the screen in a warp corridor. */
    private static long corridorFrame() {
        GuiGraphics graphics = new GuiGraphics(427, 240);
        Minecraft.getInstance().gui.render(graphics, DeltaTracker.ZERO);
        // Masking with 0xFFFFFF drops the alpha byte, so a fill of the frame's colour counts at
        // any opacity.
        return graphics.drawn().stream().filter(d -> d.kind().equals("fill") && (d.colour() & 0xFFFFFF) == 0x2A0E48).count();
    }

    private void engage() {
        AWNetwork.sendTo(game.player, new ClientboundSupercruisePacket(ClientboundSupercruisePacket.Phase.ENGAGE,
                1F, 0F, 1F, 0xC86CFF, 1F));
        // Ten ticks pass after ENGAGE before callers check what is drawn.
        game.tick(10);
    }

    private void leave() {
        AWNetwork.sendTo(game.player, ClientboundSupercruisePacket.leave());
        // Forty ticks after the leave packet give the client time to drop the effect before the
        // checks that follow.
        game.tick(40);
    }

    @Test
    void supercruiseStretchesHyperspaceStreaksUntilTheShipLeavesIt() {
        engage();
        assertTrue(HyperspaceStreaks.visible());
        assertTrue(Frames.drawn("aerowarptics_rift_fire") > 0, "streaks are drawn");
        assertTrue(corridorFrame() > 0, "the screen's edge closes in");
        leave();
        assertFalse(HyperspaceStreaks.visible());
        assertEquals(0, corridorFrame());
    }

    @Test
    void withTheWarpCorridorTurnedOffNeitherStreaksNorTheFrameAreDrawn() {
        // The corridor setting is switched off only inside the try; the finally block turns it
        // back on and leaves supercruise even if an assertion fails.
        AWConfig.WARP_CORRIDOR.set(false);
        try {
            engage();
            assertEquals(0, Frames.drawn("aerowarptics_rift_fire"));
            assertEquals(0, corridorFrame());
        } finally {
            AWConfig.WARP_CORRIDOR.set(true);
            leave();
        }
    }

    @Test
    void aLevelChangeClearsTheLevelBoundStateButNotTheSession() {
        // A COUNTDOWN cue and supercruise are both active before the level change, and the fold
        // crossing is set.
        AWNetwork.sendTo(game.player, new ClientboundFlotillaCuePacket(Cue.COUNTDOWN, 0, true, 200));
        engage();
        assertTrue(FoldCrossings.crossing());
        ServerLevel nether = game.server.getLevel(Level.NETHER);
        // Moving to the Nether and ticking once must clear the fold crossing but keep the streaks
        // of the warp.
        game.player.teleportTo(nether, 0.5, 80, 0.5, java.util.Set.of(), 0F, 0F);
        game.tick();
        assertFalse(FoldCrossings.crossing(), "the fold belonged to the level left");
        assertTrue(HyperspaceStreaks.visible(), "the warp carries on into the new level");
        // The player is returned to the overworld and supercruise ended, so the test finishes
        // outside both.
        game.player.teleportTo(level, 0.5, 64, 0.5, java.util.Set.of(), 0F, 0F);
        leave();
    }

    @Test
    void theButtonLeverAndCouplerHaveRenderersTheLidItsModelAndThePedestalItsBreakParticles() {
        // The emergency button must have its own renderer, and the lever and coupler GeckoLib
        // renderers must use their own models.
        assertInstanceOf(EmergencyButtonRenderer.class, BlockEntityRenderers.RENDERERS.get(AWBlockEntities.EMERGENCY_BUTTON.get()));
        assertInstanceOf(FlightLeverModel.class,
                ((GeoBlockRenderer<?>) BlockEntityRenderers.RENDERERS.get(AWBlockEntities.FLIGHT_LEVER.get())).getGeoModel());
        assertInstanceOf(RiftCouplerModel.class,
                ((GeoBlockRenderer<?>) BlockEntityRenderers.RENDERERS.get(AWBlockEntities.RIFT_COUPLER.get())).getGeoModel());
        ModelManager models = Minecraft.getInstance().getModelManager();
        // The lid model must have loaded rather than falling back to the missing model.
        assertNotSame(models.getMissingModel(), models.getModel(EmergencyButtonRenderer.LID));
        // The pedestal button's client block extension must be the break-particle class.
        assertInstanceOf(PedestalBreakParticles.class, IClientBlockExtensions.of(AWBlocks.PEDESTAL_BUTTON.get().defaultBlockState()));
    }

    private static ClientboundWarpEffectPacket rift(UUID id, Stage stage, RiftModulatorTheme theme) {
        // Apart from the id, stage and theme ordinal, every rift packet here is built with the
        // same position, direction, size and colours.
        return new ClientboundWarpEffectPacket(BlockPos.ZERO, stage, 3, id, new Vec3(0.5, 66, 6), new Vec3(0, 0, -1), 1.5,
                200, 4F, 0x6A2CFF, 0xE0B0FF, theme.ordinal(), 1F, 1F);
    }

    @Test
    void aRiftHeldInEachThemeIsDrawnInItsOwnLook() {
        // Membrane and glow vertices per theme: only the standard face glows (the nebula), and each look has its own membrane.
        Map<RiftModulatorTheme, List<Integer>> looks = new EnumMap<>(RiftModulatorTheme.class);
        for (RiftModulatorTheme theme : RiftModulatorTheme.values()) {
            // Each theme gets its own rift id, from UUID(7, ordinal), so closing one theme's rift
            // cannot touch the next one's.
            UUID id = new UUID(7, theme.ordinal());
            AWNetwork.sendTo(game.player, rift(id, Stage.RIFT_OPEN, theme));
            // The rift is held open for 30 ticks before its draw counts are read, and given
            // another 30 after closing before the next theme.
            game.tick(30);
            // Index 0 holds the membrane draw count and index 1 the fire (glow) draw count.
            looks.put(theme, List.of(Frames.drawn("aerowarptics_rift_membrane"), Frames.drawn("aerowarptics_rift_fire")));
            AWNetwork.sendTo(game.player, rift(id, Stage.RIFT_CLOSE, theme));
            game.tick(30);
        }
        assertTrue(looks.get(RiftModulatorTheme.STANDARD).get(1) > 0, looks.toString());
        assertEquals(0, looks.get(RiftModulatorTheme.INK).get(1), looks.toString());
        assertEquals(0, looks.get(RiftModulatorTheme.SKETCH).get(1), looks.toString());
        // The membrane counts across all themes must take exactly three distinct values.
        assertEquals(3, looks.values().stream().map(look -> look.get(0)).distinct().count(), looks.toString());
    }
}
