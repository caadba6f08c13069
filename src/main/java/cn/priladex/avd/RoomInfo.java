/*
 * Holds one room's attributes as a plain value object, filled in by its constructors and setters
 * or returned by the native layer. Constructors and string setters store an empty string instead
 * of null. roomMode is a bit set: bits 29, 30 and 31 mark categories, and bit 0 tells setRoomMode
 * to clear the given bits instead of setting them. Two infos count as equal when their room ids
 * match.
 */
package cn.priladex.avd;

/** 房间属性类,包含了Room的各个属性信息
 */
public class RoomInfo {
	
    /**
     * Bit 0 is never a mode itself; it only marks a value passed to setRoomMode as a clear
     * request.
     */
    private static final int RoomMode_clear_set			=	1;
    /**
     * Each pair differs only in bit 0: the plain value sets the category bit and the value with
     * bit 0 clears it.
     */
    public static final int RoomMode_temperary		=	0 | (1 << 29);
    public static final int RoomMode_persisist		=	0 | (1 << 29) | RoomMode_clear_set ;
    
    public static final int RoomMode_host			= 	0 | (1 << 30) | RoomMode_clear_set;
    public static final int RoomMode_free			= 	0 | (1 << 30);

	/**
	 * 1 << 31 is the sign bit, so RoomMode_mcu equals Integer.MIN_VALUE, a negative int.
	 */
	public static final int RoomMode_mcu			= 	0 | (1 << 31);
    public static final int RoomMode_p2p			= 0 | (1 << 31) | RoomMode_clear_set;
    
    
	/**
	 * Travels between native code and Java as its ordinal, so the declaration order matters.
	 */
	public enum RoomStatus 
	{
		scheduled, opening, locked, closed
	}

	String roomId;
	String appRoomId;
	String roomName;
	String roomTopic;
	String hostId;
	String hostPassword;
	String ownerId;
	String confPassword;
	int duration;
	int startTime;
	int maxAttendee;
	int bandwidth;
	int maxVideo;
	int maxAudio;	
	/**
	 * Set only by the full constructor or through setRoomMode; it has no plain setter.
	 */
	int roomMode;
	

    
	public String getRoomId(){
		return roomId;
	}

	public String getAppRoomId(){
		return appRoomId;
	}
	
	public String getRoomName(){
		return roomName;
	}
	
	public String getRoomTopic(){
		return roomTopic;
	}
	
	
	
	/**获取房间Owner的userId
	 */
	public String getOwnerId(){
		return ownerId;
	}
	
	/**
	 * 获取房间Host的userId
	 */
	public String getHostId(){
		return hostId;
	}
	
	public String getConfPassword(){
		return confPassword;
	}
	
	public String getHostPassword(){
		return hostPassword;
	}

	public int getStartTime(){
		return startTime;
	}

	public int getDuration(){
		return duration;
	}

	public int getRoomMode(){
		return roomMode;
	}

	public int getMaxAttendee(){
		return maxAttendee;
	}

	public int getBandwidth(){
		return bandwidth;
	}

	public int getMaxAudio(){
		return maxAudio;
	}

	public int getMaxVideo(){
		return maxVideo;
	}

	public void setRoomId(String roomId){
		// The string setters map null to an empty string, so these fields do not become null
		// through them.
		this.roomId=roomId!=null? roomId : "";
	}

	public void setAppRoomId(String appRoomId){
		this.appRoomId=appRoomId!=null? appRoomId : "";
	}
	
	public void setRoomTopic(String topic){
		this.roomTopic=topic!=null? topic:"";
	}
	
	public void setRoomName(String roomName){
		this.roomName=roomName!=null? roomName : "";
	}
		
	public void setOwnerId(String ownerId){
		this.ownerId=ownerId!=null? ownerId:"";
	}

	public void setHostId(String hostId){
		this.hostId=hostId!=null? hostId : "";
	}
	
	public void setConfPassword(String password){
		this.confPassword = password!=null? password:"";
	}
	
	public void setHostPassword(String password){
		this.hostPassword = password!=null? password:"";
	}

	public void setStartTime(int startTime){
		this.startTime =startTime;
	}

	public void setDuration(int duration){
		this.duration =duration;
	}

	public void setMaxAttendee(int max){
		this.maxAttendee = max;
	}

	public void setBandwidth(int bandwidth){
		this.bandwidth = bandwidth;
	}

	public void setMaxAudio(int max){
		this.maxAudio = max;
	}

	public void setMaxVideo(int max){
		this.maxVideo = max;
	}
	
	/**
	 * Each check tests one category bit; a room with none of them set reports false for all three.
	 */
	public boolean isMcu(){return RolePrivilege.hasFlag(roomMode, RoomMode_mcu);}
	
	public boolean isFree(){return RolePrivilege.hasFlag(roomMode, RoomMode_free);}
	
	public boolean isTemperary(){return RolePrivilege.hasFlag(roomMode, RoomMode_temperary);}
	
	// with RoomMode_clear_set the given flags are cleared, otherwise they are set
	public void setRoomMode(int mode)
	{
		// For example, RoomMode_host is (1 << 30) | 1: bit 0 is stripped, leaving 1 << 30, the
		// same bit as RoomMode_free, which is then cleared from roomMode.
		if ( RolePrivilege.hasFlag(mode, RoomMode_clear_set)	){
			mode = RolePrivilege.clearFlag(mode, RoomMode_clear_set);
			roomMode = RolePrivilege.clearFlag(roomMode, mode);
		}
		else{
			roomMode = RolePrivilege.setFlag(roomMode, mode);
		}
	}
	
	/**
	 * Two infos are equal when their room ids match; no other field is compared, and the hash
	 * code is the room id's.
	 */
	public boolean equals(Object obj){
		// A null or a non-RoomInfo argument gives false.
		RoomInfo r = obj instanceof RoomInfo ? (RoomInfo)obj : null;
		if(r == null)return false;
		return r.getRoomId().equals(this.getRoomId()); 
	}
	
	public int hashCode(){
		// Uses only the room id, matching equals; the null check gives 0 for a null id.
		return null == getRoomId() ? 0 : getRoomId().hashCode();
	}
	
	public String toString(){
		return "Room: id="+roomId+",mode="+roomMode+",maxu="+maxAttendee+",maxa="+maxAudio+",maxv="+getMaxVideo();
	}

	public RoomInfo(String roomId, 	
					String appRoomId,
					String roomName ,	
					String topic,
					String ownerId ,	
					String hostId ,	
					String hostPassword ,	
					String confPassword ,	
					int startTime ,	
					int duration ,	

					int roomMode,
					int bandwidth, 
					int maxAttendee, 
					int maxAudio, 
					int maxVideo
		){
		// Nulls become empty strings; numeric values, including roomMode, are stored unchanged.
		this.roomId = roomId!=null? roomId : "";
		this.appRoomId = appRoomId!=null? appRoomId : "";
		this.roomName = roomName !=null? roomName : "";
		this.roomTopic =topic!=null? topic : "";
		this.ownerId = ownerId!=null? ownerId:"";
		this.hostId = hostId!=null? hostId : "";
		this.hostPassword = hostPassword!=null? hostPassword:"";
		this.confPassword = confPassword!=null? confPassword:"";
		this.startTime = startTime;
		this.duration =duration;
		
		this.roomMode = roomMode;
		this.bandwidth = bandwidth;
		
		this.maxAttendee = maxAttendee;
		this.maxAudio = maxAudio;
		this.maxVideo = maxVideo;
	}
	
	public RoomInfo(){
		this.roomId = "";
		this.appRoomId = "";
		this.roomName = "";
		this.roomTopic ="";
		this.ownerId = "";
		this.hostId = "";
		this.hostPassword = "";
		this.confPassword = "";
		this.startTime =		0;
		this.duration =0;
		
		// A mode of 0 has no category bits, so isMcu, isFree and isTemperary all return false.
		this.roomMode = 0;
		this.maxAttendee = 0;
		this.bandwidth = 0;
		this.maxAudio = 0;
		this.maxVideo = 0;
	}
}
