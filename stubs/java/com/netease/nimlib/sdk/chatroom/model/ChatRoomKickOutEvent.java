// Stand-in for the NetEase IM SDK's kick-out event (the chat room was closed).
package com.netease.nimlib.sdk.chatroom.model;

/**
 * Carries no room id or reason, unlike the SDK's event.
 */
public class ChatRoomKickOutEvent {
}
