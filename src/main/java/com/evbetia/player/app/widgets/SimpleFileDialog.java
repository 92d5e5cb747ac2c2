/*
 * Folder browser in an AlertDialog. chooseFileOrDirectory picks a start folder and builds the list
 * and the dialog. Clicks move the shared dir field, and update refills the entries list that backs
 * the adapter, then retitles the dialog. Choose hands the current folder, not a clicked row, to
 * the listener.
 */
package com.evbetia.player.app.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Folder chooser dialog (mode "FolderChoose"): lists the sub-folders of the current folder, ".."
 * goes up, and "Choose" returns the current folder's absolute path to the listener.
 */
public class SimpleFileDialog {

    public interface SimpleFileDialogListener {
        void onChosenDir(String chosenDir);
    }

    private final Context context;
    private final SimpleFileDialogListener listener;

    private final List<String> entries = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private AlertDialog dialog;
    private File dir;

    /**
     * @param mode the dialog type; "FolderChoose" is the only one
     */
    public SimpleFileDialog(Context context, String mode, SimpleFileDialogListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Shows the dialog at the start path, or at its nearest existing parent folder.
     */
    public void chooseFileOrDirectory(String startPath) {
        dir = new File(startPath);
        // Walks up until an existing folder is found, e.g. "/a/missing/x" becomes "/a" when that
        // is a folder; if none exists it stops at the root.
        while (!dir.isDirectory() && dir.getParentFile() != null) {
            dir = dir.getParentFile();
        }
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, entries);
        ListView list = new ListView(context);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            String name = entries.get(position);
            dir = "..".equals(name) ? dir.getParentFile() : new File(dir, name);
            update();
        });
        dialog = new AlertDialog.Builder(context)
                .setTitle(dir.getAbsolutePath())
                .setView(list)
                .setPositiveButton("Choose", (d, which) -> listener.onChosenDir(dir.getAbsolutePath()))
                .setNegativeButton("Cancel", null)
                .create();
        // update needs both the adapter and the dialog, so it runs only after they are built.
        update();
        dialog.show();
    }

    private void update() {
        entries.clear();
        File parent = dir.getParentFile();
        // ".." is listed only when a readable parent exists, so the click handler never moves dir
        // to null.
        if (parent != null && parent.canRead()) {
            entries.add("..");
        }
        File[] folders = dir.listFiles(File::isDirectory);
        // listFiles gives null for an unreadable folder, which then lists at most "..".
        if (folders != null) {
            String[] names = new String[folders.length];
            for (int i = 0; i < folders.length; i++) {
                names[i] = folders[i].getName();
            }
            // Sorted ignoring case, so "b", "A", "c" are listed as "A", "b", "c".
            Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
            entries.addAll(Arrays.asList(names));
        }
        adapter.notifyDataSetChanged();
        dialog.setTitle(dir.getAbsolutePath());
    }
}
