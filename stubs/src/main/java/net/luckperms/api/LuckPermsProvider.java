// Stand-in for the LuckPerms API, written for this project; not the real plug-in.
package net.luckperms.api;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * get() up to getMetaData().getPrefix(): every type on that path is public, so callers can reach
 * it by reflection. Prefixes are set per player by the host's console.
 */
public final class LuckPermsProvider {
    private static final Map<UUID, String> PREFIXES = new ConcurrentHashMap<>();
    private static final LuckPerms INSTANCE = new LuckPerms();

    private LuckPermsProvider() {}

    public static LuckPerms get() { return INSTANCE; }

    /** A null prefix clears it. */
    public static void setPrefix(UUID player, String prefix) {
        if (prefix == null) PREFIXES.remove(player); else PREFIXES.put(player, prefix);
    }

    public static void clearPrefixes() { PREFIXES.clear(); }

    public static final class LuckPerms {
        public UserManager getUserManager() { return new UserManager(); }
    }

    public static final class UserManager {
        public User getUser(UUID id) { return new User(id); }
    }

    public static final class User {
        private final UUID id;

        User(UUID id) { this.id = id; }

        public CachedDataManager getCachedData() { return new CachedDataManager(id); }
    }

    public static final class CachedDataManager {
        private final UUID id;

        CachedDataManager(UUID id) { this.id = id; }

        public CachedMetaData getMetaData() { return new CachedMetaData(PREFIXES.get(id)); }
    }

    public static final class CachedMetaData {
        private final String prefix;

        CachedMetaData(String prefix) { this.prefix = prefix; }

        public String getPrefix() { return prefix; }
    }
}
