package uk.co.quaronix.aerowarptics.compat.display;

import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;
import com.simibubi.create.foundation.gui.ModularGuiLineBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

import uk.co.quaronix.aerowarptics.util.AWLang;

/**
 * A Display Link source reading one line off one kind of block entity. The
 * link's configuration picks a mode from the names given; each mode is one
 * line. A numeric mode is a bare figure, so the link's label, when it has one,
 * goes in front of it.
 *
 * @param <T> the block entity read
 */
public abstract class AWDisplaySource<T extends BlockEntity> extends DisplaySource {

    /** The link config key the chosen mode is kept under. */
    public static final String MODE = "Mode";

    /** The link config key of the label put before a figure. */
    public static final String LABEL = "Label";

    private final String sourceId;
    private final Class<T> type;
    private final Supplier<BlockEntityType<?>> blockEntityType;
    private final List<String> modes;

    protected AWDisplaySource(String sourceId, Class<T> type, Supplier<BlockEntityType<?>> blockEntityType,
                              String... modeNames) {
        this.sourceId = sourceId;
        this.type = type;
        this.blockEntityType = blockEntityType;
        this.modes = List.of(modeNames);
    }

    public String sourceId() {
        return sourceId;
    }

    /** The block entity type a link on which finds this source. */
    public BlockEntityType<?> blockEntityType() {
        return blockEntityType.get();
    }

    /** Whether a mode reads as a bare figure. */
    protected boolean numeric(int mode) {
        return false;
    }

    /** Attaches the source to further blocks (parts, bases, ports) besides its own block entity type. */
    public void registerExtras() {
    }

    /** The block entity read; by default the linked one. */
    protected BlockEntity source(DisplayLinkContext context) {
        return context.getSourceBlockEntity();
    }

    protected abstract MutableComponent line(T blockEntity, int mode);

    @Override
    public List<MutableComponent> provideText(DisplayLinkContext context, DisplayTargetStats stats) {
        BlockEntity at = source(context);
        if (!type.isInstance(at)) {
            return EMPTY;
        }
        // An unknown mode, from an older config, reads as the first.
        int mode = context.sourceConfig().getInt(MODE);
        if (mode < 0 || mode >= modes.size()) mode = 0;
        MutableComponent line = line(type.cast(at), mode);
        String label = context.sourceConfig().getString(LABEL);
        if (numeric(mode) && !label.isBlank() && line != EMPTY_LINE) {
            line = Component.literal(label + " ").append(line);
        }
        return List.of(line);
    }

    @Override
    public void initConfigurationWidgets(DisplayLinkContext context, ModularGuiLineBuilder builder, boolean isFirstLine) {
        if (!isFirstLine) return;
        List<Component> names = new ArrayList<>();
        for (String mode : modes) names.add(AWLang.component("display_source." + sourceId + ".mode." + mode));
        builder.addSelectionScrollInput(0, 120, (input, label) -> input.forOptions(names)
                .titled(AWLang.component("display_source.mode")), MODE);
    }

    protected static MutableComponent number(int value) {
        return Component.literal(AWLang.count(value));
    }

    protected static MutableComponent number(long value) {
        return Component.literal(AWLang.count(value));
    }

    protected static MutableComponent percent(float fraction) {
        return Component.literal(AWLang.percent(fraction));
    }

    protected static MutableComponent text(String text) {
        return Component.literal(text);
    }
}
