/*
 * Holds one flotilla's state: the flagship's coupler id, an ordered list of escorts with their
 * formation slots, pending join requests and three flags. Public accessors hand out read-only
 * views, while package-private methods change the lists and flags. save writes everything to NBT,
 * and load rebuilds it, dropping bad or repeated entries.
 */
package uk.co.quaronix.aerowarptics.flotilla;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

/**
 * A flagship, its escorts with their formation slots, pending join requests and settings.
 */
public final class Flotilla {
	private final UUID flagship;
	/**
	 * Records are immutable, so an escort's slot is changed by swapping in a new Member rather
	 * than editing this one.
	 */
	public record Member(UUID coupler, FormationSlot slot) {
	}

	private final List<Member> escorts = new ArrayList<>();

	/**
	 * Join requests waiting for the flagship's answer.
	 */
	private final List<UUID> requests = new ArrayList<>();

	/**
	 * Whether join requests are accepted without asking.
	 */
	private boolean autoAccept = true;

	/**
	 * Whether a call applies to every escort.
	 */
	private boolean beaconCallsAll = true;

	/**
	 * Whether the fleet shares one rift.
	 */
	private boolean sharedRift;

	Flotilla(UUID flagship) {
		this.flagship = flagship;
	}

	public UUID flagship() {
		return flagship;
	}

	public List<Member> escorts() {
		// A view over the live list: callers cannot change it, but they see later changes.
		return Collections.unmodifiableList(escorts);
	}

	public List<UUID> requests() {
		return Collections.unmodifiableList(requests);
	}

	public boolean autoAccept() {
		return autoAccept;
	}

	public boolean beaconCallsAll() {
		return beaconCallsAll;
	}

	public boolean sharedRift() {
		return sharedRift;
	}

	/**
	 * Linear scan returning the first escort with this coupler id, or null when there is none.
	 */
	@Nullable
	public Member member(UUID coupler) {
		for (Member member : escorts) {
			if (member.coupler().equals(coupler)) {
				return member;
			}
		}
		return null;
	}

	public boolean has(UUID coupler) {
		return member(coupler) != null;
	}

	public List<FormationSlot> slots() {
		// A fresh list in escort order, so callers may change it freely.
		List<FormationSlot> out = new ArrayList<>();
		for (Member member : escorts) {
			out.add(member.slot());
		}
		return out;
	}

	// -- registry wiring ---------------------------------------------------

	void add(Member member) {
		// No duplicate or flagship check here, unlike load, which skips both.
		escorts.add(member);
	}

	boolean remove(UUID coupler) {
		// Removes every entry with this coupler and returns true if at least one went.
		return escorts.removeIf(member -> member.coupler().equals(coupler));
	}

	boolean setSlot(UUID coupler, FormationSlot slot) {
		// Replaces the Member at the same index so escort order is kept; returns false if the
		// coupler is not an escort.
		for (int i = 0; i < escorts.size(); i++) {
			if (escorts.get(i).coupler().equals(coupler)) {
				escorts.set(i, new Member(coupler, slot));
				return true;
			}
		}
		return false;
	}

	void addRequest(UUID coupler) {
		// Each coupler is queued at most once, so a repeated request keeps its first place.
		if (!requests.contains(coupler)) {
			requests.add(coupler);
		}
	}

	boolean removeRequest(UUID coupler) {
		return requests.remove(coupler);
	}

	void setAutoAccept(boolean value) {
		this.autoAccept = value;
	}

	void setBeaconCallsAll(boolean value) {
		this.beaconCallsAll = value;
	}

	void setSharedRift(boolean value) {
		this.sharedRift = value;
	}

	// -- persistence -------------------------------------------------------

	CompoundTag save() {
		CompoundTag tag = new CompoundTag();
		tag.putUUID("Flagship", flagship);

		ListTag members = new ListTag();
		for (Member member : escorts) {
			CompoundTag entry = new CompoundTag();
			entry.putUUID("Coupler", member.coupler());
			entry.put("Slot", member.slot().save());
			members.add(entry);
		}
		tag.put("Escorts", members);

		ListTag waiting = new ListTag();
		for (UUID request : requests) {
			// Each id becomes an int-array tag, which is why load reads this list as
			// TAG_INT_ARRAY.
			waiting.add(NbtUtils.createUUID(request));
		}
		tag.put("Requests", waiting);

		tag.putBoolean("AutoAccept", autoAccept);
		tag.putBoolean("BeaconCallsAll", beaconCallsAll);
		tag.putBoolean("SharedRift", sharedRift);
		return tag;
	}

	@Nullable
	static Flotilla load(CompoundTag tag) {
		// Without a flagship id there is no flotilla, so callers must handle null.
		if (!tag.hasUUID("Flagship")) {
			return null;
		}
		Flotilla flotilla = new Flotilla(tag.getUUID("Flagship"));

		ListTag members = tag.getList("Escorts", Tag.TAG_COMPOUND);
		for (int i = 0; i < members.size(); i++) {
			CompoundTag entry = members.getCompound(i);
			if (!entry.hasUUID("Coupler")) {
				continue;
			}
			UUID coupler = entry.getUUID("Coupler");
			// Skip duplicate escorts and the flagship listed as its own escort.
			if (flotilla.has(coupler) || coupler.equals(flotilla.flagship)) {
				continue;
			}
			flotilla.escorts.add(new Member(coupler, FormationSlot.load(entry.getCompound("Slot"))));
		}

		ListTag waiting = tag.getList("Requests", Tag.TAG_INT_ARRAY);
		for (Tag entry : waiting) {
			UUID request = NbtUtils.loadUUID(entry);
			// A request from a coupler that is already an escort is dropped.
			if (!flotilla.has(request)) {
				flotilla.addRequest(request);
			}
		}

		// Missing keys read as the flag's default.
		flotilla.autoAccept = !tag.contains("AutoAccept") || tag.getBoolean("AutoAccept");
		flotilla.beaconCallsAll = !tag.contains("BeaconCallsAll") || tag.getBoolean("BeaconCallsAll");
		// A missing SharedRift reads as false, matching its field default; the two flags above
		// read as true when absent.
		flotilla.sharedRift = tag.getBoolean("SharedRift");
		return flotilla;
	}
}
