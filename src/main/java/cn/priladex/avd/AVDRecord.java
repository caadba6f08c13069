/*
 * Wraps a native recording service behind a single shared instance. Create, stop, query, list and
 * delete requests go straight to native methods and return only a status code; their results come
 * back later through the Listener interface. Native code calls an SDKListener, which turns each
 * result into a Message for listenerHandler, and that Handler calls the user's listener on its own
 * thread. Results can reach the user only after setListener has been given a non-null listener,
 * and setListener(null) releases the native listener and clears the Java side. The enums declared
 * here are also used by the live-stream class for its audio and video settings.
 */
package cn.priladex.avd;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.List;
import java.util.Objects;

/**
 * 视频录制管理器
 */
public class AVDRecord {
	/**
	 * INSTANCE is built lazily on the first instance() call. A throw from the constructor surfaces
	 * there as ExceptionInInitializerError, and any later call gets NoClassDefFoundError.
	 */
	private static class SingletonHolder {
		static final AVDRecord INSTANCE = new AVDRecord(); 
	}

	private static final String TAG = "AVDRecord"; 
	/**
	 * Only the constructor assigns this, and it throws when the native lookup returns 0.
	 */
	private long nativeobj; ///AVDRecord c对象地址。
	/**
	 * Non-zero exactly while a native listener is registered through initWithCB and not yet freed
	 * by dispose.
	 */
	private long nativeListener; ///回调c++层，返回的对象。
	private Listener listener4cb; ///引用用户的回调对象。
	private Handler listenerHandler; ///回调线程的handler。
	private SDKListener listener4native; ///SDK回调对象。

	/**
	 * what codes shared by the SDKListener senders and the switch in initHandler_main; a mismatch
	 * would route a result to the wrong callback or to none.
	 */
	private static final int msg_onCreateUserRecord=1;
	private static final int msg_onStopRecord=2;
	private static final int msg_onRecordInfo=3;
	private static final int msg_onRecordInfos=4;
	private static final int msg_onDeleteRecord=5;
	
	/**
	* 媒体文件可以对应类型
	*/
	public static enum MediaFileType{
		/**
		 * RecordInfo's no-arg constructor defaults to mt_mp4.
		 */
		mt_mp4, ///mp4文件
		mt_webm ///webm文件
	}
	
	/**
	* 语音视频录制的录制音频类型 
	*/
	public static enum RecordAudioType{
		/**
		 * The position of each constant is what getAudioTypeValue returns, e.g. ra_user_all is 2,
		 * so order matters.
		 */
		ra_none, 	///不录制音频。
		ra_user_single, ///录制用户的单音频。
		ra_user_all ///录制每个用户的一路。
	}
	
	/**
	*语音视频录制的录制视频源类型 
	*/
	public static enum RecordVideoType{
		/**
		 * Positions here feed getVideoTypeValue: rv_main is 1 and rv_ass1 is 2.
		 */
		rv_none,  ///不录制视频
		rv_main, ///录制用户的主视频视频。
		rv_ass1, ///录制用户的第一路辅视频。
		rv_ass2 ///录制用户的第二路辅视频。
	}
	
	/**
	* 语音视频录制的状态 
	*/
	public static enum RecordStatus{
		rs_created, ///已创建但未启动。
		rs_recording, ///录制中。
		rs_availble, ///可用。
		rs_removed, ///已移除。
		rs_exception ///异常。
	}

	/**
	* AVDRecord单例。
	*/
	public static  AVDRecord instance()
	{
		return SingletonHolder.INSTANCE;
	}
	
	private AVDRecord() {
		this.nativeobj = nativegetAVDRecord();
		this.nativeListener = 0;
		this.listener4cb = null;
		this.listenerHandler = null;
		this.listener4native = null;
		if(0==nativeobj)
			throw new RuntimeException("Failed to Create AVDRecord!");
	}

	/**
	 * Replaces the user listener on each call. Native registration, the Handler and the
	 * SDKListener are created only while nativeListener is 0, so repeated calls reuse them.
	 */
	protected void initWithCB(Listener listener){///使能所有回调
		this.listener4cb = listener;
		if(0==nativeListener){
			initHandler();
			// Depends on initHandler having just created listener4native; the native side keeps
			// this object to report results.
			nativeListener = nativeCreateListener(this.listener4native);
			Log.d(TAG, "initWithCB, Create nativelistener:"+nativeListener);
		}
	}

	/**
	 * Native listener first, then the Java references, so the next initWithCB finds everything
	 * null and rebuilds it all.
	 */
	protected void dispose(){
		if(0!=nativeListener) {
			nativeFreeListener(nativeListener);
			this.nativeListener = 0;
		}
		this.listener4cb = null;
		this.listenerHandler = null;
		this.listener4native = null;
	}

	/**
	 * 录制启停、查询的通知接口。
	 */
	public interface Listener {
		/**
		 * 创建用户录制的响应。若创建了多个录制，根据recordId来区分。
		 * @param result.
		 *            0:表示成功，非0表示失败。
		 * @param info
		 *            录制的信息。
		 */
		public void onCreateUserRecord(int result, RecordInfo info);

		/**
		 * 请求停止录制。
		 * @param result.
		 *            0:表示成功，非0表示失败。
		 * @param recordId
		 *            录制的id。
		 */
		public void onStopRecord(int result, String recordId);

		/**
		 * 请求录制信息响应。
		 * @param result.
		 *            0:表示成功，非0表示失败。
		 * @param info
		 *            录制的信息。
		 */
		public void onRecordInfo(int result, RecordInfo info);

		/**
		 * 查询录制列表响应。
		 * @param result.
		 *            0:表示成功，非0表示失败。
		 * @param begindex 开始的下表值。
		 * @param ncount 请求的个数
		 * @param infos
		 *            录制的信息的列表。
		 */
		public void onRecordInfos(int result, int begindex,
				int ncount, List<RecordInfo> infos);

		/**
		 * 请求删除录制的响应。
		 * @param result.
		 *            0:表示成功，非0表示失败。
		 * @param recordId
		 *            录制的id。
		 */
		public void onDeleteRecord(int result, String recordId);
	}

	/**
	 * 实现listener的回调处理。
	 */
	private class SDKListener implements Listener{
		public SDKListener(){
		}
		
		@Override
		public void onCreateUserRecord(int result, RecordInfo info){
			// Copying the field to a local means the check and the send see the same Handler even
			// if dispose nulls the field concurrently; when it is null, the result is discarded.
			Handler h = listenerHandler;
			if(null != h) {
				// The handler reads result back from arg1 and the RecordInfo from obj.
				Message msg = Message.obtain(h,msg_onCreateUserRecord,result,0,info);
				h.sendMessage(msg);
			}
		}
		
		@Override
		public void onStopRecord(int result, String recordId){
			Handler h = listenerHandler;
			if(null != h) {
				Message msg = Message.obtain(h,msg_onStopRecord,result,0,recordId);
				h.sendMessage(msg);
			}
		}

		@Override
		public void onRecordInfo(int result, RecordInfo info){
			Handler h = listenerHandler;
			if(null != h) {
				Message msg = Message.obtain(h,msg_onRecordInfo,result,0,info);
				h.sendMessage(msg);
			}
		}
		
		@Override
		public void onRecordInfos(int result, int begindex, int ncount, List<RecordInfo> infos){
			Handler h = listenerHandler;
			if(null != h) {
				// begindex goes in arg2 and ncount in the message's data, so both reach the handler
				// with result and the list.
				Message msg = Message.obtain(h,msg_onRecordInfos,result,begindex,infos);
				msg.getData().putInt("ncount", ncount);
				h.sendMessage(msg);
			}
		}
		
		@Override
		public void onDeleteRecord(int result, String recordId){
			Handler h = listenerHandler;
			if(null != h) {
				Message msg = Message.obtain(h,msg_onDeleteRecord,result,0,recordId);
				h.sendMessage(msg);
			}
		}
	}

	
	/**
	 * Value holder for one recording. The no-arg constructor sets Strings to empty, size and
	 * duration to 0, fileType to mt_mp4, the media types to none and status to rs_created.
	 */
	public static class RecordInfo{
		String id;///id
		String name;///名称
		String description;///描述
		String tags;///tags
		String userId;///用户信息
		MediaFileType fileType;///文件类型
		RecordAudioType audioType;///录制音频方式
		RecordVideoType videoType;///录制视频方式
		String url;///资源地址
		long size;///总大小
		String createTime; //(日期字符串)
		long duration; //时长
		RecordStatus status;//录制状态
		String roomId;//会议ID

		public RecordInfo(){
			id=""; name=""; description=""; tags=""; userId="";
			fileType=MediaFileType.mt_mp4;
			audioType=RecordAudioType.ra_none;
			videoType=RecordVideoType.rv_none;
			url=""; size=0;
			createTime=""; duration=0;
			status=RecordStatus.rs_created; roomId="";
		}
		
		/**
		 * size and duration arrive as ints and widen to the long fields, so values above
		 * Integer.MAX_VALUE cannot be passed in through this constructor.
		 */
		protected RecordInfo(MediaFileType fileType, RecordAudioType audioType, RecordVideoType videoType, 
				RecordStatus status, int size, int duration,
				String id, String name, String description, String tags,
				String userId, String createTime, String roomId, String url) {
			super();
			
			this.fileType = fileType;
			this.audioType = audioType;
			this.videoType = videoType;
			this.size = size;
			this.duration = duration;
			this.id = id;
			this.status = status;
			this.name = name;
			this.description = description;
			this.tags=tags;
			this.userId = userId;
			this.url = url;
			this.createTime = createTime;
			this.roomId = roomId;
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
		
		public MediaFileType getFileType(){
			return this.fileType;
		}
		
		public void setFileType(MediaFileType type){
			this.fileType=type;
		}
		
		public RecordAudioType getAudioType() {
			return this.audioType;
		}
		
		/**
		 * Returns the ordinal, e.g. ra_none gives 0; a null audioType throws NullPointerException.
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
		 * Ordinal of the video type, e.g. rv_ass2 gives 3; a null videoType throws
		 * NullPointerException.
		 */
		public int getVideoTypeValue() {
			return this.videoType.ordinal();
		}
		
		public void setVideoType(RecordVideoType type){
			this.videoType=type;
		}

		public String getUrl() {
			return url;
		}

		public long getSize() {
			return size;
		}

		public String getCreateTime(){
			return this.createTime;
		}
		
		public long getDuration() {
			return duration;
		}

		public RecordStatus getStatus(){
			return this.status;
		}
		
		public String getRoomId(){
			return this.roomId;
		}

		public void setRoomId(String roomid){
			this.roomId=roomid;
		}
		
		/**
		 * Only the id decides equality and the hash code.
		 */
		@Override
		public boolean equals(Object o){
			// A null or foreign-type argument yields false; ids that are both null count as equal.
			RecordInfo ri = o instanceof RecordInfo ? (RecordInfo)o : null;
			if(null==ri)
				return false;
			return Objects.equals(ri.getId(), this.getId());
		}

		@Override
		public int hashCode(){
			// A null id hashes to 0, consistent with equals treating null ids as equal.
			return Objects.hashCode(this.getId());
		}

		@Override
		public String toString() {
			return "RecordInfo: id=" + id + ",name=" + name + ",userId=" + userId + 
					",audio=" + audioType + ",video=" + videoType + ",status=" + status;
		}
		
		/**
		 * True only for a non-null, non-empty id, which the no-arg constructor does not provide.
		 */
		public boolean isValid(){
			return (id!=null && !id.isEmpty());
		}
		
	};
	
	/**
	 * 启动给该用户的录制。
	 * @param info 录制信息。目前RecordInfo中必须包括：
	 * 	roomId(指定录制的会议）; name(录制名称）；userId（用户ID）。
	 * @return 0表示调用成功，具体录制信息在回调中，其他信息见NativeErrors
	 */
	public int createUserRecord(RecordInfo info) {
		// A null info fails with NullPointerException at toString() before native code runs; the
		// required fields named above are not checked here.
		Log.d(TAG, "createUserRecord, info:"+info.toString() );
		return nativecreateUserRecord(info);
	}
	
	/**
	 * 停止录制。
	 * @param recordId 录制id。
	 * @return 0表示调用成功，具体录制信息在后续回调中，其他请参见NativeErrors。
	 */
	public int stopRecord(String recordId){
		Log.d(TAG, "stopRecord, recordId:"+recordId );
		// Rejects null or empty ids with Err_Invalid_Arg, skipping the native call.
		if(null==recordId || recordId.isEmpty()) {
			Log.e(TAG, "stopRecord, invalid recordId.");
			return ErrorCode.Err_Invalid_Arg;
		}
		
		return nativestopRecord(recordId);
	}
	
	/**
	 * 查询录制信息。
	 * @param recordId 录制id。
	 * @return 0表示调用成功，具体录制信息在后续回调中，其他请参见NativeErrors。
	 */
	public int getRecordInfo(String recordId){
		Log.d(TAG, "getRecordInfo, recordId:"+recordId );
		// Same guard as stopRecord.
		if(null==recordId || recordId.isEmpty()) {
			Log.e(TAG, "getRecordInfo, invalid recordId.");
			return ErrorCode.Err_Invalid_Arg;
		}
		
		return nativegetRecordInfo(recordId);
	}

	/**
	 * 录制信息批量查询。
	 * @param begindex 起始索引号。
	 * @param ncount 请求的个数。
	 * @param filter 条件过滤字符串,Json字符串。
	 * @return 0表示调用成功，具体录制信息在后续回调中，其他请参见NativeErrors。
	 */
	public int findRecordInfos(int begindex, int ncount, String filter){
		// No Java-side checks: index, count and filter go to native code exactly as given.
		Log.d(TAG, "findRecordInfos, begindex:"+begindex+",ncount:"+ncount+",filter:"+filter);

		return nativefindRecordInfos(begindex, ncount, filter);
	}
	
	/**
	 * 删除录制。
	 * @param recordId 录制id。
	 * @return 0表示调用成功，具体录制信息在后续回调中，其他请参见NativeErrors。
	 */
	public int deleteRecord(String recordId){
		Log.d(TAG, "deleteRecord, recordId:"+recordId );
		// Same guard as stopRecord.
		if(null==recordId || recordId.isEmpty()) {
			Log.e(TAG, "deleteRecord, invalid recordId.");
			return ErrorCode.Err_Invalid_Arg;
		}
		
		return nativedeleteRecord(recordId);
	}
	
	private static native long nativegetAVDRecord();
	private native long nativeCreateListener(Listener listener);
	private native void nativeFreeListener(long listener);

	private native int nativecreateUserRecord(RecordInfo info);
	private native int nativestopRecord(String recordId);
	private native int nativegetRecordInfo(String recordId);
	private native int nativefindRecordInfos(int begindex, int ncount, String filter);
	private native int nativedeleteRecord(String recordId);

	/**
	 * Builds only what is missing: the SDKListener, then the Handler via a Runnable passed to
	 * AVDEngine.runOnLoopThreadSync; always returns true.
	 */
	private boolean initHandler() {
		if(listener4native==null){
			listener4native = new SDKListener();
		}
		
		if (listenerHandler == null) {
			AVDEngine.runOnLoopThreadSync(new Runnable(){
				public void run() {
					initHandler_main();
				}
			});
		}
		return true;
	}

	private boolean initHandler_main(){
		// Created with the no-arg constructor, so it binds to the Looper of the thread executing
		// initHandler_main, and all user callbacks run on that thread in queue order.
		listenerHandler = new Handler() {
			public void handleMessage(Message msg) {
				Log.v(TAG, "handleMessage, msg:" + msg.toString()); 
				// Without a user listener the message is passed to the base Handler, whose default
				// handleMessage is empty, so nothing is delivered.
				if (listener4cb == null) 
					super.handleMessage(msg);
				else {
					switch (msg.what)
					{
						case msg_onCreateUserRecord:
							listener4cb.onCreateUserRecord(msg.arg1, (RecordInfo)msg.obj);
							break;
						case msg_onStopRecord:
							listener4cb.onStopRecord(msg.arg1, (String)msg.obj);
							break;
						case msg_onRecordInfo:
							listener4cb.onRecordInfo(msg.arg1, (RecordInfo)msg.obj);
							break;
						case msg_onRecordInfos:
							// Unpacks what SDKListener.onRecordInfos stored: result from arg1,
							// begin index from arg2, count from the Bundle key "ncount" (0 if
							// missing) and the list from obj.
							listener4cb.onRecordInfos(msg.arg1, msg.arg2, msg.getData().getInt("ncount"), (List<RecordInfo>)msg.obj);
							break;
						case msg_onDeleteRecord:
							listener4cb.onDeleteRecord(msg.arg1, (String)msg.obj);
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
