package at.letto.math.plugins;

import java.util.regex.Pattern;

/** Syntax of plugin tags in question texts: definitions [PI name Typ "config"] and graphics [PIG name "params"] or [PIG name "params"/]. */
public class PluginInfo {

    /** a plugin graphic: groups name and par */
    public static final Pattern pluginPattern = Pattern.compile("\\[PIG\\s+(?<name>[^\\s\"\\]]+)\\s*\"(?<par>[^\"]*)\"\\s*/?\\]");

    /** a plugin definition: groups name, obj (the plugin type) and par (its configuration) */
    public static final Pattern pluginPatternPI = Pattern.compile("\\[PI\\s+(?<name>[^\\s\"\\]]+)\\s+(?<obj>[^\\s\"\\]]+)\\s*\"(?<par>.*)\"\\s*\\]", Pattern.DOTALL);
}
