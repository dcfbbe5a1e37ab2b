// Stand-in for Google Play services analytics: builds the parameters of a hit.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	protected static class HitBuilder<T extends HitBuilder<T>> {
		private final Map<String, String> hit = new HashMap<String, String>();

		@SuppressWarnings("unchecked")
		T set(String name, String value) {
			hit.put(name, value);
			return (T) this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(hit);
		}
	}

	public static class AppViewBuilder extends HitBuilder<AppViewBuilder> {
		public AppViewBuilder() {
			set("&t", "screenview");
		}
	}

	public static class EventBuilder extends HitBuilder<EventBuilder> {
		public EventBuilder() {
			set("&t", "event");
		}

		public EventBuilder setCategory(String category) {
			return set("&ec", category);
		}

		public EventBuilder setAction(String action) {
			return set("&ea", action);
		}

		public EventBuilder setLabel(String label) {
			return set("&el", label);
		}
	}
}
