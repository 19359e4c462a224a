/*
 * Shows a time picker preset to the stored cloud auto-backup time, saves the picked hour and
 * minute back into the settings and then notifies a listener. onCreateDialog opens a Realm to read
 * the setting and onDismiss closes it. The listener is the one passed to the constructor, or else
 * the host activity.
 */
package com.rb.notifykeeper.activities;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.rb.notifykeeper.database.DBHelperSettings;
import com.rb.notifykeeper.model.Settings;

import io.realm.Realm;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

  private Realm realm;
  private Settings settings;

  public interface OnTimeSetListener {
    boolean onChanged();
  }

  OnTimeSetListener listener;

  /** Used when the system recreates the dialog, e.g. on rotation; the activity is then the listener. */
  public TimePickerFragment() {
  }

  public TimePickerFragment(OnTimeSetListener listener) {
    this.listener = listener;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Create a new instance of TimePickerDialog and return it
    realm = Realm.getDefaultInstance();
    settings = DBHelperSettings.getSettings(realm);
    Calendar cal = Calendar.getInstance();
    // Only the hour and minute of the stored value are used; its date is ignored.
    cal.setTimeInMillis(settings.getCloudAutoBackupTime());

    int hour = cal.get(Calendar.HOUR_OF_DAY);
    int minute = cal.get(Calendar.MINUTE);

    return new TimePickerDialog(getActivity(), this, hour, minute,
            DateFormat.is24HourFormat(getActivity()));
  }

  @Override
  public void onDismiss(@NonNull DialogInterface dialog) {
    super.onDismiss(dialog);
    if (!realm.isClosed()) {
      realm.close();
    }
  }

  @Override
  public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
    // Starts from the current time, so only the hour and minute change: picking 07:30 at 15:12:45
    // stores today at 07:30:45.
    Calendar cal = Calendar.getInstance();
    cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
    cal.set(Calendar.MINUTE, minute);
    // With no listener passed in, the host activity must implement OnTimeSetListener, or the cast
    // throws ClassCastException.
    final OnTimeSetListener listener = this.listener != null ? this.listener : (OnTimeSetListener) getActivity();

    DBHelperSettings.setCloudAutoBackupTime(cal.getTimeInMillis(), new DBHelperSettings.OnSettingChangeListener(){
      @Override
      public boolean onChanged(){
        // Runs after the setting has been saved; the listener's own return value is ignored and
        // true is always returned.
        listener.onChanged();
        return true;
      }
    });
  }
}
