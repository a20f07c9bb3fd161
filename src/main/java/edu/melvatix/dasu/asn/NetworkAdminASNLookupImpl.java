package edu.melvatix.dasu.asn;

import edu.melvatix.dasu.MainGeneric;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.gudy.azureus2.core3.util.Debug;

/**
 * Looks up the BGP prefix the public address is announced in, from the
 * origin-ASN TXT records of a DNS zone: the name is the address's octets in reverse order under
 * the zone (dasu.asn.zone), each record reads "AS | prefix | country | registry | date". The
 * lookup goes through JNDI to the DNS server of dasu.asn.dns (host:port), or to the system's
 * servers when that is empty.
 */
public class NetworkAdminASNLookupImpl {
	private static NetworkAdminASNLookupImpl self = null;

	public static synchronized NetworkAdminASNLookupImpl getInstance() {
		if (self == null) {
			self = new NetworkAdminASNLookupImpl();
		}
		return self;
	}

	/**
	 * The BGP prefix of the public address. When the address is unknown or the lookup fails, it is
	 * null.
	 */
	public ASNInfo getASNInfo() {
		String address = MainGeneric.getPublicIpAddress();
		ASNInfo info = new ASNInfo();
		if (address == null || !address.matches("\\d+\\.\\d+\\.\\d+\\.\\d+")) {
			return info;
		}
		String[] octets = address.split("\\.");
		String name = octets[3] + "." + octets[2] + "." + octets[1] + "." + octets[0] + "."
				+ MainGeneric.getProperties().getProperty("dasu.asn.zone", "origin.asn.cymru.com");
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
		env.put(Context.PROVIDER_URL, "dns://" + MainGeneric.getProperties().getProperty("dasu.asn.dns", "").trim());
		try {
			DirContext ctx = new InitialDirContext(env);
			try {
				Attribute txt = ctx.getAttributes(name, new String[] { "TXT" }).get("TXT");
				NamingEnumeration<?> records = txt == null ? null : txt.getAll();
				// an address announced in several prefixes lies in the longest one
				while (records != null && records.hasMore()) {
					String[] fields = records.next().toString().replace("\"", "").split("\\|");
					if (fields.length >= 2 && fields[1].trim().contains("/")
							&& (info.bgpPrefix == null || prefixLength(fields[1]) > prefixLength(info.bgpPrefix))) {
						info.bgpPrefix = fields[1].trim();
					}
				}
			} finally {
				ctx.close();
			}
		} catch (NamingException e) {
			Debug.printStackTrace(e);
		}
		return info;
	}

	private static int prefixLength(String prefix) {
		return Integer.parseInt(prefix.substring(prefix.indexOf('/') + 1).trim());
	}

	/**
	 * The BGP prefix an address lies in, as its AS announces it.
	 */
	public static class ASNInfo {
		private String bgpPrefix;

		public String getBGPPrefix() {
			return bgpPrefix;
		}
	}
}
