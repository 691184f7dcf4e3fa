// Stand-in for PlaceholderAPI, written for this project; not the real plug-in.
package me.clip.placeholderapi.expansion;

import org.bukkit.OfflinePlayer;

import me.clip.placeholderapi.PlaceholderAPI;

/** Answers %identifier_params% once registered. */
public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();
    public abstract String getAuthor();
    public abstract String getVersion();

    public boolean persist() { return false; }
    public boolean canRegister() { return true; }

    /** Null leaves the placeholder as typed. */
    public String onRequest(OfflinePlayer player, String params) { return null; }

    public boolean register() {
        return canRegister() && PlaceholderAPI.registerExpansion(this);
    }
}
