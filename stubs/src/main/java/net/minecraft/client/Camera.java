// Stand-in for Minecraft: the camera, at the eyes of the camera entity (the local player unless a screen moved it).
package net.minecraft.client;

import org.joml.Vector3f;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Entity entity() { return Minecraft.getInstance().getCameraEntity(); }

    public Entity getEntity() { return entity(); }
    public Vec3 getPosition() { return entity() == null ? Vec3.ZERO : entity().getEyePosition(); }
    public float getXRot() { return entity() == null ? 0F : entity().getXRot(); }
    public float getYRot() { return entity() == null ? 0F : entity().getYRot(); }

    public Vector3f getLookVector() {
        Vec3 look = entity() == null ? new Vec3(0, 0, 1) : entity().getLookAngle();
        return new Vector3f((float) look.x, (float) look.y, (float) look.z);
    }

    public FogType getFluidInCamera() { return FogType.NONE; }
    public boolean isInitialized() { return entity() != null; }
}
