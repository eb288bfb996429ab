// Stand-in for the LuckPerms plugin: on enable it registers, with the real LuckPerms API's provider, a LuckPerms whose
// player adapter answers meta values per player (set by the console's "meta" line); nothing else of the API works.
package standin.paper.plugins;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.platform.PlayerAdapter;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class LuckPermsStandIn extends JavaPlugin {

    private final Map<UUID, Map<String, String>> meta = new ConcurrentHashMap<>();

    private final LuckPerms api = proxy(LuckPerms.class, (method, args) -> method.getName().equals("getPlayerAdapter")
            ? proxy(PlayerAdapter.class, (m, a) -> m.getName().equals("getMetaData") ? metaOf(((Player) a[0]).getUniqueId()) : null)
            : null);

    public void setMeta(UUID player, String key, String value) {
        meta.computeIfAbsent(player, id -> new ConcurrentHashMap<>()).put(key, value);
    }

    private CachedMetaData metaOf(UUID player) {
        // Gives only values set for this player; LuckPerms also merges meta inherited from groups.
        return proxy(CachedMetaData.class, (m, a) -> m.getName().equals("getMetaValue") && a.length == 1
                ? meta.getOrDefault(player, Map.of()).get((String) a[0]) : null);
    }

    @Override
    public void onEnable() {
        provider("register", api);
    }

    @Override
    public void onDisable() {
        provider("unregister");
    }

    /** LuckPerms hands its instance to the provider through package-private methods. */
    private static void provider(String name, Object... args) {
        try {
            Method method = args.length == 0 ? LuckPermsProvider.class.getDeclaredMethod(name)
                    : LuckPermsProvider.class.getDeclaredMethod(name, LuckPerms.class);
            method.setAccessible(true);
            method.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot " + name + " the LuckPerms API", e);
        }
    }

    /** An implementation of the interface answering what {@code answer} knows (non-null) and failing on the rest. */
    private static <T> T proxy(Class<T> type, BiFunction<Method, Object[], Object> answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            Object[] a = args == null ? new Object[0] : args;
            switch (method.getName()) {
                case "equals":
                    return self == a[0];
                case "hashCode":
                    return System.identityHashCode(self);
                case "toString":
                    return "LuckPerms stand-in " + type.getSimpleName();
                default:
                    Object result = answer.apply(method, a);
                    // getMetaValue may answer null, as LuckPerms does for an unset key; every
                    // other unanswered method throws, unlike LuckPerms.
                    if (result == null && !method.getName().equals("getMetaValue")) throw new UnsupportedOperationException(method.getName());
                    return result;
            }
        }));
    }
}
