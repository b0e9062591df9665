/*
 * Immutable message tied to its conversation by uuid; DatabaseBackend writes it and reloads it
 * through the five-argument constructor.
 */
package eu.pelnemex.conversations.entities;

import java.util.UUID;

/**
 * A chat message of a conversation.
 */
public class Message {

	public static final int STATUS_RECEIVED = 0;

	private final String uuid;
	private final String conversationUuid;
	private final String body;
	private final int status;
	private final long time;

	public Message(Conversation conversation, String body, int status) {
		// A new message gets a random UUID and the current time in ms, and keeps only the
		// conversation's uuid, not the conversation itself.
		this(UUID.randomUUID().toString(), conversation.getUuid(), body, status, System.currentTimeMillis());
	}

	public Message(String uuid, String conversationUuid, String body, int status, long time) {
		this.uuid = uuid;
		this.conversationUuid = conversationUuid;
		this.body = body;
		this.status = status;
		this.time = time;
	}

	public String getUuid() {
		return uuid;
	}

	public String getConversationUuid() {
		return conversationUuid;
	}

	public String getBody() {
		return body;
	}

	public int getStatus() {
		return status;
	}

	public long getTime() {
		return time;
	}
}
