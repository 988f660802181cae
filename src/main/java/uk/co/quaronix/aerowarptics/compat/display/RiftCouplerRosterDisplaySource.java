/*
 * Lists a Rift Coupler's flotilla roster by extending Create's DisplaySource directly, with no
 * modes, rather than through AWDisplaySource. provideText builds one line per ship from a
 * CouplerReadings snapshot taken on the server level. provideFlapDisplayText reuses it, wrapping
 * each line in its own row.
 */
package uk.co.quaronix.aerowarptics.compat.display;

import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

import uk.co.quaronix.aerowarptics.flotilla.CouplerReadings;
import uk.co.quaronix.aerowarptics.flotilla.RiftCouplerBlockEntity;
import uk.co.quaronix.aerowarptics.registry.AWBlockEntities;
import uk.co.quaronix.aerowarptics.util.AWLang;

/**
 * Display Link reader for a Rift Coupler's flotilla roster: one ship per line, with its name and
 * status.
 */
public class RiftCouplerRosterDisplaySource extends DisplaySource {

    public static final String SOURCE_ID = "rift_coupler_roster";

    RiftCouplerRosterDisplaySource() {}

    public String sourceId() {
        return SOURCE_ID;
    }

    public BlockEntityType<?> blockEntityType() {
        return AWBlockEntities.RIFT_COUPLER.get();
    }

    @Override
    public List<MutableComponent> provideText(DisplayLinkContext context, DisplayTargetStats stats) {
        BlockEntity be = context.getSourceBlockEntity();
        // Anything other than a coupler on a server level returns Create's EMPTY list, so nothing
        // is written.
        if (!(be instanceof RiftCouplerBlockEntity coupler) || !(coupler.getLevel() instanceof ServerLevel server)) {
            return EMPTY;
        }
        CouplerReadings readings = CouplerReadings.of(server, coupler);
        // An empty roster still writes one "no flotilla" line instead of blanking the display.
        if (readings.roster().isEmpty()) {
            return List.of(AWLang.translate("display_source.rift_coupler.no_flotilla").component());
        }
        List<MutableComponent> lines = new ArrayList<>();
        for (CouplerReadings.Line line : readings.roster()) {
            // The name and status are turned into plain strings because they are passed as
            // arguments into the line translation. A blank name becomes the unnamed-ship text.
            String name = line.name().isBlank()
                    ? AWLang.translate("gui.rift_navigation.unnamed_ship").string()
                    : line.name();
            lines.add(AWLang.translate("display_source.rift_coupler_roster.line",
                    name, AWLang.translate(line.status()).string()).component());
        }
        return lines;
    }

    /** Each roster line gets its own row on a flap display. */
    @Override
    public List<List<MutableComponent>> provideFlapDisplayText(DisplayLinkContext context, DisplayTargetStats stats) {
        List<List<MutableComponent>> rows = new ArrayList<>();
        // Three roster lines become three single-component rows. An EMPTY result gives no rows,
        // and the "no flotilla" case gives one.
        for (MutableComponent line : provideText(context, stats)) {
            rows.add(List.of(line));
        }
        return rows;
    }
}
