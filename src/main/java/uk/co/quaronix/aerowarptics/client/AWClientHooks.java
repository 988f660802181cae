package uk.co.quaronix.aerowarptics.client;

import net.minecraft.client.Minecraft;
import net.neoforged.fml.loading.FMLEnvironment;
import org.joml.Vector3d;

import uk.co.quaronix.aerowarptics.airship.BorrowedMotion;
import uk.co.quaronix.aerowarptics.client.fx.CorridorVisitOverlay;
import uk.co.quaronix.aerowarptics.client.fx.GatePassageOverlay;
import uk.co.quaronix.aerowarptics.collapse.CradlePanel;
import uk.co.quaronix.aerowarptics.network.ClientboundGatePassagePacket;
import uk.co.quaronix.aerowarptics.network.ClientboundNavigationDataPacket;
import uk.co.quaronix.aerowarptics.network.ServerboundNavigationRequestPacket;
import uk.co.quaronix.aerowarptics.airship.Fastening;
import uk.co.quaronix.aerowarptics.client.screen.RiftNavigationScreen;
import uk.co.quaronix.aerowarptics.client.screen.BerthScreen;
import uk.co.quaronix.aerowarptics.berth.BerthBlockEntity;
import uk.co.quaronix.aerowarptics.drive.RiftDriveBlockEntity;
import uk.co.quaronix.aerowarptics.util.AWLang;
import uk.co.quaronix.aerowarptics.cooling.CoolingVentBlockEntity;
import uk.co.quaronix.aerowarptics.cooling.VentPlume;
import uk.co.quaronix.aerowarptics.warp.WarpFailure;
import net.neoforged.neoforge.network.PacketDistributor;
import org.jetbrains.annotations.Nullable;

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

    /** Whether the server last said a rift storm rages over the local player; the storm sky follows it. */
    private static boolean riftStorm;

    public static void setRiftStorm(boolean raging) {
        if (client()) riftStorm = raging;
    }

    public static boolean riftStorm() {
        return client() && riftStorm;
    }

    /** The corridor's visit clock: ticks left, or zero or less to take it down. */
    public static void setCorridorVisit(int ticks) {
        if (client()) CorridorVisitOverlay.set(ticks);
    }

    public static void gatePassage(ClientboundGatePassagePacket packet) {
        if (client()) GatePassageOverlay.accept(packet);
    }

    /** Asks the server for the drive's rift navigation. */
    public static void requestRiftNavigation(RiftDriveBlockEntity drive) {
        if (client()) PacketDistributor.sendToServer(new ServerboundNavigationRequestPacket(drive.getBlockPos()));
    }

    public static void openNavigation(ClientboundNavigationDataPacket packet) {
        if (client()) Minecraft.getInstance().setScreen(new RiftNavigationScreen(packet));
    }

    /** A venting vent's plume on the client: puffs of cloud out of its face, as strong as VentPlume says. */
    public static void tickCoolingVent(CoolingVentBlockEntity vent) {
        if (!client() || vent.getLevel() == null || vent.plumeTicks() < 0) return;
        double speed = VentPlume.speed(vent.plumeTicks());
        int jets = (int) Math.round(VentPlume.jets(vent.plumeTicks(), 1.0));
        net.minecraft.core.BlockPos pos = vent.getBlockPos();
        for (int i = 0; i < jets; i++) {
            vent.getLevel().addParticle(net.minecraft.core.particles.ParticleTypes.CLOUD,
                    pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5, 0, speed, 0);
        }
    }

    /** Opens a berth's settings. */
    public static void openBerth(BerthBlockEntity berth) {
        if (client()) Minecraft.getInstance().setScreen(new BerthScreen(berth));
    }

    /** A lit brazier's client tick: now and then a rift spark rises off the flame. */
    public static void tickBrazier(uk.co.quaronix.aerowarptics.rifting.RiftBrazierBlockEntity brazier) {
        if (!client() || brazier.getLevel() == null || !brazier.isLit()) return;
        net.minecraft.world.level.Level level = brazier.getLevel();
        if (level.random.nextInt(8) != 0) return;
        net.minecraft.core.BlockPos pos = brazier.getBlockPos();
        level.addParticle(uk.co.quaronix.aerowarptics.registry.AWParticles.RIFT_SPARK.get(),
                pos.getX() + 0.25 + level.random.nextDouble() * 0.5, pos.getY() + 0.9, pos.getZ() + 0.25 + level.random.nextDouble() * 0.5,
                0, 0.04, 0);
    }

    /** Tells the local player how a warp request went; success says nothing. */
    public static void showWarpFeedback(WarpFailure failure, @Nullable Fastening fastening) {
        if (client() && failure.isFailure() && Minecraft.getInstance().player != null) {
            net.minecraft.network.chat.MutableComponent text = AWLang.translate(failure.translationKey()).component();
            if (fastening != null) text.append(": ").append(FasteningText.describe(fastening));
            Minecraft.getInstance().player.displayClientMessage(text, true);
        }
    }

    /** A rift beacon's beam at the target of a summons. */
    public static void markSummon(uk.co.quaronix.aerowarptics.network.ClientboundRiftBeaconPacket packet) {
        if (client()) uk.co.quaronix.aerowarptics.client.fx.SummonBeacons.mark(packet);
    }

    /** A coupler's panel: to the open screen on that coupler showing that role, else a fresh screen. */
    public static void acceptCouplerPanel(uk.co.quaronix.aerowarptics.network.ClientboundCouplerPanelPacket packet) {
        if (!client()) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen instanceof uk.co.quaronix.aerowarptics.client.screen.CouplerScreen open
                && open.matches(packet.couplerPos()) && open.shows(packet.role())) {
            open.accept(packet);
        } else if (minecraft.screen == null || minecraft.screen instanceof uk.co.quaronix.aerowarptics.client.screen.CouplerScreen) {
            uk.co.quaronix.aerowarptics.client.screen.CouplerScreen screen = packet.role() == uk.co.quaronix.aerowarptics.flotilla.CouplerRole.FLAGSHIP
                    ? new uk.co.quaronix.aerowarptics.client.screen.FleetBoardScreen(packet)
                    : new uk.co.quaronix.aerowarptics.client.screen.StationScreen(packet);
            minecraft.setScreen(screen);
            // The panel's notice shows on the fresh screen too.
            if (!packet.notice().isEmpty()) screen.accept(packet);
        }
    }

    public static void acceptMuster(uk.co.quaronix.aerowarptics.network.ClientboundMusterPacket packet) {
        if (client()) uk.co.quaronix.aerowarptics.client.fx.FlotillaEffects.accept(packet);
    }

    public static void acceptFlotillaCue(uk.co.quaronix.aerowarptics.network.ClientboundFlotillaCuePacket packet) {
        if (!client()) return;
        FoldCrossings.cue(packet);
        uk.co.quaronix.aerowarptics.client.fx.FlotillaEffects.cue(packet);
    }

    public static void acceptSupercruise(uk.co.quaronix.aerowarptics.network.ClientboundSupercruisePacket packet) {
        if (client()) uk.co.quaronix.aerowarptics.client.fx.HyperspaceStreaks.accept(packet);
    }

    /** A collar's client tick: its cage and works views. */
    public static void tickWellhead(uk.co.quaronix.aerowarptics.wellhead.RiftCollarBlockEntity collar) {
        if (!client()) return;
        uk.co.quaronix.aerowarptics.client.fx.WellheadCageView.tick(collar);
        uk.co.quaronix.aerowarptics.client.fx.WellheadWorksView.tick(collar);
    }

    /** A wellhead panel: updates the open panel on that collar, or opens one when asked. */
    public static void wellheadPanel(uk.co.quaronix.aerowarptics.network.ClientboundWellheadPanelPacket packet) {
        if (client()) uk.co.quaronix.aerowarptics.client.screen.RiftWellheadScreen.accept(packet);
    }

    public static void meltdownCue(uk.co.quaronix.aerowarptics.network.ClientboundMeltdownCuePacket packet) {
        if (client()) uk.co.quaronix.aerowarptics.client.fx.WellheadSpectacle.accept(packet);
    }

    public static void scarZone(uk.co.quaronix.aerowarptics.network.ClientboundScarZonePacket packet) {
        if (client()) uk.co.quaronix.aerowarptics.client.fx.WellheadSpectacle.accept(packet);
    }

    /** A rift wound's client tick: its smoke and its darkened sky. */
    public static void tickWound(net.minecraft.core.BlockPos pos) {
        if (client()) uk.co.quaronix.aerowarptics.client.fx.WellheadSpectacle.tickWound(pos);
    }

    public static void sundererCue(uk.co.quaronix.aerowarptics.network.ClientboundSundererCuePacket packet) {
        if (client()) uk.co.quaronix.aerowarptics.client.fx.SundererSpectacle.accept(packet);
    }

    /** A plotter's panel: to the open screen on that plotter, else a fresh screen when the server answers an open. */
    public static void acceptPlotterPanel(uk.co.quaronix.aerowarptics.network.ClientboundPlotterPanelPacket packet) {
        if (!client()) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen instanceof uk.co.quaronix.aerowarptics.client.screen.RiftPlotterScreen open && open.matches(packet.pos())) {
            open.accept(packet);
        } else if (packet.open()) {
            minecraft.setScreen(new uk.co.quaronix.aerowarptics.client.screen.RiftPlotterScreen(packet));
        }
    }

    /** A plotter's ground survey, kept for its hologram table. */
    public static void acceptPlotterSurvey(uk.co.quaronix.aerowarptics.network.ClientboundPlotterSurveyPacket packet) {
        if (client()) PlotterSurveyCache.accept(packet);
    }

    public static void tickPlotter(uk.co.quaronix.aerowarptics.plotter.RiftPlotterBlockEntity plotter) {
        if (client()) uk.co.quaronix.aerowarptics.client.fx.PlotterEffects.tick(plotter);
    }

    public static void warpEffect(uk.co.quaronix.aerowarptics.network.ClientboundWarpEffectPacket packet) {
        if (client()) uk.co.quaronix.aerowarptics.client.fx.WarpEffects.accept(packet);
    }

    /** Settles the local player onto the hull it stands on, moving at the hull's velocity. */
    public static void settle(Vector3d hullVelocity) {
        if (client() && Minecraft.getInstance().player != null) BorrowedMotion.settle(Minecraft.getInstance().player, hullVelocity);
    }

    /** Outlines, in red, the room a cradle placed at {@code pos} would need. */
    public static void showCradleSpace(net.minecraft.core.BlockPos pos) {
        if (client()) CradleOutline.showSpace(pos);
    }

    /** A cradle's client tick: its fold rift and strain, its links, and the spectacle watching it. */
    public static void tickCradle(uk.co.quaronix.aerowarptics.collapse.CollapseCradleBlockEntity cradle) {
        if (!client()) return;
        uk.co.quaronix.aerowarptics.client.fx.CradleEffects.tick(cradle);
        uk.co.quaronix.aerowarptics.client.fx.CradleLinks.tick(cradle);
        uk.co.quaronix.aerowarptics.client.fx.CollapseSpectacle.watch(cradle);
    }

    /** A cradle's collapse on the client: its spectacle. */
    public static void cradleCollapsed(uk.co.quaronix.aerowarptics.collapse.CollapseCradleBlockEntity cradle) {
        if (client()) uk.co.quaronix.aerowarptics.client.fx.CollapseSpectacle.collapsed(cradle);
    }

    /** Opens a ward's panel. */
    public static void openWardPanel(uk.co.quaronix.aerowarptics.ward.RiftWardBlockEntity ward) {
        if (client()) Minecraft.getInstance().setScreen(new uk.co.quaronix.aerowarptics.client.screen.RiftWardScreen(ward));
    }

    /** A ward's client tick: its hum, motes and pull. */
    public static void tickWard(uk.co.quaronix.aerowarptics.ward.RiftWardBlockEntity ward) {
        if (client()) uk.co.quaronix.aerowarptics.client.fx.WardEffects.tick(ward);
    }

    /** A ward's cue (a turned rift, a fall): its scene. */
    public static void wardCue(uk.co.quaronix.aerowarptics.network.ClientboundWardCuePacket packet) {
        if (client()) uk.co.quaronix.aerowarptics.client.fx.WardEffects.accept(packet);
    }

    /** A network's panel, to the network screen that asked for it. */
    public static void acceptNetworkPanel(uk.co.quaronix.aerowarptics.network.ClientboundNetworkPanelPacket packet) {
        if (client() && Minecraft.getInstance().screen instanceof uk.co.quaronix.aerowarptics.client.screen.NetworkScreen screen) screen.accept(packet);
    }

    /** Whether the server traces; the client trace follows it. */
    public static void serverTracing(boolean tracing) {
        if (client()) ClientTraceReport.serverTracing(tracing);
    }

    /** An astrolabe's chart: to the open screen on that table, else a fresh screen. */
    public static void acceptAstrolabeChart(uk.co.quaronix.aerowarptics.network.ClientboundAstrolabeChartPacket packet) {
        if (!client()) return;
        if (Minecraft.getInstance().screen instanceof uk.co.quaronix.aerowarptics.client.screen.AstrolabeScreen open
                && open.tablePos().equals(packet.tablePos())) open.accept(packet);
        else Minecraft.getInstance().setScreen(new uk.co.quaronix.aerowarptics.client.screen.AstrolabeScreen(packet));
    }

    /** A destination's preview, to the open astrolabe screen. */
    public static void acceptAstrolabePreview(uk.co.quaronix.aerowarptics.network.ClientboundAstrolabeChartPacket.Preview packet) {
        if (client() && Minecraft.getInstance().screen instanceof uk.co.quaronix.aerowarptics.client.screen.AstrolabeScreen open) {
            open.accept(packet);
            // Projected over the table that asked, for the player to see in the world too.
            uk.co.quaronix.aerowarptics.client.fx.AstrolabeProjections.show(open.tablePos(), packet.survey());
        }
    }

    /** A drive's client tick. */
    public static void tickDrive(RiftDriveBlockEntity drive) {
        if (client()) uk.co.quaronix.aerowarptics.client.fx.WarpEffects.tickDrive(drive);
    }
}
