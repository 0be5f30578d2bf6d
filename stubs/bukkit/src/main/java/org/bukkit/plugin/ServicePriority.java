// Stand-in for the Bukkit server API: priority of a registered service provider.
package org.bukkit.plugin;

public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
