// Stand-in for Create: a kinetic network: its members' stress against the capacity its sources give.
package com.simibubi.create.content.kinetics;

import java.util.LinkedHashMap;
import java.util.Map;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

public class KineticNetwork {
    public final Long id;
    private final Map<KineticBlockEntity, Float> members = new LinkedHashMap<>();
    private float capacity;

    public KineticNetwork(Long id, float capacity) {
        this.id = id;
        this.capacity = capacity;
    }

    public void add(KineticBlockEntity be) { members.put(be, be.calculateStressApplied()); }
    public void remove(KineticBlockEntity be) { members.remove(be); }
    public boolean isEmpty() { return members.isEmpty(); }

    /** Records a member's new stress impact per rpm. */
    public void updateStressFor(KineticBlockEntity be, float stress) {
        if (members.containsKey(be)) members.put(be, stress);
    }

    /** The stress on the network: each member's impact times how fast it turns. */
    public float calculateStress() {
        float sum = 0;
        for (Map.Entry<KineticBlockEntity, Float> e : members.entrySet())
            sum += e.getValue() * Math.abs(e.getKey().getTheoreticalSpeed());
        return sum;
    }

    public float calculateCapacity() { return capacity; }
    public void setCapacity(float capacity) { this.capacity = capacity; }

    public boolean isOverStressed() { return calculateStress() > capacity; }
}
