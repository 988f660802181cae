package uk.co.quaronix.aerowarptics.client;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.client.fx.GravityLens;
import uk.co.quaronix.aerowarptics.trace.ClientTrace;
import uk.co.quaronix.aerowarptics.trace.TraceReport;

/**
 * The client half of tracing.
 *
 * <p>When tracing begins on this client, either because the server is tracing or because the client's own
 * {@code debug.trace} is on, a header is written to the client trace: versions, graphics settings, the gravity lens
 * status and the client config.
 */
@EventBusSubscriber(modid = "aerowarptics", value = Dist.CLIENT)
public final class ClientTraceReport {

    private ClientTraceReport() {}

    static void serverTracing(boolean tracing) {
        // Tracing may already be on through the client's own debug.trace, so the header is written
        // only on a real change from off to on.
        boolean was = ClientTrace.enabled();
        ClientTrace.serverTracing(tracing);

        if (!was && ClientTrace.enabled()) {
            write("the server is tracing");
        } else if (was && !ClientTrace.enabled()) {
            // Logged only when the server stopping leaves tracing off altogether; if debug.trace
            // keeps it on, nothing is written here.
            ClientTrace.always("session", "==== AeroWarptics client trace stopped: the server stopped tracing ====");
        }
    }

    @SubscribeEvent
    public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        // A session logging in with client tracing already on gets its header here.
        if (ClientTrace.enabled()) {
            write("client debug.trace is on");
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // The server's tracing has no meaning once this connection is gone.
        ClientTrace.serverTracing(false);
    }

    private static void write(String why) {
        // The header records live graphics and window settings, so it reflects the client as it is
        // when tracing starts.
        Minecraft minecraft = Minecraft.getInstance();
        ClientTrace.always("session", "==== AeroWarptics client trace: {} ====", why);
        ClientTrace.always("session", "versions: {}", TraceReport.versions());
        ClientTrace.always("session",
                "graphics={} renderDistance={} shaderPack={} gravityLens={} window={}x{} guiScale={}",
                minecraft.options.graphicsMode().get(), minecraft.options.renderDistance().get(),
                GravityLens.shaderPackActive() ? "in use" : "none", GravityLens.status(),
                minecraft.getWindow().getWidth(), minecraft.getWindow().getHeight(),
                minecraft.getWindow().getGuiScale());
        for (String line : TraceReport.configLines(AWConfig.CLIENT_SPEC)) {
            ClientTrace.always("session", "client {}", line);
        }
    }
}
