// Stand-in for the NeoForge launcher: it starts the stand-in game (Host) on a mod and feeds it the console's lines.
// Each start loads the stand-ins and the mod afresh in a class loader of its own, so it is a new game as a new
// process would be.
package standin.neoforge;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.function.Consumer;

/**
 * {@code java standin.neoforge.HostMain [--mod JAR_OR_FOLDER] [--dir DIR]} (the mod on the class path when no
 * --mod; DIR holds config/ and world/, default run). Console lines:
 * <pre>
 * join NAME                 a player joins; the first is the local client player (an op), whose screens are shown
 * NAME /ahmoney ...         NAME runs a command
 * give NAME ITEM_ID [N]     N of the item into NAME's inventory        inv NAME    NAME's inventory
 * use NAME BLOCK_ID         NAME right-clicks the block (placed on first use)
 * screen                    one frame: block entity renderers, HUD, and the open screen with its widgets
 * press LABEL | type FIELD TEXT | click X Y | scroll X Y AMOUNT     input to the open screen
 * stop                      stop the server (saved data is written) and exit
 * </pre>
 */
public final class HostMain {

    private HostMain() {}

    public static void main(String[] args) throws Exception {
        Path dir = Path.of("run");
        Path mod = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--dir" -> dir = Path.of(args[i + 1]);
                case "--mod" -> mod = Path.of(args[i + 1]);
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        Consumer<String> host = start(dir, mod, System.out::println);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            host.accept(line);
            if (line.trim().equals("stop")) return;
        }
        host.accept("stop");
    }

    /** Starts a game on the mod at the jar or folder (null: the one whose mods.toml is on the class path). */
    @SuppressWarnings("unchecked")
    public static Consumer<String> start(Path dir, Path mod, Consumer<String> out) throws Exception {
        URL modRoot = mod != null ? mod.toUri().toURL() : classPathMod();
        URL stubs = HostMain.class.getProtectionDomain().getCodeSource().getLocation();
        ClassLoader loader = new URLClassLoader(new URL[] {stubs, modRoot}, HostMain.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    if (loaded != null) return loaded;
                    try {
                        return findClass(name);
                    } catch (ClassNotFoundException e) {
                        return super.loadClass(name, resolve);
                    }
                }
            }
        };
        return (Consumer<String>) loader.loadClass("standin.neoforge.Host").getConstructor(Path.class, Path.class, Consumer.class)
                .newInstance(dir, Path.of(modRoot.toURI()), out);
    }

    private static URL classPathMod() throws Exception {
        String toml = "META-INF/neoforge.mods.toml";
        URL found = HostMain.class.getClassLoader().getResource(toml);
        if (found == null) throw new IllegalStateException("No --mod given and no " + toml + " on the class path");
        String root = found.toString().substring(0, found.toString().length() - toml.length());
        return new URL(root.startsWith("jar:") ? root.substring(4, root.length() - 2) : root);
    }
}
