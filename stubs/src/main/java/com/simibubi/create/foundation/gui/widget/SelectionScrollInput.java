// Stand-in for Create: a scroll input that picks one of a list of options.
package com.simibubi.create.foundation.gui.widget;

import java.util.List;

import net.minecraft.network.chat.Component;

public class SelectionScrollInput {
    private List<Component> options = List.of();

    public SelectionScrollInput forOptions(List<? extends Component> options) {
        this.options = List.copyOf(options);
        return this;
    }

    public SelectionScrollInput titled(Component title) { return this; }

    public List<Component> options() { return options; }
}
