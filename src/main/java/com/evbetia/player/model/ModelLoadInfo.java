/*
 * Takes a snapshot of one model element's load state for display. The constructor reads the
 * element once, picks a status, builds a short progress text and stores the raw progress and size.
 * Error wins over complete; any other element is loading unless it reports negative progress,
 * which makes it queued. Nothing reads the element again, so a new snapshot is needed to see later
 * changes.
 */
package com.evbetia.player.model;

import com.evbetia.player.model.base.ModelElement;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class ModelLoadInfo {
    long progress = 0, total = -1;
    String label, progressLabel;
    boolean isPostProcess;
    ModelLoadStatus status;
    ModelElement<?> element;

    public enum ModelLoadStatus {
        ERROR, LOADING, QUEUED, COMPLETE;

        public String getLabel() {
            // Capitalises the constant name, so LOADING becomes Loading.
            return name().charAt(0) + name().substring(1).toLowerCase(Locale.getDefault());
        }
    }

    public ModelLoadInfo(ModelElement<?> element) {
        this.element = element;
        label = element.getDisplayName();
        if (element.hasError()) {
            status = ModelLoadStatus.ERROR;
            progressLabel = "Error";
        } else if (element.isLoadComplete()) {
            status = ModelLoadStatus.COMPLETE;
            progressLabel = "Finished";
        } else {
            status = ModelLoadStatus.LOADING;
            updateProgress();
        }
        // These are read after updateProgress, so the raw values are set for every status, not
        // only for loading.
        progress = element.getLoadProgress();
        total = element.getLoadSize();
    }

    private void updateProgress () {
        String label = "Queued";

        float progressF = element.getLoadProgress();
        if (progressF >= 0) {
            long total = element.getLoadSize();
            // With a known size the text is a percentage, so 512 of 2048 gives 25.0%. Without a
            // size, raw progress is scaled to Kb above 1024 and to Mb above 1024*1024, and is
            // otherwise shown with no unit.
            if (total > 0) {
                label = "%";
                progressF = progressF * 100 / total;
            } else if (progressF > 1024) {
                if (progressF > 1024 * 1024) {
                    label = "Mb";
                    progressF = progressF / 1024 / 1024;
                } else {
                    label = "Kb";
                    progressF = progressF / 1024;
                }
            } else {
                label = "";
            }
            String postProcessLabel = element.getLoadPostProcessLabel();
            // A non-empty post-process label replaces the numeric text and marks the entry as
            // post-processing.
            if (StringUtils.isEmpty(postProcessLabel)) {
                progressLabel = String.format("%.1f", progressF) + label;
            } else {
                progressLabel = postProcessLabel;
                isPostProcess = true;
            }
        } else {
            progressLabel = label;
            status = ModelLoadStatus.QUEUED;
        }
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getProgressPercent () {
        // Integer percentage from the stored values, multiplied before dividing to keep precision;
        // it is 0 when the size is unknown or zero.
        return total > 0 ? (int) ((progress * 100) / total) : 0;
    }

    public long getTotal() {
        return total;
    }

    public String getProgressLabel() {
        return progressLabel;
    }

    public boolean isPostProcess() {
        return isPostProcess;
    }

    public ModelLoadStatus getStatus() {
        return status;
    }

    public ModelElement<?> getElement() {
        return element;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        // Requires an exact class match, so subclasses are never equal. It compares progress,
        // total and status only, not the label or the element.
        if (obj != null && ModelLoadInfo.class.equals(obj.getClass())) {
            ModelLoadInfo info = (ModelLoadInfo) obj;
            if (progress == info.progress && total == info.total && status.equals(info.status)) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return "ModelLoadInfo(label=" + getLabel() + " progress=" + getProgressLabel() + ")";
    }
}
