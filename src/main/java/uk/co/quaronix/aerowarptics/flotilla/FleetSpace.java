package uk.co.quaronix.aerowarptics.flotilla;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.Vector3dc;

import uk.co.quaronix.aerowarptics.airship.Airship;

/**
 * Conversions between world space and formation space, which is measured in the flagship's
 * ship space from the flagship's centre.
 */
public final class FleetSpace {
	private FleetSpace() {
	}

	/** The flagship's centre, in its own ship space: the origin of formation space. */
	public static Vec3 centreInShip(Airship flagship) {
		Vector3d centre = flagship.centre(new Vector3d());
		return flagship.toShip(new Vec3(centre.x, centre.y, centre.z));
	}

	/**
	 * The formation slot of a world-space point, relative to the flagship's centre and bow.
	 */
	public static FormationSlot slotOf(Airship flagship, Direction shipDirection, Vector3dc worldCentre) {
		// Both points go into the flagship's ship space before subtracting, so the offset follows
		// the flagship's own axes whatever its rotation.
		Vec3 origin = centreInShip(flagship);
		Vec3 point = flagship.toShip(new Vec3(worldCentre.x(), worldCentre.y(), worldCentre.z()));
		double rawDx = point.x - origin.x;
		double rawDz = point.z - origin.z;
		double rawDy = point.y - origin.y;
		// Formation.toSlot takes dx, dy, dz in that order, while the subtraction above computes dz
		// before dy.
		return Formation.toSlot(rawDx, rawDy, rawDz,
				shipDirection.getStepX(), shipDirection.getStepZ());
	}

	/** The formation slot of an escort's centre. */
	public static FormationSlot slotOf(Airship flagship, Direction shipDirection, Airship escort) {
		return slotOf(flagship, shipDirection, escort.centre(new Vector3d()));
	}

	/** Where slot {@code slot} sits in the world: the inverse of {@link #slotOf}. */
	public static Vec3 worldOf(Airship flagship, Direction shipDirection, FormationSlot slot) {
		Vec3 origin = centreInShip(flagship);
		double[] local = Formation.toShip(slot, shipDirection.getStepX(), shipDirection.getStepZ());
		return flagship.toWorld(origin.add(local[0], local[1], local[2]));
	}

	/** A slot's offset as a world-space direction vector. */
	public static Vector3d worldStep(Airship flagship, Direction shipDirection, FormationSlot slot) {
		double[] local = Formation.toShip(slot, shipDirection.getStepX(), shipDirection.getStepZ());
		// This transforms a direction, with no translation, unlike worldOf, which adds the centre
		// and maps a point.
		return flagship.toWorldDirection(new Vector3d(local[0], local[1], local[2]));
	}

	/**
	 * A ship's footprint, from its inclusive ship-space block bounds.
	 */
	public static Formation.Footprint footprint(Airship ship) {
		BoundingBox3ic box = ship.shipBounds();
		// Bounds are inclusive, so each size is max - min + 1. For example, minX 0 and maxX 4 give
		// a width of 5.
		return Formation.Footprint.ofBox(
				box.maxX() - box.minX() + 1, box.maxY() - box.minY() + 1, box.maxZ() - box.minZ() + 1);
	}
}
