// Stand-in for the Paper API's org.bukkit.configuration.file.YamlConfigurationOptions.
package org.bukkit.configuration.file;

/**
 * Unlike Bukkit's class, this one offers no indent or width settings.
 */
public class YamlConfigurationOptions extends FileConfigurationOptions {

    protected YamlConfigurationOptions(YamlConfiguration configuration) {
        super(configuration);
    }

    @Override
    public YamlConfigurationOptions copyDefaults(boolean value) {
        super.copyDefaults(value);
        return this;
    }

    @Override
    public YamlConfigurationOptions header(String value) {
        super.header(value);
        return this;
    }
}
