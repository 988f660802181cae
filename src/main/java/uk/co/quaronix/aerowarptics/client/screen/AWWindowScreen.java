package uk.co.quaronix.aerowarptics.client.screen;

import net.createmod.catnip.gui.AbstractSimiScreen;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * A fixed-size window drawn on a canvas scaled down by {@link #fitScale} when the screen is too
 * small for it. Drawing happens in canvas pixels; subclasses turn mouse input into canvas pixels
 * themselves with {@link #unscaleX} and {@link #unscaleY}.
 */
@OnlyIn(Dist.CLIENT)
public abstract class AWWindowScreen extends AbstractSimiScreen {

    /** Canvas pixels to screen pixels; 1 when the window fits. */
    protected float fitScale = 1f;

    protected AWWindowScreen(Component title) {
        super(title);
    }

    /** The clear margin kept between the window and the screen edge. */
    protected int windowRim() {
        return 8;
    }

    /** Scales the window down to fit the screen, then centres it on the canvas. */
    protected void placeWindow(int w, int h) {
        int rim = windowRim();
        fitScale = Math.min(1f, Math.min((width - 2f * rim) / w, (height - 2f * rim) / h));
        if (fitScale <= 0f) fitScale = 1f;
        guiLeft = Math.round((width / fitScale - w) / 2f);
        guiTop = Math.round((height / fitScale - h) / 2f);
    }

    public double unscaleX(double x) {
        return x / fitScale;
    }

    public double unscaleY(double y) {
        return y / fitScale;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        graphics.pose().pushPose();
        graphics.pose().scale(fitScale, fitScale, 1f);
        super.render(graphics, (int) unscaleX(mouseX), (int) unscaleY(mouseY), partialTicks);
        graphics.pose().popPose();
    }
}
