/*
 * Moves weight entries between DailyBurn and the local Database in both directions. importEntries
 * downloads and parses the body log, then inserts new entries already marked as synched.
 * uploadEntries posts every unsynched local value and marks each one that succeeds.
 */
package com.zaldanex.libra.dailyburn;

import android.content.Context;
import android.util.Log;

import com.zaldanex.libra.R;
import com.zaldanex.libra.data.Database;
import com.zaldanex.libra.data.Value;

import java.util.Vector;

public class Synchronizer {
	/***
	 * Import entries from DailyBurn
	 * 
	 * @return A status message
	 */
	public static String importEntries(Context context) {
		String result = DailyBurnApi.getInstance(context).get(
				DailyBurnApi.BODY_LOG_ENTRIES);
		
		if (result != null) {
			Log.d("Synchronizer", "Got xml from DailyBurn");
			
			Vector<Value> list = XmlParser.parseBodyLogEntries(result);
			if (list == null) {
				return context.getString(R.string.connection_failed);
			}
			int count = 0;
			Database database = Database.getInstance(context);

			for (Value value : list) {
				// Only entries the database accepts are counted and marked synched, so
				// uploadEntries does not post them back.
				if (database.insertValue(value)) {
					database.setSynched(value);
					
					count++;
					Log.d("Synchronizer", "Inserted " + value);
				}
			}
			
			String message = "";

			// The count picks the message form, which is then filled in: 3 inserted entries use
			// import_complete_many formatted with 3.
			switch (count) {
			case 0:
				message = context.getString(R.string.import_complete_nothing);
				break;

			case 1:
				message = context.getString(R.string.import_complete_one);
				break;

			default:
				message = context.getString(R.string.import_complete_many);
				break;
			}

			return String.format(message, count);
		} else {
			return context.getString(R.string.connection_failed);
		}
	}

	/**
	 * Upload all values to DailyBurn which aren't marked as synched.
	 */
	public static int uploadEntries(Context context) {
		Database database = Database.getInstance(context);
		Vector<Value> notSynched = database.getUnsynchedValues();
		int count = 0;
		DailyBurnApi dailyBurn = DailyBurnApi.getInstance(context);

		for (Value value : notSynched) {
			try {
				dailyBurn.postValue(value);
				database.setSynched(value);

				if (count != -1) {
					count++;
				}
			} catch (Exception e) {
				e.printStackTrace();

				// Any failure sets the result to -1 for good, though the loop keeps posting the
				// rest. For example, three values with the second failing return -1, while the
				// first and third are still marked synched.
				count = -1;
			}
		}
		
		return count;
	}
}
