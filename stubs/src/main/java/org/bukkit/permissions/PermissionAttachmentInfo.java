// Stand-in for the server API (Bukkit), written for this project; not the real API.
package org.bukkit.permissions;

/** One permission node a player has, and its value. */
public class PermissionAttachmentInfo {
    private final String permission;
    private final boolean value;

    public PermissionAttachmentInfo(String permission, boolean value) {
        this.permission = permission;
        this.value = value;
    }

    public String getPermission() { return permission; }
    public boolean getValue() { return value; }
}
