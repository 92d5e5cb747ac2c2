/*
 * Holds the player's live status: event timestamps, current playlist and item indices, the play
 * round count, activity and play states, and download and HDMI sub-statuses. Most fields are
 * volatile so values written on one thread are seen by readers on others. App and screen start
 * times are stored as elapsed realtime and turned into wall-clock time when read; the other times
 * are stored as wall-clock time. printStatus renders a text report, getPlayState reports a hang
 * once playing updates go stale, setPlayState notifies listeners on change, and
 * getPlayerStatusJson caches a Gson rendering of the sub-statuses.
 */
package com.evbetia.player.app.status;

import com.google.gson.Gson;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.status.download.DownloadStatus;
import com.evbetia.player.app.status.hdmi.HdmiStatus;
import com.evbetia.player.util.time.TimeProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang.ObjectUtils;

public class PlayerStatus implements IStatus {
	/**
	 * Taken when the object is constructed; getAppStartTime converts it to wall-clock time on each
	 * call.
	 */
	private final long appElapsedStartTime = TimeProvider.elapsedRealtime();
	/**
	 * -1 marks a time never set. The formatting helpers print NONE for any value that is not
	 * positive.
	 */
	private volatile long screenStartElapsedTime = -1;
	private volatile long screenLastNetCheckTime = -1;
	private volatile long screenLastNetOkTime = -1;
	private volatile long screenLastChangeTime = -1;
	private volatile long playitemLastChangeTime = -1;
 	private volatile String screenName;

	private volatile int playitemIndex = -1;
	private volatile int playlistIndex = -1;

	private volatile long playroundCount = -1;

	private volatile String rotatorStatus = null;

	//cached JSON status object
	private String lastStatusJson = null;
	/**
	 * With zero and a null cache, the first getPlayerStatusJson call always builds the JSON.
	 */
	private long lastStatusRequest = 0;

	/**
	 * Minimum age in milliseconds before the cached JSON is rebuilt.
	 */
	private final long STATUS_REQUEST_INTERVAL_MILLIS = 60 * 1000;//60 sec - get status not often than this
	private DownloadStatus downloadStatus;
	private HdmiStatus hdmiStatus;

    private volatile ActivityState viewerState;
	private volatile  ActivityState entryState;
	private volatile  PlayState playState;

	public long getScreenStartTime() {
		// Converts the monotonic start into wall-clock time, so later clock changes do not shift
		// it. For example, wall time 1,000,000, elapsed now 500,000 and start at elapsed 200,000
		// give 700,000. A start never set stays -1.
		return screenStartElapsedTime < 0 ? -1 : TimeProvider.currentTimeMillis() - (TimeProvider.elapsedRealtime() - screenStartElapsedTime);
	}

	public void setScreenStartTime() {
		this.screenStartElapsedTime = TimeProvider.elapsedRealtime();
	}

	public long getScreenLastNetCheckTime() {
		return screenLastNetCheckTime;
	}

	public void setScreenLastNetCheckTime() {
		this.screenLastNetCheckTime = TimeProvider.currentTimeMillis();
	}

	public long getScreenLastNetOkTime() {
		return screenLastNetOkTime;
	}

	public void setScreenLastNetOkTime() {
		this.screenLastNetOkTime = TimeProvider.currentTimeMillis();
	}

	public long getScreenLastChangeTime() {
		return screenLastChangeTime;
	}

	public void setScreenLastChangeTime() {
		this.screenLastChangeTime = TimeProvider.currentTimeMillis();
	}

	public long getPlayItemLastChangeTime() {
		return playitemLastChangeTime;
	}

	public void setPlayItemLastChangeTime() {
		this.playitemLastChangeTime = TimeProvider.currentTimeMillis();
	}

	public int getPlayItemIndex() {
		return playitemIndex;
	}

	public int getPlaylistIndex() {
		return this.playlistIndex;
	}

	/**
	 * The playlist index comes first, then the item index; printStatus shows them as
	 * playlist.item.
	 */
	public void setPlayItemIndex(int playlistIndex, int index) {
		this.playitemIndex = index;
		this.playlistIndex = playlistIndex;
	}

	public long getPlayRoundCount() {
		return this.playroundCount;
	}

	/**
	 * Takes an int but stores a long; -1 hides the round from printStatus.
	 */
	public void setPlayRoundCount(int count) {
		this.playroundCount = count;
	}

	public void incrementPlayRoundCount() {
		this.playroundCount += 1;
	}

	/**
	 * Same elapsed-to-wall-clock conversion as getScreenStartTime, but with no -1 case, because
	 * the start is always set at construction.
	 */
	public long getAppStartTime(){
		return TimeProvider.currentTimeMillis() - (TimeProvider.elapsedRealtime() - appElapsedStartTime);
	}

	public synchronized String getScreenName() {
		return screenName;
	}

	public synchronized void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public String getRotatorStatus() {
		return rotatorStatus;
	}

	public void setRotatorStatus(String status){
		this.rotatorStatus = status;
	}

	/**
	 * Reads its values through the PlayerStatus held by AppContext, and takes app uptime from
	 * TimeProvider.getAppStartTime.
	 */
	public void printStatus(StringBuilder sb) {
		AppContext.getInstance().printMemoryInfo(sb);
		sb.append("\n");

		PlayerStatus status = AppContext.getInstance().getPlayerStatus();

		sb.append("Screen: ");
		sb.append(status.getScreenName());
		sb.append("\n");

		long currentTime = TimeProvider.currentTimeMillis();

		sb.append("Screen uptime: ");
		sb.append(formatUptime(status.getScreenStartTime(), currentTime));
		sb.append(" ");
		sb.append("App uptime: ");
		sb.append(formatUptime(TimeProvider.getAppStartTime(), currentTime));
		sb.append("\n");
		sb.append("Connection Attempt: ");
		sb.append(formatLastTime(status.getScreenLastNetCheckTime()));
		// A stall means the last attempt is older than twice the update interval. With a 60,000 ms
		// interval, a check 130,000 ms ago shows stall. A never-set -1 also shows NONE (stall!).
		if(currentTime - status.getScreenLastNetCheckTime() > AppContext.getInstance().getScreenUpdateInterval()*2) {
			sb.append(" (stall!)");
		} else {
			sb.append(" (ok)");
		}
		sb.append("\n");
		sb.append("Connection Success: ");
		sb.append(formatLastTime(status.getScreenLastNetOkTime()));
		if(currentTime - status.getScreenLastNetOkTime() > AppContext.getInstance().getScreenUpdateInterval()*2) {
			sb.append(" (stall!)");
		} else {
			sb.append(" (ok)");
		}
		sb.append("\n");

		sb.append("Playlist Change: ");
		sb.append(formatLastTime(status.getScreenLastChangeTime()));
		// The switch line appears only after an item change has been recorded. An index below 0
		// prints switch ERROR in place of the item, for example "item #2.5".
		if(status.getPlayItemLastChangeTime() > 0 ) {
			sb.append("\n");
			sb.append("Playlist Switch: ");
			sb.append(formatLastTime(status.getPlayItemLastChangeTime()));
			if(status.getPlayItemIndex() >= 0) {
				sb.append(", item #");
				sb.append(Long.toString(status.getPlaylistIndex()));
				sb.append(".");
				sb.append(Long.toString(status.getPlayItemIndex()));
			} else {
				sb.append(" switch ERROR");
			}
			if(status.getPlayRoundCount() >= 0) {
				sb.append(", round ");
				sb.append(Long.toString(status.getPlayRoundCount()));
			}
		}
	}

	/**
	 * A start time of zero or below, such as the -1 sentinel, prints NONE instead of a duration.
	 */
	public static String formatUptime(long startTime, long currentTime) {

		if (startTime > 0) {
			return formatDurationTime(currentTime - startTime);
		} else {
			return "NONE";
		}
	}

	public static String formatLastTime(long lastTime) {

		if (lastTime > 0) {
			Date dd = new Date(lastTime);
			// Local time zone, month/day with no year, for example 3/7 14:05:09.
			return new SimpleDateFormat("M/d HH:mm:ss", Locale.getDefault()).format(dd);
		}  else {
			return "NONE";
		}
	}

	/**
	 * Days are counted separately because HH wraps at 24 hours. The duration is formatted as a UTC
	 * date so it reads as a plain time. For example, 90,061,000 ms gives 1 day plus "01:01:01", so
	 * "1d 01:01:01".
	 */
	public static String formatDurationTime(long durationMillis) {
		if(durationMillis > 0) {
			StringBuilder durationText = new StringBuilder();
			long days = durationMillis / (1000 * 60 * 60 * 24);
			if(days >= 1) {
				durationText.append(days);
				durationText.append("d ");
			}
			SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
			durationText.append(f.format(new Date(durationMillis)));
			return durationText.toString();
		} else {
			return "NONE";
		}
	}

	public enum ActivityState {
		down,
		starting,
		started,
		finishing
	}

	public ActivityState getViewerState() {
		return viewerState;
	}

	public void setViewerState(ActivityState viewerState) {
		this.viewerState = viewerState;
	}

	public ActivityState getEntryState() {
		return entryState;
	}

	public void setEntryState(ActivityState entryState) {
		this.entryState = entryState;
	}

	public enum PlayState {
		started,
		stopped,
		hang
	}

	public interface IPlayStateListener{
		void onPlayStateChange(PlayerStatus ps);
	}

	/**
	 * Guarded by listenersLock: adds take the write lock, and notification takes the read lock.
	 * Listeners run on the thread that calls setPlayState.
	 */
	List<IPlayStateListener> playstateListeners = new ArrayList<>(2);
	ReadWriteLock listenersLock = new ReentrantReadWriteLock();
	/**
	 * Starts at 0, so a started state reads as hang until the first updateLastPlayingTime call.
	 */
	volatile long lastPlayTime = 0;

	//if the last playing time update is older than 70 seconds and the state
	//was started, getPlayState reports hang
	public void updateLastPlayingTime() {
		lastPlayTime = TimeProvider.currentTimeMillis();
	}

	public void setPlayState(PlayState state) {
		// ObjectUtils.equals treats nulls safely. Listeners fire only on a real change and read
		// the new state through the passed instance.
		if (!ObjectUtils.equals(this.playState,state)) {
			this.playState = state;

			listenersLock.readLock().lock();
			try {
				for (IPlayStateListener l : playstateListeners) {
					l.onPlayStateChange(this);
				}
			}finally {
				listenersLock.readLock().unlock();
			}
		}
	}

	public void addPlayStateListener(IPlayStateListener listener) {
		listenersLock.writeLock().lock();
		try {
			playstateListeners.add(listener);
		}finally {
			listenersLock.writeLock().unlock();
		}
	}

	public PlayState getPlayState() {
		// The stored state is returned while the last update is under 70,000 ms old. For example,
		// with an update at 1,000,000 and the time now 1,080,000, a started state is reported as
		// hang. Other states are returned unchanged.
		if (TimeProvider.currentTimeMillis() - lastPlayTime < 70 * 1000) {
			return playState;
		}
		return PlayState.started.equals(playState) ? PlayState.hang : playState;
	}

	public DownloadStatus getDownloadStatus() {
		return this.downloadStatus;
	}

	public HdmiStatus getHdmiStatus() {
		return this.hdmiStatus;
	}

	@Override
	public Map<String, Object> getStatusMap() {
		HashMap<String,Object> map = new HashMap<>();
		map.put("appStartTime", getAppStartTime());
		return map;
	}

	public PlayerStatus()
	{
		downloadStatus  = new DownloadStatus();
		hdmiStatus = new HdmiStatus();
		this.viewerState = ActivityState.down;
		this.entryState = ActivityState.down;
		this.playState = PlayState.stopped;
	}

	/**
	 * Rebuilt only when the cache is empty or strictly older than the interval. With the last
	 * build at 100,000, the next build happens after 160,000. Sub-statuses whose map is null or
	 * empty are left out, keyed by their status name; if both are left out, the JSON is "{}".
	 */
	@SuppressWarnings("unchecked")
	public String getPlayerStatusJson() {
		long currTime = TimeProvider.currentTimeMillis();
		if (lastStatusJson == null || lastStatusRequest + STATUS_REQUEST_INTERVAL_MILLIS < currTime) {
			lastStatusRequest = currTime;
			List<IStatus> statuses = new LinkedList<>();
			statuses.add(this.getDownloadStatus());
			statuses.add(this.getHdmiStatus());
			Map<String,Object> statusesMap = new HashMap<>();
			for (IStatus s:statuses) {
				if (s.getStatusMap() != null && !s.getStatusMap().isEmpty()) {
					statusesMap.put(s.getStatusName(), s.getStatusMap());
				}
			}
			lastStatusJson = new Gson().toJson(statusesMap);
		}
		return lastStatusJson;
	}

	/**
	 * Key this status would use in a combined status map.
	 */
	@Override
	public String getStatusName() {
		return "playerStatus";
	}
}
