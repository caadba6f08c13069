/*
 * Wraps a native live-streaming service behind a single shared instance. The create, stop, query,
 * list and delete calls go straight to native methods and return only a status code; the actual
 * results arrive later through the Listener interface. Native code calls an SDKListener, which
 * packs each result into a Message for listenerHandler, and that Handler unpacks it and calls the
 * user's listener on the Handler's thread. A non-null listener must be registered with setListener
 * before any result can be delivered, and passing null tears the native listener, the Handler and
 * the user listener down again.
 */
package cn.priladex.avd;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.priladex.avd.AVDRecord.RecordAudioType;
import cn.priladex.avd.AVDRecord.RecordVideoType;

import java.util.List;
import java.util.Objects;

/**
 * 视频直播管理器
 */
public class AVDLive {
	/**
	 * The JVM builds INSTANCE on the first call to instance(). Because the constructor can throw,
	 * a failed native lookup surfaces there as ExceptionInInitializerError, and any later call
	 * gets NoClassDefFoundError.
	 */
	private static class SingletonHolder {
		static final AVDLive INSTANCE = new AVDLive(); 
	}

	private static final String TAG = "AVDLive"; 
	/**
	 * Set only by the constructor, which throws when it is 0, so a constructed instance always
	 * holds a non-zero value here.
	 */
	private long nativeobj; ///AVDLive c对象地址。
	/**
	 * 0 means no native listener is registered. initWithCB creates one only while this is 0, and
	 * dispose frees it and resets it to 0, so these two methods never hold two at once.
	 */
	private long nativeListener; ///回调c++层，返回的对象。
	private Listener listener4cb; ///引用用户的回调对象。
	private Handler listenerHandler; ///回调线程的handler。
	private SDKListener listener4native; ///SDK回调对象。

	/**
	 * Message.what codes that link each SDKListener method to its branch in the Handler built by
	 * initHandler_main; both sides must use the same constant for each callback.
	 */
	private static final int msg_onCreateUserLive=1;
	private static final int msg_onStopLive=2;
	private static final int msg_onLiveInfo=3;
	private static final int msg_onLiveInfos=4;
	private static final int msg_onDeleteLive=5;
	
	/**
	* 语音视频直播状态 
	*/
	public static enum LiveStatus{
		ls_created, ///已创建但未启动。
		ls_living, ///直播中。
		ls_stopped, ///已结束。
		ls_removed, ///已移除。
		ls_exception ///异常。
	}
	
	/**
	* AVDLive单例。
	*/
	public static  AVDLive instance()
	{
		return SingletonHolder.INSTANCE;
	}
	
	private AVDLive() {
		this.nativeobj = nativegetAVDLive();
		this.nativeListener = 0;
		this.listener4cb = null;
		this.listenerHandler = null;
		this.listener4native = null;
		if(0==nativeobj)
			throw new RuntimeException("Failed to Create AVDLive!");
	}

	/**
	 * Stores the user listener on every call, but builds the SDKListener, the Handler and the
	 * native listener only when none is registered. A second call with another listener just swaps
	 * listener4cb, so later results go to the new listener with no new native registration.
	 */
	protected void initWithCB(Listener listener){///使能所有回调
		this.listener4cb = listener;
		if(0==nativeListener){
			initHandler();
			// initHandler must run first, because it creates the listener4native object handed to
			// native code here; on a first call in the other order, native code would receive
			// null.
			nativeListener = nativeCreateListener(listener4native);
			Log.d(TAG, "initWithCB, Create nativelistener:"+nativeListener);
		}
	}

	/**
	 * Frees the native listener before dropping the Java references, then clears all three, so the
	 * next initWithCB rebuilds the SDKListener, the Handler and the native listener from scratch.
	 */
	protected void dispose(){
		if(0!=nativeListener) {
			nativeFreeListener(nativeListener);
			nativeListener = 0;
		}
		this.listener4cb = null;
		this.listenerHandler = null;
		this.listener4native = null;
	}


	/**
	 * 直播启停、查询的通知接口。
	 */
	public interface Listener {
		/**
		 * 给用户创建直播的响应。若创建了多个直播，根据liveId来区分。
		 * @param result.
		 *            0:表示成功，非0表示失败。
		 * @param info
		 *            直播的信息。
		 */
		public void onCreateUserLive(int result, LiveInfo info);
		/**
		 * 请求停止直播的响应。
		 * @param result.
		 *            0:表示成功，非0表示失败。
		 * @param liveId
		 *            直播的id。
		 */
		public void onStopLive(int result, String liveId);
		/**
		 * 查询直播的响应。
		 * @param result.
		 *            0:表示成功，非0表示失败。
		 * @param info
		 *            直播的信息。
		 */
		public void onLiveInfo(int result, LiveInfo info);
		/**
		 * 直播列表查询的响应。
		 * @param result.
		 *            0:表示成功，非0表示失败。
		 * @param beginIndex 开始的下表值。
		 * @param ncount 请求的个数。
		 * @param infos
		 *            直播的信息的列表。
		 */
		public void onLiveInfos(int result, int beginIndex, int ncount, List<LiveInfo> infos);
		/**
		 * 请求删除直播的响应。
		 * @param result.
		 *            0:表示成功，非0表示失败。
		 * @param liveId
		 *            直播的id。
		 */
		public void onDeleteLive(int result, String liveId);
	}

	/**
	 * 实现listener的回调处理。
	 */
	private class SDKListener implements Listener{
		public SDKListener(){
		}
		
		@Override
		public void onCreateUserLive(int result, LiveInfo info){
			// The field is read once into a local, so the null check and the send use the same
			// Handler even if dispose clears the field in between; with no Handler the result is
			// dropped.
			Handler h = listenerHandler;
			if(null != h) {
				// result travels in arg1 and the LiveInfo in obj, the fields the Handler reads
				// back for this code; arg2 is unused here.
				Message msg = Message.obtain(h,msg_onCreateUserLive,result,0,info);
				h.sendMessage(msg);
			}
		}
		
		@Override
		public void onStopLive(int result, String liveId){
			Handler h = listenerHandler;
			if(null != h) {
				Message msg = Message.obtain(h,msg_onStopLive,result,0,liveId);
				h.sendMessage(msg);
			}
		}

		@Override
		public void onLiveInfo(int result, LiveInfo info){
			Handler h = listenerHandler;
			if(null != h) {
				Message msg = Message.obtain(h,msg_onLiveInfo,result,0,info);
				h.sendMessage(msg);
			}
		}
		
		@Override
		public void onLiveInfos(int result, int begindex, int ncount, List<LiveInfo> infos){
			Handler h = listenerHandler;
			if(null != h) {
				// begindex goes in arg2 and ncount in the message's data, so both reach the user
				// listener with result and the list.
				Message msg = Message.obtain(h,msg_onLiveInfos,result,begindex,infos);
				msg.getData().putInt("ncount", ncount);
				h.sendMessage(msg);
			}
		}
		
		@Override
		public void onDeleteLive(int result, String liveId){
			Handler h = listenerHandler;
			if(null != h) {
				Message msg = Message.obtain(h,msg_onDeleteLive,result,0,liveId);
				h.sendMessage(msg);
			}
		}
	}

	
	/**
	 * Value holder for one live stream. The no-arg constructor starts every String it sets as
	 * empty rather than null, and the enums at ra_none, rv_none and ls_created; playerPassword is
	 * the only field it leaves null.
	 */
	public static class LiveInfo{
		String id;///id
		String name;///名称
		String description;///描述
		String tags;///tags
		String userId;///用户id
		RecordAudioType audioType;///录制音频方式
		RecordVideoType videoType;///录制视频方式
		String playerPassword;///播放密码
		String hlsurl; ///直播连接
		String rtmpurl;///RMTP的直播连接
		String publishurl;///发布地址，推流的地址
		String createTime;//创建时间，日期字符串
		long duration; //时长
		LiveStatus status;//直播状态
		String roomId;//会议ID
		
		public LiveInfo(){
			id=""; name=""; description=""; tags=""; userId="";
			audioType=RecordAudioType.ra_none;
			videoType=RecordVideoType.rv_none;
			createTime=""; duration=0;
			status=LiveStatus.ls_created; roomId="";
			publishurl=""; rtmpurl=""; hlsurl="";
		}
		
		/**
		 * Fills every field except playerPassword from its arguments; duration arrives as an int
		 * and widens to the long field.
		 */
		protected LiveInfo(RecordAudioType audioType, RecordVideoType videoType, 
				LiveStatus status, int duration, String id, String name, String description,String tags,
				String userId, String createTime, String roomId,
				String publishurl, String rtmpurl, String hlsurl) {
			super();
			this.audioType = audioType;
			this.videoType = videoType;
			this.duration = duration;
			this.id = id;
			this.status = status;
			this.name = name;
			this.description = description;
			this.tags=tags;
			this.userId = userId;
			this.createTime = createTime;
			this.roomId = roomId;
			this.publishurl = publishurl;
			this.rtmpurl = rtmpurl;
			this.hlsurl = hlsurl;
		}
		
		public String getId(){
			return this.id;
		}
		
		public String getName(){
			return this.name;
		}

		public void setName(String name) {
			this.name = name;
		}
		
		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public String getTags(){
			return this.tags;
		}
		
		public void setTags(String tags){
			this.tags=tags;
		}
		
		public String getUserId(){
			return this.userId;
		}
		
		public void setUserId(String userId){
			this.userId=userId;
		}
		
		public String getFileType(){
			return this.playerPassword;
		}
		
		public RecordAudioType getAudioType() {
			return this.audioType;
		}
		
		/**
		 * Returns the constant's position in RecordAudioType, e.g. ra_user_single gives 1, so
		 * reordering that enum changes the numbers handed out; a null audioType throws
		 * NullPointerException here.
		 */
		public int getAudioTypeValue() {
			return this.audioType.ordinal();
		}
		
		public void setAudioType(RecordAudioType type){
			this.audioType=type;
		}

		public RecordVideoType getVideoType() {
			return this.videoType;
		}
		
		/**
		 * Same scheme for RecordVideoType: rv_none gives 0 and rv_ass2 gives 3.
		 */
		public int getVideoTypeValue() {
			return this.videoType.ordinal();
		}
		
		public void setVideoType(RecordVideoType type){
			this.videoType=type;
		}
		
		public String getPublishurl() {
			return publishurl;
		}

		public void setPublishurl(String publishurl) {
			this.publishurl = publishurl;
		}

		public String getRtmpurl() {
			return rtmpurl;
		}
		
		public void setRtmphurl(String rtmpurl) {
			this.rtmpurl = rtmpurl;
		}
		
		public String getHlsurl() {
			return hlsurl;
		}
		
		public void setHlsurl(String hlsurl) {
			this.hlsurl = hlsurl;
		}

		public String getCreateTime(){
			return this.createTime;
		}
		
		public long getDuration() {
			return duration;
		}

		public LiveStatus getStatus(){
			return this.status;
		}
		
		public String getRoomId(){
			return this.roomId;
		}

		public void setRoomId(String roomid){
			this.roomId=roomid;
		}
		
		/**
		 * Two LiveInfo objects are equal when their ids match; no other field is compared, and the
		 * hash code is the id's.
		 */
		@Override
		public boolean equals(Object o){
			// instanceof is false for null, so equals(null) returns false; two objects whose ids
			// are both null compare equal through Objects.equals.
			LiveInfo ri = o instanceof LiveInfo ? (LiveInfo)o : null;
			if(null==ri)
				return false;
			return Objects.equals(ri.getId(), this.getId());
		}

		@Override
		public int hashCode(){
			// Objects.hashCode maps a null id to 0, which keeps equal objects on equal hash codes.
			return Objects.hashCode(this.getId());
		}

		@Override
		public String toString() {
			return "LiveInfo: id=" + id + ",name=" + name + ",userId=" + userId + 
					",audio=" + audioType + ",video=" + videoType + ",status=" + status;
		}
		
		/**
		 * An object from the no-arg constructor reports false until its id is given a non-empty
		 * value.
		 */
		public boolean isValid(){
			return (id!=null && !id.isEmpty());
		}
		
	};
	
	/**
	 * 创建该用户的直播。
	 * @param info 直播信息。目前LiveInfo中必须包括：
	 * 	roomId(指定直播的会议）; name(必填，直播名称）；userId（用户ID）。
	 * @return 0表示调用成功，具体直播信息在回调中，其他信息见NativeErrors
	 */
	public int createUserLive(LiveInfo info) {
		// info.toString() runs before the native call, so a null info throws NullPointerException
		// here rather than reaching native code; no field is checked on the Java side.
		Log.d(TAG, "createUserLive, info:"+info.toString() );
		return nativecreateUserLive(info);
	}
	
	/**
	 * 停止任意一个直播。
	 * @param liveId 直播id。
	 * @return 0表示调用成功，具体直播信息在后续回调中，其他请参见NativeErrors。
	 */
	public int stopLive(String liveId){
		Log.d(TAG, "stopLive, liveId:"+liveId );
		// Null and empty ids are rejected with Err_Invalid_Arg without calling native code.
		if(null==liveId || liveId.isEmpty()) {
			Log.e(TAG, "stopLive, invalid liveId.");
			return ErrorCode.Err_Invalid_Arg;
		}
		
		return nativestopLive(liveId);
	}
	
	/**
	 * 查询直播信息。
	 * @param liveId 直播id。
	 * @return 0表示调用成功，具体直播信息在后续回调中，其他请参见NativeErrors。
	 */
	public int getLiveInfo(String liveId){
		Log.d(TAG, "getLiveInfo, liveId:"+liveId );
		// Same id check as stopLive, before the native query.
		if(null==liveId || liveId.isEmpty()) {
			Log.e(TAG, "getLiveInfo, invalid liveId.");
			return ErrorCode.Err_Invalid_Arg;
		}
		
		return nativegetLiveInfo(liveId);
	}

	/**
	 * 直播信息批量查询。
	 * @param beginIndex 起始索引号。
	 * @param ncount 请求的个数。
	 * @param filter 条件过滤字符串,Json字符串。
	 * @return 0表示调用成功，具体直播信息在后续回调中，其他请参见NativeErrors。
	 */
	public int findLiveInfos(int beginIndex, int ncount, String filter){
		// Unlike the id-based calls, the arguments are passed on unchecked, so the index range and
		// the filter's content are left to native code.
		Log.d(TAG, "findLiveInfos, begindex:"+beginIndex+",ncount:"+ncount+",filter:"+filter);

		return nativefindLiveInfos(beginIndex, ncount, filter);
	}
	
	/**
	 * 删除任一个直播。
	 * @param liveId 直播id。
	 * @return 0表示调用成功，具体直播信息在后续回调中，其他请参见NativeErrors。
	 */
	public int deleteLive(String liveId){
		Log.d(TAG, "deleteLive, liveId:"+liveId );
		// Same id check as stopLive, before the native delete.
		if(null==liveId || liveId.isEmpty()) {
			Log.e(TAG, "deleteLive, invalid liveId.");
			return ErrorCode.Err_Invalid_Arg;
		}
		
		return nativedeleteLive(liveId);
	}
	
	private static native long nativegetAVDLive();
	private native long nativeCreateListener(Listener listener4native);
	private native void nativeFreeListener(long nativelistener);

	private native int nativecreateUserLive(LiveInfo info);
	private native int nativestopLive(String liveId);
	private native int nativegetLiveInfo(String liveId);
	private native int nativefindLiveInfos(int begindex, int ncount, String filter);
	private native int nativedeleteLive(String liveId);

	/**
	 * Creates the SDKListener and the Handler only when they are missing. The Handler is built
	 * inside the Runnable given to AVDEngine.runOnLoopThreadSync, and the method always returns
	 * true.
	 */
	private boolean initHandler() {
		if(listener4native==null){
			listener4native = new SDKListener();
		}
		
		if (listenerHandler == null) {
			AVDEngine.runOnLoopThreadSync(new Runnable() {
				public void run() {
					initHandler_main();
				}
			});
		}
		return true;
	}

	private boolean initHandler_main(){
		// The no-arg Handler constructor binds to the Looper of the thread running this code, so
		// every user callback is delivered on that thread, one message at a time.
		listenerHandler = new Handler() {
			public void handleMessage(Message msg) {
				Log.v(TAG, "handleMessage, msg:" + msg.toString()); 
				// With no user listener, the message goes to the base Handler, whose default
				// handleMessage does nothing, so the result is dropped.
				if (listener4cb == null) 
					super.handleMessage(msg);
				else {
					switch (msg.what)
					{
						case msg_onCreateUserLive:
							listener4cb.onCreateUserLive(msg.arg1, (LiveInfo)msg.obj);
							break;
						case msg_onStopLive:
							listener4cb.onStopLive(msg.arg1, (String)msg.obj);
							break;
						case msg_onLiveInfo:
							listener4cb.onLiveInfo(msg.arg1, (LiveInfo)msg.obj);
							break;
						case msg_onLiveInfos:
							// Reverses the packing in SDKListener.onLiveInfos: arg1 is the result,
							// arg2 the begin index and the Bundle's "ncount" entry the count;
							// getInt yields 0 if that key is absent.
							listener4cb.onLiveInfos(msg.arg1, msg.arg2, msg.getData().getInt("ncount"), (List<LiveInfo>)msg.obj);
							break;
						case msg_onDeleteLive:
							listener4cb.onDeleteLive(msg.arg1, (String)msg.obj);
							break;
					}
					super.handleMessage(msg);
				}
			}
		};

		return true;
	}

	/**
	 * 注册回调。
	 * @param listener 回调接口，为null表示取消回调。
	 * @return  总是返回true。
	 */
	public boolean setListener(Listener listener) {
		Log.d(TAG, "setListener, listener:" + listener + 
				",listener4native=" + listener4native +
				",listenerHandler=" + listenerHandler);

		if(null == listener) {
			dispose();
		}
		else {
			initWithCB(listener);
		}

		Log.v(TAG, "setListener, out:");
		return true;
	}
}
