// Stand-in for NeoForge's net.neoforged.fml.IExtensionPoint.
package net.neoforged.fml;

public interface IExtensionPoint {}
