// Stand-in for the NetEase IM SDK's chat room entry result (the app reads nothing from it).
package com.netease.nimlib.sdk.chatroom.model;

public class EnterChatRoomResultData {
}
