// Stand-in for the Paper API's org.bukkit.block.BlockState (here only the state an item carries).
package org.bukkit.block;

import org.bukkit.Material;

public interface BlockState {

    Material getType();
}
