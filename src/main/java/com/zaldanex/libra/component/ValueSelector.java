/*
 * Builds a compound value picker by inflating a layout with a Gallery of values, a button showing
 * the current value and a speak button into itself. initialize installs a ValueSelectorAdapter
 * chosen by value type and unit settings, and it must run before setValue. Picking a gallery item
 * sets currentValue, relabels the button and notifies the listener. Clicking the button opens a
 * typed-entry dialog whose OK goes through setValue, so every change, typed or scrolled, arrives
 * through onItemSelected. setActivityCallback makes the speak button visible when a speech
 * recognizer is installed.
 */
package com.zaldanex.libra.component;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldanex.libra.R;
import com.zaldanex.libra.adapter.ValueSelectorAdapter;
import com.zaldanex.libra.util.UnitManager;
import com.zaldanex.libra.util.Util;

import java.util.List;

public class ValueSelector extends LinearLayout implements
		AdapterView.OnItemSelectedListener, View.OnFocusChangeListener, View.OnClickListener {

	public interface OnValueChangedListener {
		public void valueChanged(float value);
	}

	public static final int TYPE_WEIGHT = 0;
	public static final int TYPE_HEIGHT = 1;
	/**
	 * Request code passed to startActivityForResult for speech input; the hosting activity gets
	 * the recognizer's result in onActivityResult under this code.
	 */
	public static final int VOICE_RECOGNITION_REQUEST_CODE = 25041974;

	/**
	 * Last value taken from the gallery selection; only onItemSelected writes it.
	 */
	private float currentValue;
	/**
	 * One of TYPE_WEIGHT or TYPE_HEIGHT, set in initialize; it picks the button text format and
	 * which edit dialog opens.
	 */
	private int valueType;
	/**
	 * Set only through setActivityCallback; the speech activity is started from it so the result
	 * goes back to that activity.
	 */
	private Activity activityCallback = null;
	private OnValueChangedListener listener = null;

	public ValueSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/****
	 * THe activity this ValueSelector is contained in.
	 * @param activityCallback
	 */
	public void setActivityCallback(Activity activityCallback) {
		this.activityCallback = activityCallback;

		// The speak button gets a click listener and becomes visible only if some installed
		// activity handles the speech-recognition intent; otherwise it keeps the visibility the
		// layout gives it.
		PackageManager pm = getContext().getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(
				new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		if (activities.size() != 0) {
			ImageButton speakButton = (ImageButton) findViewById(R.id.SpeakButton);
			speakButton.setOnClickListener(this);
			speakButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onFinishInflate() {
		// The context must be an Activity, because its layout inflater fills this view with the
		// valueselector layout; the child views looked up below exist only after that inflate.
		super.onFinishInflate();

		((Activity) getContext()).getLayoutInflater().inflate(
				R.layout.valueselector, this);
		Button valueButton = (Button) findViewById(R.id.ValueButton);
		valueButton.setOnClickListener(this);

		Gallery gallery = (Gallery) findViewById(R.id.ValuesGallery);
		gallery.setOnItemSelectedListener(this);
		gallery.setOnFocusChangeListener(this);

		// Gives up any focus taken while the children were inflated.
		clearFocus();
	}

	public float getValue() {
		return currentValue;
	}
	
	public void setValue(float value) {
		Gallery gallery = (Gallery) findViewById(R.id.ValuesGallery);
		ValueSelectorAdapter adapter = (ValueSelectorAdapter) gallery.getAdapter();
		
		// This only moves the selection, with animation. currentValue and the button change when
		// the gallery reports the new selection to onItemSelected. It needs initialize first,
		// because the adapter is read from the gallery.
		gallery.setSelection(adapter.getPosition(value), true);
	}

	/***
	 * Set the type of the gallery.
	 * 
	 * @param min
	 *            The minimum integer part of a value
	 * @param max
	 *            The maximum integer part of a value
	 * @param decimalPlaces
	 *            The number of decimal positions
	 * @param valueType
	 *            The type of values (see TYPE_* constants)
	 */
	public void initialize(int min, int max, int decimalPlaces, int valueType) {
		// TYPE_HEIGHT with non-metric height gets the feet-and-inches adapter, and TYPE_WEIGHT
		// with stones gets the stones adapter. Every other combination, such as weight in pounds
		// or metric height, uses the generic adapter built from min, max and decimalPlaces.
		int adapterType = ValueSelectorAdapter.TYPE_GENERIC;
		if (valueType == TYPE_HEIGHT && !UnitManager.getInstance(getContext()).isMetricHeight()) {
			adapterType = ValueSelectorAdapter.TYPE_HEIGHT_IMPERIAL;
		} else if (valueType == TYPE_WEIGHT && UnitManager.getInstance(getContext()).isStones()) {
			adapterType = ValueSelectorAdapter.TYPE_WEIGHT_STONES;
		}

		this.valueType = valueType;

		Gallery gallery = (Gallery) findViewById(R.id.ValuesGallery);
		ValueSelectorAdapter adapter = new ValueSelectorAdapter(getContext(),
				min, max, decimalPlaces, adapterType);
		gallery.setAdapter(adapter);
	}

	public void setOnValueChangedListener(OnValueChangedListener listener) {
		this.listener = listener;
	}

	public void onItemSelected(AdapterView<?> parent, View v, int position,
			long id) {
		Gallery gallery = (Gallery) findViewById(R.id.ValuesGallery);
		ValueSelectorAdapter adapter = (ValueSelectorAdapter) gallery
				.getAdapter();

		// The row id, not the position, is handed to the adapter to turn the selection into a
		// value.
		currentValue = adapter.getValue(id);

		updateValue();

		// The listener fires for every selection, including those caused by setValue from the
		// dialogs.
		if (listener != null) {
			listener.valueChanged(currentValue);
		}
	}

	/**
	 * Formats currentValue in the user's units; a valueType other than the two TYPE_ constants
	 * leaves the button text unchanged.
	 */
	private void updateValue() {
		Button valueButton = (Button) findViewById(R.id.ValueButton);
		UnitManager um = UnitManager.getInstance(getContext());
		
		switch (valueType) {
		case TYPE_WEIGHT:
			valueButton.setText(um.toWeightUnit(currentValue));
			break;
		case TYPE_HEIGHT:
			valueButton.setText(um.toHeightUnit(currentValue));
			break;
		}
	}

	public void onNothingSelected(AdapterView<?> parent) {

	}

	public void onFocusChange(View v, boolean hasFocus) {
		// Only the gallery gets this listener, from onFinishInflate; its background shows whether
		// it holds focus.
		if (v.getId() == R.id.ValuesGallery) {
			if (hasFocus) {
				v.setBackgroundResource(R.drawable.highlight_selected);
			} else {
				v.setBackgroundResource(R.drawable.highlight_disabled);
			}
		}
	}

	public void onClick(View v) {
		// The same unit checks as in initialize choose the dialog, so the typed entry matches the
		// form the gallery's adapter uses.
		if (v.getId() == R.id.ValueButton) {
			// Check if we are using a metric system
			boolean imperialHeight = valueType == TYPE_HEIGHT
					&& !UnitManager.getInstance(getContext()).isMetricHeight();
			boolean stones = valueType == TYPE_WEIGHT
					&& UnitManager.getInstance(getContext()).isStones();

			if (imperialHeight) {
				showValueDialogHeight();
			} else if (stones) {
				showValueDialogStones();
			} else {
				showValueDialog();
			}
		}

		// SpeakButton gets this listener only in setActivityCallback, so activityCallback is set
		// whenever this branch runs.
		if (v.getId() == R.id.SpeakButton) {
			Intent intent = new Intent(
					RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
					RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getContext()
					.getString(R.string.speak_value));
			activityCallback.startActivityForResult(intent,
					VOICE_RECOGNITION_REQUEST_CODE);
		}
	}

	/**
	 * Plain-number entry, pre-filled with currentValue and labelled with the weight or height
	 * unit. On OK, a parse failure is swallowed and the dialog closes with the value unchanged;
	 * otherwise setValue moves the gallery to the typed value.
	 */
	private AlertDialog showValueDialog() {
		final UnitManager um = UnitManager.getInstance(getContext());
		View valueLayout = LayoutInflater.from(getContext()).inflate(
				R.layout.valuedialog, null);
		TextView unitTextView = (TextView) valueLayout
				.findViewById(R.id.UnitTextView);
		final EditText valueEditText = (EditText) valueLayout
				.findViewById(R.id.ValueEditText);
		valueEditText.setText(currentValue + "");

		switch (valueType) {
		case TYPE_WEIGHT:
			unitTextView.setText(um.getWeightUnit());
			break;
		case TYPE_HEIGHT:
			unitTextView.setText(um.getHeightUnit());
			break;
		}

		return new AlertDialog.Builder(getContext())
				.setView(valueLayout)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								try {
									float newValue = Float
											.valueOf(valueEditText.getText()
													.toString());
									setValue(newValue);
								} catch (Exception e) {
								}
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
	}

	private AlertDialog showValueDialogHeight() {
		final UnitManager um = UnitManager.getInstance(getContext());
		View valueLayout = LayoutInflater.from(getContext()).inflate(
				R.layout.valuedialog_height, null);
		final EditText feetEditText = (EditText) valueLayout
				.findViewById(R.id.FeetEditText);
		final EditText inchesEditText = (EditText) valueLayout
				.findViewById(R.id.InchesEditText);
		// currentValue is truncated to whole inches and split by UnitManager into feet (values[0])
		// and inches (values[1]). OK joins them back with feetInchesToInches, and both fields must
		// parse as integers or nothing changes.
		int[] values = um.inchesToFeetInches((int) currentValue);

		feetEditText.setText(values[0] + "");
		inchesEditText.setText(values[1] + "");

		return new AlertDialog.Builder(getContext())
				.setView(valueLayout)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								try {
									int feet = Integer.valueOf(feetEditText
											.getText().toString());
									int inches = Integer.valueOf(inchesEditText
											.getText().toString());
									setValue(um.feetInchesToInches(feet, inches));
								} catch (Exception e) {
								}
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
	}

	private AlertDialog showValueDialogStones() {
		View valueLayout = LayoutInflater.from(getContext()).inflate(
				R.layout.valuedialog_stones, null);
		final EditText stonesEditText = (EditText) valueLayout
				.findViewById(R.id.StonesEditText);
		final EditText poundsEditText = (EditText) valueLayout
				.findViewById(R.id.PoundsEditText);

		// currentValue is in pounds with 14 to the stone: 160.5 gives 11 stones and a 6.5 pound
		// remainder, which is passed through Util.Round with 1.
		stonesEditText.setText(((int) (currentValue / 14)) + "");
		poundsEditText.setText(Util.Round(currentValue % 14, 1) + "");

		return new AlertDialog.Builder(getContext())
				.setView(valueLayout)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								try {
									int stones = Integer.valueOf(stonesEditText
											.getText().toString());
									float pounds = Float
											.valueOf(poundsEditText.getText()
													.toString());
									// Recombines into pounds, so 11 stones and 6.5 pounds give 11
									// * 14 + 6.5 = 160.5. Stones must be an integer, while pounds
									// may carry a fraction.
									setValue(stones * 14 + pounds);
								} catch (Exception e) {
								}
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
	}
}
