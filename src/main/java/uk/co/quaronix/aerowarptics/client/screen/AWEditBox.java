/*
 * An EditBox that draws its own frame sprite, with a brighter variant when focused, in place of
 * the vanilla border. It then briefly turns the border off and shrinks itself to an inset
 * rectangle, so the vanilla renderer draws only the text and cursor inside the frame. Afterwards
 * it puts its real position and size back.
 */
package uk.co.quaronix.aerowarptics.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class AWEditBox extends EditBox {

    private static final ResourceLocation FIELD = AWSprites.id("panel/text_field");
    private static final ResourceLocation FIELD_FOCUSED = AWSprites.id("panel/text_field_highlighted");

    public AWEditBox(Font font, int x, int y, int width, int height, Component message) {
        super(font, x, y, width, height, message);
    }

    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Hidden or borderless boxes fall straight back to the vanilla drawing.
        if (!isVisible() || !isBordered()) {
            super.renderWidget(graphics, mouseX, mouseY, partialTick);
            return;
        }

        // Blending is enabled for the sprite's translucent pixels and turned off again right
        // after.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        graphics.blitSprite(isFocused() ? FIELD_FOCUSED : FIELD, getX(), getY(), getWidth(), getHeight());
        RenderSystem.disableBlend();

        int x = getX();
        int y = getY();
        int width = getWidth();
        try {
            setBordered(false);
            // Insets by 4 px on each side and centres 8 px of text vertically. For example, a
            // height of 20 gives y+6.
            setX(x + 4);
            setY(y + (getHeight() - 8) / 2);
            setWidth(width - 8);
            super.renderWidget(graphics, mouseX, mouseY, partialTick);
        } finally {
            // Done in a finally block, so the real bounds come back even if super throws, and
            // later hit tests and layout see the full box. Turning the border back on is correct
            // because this path only runs when it was on.
            setWidth(width);
            setY(y);
            setX(x);
            setBordered(true);
        }
    }
}
