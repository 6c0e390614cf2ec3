/*
 * Turns DailyBurn XML replies into app data with a pull parser. parseBodyLogEntries walks the
 * document and hands each body-log-entry element to parseBodyLogEntry, which reads its child tags
 * into a Value. parseUserDetails picks out the username.
 */
package com.zaldanex.libra.dailyburn;

import com.zaldanex.libra.data.Value;
import com.zaldanex.libra.util.MyDate;

import java.io.StringReader;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlParser {
	/**
	 * Parses a string containing XML. Returns a vector of values parsed from
	 * the text.
	 * 
	 * @param xml
	 * @return values
	 */
	public static Vector<Value> parseBodyLogEntries(String xml) {
		XmlPullParser xpp;
		Vector<Value> entries = new Vector<Value>();

		try {
			xpp = XmlPullParserFactory.newInstance().newPullParser();
			xpp.setInput(new StringReader(xml));

			int event = xpp.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG) {
					if (xpp.getName().equals("body-log-entry")) {
						// The helper starts on this start tag and, for an entry it keeps, returns
						// with the parser on the matching end tag, so the next call moves past it.
						Value value = parseBodyLogEntry(xpp);

						// A null value indicates a non-weight entry.
						if (value != null) {
							entries.add(value);
						}
					}
				}

				event = xpp.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// null marks a document that could not be parsed, which is distinct from an empty
			// vector when no weight entries were found.
			return null;
		}

		return entries;
	}

	/**
	 * Parses a DailyBurn body log entry into a Value from the XmlPullParser.
	 * Returns null if the entry is not a weight entry.
	 * 
	 * @param parser
	 * @return A value or null for a non-weight entry
	 */
	private static Value parseBodyLogEntry(XmlPullParser parser) {
		MyDate date = null;
		float weight = 0;

		try {
			int event = parser.getEventType();
			// Loops until the closing body-log-entry tag, matching child elements by name at any
			// depth.
			while (event != XmlPullParser.END_TAG
					|| !parser.getName().equals("body-log-entry")) {
				if (event == XmlPullParser.START_TAG) {
					String tag = parser.getName();

					if (tag.equals("body-metric-id")) {
						String metricId = parser.nextText();

						// An entry with any body-metric-id other than "8" is dropped at once,
						// leaving the parser inside it. The outer loop then skips the remaining
						// children, since none of them is a body-log-entry tag.
						if (!metricId.equals("8")) {
							return null;
						}
					} else if (tag.equals("logged-on")) {
						String dateString = parser.nextText();
						// Removing the dashes turns yyyy-MM-dd text into the integer yyyyMMdd for
						// MyDate.
						date = new MyDate(new Integer(dateString.replace("-",
								"")));
					} else if (tag.equals("value")) {
						weight = new Float(parser.nextText());
					}
				}

				event = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A parse error inside the entry still yields a Value holding whatever date and weight
		// were read before it, with weight 0 if none was read.
		return new Value(date, weight, 0);
	}

	public static String parseUserDetails(String xml) {
		String result = null;

		try {
			XmlPullParser xpp = XmlPullParserFactory.newInstance()
					.newPullParser();
			xpp.setInput(new StringReader(xml));

			int event = xpp.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG) {
					String tag = xpp.getName();

					if (tag.equals("username")) {
						// Returns the text of the first username element; if there is none, or a
						// parse error occurs, the result stays null.
						return xpp.nextText();
					}
				}

				event = xpp.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
}
