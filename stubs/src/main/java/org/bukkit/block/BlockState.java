// Stand-in for the server API (Bukkit), written for this project; not the real API.
package org.bukkit.block;

public interface BlockState {
}
