/*
 * Static entry point to the core API. getCore() hands out the running plug-in's data store as
 * Core, so calls throw a NullPointerException before onEnable or after onDisable.
 */
package com.ralrolix.api;

import com.ralrolix.RalroLixPlugin;
import com.ralrolix.api.claim.Claim;

import java.util.List;
import java.util.UUID;

public final class RalroLix {

    private RalroLix() {
    }

    public static Core getCore() {
        return RalroLixPlugin.getInstance().dataStore;
    }

    public interface Core {

        List<Claim> getAllClaims();

        boolean deleteAdminClaimSnapshot(String group, String name);

        boolean deletePublicClaimSnapshot(String group, String name);

        boolean deleteAdminClaimGroup(String name);

        boolean deletePlayerClaimGroup(UUID playerUniqueId, String name);
    }
}
