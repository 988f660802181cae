// Stand-in host: the player at the open screen: what it shows, and clicks, typing and key presses on it.
package host;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;

public final class Screens {
    private Screens() {
    }

    public static Screen open() {
        Screen screen = Minecraft.getInstance().screen;
        if (screen == null) throw new IllegalStateException("no screen is open");
        return screen;
    }

    /** One frame of the open screen, with the mouse off it. */
    public static GuiGraphics render() {
        Screen screen = open();
        GuiGraphics graphics = new GuiGraphics(screen.width, screen.height);
        screen.render(graphics, -1, -1, 0F);
        return graphics;
    }

    /** The title, the text drawn (top to bottom, left to right) and the widgets. */
    public static List<String> describe() {
        Screen screen = Minecraft.getInstance().screen;
        if (screen == null) return List.of("[screen] no screen is open");
        GuiGraphics graphics = render();
        List<String> out = new ArrayList<>();
        out.add("[screen] " + screen.getClass().getSimpleName() + ": " + screen.getTitle().getString());
        List<GuiGraphics.Drawn> text = new ArrayList<>();
        for (GuiGraphics.Drawn d : graphics.drawn()) if (d.kind().equals("text") || d.kind().equals("item")) text.add(d);
        text.sort((a, b) -> a.y() != b.y() ? Integer.compare(a.y(), b.y()) : Integer.compare(a.x(), b.x()));
        for (GuiGraphics.Drawn d : text) out.add("[screen]   " + d.kind() + " " + d.x() + "," + d.y() + ": " + d.label());
        for (AbstractWidget w : widgets(screen)) out.add("[screen]   " + describe(w));
        return out;
    }

    private static String describe(AbstractWidget w) {
        int[] box = box(w);
        String kind = w instanceof EditBox ? "box" : w instanceof Button ? "button" : "widget";
        String label = w instanceof EditBox e ? e.getMessage().getString() + " = \"" + e.getValue() + "\"" : "\"" + w.getMessage().getString() + "\"";
        return kind + " " + label + " at " + box[0] + "," + box[1] + " " + (box[2] - box[0]) + "x" + (box[3] - box[1])
                + (w.active ? "" : " (inactive)") + (w.isFocused() ? " (focused)" : "");
    }

    public static List<AbstractWidget> widgets(Screen screen) {
        List<AbstractWidget> out = new ArrayList<>();
        for (Renderable r : screen.renderables()) if (r instanceof AbstractWidget w && w.visible) out.add(w);
        return out;
    }

    private static int[] box(AbstractWidget w) {
        int[] box = w.drawnBox();
        return box != null ? box : new int[] {w.getX(), w.getY(), w.getX() + w.getWidth(), w.getY() + w.getHeight()};
    }

    /** Clicks the middle of the visible widget whose label is the given text (case aside), as drawn. */
    public static void click(String label) {
        Screen screen = open();
        render();
        for (AbstractWidget w : widgets(screen)) {
            if (!w.getMessage().getString().equalsIgnoreCase(label.strip())) continue;
            int[] box = box(w);
            click((box[0] + box[2]) / 2.0, (box[1] + box[3]) / 2.0);
            return;
        }
        throw new IllegalArgumentException("no widget labelled \"" + label + "\"");
    }

    /** A left click (press and release) at a point on screen. */
    public static void click(double x, double y) {
        Screen screen = open();
        screen.mouseClicked(x, y, 0);
        if (Minecraft.getInstance().screen == screen) screen.mouseReleased(x, y, 0);
    }

    /** Each character typed into the open screen, which hands it to its focused box. */
    public static void type(String text) {
        Screen screen = open();
        GuiEventListener focused = screen.getFocused();
        if (!(focused instanceof EditBox)) throw new IllegalStateException("no text box has focus");
        for (char c : text.toCharArray()) screen.charTyped(c, 0);
    }

    /** A named key pressed on the open screen: enter, escape, backspace, tab, space, up, down, left, right, delete or a letter. */
    public static void key(String name) {
        open().keyPressed(keyCode(name), 0, 0);
    }

    public static int keyCode(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        return switch (n) {
            case "enter", "return" -> 257;
            case "escape", "esc" -> 256;
            case "backspace" -> 259;
            case "tab" -> 258;
            case "space" -> 32;
            case "delete" -> 261;
            case "right" -> 262;
            case "left" -> 263;
            case "down" -> 264;
            case "up" -> 265;
            default -> {
                if (n.length() == 1 && Character.isLetterOrDigit(n.charAt(0))) yield Character.toUpperCase(n.charAt(0));
                throw new IllegalArgumentException("unknown key: " + name);
            }
        };
    }
}
