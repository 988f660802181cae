/*
 * Builds the displayed text for a Fastening: paused physics gets a fixed message, and other kinds
 * are named, placed at their coordinates when known, then wrapped in the message for their end.
 */
package uk.co.quaronix.aerowarptics.client;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

import uk.co.quaronix.aerowarptics.airship.Fastening;
import uk.co.quaronix.aerowarptics.util.AWLang;

/** The wording of a {@link Fastening}. */
public final class FasteningText {

    private FasteningText() {}

    public static Component describe(Fastening fastening) {
        if (fastening.kind() == Fastening.Kind.PHYSICS_PAUSED) {
            return AWLang.component("warp.fastening.paused");
        }

        Component thing = AWLang.component(fastening.kind().translationKey());
        BlockPos where = fastening.where();
        if (where != null) {
            // The end's message still receives a single argument, with or without coordinates.
            thing = AWLang.component("warp.fastening.at", thing, where.getX(), where.getY(), where.getZ());
        }

        return AWLang.component(fastening.end().translationKey(), thing);
    }
}
