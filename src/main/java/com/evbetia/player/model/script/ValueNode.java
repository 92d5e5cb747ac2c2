package com.evbetia.player.model.script;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Node of a content-parameter tree: a string value and named children. A JSON object or array
 * becomes children (array items named "0", "1", ...), with its JSON text as the value. Changes are
 * marked on the tree, which reports them on commitChanges.
 */
public class ValueNode {
    private final ValueNode parent;
    private final Map<String, ValueNode> children = new ConcurrentHashMap<>();
    private volatile String value;

    ValueNode(ValueNode parent) {
        this.parent = parent;
    }

    /**
     * Returns the named child, created if missing.
     */
    public synchronized ValueNode createChild(String name) {
        ValueNode child = children.get(name);
        if (child == null) {
            child = new ValueNode(this);
            children.put(name, child);
            markChanged();
        }
        return child;
    }

    public ValueNode getChild(String name) {
        return children.get(name);
    }

    /**
     * Follows a dot-separated path of child names, such as "weather.today.temp"; null when a name
     * is missing.
     */
    public ValueNode find(String path) {
        ValueNode node = this;
        for (String name : StringUtils.split(path, '.')) {
            node = node.getChild(name);
            if (node == null) {
                return null;
            }
        }
        return node;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        if (!StringUtils.equals(this.value, value)) {
            this.value = value;
            markChanged();
        }
    }

    public void setJson(JsonObject json) {
        setJson(json, false);
    }

    /**
     * @param replace also remove the children the object does not hold
     */
    public void setJson(JsonObject json, boolean replace) {
        if (replace && children.keySet().retainAll(json.keySet())) {
            markChanged();
        }
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            createChild(entry.getKey()).setJsonElement(entry.getValue(), replace);
        }
        setValue(json.toString());
    }

    private void setJsonElement(JsonElement element, boolean replace) {
        if (element.isJsonObject()) {
            setJson(element.getAsJsonObject(), replace);
        } else if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            JsonObject items = new JsonObject();
            for (int i = 0; i < array.size(); i++) {
                items.add(Integer.toString(i), array.get(i));
            }
            setJson(items, true);
            setValue(array.toString());
        } else if (element.isJsonNull()) {
            setValue(null);
        } else {
            setValue(element.getAsString());
        }
    }

    public void removeChildren() {
        if (!children.isEmpty()) {
            children.clear();
            markChanged();
        }
    }

    void markChanged() {
        if (parent != null) {
            parent.markChanged();
        }
    }
}
