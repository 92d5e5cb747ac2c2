/*
 * Abstract base model for one playlist entry, whose exposed fields are filled by Gson and which
 * setup then binds to its player, parent playlist and playlist key. Whether the item may play
 * comes from a SchedulingConfig that is either supplied or built lazily from the legacy date and
 * recurrence fields, checked by an injected validator and combined with the parent playlist's own
 * permission. The comma-separated creativeProperties string is parsed once into a map that feeds
 * the touch popup, alignment and impression settings. modified compares this item with another
 * copy to decide whether a reload is needed. Several derived values are cached in fields on first
 * use, so later changes to their source fields are not reflected.
 */
package com.evbetia.player.model.item;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.report.ImpressionData;
import com.evbetia.player.model.PlaylistModel;
import com.evbetia.player.model.ScreenPlayerModel;
import com.evbetia.player.model.base.ImpressionReportConf;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.item.config.PlaylistItemConfig;
import com.evbetia.player.model.item.schedule.PlayScheduleValidator;
import com.evbetia.player.model.item.schedule.models.SchedulingConfig;
import com.evbetia.player.model.item.schedule.models.SchedulingLegacyConverter;
import com.evbetia.player.model.update.IUpdateHandler;
import com.evbetia.player.ui.view.ScaleAlignment;
import com.evbetia.player.util.StringDateUtil;
import com.evbetia.player.util.Strings;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kotlin.Lazy;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.koin.java.KoinJavaComponent;

/**
 * The type parameter is the concrete subclass itself, passed on to ModelElement.
 */
public abstract class PlaylistItem<Model extends PlaylistItem<Model>> extends ModelElement<Model> {
    @Expose
    public String type;
    @Expose
    public int duration;
    @Expose
    public String orderKey;
    @Expose
    public int slidePriority;
    /**
     * Cache filled by getTouchPopup once a popup URL property is present.
     */
    WebPopupData touchPopup;
    protected PlaylistModel playlist;
    private ScreenPlayerModel player;
    @Expose
    public List<String> eventTypesList;
    @Expose
    public Boolean playOnlyOnEvent;
    @Expose
    public Boolean ignoreEventsWhilePlaying;
    @Expose
    public PlaylistItemConfig config;
    /**
     * When set, this key takes precedence over creativeKey in getCreativeKey and therefore in
     * getItemId.
     */
    @Expose
    private String creativeRefKey;
    @Expose
    public Long modified;
    @Expose
    public boolean collectStatistics = false;
    @Expose
    protected String startDate;
    @Expose
    protected String expireDate;

    @Expose
    protected Integer selectedReccurenceDays;
    @Expose
    protected Integer startReccurenceTime;
    @Expose
    protected Integer expireReccurenceTime;
    @Expose
    protected SchedulingConfig schedulingConfig;
    /**
     * When TRUE, modified reports a change against any other item, whatever the other fields hold.
     */
    @Expose
    public Boolean contentChanged;

    /**
     * Both dependencies are resolved from Koin on the first getValue call, not at construction.
     */
    private final Lazy<StringDateUtil> stringDateUtil = KoinJavaComponent.inject(StringDateUtil.class);
    private final Lazy<PlayScheduleValidator> scheduleValidator = KoinJavaComponent.inject(PlayScheduleValidator.class);

    @Expose
    private String creativeKey;
    @Expose
    public String creativeProperties = null;
    @Expose
    public String creativeLabel = null;
    /**
     * Parsed form of creativeProperties, built once by getCreativeProperties; later edits to the
     * string are not seen.
     */
    private Map<String, String> creativePropertyMap;
    private String playlistKey;
    private ImpressionData impressionData;

    public int getDuration() {
        return duration;
    }

    public String getOrderKey() {
        return orderKey;
    }

    public String getCreativeKey() {
        return creativeRefKey != null ? creativeRefKey : creativeKey;
    }

    public void setCreativeKey(String creativeKey) {
        this.creativeKey = creativeKey;
    }

    /**
     * Shows both keys when they differ, e.g. ref "r1" and creative "c1" give "r1:c1"; otherwise
     * just creativeKey, which may be null.
     */
    public String getLogCreativeKey() {
        if (creativeRefKey != null) {
            if (!StringUtils.equals(creativeRefKey, creativeKey)) {
                return creativeRefKey + ":" + creativeKey;
            } else {
                return creativeKey;
            }
        } else {
            return creativeKey;
        }
    }

    public String getPlaylistKey() {
        return playlistKey;
    }

    public void setPlaylistKey(String playlistKey) {
        this.playlistKey = playlistKey;
    }

    /**
     * Must run before getTouchPopup or onSkipCreative, which dereference the player.
     */
    public void setup(ScreenPlayerModel player, PlaylistModel playlist, String playlistKey) {
        this.playlistKey = playlistKey;
        this.player = player;
        this.playlist = playlist;
    }

    public abstract PlaylistItem.Type getType();

    @Override
    public synchronized boolean isLoadComplete() {
        IUpdateHandler<Model> updateHandler = getUpdateHandler();
        return updateHandler != null && updateHandler.isLoadComplete();
    }

    /**
     * The same instance is never modified and a null current always is; otherwise any difference
     * in the listed fields counts. A null modified stamp and 0 compare equal because
     * getModifiedDate maps null to 0.
     */
    public boolean modified(PlaylistItem<?> current) {
        return current != this && (current == null ||
                !ObjectUtils.equals(duration, current.duration) ||
                !ObjectUtils.equals(orderKey, current.orderKey) ||
                !ObjectUtils.equals(creativeKey, current.creativeKey) ||
                !ObjectUtils.equals(creativeRefKey, current.creativeRefKey) ||
                isPlaylistKeyDifferent(current) ||
                !ObjectUtils.equals(getModifiedDate(), current.getModifiedDate()) ||
                !ObjectUtils.equals(getScheduling(), current.getScheduling()) ||
                getPlayOnlyOnEvent() != current.getPlayOnlyOnEvent() ||
                Boolean.TRUE.equals(contentChanged) || AppContext.TEST_FORCE_CACHED_RELOAD
        );
    }

    /**
     * A null key on either side counts as no difference, so an item that has not yet been set up
     * does not trigger a reload on that account alone.
     */
    private boolean isPlaylistKeyDifferent(PlaylistItem<?> current) {

        if (playlistKey != null && current.playlistKey != null)
            return !ObjectUtils.equals(playlistKey, current.playlistKey);
        return false;

    }

    /**
     * E.g. creative key "c1" with order key "3" gives "c1_3"; a null part appears as "null".
     */
    public String getItemId() {
        return getCreativeKey() + "_" + orderKey;
    }

    public long getModifiedDate() {
        return modified != null ? modified : 0;
    }

    /**
     * Unlike getCreativeKey, this ignores creativeRefKey.
     */
    public String getMediaKey() {
        return creativeKey;
    }

    @Override
    public IAppContext getAppContext() {
        return AppContext.getInstance();
    }

    @Override
    public String getDisplayName() {
        return creativeLabel == null ? "Item " + getOrderKey() : creativeLabel;
    }

    public boolean isLoopedOnSchedule() {
        // Needs both the item's own schedule and the parent playlist to allow it.
        return scheduleValidator.getValue().isLoopedOnSchedule(getScheduling()) && isPlaylistAllowedToPlay();
    }

    public boolean isAllowedToPlay() {
        return scheduleValidator.getValue().isAllowedToPlay(getScheduling()) && isPlaylistAllowedToPlay();
    }

    public boolean isPlaylistAllowedToPlay() {
        // Without a playlist, as before setup, the playlist gate is open.
        return playlist == null || playlist.isAllowedToPlay();
    }

    /**
     * Entries are split on commas and then on the first '=', so values may contain '=' but not
     * ','. E.g. "a=1,b,c=x=y" gives a→"1", b→null and c→"x=y"; a repeated key keeps its last
     * value.
     */
    private Map<String, String> getCreativeProperties() {
        if (creativePropertyMap == null) {
            creativePropertyMap = new HashMap<>();
            if (creativeProperties != null) {
                String[] properties = creativeProperties.split(",");
                for (String property : properties) {
                    String[] tokens = property.split("=", 2);
                    if (tokens.length > 0) {
                        String value = tokens.length > 1 ? tokens[1] : null;
                        creativePropertyMap.put(tokens[0], value);
                    }
                }
            }
        }
        return creativePropertyMap;
    }

    public String getCreativeProperty(String name) {
        // Null when there are no properties, the name is absent, or the entry had no '='.
        return creativeProperties != null ? getCreativeProperties().get(name) : null;
    }

    /**
     * Blank or missing values give null; unparseable ones are logged and also give null, e.g.
     * "1500" gives 1500 but "1.5" gives a warning and null.
     */
    public Long getCreativeLongProperty(String name) {
        Long n = null;
        String v = creativeProperties != null ? getCreativeProperties().get(name) : null;
        if (!StringUtils.isBlank(v)) {
            try {
                n = Long.parseLong(v);
            } catch (Exception e) {
                logWarning("can't parse " + name + " from " + v);
            }
        }
        return n;
    }

    public ScreenPlayerModel getPlayer() {
        return player;
    }

    public List<String> getEventTypesList() {
        return eventTypesList != null ? eventTypesList : Collections.<String>emptyList();
    }

    public String getCreativeLabel() {
        return creativeLabel;
    }

    public Boolean getPlayOnlyOnEvent() {
        // A null flag reads as false; getIgnoreEventsWhilePlaying below works the same way.
        return playOnlyOnEvent != null && playOnlyOnEvent;
    }

    public Boolean getIgnoreEventsWhilePlaying() {
        return ignoreEventsWhilePlaying != null && ignoreEventsWhilePlaying;
    }

    public int getSlidePriority() {
        return slidePriority;
    }

    public WebPopupData getTouchPopup() {
        // Only a built popup is cached; with no URL property, null is returned and the property is
        // checked again on the next call.
        if (touchPopup == null) {
            String popupUrlProperty = getCreativeProperty("touch.popupUrl");
            if (popupUrlProperty == null || popupUrlProperty.isEmpty()) {
                return null;
            }
            // The URL text is passed through the player's transformText, so setup must already
            // have run.
            String popupUrl = getPlayer().transformText(popupUrlProperty);
            String dismissUrlPattern = getCreativeProperty("touch.dismissUrlPattern");
            Pattern dismissRegEx = null;
            // A missing or invalid pattern makes Pattern.compile throw; the exception is caught
            // and logged and the popup is built without a dismiss regex.
            try {
                dismissRegEx = Pattern.compile(dismissUrlPattern);
            } catch (Exception e) {
                logWarning("can't parse touch.dismissUrlPattern from " + dismissUrlPattern, e);
            }
            // Each delay is null when its property is absent or not a whole number.
            touchPopup = new WebPopupData(popupUrl,
                    getCreativeLongProperty("touch.dismissDelay"),
                    dismissRegEx,
                    getCreativeLongProperty("touch.dismissUrlDelay"));
        }
        return touchPopup;
    }

    public ScaleAlignment getScaleTypeX() {
        return ScaleAlignment.getAlignH(getCreativeProperty("displayAlignH"));
    }

    public ScaleAlignment getScaleTypeY() {
        return ScaleAlignment.getAlignV(getCreativeProperty("displayAlignV"));
    }

    public String formatItemLog() {
        StringBuilder log = new StringBuilder();
        Date currentDate = Calendar.getInstance().getTime();
        // These fixed sentinel strings are treated as "no start" and "no expiry" and left out of
        // the log.
        if (!StringUtils.isBlank(startDate) && !"0000-00-00 00:00:00".equals(startDate)) {
            log.append(" start=");
            log.append(FastDateFormat.getInstance("dd/MM/yy HH:mm:ss").format(stringDateUtil.getValue().stringToDate(startDate, currentDate, false)));
        }
        if (!StringUtils.isBlank(expireDate) && !"9999-12-30 00:00:00".equals(expireDate)) {
            log.append(" expir=");
            log.append(FastDateFormat.getInstance("dd/MM/yy HH:mm:ss").format(stringDateUtil.getValue().stringToDate(expireDate, currentDate, false)));
        }
        // Recurrence times of null or zero are omitted; others are converted from seconds of the
        // day to a time.
        if (startReccurenceTime != null && startReccurenceTime != 0) {
            Date date = stringDateUtil.getValue().secToDayTime(startReccurenceTime);
            log.append(" rec.start=");
            log.append(FastDateFormat.getInstance("HH:mm:ss").format(date));
        }
        if (expireReccurenceTime != null && expireReccurenceTime != 0) {
            Date date = stringDateUtil.getValue().secToDayTime(expireReccurenceTime);
            log.append(" rec.expir=");
            log.append(FastDateFormat.getInstance("HH:mm:ss").format(date));
        }
        // E.g. mask 5 sets bits 0 and 2, building "0,2,"; setLength then drops the trailing comma,
        // giving " rec.days=(0,2)".
        if (selectedReccurenceDays != null) {
            String days = "";
            // bit i of the mask marks week day i
            for (int i = 0; i < 7; i++) {
                if ((selectedReccurenceDays & (1 << i)) != 0) {
                    days += i + ",";
                }
            }
            if (!StringUtils.isBlank(days)) {
                log.append(" rec.days=(").append(days);
                log.setLength(log.length() - 1);
                log.append(")");
            }
        }
        // A null label appears as "null" before the details.
        return getCreativeLabel() + log;
    }

    public void onSkipCreative(String cause) {
        getPlayer().getScreen().onSkipCreative(this, cause);
    }

    public ImpressionData getImpressionData() {
        // Always non-null after the first call: a missing, disabled or malformed
        // impressionReportConf falls back to a default ImpressionData, and the result is cached so
        // the JSON is parsed once.
        if (impressionData == null) {
            String creativeProperty = getCreativeProperty("impressionReportConf");
            if (!StringUtils.isEmpty(creativeProperty)) {
                try {
                    ImpressionReportConf conf = Strings.GSON.fromJson(
                            creativeProperty,
                            ImpressionReportConf.class);
                    if (conf != null && conf.enabled) {
                        impressionData = new ImpressionData(conf.impressionKey);
                    }
                } catch (Exception e) {
                    logError("error parsing item impressionConf", e);
                }
            }

            if (impressionData == null) {
                impressionData = new ImpressionData();
            }
        }
        return impressionData;
    }

    public SchedulingConfig getScheduling() {
        // Built once from the legacy fields when no config was supplied; later changes to those
        // fields do not affect the cached config.
        if (schedulingConfig == null) {
            schedulingConfig = SchedulingLegacyConverter.createConfig(startDate, expireDate,
                    startReccurenceTime, expireReccurenceTime, selectedReccurenceDays);
        }
        return schedulingConfig;
    }

    /**
     * Default does nothing; subclasses may override it to take parameters.
     */
    public void setContentParameters(Map<String, Object> params) {
    }

    @Override
    public void activateUpdate() {
    }

    @Override
    public void activateUpdateIfExpired() {

    }

    /**
     * Default returns null; subclasses may override it.
     */
    public String getSkipReason() {
        return null;
    }

    public enum Type {
        CONTENT, MOVIE, PHOTO, ERROR
    }
}
