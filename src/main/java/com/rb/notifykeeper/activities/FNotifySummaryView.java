/*
 * A fragment that shows one app's stored notifications in a ViewPager2, one page per notification,
 * and opens at the notification whose id came in the launching intent. onCreateView reads the
 * display options from the activity intent, opens a Realm and loads that notification; setupPager
 * and updateNotifis then fill the pager through setupAdapter. Page callbacks keep notifi, notifiId
 * and currentIndex in step with the visible page, mark pages read through DBService and refresh
 * the action bar. The action-bar menu favors, removes, shares or copies the current notification,
 * or opens the gallery. A broadcast receiver watches for new notifications from the same package
 * and offers them in a snackbar; the destroyed flag stops callbacks from working after onDestroy.
 */
package com.rb.notifykeeper.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.snackbar.Snackbar;
import com.rb.notifykeeper.Handler;
import com.rb.notifykeeper.R;
import com.rb.notifykeeper.Utils;
import com.rb.notifykeeper.adapters.SummaryAdapter;
import com.rb.notifykeeper.database.DBHelper;
import com.rb.notifykeeper.database.DBHelperSettings;
import com.rb.notifykeeper.helpers.Const;
import com.rb.notifykeeper.helpers.NotificationHelper;
import com.rb.notifykeeper.model.AppPackage;
import com.rb.notifykeeper.model.Notifi;
import com.rb.notifykeeper.model.Settings;
import com.rb.notifykeeper.services.DBService;
import com.rb.notifykeeper.widget.notifications.NotificationsAppWidgetManager;

import de.mateware.snacky.Snacky;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class FNotifySummaryView extends BaseFragment {
	/**
	 * Simple class name, returned by getTAG.
	 */
	private String                 tag                   = this.getClass().getSimpleName();
	private boolean                adapterModeNotify;
	private Realm                  realm;
	private SummaryReceiver        receiver;
	private AppCompatActivity      activity;
	private NotificationsAppWidgetManager widgetManager;
	private SummaryAdapter         adapter;
	private Intent                 intent;
	private View                   rootView;
	/**
	 * Stays -1 until a page is selected or selectCurrentItem runs. showNewNotificationSnackbar
	 * compares it with the new notification's index, so when both are -1 no snackbar is shown.
	 */
	private int                    currentIndex          = -1;
	/**
	 * Set in onDestroy and cleared in onResume; the receiver, the page callbacks and the favorites
	 * callback check it before they touch fields.
	 */
	private boolean                destroyed             = false;
	private FNotifySummaryView     fragment;
	private ViewPager2             summaryPager;
	private boolean                slide, search, favoritesMode, showOngoing, showMedia, gallery;
	/**
	 * scrollState holds the last ViewPager2 scroll state, so selectCurrentItem jumps only while
	 * the pager is idle and does not fight a swipe.
	 */
	private int                    viewMode, scrollState = ViewPager2.SCROLL_STATE_IDLE;
	private Notifi                 notifi;
	private AppPackage             appPackage            = null;
	private Settings               settings;
	private String                 title, query;
	private ProgressBar            progressBar;
	private Snackbar               snackbar              = null;
	/**
	 * Both calendars keep their creation time unless isFromDateRange is set and both millis extras
	 * differ from -1.
	 */
	private Calendar               fromDate              = Calendar.getInstance();
	private Calendar               untilDate             = Calendar.getInstance();
	private Boolean                fromDateRange         = false;
	private String                 packageName           = "";
	/**
	 * Query results shown by the pager; replaced in updateNotifis and set to null in onDestroy.
	 */
	RealmResults<Notifi>           notifis;
	/**
	 * Id of the notification on the current page; onPageSelected updates it and the favorites
	 * callback reloads by it.
	 */
	private Long                   notifiId;
	private Menu                   menu;

	public void initServiceAndReceiver() {
		// Registered on the application context, so the retained fragment can drop the receiver of
		// an earlier view (rotation) after its activity is gone.
		if (receiver != null) activity.getApplicationContext().unregisterReceiver(receiver);
		receiver = new SummaryReceiver();
		IntentFilter filter = new IntentFilter();
		// Only this action reaches SummaryReceiver, which then filters further by the packageName
		// extra.
		filter.addAction("com.rb.notifykeeper.services.NOTIFICATION_LISTENER");
		activity.getApplicationContext().registerReceiver(receiver, filter);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			// For request 1888 with RESULT_OK, a different returned id reloads notifi and rebuilds
			// the adapter; setupAdapter's selectCurrentItem then moves the pager to that
			// notification.
			if (requestCode == 1888) {
				long returnedId = data.getLongExtra("notifiID", -1);
				if (returnedId!=notifiId) {
					notifiId = returnedId;
					notifi = DBHelper.getNotifiById(notifiId);
					setupAdapter(notifis);
				}
			}
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained instance keeps realm, notifi and notifis across configuration changes;
		// onCreate runs once while onCreateView runs again for each new view.
		this.setRetainInstance(true);
		activity = (AppCompatActivity) getActivity();
		widgetManager = new NotificationsAppWidgetManager(activity);
	}

	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_actionbar_summary, menu);
		this.menu = menu;

		if (notifi!=null && notifi.isInFavorites()) {
			menu.findItem(R.id.favorites).setIcon(getResources().getDrawable(R.drawable.ic_favorite_grey_gold));
		} else {
			menu.findItem(R.id.favorites).setIcon(getResources().getDrawable(R.drawable.ic_favorite_grey));
		}

		Drawable drawable = DrawableCompat.wrap(menu.findItem(R.id.favorites).getIcon());
		DrawableCompat.setTint(drawable, ContextCompat.getColor(activity, R.color.colorIcon));
		menu.findItem(R.id.favorites).setIcon(drawable);

		Drawable drawable_share = DrawableCompat.wrap(menu.findItem(R.id.share).getIcon());
		DrawableCompat.setTint(drawable_share, ContextCompat.getColor(activity, R.color.colorIcon));
		menu.findItem(R.id.share).setIcon(drawable_share);

		Drawable drawable_copy = DrawableCompat.wrap(menu.findItem(R.id.action_copy).getIcon());
		DrawableCompat.setTint(drawable_copy, ContextCompat.getColor(activity, R.color.colorIcon));
		menu.findItem(R.id.action_copy).setIcon(drawable_copy);

		Drawable drawable_remove = DrawableCompat.wrap(menu.findItem(R.id.remove).getIcon());
		DrawableCompat.setTint(drawable_remove, ContextCompat.getColor(activity, R.color.colorIcon));
		menu.findItem(R.id.remove).setIcon(drawable_remove);

		// The gallery action is hidden when this screen was opened in slide or gallery mode.
		if (slide || gallery) {
			menu.findItem(R.id.gallery).setVisible(false);
		} else {
			Drawable drawable_gallery = DrawableCompat.wrap(menu.findItem(R.id.gallery).getIcon());
			DrawableCompat.setTint(drawable_gallery, ContextCompat.getColor(activity, R.color.colorIcon));
			menu.findItem(R.id.gallery).setIcon(drawable_gallery);
		}
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.f_summary_view_pager, container, false);
		setHasOptionsMenu(true);
		fragment = this;
		activity = (AppCompatActivity) getActivity();
		// Set true while this view exists and back to false in onDestroy.
		Handler.setHighPriorityView(true);
		initServiceAndReceiver();
		intent = activity.getIntent();

		progressBar = rootView.findViewById(R.id.progressBar);

		favoritesMode = intent.getBooleanExtra("favoritesMode", false);
		viewMode = intent.getIntExtra("viewMode", 0);
		adapterModeNotify = intent.getBooleanExtra("adapterModeNotify", false);
		search = intent.getBooleanExtra("search", false);
		title = intent.getStringExtra("titleB");
		query = intent.getStringExtra("str");
		slide = intent.getBooleanExtra("slide", false);
		showMedia = intent.getBooleanExtra("showMedia", false);
		// The key "showOngoin" must match the key written in the gallery intent below.
		showOngoing = intent.getBooleanExtra("showOngoin", false);
		gallery = intent.getBooleanExtra("gallery", false);
		fromDateRange = intent.getBooleanExtra("isFromDateRange", false);

		long fromDateMillis = intent.getLongExtra("fromDateTime", -1);
		long untilDateMillis = intent.getLongExtra("untilDateTime", -1);

		if (fromDateRange) {
			// Both extras must be present; one of them alone leaves both calendars unchanged.
			if (fromDateMillis != -1 && untilDateMillis != -1) {
				fromDate.setTimeInMillis(fromDateMillis);
				untilDate.setTimeInMillis(untilDateMillis);
			}
		}

		// Opened once for the retained instance and closed in onDestroy.
		if (realm == null) realm = Realm.getDefaultInstance();
		settings = DBHelperSettings.getSettings(realm);

		// notifi is null in a new instance restored after the process was killed, so it is loaded
		// from the intent as on a first creation.
		if (savedInstanceState==null || notifi==null) {
			// notifiId is -1 when the intent carries no id.
			notifiId = intent.getLongExtra("notifiID", -1);
			notifi = DBHelper.getNotifiById(notifiId);
			if (notifi!=null) {
				appPackage = notifi.getAppPackage();
				// Outside date-range mode the pager first gets the list from getNotifiByIdList,
				// then updateNotifis swaps in the package query and rebuilds the adapter only if
				// the result object differs. In date-range mode this branch builds no pager.
				if (!fromDateRange && appPackage!=null) {
					packageName = appPackage.getPackageName();
					notifis = DBHelper.getNotifiByIdList(notifiId);
					setupPager(notifis);
					updateNotifis(notifi.getAppPackage().getPackageID());
				}
			}
		} else {
			// notifi survived in the retained instance.
			appPackage = notifi.getAppPackage();
			// The new view's pager is rebound to the retained list, then the list is queried
			// again.
			if (appPackage!=null) {
				setupPager(notifis);
				updateNotifis(appPackage.getPackageID());
			}
		}

		return rootView;
	}

	@Override
	public void onDestroy() {
		// Set first, so pending callbacks such as the favorites listener or the receiver's timer
		// skip their work once teardown starts.
		destroyed=true;
		if(!realm.isClosed()) {
			realm.close();
		}
		activity.getApplicationContext().unregisterReceiver(receiver);
		Handler.setHighPriorityView(false);
		notifis = null;
		// Home-screen widgets are refreshed when the screen goes away.
		widgetManager.updateWidgets();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// notifi must be non-null here; every case reads from it or from its package.
		AppPackage appPackage = notifi.getAppPackage();

		switch (item.getItemId()) {

			case R.id.favorites:
				// A one-item list holding the current id, the form the favorites call takes.
				List<Long> notIds = new ArrayList<Long>() {
					{
						add(notifi.getNotifiID());
					}
				};

				// The toggle runs asynchronously; its callback reloads notifi by notifiId and
				// invalidates the menu, so onCreateOptionsMenu redraws the icon from the stored
				// state.
				DBHelper.addNotificationListToFavoritesAsync(notIds, viewMode, showMedia,showOngoing,favoritesMode, new DBHelper.OnDBChangeListener() {
					@Override
					public boolean onChanged() {
						if (!destroyed) {
							notifi = DBHelper.getNotifiById(notifiId);
							activity.invalidateOptionsMenu();
						}
						return true;
					}
				});

				// The icon flips at once from the state before the toggle: a notification not yet
				// in favorites shows the gold icon before the write completes.
				if (!notifi.isInFavorites()) {
					item.setIcon(getResources().getDrawable(R.drawable.ic_favorite_grey_gold));
				} else {
					item.setIcon(getResources().getDrawable(R.drawable.ic_favorite_grey));
				}

				Drawable drawable = DrawableCompat.wrap(item.getIcon());
				DrawableCompat.setTint(drawable, ContextCompat.getColor(activity, R.color.colorIcon));
				item.setIcon(drawable);

				return true;

			case R.id.gallery:
				Intent intent = new Intent(activity, AGalleryView.class);
				intent.putExtra("packageID", appPackage.getPackageID());
				intent.putExtra("favoritesMode", favoritesMode);
				intent.putExtra("viewMode", viewMode);
				intent.putExtra("adapterModeNotify", adapterModeNotify);
				intent.putExtra("titleB", title);
				intent.putExtra("search", search);
				intent.putExtra("str", query);
				// The gallery is opened with slide=true.
				intent.putExtra("slide", true);
				intent.putExtra("bigPicture", true);
				intent.putExtra("showOngoin", showOngoing);
				intent.putExtra("showMedia", showMedia);
				intent.putExtra("isFromDateRange", fromDateRange);
				intent.putExtra("fromDateTime", fromDate.getTimeInMillis());
				intent.putExtra("untilDateTime", untilDate.getTimeInMillis());
				requireActivity().startActivity(intent);

				return true;

			case R.id.remove:
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(getString(R.string.delte_notification_summary));
				// Only the current notification is removed, and only if its Realm object is still
				// valid when the user confirms.
				builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (notifi != null && notifi.isValid()) {
							List<Long> notifiIds = Collections.singletonList(notifi.getNotifiID());
							DBHelper.removeNotificationListFromDBAsync(notifiIds, 0, showMedia, showOngoing, favoritesMode, activity, new DBHelper.OnDBChangeListener() {
								@Override
								public boolean onChanged() {
									return true;
								}
							});
						}
					}
				});
				builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.show();

				// The tint is reapplied after each action so the icon keeps colorIcon.
				Drawable drawableRemove = DrawableCompat.wrap(item.getIcon());
				DrawableCompat.setTint(drawableRemove, ContextCompat.getColor(activity, R.color.colorIcon));
				item.setIcon(drawableRemove);

				return true;

			case R.id.share:
				// The share popup is anchored to the share action's view in the activity.
				showSharePopup(getActivity().findViewById(R.id.share), appPackage);
				Drawable drawableShare = DrawableCompat.wrap(item.getIcon());
				DrawableCompat.setTint(drawableShare, ContextCompat.getColor(activity, R.color.colorIcon));
				item.setIcon(drawableShare);
				return true;
			case R.id.action_copy:

				StringBuilder toClipboard = new StringBuilder();

				// The clipboard text is the title, a newline, then the text.
				toClipboard.append(notifi.getClearTitle()).append("\n").append(notifi.getClearText());
				toClipboard.trimToSize();

				Utils.copyToClipboard("", toClipboard.toString(), activity);

				Drawable drawableCopy = DrawableCompat.wrap(item.getIcon());
				DrawableCompat.setTint(drawableCopy, ContextCompat.getColor(activity, R.color.colorIcon));
				item.setIcon(drawableCopy);

				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// When external storage permission is granted, the share popup is opened again for the
		// current notification.
		if (requestCode == Utils.REQUEST_EXTERNAL_STORAGE) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				AppPackage appPackage = notifi.getAppPackage();
				showSharePopup(getActivity().findViewById(R.id.share), appPackage);
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onResume() {
		// Re-enables the callbacks guarded by destroyed.
		destroyed = false;
		super.onResume();
	}

	/**
	 * Shows the current notification's title and text in the action bar and, once the menu exists,
	 * sets the favorite icon to match; called from setupAdapter and onPageSelected.
	 */
	public void setUpActionBar() {
		ActionBar actionBar = activity.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			if (notifi != null) {
				actionBar.setTitle(notifi.getClearTitle());
				actionBar.setSubtitle(notifi.getClearText());
				if (menu != null) {
					if (notifi.isInFavorites()) {
						MenuItem item = menu.findItem(R.id.favorites);

						if (item != null) {
							item.setIcon(getResources().getDrawable(R.drawable.ic_favorite_grey_gold));
						}
					} else {
						MenuItem item = menu.findItem(R.id.favorites);
						if (item != null) {
							item.setIcon(getResources().getDrawable(R.drawable.ic_favorite_grey));
						}
					}

					Drawable favoriteIcon = DrawableCompat.wrap(menu.findItem(R.id.favorites).getIcon());
					DrawableCompat.setTint(favoriteIcon, ContextCompat.getColor(activity, R.color.colorIcon));
					menu.findItem(R.id.favorites).setIcon(favoriteIcon);
				}
			}
		}
	}

	/**
	 * Moves the pager, without animation, to notifi's index in notifis; it does nothing while a
	 * scroll is in progress or when notifi or the list is invalid.
	 */
	private void selectCurrentItem() {
		if (notifi != null && notifi.isValid()) {
			if(!notifis.isEmpty() && notifis.isValid()) {
				if (scrollState == ViewPager2.SCROLL_STATE_IDLE) {
					currentIndex = notifis.indexOf(notifi);
					summaryPager.setCurrentItem(currentIndex, false);
				}
			}
		}
	}

	private void setupPager(final RealmResults<Notifi> notifis){
		// setupAdapter runs first because it assigns summaryPager from the current rootView, which
		// the callback registration below needs.
		setupAdapter(notifis);

		summaryPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
			@Override
			public void onPageScrollStateChanged(int state) {
				super.onPageScrollStateChanged(state);
				scrollState = state;
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				super.onPageScrolled(position, positionOffset, positionOffsetPixels);

				if (!destroyed) {

					currentIndex = position;

					try {
						notifi = FNotifySummaryView.this.notifis.get(position);
						if (notifi != null && notifi.isValid()) {
							if (NotificationHelper.isMedia(notifi)) {
								if (!notifi.isRead()) {
									Intent intent = new Intent(activity, DBService.class).putExtra("notifiID", notifi.getNotifiID()).putExtra("read", true).putExtra("task", DBService.SET_NOTIFI_IS_READ_WITHOUT_REMOVE_CODE);
									activity.startService(intent);
								}
							} else {
								if (!notifi.isRead()) {
									Intent intent = new Intent(activity, DBService.class).putExtra("notifiID", notifi.getNotifiID()).putExtra("read", true).putExtra("task", DBService.SET_NOTIFI_IS_READ_CODE);
									activity.startService(intent);
								}
							}
						}
					} catch (IndexOutOfBoundsException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onPageSelected(int position) {
				super.onPageSelected(position);
				if (!destroyed) {
					currentIndex = position;

					try {
						notifi = FNotifySummaryView.this.notifis.get(position);
						if (notifi != null) {
							notifiId = notifi.getNotifiID();
							setUpActionBar();
						}
					} catch (IndexOutOfBoundsException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * summaryPager is looked up again on every call, so it always belongs to the current view; a
	 * null list leaves the pager without a new adapter.
	 */
	private void setupAdapter(RealmResults<Notifi> notifis) {
		summaryPager = rootView.findViewById(R.id.summaryPager);
		if (notifis != null) {
			// The adapter receives every filter of this screen, including the date range and
			// package name.
			adapter = new SummaryAdapter(notifis, activity, favoritesMode, viewMode, title, query, slide, showOngoing, showMedia, fromDate, untilDate, fromDateRange, packageName);

			summaryPager.setAdapter(adapter);
			// Keeps two pages on each side of the visible one built.
			summaryPager.setOffscreenPageLimit(2);

			// The adapter must be set before the jump, and the action bar is refreshed after it.
			selectCurrentItem();
			setUpActionBar();
		}
	}

	public String getTAG() {
		return tag;
	}

	private void shareImage(Notifi n, Context activity) {
		// copyFromRealm passes an unmanaged copy of the notification to the share helper.
		Utils.shareNotifiImage(realm.copyFromRealm(n), getActivity());
	}

	private void shareText(Notifi n, String title) {
		// The shared text has one line each for the given title (the app name), the notification
		// title, its text and its post time.
		String text = title + "\n" + n.getClearTitle() + "\n" + n.getClearText() + "\n" + Utils.sdfTimeDate.format(n.getPostTime()) + "\n";
		Utils.shareText(text, getActivity());
	}

	/**
	 * Shows the share choices (text, images or everything) for the current notification; nothing
	 * is shown when realm is null.
	 */
	private void showSharePopup(View view, AppPackage appPackage) {
		if (realm != null) {
			PopupMenu menu = new PopupMenu(requireActivity(), view);
			menu.inflate(R.menu.menu_share_summary);
			menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					switch (item.getItemId()) {
						case R.id.menu_share_text:
							shareText(notifi, appPackage.getAppName());
							return true;
						case R.id.menu_share_images:
							shareImage(notifi, activity);
							return true;
						case R.id.menu_share_all:
							Utils.shareSummary(notifi, appPackage.getAppName(), activity);
							return true;
						default:
							return false;
					}
				}
			});
			menu.show();
		}
	}

	/**
	 * Queries the list either by package id or, in date-range mode, by the stored dates and
	 * packageName, in which case packageId is not used. The adapter is rebuilt only when a
	 * different result object comes back, and the progress bar is hidden after the first load.
	 */
	public void updateNotifis(Long packageId) {
		RealmResults<Notifi> newNotifis;

		if (!fromDateRange) {
			newNotifis = DBHelper.updateNotifisList(packageId, query, title, viewMode, favoritesMode, showOngoing, showMedia, search, -1, !adapterModeNotify, false);
		} else {
			newNotifis = DBHelper.getNotifisRange(fromDate, untilDate, packageName, query, favoritesMode, !adapterModeNotify, false);
		}

		if (notifis != newNotifis) {
			notifis = newNotifis;
			setupAdapter(notifis);
		}

		if (progressBar.getVisibility() == View.VISIBLE) {
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Looks up the notification by sbnId and leaves when none is found or it is ongoing.
	 */
	private void showNewNotificationSnackbar(int sbnId) {
		RealmResults<Notifi> newNotifi = DBHelper.getNotifisBySbnId(sbnId);
		if(newNotifi.isEmpty()) return;
		if(newNotifi.first()==null) return;
		if(newNotifi.first().isOngoing()) return;

		int indexNotifi = -1;
		try {
			// A null list is caught here and indexNotifi stays -1.
			indexNotifi = notifis.indexOf(newNotifi.first());
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		// The snackbar is offered only when the new notification is not the page being shown.
		if (currentIndex != indexNotifi && newNotifi.first() != null && newNotifi.first().getClearTitle() != null) {
			String text = newNotifi.first().getClearText();
			// Text longer than 100 characters is cut: a 150-character text becomes its first 100
			// characters plus "...".
			if(text.length()>100) {
				text = text.substring(0,100)+"...";
			}
			// title must be non-null. A snackbar shows only when the screen title matches the new
			// notification's title, or when title is Const.DEFAULT_VIEW.
			if (title.equals(newNotifi.first().getClearTitle())) {
				// The snackbar lasts 10 seconds; its open action makes the new notification
				// current and rebuilds the adapter, so selectCurrentItem jumps to it.
				Snackbar snackbar = Snacky.builder().setActivity(activity).setText(activity.getResources().getString(R.string.new_notification_received) + ": " + text).setActionText(R.string.open).setDuration(10000).setActionClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						notifi = newNotifi.first();
						setupAdapter(notifis);
					}
				}).build();

				// The field keeps the newest snackbar, and show is called only if it is not
				// already on screen.
				FNotifySummaryView.this.snackbar = snackbar;
				if (snackbar != null) {
					if (!FNotifySummaryView.this.snackbar.isShown()) {
						FNotifySummaryView.this.snackbar.show();
					}
				}
			} else if (title.equals(Const.DEFAULT_VIEW)) {
				// Same snackbar as above, built for the default view title.
				Snackbar snackbar = Snacky.builder().setActivity(activity).setText(activity.getResources().getString(R.string.new_notification_received) + ": " + text).setActionText(R.string.open).setDuration(10000).setActionClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						notifi = newNotifi.first();
						setupAdapter(notifis);
					}
				}).build();

				FNotifySummaryView.this.snackbar = snackbar;
				if (snackbar != null) {
					if (!FNotifySummaryView.this.snackbar.isShown()) {
						FNotifySummaryView.this.snackbar.show();
					}
				}
			}
		}
	}

	/**
	 * Reacts only while not destroyed, and only to broadcasts whose packageName extra equals the
	 * current notification's package name.
	 */
	class SummaryReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (destroyed) return;

			if (intent.hasExtra("packageName")) {
				if (notifi != null && notifi.isValid()) {
					if (notifi.getAppPackage()!=null) {
						if (notifi.getAppPackage().getPackageName()!=null) {
							if(intent.getStringExtra("packageName").equals(notifi.getAppPackage().getPackageName())) {
								// sbnId is -1 when the broadcast carries none.
								int sbnId = intent.getIntExtra("sbnId", -1);
								// A one-second timer with a single tick delays the lookup;
								// onFinish then runs showNewNotificationSnackbar.
								new CountDownTimer(1000, 1000) {
									@Override
									public void onTick(long millisUntilFinished) {
									}

									@Override
									public void onFinish() {
										showNewNotificationSnackbar(sbnId);
									}
								}.start();
							}
						}
					}
				}
			}
		}
	}
}
