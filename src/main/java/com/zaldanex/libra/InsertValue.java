/*
 * Adds a weight entry for a chosen date, or edits an existing one when the starting intent carries
 * a "weight" extra. onCreate fills the date picker and weight selector: from the extras in edit
 * mode, otherwise from today's picker date and the latest stored weight or the unit default. OK
 * either inserts or updates. If the insert fails, a confirmation dialog compares the stored and
 * new weights and can update instead. A voice-recognition result coming back to this activity sets
 * the selector to the first number that parses.
 */
package com.zaldanex.libra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Toast;

import com.zaldanex.libra.component.ValueSelector;
import com.zaldanex.libra.data.Database;
import com.zaldanex.libra.data.Value;
import com.zaldanex.libra.util.MyDate;
import com.zaldanex.libra.util.UnitManager;

import java.util.ArrayList;

public class InsertValue extends Activity implements View.OnClickListener, DatePicker.OnDateChangedListener {
	public static final int DIALOG_UPDATE_VALUE = 0;

	/**
	 * Set once in onCreate from the presence of the "weight" extra, and it decides whether OK
	 * inserts or updates.
	 */
	private boolean editMode = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.insertvalue);
		DatePicker datePicker = (DatePicker) findViewById(R.id.DatePicker);
		Button okButton = (Button) findViewById(R.id.OkButton);
		Button cancelButton = (Button) findViewById(R.id.CancelButton);
		int year, month, day;
		// -1 marks "no weight given", checked below to choose a default.
		float weight = -1.0f;
		Intent editIntent = getIntent();
		year = datePicker.getYear();
		// DatePicker months count from 0 while MyDate and the intent extras count from 1, so
		// January is 0 here and 1 after the +1.
		month = datePicker.getMonth() + 1;
		day = datePicker.getDayOfMonth();
		/* if editIntent has the extra field weight it means I'm in editing mode */
		if (editIntent.hasExtra("weight")) {
			editMode = true;
			// The date is locked while editing, so the value saved by updateValue keeps the
			// original entry's date.
			datePicker.setEnabled(false);
			okButton.setText(R.string.update);
			year = editIntent.getIntExtra("year", -1);
			month = editIntent.getIntExtra("month", -1);
			day = editIntent.getIntExtra("day", -1);
			weight = editIntent.getFloatExtra("weight", -1);
		}
		// Registering this activity as the listener keeps the title in step with the picker
		// through onDateChanged.
		datePicker.init(year, month - 1, day, this);
		MyDate date = new MyDate(year, month, day);
		setTitle(String.format(getString(R.string.insert_value_title), date.toString()));
		UnitManager unitManager = UnitManager.getInstance(this);
		// For a new entry, the unit default is used only when no value is stored yet; otherwise
		// the most recent stored weight is preselected.
		if (weight == -1f) {
			weight = unitManager.getDefaultWeight();
			Value latestValue = Database.getInstance(this).getLatestValue();
			if (latestValue != null) {
				weight = latestValue.getWeight();
			}
		}
		ValueSelector weightValueSelector = (ValueSelector) findViewById(R.id.WeightValueSelector);
		weightValueSelector.initialize(unitManager.getMinWeight(), unitManager.getMaxWeight(), 1, 0);
		weightValueSelector.setValue(weight);
		weightValueSelector.setActivityCallback(this);
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}

	public void onClick(View v) {
		if (v == findViewById(R.id.OkButton)) {
			if (editMode) {
				updateValue();
			} else {
				insertValue();
			}
		} else if (v == findViewById(R.id.CancelButton)) {
			finish();
		}
	}

	private void insertValue() {
		DatePicker datePicker = (DatePicker) findViewById(R.id.DatePicker);
		MyDate date = new MyDate(datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth());
		ValueSelector weightValueSelector = (ValueSelector) findViewById(R.id.WeightValueSelector);
		float weight = weightValueSelector.getValue();
		Value value = new Value(date, weight);
		Database database = Database.getInstance(this);
		boolean result = database.insertValue(value);
		if (result) {
			Toast.makeText(this, R.string.value_inserted, Toast.LENGTH_SHORT).show();
			finish();
		} else {
			// Removing the dialog first forces onCreateDialog to rebuild it, so its message shows
			// the weights for the current date and selector value rather than those from an
			// earlier showing.
			removeDialog(DIALOG_UPDATE_VALUE);
			showDialog(DIALOG_UPDATE_VALUE);
		}
	}

	private void updateValue() {
		DatePicker datePicker = (DatePicker) findViewById(R.id.DatePicker);
		MyDate date = new MyDate(datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth());
		ValueSelector weightValueSelector = (ValueSelector) findViewById(R.id.WeightValueSelector);
		float weight = weightValueSelector.getValue();
		Value value = new Value(date, weight);
		Database database = Database.getInstance(this);
		// The Value is rebuilt from the picker and selector, and the update is reported as
		// successful only when the database returns true.
		boolean result = database.updateValue(value);
		if (result) {
			Toast.makeText(this, R.string.value_updated, Toast.LENGTH_SHORT).show();
			finish();
		} else {
			Toast.makeText(this, "Error updating", Toast.LENGTH_LONG).show();
		}
	}

	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		MyDate date = new MyDate(year, monthOfYear + 1, dayOfMonth);
		setTitle(String.format(getString(R.string.insert_value_title), date.toString()));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_UPDATE_VALUE:
			DatePicker datePicker = (DatePicker) findViewById(R.id.DatePicker);
			MyDate date = new MyDate(datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth());
			Database database = Database.getInstance(this);
			// This dialog is shown only after insertValue fails for the picker's date, and its
			// message puts the stored weight next to the newly selected one, both formatted in the
			// current unit.
			Value oldValue = database.getValueByDate(date);
			float oldWeight = oldValue.getWeight();
			ValueSelector weightValueSelector = (ValueSelector) findViewById(R.id.WeightValueSelector);
			float newWeight = weightValueSelector.getValue();
			UnitManager unitManager = UnitManager.getInstance(this);
			String message = String.format(getString(R.string.update_value_dialog), unitManager.toWeightUnit(oldWeight), unitManager.toWeightUnit(newWeight));
			dialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.update)
					.setMessage(message).setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Confirming runs the same update path as edit mode, with the picker's
							// date and the selector's current weight.
							updateValue();
						}
					}).setNegativeButton(android.R.string.cancel, null).create();
			break;
		}
		return dialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results for the voice recognition request are handled, and only when the result is
		// OK. Any other request goes straight to the superclass.
		if (requestCode == ValueSelector.VOICE_RECOGNITION_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			float value = -1;
			// Matches are tried in order and the first one that parses wins; for example,
			// "seventy" is skipped and "70.5" stops the loop with 70.5.
			for (String match : matches) {
				try {
					value = Float.parseFloat(match);
				} catch (NumberFormatException e) {
					/* Not a number, try the next match */
					continue;
				}
				break;
			}
			// A value of zero or below, including the -1 left when nothing parsed, is rejected
			// with a failure toast.
			if (value > 0) {
				ValueSelector weightValueSelector = (ValueSelector) findViewById(R.id.WeightValueSelector);
				weightValueSelector.setValue(value);
			} else {
				Toast.makeText(this, R.string.speak_value_failed, Toast.LENGTH_LONG).show();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
