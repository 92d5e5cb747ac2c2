/*
 * Shows a loading screen inflated from a layout: a title with finished and total counts, plus
 * three progress slots that each have an item label, a progress label and a progress bar. The
 * nested bridge exposes this view as an IModelLoadingView and forwards setLoadingList to the outer
 * method. That method asks ModelLoadDisplayInfo which entries to show, fills the slots in order
 * and hides the rest. Slot widgets are found once by tag in the constructor. The first slot's
 * starting text color and typeface are saved so post-process styling can be undone.
 */
package com.evbetia.player.platform.impl.ui.view;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evbetia.player.model.ModelLoadDisplayInfo;
import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.platform.impl.ui.bridge.ViewBridge;
import com.evbetia.player.ui.view.IModelLoadingView;
import com.powerportalz.android.player.R;

import java.util.List;

/**
 * Loading screen display
 */
public class ModelLoadingView extends RelativeLayout {

    /**
     * Field initializers run before the constructor body, so the bridge, via ViewBridge, sets this
     * view's tag before the layout is inflated.
     */
    final ModelLoadingViewBridge viewBridge = new ModelLoadingViewBridge(this);

    static class ModelLoadingViewBridge extends ViewBridge implements IModelLoadingView {

        ModelLoadingView view;

        public ModelLoadingViewBridge(ModelLoadingView view) {
            super(view);
            this.view = view;
        }


        @Override
        public void setLoadingList(List<ModelLoadInfo> loadList) {
            view.setLoadingList(loadList);
        }
    }

    //views from the layout
    final View loadView;
    final TextView titleText;

    //progress bars
    final ProgressEntryDisplay[] progressEntries;

    final int defaultProgressLabelColor;
    final Typeface defaultProgressLabelFont;


    class ProgressEntryDisplay {
        final TextView itemLabel;
        final TextView progressLabel;
        final ProgressBar progressBar;

        ProgressEntryDisplay(int number) {
            // Tags are numbered from 1, so slot index 0 uses "tvLabelLoadingEntry1". A missing tag
            // leaves a null field, and the show(false) call below then throws
            // NullPointerException.
            itemLabel = loadView.findViewWithTag("tvLabelLoadingEntry" + number);
            progressLabel = loadView.findViewWithTag("tvProgressLabelLoadingEntry" + number);
            progressBar = loadView.findViewWithTag("pbLoadingEntry" + number);
            show(false);
        }

        void show(boolean visible) {
            int visibility;
            if (visible) {
                visibility = VISIBLE;
            } else {
                // Hidden slots use INVISIBLE rather than GONE, so they keep their place in the
                // layout.
                visibility = INVISIBLE;
                progressLabel.setText("");
                itemLabel.setText("");
            }
            progressLabel.setVisibility(visibility);
            itemLabel.setVisibility(visibility);
            progressBar.setVisibility(visibility);
        }
    }


    ProgressEntryDisplay[] createProgressEntries(int count) {
        ProgressEntryDisplay[] res = new ProgressEntryDisplay[count];
        for (int i = 0; i < count; i++) {
            res[i] = new ProgressEntryDisplay(i + 1);
        }
        return res;
    }


    public ModelLoadingView(Context context) {
        super(context);
        //load the view
        loadView = LayoutInflater.from(context).inflate(R.layout.loadingview, this, true);
        titleText = loadView.findViewById(R.id.tvLoading);
        //create entries related objects so we dont need to search elements on each update
        progressEntries = createProgressEntries(3);
        // Captured before any update, with slot 0 standing in for every slot, so post-process
        // styling can be reverted later.
        defaultProgressLabelColor = progressEntries[0].progressLabel.getCurrentTextColor();
        defaultProgressLabelFont = progressEntries[0].progressLabel.getTypeface();
    }

    /**
     * Set loading progress.
     *
     * @param loadList Description of current loading actions.
     */
    public void setLoadingList(List<ModelLoadInfo> loadList) {

        final int slotCount = progressEntries.length;
        // The result supplies finishedCount, loadCount and the displayElements that fill the slots
        // below in order.
        ModelLoadDisplayInfo progressElements = ModelLoadDisplayInfo.getLoadDisplayInfo(loadList, slotCount, 2);

        int finished = progressElements.finishedCount;
        int total = progressElements.loadCount;
        // For example, 2 finished out of 5 gives "Loading\n2 / 5\n".
        String title = "Loading\n" + finished + " / " + total + "\n";

        titleText.setText(title);

        //update the progress display
        for (int i = 0; i < slotCount; i++) {
            ProgressEntryDisplay display = progressEntries[i];

            // Slots past the end of displayElements are hidden. Any elements beyond slotCount are
            // not shown.
            if (i < progressElements.displayElements.size()) {
                //show progress
                final ModelLoadInfo info = progressElements.displayElements.get(i);

                final TextView itemLabel = display.itemLabel;
                final TextView progressLabel = display.progressLabel;

                itemLabel.setText(info.getLabel());
                progressLabel.setText(info.getProgressLabel());
                if (info.isPostProcess()) {
                    progressLabel.setTextColor(0xFF00EE00);
                    // The else branch restores the saved color and face, so a slot reused for an
                    // ordinary entry loses the green bold look.
                    progressLabel.setTypeface(progressLabel.getTypeface(), Typeface.BOLD);
                } else {
                    progressLabel.setTextColor(defaultProgressLabelColor);
                    progressLabel.setTypeface(defaultProgressLabelFont);
                }


                //update the progress bar
                ProgressBar progressBar = display.progressBar;

                if (info.getTotal() > 0) {
                    //known progress, max 1000 gives tenths of a percent
                    progressBar.setIndeterminate(false);
                    final int max = 1000;
                    progressBar.setMax(max);
                    // The percent is scaled by 10 against a max of 1000, so 42 percent gives 420.
                    int progressValue = (10 * info.getProgressPercent());
                    progressBar.setProgress(progressValue);
                } else {
                    //no progress
                    progressBar.setProgress(0);
                    progressBar.setMax(100);
                    progressBar.setIndeterminate(true);
                }

                display.show(true);
            } else {
                //hide
                display.show(false);
            }
        }
    }

    /**
     * Returns the same bridge instance, created with this view, on every call.
     */
    public IModelLoadingView getModelLoadingViewBridge() {
        return viewBridge;
    }
}
