/*
 * Stores and formats the time of the last successful full update, kept in default
 * SharedPreferences under "timestamp_update". updateTimeStamp writes the current time, and
 * getUpdateMessage turns it into a user-facing message whose date detail depends on how far back
 * the update lies.
 */
package com.lge.smartcall.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lge.smartcall.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class TimestampLoader {

	private static String LOG_TAG = "TimestampLoader";

	public static String getUpdateMessage(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);

		// -1 marks that no update was ever recorded, giving the not-updated message.
		Long lastUpdateTime = sp.getLong("timestamp_update", -1);
		if (lastUpdateTime == -1) {
			return context.getResources().getString(R.string.not_updated_msg);
		} else {
			return context.getResources().getString(R.string.last_updated_msg)
					+ formatDate(context, lastUpdateTime);
		}
	}

	public static void updateTimeStamp(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong("timestamp_update", new Date().getTime());
		// commit writes synchronously, so a getUpdateMessage call right after sees the new value.
		editor.commit();
	}

	private static String formatDate(Context context, long time) {
		Locale currentLocale = context.getResources().getConfiguration().locale;

		Calendar lastUpdateDate = new GregorianCalendar(currentLocale);
		lastUpdateDate.setTimeInMillis(time);

		Calendar now = new GregorianCalendar(currentLocale);
		now.setTimeInMillis(new Date().getTime());

		String formattedDate;

		// An update from another calendar year shows the full date pattern, a different month of
		// this year shows the day-month pattern, and the same month shows only the short time.
		// Example: an update in March viewed in May of that year uses timestamp_day_month.
		if (lastUpdateDate.get(Calendar.YEAR) != now.get(Calendar.YEAR)) {
			String pattern = context.getResources().getString(
					R.string.timestamp_complete);
			SimpleDateFormat formatter = new SimpleDateFormat(pattern,
					currentLocale);
			formattedDate = formatter.format(new Date(time));
		} else {
			if (lastUpdateDate.get(Calendar.MONTH) == now.get(Calendar.MONTH)) {
				DateFormat formatter = DateFormat.getTimeInstance(
						DateFormat.SHORT, currentLocale);
				// The leading space separates the time from the last-updated text it is appended
				// to.
				formattedDate = " " + formatter.format(new Date(time));
			} else {
				String pattern = context.getResources().getString(
						R.string.timestamp_day_month);
				SimpleDateFormat formatter = new SimpleDateFormat(pattern,
						currentLocale);
				formattedDate = formatter.format(new Date(time));
			}
		}

		return formattedDate;
	}

}
