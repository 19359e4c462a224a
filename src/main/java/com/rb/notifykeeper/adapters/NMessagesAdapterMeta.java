/*
 * Shows stored notifications as cards, and each card hosts a nested, non-scrolling list of that
 * notification's messages driven by a new NMessagesAdapter. For every bound card it queries the
 * messages by notification id, swaps in the new adapter, and colours the card as selected, read or
 * unread. It then shows a summary block only when no message text equals the notification's clear
 * text. The summary block draws the text, elapsed time and subtext, a small icon taken from a
 * person, the notification or its app, a large icon or big picture, and a progress bar. Position,
 * view and selected ids are plain fields with setters, and the selected ids decide each card's
 * colour.
 */
package com.rb.notifykeeper.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rb.notifykeeper.R;
import com.rb.notifykeeper.Utils;
import com.rb.notifykeeper.database.DBHelper;
import com.rb.notifykeeper.libs.ImageHelper;
import com.rb.notifykeeper.model.AppPackage;
import com.rb.notifykeeper.model.NMessage;
import com.rb.notifykeeper.model.NPerson;
import com.rb.notifykeeper.model.Notifi;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

public class NMessagesAdapterMeta
        extends RealmRecyclerViewAdapter<Notifi, RecyclerView.ViewHolder> {
    private String tag = getClass().getSimpleName();

    private OrderedRealmCollection<Notifi> notifis;
    /**
     * Notification ids checked in onBindViewHolder. Being selected overrides the read or unread
     * colouring.
     */
    private List<Long> selectedIds = new ArrayList<>();
    private View view;

    private int position;
    /**
     * Passed to each nested messages adapter, so it decides whether message rows offer copy and
     * share.
     */
    private boolean contextMenuEnabled;

    public NMessagesAdapterMeta(OrderedRealmCollection<Notifi> data, boolean contextMenuEnabled) {
        // True makes Realm changes refresh the adapter. Rows are matched across refreshes by
        // notification id.
        super(data, true);
        this.notifis = data;
        this.contextMenuEnabled = contextMenuEnabled;
        setHasStableIds(true);
    }

    @Override
    public int getItemCount() {
        // Zero rows for a null, no longer valid or empty collection.
        return notifis == null || !notifis.isValid() || notifis.isEmpty() ? 0 : notifis.size();
    }

    @Override
    public long getItemId(int index) {
        return notifis.get(index).getNotifiID();
    }

    @Override
    public Notifi getItem(int index) {
        // Returns null when the collection has no elements or the index is at or past its end, and
        // the bind then does nothing.
        return notifis.iterator().hasNext() && index < notifis.size() ? notifis.get(index) : null;
    }

    class NotifiViewHolder extends RecyclerView.ViewHolder {
        private TextView titleText;
        private TextView text;
        private TextView whenText;
        private TextView subText;
        private TextView countText;

        private ImageView smallIcon;
        private ImageView largeIcon;
        private ImageView imageIcon;
        private ImageView dotImage;
        private ImageView dotImage2;
        private ImageView summaryButton;

        private RecyclerView recyclerView;
        private ImageView favoritesIcon;
        private ProgressBar progressBar;
        private RelativeLayout baseLayout;
        private RelativeLayout notifiLayout;
        private CardView cardView;
        private CardView notificationCard;
        /**
         * The touch listener that the last bind added to the nested list. It is kept so the next
         * bind can remove it before adding a new one. It starts as null.
         */
        private RecyclerTouchListener touchListener;

        NotifiViewHolder(@NonNull View itemView) {
            super(itemView);

            recyclerView = itemView.findViewById(R.id.recyclerView);
            cardView = itemView.findViewById(R.id.cardViewNotifi);
            favoritesIcon = itemView.findViewById(R.id.inFavorites);
            titleText = itemView.findViewById(R.id.title_text_view);
            text = itemView.findViewById(R.id.text_text_view);
            whenText = itemView.findViewById(R.id.when_text_view);
            subText = itemView.findViewById(R.id.text_view_sub_text);
            countText = itemView.findViewById(R.id.textViewCountNotif);

            largeIcon = itemView.findViewById(R.id.large_icon_image_view);
            smallIcon = itemView.findViewById(R.id.small_icon_image_view);
            dotImage = itemView.findViewById(R.id.image_view_dot);
            imageIcon = itemView.findViewById(R.id.imageIcon);
            progressBar = itemView.findViewById(R.id.progressBarOngoing);
            dotImage2 = itemView.findViewById(R.id.image_view_dot_2);

            baseLayout = itemView.findViewById(R.id.relativeLayoutBaseGroup);
            notifiLayout = itemView.findViewById(R.id.rlNotifi);

            notificationCard = itemView.findViewById(R.id.notificationLayout);
            summaryButton = itemView.findViewById(R.id.openSummaryButton);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        @SuppressLint("InflateParams")
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.notify_item_2, parent, false);
        return new NotifiViewHolder(v);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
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
     * positionToChange is passed to notifyItemChanged, so it is an adapter position.
     */
    public void setSelectedIds(List<Long> selectedIds, int positionToChange) {
        // Redraws only the card at positionToChange, which recolours it by its selection state.
        this.selectedIds = selectedIds;
        notifyItemChanged(positionToChange);
    }

    public void setSelectedIds(List<Long> selectedIds) {
        // Replaces the list and redraws every card.
        this.selectedIds = selectedIds;
        notifyDataSetChanged();
    }

    public String getTAG() {
        return tag;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        final Context context = holder.itemView.getContext();
        final Notifi item = getItem(position);

        if (item != null) {
            final NotifiViewHolder notifiHolder = (NotifiViewHolder) holder;

            // Refusing vertical scrolling keeps the nested message list from scrolling inside the
            // outer list.
            final LinearLayoutManager layoutManager = new LinearLayoutManager(context) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            };

            // A database query runs on every bind, so a card's messages reflect the data at that
            // moment.
            RealmResults<NMessage> messages = DBHelper.getMessagesByNotifiId(item.getNotifiID(), false);

            // A new messages adapter is made for every bind. swapAdapter keeps the nested list's
            // view pool, so message holders can be reused across notifications.
            NMessagesAdapter messagesAdapter = new NMessagesAdapter(item, messages, contextMenuEnabled);
            // With no item animator, rebinding the nested list doesn't animate its rows.
            notifiHolder.recyclerView.setItemAnimator(null);
            notifiHolder.recyclerView.setLayoutManager(layoutManager);
            notifiHolder.recyclerView.swapAdapter(messagesAdapter, false);

            // Selected cards use the selected colour on all three surfaces. Read cards use the
            // normal background with a transparent nested list. Unread cards use the unread colour
            // throughout.
            if (selectedIds.contains(item.getNotifiID())) {
                notifiHolder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.cardViewSelected));
                notifiHolder.notificationCard.setCardBackgroundColor(ContextCompat.getColor(context, R.color.cardViewSelected));
                notifiHolder.recyclerView.setBackgroundColor(ContextCompat.getColor(context, R.color.cardViewSelected));
            } else if (item.isRead()) {
                notifiHolder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.cardViewBackground));
                notifiHolder.notificationCard.setCardBackgroundColor(ContextCompat.getColor(context, R.color.cardViewBackground));
                notifiHolder.recyclerView.setBackgroundColor(ContextCompat.getColor(context, R.color.transperent));
            } else {
                notifiHolder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.cardViewUnread));
                notifiHolder.notificationCard.setCardBackgroundColor(ContextCompat.getColor(context, R.color.cardViewUnread));
                notifiHolder.recyclerView.setBackgroundColor(ContextCompat.getColor(context, R.color.cardViewUnread));
            }

            if (item.isInFavorites()) {
                notifiHolder.favoritesIcon.setVisibility(View.VISIBLE);
            } else {
                notifiHolder.favoritesIcon.setVisibility(View.GONE);
            }

            // Removing the previous listener first stops each rebind from stacking another
            // listener on the same nested list. Both of its callbacks are empty.
            notifiHolder.recyclerView.removeOnItemTouchListener(notifiHolder.touchListener);
            notifiHolder.recyclerView.addOnItemTouchListener(notifiHolder.touchListener = new RecyclerTouchListener(context, notifiHolder.recyclerView, new RecyclerTouchListener.ClickListener() {
                @Override
                public void onClick(View view, int position) {}
                @Override
                public void onLongClick(View view, int position) {}
            }));

            // The summary block is hidden when any message's text equals the clear text exactly,
            // so that text isn't shown twice on the card.
            boolean textShownInMessages = false;

            for (NMessage message : messages) {
                if (message.getText().equals(item.getClearText())) {
                    textShownInMessages = true;
                    break;
                }
            }

            if (!textShownInMessages) {
                notifiHolder.notificationCard.setVisibility(View.VISIBLE);

                notifiHolder.titleText.setText(item.getClearText());
                notifiHolder.text.setText(item.getClearTitle());
                // Shows elapsed time, not clock time. For example, a post 90000 ms ago passes
                // 90000 to msToFormatTime.
                notifiHolder.whenText.setText(Utils.msToFormatTime(System.currentTimeMillis() - item.getPostTime(), context));

                // An empty subtext hides both the subtext and its separator dot.
                if (item.getClearSubText().isEmpty()) {
                    notifiHolder.subText.setVisibility(View.GONE);
                    notifiHolder.dotImage.setVisibility(View.GONE);
                } else {
                    notifiHolder.subText.setText(item.getClearSubText());
                    notifiHolder.subText.setVisibility(View.VISIBLE);
                    notifiHolder.dotImage.setVisibility(View.VISIBLE);
                }

                // Icon priority: the first message's first person icon when its bytes aren't null,
                // else the notification's small icon, else the app's icon. The view is hidden when
                // there is no app package.
                boolean hasMessages = false;
                Bitmap icon = Utils.bytes2Bitmap(item.getSmallIcon());

                if (!messages.isEmpty()) {
                    hasMessages = true;
                    // Only the persons linked to the first message are consulted.
                    RealmResults<NPerson> persons = DBHelper.getPersonByMessageId(messages.first().getMessageID(), false);

                    if (persons != null && !persons.isEmpty()) {
                        if (persons.first().getIcon() != null)
                            icon = Utils.bytes2Bitmap(persons.first().getIcon());
                    }
                }

                notifiHolder.smallIcon.setVisibility(View.VISIBLE);
                if (icon != null) {
                    notifiHolder.smallIcon.setImageBitmap(icon);
                } else {
                    AppPackage appPackage = item.getAppPackage();

                    if (appPackage != null) {
                        icon = Utils.bytes2Bitmap(appPackage.getAppIcon());

                        if (icon != null) {
                            notifiHolder.smallIcon.setImageBitmap(icon);
                        }
                    } else {
                        notifiHolder.smallIcon.setVisibility(View.GONE);
                    }
                }

                // hasMessages is true whenever messages exist, even if no person icon was used. So
                // the palette tint only runs for notifications with no messages.
                if (!hasMessages) {
                    Utils.fixImageColorByPallet(icon, notifiHolder.smallIcon, context);
                }

                // Without a big picture, the decoded large icon is shown with a palette tint, or
                // hidden if it doesn't decode. With one, the picture is loaded asynchronously into
                // the large icon view.
                if (item.getBigPicture() == null) {
                    notifiHolder.imageIcon.setVisibility(View.GONE);
                    notifiHolder.dotImage2.setVisibility(View.GONE);

                    Bitmap largeIcon = Utils.bytes2Bitmap(item.getLargeIcon());

                    if (largeIcon != null) {
                        notifiHolder.largeIcon.setVisibility(View.VISIBLE);
                        notifiHolder.largeIcon.setImageBitmap(largeIcon);
                        Utils.fixImageColorByPallet(largeIcon, notifiHolder.largeIcon, context);
                    } else {
                        notifiHolder.largeIcon.setVisibility(View.GONE);
                    }
                } else {
                    notifiHolder.imageIcon.setVisibility(View.VISIBLE);
                    notifiHolder.dotImage2.setVisibility(View.VISIBLE);
                    notifiHolder.largeIcon.setVisibility(View.VISIBLE);

                    ImageHelper.loadImageAsync(context, item.getBigPicture(), notifiHolder.largeIcon, false);
                }

                // Progress values are stored as strings, and "0" or "null" mean no progress. If
                // parsing fails, the bar is hidden and the error is printed.
                if (!(item.getExtraProgressMax().equals("0") || item.getExtraProgressMax().equals("null"))) {
                    notifiHolder.progressBar.setVisibility(View.VISIBLE);

                    try {
                        // For example, max "100" and progress "40" give a bar filled to 40 of 100.
                        notifiHolder.progressBar.setMax(Integer.parseInt(item.getExtraProgressMax()));
                        notifiHolder.progressBar.setProgress(Integer.parseInt(item.getExtraProgress()));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        notifiHolder.progressBar.setVisibility(View.GONE);
                    }
                } else {
                    notifiHolder.progressBar.setVisibility(View.GONE);
                }

                // The count text is hidden on every card that shows the summary.
                notifiHolder.countText.setVisibility(View.GONE);
            } else {
                // When a message already shows the notification text, only the message list stays
                // visible.
                notifiHolder.notificationCard.setVisibility(View.GONE);
            }
        }
    }
}
