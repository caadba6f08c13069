/*
 * Controls the local microphone, speaker mute, remote microphones and audio-level monitoring of a
 * Room through native calls on the module handle the room supplies. Status and result events from
 * native code go through SDKListener, which posts them to a Handler created on the engine loop
 * thread, where they reach the app Listener. Mixed audio data takes a separate path: SDKListener
 * passes it straight to the MixerDataListener on the calling thread, with no Handler in between.
 * The constructor creates the native listener up front through setListener(null), so
 * setMixerDataListener has a handle to register. Each instance owns an AudioRoute set to automatic
 * routing and resets it on dispose.
 */
package cn.priladex.avd;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * 音频管理
 */
public class MAudio extends Module {

    private static final String TAG = "MAudio";

    public interface Listener {
        /**
         * 麦克风状态消息
         * 
         * @param status
         *            - 消息.
         * @param operUserId
         *            - 操作者ID.
         **/
        public void onMicrophoneStatusNotify(Device.DeviceStatus status,
                String operUserId);

        /**
         * AVD音频事件回调.在 {@link openMicrophone} 接口调用后，接收是否打开音频成功
         * 
         * @param error_code
         *            - 返回0表示连接成功, 返回其他值表示失败, 具体错误码见 {@link STATUS}
         **/
        public void onOpenMicrophoneResult(int error_code);

       
        /**
         * 音频电平监测通知.
         * 
         * @param inf
         *            - .
         */
        public void onAudioLevelMonitorNotify(AudioInfo inf);
        
        /**
         * 关闭麦克风.在 {@link closeMicrophone} 接口调用后，接收是否关闭麦克风成功
         * 
         * @param error_code
         *            - 0表示关闭成功, 返回其他值表示失败, 具体错误码见 {@link STATUS}
         **/
        public void onCloseMicrophoneResult(int error_code);

    }
    
    /**
     * Receives raw mixed audio; these calls come straight from SDKListener without passing through
     * the Handler, so implementations run on the thread that produced the data.
     */
    public interface MixerDataListener {
        /**
         * 音频参数.
         * 
         * @param audio_sample_rate
         *            - 采样率.
         * @param auido_channels
         *            - 声道数.
         */
         void onAudioParam(
                 int audio_sample_rate, int auido_channels);

        /**
         * 取得音频数据通知.
         * 
         * @param timestamp
         *            - 时间戳.
         * @param buffer
         *            - 音频数据.
         * @param buffer_size
         *            - 音频数据长度.
         */
        void onAudioData(long timestamp, byte[] buffer,
                int buffer_size);
    }

    
    /**
     * Native listener handle, created once during the constructor's setListener call; 0 means
     * freed.
     */
    private long nativeListener = 0;
    private Listener listener4cb = null;
    private Handler listenerHandler = null;
    private SDKListener listener4native = null;
    private AudioRoute audioRoute;

    /**
     * Mixer data callback; when it is null, setMixerDataListener tells the native side to stop
     * sending data by passing 0.
     */
    private MixerDataListener listener4datacb = null;

    /**
     * The single object the native side calls for both kinds of event: the four Listener events
     * are posted as Messages and dropped if no Handler exists yet, while the two mixer methods
     * forward synchronously.
     */
    private class SDKListener implements
            Listener, MixerDataListener  {

        public SDKListener() {
        }

        @Override
        public void onAudioParam(int sampleRate, int channels) {
            // Copies the field into a local so that a concurrent setMixerDataListener(null)
            // between the check and the call cannot cause a null dereference.
            MixerDataListener datacb = listener4datacb;
            if(null != datacb){
                datacb.onAudioParam(sampleRate,channels);    
            }
        }

        @Override
        public void onAudioData(long timestamp, byte[] buffer_data, int buffer_size) {
            MixerDataListener datacb = listener4datacb;
            if(null != datacb){
                datacb.onAudioData(timestamp,buffer_data,buffer_size);
            }
        }
        
        @Override
        public void onMicrophoneStatusNotify(Device.DeviceStatus status,
                String operUserId) {
            if (listenerHandler != null) {
                // The status goes in arg1 as its ordinal and the operator id in obj; the handler
                // rebuilds the enum with values()[arg1], so the order of DeviceStatus must stay
                // fixed.
                Message msg = Message.obtain(listenerHandler,
                        msg_onMicrophoneStatusNotify, status.ordinal(), 0,
                        operUserId);
                listenerHandler.sendMessage(msg);
            }
        }

        @Override
        public void onOpenMicrophoneResult(int error_code) {
            if (listenerHandler != null) {
                Message msg = Message.obtain(listenerHandler,
                        msg_onOpenMicrophoneResult, error_code, 0);
                listenerHandler.sendMessage(msg);
            }
        }

        @Override
        public void onCloseMicrophoneResult(int error_code) {
            if (listenerHandler != null) {
                Message msg = Message.obtain(listenerHandler,
                        msg_onCloseMicrophoneResult, error_code, 0);
                listenerHandler.sendMessage(msg);
            }
        }

        @Override
        public void onAudioLevelMonitorNotify(AudioInfo inf){
            // The AudioInfo report travels in obj and is cast back in the handler.
            if (listenerHandler != null) {
                Message msg = Message.obtain(listenerHandler,
                        msg_onAudioLevelMonitorNotify, inf);
                listenerHandler.sendMessage(msg);
            }
        }
    };

    /**
     * Binds to the audio module handle that the room's native side returns.
     */
    protected MAudio(Room pRoom) {
        super(pRoom, Module.Type.audio, pRoom.nativegetMAudio());

        Log.d(TAG, "MAudio, nativeAudio:" + nativeobj);

        // Called with null so the handler and native listener exist before the app sets a
        // listener; the handler discards events that arrive before then.
        setListener(null);
        audioRoute = new AudioRoute();
        // Audio routing starts in automatic mode.
        audioRoute.setAutoRoute(true);
    }

    public static MAudio getAudio(Room room) {

        // Returns the module the room already holds; the cast assumes the audio slot holds an
        // MAudio.
        return (MAudio) room.getModule(Type.audio);
    }

    @Override
    protected void dispose() {
        Log.d(TAG, "dispose, out:");

        // Resets the routing mode before dropping the AudioRoute; the route getters and setters
        // need a non-null audioRoute, so they must not be called after dispose.
        if (null != audioRoute) {
            audioRoute.resetSourceMode();
            audioRoute = null;
        }

        // The native listener is freed only if one exists, and both handles are then zeroed, so a
        // second dispose frees nothing.
        if (0 != nativeListener) {
            nativeFreeListener(nativeListener);
        }
        nativeListener = 0;
        nativeobj = 0;

        Log.v(TAG, "dispose, out:");
    }

    /**
     * 设置监听.
     * 
     * @param listener
     *            - 监听器.
     * 
     * @return 返回true表示设置成功.
     */
    public boolean setListener(Listener listener) {
        Log.d(TAG, "setListener, listener:" + listener + ",listener4native="
                + listener4native + ",listenerHandler=" + listenerHandler);

        listener4cb = listener;

        // Only the first call, made from the constructor, builds the handler and the native
        // listener; later calls only replace listener4cb, and true is returned in every case.
        if (0 == nativeListener) {
            initHandler();
            nativeListener = nativeCreateListener(listener4native);
            
            Log.d(TAG, "setListener, Create nativelistener:" + nativeListener);
        }

        Log.v(TAG, "setListener, out:");

        return true;
    }

    /**
     * 打开麦克.
     * 
     * @return 返回0表示成功, 返回其他值表示失败, 具体错误码见 {@link STATUS}
     */
    public int openMicrophone() {
        Log.d(TAG, "openMicrophone,");
        int ret = nativeopenMicrophone();
    	Log.v(TAG, "openMicrophone, out:");
    	return ret;
    }

    /**
     * 关闭麦克.
     * 
     * @return 返回0表示成功, 返回其他值表示失败, 具体错误码见 {@link STATUS }
     */
    public int closeMicrophone() {
        Log.d(TAG, "closeMicrophone,");
        int ret = nativecloseMicrophone();
    	Log.v(TAG, "closeMicrophone, out:");
    	return ret;
    }

    public Device.DeviceStatus getMicrophoneStatus() {

        return nativegetMicrophoneStatus();
    }

    public boolean isOpenMicrophone() {

        // Relies on the order of DeviceStatus: any status at or after published counts as open, so
        // reordering the enum changes this result.
        return getMicrophoneStatus().ordinal() >= Device.DeviceStatus.published.ordinal();
    }

    public boolean isAutoRoute() {
        
        return audioRoute.isAutoRoute();
    }

    public void setAutoRoute(boolean autoRoute) {
        
        audioRoute.setAutoRoute(autoRoute);
    }

    public boolean isHandFree() {
        
        return audioRoute.isHandFree();
    }

    public void setHandFree(boolean handFree) {
        
        audioRoute.setHandFree(handFree);
    }

    /**
     * 静音.
     * 
     * @return 返回0表示成功, 返回其他值表示失败, 具体错误码见 {@link STATUS}
     */
    public int muteMicrophone() {
        Log.d(TAG, "muteMicrophone,");

        return nativemuteMicrophone();
    }

    /**
     * 取消静音.
     * 
     * @return 返回0表示成功, 返回其他值表示失败, 具体错误码见 {@link STATUS}
     */
    public int unmuteMicrophone() {
        Log.d(TAG, "unmuteMicrophone,");

        return nativeunmuteMicrophone();
    }

    public boolean ismuteMicrophone() {

        return nativeismuteMicrophone();
    }

    /**
     * 扬声器静音.
     * 
     * @return 返回0表示成功, 返回其他值表示失败, 具体错误码见 {@link STATUS}
     */
    public int muteSpeaker() {
        Log.d(TAG, "muteSpeaker,");

        return nativemuteSpeaker();
    }

    /**
     * 取消扬声器静音.
     * 
     * @return 返回0表示成功, 返回其他值表示失败, 具体错误码见 {@link STATUS}
     */
    public int unmuteSpeaker() {
        Log.d(TAG, "unmuteSpeaker,");

        return nativeunmuteSpeaker();
    }

    public boolean ismuteSpeaker() {

        return nativeismuteSpeaker();
    }
    
    public Device.DeviceStatus getRemoteMicrophoneStatus(String userId) {

        return nativegetRemoteMicrophoneStatus(userId);
    }

    /**
     * 远程打开麦克风.
     * 
     * @param userId
     *            - 远端用户id.
     * 
     * @return 返回0表示成功, 返回其他值表示失败, 具体错误码见 {@link STATUS}
     */
    public int remotecmdOpenMicrophone(String userId) {
        Log.d(TAG, "remotecmdOpenMicrophone,userId:" + userId);

        return nativeremotecmdOpenMicrophone(userId);
    }

    public int remotecmdCloseMicrophone(String userId) {
        Log.d(TAG, "remotecmdCloseMicrophone,userId:" + userId);

        return nativeremotecmdCloseMicrophone(userId);
    }

    /**
     * 监测音频电平.
     * 
     * @return 返回0表示成功, 返回其他值表示失败, 具体错误码见 {@link STATUS}
     */
    public int monitorAudioLevel() {

        return nativemonitorAudioLevel();
    }
    
    public int unmonitorAudioLevel() {

        return nativeunmonitorAudioLevel();
    }

    public boolean ismonitorAudioLevel() {

        return nativeismonitorAudioLevel();
    }

      
    public int setMixerDataListener(MixerDataListener listener) {
        Log.i(TAG, "setMixerDataListener, cb:" + listener);

        listener4datacb = listener;
        
        // Passing the native listener handle turns data delivery on and 0 turns it off; for
        // example, setMixerDataListener(null) sends 0.
        return nativesetMixerDataListener((null == listener4datacb ? 0 : nativeListener));
    }
    
    
    /**
     * Creates the SDKListener once and the Handler once; the Handler is built via
     * AVDEngine.runOnLoopThreadSync, so the no-arg Handler binds to that loop thread's Looper.
     */
    private boolean initHandler() {

        if (null == listener4native) {

            listener4native = new SDKListener();
        }
        
        if (null == listenerHandler){
            AVDEngine.runOnLoopThreadSync(new Runnable() {
                public void run(){
                		
                	initHandler_main();
                }
            });
        }
        
        return true;
    }

    private boolean initHandler_main() {
        listenerHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Log.v(TAG, "handleMessage, msg:" + msg.toString());
                
                // Reads the listener once per message, so the same listener handles the whole
                // dispatch even if setListener runs on another thread in the meantime.
                Listener listener = listener4cb;
                if(null == listener){
                    super.handleMessage(msg);
                    return;
                }
                
                switch (msg.what) {
                case msg_onMicrophoneStatusNotify:
                    listener.onMicrophoneStatusNotify(
                            Device.DeviceStatus.values()[msg.arg1],
                            (String) msg.obj);
                    break;

                case msg_onOpenMicrophoneResult:
                    listener.onOpenMicrophoneResult(msg.arg1);
                    break;

                case msg_onCloseMicrophoneResult:
                    listener.onCloseMicrophoneResult(msg.arg1);
                    break;
                    
                case msg_onAudioLevelMonitorNotify:
                    listener.onAudioLevelMonitorNotify((AudioInfo)msg.obj);
                    break;

                default: {
                    break;
                }
                }
                
                super.handleMessage(msg);
                
            }
        };
        
        return true;
    }

    private native long nativeCreateListener(Listener listener);

    private native void nativeFreeListener(long listener);

    private native int nativeopenMicrophone();

    private native int nativecloseMicrophone();

    private native Device.DeviceStatus nativegetMicrophoneStatus();

    private native int nativemuteMicrophone();

    private native int nativeunmuteMicrophone();

    private native boolean nativeismuteMicrophone();

    private native int nativemuteSpeaker();

    private native int nativeunmuteSpeaker();

    private native boolean nativeismuteSpeaker();

    private native Device.DeviceStatus nativegetRemoteMicrophoneStatus(String userId);

    private native int nativeremotecmdOpenMicrophone(String userId);

    private native int nativeremotecmdCloseMicrophone(String userId);

    private native int nativemonitorAudioLevel();

    private native boolean nativeismonitorAudioLevel();

    private native int nativeunmonitorAudioLevel();

    private native int nativesetMixerDataListener(long listener);

    /**
     * Codes for this class's own Handler only; they must be distinct from each other but need not
     * match Livecast's codes, because each class dispatches on its own Handler.
     */
    private static final int msg_onMicrophoneStatusNotify = 1;
    private static final int msg_onOpenMicrophoneResult = 3;
    private static final int msg_onCloseMicrophoneResult = 4;
    private static final int msg_onAudioLevelMonitorNotify = 2;

    /**
     * 麦克状态信息回调.
     * 
     */
     public static class AudioInfo {
            /**
             * Levels from one monitoring report; getActiveStreams never returns null, because both
             * constructors store a non-null map.
             */
            private Map<String, Integer> active_streams;
            private int input_level;
            private int output_level;
            
            /**
             * The raw HashMap is taken as is, with its entries assumed to be String keys and
             * Integer values; a null map is replaced by an empty one.
             */
            protected AudioInfo(HashMap active_streams, int input_level, int output_level){
                if(null == active_streams){
                    this.active_streams = new HashMap<String, Integer>(); 
                }else{
                    this.active_streams = active_streams; 
                }
                
                this.input_level = input_level;
                this.output_level = output_level;
            }
            
            protected AudioInfo(){
                this.active_streams = new HashMap<String, Integer>(); 
                this.input_level = 0;
                this.output_level = 0;
            }
            
            public int getInputLevel(){
                
                return input_level;
            }
            
            public int getOutputLevel(){
                
                return output_level;
            }
            
            public Map<String, Integer> getActiveStreams(){
                
                return active_streams;
            }
            
            /**
             * Leaves the active streams out; for example, it produces "AudioInfo:
             * input_level=5,output_level=3".
             */
            @Override
            public String toString() {    

                final String stSeparator = ",";
                StringBuilder result = new StringBuilder();
                
                result.append("AudioInfo: ");
                result.append("input_level=").append(input_level).append(stSeparator);
                result.append("output_level=").append(output_level);

                return result.toString();
            }
      }
}
