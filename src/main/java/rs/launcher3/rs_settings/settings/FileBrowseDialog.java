/*
 * Shows a folder-browser dialog, starting at external storage, that either picks a .zip file to
 * import or names one to export, then hands the chosen File to an OnFileSelectedListener. The
 * dialog's views, the current folder and the adapter live in static fields, so show, FileAdapter
 * and the OK handler all share one browsing state. Tapping a folder or ".." calls update, which
 * rewrites _folder, the list and the path label, while tapping a .zip fills the name field. OK
 * joins the current folder with the text of the name field.
 */
package rs.launcher3.rs_settings.settings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import rs.launcher3.R;

public class FileBrowseDialog {
    /**
     * At this path update leaves out the ".." row, so browsing cannot go above the root.
     */
    private static final String ROOT = "/";
    private static TextView path;
    private static TextView file;
    /**
     * Holds the current folder; every update call changes it, and the OK handler reads it to build
     * the result file.
     */
    private static File _folder;
    private static FileAdapter ADAPTER;

    /**
     * createNew=true means export: the name field is editable, prefilled, and ".zip" is appended
     * on OK when missing. With false the name only comes from tapping an existing .zip in the
     * list.
     */
    public static void show(Context ctx, OnFileSelectedListener listener, boolean createNew) {
        _folder = Environment.getExternalStorageDirectory();
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        @SuppressLint("InflateParams") final View view = LayoutInflater.from(ctx).inflate(R.layout.file_browser, null);

        path = view.findViewById(R.id.path);
        file = view.findViewById(R.id.ed_filename);
        file.setEnabled(createNew);
        if (createNew) {
            file.setText(ctx.getResources().getString(R.string.default_export_settings_name));
        }
        builder.setView(view);
        // The real OK handler is attached in onShow, because getButton only returns the button
        // once the dialog has been shown.
        builder.setPositiveButton(android.R.string.ok, null);


        ListView lv = view.findViewById(R.id.lv_folders);
        // This must come after _folder and path are set above, because the constructor calls
        // update, which reads the first and writes the second.
        lv.setAdapter(ADAPTER = new FileAdapter(ctx));
        lv.setOnItemClickListener(ADAPTER);

        final AlertDialog d = builder.create();
        d.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                View ok = d.getButton(DialogInterface.BUTTON_POSITIVE);
                // For import the field starts empty, so OK stays disabled until tapping a .zip
                // sets the name and the watcher below enables the button.
                ok.setEnabled(!file.getText().toString().isEmpty());
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        d.dismiss();
                        String s = file.getText().toString();
                        // Export example: "backup" becomes "backup.zip", while an import name is
                        // used exactly as tapped.
                        if (createNew && !s.endsWith(".zip"))
                            s += ".zip";
                        // The file is resolved against the folder being shown at the moment OK is
                        // pressed.
                        listener.onFileSelected(new File(_folder, s), createNew);
                    }
                });
                file.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        ok.setEnabled(!s.toString().isEmpty());
                    }
                });
            }
        });
        d.show();
    }

    private static class FileAdapter extends ArrayAdapter<File> implements AdapterView.OnItemClickListener {

        public FileAdapter(Context ctx) {
            super(ctx, android.R.layout.simple_list_item_1);

            update(_folder);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            File f = getItem(position);
            // The ".." row is matched by its name and moves to the parent of _folder, not of its
            // own path.
            if (f.getName().equals("..")) {
                update(_folder.getParentFile());
            } else if (f.isDirectory()) {
                update(f);
            } else {
                file.setText(f.getName());
            }
        }

        public void update(File f) {
            try {
                _folder = f;
                clear();

                // Each rebuild lists a ".." row unless at root, then writable folders, then .zip
                // files. Example: a folder holding a writable "Download", "a.zip" and "b.txt"
                // shows "..", "Download", "a.zip".
                if (!ROOT.equals(f.getPath())) {
                    add(new File(".."));
                }
                // listFiles gives null for a folder that can't be read, and the list then holds at
                // most the ".." row.
                if (f.listFiles() != null) {
                    for (File file : f.listFiles()) {
                        if (file.isDirectory()) {
                            if (file.canWrite()) {
                                add(file);
                            }
                        }
                    }
                    for (File file : f.listFiles()) {
                        if (!file.isDirectory() && file.getName().endsWith(".zip")) {
                            add(file);
                        }
                    }
                }
                notifyDataSetChanged();
                path.setText(f.getAbsolutePath());
            } catch (Exception ignored) {
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Shows just the file name instead of File.toString, which would give the whole path.
            View v = super.getView(position, convertView, parent);
            ((TextView) v).setText(getItem(position).getName());
            return v;
        }
    }

    public interface OnFileSelectedListener {
        /**
         * toSave carries the createNew flag passed to show: true for export, false for import.
         */
        void onFileSelected(File file, boolean toSave);
    }
}
