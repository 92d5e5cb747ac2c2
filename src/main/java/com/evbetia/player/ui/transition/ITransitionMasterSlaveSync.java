package com.evbetia.player.ui.transition;

/**
 * Lets a master start the transitions of its slaves together; a slave reports when it is ready.
 */
public interface ITransitionMasterSlaveSync {
    void onTransitionReady(String slaveModelId);
}
