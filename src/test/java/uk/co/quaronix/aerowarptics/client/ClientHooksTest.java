/*
 * Tests that clientbound payloads for the corridor-visit clock and gate passages reach their
 * client classes through AWClientHooks. hud() renders the HUD into an offscreen GuiGraphics and
 * keeps only its text draws. The corridor test checks the clock's label, countdown and colour; the
 * gate tests check the passage sound line and how long the overlay lasts, with warp sounds on and
 * off and with an arrival.
 */
package uk.co.quaronix.aerowarptics.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Console;
import host.Game;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import uk.co.quaronix.aerowarptics.network.AWNetwork;
import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.client.fx.GatePassageOverlay;
import uk.co.quaronix.aerowarptics.network.ClientboundCorridorVisitPacket;
import uk.co.quaronix.aerowarptics.network.ClientboundGatePassagePacket;

/** Clientbound payloads reach their client classes through AWClientHooks. */
class ClientHooksTest {
    private final Game game = Game.start();

    private static List<GuiGraphics.Drawn> hud() {
        GuiGraphics graphics = new GuiGraphics(427, 240);
        Minecraft.getInstance().gui.render(graphics, DeltaTracker.ZERO);
        // Only text draws are kept, so the corridor clock is the sole entry when it shows.
        return graphics.drawn().stream().filter(d -> d.kind().equals("text")).toList();
    }

    @Test
    void theCorridorClockShowsOnTheHudCountsDownAndTurnsUrgent() {
        // 1200 ticks at Minecraft's 20 ticks per second are 60 seconds, shown as 1:00.
        AWNetwork.sendTo(game.player, ClientboundCorridorVisitPacket.left(1200));
        List<GuiGraphics.Drawn> shown = hud();
        assertEquals(1, shown.size());
        assertEquals("Corridor visit: 1:00 left", shown.get(0).label());
        assertEquals(0xFFC9A9FF, shown.get(0).colour());

        // The clock is sent at 201 ticks and one tick then passes, so the reading shows 0:10,
        // which is also when the colour turns to the urgent one.
        AWNetwork.sendTo(game.player, ClientboundCorridorVisitPacket.left(201));
        game.tick();
        GuiGraphics.Drawn urgent = hud().get(0);
        assertEquals("Corridor visit: 0:10 left", urgent.label());
        assertEquals(0xFFFF9955, urgent.colour());

        // A gone packet removes the clock, leaving no text on the HUD.
        AWNetwork.sendTo(game.player, ClientboundCorridorVisitPacket.gone());
        assertTrue(hud().isEmpty());
    }

    /** The cue goes through the mod's sound mix (half gain); with no arrival the passage ends by itself. */
    @Test
    void aGatePassagePlaysItsCueTrimmedAndEndsWithoutAnArrival() {
        Console.drain();
        AWNetwork.sendTo(game.player, new ClientboundGatePassagePacket(ClientboundGatePassagePacket.Phase.ENTER, game.player.getId(), 30));
        assertTrue(Console.drain().contains("[sound] aerowarptics:gate_passage volume 0.45 pitch 1.00"));
        assertTrue(GatePassageOverlay.active());
        // With no arrival the overlay is still up after 103 ticks and is gone after the 104th.
        game.tick(103);
        assertTrue(GatePassageOverlay.active());
        game.tick();
        assertFalse(GatePassageOverlay.active());
    }

    /** Warp sounds switched off silence the cue; the passage itself still shows, and an arrival ends it early. */
    @Test
    void warpSoundsOffSilenceThePassageCue() {
        // The finally block turns warp sounds back on even if an assertion fails, before the
        // arrival part of the test runs.
        AWConfig.WARP_SOUNDS.set(false);
        try {
            Console.drain();
            AWNetwork.sendTo(game.player, new ClientboundGatePassagePacket(ClientboundGatePassagePacket.Phase.ENTER, game.player.getId(), 30));
            // No line starting with [sound] may appear, yet the overlay still shows.
            assertTrue(Console.drain().stream().noneMatch(line -> line.startsWith("[sound]")));
            assertTrue(GatePassageOverlay.active());
        } finally {
            AWConfig.WARP_SOUNDS.set(true);
        }
        // An ARRIVE packet must end the passage within 60 ticks, well before it would end by
        // itself.
        AWNetwork.sendTo(game.player, new ClientboundGatePassagePacket(ClientboundGatePassagePacket.Phase.ARRIVE, game.player.getId(), 0));
        game.tick(60);
        assertFalse(GatePassageOverlay.active());
    }
}
