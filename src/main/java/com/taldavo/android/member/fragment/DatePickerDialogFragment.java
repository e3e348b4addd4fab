package com.taldavo.android.member.fragment;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Wraps DatePickerDialog and forwards both the final date and every in-picker change to an
 * optional listener. The initial date and future-date limit take effect only when the dialog is
 * created. The instance is retained, so the listener, the initial date and the limit outlive a
 * rotation.
 */
public class DatePickerDialogFragment extends DialogFragment {
	DatePickerDialogFragmentListener listener;
	Calendar initialDate;
	boolean allowFutureDates = true;

	public static DatePickerDialogFragment newInstance() {
		return new DatePickerDialogFragment();
	}

	public DatePickerDialogFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	public interface DatePickerDialogFragmentListener {

		public void onDateSet(DatePicker datePicker, Calendar newDate);

		public void onDateChanged(Calendar newDate);

	}

	private final DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

			if (listener != null) {
				Calendar newDate = Calendar.getInstance();
				// Months are zero-based as in Calendar. Only year, month and day are set, so the
				// time of day stays at the current time.
				newDate.set(year, monthOfYear, dayOfMonth);
				listener.onDateSet(view, newDate);
			}
		}
	};

	private final DatePicker.OnDateChangedListener onDateChangedListener = new DatePicker.OnDateChangedListener() {
		@Override
		public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

			if (listener != null) {
				Calendar newDate = Calendar.getInstance();
				newDate.set(year, monthOfYear, dayOfMonth);
				listener.onDateChanged(newDate);
			}
		}
	};

	/**
	 * Get the initial date.
	 * 
	 * @return the initial date.
	 */
	public Calendar getInitialDate() {
		return initialDate;
	}

	/**
	 * Set the initial date.
	 * 
	 * @param initialDate the date to set.
	 */
	public void setInitialDate(Calendar initialDate) {
		this.initialDate = initialDate;
	}

	@SuppressLint("NewApi")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// A null initial date defaults to now. The default is stored, so getInitialDate returns it
		// afterwards.
		if (initialDate == null) {
			initialDate = Calendar.getInstance();
		}

		DatePickerDialog dialog = new DatePickerDialog(getActivity(), datePickerListener, initialDate.get(Calendar.YEAR),
			initialDate.get(Calendar.MONTH), initialDate.get(Calendar.DAY_OF_MONTH));
		// init() attaches the change listener, using the same date the constructor was given.
		dialog.getDatePicker().init(initialDate.get(Calendar.YEAR), initialDate.get(Calendar.MONTH),
			initialDate.get(Calendar.DAY_OF_MONTH), onDateChangedListener);

		// Hiding the calendar view and the max-date limit apply only from Honeycomb on. On older
		// versions, future dates stay selectable even when disallowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			dialog.getDatePicker().setCalendarViewShown(false);

			if (!allowFutureDates) {
				// The limit is the current time at the moment the dialog is created.
				dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
			}
		}

		return dialog;
	}

	/**
	 * The listener is the interface between the fragment itself and the calling activity.
	 * 
	 * @return the listener, may be null.
	 */
	public DatePickerDialogFragmentListener getListener() {
		return listener;
	}

	/**
	 * The listener is the interface between the fragment itself and the calling activity.
	 * 
	 * @param listener the listener to notify of date changes.
	 */
	public void setListener(DatePickerDialogFragmentListener listener) {
		this.listener = listener;
	}

	public void setAllowFutureDates(boolean allowFutureDates) {
		this.allowFutureDates = allowFutureDates;
	}
}
