// Stand-in for NeoForge: the player's use, attack or pick-block key, before the game acts on it.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraft.world.InteractionHand;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class InputEvent extends Event {
    public static class InteractionKeyMappingTriggered extends InputEvent implements ICancellableEvent {
        private final int button;
        private final KeyMapping key;
        private final InteractionHand hand;
        private boolean swingHand = true;

        public InteractionKeyMappingTriggered(int button, KeyMapping key, InteractionHand hand) {
            this.button = button;
            this.key = key;
            this.hand = hand;
        }

        public boolean isAttack() { return button == 0; }
        public boolean isUseItem() { return button == 1; }
        public boolean isPickBlock() { return button == 2; }
        public KeyMapping getKeyMapping() { return key; }
        public InteractionHand getHand() { return hand; }
        public void setSwingHand(boolean swing) { swingHand = swing; }
        public boolean shouldSwingHand() { return swingHand; }
    }
}
