package kd.bos.metadata.form;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.Plugin;

/**
 * The root item of a print template: its key and its plugins.
 */
public class PrintFormAp implements Serializable {
    private static final long serialVersionUID = 1L;

    private String key;
    /**
     * Final and never null; plugins are added through getPlugins, as there is no setter.
     */
    private final List<Plugin> plugins = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public List<Plugin> getPlugins() {
        return plugins;
    }
}
