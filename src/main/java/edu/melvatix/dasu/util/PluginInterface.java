package edu.melvatix.dasu.util;

/**
 * The host's plug-in interface as the plug-in passes it around.
 */
public interface PluginInterface extends org.gudy.azureus2.plugins.PluginInterface {
}
