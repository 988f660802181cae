// Stand-in for GeckoLib: a model's bones. No geometry file is read here, so a bone exists, at rest, once it is asked for.
package software.bernie.geckolib.cache.object;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class BakedGeoModel {
    private final Map<String, GeoBone> bones = new LinkedHashMap<>();

    public Optional<GeoBone> getBone(String name) {
        return Optional.of(bones.computeIfAbsent(name, GeoBone::new));
    }

    public Collection<GeoBone> topLevelBones() { return bones.values(); }
}
