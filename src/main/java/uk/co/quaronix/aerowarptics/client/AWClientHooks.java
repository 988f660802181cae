package uk.co.quaronix.aerowarptics.client;

import net.neoforged.fml.loading.FMLEnvironment;

import uk.co.quaronix.aerowarptics.collapse.CradlePanel;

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
}
