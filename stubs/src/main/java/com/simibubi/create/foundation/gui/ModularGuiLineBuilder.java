// Stand-in for Create: builds a Display Link's configuration line; here it keeps each selection input's options by data key.
package com.simibubi.create.foundation.gui;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import com.simibubi.create.foundation.gui.widget.Label;
import com.simibubi.create.foundation.gui.widget.SelectionScrollInput;

import net.minecraft.network.chat.Component;

public class ModularGuiLineBuilder {
    private final Map<String, List<Component>> selections = new LinkedHashMap<>();

    public ModularGuiLineBuilder addSelectionScrollInput(int x, int width,
                                                         BiConsumer<SelectionScrollInput, Label> inputTransform, String dataKey) {
        SelectionScrollInput input = new SelectionScrollInput();
        inputTransform.accept(input, new Label());
        selections.put(dataKey, input.options());
        return this;
    }

    /** The options each selection input offers, by the config key it writes; for the host. */
    public Map<String, List<Component>> selections() { return selections; }
}
