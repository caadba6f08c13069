/*
 * Serializable bean of a user's profile (name, icon, sign, gender, mobile, email) together with
 * the account and server values the live code reads: accId, sId, tocken, mcuRoomId, rtmpAddr,
 * hlsAddr, serverAdminAddr, mcuServerurl, customerId, accessKey, secretKey and roomId. Each
 * property is a private field set by its setter. Fields without a getter can be set from outside
 * but not read back there.
 */
package cn.priladex.live.models;

import java.io.Serializable;

/**
 * A user of the live web API: the login user and a room's owner.
 */
public class User implements Serializable {
	/**
	 * An explicit version, so field changes do not on their own make a previously serialized user
	 * unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The id is a String, while customerId and roomId are ints that read 0 until set.
	 */
	private String id;
	private String name;
	private String accId;
	private String sId;
	private String ex;
	private String icon;
	private String sign;
	private String gender;
	private String tocken;
	private String mobile;
	private String email;
	private String mcuRoomId;
	private String rtmpAddr;
	private String hlsAddr;
	private String serverAdminAddr;
	private int customerId;
	private String mcuServerurl;
	private String accessKey;
	private String secretKey;
	private int roomId;

	/**
	 * Returns whatever setId last stored, or null if it was never called.
	 */
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAccId() {
		return accId;
	}

	public void setAccId(String accId) {
		this.accId = accId;
	}

	/**
	 * The names getsId and setsId keep the field name sId as it stands.
	 */
	public String getsId() {
		return sId;
	}

	public void setsId(String sId) {
		this.sId = sId;
	}

	public void setEx(String ex) {
		this.ex = ex;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getTocken() {
		return tocken;
	}

	public void setTocken(String tocken) {
		this.tocken = tocken;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getMcuRoomId() {
		return mcuRoomId;
	}

	public void setMcuRoomId(String mcuRoomId) {
		this.mcuRoomId = mcuRoomId;
	}

	public String getRtmpAddr() {
		return rtmpAddr;
	}

	public void setRtmpAddr(String rtmpAddr) {
		this.rtmpAddr = rtmpAddr;
	}

	public String getHlsAddr() {
		return hlsAddr;
	}

	public void setHlsAddr(String hlsAddr) {
		this.hlsAddr = hlsAddr;
	}

	public String getServerAdminAddr() {
		return serverAdminAddr;
	}

	public void setServerAdminAddr(String serverAdminAddr) {
		this.serverAdminAddr = serverAdminAddr;
	}

	public int getCustomerId() {
		return customerId;
	}

	public void setCustomerId(int customerId) {
		this.customerId = customerId;
	}

	public String getMcuServerurl() {
		return mcuServerurl;
	}

	public void setMcuServerurl(String mcuServerurl) {
		this.mcuServerurl = mcuServerurl;
	}

	public String getAccessKey() {
		return accessKey;
	}

	public void setAccessKey(String accessKey) {
		this.accessKey = accessKey;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}

	/**
	 * The live room this user broadcasts in; 0 when none.
	 */
	public int getRoomId() {
		return roomId;
	}

	public void setRoomId(int roomId) {
		this.roomId = roomId;
	}
}
