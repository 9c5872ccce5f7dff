package com.welnelix.esalgosdkb;

/**
 * Wrapper class for reference to various resources.
 */
public final class R {
	/**
	 * Wrapper class for reference to the xml-resource.
	 */
	public static final class xml {
		public static final int network_security_config = 2131951618;

		private xml() {}
	}

	/**
	 * Wrapper class for reference to the string-resources.
	 */
	public static final class string {

		public static final int app_name = 2131755037;

		// prevent class from being instantiated
		private string() {}
	}

	// prevent from being instantiated
	private R() {}
}
