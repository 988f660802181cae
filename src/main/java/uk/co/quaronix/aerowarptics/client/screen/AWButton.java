/*
 * A vanilla button whose only change is its look: renderWidget hands the bounds, message and
 * active flag to AWRelicStyle.button, while pressing, focus and narration are left to Button. It
 * is made through builder(), whose Builder subclass keeps chained calls typed so that build()
 * returns this class.
 */
package uk.co.quaronix.aerowarptics.client.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/** A button drawn as a relic brass plate. */
@OnlyIn(Dist.CLIENT)
public class AWButton extends Button {

    protected AWButton(Button.Builder builder) {
        super(builder);
    }

    public static Builder builder(Component message, Button.OnPress onPress) {
        return new Builder(message, onPress);
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The active flag is passed on so the style can draw a disabled plate differently.
        AWRelicStyle.button(graphics, Minecraft.getInstance().font, getX(), getY(), getWidth(), getHeight(), getMessage(), active);
    }

    public static class Builder extends Button.Builder {
        public Builder(Component message, Button.OnPress onPress) {
            super(message, onPress);
        }

        @Override
        public Builder bounds(int x, int y, int width, int height) {
            super.bounds(x, y, width, height);
            return this;
        }

        @Override
        public AWButton build() {
            return new AWButton(this);
        }
    }
}
