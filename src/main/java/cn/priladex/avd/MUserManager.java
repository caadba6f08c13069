/*
 * Wraps the native user-management module of a Room. It looks up users, the host and the local
 * user, updates the local user's data and status, and pages through participants. Queries and
 * updates go straight to native methods, and their results are returned unchanged. Native user
 * events reach SDKListener, which posts each one as an android.os.Message to listenerHandler on
 * the engine's loop thread, and the handler then calls the app's listener4cb. The constructor
 * calls setListener(null), so this relay exists from construction, and later setListener calls
 * only swap the app listener.
 */
package cn.priladex.avd;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.List;

public class MUserManager extends Module
{
    private static final String TAG = "MUserManager";

    /**
     * Native listener handle. Zero means none has been created yet, and that is what setListener
     * checks before creating one.
     */
    private long nativeListener = 0;
    private Listener listener4cb = null;            // callback listener
    private Handler listenerHandler = null;         // handler for callback listener
    /**
     * Callback target given to nativeCreateListener. It has to stay referenced for as long as the
     * native listener exists.
     */
    private SDKListener listener4native = null;     // sdk wrapper listener,
                                                    // don't destroy it.

    public interface Listener
    {
        public void onUserJoinNotify(User user);
        public void onUserLeaveNotify(User user);
        public void onUserUpdateNotify(User user);
        public void onUserStatusNotify(int code, String description);
        public void onUserDataNotify(String userData, String fromUserId);
    }

    /**
     * Converts each native callback into a queued message. User objects go in obj, the status code
     * goes in arg1 with its string in obj, and the two user-data strings go in a Bundle. If
     * listenerHandler is still null, the event is dropped.
     */
    private class SDKListener implements Listener
    {
        public SDKListener()
        {

        }

        @Override
        public void onUserJoinNotify(final User user)
        {
            if (null != listenerHandler)
            {
               android.os.Message message = android.os.Message.obtain(listenerHandler,
                       MSG_onUserJoinNotify, user);
               listenerHandler.sendMessage(message);
            }
        }

        @Override
        public void onUserLeaveNotify(final User user)
        {
            if (null != listenerHandler)
            {
               android.os.Message message = android.os.Message.obtain(listenerHandler,
                       MSG_onUserLeaveNotify, user);
               listenerHandler.sendMessage(message);
            }
        }

        @Override
        public void onUserUpdateNotify(final User user)
        {
            if (null != listenerHandler)
            {
               android.os.Message message = android.os.Message.obtain(listenerHandler,
                       MSG_onUserUpdateNotify, user);
               listenerHandler.sendMessage(message);
            }
        }

        @Override
        public void onUserStatusNotify(int code, String userId)
        {
            if (null != listenerHandler)
            {
               // code goes in arg1 and the string in obj. The handler passes that string on as the
               // second argument of the app listener's onUserStatusNotify.
               android.os.Message message = android.os.Message.obtain(listenerHandler,
                       MSG_onUserStatusNotify, code, 0, userId);
               listenerHandler.sendMessage(message);
            }
        }

        @Override
        public void onUserDataNotify(String userData, String fromUserId)
        {
            if (null != listenerHandler)
            {
               // Two strings need carrying but a Message has a single obj, so obtainMessage packs
               // both into a Bundle.
               android.os.Message message = obtainMessage(MSG_onUserDataNotify, userData, fromUserId);
               listenerHandler.sendMessage(message);
            }
        }
    }

    protected MUserManager(final Room room)
    {
        // The native user-manager handle comes from the room and is passed to Module with
        // Type.usermanager.
        super(room, Type.usermanager, room.nativegetMUserManager());
        Log.d(TAG, "UserManager, nativeUserManager:" + this.nativeobj);
        // Builds the handler and the native listener during construction, with no app listener.
        // User events before the app registers one are discarded in handleMessage.
        this.setListener(null);
    }

     public static MUserManager getUserManager(final Room room)
     {
         return (MUserManager)(room.getModule(Type.usermanager));
     }

     @Override
     protected void dispose()
     {
        // Frees the native listener only when its handle is non-zero. Resetting it to 0 means a
        // repeated dispose does not free it twice.
        if (0 != this.nativeListener)
        {
             nativeFreeListener(this.nativeListener);
        }
        this.nativeListener = 0;
        this.nativeobj = 0;
     }

     /**
      * Replaces the app listener on every call, and null stops delivery. The native listener is
      * created only while nativeListener is 0, and initHandler runs first so listener4native is
      * set before it is passed. Always returns true.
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
         Log.v(TAG, "setListener, out");
         return true;
     }

     public int updateUser(final User user)
     {
         // Hands the User to native code and returns its status code unchanged.
         return nativeupdateUser(user);
     }

     public boolean hasUser(final String userId)
     {
         return nativehasUser(userId);
     }

     public User getUser(final String userId)
     {
         Log.v(TAG, "getUser, userId" + userId);
         User user;
         // No hasUser check is made first. The lookup result for an unknown id is whatever native
         // code returns.
         user = nativegetUser(userId);
         Log.v(TAG, "getUser, out");
         return user;
     }

    public User getHost()
    {
        return this.nativegetHost();
    }

     public User getSelfUser()
     {
         Log.v(TAG, "getSelfUser,");
         User user;
         // The native result is returned as is. The two verbose logs only bracket the call.
         user = nativegetSelfUser();
         Log.v(TAG, "getSelfUser, out");
         return user;
     }

     public String getSelfUserId()
     {
         return nativegetSelfUserId();
     }

     public String getSelfUserData()
     {
         return nativegetSelfUserData();
     }

     public int updateSelfUserData(final String userData)
     {
         return nativeupdateSelfUserData(userData);
     }

     public int updateSelfUserStatus(final int userStatus)
     {
         // The status value is forwarded as a plain int, with no validation on this side.
         return nativeupdateSelfUserStatus(userStatus);
     }

     public int getParticipantsCount()
     {
         return nativegetParticipantsCount();
     }

     public List<User> getParticipants(final int beginIndex, final int nCount)
     {
         Log.v(TAG, "getParticipants,");
         List<User> userlist;
         // beginIndex and nCount are forwarded unchanged, with no range check here.
         userlist = nativegetParticipants(beginIndex, nCount);
         Log.v(TAG, "getParticipants, out");
         return userlist;
     }


    // --------------------------handler communication between thread
    private static final int MSG_onUserJoinNotify = 1;
    /**
     * what codes that the handler's switch maps back to listener methods. Each must be distinct
     * within this class.
     */
    private static final int MSG_onUserLeaveNotify = 2;
    private static final int MSG_onUserUpdateNotify = 3;
    private static final int MSG_onUserStatusNotify = 4;
    private static final int MSG_onUserDataNotify = 5;

     /**
      * Creates SDKListener once, then builds the handler on AVDEngine's loop thread if it is
      * missing. Repeated calls leave both unchanged.
      */
     private boolean initHandler()
     {
         if (null == this.listener4native)
         {
             this.listener4native = new SDKListener();
         }
         if (null == this.listenerHandler)
         {
             // A Handler made with no arguments binds to the constructing thread's Looper, so
             // creating it inside this runnable decides where listener4cb is called.
             AVDEngine.runOnLoopThreadSync(new Runnable()
             {
                 @Override
                 public void run() {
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
                 // No app listener means the event is consumed and lost, not kept for later
                 // delivery.
                 if (null == listener4cb)
                 {
                     super.handleMessage(msg);
                     return;
                 }

                 switch (msg.what)
                 {
                     case MSG_onUserJoinNotify:
                     {
                         listener4cb.onUserJoinNotify((User) msg.obj);
                         break;
                     }
                     case MSG_onUserLeaveNotify:
                     {
                         listener4cb.onUserLeaveNotify((User) msg.obj);
                         break;
                     }
                     case MSG_onUserUpdateNotify:
                     {
                         listener4cb.onUserUpdateNotify((User) msg.obj);
                         break;
                     }
                     case MSG_onUserStatusNotify:
                     {
                         // arg1 carries the code and obj carries the string posted by
                         // SDKListener.onUserStatusNotify.
                         listener4cb.onUserStatusNotify(msg.arg1, (String)msg.obj);
                         break;
                     }
                     case MSG_onUserDataNotify:
                     {
                         // The keys must match those written in obtainMessage. A key missing from
                         // the Bundle gives null here.
                         listener4cb.onUserDataNotify(
                                 msg.getData().getString("userData"),
                                 msg.getData().getString("fromId"));
                         break;
                     }
                     default:
                     {
                         break;
                     }
                 }

                 super.handleMessage(msg);
             }
         };
         return true;
     }

     private Message obtainMessage(int what, String userData, String fromId)
     {
         // Obtaining with listenerHandler sets the target that sendMessage delivers to. The what
         // code is set separately because this obtain overload takes only the handler.
         Message message = Message.obtain(listenerHandler);
         message.what = what;

         Bundle data = new Bundle();
         data.putString("userData", userData);
         data.putString("fromId", fromId);
         message.setData(data);

         return message;
     }

     private native long nativeCreateListener(Listener listener);
     private native void nativeFreeListener(long listener);
     private native boolean nativehasUser(String userId);
     private native User nativegetUser(String userId);
     private native int nativeupdateUser(User user);
     private native User nativegetHost();
     private native User nativegetSelfUser();
     private native String nativegetSelfUserId();
     private native String nativegetSelfUserData();
     private native int nativeupdateSelfUserData(String userData);
     private native int nativeupdateSelfUserStatus(int status);
     private native int nativegetParticipantsCount();
     private native List<User> nativegetParticipants(int beginIndexUser, int countUser);
}
