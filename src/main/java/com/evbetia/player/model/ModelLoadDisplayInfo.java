/*
 * Summarises a list of load entries for a progress display by counting loads, finished entries and
 * failed entries, and by picking which entries to show. An entry whose update handler shares an id
 * with an earlier entry is dropped from every count and list, so one shared download is reported
 * once. Active entries fill the display list first, then queued ones, within the two limits passed
 * in.
 */
package com.evbetia.player.model;

import com.evbetia.player.model.update.SharedUpdateHandlerDelegate;
import com.evbetia.player.util.CollectionsUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import static com.evbetia.player.model.ModelLoadInfo.ModelLoadStatus.COMPLETE;
import static com.evbetia.player.model.ModelLoadInfo.ModelLoadStatus.ERROR;
import static com.evbetia.player.model.ModelLoadInfo.ModelLoadStatus.LOADING;
import static com.evbetia.player.model.ModelLoadInfo.ModelLoadStatus.QUEUED;

public class ModelLoadDisplayInfo {

    public List<ModelLoadInfo> activeElements = CollectionsUtil.newArrayList();
    public List<ModelLoadInfo> pendingElements = CollectionsUtil.newArrayList();
    public List<ModelLoadInfo> displayElements = CollectionsUtil.newArrayList();
    /**
     * Input size minus the entries skipped as repeated shared ids. finishedCount includes errored
     * entries, so errorCount never exceeds it.
     */
    public int loadCount;
    public int finishedCount;
    public int errorCount;

    public static ModelLoadDisplayInfo getLoadDisplayInfo(List<ModelLoadInfo> loadElements, int pendingLoadCount, int totalLoadCount) {
        // Cap for adding queued entries; for example, pending 3 and total 10 give 3.
        int displayElementsCount = Math.min(pendingLoadCount, totalLoadCount);
        ModelLoadDisplayInfo result = new ModelLoadDisplayInfo();
        Set<Object> sharedIds = new HashSet<>();
        result.loadCount = loadElements.size();
        for (ModelLoadInfo loadInfo : loadElements) {
            if (loadInfo.getElement().getUpdateHandler() instanceof SharedUpdateHandlerDelegate) {
                SharedUpdateHandlerDelegate handlerDelegate = (SharedUpdateHandlerDelegate) loadInfo.getElement().getUpdateHandler();
                // Only the first entry per shared id is counted; later ones are taken off
                // loadCount and skipped.
                if (sharedIds.contains(handlerDelegate.getSharedId())) {
                    result.loadCount--;
                    continue;
                } else {
                    sharedIds.add(handlerDelegate.getSharedId());
                }
            }

            if (LOADING.equals(loadInfo.getStatus())) {
                result.activeElements.add(loadInfo);
            } else if (COMPLETE.equals(loadInfo.getStatus())) {
                result.finishedCount++;
            } else if (ERROR.equals(loadInfo.getStatus())) {
                result.errorCount++;
                result.finishedCount++;
            } else if (QUEUED.equals(loadInfo.getStatus())) {
                result.pendingElements.add(loadInfo);
            }
        }
        Iterator<ModelLoadInfo> iterator = result.activeElements.iterator();
        // Active entries are limited only by pendingLoadCount, and queued entries then fill up to
        // the smaller cap. For example, with 2 active, pending 3 and total 2, no queued entry is
        // added.
        while (result.displayElements.size() < pendingLoadCount && iterator.hasNext()) {
            result.displayElements.add(iterator.next());
        }
        iterator = result.pendingElements.iterator();
        while (result.displayElements.size() < displayElementsCount && iterator.hasNext()) {
            result.displayElements.add(iterator.next());
        }
        return result;
    }
}
