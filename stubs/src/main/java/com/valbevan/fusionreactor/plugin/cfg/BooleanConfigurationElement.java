/* Stand-in for the host's API: the host that loads this plug-in can't be had here. */
package com.valbevan.fusionreactor.plugin.cfg;

public class BooleanConfigurationElement implements UxPluginConfigurationElement {
    private final String name;
    private final String key;
    private final String description;
    private final boolean value;
    private final String trueLabel;
    private final String falseLabel;

    public BooleanConfigurationElement(String name, String key, String description, boolean value,
            String trueLabel, String falseLabel) {
        this.name = name;
        this.key = key;
        this.description = description;
        this.value = value;
        this.trueLabel = trueLabel;
        this.falseLabel = falseLabel;
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }

    public String getDescription() {
        return description;
    }

    public boolean getValue() {
        return value;
    }

    public String getTrueLabel() {
        return trueLabel;
    }

    public String getFalseLabel() {
        return falseLabel;
    }
}
