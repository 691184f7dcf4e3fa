// Stand-in for the server API (Bukkit), written for this project; not the real API.
package org.bukkit.permissions;

/** One permission node a player has. */
public class PermissionAttachmentInfo {
    private final String permission;

    public PermissionAttachmentInfo(String permission) {
        this.permission = permission;
    }

    public String getPermission() { return permission; }
}
