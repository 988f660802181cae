package uk.co.quaronix.aerowarptics.client.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.BlockElementFace;
import net.minecraft.client.renderer.block.model.BlockFaceUV;
import net.minecraft.client.renderer.block.model.FaceBakery;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.Material;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ModelState;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.client.model.geometry.IGeometryBakingContext;
import net.neoforged.neoforge.client.model.geometry.IGeometryLoader;
import net.neoforged.neoforge.client.model.geometry.IUnbakedGeometry;

import org.joml.Vector3f;

import uk.co.quaronix.aerowarptics.AeroWarptics;

/**
 * Unbaked geometry for connected-texture block models.
 */
@OnlyIn(Dist.CLIENT)
public final class ConnectedGeometry implements IUnbakedGeometry<ConnectedGeometry> {

    /**
     * The loader id block models name in their {@code loader} key.
     */
    public static final ResourceLocation LOADER = AeroWarptics.id("connected");

    /**
     * Whether each face is one whole quad from the full tile set rather than four quarters from the
     * compact one.
     */
    private final boolean full;
    /**
     * The tiles to read the block's sprites from, numbered from zero upwards. A full set is found at
     * {@code <tiles>/0 ... <tiles>/46}, a compact one at {@code <tiles>/0 ... <tiles>/4}.
     */
    private final ResourceLocation tiles;
    /**
     * Empty when the model has no connect_with, which makes the block join only its own kind.
     */
    private final List<ConnectedBakedModel.Match> connectWith;

    private ConnectedGeometry(boolean full, ResourceLocation tiles, List<ConnectedBakedModel.Match> connectWith) {
        this.full = full;
        this.tiles = tiles;
        this.connectWith = connectWith;
    }

    @Override
    public BakedModel bake(
            IGeometryBakingContext context,
            ModelBaker baker,
            Function<Material, TextureAtlasSprite> sprites,
            ModelState state,
            ItemOverrides overrides
    ) {
        // Sprites are read from tiles/0 up to tiles/46 for a full model, or up to tiles/4 for a
        // compact one. Each index is the tile number ConnectedLayout returns.
        int count = this.full ? ConnectedLayout.FULL_TILES : ConnectedLayout.COMPACT_TILES;
        TextureAtlasSprite[] tileSprites = new TextureAtlasSprite[count];
        for (int tile = 0; tile < count; tile++) {
            tileSprites[tile] = sprites.apply(new Material(
                    TextureAtlas.LOCATION_BLOCKS,
                    this.tiles.withSuffix("/" + tile)
            ));
        }
        // Without a particle material the particle is tile 0, the unjoined tile in either layout.
        TextureAtlasSprite particle = context.hasMaterial("particle")
                ? sprites.apply(context.getMaterial("particle"))
                : tileSprites[0];

        FaceBakery bakery = new FaceBakery();
        BakedQuad[][][] quads = new BakedQuad[6][][];
        for (Direction face : Direction.values()) {
            // Every face holds every tile for every part, so getQuads only indexes and never
            // bakes.
            int parts = this.full ? 1 : 4;
            quads[face.get3DDataValue()] = new BakedQuad[parts][count];
            for (int part = 0; part < parts; part++) {
                // The full box covers the whole block, and the baker takes only the face's own
                // plane from it.
                float[][] box = this.full
                        ? new float[][] {{0, 0, 0}, {16, 16, 16}}
                        : quarter(face, part);
                for (int tile = 0; tile < count; tile++) {
                    // The face culls against its own direction and takes no tint. It names no
                    // texture because the sprite is handed over directly.
                    BlockElementFace element = new BlockElementFace(
                            face,
                            -1,
                            "",
                            new BlockFaceUV(uvs(face, box), 0)
                    );
                    quads[face.get3DDataValue()][part][tile] = bakery.bakeQuad(
                            new Vector3f(box[0][0], box[0][1], box[0][2]),
                            new Vector3f(box[1][0], box[1][1], box[1][2]),
                            element,
                            tileSprites[tile],
                            face,
                            state,
                            null,
                            true
                    );
                }
            }
        }
        return new ConnectedBakedModel(
                this.full,
                quads,
                this.connectWith,
                particle,
                context.useAmbientOcclusion(),
                context.isGui3d(),
                context.useBlockLight(),
                context.getTransforms(),
                context.getRenderType(context.getRenderTypeHint()),
                overrides
        );
    }

    /**
     * The box, in sixteenths, of one quarter of a face, quarters ordered up-left, up-right,
     * down-left, down-right as seen from outside the face.
     */
    static float[][] quarter(Direction face, int part) {
        // Example: for the north face's up-left quarter, right is west and up is up. The box is
        // cut to x 8..16 and y 8..16, and its uvs run from 0,0 to 8,8, the top-left of the sprite.
        float[] from = {0, 0, 0};
        float[] to = {16, 16, 16};
        boolean rightHalf = part == 1 || part == 3;
        boolean upperHalf = part == 0 || part == 1;

        halve(from, to, ConnectedBakedModel.right(face), rightHalf);
        halve(from, to, ConnectedBakedModel.up(face), upperHalf);
        return new float[][] {from, to};
    }

    /**
     * Cuts the box along the direction's axis to the half that lies towards the direction, or to the
     * half that lies away from it.
     */
    private static void halve(float[] from, float[] to, Direction direction, boolean towards) {
        // Axis order x, y, z matches the array slots 0, 1, 2.
        int axis = direction.getAxis().ordinal();
        boolean positive = direction.getAxisDirection() == Direction.AxisDirection.POSITIVE;
        if (towards == positive) {
            from[axis] = 8;
        } else {
            to[axis] = 8;
        }
    }

    /**
     * The UV rectangle, in sixteenths, that the given face of the box maps to.
     */
    static float[] uvs(Direction face, float[][] box) {
        float[] from = box[0];
        float[] to = box[1];
        // Maps the box onto the face as seen from outside, so each quarter box reads its own
        // quarter of the sprite. The full box gives 0,0 to 16,16 on every face.
        return switch (face) {
            case DOWN -> new float[] {from[0], 16 - to[2], to[0], 16 - from[2]};
            case UP -> new float[] {from[0], from[2], to[0], to[2]};
            case NORTH -> new float[] {16 - to[0], 16 - to[1], 16 - from[0], 16 - from[1]};
            case SOUTH -> new float[] {from[0], 16 - to[1], to[0], 16 - from[1]};
            case WEST -> new float[] {from[2], 16 - to[1], to[2], 16 - from[1]};
            case EAST -> new float[] {16 - to[2], 16 - to[1], 16 - from[2], 16 - from[1]};
        };
    }

    /**
     * Reads the loader's keys: {@code method} is {@code full} or {@code compact} and {@code tiles}
     * names the directory the sprites sit in, while {@code connect_with} is an optional list of
     * blocks to reach across to, each as a bare id or as an id with the properties to match.
     */
    public static final class Loader implements IGeometryLoader<ConnectedGeometry> {

        public static final ConnectedGeometry.Loader INSTANCE = new ConnectedGeometry.Loader();

        private Loader() {}

        @Override
        public ConnectedGeometry read(JsonObject json, JsonDeserializationContext context) throws JsonParseException {
            // method is required; any value other than full or compact fails the load with that
            // value named.
            String method = GsonHelper.getAsString(json, "method");
            boolean full = switch (method) {
                case "full" -> true;
                case "compact" -> false;
                default -> throw new JsonParseException(
                        "a connected model's method is full or compact, not " + method
                );
            };
            ResourceLocation tiles = ResourceLocation.parse(GsonHelper.getAsString(json, "tiles"));

            List<ConnectedBakedModel.Match> connectWith = new ArrayList<>();
            // A missing connect_with leaves the list empty; a present one must be an array.
            if (json.has("connect_with")) {
                for (JsonElement entry : GsonHelper.getAsJsonArray(json, "connect_with")) {
                    connectWith.add(match(entry));
                }
            }
            // Stored as an immutable copy that every baked model from this geometry shares.
            return new ConnectedGeometry(full, tiles, List.copyOf(connectWith));
        }

        private static ConnectedBakedModel.Match match(JsonElement entry) {
            // A bare string names a block that joins in any state.
            if (entry.isJsonPrimitive()) {
                return new ConnectedBakedModel.Match(
                        ResourceLocation.parse(entry.getAsString()),
                        Map.of()
                );
            }
            JsonObject object = entry.getAsJsonObject();
            Map<String, String> properties = new LinkedHashMap<>();
            if (object.has("properties")) {
                for (Map.Entry<String, JsonElement> property
                        : GsonHelper.getAsJsonObject(object, "properties").entrySet()) {
                    // Values are read as strings, so a JSON true or 3 compares as "true" or "3".
                    // An array or object value throws.
                    properties.put(property.getKey(), property.getValue().getAsString());
                }
            }
            // block is required on the object form. properties may be left out, in which case any
            // state matches.
            return new ConnectedBakedModel.Match(
                    ResourceLocation.parse(GsonHelper.getAsString(object, "block")),
                    Map.copyOf(properties)
            );
        }
    }
}
