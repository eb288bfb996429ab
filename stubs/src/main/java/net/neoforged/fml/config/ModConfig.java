// Stand-in for NeoForge's net.neoforged.fml.config.ModConfig (a spec and the file it loads from).
package net.neoforged.fml.config;

import net.neoforged.fml.ModContainer;

public class ModConfig {

    public enum Type { COMMON, CLIENT, SERVER, STARTUP }

    private final IConfigSpec spec;
    private final String fileName;

    /**
     * The type and container are dropped; NeoForge keeps both.
     */
    public ModConfig(Type type, IConfigSpec spec, ModContainer container, String fileName) {
        this.spec = spec;
        this.fileName = fileName;
    }

    public IConfigSpec getSpec() { return spec; }

    public String getFileName() { return fileName; }
}
