/*
 * Clears client-side effect and overlay state when the client player is replaced or the player
 * logs out. Both handlers go through reset(), which clears the level-bound holders; only logging
 * out also runs resetSession(). The corridor, streak and visit overlays therefore outlive a player
 * clone but not the end of a session.
 */
package uk.co.quaronix.aerowarptics.client;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

import uk.co.quaronix.aerowarptics.client.fx.AstrolabeProjections;
import uk.co.quaronix.aerowarptics.client.fx.CorridorVisitOverlay;
import uk.co.quaronix.aerowarptics.client.fx.FlotillaEffects;
import uk.co.quaronix.aerowarptics.client.fx.GatePassageOverlay;
import uk.co.quaronix.aerowarptics.client.fx.HyperspaceStreaks;
import uk.co.quaronix.aerowarptics.client.fx.PlotterEffects;
import uk.co.quaronix.aerowarptics.client.fx.RiftEffectManager;
import uk.co.quaronix.aerowarptics.client.fx.RiftShimmer;
import uk.co.quaronix.aerowarptics.client.fx.SummonBeacons;
import uk.co.quaronix.aerowarptics.client.fx.SundererSpectacle;
import uk.co.quaronix.aerowarptics.client.fx.WardEffects;
import uk.co.quaronix.aerowarptics.client.fx.WarpCorridorOverlay;
import uk.co.quaronix.aerowarptics.client.fx.WarpEffects;
import uk.co.quaronix.aerowarptics.client.fx.WellheadSpectacle;

@EventBusSubscriber(modid = "aerowarptics", value = Dist.CLIENT)
public final class LevelChangeReset {

    /**
     * Only static members, so the class is never instantiated.
     */
    private LevelChangeReset() {}

    /* The client player is replaced: level-bound client state clears. */
    @SubscribeEvent
    public static void onClone(ClientPlayerNetworkEvent.Clone event) {
        reset();
    }

    /* Logging out clears the level-bound state and the session-wide state too. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        reset();
        resetSession();
    }

    /**
     * Public, so it can also be called from outside these two handlers, and it calls each holder
     * in turn, in this order.
     */
    public static void reset() {
        FoldCrossings.clear();
        RiftEffectManager.clear();
        RiftShimmer.clear();
        SummonBeacons.clear();
        AstrolabeProjections.clear();
        FlotillaEffects.clear();
        WarpEffects.clear();
        PlotterSurveyCache.clear();
        PlotterEffects.clear();
        WardEffects.clear();
        WellheadSpectacle.clear();
        SundererSpectacle.clear();
        // stop() returns at once when the rig is not flying; otherwise it gives the camera back to
        // the player and restores the saved camera type and GUI visibility.
        PlotterCameraRig.stop();
        PlotterPreview.hide();
        GatePassageOverlay.clear();
    }

    /**
     * Private and reached only from onLoggingOut.
     */
    private static void resetSession() {
        WarpCorridorOverlay.clear();
        HyperspaceStreaks.clear();
        CorridorVisitOverlay.clear();
    }
}
