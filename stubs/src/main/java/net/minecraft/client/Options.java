// Stand-in for Minecraft: the client's video and control settings, at their defaults.
package net.minecraft.client;

public class Options {
    public boolean hideGui;
    public final KeyMapping keyUse = new KeyMapping("key.use");
    public final KeyMapping keyAttack = new KeyMapping("key.attack");
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final OptionInstance<GraphicsStatus> graphicsMode = new OptionInstance<>(GraphicsStatus.FANCY);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);
    private final OptionInstance<Boolean> hideLightningFlash = new OptionInstance<>(false);
    private final OptionInstance<CloudStatus> cloudStatus = new OptionInstance<>(CloudStatus.FANCY);

    public CameraType getCameraType() { return cameraType; }
    public void setCameraType(CameraType type) { cameraType = type; }
    public OptionInstance<GraphicsStatus> graphicsMode() { return graphicsMode; }
    public OptionInstance<Integer> renderDistance() { return renderDistance; }
    public OptionInstance<Boolean> hideLightningFlash() { return hideLightningFlash; }
    /**
     * Gives the setting as it is; Minecraft gives OFF when the render distance is under 4.
     */
    public CloudStatus getCloudsType() { return cloudStatus.get(); }
}
