/*
 * Lets the logged-in user start a live broadcast by entering a title and tapping the start button.
 * A click checks the title, then asks a room manager to create a room from the title and the login
 * user's ids, with the result arriving through a callback. On success the new room and chat room
 * ids are saved on the application object. The user then either goes straight to the living screen
 * or, when their getMcuRoomId value is blank, has one scheduled. Failures only show a toast and
 * keep the form open for another try.
 */
package cn.priladex.live.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.priladex.live.LiveApplication;
import cn.priladex.live.R;
import cn.priladex.live.managers.RequestCallback;
import cn.priladex.live.managers.impl.RoomManagerImpl;
import cn.priladex.live.models.Room;
import cn.priladex.live.models.User;
import cn.priladex.live.utils.TextViewUtil;
import cn.priladex.live.utils.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The activity is its own click listener, so onClick filters by view id.
 */
public class BeginLiveActivity extends Activity implements View.OnClickListener {

    private static final String TAG = BeginLiveActivity.class.getSimpleName();
    private EditText liveTitleEdt;
    private Button startLiveBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_begin_live);
        startLiveBtn = (Button) findViewById(R.id.startLive);
        startLiveBtn.setOnClickListener(this);

        liveTitleEdt = (EditText) findViewById(R.id.liveTitle);

    }

    @Override
    public void onClick(View v) {
        if (R.id.startLive == v.getId()) {
            // An empty title stops here with a toast, and no request is sent.
            if (TextViewUtil.isNullOrEmpty(liveTitleEdt)) {
                ToastUtil.showToast(this, R.string.create_live_room_error_field_required);
            } else {
                toCreateLive();
            }
        }
    }

    private void toCreateLive() {
        // Assumes a logged-in user exists; their getMcuRoomId value is sent with the request and
        // checked again after success.
        User user = LiveApplication.getApplication().getLoginUser();
        RoomManagerImpl roomManagerImpl = new RoomManagerImpl();
        roomManagerImpl.create(liveTitleEdt.getText().toString(), user.getsId(),
                               user.getMcuRoomId(), user.getCustomerId()).setCallback(new RequestCallback<Room>() {
            @Override
            public void onSuccess(Room room) {
                Log.i(TAG, "RoomServiceImpl.create(),onSuccess(),room:"+room.getId());
                LiveApplication.getApplication().saveLoginLiveRoomId(room.getId());
                LiveApplication.getApplication().saveLoginChatRoomId(room.getChatRoomId());
                // The user is read again after the ids are saved, so the check uses the
                // application's current login user rather than the one captured before the
                // request.
                User user = LiveApplication.getApplication().getLoginUser();
                // Without an MCU room yet, schedule one named after the current time
                if(user.getMcuRoomId() == null || "".equalsIgnoreCase(user.getMcuRoomId())
                        || "null".equalsIgnoreCase(user.getMcuRoomId()) || "Null".equalsIgnoreCase(user.getMcuRoomId())) {
                    Log.i(TAG, "RoomServiceImpl.create(),To scheduleLiveRoom");
                    // The pattern yields twelve digits, two each for year, month, day, hour,
                    // minute and second; the result goes to scheduleLiveRoom with the title.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyMMddHHmmss");
                    Date curDate = new Date(System.currentTimeMillis());
                    String appId = formatter.format(curDate);
                    LiveApplication.getApplication().scheduleLiveRoom(appId, liveTitleEdt.getText().toString());
                } else {
                    Log.i(TAG, "RoomServiceImpl.create(),To LivingActivity");
                    Intent myIntent = new Intent(BeginLiveActivity.this, LivingActivity.class);
                    startActivity(myIntent);
                    // Finishing removes this form from the back stack, so back from the living
                    // screen does not return here.
                    BeginLiveActivity.this.finish();
                }

            }

            @Override
            public void onFailed(int code) {
                Log.e(TAG, "RoomServiceImpl.create(),onFailed(),code:" + code);
                // Code 1001 gets its own message; every other code shares the generic message with
                // onException.
                if (code == 1001) {
                    ToastUtil.showToast(getApplicationContext(), R.string.create_live_room_error_field);
                } else {
                    ToastUtil.showToast(getApplicationContext(), R.string.create_live_room_error);
                }
            }

            @Override
            public void onException(Throwable throwable) {
                Log.e(TAG, "RoomServiceImpl.create(),onException(),exception:" + throwable);
                ToastUtil.showToast(getApplicationContext(), R.string.create_live_room_error);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the form, and the event still goes on to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

}
