/*
 * Holds one NTP result from Commons Net and turns it into a running clock. The constructor fixes
 * the server time at receipt and ties it to the platform's elapsed-realtime counter, so getTime
 * and getSinceReceived read that counter and not the wall clock. Error and warning flags come from
 * the TimeInfo comments. getDebugInfo, with getPacketDetail, dumps the derived values, the drift
 * from a previous reading and the raw packet fields.
 */
package com.evbetia.player.util.ntp;

import com.evbetia.player.platform.Platform;
import com.evbetia.player.util.Strings;

import java.util.List;

import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

public class NtpClockTime extends ClockTime {

    final TimeInfo ntpInfo;
    final long serverTime;
    final long elapsedOffset;

    final long sentPlatform;
    final long receivedPlatform;

    final long sentElapsed;
    final long receivedElapsed;
    final String comments;

    final boolean hasErrors;
    final boolean hasWarnings;

    public NtpClockTime(TimeInfo ntpInfo, long sentPlatform, long receivedPlatform, long sentElapsed, long receivedElapsed) {
        this.ntpInfo = ntpInfo;
        // Server time at receipt is the platform clock at receipt corrected by the NTP offset:
        // receivedPlatform 1,000,000 with an offset of 250 gives 1,000,250.
        this.serverTime = ntpInfo.getOffset() + receivedPlatform;
        // Continuing the example, a receivedElapsed of 40,000 gives an elapsedOffset of 960,250,
        // so when the counter later reads 45,000, getTime returns 1,005,250.
        this.elapsedOffset = serverTime - receivedElapsed;

        this.sentPlatform = sentPlatform;
        this.receivedPlatform = receivedPlatform;

        this.sentElapsed = sentElapsed;
        this.receivedElapsed = receivedElapsed;

        // Flags are plain substring tests on the lower-cased comment list, so "Warning" sets
        // hasWarnings and "ERROR" sets hasErrors; no comments means neither flag is set.
        if (ntpInfo.getComments() == null || ntpInfo.getComments().isEmpty()) {
            comments = null;
            hasErrors = false;
            hasWarnings = false;
        } else {
            comments = ntpInfo.getComments().toString();
            String commentsStr = comments.toLowerCase();
            hasErrors = commentsStr.contains("error");
            hasWarnings = commentsStr.contains("warn");
        }
    }

    @Override public boolean hasErrors() {
        return hasErrors;
    }

    public long getNtpDelay() {
        // Uses the delay Commons Net computed when present, and otherwise the round trip measured
        // on the platform clock between sending and receiving.
        return ntpInfo.getDelay() != null ? ntpInfo.getDelay() : receivedPlatform - sentPlatform;
    }

    @Override public boolean isInitialized() {
        return true;
    }

    @Override public boolean isReceivedOnline() {
        return true;
    }

    @Override public long getTime() {
        return (Platform.INSTANCE.elapsedRealtime() + elapsedOffset);
    }

    @Override public long getSinceReceived() {
        return Platform.INSTANCE.elapsedRealtime() - receivedElapsed;
    }

    @Override public String getDebugInfo(ClockTime previous) {
        StringBuilder builder = new StringBuilder();
        long time = getTime();
        long platformTime = System.currentTimeMillis();
        // Time passed since receipt by the elapsed counter; adding it to receivedPlatform gives
        // what the platform clock would show now if it had kept pace with that counter.
        long platformToTime = (time - serverTime);
        builder.append("NtpClockInfo{ ");
        builder.append(", srv_curr_t: ").append(Strings.quote(formatLogDate(time)));
        builder.append(", plt_curr_t: ").append(Strings.quote(formatLogDate(platformTime)));
        builder.append(", plt_rcv_curr_t: ").append(Strings.quote(formatLogDate(receivedPlatform + platformToTime)));
        builder.append(", round_trip: ").append(ntpInfo.getDelay());
        builder.append(", round_trip_tot: ").append(receivedElapsed - sentElapsed);

        builder.append(", srv_curr: ").append(time);
        builder.append(", plt_curr: ").append(platformTime);
        builder.append(", plt_rcv_curr: ").append(receivedPlatform + platformToTime);

        builder.append(", plt_rcv_offset: ").append(ntpInfo.getOffset());
        builder.append(", srv_rcv: ").append(serverTime);

        builder.append(", plt_snt: ").append(sentPlatform);
        builder.append(", plt_rcv: ").append(receivedPlatform);

        builder.append(", ela_snt: ").append(sentElapsed);
        builder.append(", ela_rcv: ").append(receivedElapsed);
        builder.append(", previous: ");
        // Only an initialized NTP reading can be compared; anything else, including null, prints
        // N/A.
        if (previous instanceof NtpClockTime && previous.isInitialized()) {
            builder.append("{");
            NtpClockTime prev = (NtpClockTime) previous;
            builder.append("ms_ago: ").append(receivedElapsed - prev.receivedElapsed);
            // Drift compares how far server time moved between the two readings with how far the
            // elapsed counter moved: 100,000 against 99,980 gives 20 ms.
            builder.append(", drift: ").append((serverTime - prev.serverTime) // from alignment
                    - (receivedElapsed - prev.receivedElapsed));// from elapsed
            builder.append("}");
        } else {
            builder.append("ms_ago: \"N/A\"");
        }
        builder.append(", msg: ").append(getPacketDetail());
        List<String> comments = ntpInfo.getComments();
        if (comments != null && !comments.isEmpty()) {
            builder.append(", comments: \"").append(comments.toString()).append("\"");
        }
        builder.append("}");
        return builder.toString();
    }

    /**
     * Flattens the NTP packet's header fields and its four timestamps into one brace-delimited
     * string; absent timestamps print as "null".
     */
    String getPacketDetail() {
        NtpV3Packet ntpMessage = ntpInfo.getMessage();
        return
                "{" +
                        "version:" + ntpMessage.getVersion() +
                        ", mode:" + ntpMessage.getMode() +
                        ", poll:" + ntpMessage.getPoll() +
                        ", precision:" + ntpMessage.getPrecision() +
                        ", delay:" + ntpMessage.getRootDelay() +
                        ", dispersion:" + ntpMessage.getRootDispersionInMillisDouble() +
                        ", id:" + ntpMessage.getReferenceIdString() +
                        ", leap:" + ntpMessage.getLeapIndicator() +
                        ", stratum:" + ntpMessage.getStratum() +
                        ", timestamps: {" +
                        ", originate:" + getTsStr(ntpMessage.getOriginateTimeStamp()) +
                        ", transmit:" + getTsStr(ntpMessage.getTransmitTimeStamp()) +
                        ", receive:" + getTsStr(ntpMessage.getReceiveTimeStamp()) +
                        ", reference:" + getTsStr(ntpMessage.getReferenceTimeStamp()) +
                        "} }";
    }

    static String getTsStr(TimeStamp ts) {
        return ts != null ? ts.toDateString() : "null";
    }

}
