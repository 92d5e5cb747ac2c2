package com.evbetia.player.model.script;

import com.evbetia.player.util.function.Consumer;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills "${@name.path}" placeholders of a text with content-parameter values: "@name" selects the
 * parameter tree (such as "@screen" or "@customapi"), the dot-separated path a node in it. Other
 * placeholders, and values that are missing, stay as they are (or become empty for a tree that
 * suppresses errors).
 */
public class TemplateEngine {
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{(@[^}.]+)(?:\\.([^}]*))?\\}");

    private final Map<String, ValueTree> parameters;

    public TemplateEngine(Map<String, ValueTree> parameters) {
        this.parameters = parameters;
    }

    /**
     * @param onChange called with the new text whenever a change of the parameter trees changes the
     *                 result; null for none. release() stops it.
     */
    public ITemplate compile(String text, Consumer<String> onChange) {
        Template template = new Template(text, onChange);
        if (onChange != null) {
            Matcher m = PLACEHOLDER.matcher(text);
            while (m.find()) {
                ValueTree tree = parameters.get(m.group(1));
                if (tree != null) {
                    template.trees.add(tree);
                }
            }
            for (ValueTree tree : template.trees) {
                tree.addChangeListener(template);
            }
            template.evaluate();
        }
        return template;
    }

    private String resolve(String text) {
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuffer result = new StringBuffer();
        while (m.find()) {
            String value = null;
            ValueTree tree = parameters.get(m.group(1));
            if (tree != null) {
                tree.lockRead();
                try {
                    ValueNode node = m.group(2) != null ? tree.find(m.group(2)) : tree;
                    value = node != null ? node.getValue() : null;
                } finally {
                    tree.unlockRead();
                }
                if (value == null && tree.isSuppressErrors()) {
                    value = "";
                }
            }
            m.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : m.group()));
        }
        m.appendTail(result);
        return result.toString();
    }

    /**
     * A compiled text.
     */
    public interface ITemplate {
        String getText();

        String evaluate();

        void release();
    }

    private class Template implements ITemplate, Runnable {
        final String text;
        final Consumer<String> onChange;
        final Set<ValueTree> trees = new LinkedHashSet<>();
        volatile String lastResult;

        Template(String text, Consumer<String> onChange) {
            this.text = text;
            this.onChange = onChange;
        }

        @Override
        public String getText() {
            return text;
        }

        @Override
        public String evaluate() {
            return lastResult = resolve(text);
        }

        @Override
        public void release() {
            for (ValueTree tree : trees) {
                tree.removeChangeListener(this);
            }
        }

        // a tree committed changes
        @Override
        public void run() {
            String old = lastResult;
            String result = evaluate();
            if (!result.equals(old)) {
                onChange.accept(result);
            }
        }
    }
}
