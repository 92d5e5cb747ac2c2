package com.evbetia.player.model;

/**
 * An update event sent to model listeners. Type codes with bit 0x100 set (257 screen switch, 258
 * content change, 264 create view, 278 position) ask the presenter to update its view; others, such
 * as 4098 load progress, only refresh error, loading and notification state.
 */
public class ModelUpdateInfo<M> {
    private static final int UPDATE_FLAG = 0x100;

    private final int updateType;
    private final M source;

    public ModelUpdateInfo(int updateType, M source) {
        this.updateType = updateType;
        this.source = source;
    }

    public M getSource() {
        return source;
    }

    public int getUpdateType() {
        return updateType;
    }

    public boolean hasUpdate() {
        return (updateType & UPDATE_FLAG) != 0;
    }

    @Override
    public String toString() {
        return "ModelUpdateInfo(type=" + updateType + " source=" + source + ")";
    }
}
