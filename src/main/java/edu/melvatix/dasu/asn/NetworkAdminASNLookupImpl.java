package edu.melvatix.dasu.asn;

/**
 * Looks up the AS of the public address; written under its own issue.
 */
public class NetworkAdminASNLookupImpl {
	private static NetworkAdminASNLookupImpl self = null;

	public static synchronized NetworkAdminASNLookupImpl getInstance() {
		if (self == null) {
			self = new NetworkAdminASNLookupImpl();
		}
		return self;
	}

	public ASNInfo getASNInfo() {
		throw new UnsupportedOperationException("NetworkAdminASNLookupImpl");
	}

	/**
	 * The AS of an address and the BGP prefix it lies in.
	 */
	public static class ASNInfo {
		private String bgpPrefix;

		public String getBGPPrefix() {
			return bgpPrefix;
		}
	}
}
