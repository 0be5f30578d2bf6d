package com.ralrolix.claim;

import com.ralrolix.api.claim.Claim;
import com.ralrolix.api.claim.ClaimTypes;
import com.ralrolix.lib.flowpowered.math.vector.Vector3i;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * The claims of one world: its top-level claims with their children, and the wilderness claim
 * that holds every position no claim does.
 */
public class GDClaimManager {

    private final UUID worldUniqueId;
    private final String worldName;
    private final GDClaim wildernessClaim;
    private final List<Claim> worldClaims = new CopyOnWriteArrayList<>();
    private final Map<UUID, GDClaim> claimsByUUID = new ConcurrentHashMap<>();

    public GDClaimManager(World world) {
        this.worldUniqueId = world.getUID();
        this.worldName = world.getName();
        this.wildernessClaim = new GDClaim(this.worldUniqueId, new Vector3i(-30000000, 0, -30000000),
                new Vector3i(30000000, world.getMaxHeight(), 30000000), this.worldUniqueId, ClaimTypes.WILDERNESS, null, null);
    }

    public UUID getWorldUniqueId() {
        return this.worldUniqueId;
    }

    public String getWorldName() {
        return this.worldName;
    }

    public GDClaim getWildernessClaim() {
        return this.wildernessClaim;
    }

    /**
     * The top-level claims of the world, without the wilderness.
     */
    public List<Claim> getWorldClaims() {
        return new ArrayList<>(this.worldClaims);
    }

    /**
     * Every claim of the world, children included, without the wilderness.
     */
    public Collection<GDClaim> getAllClaims() {
        return new ArrayList<>(this.claimsByUUID.values());
    }

    /**
     * Adds the claim, and its children, under its parent or as a top-level claim.
     */
    public void addClaim(GDClaim claim) {
        this.claimsByUUID.put(claim.getUniqueId(), claim);
        if (!claim.getParent().isPresent() && !this.worldClaims.contains(claim)) {
            this.worldClaims.add(claim);
        }
        for (Claim child : claim.getChildren(false)) {
            this.addClaim((GDClaim) child);
        }
    }

    public GDClaim getClaimByUUID(UUID uniqueId) {
        return this.claimsByUUID.get(uniqueId);
    }

    /**
     * The innermost claim holding the block at the location, else the wilderness.
     */
    public GDClaim getClaimAt(Location location) {
        final int x = location.getBlockX();
        final int y = location.getBlockY();
        final int z = location.getBlockZ();
        GDClaim found = this.wildernessClaim;
        Collection<? extends Claim> candidates = this.worldClaims;
        boolean descended = true;
        while (descended) {
            descended = false;
            for (Claim candidate : candidates) {
                final GDClaim claim = (GDClaim) candidate;
                if (claim.contains(x, y, z)) {
                    found = claim;
                    candidates = claim.getChildren(false);
                    descended = true;
                    break;
                }
            }
        }
        return found;
    }
}
