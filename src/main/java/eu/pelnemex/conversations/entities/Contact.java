/*
 * Holds one chat contact's profile and friend-request state: Roster creates one per bare address,
 * DatabaseBackend fills it from a contacts row, and the status code drives isFriend and
 * isRequestSent. Identity rests on the address alone, so two objects with differing names or
 * statuses still count as equal.
 */
package eu.pelnemex.conversations.entities;

import java.util.ArrayList;
import java.util.List;

import eu.pelnemex.conversations.xmpp.jid.Jid;

/**
 * A chat contact. Its status is the request code the contact store keeps ("0" request sent, "1"
 * request received, "2" blocked, "3" friend). Two contacts are equal when their addresses are.
 */
public class Contact implements ContactItem {

	/** When the contact was last seen, in ms. */
	public static class LastSeen {
		public long lastSeen = 0;
	}

	/**
	 * Public and final, so callers update lastSeen in place on this one holder instead of
	 * replacing it.
	 */
	public final LastSeen lastSeenInfo = new LastSeen();

	private final Jid jid;
	private Account account;
	private String displayName;
	private String pictureUrl;
	private String facebookId;
	private String locationName;
	private String countryCode;
	private String region;
	private String status;
	private boolean inRoster;
	/**
	 * Returned as is, not copied; DatabaseBackend.getRequests appends the row's single request
	 * status to it.
	 */
	private final List<RequestStatus> requestStatuses = new ArrayList<>();

	public Contact(Jid jid) {
		this.jid = jid;
	}

	@Override
	public Jid getJid() {
		return jid;
	}

	@Override
	public String getDisplayName() {
		// An explicit name wins, even with no address; otherwise the address's local part, or the
		// whole address when it has none, so ct123@server gives ct123.
		if (displayName != null || jid == null) {
			return displayName;
		}
		return jid.getLocalpart() != null ? jid.getLocalpart() : jid.toString();
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	@Override
	public List<RequestStatus> getRequestStatuses() {
		return requestStatuses;
	}

	public Account getAccount() {
		return account;
	}

	public void setAccount(Account account) {
		this.account = account;
	}

	public String getPictureUrl() {
		return pictureUrl;
	}

	public void setPictureUrl(String pictureUrl) {
		this.pictureUrl = pictureUrl;
	}

	public void setFacebookId(String facebookId) {
		this.facebookId = facebookId;
	}

	/** The id of the contact's picture: the Facebook id, or else the picture URL. */
	public String getProfileId() {
		return facebookId != null ? facebookId : pictureUrl;
	}

	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}

	public String getLocationName() {
		return locationName;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setInRoster(boolean inRoster) {
		this.inRoster = inRoster;
	}

	public boolean isInRoster() {
		return inRoster;
	}

	public boolean isFriend() {
		return "3".equals(status);
	}

	public boolean isRequestSent() {
		return "0".equals(status);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Contact)) {
			return false;
		}
		Jid other = ((Contact) o).jid;
		// A null address equals only another null address, matching the 0 that hashCode gives for
		// null.
		return jid == null ? other == null : jid.equals(other);
	}

	@Override
	public int hashCode() {
		return jid == null ? 0 : jid.hashCode();
	}
}
