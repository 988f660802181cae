package uk.co.quaronix.aerowarptics.client;

import net.minecraft.client.Minecraft;
import net.neoforged.fml.loading.FMLEnvironment;
import org.joml.Vector3d;

import uk.co.quaronix.aerowarptics.airship.BorrowedMotion;
import uk.co.quaronix.aerowarptics.client.fx.CorridorVisitOverlay;
import uk.co.quaronix.aerowarptics.client.fx.GatePassageOverlay;
import uk.co.quaronix.aerowarptics.collapse.CradlePanel;
import uk.co.quaronix.aerowarptics.network.ClientboundGatePassagePacket;

/**
 * Where common code hands client-side work to the client classes. Every hook does nothing where
 * there is no client, so common code may call it on a dedicated server.
 */
public final class AWClientHooks {
    private AWClientHooks() {
    }

    private static boolean client() {
        return FMLEnvironment.dist.isClient();
    }

    public static void acceptCradlePanel(CradlePanel panel) {
        if (client()) CradlePanels.accept(panel);
    }

    public static void setStormReading(int reading) {
        if (client()) ClientStormReading.set(reading);
    }

    /** The ordinal of the forecast last heard from the server. */
    public static int stormReading() {
        return client() ? ClientStormReading.get().ordinal() : 0;
    }

    /** The corridor's visit clock: ticks left, or zero or less to take it down. */
    public static void setCorridorVisit(int ticks) {
        if (client()) CorridorVisitOverlay.set(ticks);
    }

    public static void gatePassage(ClientboundGatePassagePacket packet) {
        if (client()) GatePassageOverlay.accept(packet);
    }

    /** Settles the local player onto the hull it stands on, moving at the hull's velocity. */
    public static void settle(Vector3d hullVelocity) {
        if (client() && Minecraft.getInstance().player != null) BorrowedMotion.settle(Minecraft.getInstance().player, hullVelocity);
    }
}
