// Stand-in for Blaze3D: the game window, 1280x720 at GUI scale 3.
package com.mojang.blaze3d.platform;

public class Window {
    public int getWidth() { return 1280; }
    public int getHeight() { return 720; }
    public double getGuiScale() { return 3.0; }
    public int getGuiScaledWidth() { return (int) Math.ceil(getWidth() / getGuiScale()); }
    public int getGuiScaledHeight() { return (int) Math.ceil(getHeight() / getGuiScale()); }
}
