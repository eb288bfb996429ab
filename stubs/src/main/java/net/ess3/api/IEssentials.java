// Stand-in for EssentialsX's net.ess3.api.IEssentials: the Essentials plugin (only the member the plugin calls).
package net.ess3.api;

import java.util.UUID;

import com.earth2me.essentials.User;

import org.bukkit.plugin.Plugin;

public interface IEssentials extends Plugin {

    /** The player's user record, or null if Essentials has none. */
    User getUser(UUID uuid);
}
