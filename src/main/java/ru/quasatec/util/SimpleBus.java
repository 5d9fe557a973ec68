package ru.quasatec.util;

import android.os.Bundle;

public class SimpleBus extends
		AbstractBus<Bundle, String, SimpleBus.IntentMatchStrategy> {

	public static final String KEY = "com.commonsware.cwac.bus.SimpleBus.KEY";

	private static final String TAG = "SimpleBus";

	/**
	 * Constructor for a bus that matches messages by the string stored under
	 * KEY in the Bundle.
	 */
	public SimpleBus() {
		super();

		setStrategy(new IntentMatchStrategy());
	}

	public Bundle createMessage(String packet) {
		Bundle message = new Bundle();

		message.putString(KEY, packet);

		return message;
	}

	/**
	 * Strategy for matching messages with listeners: a message matches when
	 * the string stored under KEY equals the filter.
	 */
	@SuppressWarnings("rawtypes")
	class IntentMatchStrategy implements AbstractBus.Strategy<Bundle, String> {
		public boolean isMatch(Bundle message,
				String filter) {
			return filter != null
					&& message != null
					&& filter.equals(message.getString(KEY));
		}
	}
}
