// Stand-in for Minecraft: bakes an element face into a quad: four corners of the box face with their UVs on the sprite.
package net.minecraft.client.renderer.block.model;

import org.joml.Vector3f;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.ModelState;
import net.minecraft.core.Direction;

public class FaceBakery {
    /** Each vertex: x, y, z (float bits), colour, u, v (float bits), light, normal. */
    public static final int VERTEX_INTS = 8;

    public BakedQuad bakeQuad(Vector3f from, Vector3f to, BlockElementFace face, TextureAtlasSprite sprite, Direction direction,
            ModelState state, BlockElementRotation rotation, boolean shade) {
        float[][] corners = corners(from, to, direction);
        float[] uv = face.uv().uvs;
        float[][] uvs = {{uv[0], uv[1]}, {uv[0], uv[3]}, {uv[2], uv[3]}, {uv[2], uv[1]}};
        int[] vertices = new int[4 * VERTEX_INTS];
        for (int i = 0; i < 4; i++) {
            int at = i * VERTEX_INTS;
            vertices[at] = Float.floatToRawIntBits(corners[i][0] / 16F);
            vertices[at + 1] = Float.floatToRawIntBits(corners[i][1] / 16F);
            vertices[at + 2] = Float.floatToRawIntBits(corners[i][2] / 16F);
            vertices[at + 3] = -1;
            vertices[at + 4] = Float.floatToRawIntBits(sprite.getU(uvs[i][0] / 16F));
            vertices[at + 5] = Float.floatToRawIntBits(sprite.getV(uvs[i][1] / 16F));
        }
        return new BakedQuad(vertices, face.tintIndex(), direction, sprite, shade);
    }

    /** The face's corners, counter-clockwise seen from outside, starting top-left. */
    private static float[][] corners(Vector3f f, Vector3f t, Direction d) {
        return switch (d) {
            case DOWN -> new float[][] {{f.x, f.y, t.z}, {f.x, f.y, f.z}, {t.x, f.y, f.z}, {t.x, f.y, t.z}};
            case UP -> new float[][] {{f.x, t.y, f.z}, {f.x, t.y, t.z}, {t.x, t.y, t.z}, {t.x, t.y, f.z}};
            case NORTH -> new float[][] {{t.x, t.y, f.z}, {t.x, f.y, f.z}, {f.x, f.y, f.z}, {f.x, t.y, f.z}};
            case SOUTH -> new float[][] {{f.x, t.y, t.z}, {f.x, f.y, t.z}, {t.x, f.y, t.z}, {t.x, t.y, t.z}};
            case WEST -> new float[][] {{f.x, t.y, f.z}, {f.x, f.y, f.z}, {f.x, f.y, t.z}, {f.x, t.y, t.z}};
            case EAST -> new float[][] {{t.x, t.y, t.z}, {t.x, f.y, t.z}, {t.x, f.y, f.z}, {t.x, t.y, f.z}};
        };
    }
}
