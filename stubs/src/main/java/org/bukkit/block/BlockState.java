// Stand-in for the Paper API's org.bukkit.block.BlockState (here only the state an item carries).
package org.bukkit.block;

public interface BlockState {
}
