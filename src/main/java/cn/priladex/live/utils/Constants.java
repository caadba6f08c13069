/*
 * Holds path strings for a REST API that share one prefix, a placeholder token and two admin page
 * paths. There is no state and there are no methods.
 */
package cn.priladex.live.utils;

public class Constants {
	public static final String REST_LIVE_USER_LOGIN = "/avd_liveweb_api/user/login/";
	public static final String REST_LIVE_USER_UPDATE_MCUROOMID = "/avd_liveweb_api/user/updatemcuroomid/";
		
	public static final String REST_LIVE_ROOM_GET_BY_ID = "/avd_liveweb_api/room/get/";
	public static final String REST_LIVE_ROOM_CREATE = "/avd_liveweb_api/room/create/";
	public static final String REST_LIVE_ROOM_UPDATE_LIVEURL = "/avd_liveweb_api/room/updateliveurl/";
	public static final String REST_LIVE_ROOM_QUERY = "/avd_liveweb_api/room/query/";
	public static final String REST_LIVE_ROOM_STOP = "/avd_liveweb_api/room/stop/";
	
	/**
	 * The token begins with a dollar sign, which a regex-based replacement such as
	 * String.replaceAll would read as an end anchor rather than a literal character.
	 */
	public static final String RTMP_HLS_TEMPLATE_FLAG = "$livename";
	
	public static final String SERVER_ADMIN_QRCODE = "/admin/live/qrcode.html";
	public static final String SERVER_ADMIN_HLSPLAYER = "/admin/live/hlsPlayer.html";
}
