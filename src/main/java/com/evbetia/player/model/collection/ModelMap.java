package com.evbetia.player.model.collection;

import com.evbetia.player.model.base.ModelElement;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Keyed container of models shared by several elements of a screen. The owning ModelList forwards
 * markAccessed and terminate to every model in it.
 */
public class ModelMap<K> extends ConcurrentHashMap<K, ModelElement<?>> {
}
