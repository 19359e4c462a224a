/*
 * Realm-backed RecyclerView adapter that turns each stored Notifi into a card: HTML text, post
 * time, subtext, icons decoded asynchronously from stored bytes, a nested message list, favorite
 * marker, progress bar and selection color. Row ids are notification IDs, and selectedIds drives
 * the selected color. Action buttons come from ActionsHolder by sbnId in createActionButtons; each
 * gets an ActionClickListener that calls back into this adapter. In a non-zero view mode the card
 * collapses, and in the Const.DEFAULT_VIEW group key mode DBHelper queries may replace the detail
 * with a count badge; bindNotifiState restores the detail otherwise. Filtering swaps items for a
 * new DBHelper query.
 */
package com.rb.notifykeeper.adapters;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rb.notifykeeper.ActionsHolder;
import com.rb.notifykeeper.R;
import com.rb.notifykeeper.Utils;
import com.rb.notifykeeper.database.DBHelper;
import com.rb.notifykeeper.helpers.Const;
import com.rb.notifykeeper.libs.ImageHelper;
import com.rb.notifykeeper.model.AppPackage;
import com.rb.notifykeeper.model.NMessage;
import com.rb.notifykeeper.model.Notifi;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;
import io.realm.RealmResults;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import uk.co.deanwild.flowtextview.FlowTextView;

/**
 * Binds stored notifications to cards and supports selection. In the Const.DEFAULT_VIEW group key
 * mode, rows can show a count of related notifications instead of their own detail.
 */
public class NotifyAdapter extends RealmRecyclerViewAdapter<Notifi, NotifyAdapter.NotifyViewHolder> implements Filterable {
    /**
     * Body-text budget for the shortened card text; the title's length is added to it, and the cut
     * counts markup.
     */
    private final int textLengthLimit = 100;
    /**
     * groupKey is compared with Const.DEFAULT_VIEW by calling equals on it, so it must not be
     * null. tag is used only for log lines.
     */
    private String groupKey, tag = getClass().getSimpleName();
    /**
     * Kept alongside the base adapter's data; getItemCount, getItemId and getItem read this field,
     * and filterResults replaces it and calls updateData with the same collection.
     */
    private OrderedRealmCollection<Notifi> items;
    /**
     * These flags are set once in the constructor and read on every bind.
     */
    private boolean clickable,textOnly, loadFullSize, showCards, ascending, clearTextMode, showAll;
    /**
     * 0 shows each notification in full; any other value collapses the card and may show a group
     * count instead.
     */
    private int viewMode;
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat fullDateFormat = new SimpleDateFormat("HH:mm dd.MM.yyyy");
    /**
     * Notification IDs of selected cards. Both setSelectedIds overloads replace the list
     * wholesale, and getSelectedIds returns this same list object.
     */
    private List<Long> selectedIds = new ArrayList<>();
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");



    /**
     * textOnly is a Boolean that is unboxed into a boolean field, so passing null throws a
     * NullPointerException here.
     */
    public NotifyAdapter(OrderedRealmCollection<Notifi> items, int viewMode, boolean ascending, String groupKey, boolean clickable, boolean loadFullSize, boolean showCards, boolean clearTextMode, boolean showAll, Boolean textOnly) {
        // The second argument turns on automatic updates, so changes to the Realm collection
        // refresh the list.
        super(items, true);
        this.items = items;
        this.viewMode = viewMode;
        this.ascending = ascending;
        this.clickable = clickable;
        this.groupKey = groupKey;
        this.loadFullSize = loadFullSize;
        this.showCards = showCards;
        this.clearTextMode = clearTextMode;
        this.showAll = showAll;
        this.textOnly = textOnly;
        // Stable ids come from getItemId, which returns the notification ID, so RecyclerView can
        // match rows across Realm updates.
        setHasStableIds(true);
    }

    /**
     * Rewires the card's show-messages toggle and reply-field focus listener, then rebuilds
     * buttonContainer with one button per action held in ActionsHolder for sbnId. It is called on
     * every detail bind and again by ActionClickListener after a plain action fires.
     */
    final List<Button> createActionButtons(final Context context, final int sbnId, final NotifyViewHolder holder, final Notifi notifi, final int position) {
        List<Button> result = new ArrayList<>();
        // Flips the message list; the label is read after the flip, so it always names the next
        // action (hide when shown, show when hidden).
        holder.showMessagesButton.setOnClickListener(v -> {
            holder.messagesRecycler.setVisibility(holder.messagesRecycler.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            holder.showMessagesButton.setText(holder.messagesRecycler.getVisibility() == View.VISIBLE ? context.getResources().getString(R.string.hide_messages) : context.getResources().getString(R.string.show_messages));
        });
        // Leaving the reply field collapses the reply area and hides the keyboard, the same steps
        // ActionClickListener takes when closing it.
        holder.sendEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    holder.showMessagesButton.setText(R.string.show_messages);
                    holder.sendContainer.setVisibility(View.GONE);
                    holder.messagesRecycler.setVisibility(View.GONE);
                    InputMethodManager inputMethodManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null)
                        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        });
        // A null result means no actions are held for this sbnId and the container is hidden
        // without clearing it; an empty array also hides it but still clears old buttons.
        Notification.Action[] actions = ActionsHolder.read(sbnId);

        if (actions != null) {
            if (actions.length > 0) {
                holder.buttonContainer.setVisibility(View.VISIBLE);
            } else {
                holder.buttonContainer.setVisibility(View.GONE);
            }
            // Holders are recycled, so without clearing, buttons from a previously bound
            // notification would stay next to the new ones.
            holder.buttonContainer.removeAllViews();

            for (int actionIndex = 0; actionIndex < actions.length; actionIndex++) {
                final Button button = new Button(context);
                button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                button.setText(actions[actionIndex].title);
                // An action with a null or empty title gets a tap icon, so the button is not
                // blank.
                if (actions[actionIndex].title == null || actions[actionIndex].title.length() == 0) {
                    Drawable drawable = context.getResources().getDrawable(R.drawable.ic_one_finger_tap);
                    button.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                }
                // The float overload of setTextSize takes scaled pixels.
                button.setTextSize(12);
                button.setPadding((int) (context.getResources().getDimension(R.dimen.card_view_padding)), (int) (context.getResources().getDimension(R.dimen.card_view_titles_padding)), (int) (context.getResources().getDimension(R.dimen.card_view_padding)), (int) (context.getResources().getDimension(R.dimen.card_view_titles_padding)));
                // Resolves the theme's selectableItemBackground so the plain button shows the
                // theme's standard press feedback.
                TypedValue outValue = new TypedValue();
                context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                button.setBackgroundResource(outValue.resourceId);
                // Each listener captures its own loop index; the third button, for example, gets
                // actionIndex 2 and fires actions[2].
                button.setOnClickListener(new ActionClickListener(this, actions, actionIndex, holder, context, notifi, position, sbnId));
                holder.buttonContainer.addView(button);
            }
        } else {
            holder.buttonContainer.setVisibility(View.GONE);
        }
        return result;
    }

    /**
     * Restores the full-detail state of a card: read or unread background in the
     * Const.DEFAULT_VIEW mode, action buttons, hidden count badge and visible summary button.
     * Other group keys also drop the text's first line unless textOnly is set.
     */
    private void bindNotifiState(Context context, NotifyViewHolder holder, final Notifi notifi, int position) {
        // The count spinner is only for collapsed rows waiting on a badge.
        holder.messagesCountProgress.setVisibility(View.GONE);
        // A selected card keeps the selected color that onBindViewHolder sets at its end.
        if (!selectedIds.contains(notifi.getNotifiID())) { // check if card's not selected
            if (groupKey.equals(Const.DEFAULT_VIEW)) {
                if (notifi.isRead()) {
                    holder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.cardViewBackground));
                } else {
                    holder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.cardViewUnread));
                }
            }
        }
        createActionButtons(context, notifi.getSbnId(), holder, notifi, position);
        holder.countView.setVisibility(View.GONE);
        holder.openSummaryButton.setVisibility(View.VISIBLE);

        // Html.fromHtml turns the br tag into a newline, so the first line is the bold part.
        // Example: "Hello \nWorld" has its newline at index 6, and substring(6).trim() leaves
        // "World".
        if(!(groupKey.equals(Const.DEFAULT_VIEW) || textOnly)){
            String currentHtml = holder.textView.getText().toString();
            Log.d(tag, "currentHtml: "+currentHtml);
            int newLine = currentHtml.indexOf("\n");
            if(newLine != -1){
                holder.textView.setText(currentHtml.substring(newLine).trim());
            }
            holder.textView.setTextColor(context.getResources().getColor(R.color.colorText));
        }
        holder.textView.setVisibility(View.VISIBLE);
    }
    /**
     * Builds a new NMessagesAdapter for this notification's messages on each bind. The reversed
     * layout puts the first result at the bottom, and the holder's layout manager cannot scroll
     * vertically, so the list sizes itself inside the card.
     */
    private void bindMessages(NotifyViewHolder holder, final Notifi notifi, RealmResults<NMessage> messages) {
        Context context = holder.itemView.getContext();
        // Turns off item animations on the nested list.
        holder.messagesRecycler.setItemAnimator(null);
        holder.messagesAdapter = new NMessagesAdapter(notifi, messages, false);
        holder.messagesRecycler.swapAdapter(holder.messagesAdapter, false);
        holder.layoutManager.setReverseLayout(true);
        holder.messagesRecycler.setLayoutManager(holder.layoutManager);
        holder.messagesRecycler.swapAdapter(holder.messagesAdapter, false);
        // The previous touch listener is removed before a new one is added, so a recycled holder
        // carries only one; both of its callbacks are empty.
        holder.messagesRecycler.removeOnItemTouchListener(holder.touchListener);
        holder.messagesRecycler.addOnItemTouchListener(holder.touchListener = new RecyclerTouchListener(context, holder.messagesRecycler, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));
    }

    /**
     * Lowercases and trims the text, so "  Foo " becomes "foo". Null or blank text queries with an
     * empty string; the other query arguments are the same either way.
     */
    public void filterResults(String text) {
        text = text == null ? null : text.toLowerCase().trim();
        if (text == null || "".equals(text)) {
            items = DBHelper.getNotifis(null, "", null, null, false, false, false, false, true, true, false, -1, false);
            // updateData hands the new results to the base adapter so it tracks and redraws them.
            updateData(items);
        } else {
            items = DBHelper.getNotifis(null, text, null, null, false, false, false, false, true, true, false, -1, false);
            updateData(items);
        }
    }

    @Override
    public Filter getFilter() {
        return new NotifyFilter(this);
    }

    @Override
    public int getItemCount() {
        // A null collection counts as an empty list.
        return (items == null ? 0 : items.size());
    }

    @Override
    public long getItemId(int index) {
        // Expects an index inside items; the notification ID becomes the stable row id.
        return items.get(index).getNotifiID();
    }

    public List<Long> getSelectedIds() {
        return selectedIds;
    }

    public String getTAG() {
        return tag;
    }

    /**
     * Refreshes only the row at position; the one-argument overload below refreshes every row.
     */
    public void setSelectedIds(List<Long> selectedIds, int position) {
        this.selectedIds = selectedIds;
        notifyItemChanged(position);
    }

    @Override
    public Notifi getItem(int index) {
        // Returns null for an empty collection or an index at or past the end, and
        // onBindViewHolder skips such rows.
        return (items.iterator().hasNext() && index < items.size()) ? items.get(index) : null;
    }

    @Override
    public void onBindViewHolder(final NotifyViewHolder holder, int position) {
        // Fills a recycled holder from one notification. Every part is set to visible or gone on
        // each pass, because the holder may still show a previous notification's state.
        final Context context = holder.itemView.getContext();
        final Notifi notifi = getItem(position);
        if (notifi == null) return;
        holder.textView.setVisibility(View.VISIBLE);
        holder.textView.setTextSize(Utils.dpToPx(16.0F));
        holder.textView.setColor(context.getResources().getColor(R.color.colorTitle));
        // Both clearTextMode branches build the same text: bold clear text, a line break, then the
        // clear title. Without clearTextMode the title is bold and the text follows it.
        if (!groupKey.equals(Const.DEFAULT_VIEW) && clearTextMode) {
            String htmlString = "<b>" + notifi.getClearText() + " </b><br>" + notifi.getClearTitle();
            holder.textView.setText(Html.fromHtml(htmlString.trim()));
        }else if(clearTextMode){
            String htmlString = "<b>" + notifi.getClearText() + " </b>";
            htmlString = htmlString + "<br>" + notifi.getClearTitle() ;
            holder.textView.setText(Html.fromHtml(htmlString.trim()));
        }else{
            // getClearText must not be null here, since isEmpty is called on it first; empty text
            // leaves only the bold title.
            if (notifi.getClearText().isEmpty()) {
                String htmlString = "<b>" + notifi.getClearTitle() + " </b>";
                holder.textView.setText(Html.fromHtml(htmlString.trim()));
            } else if (holder.textView != null && notifi.getClearText() != null) {
                String htmlString = "<b>" + notifi.getClearTitle() + " </b>";
                htmlString = htmlString + "<br>" + notifi.getClearText();

                // Shortens only in the Const.DEFAULT_VIEW group key mode, and only in view modes 1
                // or 2 or when showAll is off. The cut counts HTML markup, so with a long title
                // less body text remains.
                if (groupKey.equals(Const.DEFAULT_VIEW) && (viewMode == 1 || viewMode == 2 || !showAll) && htmlString.length() > textLengthLimit && textLengthLimit + notifi.getClearTitle().length() < htmlString.length()) {
                    // Example with the title "Hi": the markup before the body is "<b>Hi </b><br>",
                    // 14 characters, and the cut keeps 100 + 2 = 102 characters, so 88 characters
                    // of body text remain before the ellipsis.
                    htmlString = htmlString.substring(0, textLengthLimit + notifi.getClearTitle().length()).trim() + "\u2026";
                }
                holder.textView.setText(Html.fromHtml(htmlString.trim()));
            }
        }

        // Post times in the future also give a negative difference and take this branch.
        if (System.currentTimeMillis() - notifi.getPostTime() < DateUtils.HOUR_IN_MILLIS) {
            // Minute resolution, so a post from five minutes ago reads as a relative span of five
            // minutes.
            holder.whenView.setText(DateUtils.getRelativeTimeSpanString(notifi.getPostTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));
        } else {
            holder.whenView.setText(fullDateFormat.format(notifi.getPostTime()));
        }
        // getClearSubText must not be null. The dot separator is hidden and shown together with
        // the subtext.
        if (notifi.getClearSubText().isEmpty()) {
            holder.subTextView.setVisibility(View.GONE);
            holder.dotView.setVisibility(View.GONE);
        } else {
            holder.subTextView.setText(notifi.getClearSubText());
            holder.subTextView.setVisibility(View.VISIBLE);
            holder.dotView.setVisibility(View.VISIBLE);
        }
        // Messages are queried from DBHelper on every bind; a non-empty result shows the count,
        // the icon and the toggle button, and binds the nested list.
        RealmResults<NMessage> messages = DBHelper.getMessagesByNotifiId(notifi.getNotifiID(), false);
        if (!messages.isEmpty()) {
            holder.messagesIconView.setVisibility(View.VISIBLE);
            holder.fourthDotView.setVisibility(View.VISIBLE);
            holder.showMessagesButton.setVisibility(View.VISIBLE);
            holder.messagesCountView.setVisibility(View.VISIBLE);
            holder.messagesCountView.setText(String.valueOf(messages.size()));
            bindMessages(holder, notifi, messages);
        } else {
            holder.messagesIconView.setVisibility(View.GONE);
            holder.fourthDotView.setVisibility(View.GONE);
            holder.showMessagesButton.setVisibility(View.GONE);
            holder.messagesCountView.setVisibility(View.GONE);
            holder.messagesRecycler.setVisibility(View.GONE);
            // The label is reset because a recycled holder may come from a card whose list was
            // open.
            holder.showMessagesButton.setText(context.getResources().getString(R.string.show_messages));
        }

        // Prefers the notification's own small icon and falls back to the app icon. If there are
        // no bytes or they do not decode, the view is hidden.
        holder.smallIconView.setVisibility(View.VISIBLE);
        // The notification's own small icon is tried first; the app icon is used only when it is
        // null.
        if (notifi.getSmallIcon() != null) {
            byte[] smallIcon = notifi.getSmallIcon();
            Utils.bytes2BitmapAsync(smallIcon, new Utils.OnUtilsBitmapListener() {
                @Override
                public boolean onComplete(Bitmap bitmap) {
                    if (bitmap != null) {
                        // The bitmap arrives through a callback and is set on the holder captured
                        // at bind time.
                        holder.smallIconView.setImageBitmap(bitmap);
                        Utils.fixImageColorByPallet(bitmap, holder.smallIconView, context);
                    } else {
                        holder.smallIconView.setVisibility(View.GONE);
                    }
                    return true;
                }
            });

        } else {
            AppPackage app = notifi.getAppPackage();
            if (app != null) {
                byte[] byteArray = app.getAppIcon();
                if (byteArray != null) {
                    Utils.bytes2BitmapAsync(byteArray, new Utils.OnUtilsBitmapListener() {
                        @Override
                        public boolean onComplete(Bitmap bitmap) {
                            if (bitmap != null) {
                                holder.smallIconView.setImageBitmap(bitmap);
                                Utils.fixImageColorByPallet(bitmap, holder.smallIconView, context);
                            } else {
                                holder.smallIconView.setVisibility(View.GONE);
                            }
                            return true;
                        }
                    });
                } else {
                    holder.smallIconView.setVisibility(View.GONE);
                }
            } else {
                holder.smallIconView.setVisibility(View.GONE);
            }
        }

        // A big picture replaces the large icon in largeIconView, loaded through ImageHelper at
        // full size only when loadFullSize is set, and shows the picture marker with its dot.
        if (notifi.getBigPicture() == null) {
            holder.imageIconView.setVisibility(View.GONE);
            holder.secondDotView.setVisibility(View.GONE);

            // Without a big picture, the large icon bytes are decoded if present; a failed decode
            // hides the view.
            if (notifi.getLargeIcon() != null) {
                byte[] byteArray = notifi.getLargeIcon();
                holder.largeIconView.setVisibility(View.VISIBLE);

                Utils.bytes2BitmapAsync(byteArray, new Utils.OnUtilsBitmapListener() {
                    @Override
                    public boolean onComplete(Bitmap bitmap) {
                        if (bitmap != null) {
                            holder.largeIconView.setImageBitmap(bitmap);
                            Utils.fixImageColorByPallet(bitmap, holder.largeIconView, context);
                        } else {
                            holder.largeIconView.setVisibility(View.GONE);
                        }
                        return true;
                    }
                });

            } else {
                holder.largeIconView.setVisibility(View.GONE);
            }
        } else {
            holder.imageIconView.setVisibility(View.VISIBLE);
            holder.secondDotView.setVisibility(View.VISIBLE);
            holder.largeIconView.setVisibility(View.VISIBLE);
            ImageHelper.loadImageAsync(context, notifi.getBigPicture(), holder.largeIconView, loadFullSize);
        }
        // The favorite marker and its dot are shown or hidden together.
        if (notifi.isInFavorites()) {
            holder.favoriteIconView.setVisibility(View.VISIBLE);
            holder.thirdDotView.setVisibility(View.VISIBLE);
        } else {
            holder.favoriteIconView.setVisibility(View.GONE);
            holder.thirdDotView.setVisibility(View.GONE);
        }
        if (clickable) {
            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
        }

        // A non-zero view mode collapses the card to its text, time and icons and hides everything
        // listed below.
        if (viewMode != 0) {
            // The spinner shows only while the badge has no text; a recycled holder may still
            // carry an earlier count, and then no spinner appears.
            if (holder.countView.getText().length() == 0) {
                holder.messagesCountProgress.setVisibility(View.VISIBLE);
                holder.countView.setVisibility(View.GONE);
            }
            if (!selectedIds.contains(notifi.getNotifiID())) {
                // Unselected collapsed cards in the Const.DEFAULT_VIEW mode get the plain
                // background whether read or not.
                if (groupKey.equals(Const.DEFAULT_VIEW)) {
                    holder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.cardViewBackground));
                }
            }
            holder.buttonContainer.setVisibility(View.GONE);
            holder.messagesRecycler.setVisibility(View.GONE);
            holder.showMessagesButton.setVisibility(View.GONE);
            holder.messagesCountView.setVisibility(View.GONE);
            holder.messagesIconView.setVisibility(View.GONE);
            holder.fourthDotView.setVisibility(View.GONE);
            holder.imageIconView.setVisibility(View.GONE);
            holder.secondDotView.setVisibility(View.GONE);
            holder.subTextView.setVisibility(View.GONE);
            holder.dotView.setVisibility(View.GONE);
            holder.sendContainer.setVisibility(View.GONE);
            holder.openSummaryButton.setVisibility(View.GONE);
            // The group is first looked up by package plus clear text (clearTextMode) or clear
            // title. More than one match shows a red circle badge, so three matches show "3".
            if (groupKey.equals(Const.DEFAULT_VIEW)) {
                RealmResults<Notifi> currentGroup;
                if(clearTextMode){
                    currentGroup = DBHelper.getNotifis(notifi.getPackageID(), "", null, notifi.getClearText(), ascending, false, true, false, showAll, clearTextMode, false, -1, false);
                }else{
                    currentGroup = DBHelper.getNotifis(notifi.getPackageID(), "", notifi.getClearTitle(), null, ascending, false, true, false, showAll, clearTextMode, false, -1, false);
                }
                boolean isViewLongGroup = viewMode != 0 && !currentGroup.isEmpty() && currentGroup.size() > 1;
                if (isViewLongGroup) {
                    holder.countView.setTextColor(context.getResources().getColor(R.color.colorCountTextSecond));
                    holder.countView.setBackground(context.getResources().getDrawable(R.drawable.circle_red));
                    holder.countView.setText(String.valueOf(currentGroup.size()));
                    holder.countView.setVisibility(View.VISIBLE);
                    holder.messagesCountProgress.setVisibility(View.GONE);
                }
                // With no larger group found, a second lookup by title through getNotifiesInTitle
                // is tried; more than one match shows a rounded badge, and otherwise the card
                // falls back to full detail.
                if (!isViewLongGroup) {
                    RealmResults<Notifi> currentGroupNext = DBHelper.getNotifiesInTitle(notifi, clearTextMode, showAll, ascending, -1);
                    isViewLongGroup = viewMode != 0 && !currentGroupNext.isEmpty() && currentGroupNext.size() > 1;
                    if (isViewLongGroup) {
                        holder.countView.setBackground(context.getResources().getDrawable(R.drawable.rounded_textview));
                        holder.countView.setTextColor(context.getResources().getColor(R.color.colorCountText));
                        holder.countView.setText(String.valueOf(currentGroupNext.size()));
                        holder.countView.setVisibility(View.VISIBLE);
                        holder.messagesCountProgress.setVisibility(View.GONE);
                    } else {
                        bindNotifiState(context, holder, notifi, position);
                    }
                }
            } else {
                // bindNotifiState brings back the action buttons and the summary button, but
                // subtext, messages and the other parts hidden above stay hidden.
                bindNotifiState(context, holder, notifi, position);
            }
        } else {
            bindNotifiState(context, holder, notifi, position);
        }


        // Selection overrides every background set above. For group keys other than
        // Const.DEFAULT_VIEW the read or unread color is set only here.
        if (selectedIds.contains(notifi.getNotifiID())) {
            holder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.cardViewSelected));
        } else {
            if (!groupKey.equals(Const.DEFAULT_VIEW)) {
                if (notifi.isRead()) {
                    holder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.cardViewBackground));
                } else {
                    holder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.cardViewUnread));
                }
            }
        }


        // The maximum is stored as a string and must not be null; "0" and "null" both mean there
        // is no progress to show.
        if (notifi.getExtraProgressMax().equals("0") || notifi.getExtraProgressMax().equals("null")) {
            holder.progressView.setVisibility(View.GONE);
        } else {
            holder.progressView.setVisibility(View.VISIBLE);
            // If a value fails to parse, the bar is hidden.
            try {
                holder.progressView.setMax(Integer.parseInt(notifi.getExtraProgressMax()));
                holder.progressView.setProgress(Integer.parseInt(notifi.getExtraProgress()));
            } catch (NumberFormatException e) {
                e.printStackTrace();
                holder.progressView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public NotifyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.notify_item, parent, false);
        return new NotifyViewHolder(v);
    }

    /**
     * Replaces the selection and redraws every row.
     */
    public void setSelectedIds(List<Long> selectedIds) {
        this.selectedIds = selectedIds;
        notifyDataSetChanged();
    }

    /**
     * Caches the views of one card. sendEdit, sendButton, sendProgress, showMessagesButton,
     * messagesRecycler and sendContainer are package-private so ActionClickListener and the reply
     * listeners can reach them.
     */
    class NotifyViewHolder extends RecyclerView.ViewHolder {
        private ImageView largeIconView, smallIconView, imageIconView, secondDotView, thirdDotView, messagesIconView, fourthDotView, dotView, favoriteIconView;
        private TextView whenView, subTextView, countView, messagesCountView;
        private ProgressBar progressView, messagesCountProgress;
        ProgressBar sendProgress;
        private FlowTextView textView;
        private GridLayout buttonContainer;
        private CardView cardView;
        private RelativeLayout baseGroupLayout, notifiLayout, mainTextLayout;
        EditText sendEdit;
        ImageButton sendButton;
        Button showMessagesButton;
        RecyclerView messagesRecycler;
        private LinearLayoutManager layoutManager;
        RelativeLayout sendContainer;
        /**
         * Replaced by bindMessages on each bind that has messages.
         */
        private NMessagesAdapter messagesAdapter;
        /**
         * Kept so bindMessages can remove the old touch listener before adding the next one.
         */
        private RecyclerTouchListener touchListener;
        private ImageButton openSummaryButton;


        public NotifyViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.text_text_view);
            whenView = itemView.findViewById(R.id.when_text_view);
            subTextView = itemView.findViewById(R.id.text_view_sub_text);
            countView = itemView.findViewById(R.id.textViewCountNotif);
            largeIconView = itemView.findViewById(R.id.large_icon_image_view);
            smallIconView = itemView.findViewById(R.id.small_icon_image_view);
            dotView = itemView.findViewById(R.id.image_view_dot);
            imageIconView = itemView.findViewById(R.id.imageIcon);
            messagesIconView = itemView.findViewById(R.id.messagesIcon);
            favoriteIconView = itemView.findViewById(R.id.inFavorites);
            secondDotView = itemView.findViewById(R.id.image_view_dot_2);
            thirdDotView = itemView.findViewById(R.id.image_view_dot_3);
            fourthDotView = itemView.findViewById(R.id.image_view_dot_4);
            cardView = itemView.findViewById(R.id.cardViewNotifi);
            progressView = itemView.findViewById(R.id.progressBarOngoing);
            baseGroupLayout = itemView.findViewById(R.id.relativeLayoutBaseGroup);
            buttonContainer = itemView.findViewById(R.id.buttonContainer);
            sendEdit = itemView.findViewById(R.id.sendEdit);
            sendButton = itemView.findViewById(R.id.sendButton);
            notifiLayout = itemView.findViewById(R.id.rlNotifi);
            mainTextLayout = itemView.findViewById(R.id.rlMainText);
            messagesRecycler = itemView.findViewById(R.id.recyclerView);
            showMessagesButton = itemView.findViewById(R.id.showMessagesTV);
            messagesCountView = itemView.findViewById(R.id.messagesCountTV);
            sendContainer = itemView.findViewById(R.id.sendMessageContainer);
            openSummaryButton = itemView.findViewById(R.id.openSummaryButton);
            sendProgress = itemView.findViewById(R.id.sendProgressBar);
            messagesCountProgress = itemView.findViewById(R.id.progressBarMessagesCount);
            // One non-scrolling layout manager is made per holder and reused across binds.
            layoutManager = new LinearLayoutManager(itemView.getContext()) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            };
        }
    }

    /**
     * Runs the search through the adapter instead of filtering in the background.
     */
    private class NotifyFilter extends Filter {
        private final NotifyAdapter adapter;

        private NotifyFilter(NotifyAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            // Filter runs this on a worker thread; it returns empty results, and the query happens
            // in publishResults.
            return new FilterResults();
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Filter calls publishResults on the UI thread, so filterResults runs its DBHelper
            // query there, and the whole list is then redrawn.
            adapter.filterResults(charSequence.toString());
            notifyDataSetChanged();
        }
    }
}
