// Stand-in for Blaze3D: a shader uniform; values are accepted and dropped.
package com.mojang.blaze3d.shaders;

import org.joml.Matrix4f;

public class AbstractUniform {
    public void set(float x) { }
    public void set(float x, float y) { }
    public void set(float x, float y, float z) { }
    public void set(float x, float y, float z, float w) { }
    public void set(int x) { }
    public void set(Matrix4f m) { }
}
