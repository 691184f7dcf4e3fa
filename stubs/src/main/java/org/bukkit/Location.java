// Stand-in for the server API (Bukkit), written for this project; not the real API.
package org.bukkit;

/** Where a player stands; the stand-in world has no coordinates. */
public class Location {
}
