/*
 * Shows a bar chart of how many notifications arrived, either per hour for today or per day over a
 * chosen range, for all apps or for one app, along with totals for all hours, day hours and night
 * hours. The three spinners write the shared fields packageName, packageID, rangeDays and
 * colorType, then call resetGraph followed by calculateCoordinates. resetGraph swaps in a fresh
 * series, sets the axis bounds and the tap and colour listeners, and starts the totals task.
 * calculateCoordinates runs a background task that streams points into the chart and then rebuilds
 * the chart from the full list. Views are bound in onCreateView before onActivityCreated wires the
 * spinners, and onResume rebuilds the app list and reapplies the saved spinner positions.
 */
package com.rb.notifykeeper.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.helper.DateAsXAxisLabelFormatter;
import com.jjoe64.graphview.series.BarGraphSeries;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.OnDataPointTapListener;
import com.jjoe64.graphview.series.Series;
import com.rb.notifykeeper.Handler;
import com.rb.notifykeeper.R;
import com.rb.notifykeeper.Utils;
import com.rb.notifykeeper.database.DBHelper;
import com.rb.notifykeeper.helpers.DatabaseAnalyzeUtil;
import com.rb.notifykeeper.model.AppPackage;
import com.rb.notifykeeper.model.DatabaseAnalyze;
import com.rb.notifykeeper.model.Notifi;

import de.mateware.snacky.Snacky;

import io.realm.RealmResults;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class FStatisticView extends BaseFragment {
	private String TAG = this.getClass().getSimpleName();
	private AppCompatActivity activity;

	private GraphView graph;
	private ArrayList<Pair<Float, Float>> coordinates = new ArrayList<>();
	private ProgressBar progressBar;
	private SwipeRefreshLayout swipeRefresh;
	private ActionBar actionBar;

	private boolean hasLoaded = false;
	private TextView totalText, dayText, nightText, selectedAppText, selectedRangeText;

	private Spinner appSpinner, rangeSpinner, colorTypeSpinner;
	/**
	 * An empty packageName together with packageID -1 means all applications; both are set
	 * together by the app spinner.
	 */
	private String packageName = "";
	private Long packageID = -1L;
	/**
	 * rangeDays is 1 for today's hourly view and otherwise a day count; the all-period choice sets
	 * it to 0 and then may replace it with a computed length. The three Index fields hold spinner
	 * positions that restoreSelections reapplies.
	 */
	private int rangeDays = 1, colorType = 0, appIndex = 0, rangeIndex = 0, colorTypeIndex = 0;

	/**
	 * resetGraph replaces this object, and configureGraph attaches the tap and colour listeners to
	 * whichever series is current at that time.
	 */
	private BarGraphSeries<DataPoint> series = new BarGraphSeries<>();

	private NotificationReceiver receiver;
	class NotificationReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	/**
	 * Starts from a new, empty series, which also reruns the totals task, and then appends every
	 * collected point with scroll-to-end and a cap of 1000 points. Any point the series rejects
	 * with IllegalArgumentException is skipped without logging.
	 */
	public void applyCoordinats(ArrayList<Pair<Date, Float>> coordinats) {
		resetGraph();
		for (int i = 0; i < coordinats.size(); i++) {
			Pair<Date, Float> pair = coordinats.get(i); //day and count notifications
			try {
				series.appendData(new DataPoint(pair.first, pair.second), true, 1000);
			} catch (IllegalArgumentException e) {
			}
		}
	}

	public void appendCoordinate(Pair<Date, Float> pair) {
		try {
			DataPoint point = new DataPoint(pair.first, pair.second);
			// Points are appended only when they lie strictly to the right of the current highest
			// x, so the streamed series stays in ascending order.
			if (series.getHighestValueX() < pair.first.getTime()) {
				series.appendData(point, true, 1000);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each call starts its own task. The task receives packageName when it is created, but it
	 * reads rangeDays from the fragment while it runs on the worker thread.
	 */
	public void calculateCoordinates(String packageName) {
		new LoadCoordinatesTask(packageName).execute();
	}

	@SuppressLint("StaticFieldLeak")
	private class LoadCoordinatesTask extends AsyncTask<Void, Pair<Date, Float>, Void> {
		private ArrayList<Pair<Date, Float>> coordinates = new ArrayList<>();
		private String packageName;

		LoadCoordinatesTask(String packageName) {
			this.packageName = packageName;
		}

		@Override
		protected void onPreExecute() {
			// onCreateView hides progressBar, so in normal use the swipe refresh indicator is what
			// shows the loading state.
			if (progressBar.getVisibility() == View.GONE) swipeRefresh.setRefreshing(true);
		}

		@Override
		protected Void doInBackground(Void... voids) {
			// Range mode loops i from rangeDays down to -1, which gives rangeDays + 2 points from
			// oldest to newest, each at local midnight. For example, rangeDays 7 produces 9
			// points, from midnight seven days ago through midnight tomorrow. The calendar is
			// recreated on each pass so the day offset always counts from today.
			if (rangeDays != 1) {
				Calendar calendar = Calendar.getInstance();
				for (int i = rangeDays; i >= -1; i--) {
					calendar = Calendar.getInstance();
					calendar.set(Calendar.MILLISECOND, 0);
					calendar.set(Calendar.SECOND, 0);
					calendar.set(Calendar.MINUTE, 0);
					calendar.set(Calendar.HOUR_OF_DAY, 0);
					calendar.add(Calendar.DATE, -i);

					int count = DBHelper.getAllNotifiForDay(calendar, packageName).size();

					// The count is turned into a Float through its string form, which yields the
					// same value as casting the int.
					publishProgress(new Pair<>(calendar.getTime(), Float.parseFloat(String.valueOf(count))));
					coordinates.add(new Pair<>(calendar.getTime(), Float.parseFloat(String.valueOf(count))));
				}
			} else {
				Calendar calendar = Calendar.getInstance();
				// Hour mode gives 25 points for hours 0 through 24 of today. Because Calendar is
				// lenient by default, HOUR_OF_DAY 24 rolls over to midnight of the next day.
				for (int i = 0; i <= 24; i++) {
					calendar.set(Calendar.MILLISECOND, 0);
					calendar.set(Calendar.SECOND, 0);
					calendar.set(Calendar.MINUTE, 0);
					calendar.set(Calendar.HOUR_OF_DAY, i);

					int count = DBHelper.getAllNotifiForHour(i, packageName).size();

					publishProgress(new Pair<>(calendar.getTime(), Float.parseFloat(String.valueOf(count))));
					coordinates.add(new Pair<>(calendar.getTime(), Float.parseFloat(String.valueOf(count))));
				}
			}
			return null;
		}

		@SafeVarargs
		@Override
		protected final void onProgressUpdate(Pair<Date, Float>... values) {
			super.onProgressUpdate(values);
			// publishProgress is always called with one pair, so values[0] is that pair, and each
			// bar shows up while the rest are still loading.
			appendCoordinate(values[0]);
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			// Replaces the incrementally built series with the complete list so the chart matches
			// the finished result, then stops the refresh indicator.
			applyCoordinats(coordinates);
			swipeRefresh.setRefreshing(false);
		}
	}

	private void loadStatistics() {
		new AnalyzeTotalsTask().execute();
	}

	@SuppressLint("StaticFieldLeak")
	private class AnalyzeTotalsTask extends AsyncTask<Void, Void, Void> {
		private DatabaseAnalyze allRange = new DatabaseAnalyze(), dayRange = new DatabaseAnalyze(), nightRange = new DatabaseAnalyze();

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... voids) {
			// All three analyses read rangeDays and packageName from the fragment on the worker
			// thread; the text views are written only in onPostExecute on the UI thread.
			allRange = DatabaseAnalyzeUtil.analyzeByAllRange(rangeDays, packageName);
			dayRange = DatabaseAnalyzeUtil.analyzeByDayRange(rangeDays, packageName);
			nightRange = DatabaseAnalyzeUtil.analyzeByNightRange(rangeDays, packageName);
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			totalText.setText(allRange.getText());
			dayText.setText(dayRange.getText());
			nightText.setText(nightRange.getText());
		}
	}

	/**
	 * Red comes from the bar height, as y * 0.1 mod 255, green drops as the day index rises, and
	 * blue stays at 180. In month mode (colorType 1), day 31 gives 31*200/31 = 200, so green is
	 * 55, and day 1 gives 6, so green is 249. In week mode Sunday (7) gives 200 and Monday (1)
	 * gives 28. A bar of 500 has red 50.
	 */
	private int colorForPoint(DateFormat dayFormat, DataPoint point) {
		if (colorType == 1) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(Double.valueOf(point.getX()).longValue());
			int day = Integer.parseInt(dayFormat.format(calendar.getTime())) * 200 / 31;
			return Color.rgb((int) (point.getY() * 0.1) % 255, 255 - day, 180);
		} else {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(Double.valueOf(point.getX()).longValue());
			int day = (dayOfWeekIndex(calendar) * 200) / 7;
			return Color.rgb((int) (point.getY() * 0.1) % 255, 255 - day, 180);
		}
	}

	// Monday is 1, Sunday is 7
	private int dayOfWeekIndex(Calendar cal) {
		// The starting value of 1 is what Monday produces, since Monday has no case of its own.
		int retVal = 1;
		switch (cal.get(Calendar.DAY_OF_WEEK)) {
			case Calendar.SUNDAY:
				retVal = 7;
				break;
			case Calendar.TUESDAY:
				retVal = 2;
				break;
			case Calendar.WEDNESDAY:
				retVal = 3;
				break;
			case Calendar.THURSDAY:
				retVal = 4;
				break;
			case Calendar.FRIDAY:
				retVal = 5;
				break;
			case Calendar.SATURDAY:
				retVal = 6;
				break;
		}
		return retVal;
	}

	/**
	 * Set by the tap handler just before the snackbar appears, and read by openNotifications when
	 * its action is clicked.
	 */
	private String title;

	/**
	 * Opens the notification list limited to the tapped time span, with packageID -1 when all apps
	 * are selected and both bounds given as epoch milliseconds.
	 */
	private void openNotifications(long fromDateTime, long untilDateTime) {
		Intent intent = new Intent(activity, AMainNotifyView.class);
		intent.putExtra("packageID", packageID);
		intent.putExtra("isFromDateRange", true);
		intent.putExtra("fromDateTime", fromDateTime);
		intent.putExtra("untilDateTime", untilDateTime);
		intent.putExtra("titleB", title);
		startActivity(intent);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// activity must be assigned before the setup methods run, because they use it for string
		// resources and adapters. Setting each spinner's adapter leads to an initial selection
		// callback, and that callback reloads the chart.
		activity = (AppCompatActivity) getActivity();
		initServiceAndReceiver();
		setupAppSpinner();
		setupRangeSpinner();
		setupColorTypeSpinner();
		setupRefresh();
	}

	private void setupColorTypeSpinner() {
		List<String> spinnerTitles = new ArrayList<>();
		spinnerTitles.add(activity.getResources().getString(R.string.week));
		spinnerTitles.add(activity.getResources().getString(R.string.month));

		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, spinnerTitles);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		colorTypeSpinner.setAdapter(spinnerArrayAdapter);

		colorTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				colorTypeIndex = i;
				// colorType only changes colorForPoint; the reload builds a new series so the new
				// colouring takes effect.
				colorType = i;
				resetGraph();
				calculateCoordinates(packageName);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
	}

	private void setupRangeSpinner() {
		List<String> spinnerTitles = new ArrayList<>();
		spinnerTitles.add(activity.getResources().getString(R.string.today));
		spinnerTitles.add(activity.getResources().getString(R.string.last_7_days));
		spinnerTitles.add(activity.getResources().getString(R.string.last_30_days));
		spinnerTitles.add(activity.getResources().getString(R.string.last_365_days));
		spinnerTitles.add(activity.getResources().getString(R.string.all_period));

		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, spinnerTitles);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		rangeSpinner.setAdapter(spinnerArrayAdapter);

		rangeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				rangeIndex = i;
				switch (i) {
					case (0):
						rangeDays = 1;
						break;
					case (1):
						rangeDays = 7;
						break;
					case (2):
						rangeDays = 30;
						break;
					case (3):
						rangeDays = 365;
						break;
					// All period first sets rangeDays to 0. computeAllPeriodDays then replaces it
					// only when the chosen app has an oldest notification; if not, the task draws
					// just today and tomorrow.
					case (4):
						rangeDays = 0;
						computeAllPeriodDays();
						break;
				}

				selectedRangeText.setText(spinnerTitles.get(i));

				resetGraph();
				calculateCoordinates(packageName);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
	}

	/**
	 * Only acts when the range spinner is on all period, so the app spinner can call it on every
	 * change without affecting the fixed ranges.
	 */
	private void computeAllPeriodDays() {
		if (rangeSpinner.getSelectedItemPosition() == 4) {
			Notifi oldestNotifi = DBHelper.getOldestNotification(packageName);
			if (oldestNotifi != null) {
				long oldestMillis = oldestNotifi.getLastUpdateTime();
				Calendar oldestCalendar = Calendar.getInstance();
				oldestCalendar.setTimeInMillis(oldestMillis);
				Calendar nowCalendar = Calendar.getInstance();

				long difference = Math.abs(nowCalendar.getTimeInMillis() - oldestCalendar.getTimeInMillis());
				// Whole days between the oldest notification and now, plus 2. For example, an
				// oldest notification 10 days and 3 hours ago gives toDays 10 and rangeDays 12.
				rangeDays = (int) TimeUnit.MILLISECONDS.toDays(difference) + 2;
			}
		}
	}

	private void setupAppSpinner() {
		RealmResults<AppPackage> packages = DBHelper.getAllAppPackagesWithNotifis();
		List<AppPackage> appPackages = new ArrayList<>();
		// The null entry at position 0 stands for all applications; the listener and the adapter
		// both check for it.
		appPackages.add(null);
		appPackages.addAll(packages);

		ArrayAdapter<AppPackage> spinnerArrayAdapter = new AppPackageAdapter(activity, 0, appPackages);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		appSpinner.setAdapter(spinnerArrayAdapter);


		appSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				appIndex = i;
				AppPackage appPackage = appPackages.get(i);
				if (appPackage != null) {
					packageID = appPackage.getPackageID();
					packageName = appPackage.getPackageName();
					selectedAppText.setText(appPackage.getAppName());
				} else {
					packageID = -1L;
					packageName = "";
					selectedAppText.setText(R.string.all_applications);
				}
				// Recomputes the all-period length for the newly chosen app, because each app's
				// oldest notification can differ.
				computeAllPeriodDays();
				resetGraph();
				calculateCoordinates(packageName);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
	}

	private class AppPackageAdapter extends ArrayAdapter<AppPackage> {
		Context context;
		List<AppPackage> items;
		int allNotifCount;

		public AppPackageAdapter(@NonNull Context context, int resource, @NonNull List<AppPackage> objects) {
			super(context, resource, objects);
			this.context = context;
			this.items = objects;

			// The all-applications count is queried once, on the UI thread, when the adapter is
			// built, and is reused for every null row.
			allNotifCount = DBHelper.getNotifis(null, "", null, null, false, false, false, false, true, true, true, -1, false).size();
		}

		@Override
		public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
			return buildDropDownView(position, convertView, parent);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return buildItemView(position, convertView, parent);
		}

		public View buildDropDownView(int position, View convertView, ViewGroup parent) {
			AppPackage item = getItem(position);
			// convertView is not reused; each call inflates a fresh dropdown row, and the icon is
			// set only when the app has stored icon bytes.
			View rowView = getLayoutInflater().inflate(R.layout.simple_package_item_dropdown, parent, false);
			if (item != null) {
				// Set the text for textView
				((TextView) rowView.findViewById(R.id.title_text_view)).setText(item.getAppName());

				((TextView) rowView.findViewById(R.id.count_text_view)).setText(String.valueOf(item.getNotifCount()));

				if (item.getAppIcon() != null) {
					Bitmap bitmap = Utils.bytes2Bitmap(item.getAppIcon());
					((ImageView) rowView.findViewById(R.id.small_icon_image_view)).setImageBitmap(bitmap);
				}
			} else {
				((TextView) rowView.findViewById(R.id.title_text_view)).setText(context.getResources().getText(R.string.all_applications));
				((ImageView) rowView.findViewById(R.id.small_icon_image_view)).setImageResource(R.drawable.ic_application);
				((TextView) rowView.findViewById(R.id.count_text_view)).setText(String.valueOf(allNotifCount));
			}

			return rowView;
		}

		public View buildItemView(int position, View convertView, ViewGroup parent) {
			AppPackage item = getItem(position);
			// Binds the same way as the dropdown row but uses the collapsed layout. A
			// NullPointerException during binding is logged and the partly filled row is still
			// returned.
			View rowView = getLayoutInflater().inflate(R.layout.simple_package_item, parent, false);
			try {
				if (item != null) {
					// Set the text for textView
					((TextView) rowView.findViewById(R.id.title_text_view)).setText(item.getAppName());

					((TextView) rowView.findViewById(R.id.count_text_view)).setText(String.valueOf(item.getNotifCount()));

					if (item.getAppIcon() != null) {
						Bitmap bitmap = Utils.bytes2Bitmap(item.getAppIcon());
						((ImageView) rowView.findViewById(R.id.small_icon_image_view)).setImageBitmap(bitmap);
					}
				} else {
					((TextView) rowView.findViewById(R.id.title_text_view)).setText(context.getResources().getText(R.string.all_applications));
					((ImageView) rowView.findViewById(R.id.small_icon_image_view)).setImageResource(R.drawable.ic_application);
					((TextView) rowView.findViewById(R.id.count_text_view)).setText(String.valueOf(allNotifCount));
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			}

			return rowView;
		}
	}

	private void setupRefresh() {
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Pull to refresh reloads the chart and totals using the current selections.
				resetGraph();
				calculateCoordinates(packageName);
			}
		});
	}

	private void restoreSelections() {
		appSpinner.setSelection(appIndex);
		rangeSpinner.setSelection(rangeIndex);
		colorTypeSpinner.setSelection(colorTypeIndex);
	}

	/**
	 * The new series has to exist before configureGraph runs, since that method attaches its
	 * listeners to the series field. loadStatistics is started here, so every reset also refreshes
	 * the totals.
	 */
	private void resetGraph() {
		series = new BarGraphSeries<>();
		graph.removeAllSeries();
		graph.addSeries(series);
		configureGraph();
		loadStatistics();
	}

	private void configureGraph() {
		SimpleDateFormat sdf;
		// 1 gives hour labels and 365 gives month.year labels; every other value, including 7, 30
		// and the computed all-period length, gives day.month labels.
		switch (rangeDays) {
			case 1:
				sdf = new SimpleDateFormat("HH:mm");
				break;
			case 365:
				sdf = new SimpleDateFormat("MM.yyyy");
				break;
			default:
				sdf = new SimpleDateFormat("dd.MM");
		}

		graph.getGridLabelRenderer().setLabelFormatter(new DateAsXAxisLabelFormatter(getActivity(), sdf));
		graph.getGridLabelRenderer().setNumHorizontalLabels(4);

		Calendar calendar = Calendar.getInstance();
		// The viewport runs from midnight (rangeDays - 1) days ago to midnight tomorrow. For
		// rangeDays 7 that is six days back up to tomorrow, seven days wide.
		if (rangeDays != 1) {
			calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.add(Calendar.DATE, -rangeDays + 1);

			graph.getViewport().setMinX(calendar.getTime().getTime());

			calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.add(Calendar.DATE, 1);
			graph.getViewport().setMaxX(calendar.getTime().getTime());
		} else {
			// Today's view spans midnight today to midnight tomorrow, the same span the 25 hourly
			// points cover.
			calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MINUTE, 0);

			graph.getViewport().setMinX(calendar.getTime().getTime());

			calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MINUTE, 0);

			calendar.add(Calendar.DATE, 1);

			graph.getViewport().setMaxX(calendar.getTime().getTime());
		}
		// Manual bounds stop the viewport from resizing itself to the data, so the axis stays on
		// the chosen period.
		graph.getViewport().setXAxisBoundsManual(true);

		graph.getGridLabelRenderer().setHumanRounding(true);

		series.setOnDataPointTapListener(new OnDataPointTapListener() {
			private void openRangeDetails(Calendar from, Calendar until, View view) {
				openNotifications(from.getTimeInMillis(), until.getTimeInMillis());
			}

			@Override
			public void onTap(Series series, DataPointInterface dataPoint) {
				Calendar from = Calendar.getInstance(), until = Calendar.getInstance();
				// The bar's x value is the start of its period in milliseconds. In range mode the
				// span runs one day from it and the title is the weekday and date; in hour mode it
				// runs one hour and the title is the weekday followed by the start and end times.
				from.setTimeInMillis(Double.valueOf(dataPoint.getX()).longValue());

				if (rangeDays != 1) {
					DateFormat formatDate = new SimpleDateFormat("E dd.MM.yy");
					title = formatDate.format(from.getTime());
					until.setTimeInMillis(from.getTimeInMillis());
					until.add(Calendar.DATE, 1);
				} else {
					DateFormat formatDay = new SimpleDateFormat("E");
					DateFormat formatTime = new SimpleDateFormat("HH:mm");
					title = formatDay.format(from.getTime()) + " ";
					title += formatTime.format(from.getTime());

					until.setTimeInMillis(from.getTimeInMillis());
					until.add(Calendar.HOUR_OF_DAY, 1);
					title += "-" + formatTime.format(until.getTime());
				}

				// The snackbar shows the span title and the rounded count, and its action opens
				// the notification list for that span.
				Snacky.builder().setActivity(activity).setText(title + " | " + Math.round(dataPoint.getY())).setActionText(R.string.open).setActionClickListener(view -> openRangeDetails(from, until, view)).build().show();
			}
		});

		// Built once for each configureGraph call and shared by every colour lookup; pattern "d"
		// gives the day of the month without padding, as colorForPoint expects.
		DateFormat dayFormat = new SimpleDateFormat("d");
		series.setValueDependentColor(data -> colorForPoint(dayFormat, data));
	}

	private void initServiceAndReceiver() {
		try {
			// A recreated view drops the receiver of the earlier one.
			if (receiver != null) activity.unregisterReceiver(receiver);
			// A new receiver is registered for the notification listener's broadcast action, and
			// onDestroy unregisters it.
			receiver = new NotificationReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.rb.notifykeeper.services.NOTIFICATION_LISTENER");
			activity.registerReceiver(receiver, filter);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.f_statistic_view, container, false);

		// The fragment is not retained, so it is recreated along with its activity and runs this
		// setup again.
		setRetainInstance(false);
		setHasOptionsMenu(true);

		Handler.setHighPriorityView(true);

		actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		progressBar = view.findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);
		swipeRefresh = view.findViewById(R.id.swipeRefresh);
		appSpinner = view.findViewById(R.id.appsSpinner);
		rangeSpinner = view.findViewById(R.id.rangeSpinner);
		colorTypeSpinner = view.findViewById(R.id.colorTypeSpinner);

		graph = view.findViewById(R.id.graph);
		totalText = view.findViewById(R.id.detailsStatisticTotal);
		dayText = view.findViewById(R.id.detailsStatisticDay);
		nightText = view.findViewById(R.id.detailsStatisticNight);
		selectedAppText = view.findViewById(R.id.selectedApplicationTV);
		selectedRangeText = view.findViewById(R.id.selectedRangeTV);

		// The first draw uses the default state, which is all applications and today's hourly
		// view.
		resetGraph();
		calculateCoordinates(packageName);

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (receiver != null) {
			try {
				// unregisterReceiver throws IllegalArgumentException when the receiver is not
				// registered; that case is logged.
				activity.unregisterReceiver(receiver);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.settings:
				// The settings menu item starts FSettings; any other item falls through to the
				// default handling.
				Intent intent = new Intent(getContext(), FSettings.class);
				startActivity(intent);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The app list is rebuilt on each resume so that packages and counts are current. The
		// saved positions are applied afterwards because a new adapter starts at position 0.
		setupAppSpinner();
		restoreSelections();
		resetGraph();
		calculateCoordinates(packageName);
	}

	public String getTAG() {
		return TAG;
	}
}
