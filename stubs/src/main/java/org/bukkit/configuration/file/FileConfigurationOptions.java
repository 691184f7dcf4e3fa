// Stand-in for the server API (Bukkit), written for this project; not the real API.
package org.bukkit.configuration.file;

public class FileConfigurationOptions {
    private boolean copyDefaults;

    /** When on, saving writes the defaults' values under the set ones. */
    public FileConfigurationOptions copyDefaults(boolean value) {
        copyDefaults = value;
        return this;
    }

    public boolean copyDefaults() { return copyDefaults; }
}
