/*
 * Shows the messages stored for one notification in a RecyclerView, backed by a live Realm
 * collection that updates the list when the data changes. Each row is a reply or an incoming
 * message, chosen per item by its reply flag, and the two kinds use separate layouts and view
 * holders. When the context menu is enabled, a long press offers copy and share. Before that menu
 * opens, the long-click listener set in onBindViewHolder records the row's adapter position and
 * view, which getPosition and getView then return. Tapping any row tries to open the owning
 * notification.
 */
package com.rb.notifykeeper.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rb.notifykeeper.R;
import com.rb.notifykeeper.Utils;
import com.rb.notifykeeper.database.DBHelper;
import com.rb.notifykeeper.helpers.NotificationHelper;
import com.rb.notifykeeper.libs.GlideApp;
import com.rb.notifykeeper.model.NMessage;
import com.rb.notifykeeper.model.NPerson;
import com.rb.notifykeeper.model.Notifi;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;
import io.realm.RealmResults;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class NMessagesAdapter
        extends RealmRecyclerViewAdapter<NMessage, RecyclerView.ViewHolder> {
    /**
     * Simple class name, returned by getTAG.
     */
    private String tag = getClass().getSimpleName();

    /**
     * Uses the device default locale. The pattern puts hour and minute on one line and
     * day.month.year on the next, so the time cell shows two lines.
     */
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm\ndd.MM.yyyy");

    /**
     * The same collection given to the superclass, kept so counts and lookups read it directly.
     */
    private OrderedRealmCollection<NMessage> messages;
    /**
     * Ids of selected rows. setSelectedIds replaces the list, and this class only stores it and
     * triggers redraws.
     */
    private List<Long> selectedIds = new ArrayList<>();
    /**
     * Row view of the last long press, set by the long-click listeners in onBindViewHolder.
     */
    private View view;

    /**
     * Notification these messages belong to. When null, taps on rows do nothing.
     */
    private Notifi notifi;
    /**
     * Adapter position of the last long-pressed row.
     */
    private int position;
    /**
     * When false, neither holder registers a context-menu listener, so a long press shows no menu.
     */
    private boolean contextMenuEnabled;

    /**
     * Passing true to the superclass makes Realm changes refresh the adapter. Stable ids let
     * RecyclerView match rows to message ids across those refreshes.
     */
    public NMessagesAdapter(Notifi notifi, OrderedRealmCollection<NMessage> data, boolean contextMenuEnabled) {
        super(data, true);
        this.messages = data;
        this.notifi = notifi;
        this.contextMenuEnabled = contextMenuEnabled;
        setHasStableIds(true);
    }

    @Override
    public int getItemCount() {
        // Reports zero rows for a null, no longer valid or empty collection, so no row is bound
        // from a collection that can't be read.
        return messages == null || !messages.isValid() || messages.isEmpty() ? 0 : messages.size();
    }

    @Override
    public long getItemId(int index) {
        // The stable id is the message id, which matches the setHasStableIds call in the
        // constructor.
        return messages.get(index).getMessageID();
    }

    @Override
    public NMessage getItem(int index) {
        // Returns null when the collection has no elements or the index is at or past its end.
        // onBindViewHolder skips binding in that case.
        return messages.iterator().hasNext() && index < messages.size() ? messages.get(index) : null;
    }

    /**
     * Holder for reply rows. The hidden id text view carries the message id so the share action
     * can reload the message.
     */
    class ReplyViewHolder extends RecyclerView.ViewHolder implements
            View.OnCreateContextMenuListener {

        private TextView idText;
        private TextView text;
        private TextView time;

        public ReplyViewHolder(@NonNull View v) {
            super(v);

            idText = v.findViewById(R.id.text_view_id_hidden);
            text = v.findViewById(R.id.text_text_view);
            time = v.findViewById(R.id.when_text_view);

            if (contextMenuEnabled) {
                v.setOnCreateContextMenuListener(this);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Copy puts "time: text" on the clipboard, where time is the two-line formatted string
            // from the row.
            menu.add(Menu.NONE, R.id.menu_message_copy, 0, R.string.copy)
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            Utils.copyToClipboard("", time.getText().toString() + ": " + text.getText().toString(), v.getContext());
                            return true;
                        }
                    });
            menu.add(Menu.NONE, R.id.menu_message_share, 0, R.string.share)
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Share parses the id written into the hidden text view by
                            // onBindViewHolder, loads that message from the database and hands it
                            // to shareNMessage.
                            Utils.shareNMessage(DBHelper.getNMessageById(Long.parseLong(idText.getText().toString())), v.getContext());
                            return true;
                        }
                    });
        }
    }

    /**
     * Holder for incoming messages. Beside the reply fields it has a sender line, a person icon
     * and an image preview with its separator dot.
     */
    class MessageViewHolder extends RecyclerView.ViewHolder implements
            View.OnCreateContextMenuListener {

        private TextView idText;
        private TextView text;
        private TextView time;
        private TextView subText;

        private ImageView largeIcon;
        private ImageView smallIcon;
        private ImageView imageIcon;
        private ImageView dotImage;

        @SuppressLint("ClickableViewAccessibility")
        public MessageViewHolder(@NonNull View v) {
            super(v);

            idText = v.findViewById(R.id.text_view_id_hidden);
            text = v.findViewById(R.id.text_text_view);
            time = v.findViewById(R.id.when_text_view);
            subText = v.findViewById(R.id.text_view_sub_text);

            largeIcon = v.findViewById(R.id.large_icon_image_view);
            smallIcon = v.findViewById(R.id.small_icon_image_view);
            dotImage = v.findViewById(R.id.image_view_dot);
            imageIcon = v.findViewById(R.id.imageIcon);

            if (contextMenuEnabled) {
                v.setOnCreateContextMenuListener(this);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menu.add(Menu.NONE, R.id.menu_message_copy, 0, R.string.copy)
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Copies as "time (sender): text", taking the sender from the subtext
                            // view.
                            Utils.copyToClipboard("", time.getText().toString() + " (" + subText.getText().toString() + ")" + ": " + text.getText().toString(), v.getContext());
                            return true;
                        }
                    });
            menu.add(Menu.NONE, R.id.menu_message_share, 0, R.string.share)
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            Utils.shareNMessage(DBHelper.getNMessageById(Long.parseLong(idText.getText().toString())), v.getContext());
                            return true;
                        }
                    });
        }
    }

    /**
     * Type 2 marks replies and 1 marks everything else. onCreateViewHolder and onBindViewHolder
     * only test for 2, so both must use the same value.
     */
    @Override
    public int getItemViewType(int position) {
        if (messages.get(position).getReply()) {
            return 2;
        } else {
            return 1;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType != 2) {
            @SuppressLint("InflateParams")
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.notify_message_item, parent, false);
            return new MessageViewHolder(v);
        } else {
            @SuppressLint("InflateParams")
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.notify_reply_item, parent, false);
            return new ReplyViewHolder(v);
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Drops the long-click listener from the last bind before the holder goes back to the
        // pool. The next bind sets a fresh one.
        holder.itemView.setOnLongClickListener(null);

        super.onViewRecycled(holder);
    }

    public void setView(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public List<Long> getSelectedIds() { return selectedIds; }

    /**
     * positionToChange is passed to notifyItemChanged, so it is an adapter position, not a
     * message id. The list is kept as passed, not copied.
     */
    public void setSelectedIds(List<Long> selectedIds, int positionToChange) {
        // Redraws only the row at positionToChange.
        this.selectedIds = selectedIds;
        notifyItemChanged(positionToChange);
    }

    public void setSelectedIds(List<Long> selectedIds) {
        // Replaces the list and redraws every row.
        this.selectedIds = selectedIds;
        notifyDataSetChanged();
    }

    public String getTAG() {
        return tag;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        final Context context = holder.itemView.getContext();
        final NMessage item = getItem(position);

        if (item != null) {
            // Recomputes the view type for this position so the cast matches the holder that
            // onCreateViewHolder made for that type.
            if (getItemViewType(position) != 2) {
                final MessageViewHolder messageHolder = (MessageViewHolder) holder;

                messageHolder.idText.setText(String.valueOf(item.getMessageID()));
                messageHolder.text.setText(item.getText());
                // The time is stored as a string of epoch milliseconds and parsed to a long before
                // formatting. A non-numeric string throws NumberFormatException here.
                messageHolder.time.setText(dateFormat.format(Long.parseLong(item.getTime())));

                // On API 24 and up, the sender line and small icon come from the first person
                // linked to the message. Otherwise, and when no person is linked, only the plain
                // sender string is shown.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    RealmResults<NPerson> persons = DBHelper.getPersonByMessageId(item.getMessageID(), false);

                    if (persons != null && !persons.isEmpty()) {
                        messageHolder.subText.setText(persons.first().getName());
                        Bitmap personIcon = Utils.bytes2Bitmap(persons.first().getIcon());

                        // The icon is hidden when the stored bytes don't decode to a bitmap.
                        if (personIcon != null) {
                            messageHolder.smallIcon.setImageBitmap(personIcon);
                            messageHolder.smallIcon.setVisibility(View.VISIBLE);
                        } else {
                            messageHolder.smallIcon.setVisibility(View.GONE);
                        }
                    } else if (item.getSender() != null) {
                        messageHolder.subText.setText(item.getSender());
                        messageHolder.smallIcon.setVisibility(View.GONE);
                    } else {
                        // Clears the sender line so a reused row doesn't keep the previous
                        // message's sender.
                        messageHolder.subText.setText("");
                        messageHolder.smallIcon.setVisibility(View.GONE);
                    }
                } else {
                    if (item.getSender() != null) {
                        messageHolder.subText.setText(item.getSender());
                        messageHolder.smallIcon.setVisibility(View.GONE);
                    } else {
                        messageHolder.subText.setText("");
                        messageHolder.smallIcon.setVisibility(View.GONE);
                    }
                }

                // A stored URI equal to the literal string "null" is treated the same as no URI.
                // Otherwise Glide loads the image into largeIcon and shows a placeholder drawable
                // if loading fails.
                if (item.getUri() != null && !item.getUri().equals("null")) {
                    messageHolder.imageIcon.setVisibility(View.VISIBLE);
                    Uri imageUri = Uri.parse(item.getUri());
                    messageHolder.largeIcon.setVisibility(View.VISIBLE);
                    messageHolder.dotImage.setVisibility(View.VISIBLE);

                    GlideApp.with(context).load(imageUri).error(R.drawable.ic_image_black_24dp).into(messageHolder.largeIcon);
                } else {
                    messageHolder.imageIcon.setVisibility(View.GONE);
                    messageHolder.dotImage.setVisibility(View.GONE);
                    messageHolder.largeIcon.setVisibility(View.GONE);
                }

                // Records the row's current adapter position, not the bound position, and its
                // view. It returns false so the long press isn't consumed and the context menu can
                // still open.
                messageHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        setPosition(messageHolder.getAdapterPosition());
                        setView(v);
                        return false;
                    }
                });
                messageHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (notifi != null) {
                            NotificationHelper.tryOpenNotification(notifi, context);
                        }
                    }
                });
            } else {
                // Reply rows only show the id, text and time. They have no sender or image.
                final ReplyViewHolder replyHolder = (ReplyViewHolder) holder;

                replyHolder.idText.setText(String.valueOf(item.getMessageID()));
                replyHolder.text.setText(item.getText());
                replyHolder.time.setText(dateFormat.format(Long.parseLong(item.getTime())));

                // Same position and view recording as for message rows, again returning false so
                // the menu still opens.
                replyHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        setPosition(replyHolder.getAdapterPosition());
                        setView(v);
                        return false;
                    }
                });
                replyHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (notifi != null)
                            NotificationHelper.tryOpenNotification(notifi, context);
                    }
                });
            }
        }
    }
}
