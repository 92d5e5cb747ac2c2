/*
 * HDMI states that HdmiStatus reports by name from its provider.
 */
package com.evbetia.player.app.status.hdmi

enum class HdmiState {
    UNDEFINED,
    CONNECTED,
    DISCONNECTED
}
