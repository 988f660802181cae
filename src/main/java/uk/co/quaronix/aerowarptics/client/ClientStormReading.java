/*
 * Holds the storm forecast ordinal last received from the server and converts it back to a
 * StormForecast.Reading on each get.
 */
package uk.co.quaronix.aerowarptics.client;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import uk.co.quaronix.aerowarptics.weather.StormForecast;

/** The forecast last heard from the server. */
@OnlyIn(Dist.CLIENT)
public final class ClientStormReading {

    /**
     * Stays 0 until set is first called.
     */
    private static int reading;

    private ClientStormReading() {}

    static void set(int ordinal) {
        reading = ordinal;
    }

    public static StormForecast.Reading get() {
        return StormForecast.Reading.byOrdinal(reading);
    }
}
