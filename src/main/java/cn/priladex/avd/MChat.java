/*
 * Wraps the native chat module of a Room and relays its callbacks to the app on the engine's loop
 * thread. Native code calls SDKListener, which packs each chat Message into an android.os.Message
 * and posts it to listenerHandler. That handler is created on the loop thread by initHandler and
 * calls the app's listener4cb. The constructor calls setListener(null), so the native listener and
 * handler exist from construction, and later setListener calls only replace listener4cb. dispose
 * frees the native listener and zeroes both native handles.
 */
package cn.priladex.avd;

import android.os.Handler;
import android.util.Log;

import java.util.List;

public class MChat extends Module
{
    private static final String TAG = "MChat";

    /**
     * Handle returned by nativeCreateListener. Zero means no native listener has been created yet,
     * and setListener uses that test so it creates one only once.
     */
    private long nativeListener = 0;
    private Listener listener4cb = null; // callback listener
    private Handler listenerHandler = null; // handler for callback listener
    /**
     * Passed to nativeCreateListener as the object that native code calls back into, so it has to
     * stay referenced for as long as the native listener exists.
     */
    private SDKListener listener4native = null; // sdk wrapper listener,
                                                // don't destroy it.

    public interface Listener
    {
        public void onPublicMessage(Message message);

        public void onPrivateMessage(Message message);
    }

    /**
     * Native-facing listener. Each callback only enqueues the event, so listener4cb runs on the
     * handler's thread rather than on the thread that delivered the event. Events that arrive
     * while listenerHandler is still null are dropped.
     */
    private class SDKListener implements Listener
    {
        public SDKListener()
        {
        }

        @Override
        public void onPublicMessage(Message message)
        {
            if (null != listenerHandler)
            {
                // Message.obtain with a handler sets that handler as the target. The chat Message
                // rides in obj under the what code msg_onPublicMessage.
                android.os.Message msg = android.os.Message.obtain(
                        listenerHandler, msg_onPublicMessage, message);
                listenerHandler.sendMessage(msg);
            }
        }

        @Override
        public void onPrivateMessage(Message message)
        {
            if (null != listenerHandler)
            {
                android.os.Message msg = android.os.Message.obtain(
                        listenerHandler, msg_onPrivateMessage, message);
                listenerHandler.sendMessage(msg);
            }
        }
    }

    protected MChat(final Room room)
    {
        // The native chat handle is taken from the room and handed to Module together with
        // Type.chat. The log line then reads it back as nativeobj.
        super(room, Type.chat, room.nativegetMChat());
        Log.d(TAG, "MChat, nativeChat:" + this.nativeobj);
        // Registers the native listener right away with no app listener. Chat events that arrive
        // before the app calls setListener reach the handler and are discarded there.
        this.setListener(null);
    }

    public static MChat getChat(final Room room)
    {
        return (MChat) (room.getModule(Type.chat));
    }

    @Override
    protected void dispose()
    {
        // Frees the native listener only if one was created. Zeroing the handle afterwards means a
        // repeated dispose skips nativeFreeListener.
        if (0 != this.nativeListener)
        {
            nativeFreeListener(this.nativeListener);
        }
        this.nativeListener = 0;
        this.nativeobj = 0;
    }

    /**
     * Stores the app listener, where null stops delivery. On the first call only, it builds the
     * handler and the native listener. initHandler must run before nativeCreateListener so that
     * listener4native is not null when it is passed. Returns true in every case.
     */
    public boolean setListener(final Listener listener)
    {
        Log.d(TAG, "setListener, listener:" + listener
                + ",listener4native=" + listener4native
                + ",listenerHandler=" + listenerHandler);
        this.listener4cb = listener;
        if (0 == this.nativeListener)
        {
            this.initHandler();
            this.nativeListener = this.nativeCreateListener(listener4native);
            Log.d(TAG, "setListener, Create nativelistener:" + this.nativeListener);
        }
        Log.v(TAG, "setListener, out:");
        return true;
    }

    // 发送公聊消息
    public int sendPublicMessage(final String message)
    {
        Log.d(TAG, "MChat, sendPublicMessage, message:" + message);
        return nativesendPublicMessage(message);
    }

    // 发送私聊消息
    public int sendPrivateMessage(final String message, final String toId)
    {
        Log.d(TAG, "MChat, sendPrivateMessage, message:" + message
                + ",toId:" + toId);
        return nativesendPrivateMessage(message, toId);
    }

    // get public messages from room, return the list of Message
    public List<Message> getPublicHistoryMessage(boolean reverse,
            final int beginIndex, final int nCount)
    {
        Log.d(TAG, "MChat, getPublicHistoryMessage, begindex:" + beginIndex
                + ",ncount:" + nCount);
        // reverse, beginIndex and nCount are passed to native code unchanged, with no range check
        // on this side. The returned list comes back as is.
        return nativegetPublicHistoryMessage(reverse, beginIndex, nCount);
    }

    // get private messages with a user from room, return the list of Message
    public List<Message> getPrivateHistoryMessage(final String userId,
            boolean reverse, final int beginIndex, final int nCount)
    {
        Log.d(TAG, "MChat, getPrivateHistoryMessage, begindex:" + beginIndex
                + ",ncount:" + nCount);
        // Same as the public history call, but userId is forwarded as well to pick out the
        // conversation with that user.
        return nativegetPrivateHistoryMessage(userId, reverse, beginIndex, nCount);
    }

    /**
     * Value object for one chat message. The constructor sets all four fields, and setMessage is
     * the only way to change one afterwards.
     */
    public static class Message
    {
        private int     timestamp;      // 发送时间
        private String  fromId;         // 来源
        private String  fromName;       // 名称
        private String  message;        // 内容

        protected Message(final int timestamp, final String fromId,
                final String fromName, final String message)
        {
            this.timestamp = timestamp;
            this.fromId = fromId;
            this.fromName = fromName;
            this.message = message;
        }

        public int getTimeStamp()
        {
            return this.timestamp;
        }

        public String getFromId()
        {
            return this.fromId;
        }
        
        public String getFromName()
        {
            return this.fromName;
        }

        public String getMessage()
        {
            return this.message;
        }

        public void setMessage(final String message)
        {
            this.message = message;
        }

        /**
         * The text includes timestamp, fromId and message but not fromName.
         */
        public String toString()
        {
            return "Message: ts=" + timestamp

            + ",from=" + fromId + ",msg=" + message;
        }
    }

    // --------------------------handler communication between thread
    private static final int msg_onPublicMessage = 1;
    /**
     * what codes that tell the two event kinds apart on listenerHandler. They only need to differ
     * from each other within this class.
     */
    private static final int msg_onPrivateMessage = 2;

    /**
     * Creates the SDKListener once, then builds the handler on AVDEngine's loop thread if none
     * exists yet. Both null checks make repeated calls harmless.
     */
    private boolean initHandler()
    {
        if (null == this.listener4native)
        {
            this.listener4native = new SDKListener();
        }
        if (null == this.listenerHandler)
        {
            // A Handler built with no arguments binds to the Looper of the thread that constructs
            // it. Creating it inside this runnable ties every delivery to the thread that runs the
            // runnable.
            AVDEngine.runOnLoopThreadSync(new Runnable()
            {
                @Override
                public void run()
                {
                    initHandler_main();
                }
            });
        }
        return true;
    }

    private boolean initHandler_main()
    {
        this.listenerHandler = new Handler()
        {
            @Override
            public void handleMessage(final android.os.Message msg)
            {
                Log.v(TAG, "handleMessage, msg:" + msg.toString());
                // With no app listener set, the message is consumed here, so events during that
                // time are lost rather than kept for later.
                if (null == listener4cb)
                {
                    super.handleMessage(msg);
                    return;
                }

                switch (msg.what)
                {
                case msg_onPublicMessage:
                {
                    // msg.obj is the chat Message that SDKListener.onPublicMessage posted with
                    // this what code.
                    listener4cb.onPublicMessage((MChat.Message)msg.obj);
                    break;
                }
                case msg_onPrivateMessage:
                {
                    listener4cb.onPrivateMessage((MChat.Message)msg.obj);
                    break;
                }
                default:
                    break;
                }

                super.handleMessage(msg);
            }
        };
        return true;
    }

    private native long nativeCreateListener(Listener listener);
    private native void nativeFreeListener(long nativeListener);
    private native int nativesendPublicMessage(String message);
    private native int nativesendPrivateMessage(String message, String to_conf_id);
    private native List<Message> nativegetPublicHistoryMessage(
            boolean direction, int begindexMessage, int countNumber);
    private native List<Message> nativegetPrivateHistoryMessage(final String userId,
            boolean direction, int begindexMessage, int countNumber);
}
