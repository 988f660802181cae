// Stand-in for GeckoLib: a block entity animated by GeckoLib.
package software.bernie.geckolib.animatable;

public interface GeoBlockEntity extends GeoAnimatable {
}
