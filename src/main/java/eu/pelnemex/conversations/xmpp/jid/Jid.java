/*
 * Parses and holds a chat address split into local part, domain and resource. fromString cuts the
 * resource at the first slash, then the local part at the first '@' of what remains, and
 * lowercases the domain. toString puts the parts back together, and both equals and hashCode go
 * through that string, so two Jids match exactly when their rebuilt forms do.
 */
package eu.pelnemex.conversations.xmpp.jid;

/**
 * A chat address: an optional local part, a domain and an optional resource
 * ("local@domain/resource"). Two Jids are equal when their string forms are equal.
 */
public final class Jid {

	private final String localpart;
	private final String domainpart;
	private final String resourcepart;

	private Jid(String localpart, String domainpart, String resourcepart) {
		this.localpart = localpart;
		this.domainpart = domainpart;
		this.resourcepart = resourcepart;
	}

	public static Jid fromString(String jid) throws InvalidJidException {
		if (jid == null || jid.isEmpty()) {
			throw new InvalidJidException("empty address");
		}
		String resource = null;
		String rest = jid;
		// Only the first slash splits, so "a@b/c/d" keeps "c/d" as its resource.
		int slash = jid.indexOf('/');
		if (slash >= 0) {
			resource = jid.substring(slash + 1);
			rest = jid.substring(0, slash);
			if (resource.isEmpty()) {
				throw new InvalidJidException("empty resource in " + jid);
			}
		}
		String local = null;
		String domain = rest;
		int at = rest.indexOf('@');
		if (at >= 0) {
			local = rest.substring(0, at);
			domain = rest.substring(at + 1);
			if (local.isEmpty()) {
				throw new InvalidJidException("empty local part in " + jid);
			}
		}
		// An address such as "a@b@c" leaves "b@c" as the domain, and it is refused here.
		if (domain.isEmpty() || domain.indexOf('@') >= 0) {
			throw new InvalidJidException("invalid domain in " + jid);
		}
		// Only the domain is lowercased, so "A@B" becomes "A@b" and is not equal to "a@b".
		return new Jid(local, domain.toLowerCase(), resource);
	}

	public Jid toBareJid() {
		// When there is no resource the same object is returned, not a copy.
		return resourcepart == null ? this : new Jid(localpart, domainpart, null);
	}

	public String getLocalpart() {
		return localpart;
	}

	public String getDomainpart() {
		return domainpart;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (localpart != null) {
			sb.append(localpart).append('@');
		}
		sb.append(domainpart);
		if (resourcepart != null) {
			sb.append('/').append(resourcepart);
		}
		return sb.toString();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Jid && toString().equals(o.toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}
}
