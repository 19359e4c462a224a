/*
 * A RecyclerView adapter over a live Realm collection of Notifi records that shows each record as
 * a card. Each card holds texts, icons, a big picture, a nested message list, a progress bar, a
 * text dump of every stored field, and a row of action buttons rebuilt from Notification.Action
 * arrays kept in ActionsHolder. onBindViewHolder fills the card and ends by calling bindActions,
 * which ActionButtonClickListener calls again after an action fires. The favorites, view-mode,
 * title, search, ongoing, media and date-range values given to the constructor are used only to
 * build the intent that opens ASlideImageView when the big picture is tapped.
 */
package com.rb.notifykeeper.adapters;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.rb.notifykeeper.ActionsHolder;
import com.rb.notifykeeper.PendingIntentHolder;
import com.rb.notifykeeper.R;
import com.rb.notifykeeper.Utils;
import com.rb.notifykeeper.activities.ASlideImageView;
import com.rb.notifykeeper.database.DBHelper;
import com.rb.notifykeeper.database.DBHelperSettings;
import com.rb.notifykeeper.helpers.NotificationHelper;
import com.rb.notifykeeper.libs.ImageHelper;
import com.rb.notifykeeper.model.AppPackage;
import com.rb.notifykeeper.model.NMessage;
import com.rb.notifykeeper.model.NPerson;
import com.rb.notifykeeper.model.Notifi;
import com.rb.notifykeeper.model.Settings;

import io.realm.OrderedRealmCollection;
import io.realm.Realm;
import io.realm.RealmRecyclerViewAdapter;
import io.realm.RealmResults;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Item ids are notification ids, and stable ids are turned on in the constructor.
 */
public class SummaryAdapter extends RealmRecyclerViewAdapter<Notifi, SummaryAdapter.SummaryViewHolder> {

    /**
     * This is the same collection passed to the superclass. getItemCount, getItemId and getItem
     * all read from this field.
     */
    private OrderedRealmCollection<Notifi> items;
    /**
     * The simple class name, returned by getTAG.
     */
    private String tag = this.getClass().getSimpleName();

    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("HH:mm dd.MM.yyyy");
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    /**
     * The default Realm instance, opened in the constructor to read Settings.
     */
    private Realm realm;
    private Settings settings;
    /**
     * This is a snapshot taken at construction and passed to big-picture loading. setupMessages
     * reads settings.isEffectsOn() directly instead.
     */
    private boolean effectsOn;
    private boolean effectsIcons;
    private boolean favoritesMode;
    private int viewMode;
    private String titleFilter, searchString;
    private boolean showOngoing = false, showMedia = false;
    private Calendar fromCalendar = Calendar.getInstance(), untilCalendar = Calendar.getInstance();
    private Boolean isFromDateRange = false;
    private String searchText = "";

    AppCompatActivity activity;
    /**
     * When false, tapping the big picture opens ASlideImageView. When true, bindActions sets no
     * big-picture listener.
     */
    private boolean clickOpensDetail;


    public SummaryAdapter(OrderedRealmCollection<Notifi> data, AppCompatActivity activity, boolean favoritesMode, int viewMode, String title, String searchStr, boolean clickOpensDetail,
                          boolean showOngoing, boolean showMedia, Calendar calendarFrom, Calendar calendarUntil, boolean isFromDateRange, String searchText) {
        // The true flag asks RealmRecyclerViewAdapter to refresh the list automatically when the
        // underlying Realm results change.
        super(data, true);
        this.items = data;
        this.activity = activity;
        realm = Realm.getDefaultInstance();
        settings = DBHelperSettings.getSettings(realm);
        effectsOn = settings.isEffectsOn();
        effectsIcons = settings.isEffectsIcons();
        this.favoritesMode = favoritesMode;
        this.viewMode = viewMode;
        this.titleFilter = title;
        this.searchString = searchStr;
        this.clickOpensDetail = clickOpensDetail;
        this.showOngoing = showOngoing;
        this.showMedia = showMedia;
        this.fromCalendar = calendarFrom;
        this.untilCalendar = calendarUntil;
        this.isFromDateRange = isFromDateRange;
        this.searchText = searchText;
        // Stable ids depend on getItemId returning a distinct value per row, which here is the
        // notifiID.
        setHasStableIds(true);
    }

    /**
     * Wires the card's click, focus and toggle listeners, then rebuilds one Button per stored
     * Notification.Action for sbnId. Every button gets an ActionButtonClickListener carrying its
     * index.
     */
    final List<Button> bindActions(final Context context, final int sbnId, final SummaryViewHolder holder, final Notifi notifi, final AppPackage appPackage, final int position) {

        // The slideshow intent carries the notification and package ids plus this adapter's filter
        // state. The result returns to the activity with request code 1888.
        if(!clickOpensDetail) holder.bigPictureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent iSlide = new Intent(activity, ASlideImageView.class);
                iSlide.putExtra("notifiID", notifi.getNotifiID());
                iSlide.putExtra("packageID", notifi.getPackageID());
                iSlide.putExtra("favoritesMode", favoritesMode);
                iSlide.putExtra("viewMode", viewMode);
                iSlide.putExtra("titleB", titleFilter);
                iSlide.putExtra("search", false);
                iSlide.putExtra("str", searchString);
                iSlide.putExtra("bigPicture", true);
                iSlide.putExtra("showOngoin", showOngoing);
                iSlide.putExtra("showMedia", showMedia);
                iSlide.putExtra("isFromDateRange", isFromDateRange);
                iSlide.putExtra("fromDateTime", fromCalendar.getTimeInMillis());
                iSlide.putExtra("untilDateTime", untilCalendar.getTimeInMillis());
                activity.startActivityForResult(iSlide, 1888);
            }
        });

        // A tap anywhere on the card is passed to NotificationHelper.tryOpenNotification with this
        // row's record.
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NotificationHelper.tryOpenNotification(notifi, context);
            }
        });

        // The button label alternates between show_details and hide_details to match whether the
        // details layout is visible.
        holder.detailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.detailsLayout.getVisibility() == View.VISIBLE) {
                    holder.detailsButton.setText(context.getText(R.string.show_details));
                    holder.detailsLayout.setVisibility(View.GONE);
                } else {
                    holder.detailsButton.setText(context.getText(R.string.hide_details));
                    holder.detailsLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        // Losing focus closes the reply box and keyboard, the same steps as the hide branch in
        // ActionButtonClickListener.
        holder.replyEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    holder.replyContainer.setVisibility(View.GONE);
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null)
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

        // A null result means ActionsHolder has nothing for this sbnId, and the container is
        // hidden. An empty array also hides it, but still clears the old buttons.
        Notification.Action[] actions = ActionsHolder.read(sbnId);
        final List<Button> buttonsList = new ArrayList<>();

        if (actions != null) {
            if (actions.length > 0) {
                holder.buttonContainer.setVisibility(View.VISIBLE);
            } else {
                holder.buttonContainer.setVisibility(View.GONE);
            }
            // Old buttons are removed first, so a recycled holder or a rebind after an action does
            // not pile up duplicates.
            holder.buttonContainer.removeAllViews();
            for (int i = 0; i < actions.length; i++) {
                final Button actionButton = new Button(context);
                actionButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                actionButton.setText(actions[i].title);
                // An action with a null or empty title gets a tap icon at its left so the button
                // is not blank.
                if (actions[i].title == null || actions[i].title.length() == 0)
                    actionButton.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_one_finger_tap), null, null, null);
                actionButton.setTextSize(12f);
                actionButton.setPadding((int) activity.getResources().getDimension(R.dimen.card_view_padding), (int) activity.getResources().getDimension(R.dimen.card_view_titles_padding),
                        (int) activity.getResources().getDimension(R.dimen.card_view_padding), (int) activity.getResources().getDimension(R.dimen.card_view_titles_padding));
                // Resolves the theme's selectableItemBackground attribute to a drawable resource
                // id, giving the plain button the theme's pressed-state feedback.
                TypedValue outValue = new TypedValue();
                context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                actionButton.setBackgroundResource(outValue.resourceId);

                // This is a per-iteration copy, so each listener keeps its own index rather than
                // the loop variable.
                final int actionIndex = i;
                actionButton.setOnClickListener(new ActionButtonClickListener(this, actions, actionIndex, holder, notifi, position, context, sbnId, appPackage));
                holder.buttonContainer.addView(actionButton);
            }
        } else {
            holder.buttonContainer.setVisibility(View.GONE);
        }
        return buttonsList;
    }

    /**
     * Builds the card's nested message list from the NMessage rows stored for this notification,
     * with a new NMessagesAdapter on every bind.
     */
    private void setupMessages(SummaryViewHolder holder, final Notifi notifi) {
        final Context context = holder.itemView.getContext();
        // With effects off all item animations are removed. With effects on only change animations
        // are turned off, so updated rows redraw in place.
        if (!settings.isEffectsOn()) holder.messageRecycler.setItemAnimator(null);
        else {
            ((SimpleItemAnimator) holder.messageRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
        }

        RealmResults<NMessage> messages = DBHelper.getMessagesByNotifiId(notifi.getNotifiID(), false);
        holder.messagesAdapter = new NMessagesAdapter(notifi, messages, true);
        holder.messageRecycler.swapAdapter(holder.messagesAdapter, false);
        // Reverse layout puts the first item of the results at the bottom of the list.
        holder.layoutManager.setReverseLayout(true);
        holder.messageRecycler.setLayoutManager(holder.layoutManager);
        holder.messageRecycler.swapAdapter(holder.messagesAdapter, false);

        // The previous touch listener is removed before a new one is added, so a recycled holder
        // does not keep listeners from earlier binds. holder.touchListener always holds the one
        // currently attached.
        holder.messageRecycler.removeOnItemTouchListener(holder.touchListener);
        holder.messageRecycler.addOnItemTouchListener(holder.touchListener = new RecyclerTouchListener(context, holder.messageRecycler, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, final int position) {

            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));
    }

    /**
     * Writes a label-per-line text dump of the record into the details view. Each value goes
     * through String.valueOf, so a null field shows as "null" rather than throwing.
     */
    private void showDetails(Notifi notifi, TextView detailsTextView) {
        AppPackage app = notifi.getAppPackage();
        StringBuilder info = new StringBuilder();


        info.append("Id: ").append(String.valueOf(notifi.getIdNotify())).append("\n");
        // When the record has no AppPackage, string concatenation prints "null" for the app name.
        info.append("AppName: " + (app == null ? null : app.getAppName())).append("\n");
        info.append("TickerText: ").append(String.valueOf(notifi.getTickerText())).append("\n");

        info.append("PackageName: ").append(String.valueOf(app == null ? null : app.getPackageName())).append("\n");
        info.append("ExtraTitle: ").append(String.valueOf(notifi.getTitle())).append("\n");
        info.append("ExtraText: ").append(String.valueOf(notifi.getText())).append("\n");
        info.append("ExtraBigText: ").append(String.valueOf(notifi.getBigText())).append("\n");
        info.append("ExtraTitleBig: ").append(String.valueOf(notifi.getBigContentTitle())).append("\n");
        info.append("ExtraTextLines: ").append(String.valueOf(notifi.getTextLines())).append("\n");
        info.append("ExtraSummaryText: ").append(String.valueOf(notifi.getSummaryText())).append("\n");
        info.append("ExtraSubText: ").append(String.valueOf(notifi.getSubText())).append("\n");

        info.append("When: ").append(String.valueOf(Utils.sdfTimeDetail.format(notifi.getWhen()))).append("\n");

        RealmResults<NMessage> messages = DBHelper.getMessagesByNotifiId(notifi.getNotifiID(), false);
        // Messages are numbered from 1 in the order of the query results, and each block is framed
        // by dashed lines.
        int i = 1;
        if(!messages.isEmpty())
            info.append("Messages").append("\n");
        for (NMessage nMessage : messages) {
            info.append("Message " + i + "\n------\n");
            info.append("Time: ").append(String.valueOf(Utils.sdfTimeDetail.format(Long.valueOf(nMessage.getTime())))).append("\n");

            RealmResults<NPerson> persons = DBHelper.getPersonByMessageId(nMessage.getMessageID(), false);
            // A Person line is added only on API 24 (Nougat) and above, and only with the first
            // person found for the message.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (persons != null && !persons.isEmpty())
                    info.append("Person: ").append(String.valueOf(persons.first().getName())).append("\n");
            }
            info.append("Sender: ").append(String.valueOf(nMessage.getSender())).append("\n");
            info.append("Text: ").append(String.valueOf(nMessage.getText())).append("\n");
            info.append("URI: ").append(String.valueOf(nMessage.getUri())).append("\n");
            info.append("Type: ").append(String.valueOf(nMessage.getType())).append("\n");
            info.append("RemoteInputHistory: ").append(String.valueOf(nMessage.getRemoteInputHistory())).append("\n");
            info.append("------\n");
            i++;
        }

        info.append("PostTime: ").append(String.valueOf(Utils.sdfTimeDetail.format(notifi.getPostTime()))).append("\n");
        info.append("Ongoing: ").append(String.valueOf(notifi.isOngoing())).append("\n");

        info.append("ExtraShowWhen: ").append(String.valueOf(notifi.getExtraShowWhen())).append("\n");
        info.append("ExtraAudioContentsUri: ").append(String.valueOf(notifi.getExtraAudioContentsUri())).append("\n");
        info.append("ExtraBackgroundImageUri: ").append(String.valueOf(notifi.getExtraBackgroundImageUri())).append("\n");
        info.append("ExtraChannelId: ").append(String.valueOf(notifi.getExtraChannelId())).append("\n");
        info.append("ExtraChronometerCountDown: ").append(String.valueOf(notifi.getExtraChronometerCountDown())).append("\n");
        info.append("ExtraColorized: ").append(String.valueOf(notifi.getExtraColorized())).append("\n");
        info.append("ExtraCompactActions: ").append(String.valueOf(notifi.getExtraCompactActions())).append("\n");
        info.append("ExtraConversationTitle: ").append(String.valueOf(notifi.getExtraConversationTitle())).append("\n");
        info.append("ExtraHistoricMessages: ").append(String.valueOf(notifi.getExtraHistoricMessages())).append("\n");
        info.append("ExtraInfoText: ").append(String.valueOf(notifi.getExtraInfoText())).append("\n");
        info.append("ExtraNotificationId: ").append(String.valueOf(notifi.getExtraNotificationId())).append("\n");
        info.append("ExtraNotificationTag: ").append(String.valueOf(notifi.getExtraNotificationTag())).append("\n");
        info.append("ExtraPeople: ").append("\n");
        // Each extra-people entry goes on its own line under the ExtraPeople label.
        for (String s : notifi.getExtraPeople()) {
            info.append(String.valueOf(s)).append("\n");
        }

        info.append("ExtraProgress: ").append(String.valueOf(notifi.getExtraProgress())).append("\n");
        info.append("ExtraProgressIndeterminate: ").append(String.valueOf(notifi.getExtraProgressIndeterminate())).append("\n");
        info.append("ExtraProgressMax: ").append(String.valueOf(notifi.getExtraProgressMax())).append("\n");
        info.append("ExtraRemoteInputHistory: ").append(String.valueOf(notifi.getExtraRemoteInputHistory())).append("\n");
        info.append("ExtraShowChronometer: ").append(String.valueOf(notifi.getExtraShowChronometer())).append("\n");
        info.append("ExtraTemplate: ").append(String.valueOf(notifi.getExtraTemplate())).append("\n");
        info.append("ExtraSelfDisplayName: ").append(String.valueOf(notifi.getExtraSelfDisplayName())).append("\n");


        info.append("Key: ").append(String.valueOf(notifi.getKey())).append("\n");
        info.append("Tag: ").append(String.valueOf(notifi.getTag())).append("\n");


        detailsTextView.setText(info.toString());
    }

    @Override
    public int getItemCount() {
        // A null collection reports zero rows instead of throwing.
        return (items == null) ? 0 : items.size();
    }

    @Override
    public long getItemId(int position) {
        // The notifiID becomes the RecyclerView item id that stable ids rely on.
        return items.get(position).getNotifiID();
    }

    @Override
    public Notifi getItem(int index) {
        return items.get(index);
    }

    @Override
    public void onBindViewHolder(final SummaryViewHolder holder, int position) {
        final Context context = holder.itemView.getContext();
        Notifi notifi = getItem(position);
        // A null item leaves the holder showing whatever it was last bound to.
        if (notifi != null) {
            final AppPackage app = notifi.getAppPackage();

            // The intent marker shows only when PendingIntentHolder has a PendingIntent stored for
            // this notification's sbnId.
            if (PendingIntentHolder.read(notifi.getSbnId()) != null)
                holder.intentImage.setVisibility(View.VISIBLE);
            else
                holder.intentImage.setVisibility(View.GONE);

            // Unread records get the cardViewUnread background, and read ones get
            // cardViewBackground.
            if (notifi.isRead())
                holder.mainLayout.setBackgroundColor(context.getResources().getColor(R.color.cardViewBackground));
            else
                holder.mainLayout.setBackgroundColor(context.getResources().getColor(R.color.cardViewUnread));

            //setup main Texts
            holder.titleView.setText(notifi.getClearTitle());
            holder.textView.setText(notifi.getClearText());

            holder.whenView.setText(Utils.sdfTimeDate.format(notifi.getPostTime()));
            // An empty cleaned subtext hides its view instead of leaving a blank line.
            if (notifi.getClearSubText().isEmpty()) {//Hide subText if empty
                holder.subTextView.setVisibility(View.GONE);
            } else {
                holder.subTextView.setVisibility(View.VISIBLE);
                holder.subTextView.setText(notifi.getClearSubText());
            }

            //setup images async
            byte[] smallIcon = notifi.getSmallIcon();
            // Without its own small icon the record falls back to the app icon. With neither, the
            // view is hidden, and the async callback shows it again only if decoding yields a
            // bitmap.
            if (smallIcon == null) {
                if (app != null)
                    smallIcon = app.getAppIcon();
                else holder.smallIconView.setVisibility(View.GONE);
            }
            // Decoding runs asynchronously. The callback sets the bitmap and tints the view
            // through Utils.fixImageColorByPallet, or hides the view when the result is null.
            Utils.bytes2BitmapAsync(smallIcon, new Utils.OnUtilsBitmapListener() {
                @Override
                public boolean onComplete(Bitmap loadedImage) {
                    if (loadedImage != null) {
                        holder.smallIconView.setVisibility(View.VISIBLE);
                        holder.smallIconView.setImageBitmap(loadedImage);
                        Utils.fixImageColorByPallet(loadedImage, holder.smallIconView, context);
                    } else holder.smallIconView.setVisibility(View.GONE);
                    return true;
                }
            });

            byte[] largeIcon = notifi.getLargeIcon();
            // The large icon view is shown before decoding starts and hidden again if the decode
            // returns null.
            if (largeIcon != null) {
                holder.largeIconView.setVisibility(View.VISIBLE);
                Utils.bytes2BitmapAsync(largeIcon, new Utils.OnUtilsBitmapListener() {
                    @Override
                    public boolean onComplete(Bitmap loadedImage) {
                        if (loadedImage != null) {
                            holder.largeIconView.setImageBitmap(loadedImage);
                            Utils.fixImageColorByPallet(loadedImage, holder.largeIconView, context);
                        } else holder.largeIconView.setVisibility(View.GONE);
                        return true;
                    }
                });
            } else
                holder.largeIconView.setVisibility(View.GONE);

            //Load and set BigPicture
            holder.bigPictureView.setVisibility(View.VISIBLE);

            // The view was just made visible. ImageHelper.loadImageAsync then loads the stored big
            // picture into it, with the effects flag taken at construction.
            ImageHelper.loadImageAsync(context, notifi.getBigPicture(), holder.bigPictureView, effectsOn);

            setupMessages(holder, notifi);

            //Show Progress
            if (notifi.getExtraProgressMax().equals("0") || notifi.getExtraProgressMax().equals("null")) {
                holder.ongoingProgress.setVisibility(View.GONE);
            } else {
                holder.ongoingProgress.setVisibility(View.VISIBLE);
                try {
                    holder.ongoingProgress.setMax(Integer.parseInt(notifi.getExtraProgressMax()));
                    holder.ongoingProgress.setProgress(Integer.parseInt(notifi.getExtraProgress()));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    holder.ongoingProgress.setVisibility(View.GONE);
                }

            }

            //show details data
            showDetails(notifi, holder.detailsText);

            //init buttons and bind click on buttons
            bindActions(context, notifi.getSbnId(), holder, notifi, app, position);


            // The main text view is always left visible at the end of a bind.
            holder.textView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public SummaryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.summary_item, parent, false);
        return new SummaryViewHolder(v);
    }

    public String getTAG() {
        return tag;
    }

    /**
     * Caches the card's views once per inflated row. The reply and send fields are package-visible
     * so ActionButtonClickListener, SendClickListener and related listeners can change them.
     */
    class SummaryViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView, textView, whenView, subTextView;
        private ImageView largeIconView, smallIconView, bigPictureView;
        private RelativeLayout mainLayout;
        private ProgressBar ongoingProgress;
        private GridLayout buttonContainer;
        EditText replyEditText;
        ImageButton sendButton;
        private RecyclerView messageRecycler;
        /**
         * One layout manager per holder is reused across binds, and setupMessages flips it to
         * reverse layout each time.
         */
        private LinearLayoutManager layoutManager;
        private NMessagesAdapter messagesAdapter;
        private RecyclerTouchListener touchListener;
        RelativeLayout replyContainer;
        private Button detailsButton;
        private RelativeLayout detailsLayout;
        private TextView detailsText;
        private CardView cardView;
        private ImageView intentImage;
        ProgressBar sendProgress;

        public SummaryViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.textViewTitle);
            textView = itemView.findViewById(R.id.textViewText);
            whenView = itemView.findViewById(R.id.when_text_view_summary);
            subTextView = itemView.findViewById(R.id.text_view_sub_text_summary);
            largeIconView = itemView.findViewById(R.id.imageViewLargeIcon);
            smallIconView = itemView.findViewById(R.id.small_icon_image_view_summary);
            bigPictureView = itemView.findViewById(R.id.imageViewBigPicture);
            mainLayout = itemView.findViewById(R.id.relativeLayoutMain);
            ongoingProgress = itemView.findViewById(R.id.progressBarOngoing);
            buttonContainer = itemView.findViewById(R.id.buttonContainer);
            replyEditText = itemView.findViewById(R.id.sendEdit);
            sendButton = itemView.findViewById(R.id.sendButton);
            messageRecycler = itemView.findViewById(R.id.recyclerView);
            replyContainer = itemView.findViewById(R.id.sendMessageContainer);

            detailsButton = itemView.findViewById(R.id.buttonShowDetails);
            detailsLayout = itemView.findViewById(R.id.relativeLayoutDetails);
            detailsText = itemView.findViewById(R.id.textViewDetails);
            cardView = itemView.findViewById(R.id.cardViewSummary);
            intentImage = itemView.findViewById(R.id.imageIntent);
            sendProgress = itemView.findViewById(R.id.sendProgressBar);

            // Vertical scrolling is turned off, so the nested message list does not scroll on its
            // own inside the card.
            layoutManager = new LinearLayoutManager(activity) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            };
        }
    }
}
