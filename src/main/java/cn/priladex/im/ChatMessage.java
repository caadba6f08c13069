/*
 * Pairs an int type with text content; ChattingAdapter displays only the content.
 */
package cn.priladex.im;

/**
 * One line of a chat room's history as the live screens show it.
 */
public class ChatMessage {
	private int type;
	private String content;

	public ChatMessage(int type, String content) {
		this.type = type;
		this.content = content;
	}

	public String getContent() {
		return content;
	}
}
