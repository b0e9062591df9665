/*
 * Keeps the account's address and roster fixed for its lifetime; only the option bits change, and
 * getStatus derives the state from them instead of storing it.
 */
package eu.pelnemex.conversations.entities;

import eu.pelnemex.conversations.xmpp.jid.Jid;

/**
 * The signed-in user's chat account: its address, password, option bits and roster.
 */
public class Account {

	public static final int OPTION_DISABLED = 1;

	public enum State {
		ONLINE, DISABLED
	}

	private final Jid jid;
	private final String password;
	private int options = 0;
	private final Roster roster = new Roster(this);

	public Account(Jid jid, String password) {
		this.jid = jid;
		this.password = password;
	}

	public Jid getJid() {
		return jid;
	}

	/**
	 * Option numbers are bit positions, not masks: setOption(OPTION_DISABLED, true) on 0 gives 1
	 * << 1 = 2, and false clears that bit again.
	 */
	public void setOption(int option, boolean value) {
		if (value) {
			options |= 1 << option;
		} else {
			options &= ~(1 << option);
		}
	}

	public boolean isOptionSet(int option) {
		return (options & (1 << option)) != 0;
	}

	public State getStatus() {
		return isOptionSet(OPTION_DISABLED) ? State.DISABLED : State.ONLINE;
	}

	public Roster getRoster() {
		return roster;
	}
}
