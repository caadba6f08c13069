/*
 * Wraps the native screen-sharing module of a Room. It subscribes to and unsubscribes from remote
 * screens, lists published and subscribed screens, and attaches VideoRenderer instances to them.
 * Native callbacks reach SDKListener, which turns each one into an android.os.Message on
 * listenerHandler. That handler is built on the engine's loop thread, unpacks the fields and calls
 * the app's listener4cb. Renderers are recorded both in the room's getLocalCameraSwith() registry
 * and natively, so attach and detach update both places. When a screen is unpublished, the handler
 * detaches its renderer before telling the app.
 */
package cn.priladex.avd;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.List;

public class MScreen extends Module
{
    private static final String TAG = "MScreen";

    /**
     * Native listener handle. Zero means none has been created yet, and setListener and dispose
     * both test for that.
     */
    private long nativeListener = 0;
    private Listener listener4cb = null; // callback listener
    private Handler listenerHandler = null; // handler for callback listener
    /**
     * The object native code calls back into. It is handed to nativeCreateListener and must stay
     * referenced while that native listener lives.
     */
    private SDKListener listener4native = null; // sdk wrapper listener,
                                                // don't destroy it.

    public interface Listener
    {
        public void onScreenStatusNotify(Device.DeviceStatus status, String screenId);

        public void onScreenDataNotify(int codeRate, String monitorRate,
                String fromUserId);

        public void onPublishScreenNotify(ScreenWindow window);

        public void onUnpublishScreenNotify(ScreenWindow window);

        public void onSubscribeResult(int result, String description);

        public void onUnsubscribeResult(int result, String screenId);
    }

    /**
     * Each callback packs its arguments into message fields. Ints go in arg1, a single string or
     * window goes in obj, and the three-value data event goes in a Bundle, because a Message has
     * only one obj slot.
     */
    private class SDKListener implements Listener
    {
        public SDKListener()
        {
        }

        @Override
        public void onScreenStatusNotify(final Device.DeviceStatus status,
                final String screenId)
        {
            if (null != listenerHandler)
            {
                // The enum travels as its ordinal in arg1 and is rebuilt with values()[arg1]. For
                // example, ordinal 1 comes back as values()[1], the same constant, as long as both
                // sides use the same enum.
                android.os.Message message = android.os.Message.obtain(
                        listenerHandler, msg_onScreenStatusNotify,
                        status.ordinal(), 0, screenId);
                listenerHandler.sendMessage(message);
            }
        }

        @Override
        public void onScreenDataNotify(final int codeRate,
                final String monitorRate, final String fromUserId)
        {
            if (null != listenerHandler)
            {
                // Three values need carrying, so obtainMessage puts them in a Bundle. codeRate is
                // stored under the key level and monitorRate under description.
                android.os.Message message = obtainMessage(msg_onScreenDataNotify, codeRate, monitorRate, fromUserId);
                listenerHandler.sendMessage(message);
            }
        }

        @Override
        public void onPublishScreenNotify(ScreenWindow window)
        {
            if (null != listenerHandler)
            {
                // The ScreenWindow itself goes in obj. The handler reads it back with a cast to
                // ScreenWindow.
                android.os.Message message = android.os.Message.obtain(listenerHandler,
                        msg_onPublishScreenNotify, window);
                listenerHandler.sendMessage(message);
            }
        }

        @Override
        public void onUnpublishScreenNotify(ScreenWindow window)
        {
            if (null != listenerHandler)
            {
                android.os.Message message = android.os.Message.obtain(listenerHandler,
                        msg_onUnpublishScreenNotify, window);
                listenerHandler.sendMessage(message);
            }
        }

        @Override
        public void onSubscribeResult(int result, String description)
        {
            if (null != listenerHandler)
            {
                // The result code goes in arg1 and the string in obj. arg2 is set to 0 and never
                // read by the handler.
                android.os.Message message = android.os.Message.obtain(listenerHandler,
                        msg_onSubscribeResult, result, 0, description);
                listenerHandler.sendMessage(message);
            }
        }

        @Override
        public void onUnsubscribeResult(int result, String screenId)
        {
            if (null != listenerHandler)
            {
                android.os.Message message = android.os.Message.obtain(listenerHandler,
                        msg_onUnsubscribeResult, result, 0, screenId);
                listenerHandler.sendMessage(message);
            }
        }
    }

    public static class ScreenWindow extends VideoDevice
    {
        protected ScreenWindow(String id, String name, int deviceType,
                String uri, Device.DeviceStatus status, int width, int height)
        {
            super(id, name, deviceType, uri, status, width, height);
        }

        @Override
        public String toString()
        {
            return "Screen:" + super.toString();
        }
    }

    protected MScreen(final Room room)
    {
        // The native screen handle comes from the room and is passed to Module with Type.screen.
        super(room, Type.screen, room.nativegetMScreen());
        Log.d(TAG, "MScreen, nativeScreen:" + this.nativeobj);
        // Creates the handler and the native listener during construction, with no app listener
        // yet. Screen events before a later setListener are discarded in handleMessage.
        this.setListener(null);
    }

    public static MScreen getScreen(final Room room)
    {
        return (MScreen) room.getModule(Type.screen);
    }

    @Override
    protected void dispose()
    {
        // Frees the native listener only when one exists. Zeroing the handle afterwards makes a
        // second dispose skip the free.
        if (0 != this.nativeListener)
        {
            nativeFreeListener(this.nativeListener);
        }
        this.nativeListener = 0;
        this.nativeobj = 0;
    }

    /**
     * Swaps the app listener on every call. Only the first call, while nativeListener is 0, builds
     * the handler and registers listener4native natively, and it must do that in this order so a
     * non-null listener is passed. Always returns true.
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
        return true;
    }

    // subscribe a screen
    public int subscribe(final String deviceId)
    {
        Log.d(TAG, "MScreen, subscribe DeviceId:" + deviceId);

        // Returns the native status code unchanged.
        return nativesubscribe(deviceId);

    }

    // unsubscribe a screen
    public int unsubscribe(final String deviceId)
    {
        Log.d(TAG, "MScreen, unsubscribe deviceId:" + deviceId);

        return nativeunsubscribe(deviceId);

    }

    // get all published screens
    public List<ScreenWindow> getPublishedScreens()
    {
        Log.d(TAG, "MScreen, getPublishedScreens");
        // The list comes straight from native code, with no filtering or copying here.
        return nativegetPublishedScreens();
    }

    // get all subscribed screens
    public List<ScreenWindow> getSubscribedScreens()
    {
        Log.d(TAG, "MScreen, getSubscribeScreens");

        return nativegetSubscribedScreens();
    }

    public boolean isScreenSubscribed(String deviceId)
    {
        return nativeisScreenSubscribed(deviceId);
    }

    // attach the renderer of instance
    public int attachRender(String deviceId, VideoRenderer render)
    {
        Log.d(TAG, "MScreen, attachRender deviceId:" + deviceId
                + ",render:" + render);
        // Tags the renderer with the screen id and registers it with the room's
        // getLocalCameraSwith() before the native attach, so that detachRender(String) can later
        // pass the same id to removeRender.
        render.setVideoId(deviceId);
        this.getRoom().getLocalCameraSwith().addRender(render);
        // render.nativeRender() supplies the native renderer handle. The native result code is
        // returned as is.
        return nativeattachRender(deviceId, render.nativeRender());
    }

    // detach the renderer of instance
    public int detachRender(String deviceId)
    {
        Log.d(TAG, "MScreen, detachRender deviceId:" + deviceId);

        // Removes the renderer registered under this id. If none is found, Err_Not_Found is
        // returned without any native call.
        VideoRenderer render = getRoom().getLocalCameraSwith().removeRender(deviceId);
        if (render == null)
        {
            return ErrorCode.Err_Not_Found;
        }
        // Detaches using the renderer's native handle rather than the screen id.
        return nativedetachRender2(render.nativeRender());
    }

    // detach the renderer of instance
    public int detachRender(VideoRenderer render)
    {
        Log.d(TAG, "MScreen, detachRender render:" + render);
        // Removes the renderer from the room registry, then detaches it natively, whether or not
        // removeRender found it.
        getRoom().getLocalCameraSwith().removeRender(render);
        return nativedetachRender2(render.nativeRender());
    }

    // --------------------------handler communication between thread
    private static final int msg_onScreenStatusNotify = 1;
    /**
     * what codes mapped back to listener methods by the switch in initHandler_main. Each must be
     * distinct within this class.
     */
    private static final int msg_onScreenDataNotify = 2;
    private static final int msg_onPublishScreenNotify = 3;
    private static final int msg_onUnpublishScreenNotify = 5;
    private static final int msg_onSubscribeResult = 6;
    private static final int msg_onUnsubscribeResult = 7;

    /**
     * Creates SDKListener once, then builds the handler on AVDEngine's loop thread if it does not
     * exist yet. Repeated calls change nothing.
     */
    private boolean initHandler()
    {
        if (null == this.listener4native)
        {
            this.listener4native = new SDKListener();
        }
        if (null == this.listenerHandler)
        {
            // A Handler made with no arguments binds to the Looper of the constructing thread, so
            // building it inside this runnable sets which thread runs handleMessage.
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
                // With no app listener, the event is dropped here instead of being queued for
                // later.
                if (null == listener4cb)
                {
                    super.handleMessage(msg);
                    return;
                }

                switch (msg.what)
                {
                case msg_onScreenStatusNotify:
                {
                    // values()[msg.arg1] reverses the ordinal() packing done in
                    // SDKListener.onScreenStatusNotify.
                    listener4cb.onScreenStatusNotify(
                            Device.DeviceStatus.values()[msg.arg1], (String) msg.obj);
                    break;
                }
                case msg_onScreenDataNotify:
                {
                    // Reads the Bundle keys written by obtainMessage. If a key is renamed on one
                    // side only, this call gets 0 for the int and null for the strings.
                    listener4cb.onScreenDataNotify(
                            msg.getData().getInt("level"),
                            msg.getData().getString("description"),
                            msg.getData().getString("fromId"));
                    break;
                }
                case msg_onPublishScreenNotify:
                {
                    listener4cb.onPublishScreenNotify((ScreenWindow)msg.obj);
                    break;
                }
                case msg_onSubscribeResult:
                {
                    listener4cb.onSubscribeResult(msg.arg1, (String)msg.obj);
                    break;
                }
                case msg_onUnsubscribeResult:
                {
                    listener4cb.onUnsubscribeResult(msg.arg1, (String) msg.obj);
                    break;
                }
                case msg_onUnpublishScreenNotify:
                {
                    // The screen's renderer is detached on this thread before the app hears of the
                    // unpublish. If no renderer was attached, detachRender returns Err_Not_Found,
                    // that result is ignored, and the event is still forwarded. A null window
                    // skips both steps.
                    ScreenWindow window = (ScreenWindow)msg.obj;
                    if (null != window)
                    {
                        detachRender(window.getId());
                        listener4cb.onUnpublishScreenNotify(window);
                    }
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

    private Message obtainMessage(int what, int level, String description, String fromId)
    {
        // Message.obtain with the handler sets it as the target, so sendMessage later delivers the
        // message to handleMessage.
        Message message = Message.obtain(listenerHandler);
        message.what = what;

        Bundle data = new Bundle();
        data.putInt("level", level);
        data.putString("description", description);
        data.putString("fromId", fromId);
        // The key names must match those read in handleMessage for msg_onScreenDataNotify.
        message.setData(data);

        return message;
    }

    private native long nativeCreateListener(Listener listener);
    private native void nativeFreeListener(long nativeListener);
    private native int nativesubscribe(String deviceId);
    private native int nativeunsubscribe(String deviceId);
    private native List<ScreenWindow> nativegetPublishedScreens();
    private native List<ScreenWindow> nativegetSubscribedScreens();
    private native boolean nativeisScreenSubscribed(String deviceId);
    private native int nativeattachRender(String deviceId, long render);
    private native int nativedetachRender1(String deviceId);
    private native int nativedetachRender2(long render);
}
