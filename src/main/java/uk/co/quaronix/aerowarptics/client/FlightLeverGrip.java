package uk.co.quaronix.aerowarptics.client;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import uk.co.quaronix.aerowarptics.lever.FlightLeverBlockEntity;
import uk.co.quaronix.aerowarptics.lever.LeverZone;
import uk.co.quaronix.aerowarptics.network.ServerboundFlightLeverPacket;

/**
 * Client-side driver of the flight lever. Holding use on the lever handle
 * sends a pull to the server every tick; the player lets go to coast the lever home.
 * Using the <em>base</em> is left alone.
 */
@EventBusSubscriber(modid = "aerowarptics", value = Dist.CLIENT)
public final class FlightLeverGrip {

    private FlightLeverGrip() {
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Menus and open screens block pulling, so holding use while a screen is up never moves
        // the lever.
        if (minecraft.level == null || minecraft.player == null || minecraft.screen != null) {
            return;
        }
        // No packet while paused or released; the server then counts grace ticks and coasts the
        // lever home.
        if (minecraft.isPaused() || !minecraft.options.keyUse.isDown()) {
            return;
        }
        // Only block hits qualify; misses and entity hits send nothing.
        if (!(minecraft.hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) {
            return;
        }
        if (!(minecraft.level.getBlockEntity(hit.getBlockPos()) instanceof FlightLeverBlockEntity)) {
            return;
        }
        if (!LeverZone.isHandle(hit.getBlockPos(), hit.getLocation())) {
            return; // the base stays free for other interactions
        }
        // One pull packet per client tick while every check holds, which keeps the server's grip
        // grace refreshed.
        PacketDistributor.sendToServer(ServerboundFlightLeverPacket.pull(hit.getBlockPos()));
    }
}
