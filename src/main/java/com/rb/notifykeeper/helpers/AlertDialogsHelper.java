/*
 * Builds the notification sort dialog: it inflates notif_sort, preselects a field radio button and
 * the ascending checkbox from Settings, and on OK maps the checked button to "title", "text" or
 * "postTime" and saves it through DBHelperSettings.setNotificationSort. The listener gets
 * onOkClicked as soon as OK is pressed and onSortChanged only once the settings helper reports the
 * change. The caller must show the returned dialog, and closing it without OK saves nothing.
 */
package com.rb.notifykeeper.helpers;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.rb.notifykeeper.R;
import com.rb.notifykeeper.database.DBHelperSettings;
import com.rb.notifykeeper.model.Settings;

public class AlertDialogsHelper {

    public static String ALERT_DIALOG_INTENT = "alert_dialog_intent";
    public static String ALERT_DIALOG_ACTION = "alert_dialog_action";
    public static String ALERT_DIALOG_SORT = "alert_dialog_sort";

    /**
     * onOkClicked fires before saving and onSortChanged after it; the returned booleans are
     * ignored here.
     */
    public interface OnSortChangeListener {
        boolean onOkClicked();
        boolean onSortChanged();
    }

    public static AlertDialog NotificationSortDialog(final AppCompatActivity activity, Settings settings, final OnSortChangeListener listener) {

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        // Inflated with no parent because the dialog supplies the container through setView.
        View sortView = inflater.inflate(R.layout.notif_sort, null, false);

        final CheckBox checkBoxAsc = (CheckBox) sortView.findViewById(R.id.checkBoxAsc);
        final RadioGroup fieldsRadioGroup = (RadioGroup) sortView.findViewById(R.id.fieldsRadioGroup);
        final RadioButton titleRadioButton = (RadioButton) sortView.findViewById(R.id.titleRadioButton);
        final RadioButton contentRadioButton = (RadioButton) sortView.findViewById(R.id.contentRadioButton);
        final RadioButton timeRadioButton = (RadioButton) sortView.findViewById(R.id.timeRadioButton);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(R.string.sort_by));

        // getNotificationsSortBy must not return null; a value other than the three keys leaves no
        // radio button checked.
        if (settings.getNotificationsSortBy().equals("title")) {
            titleRadioButton.setChecked(true);
        }
        if (settings.getNotificationsSortBy().equals("text")) {
            contentRadioButton.setChecked(true);
        }
        if (settings.getNotificationsSortBy().equals("postTime")) {
            timeRadioButton.setChecked(true);
        }

        checkBoxAsc.setChecked(settings.isNotificationsSortAsc());

        builder.setView(sortView);

        builder.setPositiveButton(activity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                listener.onOkClicked();
                // Falls back to "title" when no button is checked, for example when
                // getCheckedRadioButtonId returns -1.
                String sortBy = "title";
                switch (fieldsRadioGroup.getCheckedRadioButtonId()) {
                    case R.id.titleRadioButton:
                        sortBy = "title";
                        break;
                    case R.id.contentRadioButton:
                        sortBy = "text";
                        break;
                    case R.id.timeRadioButton:
                        sortBy = "postTime";
                        break;
                }
                DBHelperSettings.setNotificationSort(sortBy, checkBoxAsc.isChecked(), new DBHelperSettings.OnSettingChangeListener() {
                    @Override
                    public boolean onChanged() {
                        listener.onSortChanged();
                        return true;
                    }
                });
            }
        });

        return builder.create();
    }
}
