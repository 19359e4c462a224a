/*
 * Shows one card per AppPackage from Realm, with the app name, an optional package name, a lock
 * marker, the last post time, the total and unread counts, and an icon decoded from stored bytes
 * with a blurred, tinted copy behind it. A list of package ids marks selected rows, which changes
 * both the card colour and the blur tint. Filtering works as in the notes list: the Filter does
 * nothing off the main thread and, on publish, filterResults queries DBHelper and swaps the result
 * into packages and filteredAppPackages through updateData. Item ids are package ids, and the icon
 * callbacks compare them to skip rows that were recycled for another app.
 */
package com.rb.notifykeeper.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.rb.notifykeeper.R;
import com.rb.notifykeeper.Utils;
import com.rb.notifykeeper.database.DBHelper;
import com.rb.notifykeeper.model.AppPackage;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;
import io.realm.RealmResults;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.blurry.Blurry;

public class PackageAdapter extends RealmRecyclerViewAdapter<AppPackage, PackageAdapter.PackageViewHolder> implements Filterable {

	/**
	 * Stays null until the first filter run, so getFilteredAppPackages returns null before any
	 * filtering.
	 */
	private RealmResults<AppPackage> filteredAppPackages;
	private String tag = getClass().getSimpleName();
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss\ndd.MM.yyyy");
	private List<Long> selectedIds = new ArrayList<>();
	private OrderedRealmCollection<AppPackage> packages;
	private boolean selectable;
	private boolean showPackageName;
	private boolean compactMode;

	public PackageAdapter(OrderedRealmCollection<AppPackage> packages, boolean selectable, boolean showPackageName, boolean compactMode) {
		// Passing true lets the base adapter redraw rows by itself when the Realm collection
		// changes.
		super(packages, true);
		this.packages = packages;
		this.selectable = selectable;
		this.showPackageName = showPackageName;
		this.compactMode = compactMode;
		this.setHasStableIds(true);
	}

	private void filterResults(String text) {

		if (text == null) {
			text = "";
		} else {
			text = text.toLowerCase().trim();
		}
		RealmResults<AppPackage> appPackages;
		// After trimming, a non-empty text runs a text query and an empty one loads every package;
		// both branches set packages before updateData because getItemCount and getItem read that
		// field.
		if (text != null && !"".equals(text)) {
			appPackages = DBHelper.getAppPackagesByText(text);
			packages = appPackages;
			filteredAppPackages = appPackages;
			updateData(appPackages);
		} else {
			appPackages = DBHelper.getAllAppPackages();
			packages = appPackages;
			filteredAppPackages = appPackages;
			updateData(appPackages);
		}
	}

	@Override
	public Filter getFilter() {
		return new PackageFilter(this);
	}

	public RealmResults<AppPackage> getFilteredAppPackages() {
		return filteredAppPackages;
	}

	@Override
	public int getItemCount() {
		return packages == null ? 0 : packages.size();
	}

	@Override
	public long getItemId(int index) {
		// The package id is the stable row id, which the icon callbacks also use to detect
		// recycled rows.
		return packages.get(index).getPackageID();
	}

	public String getTAG() {
		return tag;
	}

	public void setSelectedIds(List<Long> selectedIds, int position) {
		this.selectedIds = selectedIds;
		notifyItemChanged(position);
	}

	@Override
	public AppPackage getItem(int index) {
		// Gives null for an empty collection or an index at or past the end, and the bind then
		// leaves the row unchanged.
		if (packages.iterator().hasNext() && index < packages.size())
			return packages.get(index);
		else return null;
	}

	@Override
	public void onBindViewHolder(final PackageViewHolder holder, int position) {

		final Context context = holder.itemView.getContext();
		final AppPackage appPackage = getItem(position);
		if (appPackage != null) {

			// The lambda-free callbacks below capture this boxed id and compare it, unboxed, with
			// the holder's current item id.
			Long packageID = appPackage.getPackageID();
			holder.titleView.setText(appPackage.getAppName());
			if (showPackageName) {
				if (appPackage.getPackageName() != null) {
					holder.packageNameView.setText(appPackage.getPackageName());
					holder.packageNameView.setVisibility(View.VISIBLE);
				} else {
					holder.packageNameView.setVisibility(View.GONE);
				}
			} else {
				holder.packageNameView.setVisibility(View.GONE);
			}
			// The lock icon appears only for packages with the delete lock set.
			holder.lockView.setVisibility(appPackage.isDeleteLock() ? View.VISIBLE : View.GONE);
			String lastPost = "";
			// A package with no post time shows an empty time field rather than a formatted date.
			if (appPackage.getPostTime() != null) {
				lastPost = dateFormat.format(appPackage.getPostTime());
			}
			holder.timeView.setText(lastPost);
			holder.countView.setText(String.valueOf(appPackage.getNotifCount()));
			// A recycled row may still show another app's icons; this app's decode sets its own.
			holder.smallIconView.setImageDrawable(null);
			holder.smallIconFullView.setImageDrawable(null);
			if (selectedIds.contains(packageID)) {
				holder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.cardViewSelected));
				if (appPackage.getAppIcon() != null) {
					// The icon bytes are decoded asynchronously. If the row still shows this app,
					// the callback sets the small icon, then a blurred copy (radius 10, downsampled
					// by 2) tinted with the same colour as the card.
					Utils.bytes2BitmapAsync(appPackage.getAppIcon(), new Utils.OnUtilsBitmapListener() {
						@Override
						public boolean onComplete(Bitmap bitmap) {
							// The decode can finish after the row was rebound to another app, so
							// the id check keeps the late bitmap off that row.
							if (bitmap!=null && holder.getItemId() == packageID) {
								holder.smallIconView.setImageBitmap(bitmap);
								Blurry.with(context)
										.radius(10)
										.sampling(2)
										.color(ContextCompat.getColor(context, R.color.cardViewSelected))
										.async()
										.from(bitmap)
										.into(holder.smallIconFullView);
							}
							return true;
						}
					});
				}
			} else {
				// Same decode and blur as the selected branch, but the blur is tinted with
				// cardViewBackgroundAlpha so it matches an unselected card.
				holder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.cardViewBackground));
				if (appPackage.getAppIcon() != null) {
					Utils.bytes2BitmapAsync(appPackage.getAppIcon(), new Utils.OnUtilsBitmapListener() {
						@Override
						public boolean onComplete(Bitmap bitmap) {
							if (bitmap!=null && holder.getItemId() == packageID) {
								holder.smallIconView.setImageBitmap(bitmap);
								Blurry.with(context)
										.radius(10)
										.sampling(2)
										.color(ContextCompat.getColor(context, R.color.cardViewBackgroundAlpha))
										.async()
										.from(bitmap)
										.into(holder.smallIconFullView);
							}
							return true;
						}
					});
				}
			}
			// Runs a database query on every bind and uses only the size of the result.
			int unreadCount = DBHelper.getUnreadNotifisByPackageID(packageID).size();
			if (unreadCount > 0) {
				holder.unreadCountView.setText(String.valueOf(unreadCount));
				holder.unreadCountView.setVisibility(View.VISIBLE);
				// In non-selectable lists the badge pops from scale 0 to full size over 300 ms
				// each time the row is bound.
				if (!selectable) {
					holder.unreadCountView.setScaleX(0);
					holder.unreadCountView.setScaleY(0);
					holder.unreadCountView.animate().scaleX(1).scaleY(1).setDuration(300);
				}
			} else {
				holder.unreadCountView.setVisibility(View.GONE);
			}
			if (selectable) {
				holder.cardView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
			}

		}
	}

	@Override
	public PackageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.package_item, parent, false);
		return new PackageViewHolder(view);
	}

	public void setSelectedIds(List<Long> selectedIds) {
		this.selectedIds = selectedIds;
		notifyDataSetChanged();
	}

	/**
	 * Does no work off the main thread; all querying happens in publishResults on the UI thread.
	 */
	private class PackageFilter extends Filter {

		private final PackageAdapter adapter;

		private PackageFilter(PackageAdapter adapter) {
			super();
			this.adapter = adapter;
		}

		@Override
		protected FilterResults performFiltering(CharSequence charSequence) {
			return new FilterResults();
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			adapter.filterResults(constraint.toString());
			// Redraws every row after the data swap.
			notifyDataSetChanged();
		}

	}

	/**
	 * Looks up the row's child views once, so binding does not search the layout again.
	 */
	class PackageViewHolder extends RecyclerView.ViewHolder {

		private TextView titleView;
		private TextView packageNameView;
		private TextView timeView;
		private TextView countView;
		private ImageView largeIconView;
		private ImageView smallIconView;
		private ImageView lockView;
		private ImageView smallIconFullView;
		private TextView unreadCountView;
		private CardView cardView;

		public PackageViewHolder(View itemView) {
			super(itemView);

			titleView = itemView.findViewById(R.id.title_text_view);
			packageNameView = itemView.findViewById(R.id.text_text_view);
			timeView = itemView.findViewById(R.id.when_text_view);
			countView = itemView.findViewById(R.id.textViewCount);
			largeIconView = itemView.findViewById(R.id.large_icon_image_view);
			smallIconView = itemView.findViewById(R.id.small_icon_image_view);
			lockView = itemView.findViewById(R.id.imageViewLock);
			smallIconFullView = itemView.findViewById(R.id.small_icon_image_viewFull);
			unreadCountView = itemView.findViewById(R.id.textViewCountIsRead);
			cardView = itemView.findViewById(R.id.cardViewAppPackage);
		}
	}
}
