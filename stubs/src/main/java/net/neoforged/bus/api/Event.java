// Stand-in for NeoForge's net.neoforged.bus.api.Event.
package net.neoforged.bus.api;

public abstract class Event {}
