package com.evbetia.player.model.item;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Locale;

/**
 * Reads a playlist item as the PlaylistItem subclass its "type" names (CONTENT, MOVIE, PHOTO or
 * ERROR, in any case). Any other type gives an ErrorItem that tells so.
 */
public class GsonPlaylistItemAdapter implements JsonDeserializer<PlaylistItem<?>> {

    @Override
    public PlaylistItem<?> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonElement typeElement = json.getAsJsonObject().get("type");
        String type = typeElement != null && !typeElement.isJsonNull() ? typeElement.getAsString() : null;
        PlaylistItem.Type itemType;
        try {
            itemType = PlaylistItem.Type.valueOf(type.toUpperCase(Locale.ROOT));
        } catch (RuntimeException e) {
            // no type, or not a known one
            ErrorItem item = context.deserialize(json, ErrorItem.class);
            item.setErrorText("unsupported item type '" + type + "'");
            return item;
        }
        switch (itemType) {
            case CONTENT:
                return context.deserialize(json, CompositeItem.class);
            case MOVIE:
                return context.deserialize(json, VideoItem.class);
            case PHOTO:
                return context.deserialize(json, PhotoItem.class);
            default:
                return context.deserialize(json, ErrorItem.class);
        }
    }
}
