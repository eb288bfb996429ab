// Stand-in for the Paper API's org.bukkit.configuration.serialization.ConfigurationSerializable: an object that
// writes itself as a map and is read back by a static deserialize(Map) (or valueOf(Map), or a Map constructor).
package org.bukkit.configuration.serialization;

import java.util.Map;

public interface ConfigurationSerializable {

    Map<String, Object> serialize();
}
