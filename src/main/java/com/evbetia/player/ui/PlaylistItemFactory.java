/*
 * Maps each playlist item class to a presenter class and builds presenters by reflection. A static
 * table is filled once at class load; createPresenter then looks up the item's exact runtime class
 * and calls the presenter's constructor that takes a ScreenPresenter. Either failure path, an
 * unmapped class or a reflection error, yields an ErrorItemPresenter carrying a message, so
 * callers always receive a presenter. A single shared instance is reached through instance().
 */
package com.evbetia.player.ui;

import com.evbetia.player.model.item.CompositeItem;
import com.evbetia.player.model.item.ErrorItem;
import com.evbetia.player.model.item.PhotoItem;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.model.item.VideoItem;
import com.evbetia.player.ui.item.CompositeItemPresenter;
import com.evbetia.player.ui.item.ErrorItemPresenter;
import com.evbetia.player.ui.item.PhotoItemPresenter;
import com.evbetia.player.ui.item.PlaylistItemPresenter;
import com.evbetia.player.ui.item.VideoItemPresenter;
import com.evbetia.player.util.CollectionsUtil;

import java.lang.reflect.Constructor;
import java.util.Map;

/**
 * The factory for the playlist item presenters
 */
public class PlaylistItemFactory {

    /**
     * Filled only by the static block below, which runs after this initializer because static
     * initializers run in text order.
     */
    private static Map<Class<? extends PlaylistItem<?>>, Class<? extends PlaylistItemPresenter<?>>> playlistItemMap = CollectionsUtil.newHashMap();

    static {
        addPresenterMapping(ErrorItem.class, ErrorItemPresenter.class);
        addPresenterMapping(CompositeItem.class, CompositeItemPresenter.class);
        addPresenterMapping(PhotoItem.class, PhotoItemPresenter.class);
        addPresenterMapping(VideoItem.class, VideoItemPresenter.class);
    }

    /**
     * The generic bounds tie each presenter class to its item class at compile time; adding the
     * same item class again replaces the earlier presenter.
     */
    private static <ItemClass extends PlaylistItem<?>> void addPresenterMapping(Class<ItemClass> itemClass,
                                                                                Class<? extends PlaylistItemPresenter<? extends ItemClass>> presenterClass) {
        playlistItemMap.put(itemClass, presenterClass);
    }

    protected static PlaylistItemFactory instance;

    static {
        instance = new PlaylistItemFactory();
    }

    protected PlaylistItemFactory() {

    }

    public PlaylistItemPresenter<?> createPresenter(ScreenPresenter screenPresenter, PlaylistItem<?> item) {
        PlaylistItemPresenter<?> itemPresenter;
        try {
            // Lookup is by exact class, so a subclass of a mapped item class finds no entry and
            // gets the error presenter.
            Class<? extends PlaylistItemPresenter<?>> presenterClass = playlistItemMap.get(item.getClass());
            if (presenterClass != null) {
                Constructor<? extends PlaylistItemPresenter<?>> constructor = presenterClass.getDeclaredConstructor(ScreenPresenter.class);
                itemPresenter = constructor.newInstance(screenPresenter);
            } else {
                itemPresenter = new ErrorItemPresenter(screenPresenter,
                        "no presenter for item '" + item.getType() + "'");
            }
        } catch (Exception e) {
            // Catches a missing constructor as well as exceptions thrown inside it, which
            // newInstance wraps, and turns them into an error item showing the exception message.
            itemPresenter = new ErrorItemPresenter(screenPresenter, "error creating item: " + e.getMessage());
        }
        return itemPresenter;
    }

    public static PlaylistItemFactory instance() {
        return instance;
    }
}
