/*
 * Bean for one live room: name, chat room id, user count, rtmpUrl and hlsUrl, mcuRoomId, status,
 * announcement, the User stored as ower, and chat room members gathered through
 * SaveChatRoomMember. Being Serializable, a whole Room, members included, can travel in an Intent
 * extra.
 */
package cn.priladex.live.models;

import com.netease.nimlib.sdk.chatroom.model.ChatRoomMember;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A live room of the live web API. Passed to ViewLiveActivity in an Intent, so it is Serializable.
 */
public class Room implements Serializable {
	/**
	 * An explicit version, so adding or removing fields does not by itself make earlier serialized
	 * rooms unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private String roomName;
	private String chatRoomId;
	private int userNum;
	private String rtmpUrl;
	private String hlsUrl;
	private String mcuRoomId;
	private int status;
	private String announcement;
	private User ower;
	/**
	 * Starts empty rather than null, so SaveChatRoomMember can always add. Serializing the room
	 * also serializes these members, so they must be serializable for the Intent to carry it.
	 */
	private List<ChatRoomMember> chatRoomMembers = new ArrayList<ChatRoomMember>();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getRoomName() {
		return roomName;
	}

	public void setRoomName(String roomName) {
		this.roomName = roomName;
	}

	public String getChatRoomId() {
		return chatRoomId;
	}

	public void setChatRoomId(String chatRoomId) {
		this.chatRoomId = chatRoomId;
	}

	public void setUserNum(int userNum) {
		this.userNum = userNum;
	}

	public String getRtmpUrl() {
		return rtmpUrl;
	}

	public void setRtmpUrl(String rtmpUrl) {
		this.rtmpUrl = rtmpUrl;
	}

	public String getHlsUrl() {
		return hlsUrl;
	}

	public void setHlsUrl(String hlsUrl) {
		this.hlsUrl = hlsUrl;
	}

	public String getMcuRoomId() {
		return mcuRoomId;
	}

	public void setMcuRoomId(String mcuRoomId) {
		this.mcuRoomId = mcuRoomId;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setAnnouncement(String announcement) {
		this.announcement = announcement;
	}

	public User getOwer() {
		return ower;
	}

	public void setOwer(User ower) {
		this.ower = ower;
	}

	/**
	 * Keeps a chat room member of this room.
	 */
	public void SaveChatRoomMember(ChatRoomMember member) {
		// Appends without looking for an existing entry, so saving the same member twice keeps two
		// entries.
		chatRoomMembers.add(member);
	}
}
