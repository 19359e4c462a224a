/*
 * Shows backup files in a RecyclerView, one card per file, with the file name minus its export
 * extension, the last-modified time, a human-readable size and the absolute path. A long press on
 * a card first stores that card's adapter position through setPosition and then lets the context
 * menu open with export and remove entries, so the host can read getPosition() when one of them is
 * chosen. The file list is the caller's list, held by reference rather than copied.
 */
package com.rb.notifykeeper.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.rb.notifykeeper.R;
import com.rb.notifykeeper.database.RealmBackupRestore;
import com.rb.notifykeeper.helpers.MemoryHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class CustomBackupArrayAdapter extends RecyclerView.Adapter<CustomBackupArrayAdapter.BackupViewHolder> {
    private String tag = getClass().getSimpleName();
    private List<File> files = new ArrayList<>();
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm dd.MM.yy");
    private Context context;
    /**
     * Position of the card last long-pressed; it stays 0 until the first long press.
     */
    private int position;

    public CustomBackupArrayAdapter(List<File> files, Context context) {
        super();
        this.files = files;
        this.context = context;
    }


    public File getItem(int position) {
        return files.get(position);
    }

    @NonNull
    @Override
    public CustomBackupArrayAdapter.BackupViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.backup_item, parent, false);
        return new BackupViewHolder(view);
    }

    @Override
    public void onViewRecycled(@NonNull BackupViewHolder holder) {
        // The bind step sets a fresh long-click listener each time, so a recycled card drops its
        // old one here.
        holder.itemView.setOnLongClickListener(null);

        super.onViewRecycled(holder);
    }

    @Override
    public void onBindViewHolder(@NonNull CustomBackupArrayAdapter.BackupViewHolder holder, int position) {
        holder.bind(files.get(position));
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getTAG() {
        return tag;
    }

    class BackupViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        private TextView header, content, fileSize, path;
        private ImageView icon;

        private CardView cardView;

        public BackupViewHolder(View itemView) {
            super(itemView);
            header = itemView.findViewById(R.id.textViewHeader);
            content = itemView.findViewById(R.id.textViewContent);
            cardView = itemView.findViewById(R.id.cardViewBackupItem);
            fileSize = itemView.findViewById(R.id.textViewFileSize);
            path = itemView.findViewById(R.id.textViewPath);
            icon = itemView.findViewById(R.id.dbIv);

            itemView.setOnCreateContextMenuListener(this);
        }

        @SuppressLint("SetTextI18n")
        public void bind(File file) {
            // Cuts the extension and the dot before it, so with a three-letter extension
            // "notes.abc" (9 characters) keeps 9 - 3 - 1 = 5 characters, "notes"; a name no longer
            // than the extension plus one makes substring throw StringIndexOutOfBoundsException.
            header.setText(file.getName().substring(0, file.getName().length() - RealmBackupRestore.EXPORT_REALM_FILE_EXTENSION.length() - 1));
            content.setText(context.getResources().getString(R.string.last_modified) + " " + dateFormat.format(file.lastModified()));
            fileSize.setText(context.getResources().getString(R.string.file_size) + " " + MemoryHelper.bytesToHuman(file.length()));
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning false leaves the long press unconsumed, so the view still opens
                    // its context menu, and the position is stored before the menu appears.
                    setPosition(getAdapterPosition());
                    return false;
                }
            });

            path.setText(file.getAbsolutePath());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Both entries use group 0 and order 0, so they appear in insertion order; their item
            // ids are what the host receives when one is picked.
            menu.add(0, R.id.menu_backup_export, 0, R.string.export);
            menu.add(0, R.id.menu_backup_remove, 0, R.string.remove);
        }
    }
}
