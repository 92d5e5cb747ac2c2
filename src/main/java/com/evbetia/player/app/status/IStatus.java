package com.evbetia.player.app.status;

import java.util.Map;

/**
 * One part of the player status report, listed under its status name.
 */
public interface IStatus {

    Map<String, Object> getStatusMap();

    String getStatusName();
}
