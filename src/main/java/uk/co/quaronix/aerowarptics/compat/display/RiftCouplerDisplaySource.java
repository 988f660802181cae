/*
 * Fills a Rift Coupler's Display Link modes from a CouplerReadings snapshot, which is built from
 * the server level each time a line is asked for. Modes are bare indexes 0 to 4 in the order of
 * the constructor's names, "role", "flotilla", "ready", "ready_count" and "status", and only index
 * 3 is a figure.
 */
package uk.co.quaronix.aerowarptics.compat.display;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;

import uk.co.quaronix.aerowarptics.flotilla.CouplerReadings;
import uk.co.quaronix.aerowarptics.flotilla.RiftCouplerBlockEntity;
import uk.co.quaronix.aerowarptics.registry.AWBlockEntities;
import uk.co.quaronix.aerowarptics.util.AWLang;

/**
 * Display Link reader for a Rift Coupler: its role, its flotilla's name, how many escorts are
 * ready, and its status. Reads nothing off the server.
 */
public class RiftCouplerDisplaySource extends AWDisplaySource<RiftCouplerBlockEntity> {

    public static final String SOURCE_ID = "rift_coupler";

    RiftCouplerDisplaySource() {
        super(SOURCE_ID, RiftCouplerBlockEntity.class,
                () -> AWBlockEntities.RIFT_COUPLER.get(),
                "role", "flotilla", "ready", "ready_count", "status");
    }

    @Override
    protected boolean numeric(int mode) {
        // Only the ready count is a bare figure.
        return mode == 3;
    }

    @Override
    protected MutableComponent line(RiftCouplerBlockEntity coupler, int mode) {
        // CouplerReadings needs a ServerLevel, so a coupler on a client level, or with no level,
        // shows an empty line.
        if (coupler.getLevel() instanceof ServerLevel server) {
            CouplerReadings readings = CouplerReadings.of(server, coupler);
            return switch (mode) {
                case 0 -> AWLang.translate(readings.role().translationKey()).component();
                // There are three outcomes: no flotilla at all gives the "no flotilla" text, a
                // blank name gives the unnamed-ship text, and any other name is shown as plain
                // text.
                case 1 -> readings.flotilla() == null
                        ? AWLang.translate("display_source.rift_coupler.no_flotilla").component()
                        : readings.flotilla().isBlank()
                                ? AWLang.translate("gui.rift_navigation.unnamed_ship").component()
                                : text(readings.flotilla());
                // Ready and escort counts fill the translation, for example 2 ready of 3 escorts.
                case 2 -> AWLang.translate("display_source.rift_coupler.ready",
                        readings.ready(), readings.escorts()).component();
                case 3 -> number(readings.ready());
                // Index 4 and any other unmatched index fall here, so an out-of-range mode shows
                // the status rather than an empty line.
                default -> AWLang.translate(readings.status()).component();
            };
        }
        return EMPTY_LINE;
    }
}
