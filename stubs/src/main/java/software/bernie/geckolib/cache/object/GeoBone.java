// Stand-in for GeckoLib: one named part of a model, posed by rotation and position.
package software.bernie.geckolib.cache.object;

public class GeoBone {
    private final String name;
    private float rotX, rotY, rotZ;
    private float posX, posY, posZ;

    public GeoBone(String name) { this.name = name; }

    public String getName() { return name; }

    public float getRotX() { return rotX; }
    public float getRotY() { return rotY; }
    public float getRotZ() { return rotZ; }
    /**
     * These setters only store; GeckoLib's also mark the bone's rotation or position changed.
     */
    public void setRotX(float v) { rotX = v; }
    public void setRotY(float v) { rotY = v; }
    public void setRotZ(float v) { rotZ = v; }

    public float getPosX() { return posX; }
    public float getPosY() { return posY; }
    public float getPosZ() { return posZ; }
    public void setPosX(float v) { posX = v; }
    public void setPosY(float v) { posY = v; }
    public void setPosZ(float v) { posZ = v; }
}
