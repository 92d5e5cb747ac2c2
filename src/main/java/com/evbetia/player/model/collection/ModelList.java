/*
 * Forwards lifecycle calls from a model to the model maps registered on it: markAccessed reaches
 * every model in each map, and terminate ends each model and then empties its map.
 */
package com.evbetia.player.model.collection;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.base.ModelElement;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A model that owns collections of further models. Marking it accessed marks them too, and
 * terminating it terminates and removes them.
 */
public abstract class ModelList<T extends ModelElement<? extends T>> extends ModelElement<T> {
    /**
     * Copy-on-write, so addModels may run during a walk, which keeps seeing the list as it was
     * when the walk began.
     */
    private final List<ModelMap<?>> modelMaps = new CopyOnWriteArrayList<>();

    public ModelList(IAppContext appContext) {
        super(appContext);
    }

    /**
     * Adding the same map twice makes each walk visit its models twice.
     */
    public void addModels(ModelMap<String> models) {
        modelMaps.add(models);
    }

    @Override
    public synchronized void markAccessed() {
        super.markAccessed();
        for (ModelMap<?> models : modelMaps) {
            for (ModelElement<?> model : models.values()) {
                model.markAccessed();
            }
        }
    }

    @Override
    public synchronized void terminate() {
        super.terminate();
        for (ModelMap<?> models : modelMaps) {
            for (ModelElement<?> model : models.values()) {
                model.terminate();
            }
            // The map is emptied but stays registered, so later walks over it find nothing.
            models.clear();
        }
    }
}
