/*
 * Manages the call audio path through AudioManager. The constructor saves the current audio mode
 * and switches to MODE_IN_COMMUNICATION, and resetSourceMode puts the saved mode back. While auto
 * routing is on, a receiver listens for wired headset plug events and Bluetooth headset events.
 * Each event either turns the speaker off, forces the Bluetooth route, or reruns audioAutoRoute,
 * which picks Bluetooth, then wired headset, then speakerphone. The Bluetooth route is applied
 * asynchronously: SCO is started, and a one-shot receiver sets the SCO and A2DP flags once SCO
 * reports CONNECTED. Every receiver is registered on the context from AVDEngine.instance(), so the
 * engine must already have one.
 */
package cn.priladex.avd;

import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

class AudioRoute {
    private static final String TAG = "AudioRoute";

    AudioManager audioManager;
    /**
     * Audio mode read before the constructor switches to MODE_IN_COMMUNICATION; resetSourceMode
     * writes it back.
     */
    private int oldmode = 0;
    private boolean autoRoute = false;
    /**
     * Cached speakerphone request. setHandFree compares against this flag, so a repeated request
     * with the same value does nothing.
     */
    private boolean isHandFree = false;

    /**
     * Route last requested through setRouteBluetooth. It becomes true as soon as SCO is started,
     * before SCO reports CONNECTED.
     */
    private boolean isBlueTooth = false;

    HeadsetPlugReceiver headsetPlug = null;
    /**
     * One-shot SCO state receiver that is still waiting for CONNECTED; null when none is
     * registered.
     */
    private BroadcastReceiver bluetoothState = null;

    public AudioRoute() {
        audioManager = (AudioManager) AVDEngine.instance().getContext().getSystemService(Context.AUDIO_SERVICE);
        oldmode = audioManager.getMode();
        // Runs after the current mode has been read, so oldmode holds the mode from before this
        // object existed.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);


    }

    /**
     * The plug receiver is unregistered only while autoRoute is true, because setAutoRoute
     * registers it only in that state; auto routing is then off. A SCO receiver still waiting is
     * unregistered too.
     */
    public void resetSourceMode() {
        audioManager.setMode(oldmode);
        if (autoRoute) {
            AVDEngine.instance().getContext().unregisterReceiver(headsetPlug);
            autoRoute = false;
        }
        if (null != bluetoothState)
            AVDEngine.instance().getContext().unregisterReceiver(bluetoothState);
        // Clearing the field lets a later setRouteBluetooth skip its unregister step.
        bluetoothState = null;

    }

    public boolean isAutoRoute() {
        return autoRoute;
    }

    /**
     * Does nothing when the state is unchanged. In both directions audioAutoRoute runs once
     * afterwards, so turning auto routing off still re-evaluates the route a final time.
     */
    public void setAutoRoute(boolean isOn) {
        if(autoRoute!=isOn) {

            Log.i(TAG, "setAutoRoute, isOn=" + isOn);

            if (isOn) {				//init

                headsetPlug = new HeadsetPlugReceiver();
                IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
                // These Bluetooth headset actions are matched as literal strings here and again in
                // HeadsetPlugReceiver.onReceive, so the two places must stay in step.
                filter.addAction("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
                filter.addAction("android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED");
                AVDEngine.instance().getContext().registerReceiver(headsetPlug, filter);
            } else {				//deinit
                if (null != headsetPlug)
                    AVDEngine.instance().getContext().unregisterReceiver(headsetPlug);
            }
            autoRoute = isOn;
            audioAutoRoute();
        }

    }


    public boolean isHandFree() {
        return isHandFree;
    }

    public void setHandFree(boolean isOn) {
        if (isHandFree != isOn) {
            Log.i(TAG, "setHandFree, isOn=" + isOn);
            // The speaker is switched only when its real state differs from the request, but the
            // cached flag is updated in either case.
            if (isOn != audioManager.isSpeakerphoneOn())
            {
                audioManager.setSpeakerphoneOn(isOn);
            }


            isHandFree = isOn;
        }

    }

    /**
     * Picks a route by priority. Bluetooth wins if SCO or A2DP is on; next comes a wired headset;
     * otherwise the speaker is used. For example, with a wired headset plugged in and no
     * Bluetooth, the Bluetooth route and the speaker are both turned off.
     */
    private void audioAutoRoute() {

        if (audioManager.isBluetoothScoOn() || audioManager.isBluetoothA2dpOn()) {
            Log.d(TAG, "audioAutoRoute,bluetooth");
            setHandFree(false);
            setRouteBluetooth(true);
        } else if (audioManager.isWiredHeadsetOn()) {
            Log.d(TAG, "audioAutoRoute,wiredHeadsetOn,no handfree");
            setRouteBluetooth(false);
            setHandFree(false);
        } else {
            Log.d(TAG, "audioAutoRoute,handfree");
            setRouteBluetooth(false);
            setHandFree(true);
        }
    }


    /**
     * Does nothing when the state is unchanged. SCO is stopped and a SCO receiver still waiting is
     * unregistered. Turning off clears the SCO/A2DP flags at once. Turning on restarts SCO, and the
     * flags are applied only once SCO reports CONNECTED. The one-shot receiver then unregisters
     * itself. Other states are ignored and leave it registered until the next change.
     */
    private void setRouteBluetooth(final boolean isOn) {

        if(isBlueTooth!=isOn)
        {
            isBlueTooth=isOn;
            // SCO is stopped on every change, so turning the route on always restarts SCO from a
            // stopped state.
            audioManager.stopBluetoothSco();
            if (null != bluetoothState)
                AVDEngine.instance().getContext().unregisterReceiver(bluetoothState);
            bluetoothState = null;
            if (!isOn) {
                audioManager.setBluetoothA2dpOn(false);
                audioManager.setBluetoothScoOn(false);
                return;
            }
            audioManager.startBluetoothSco();
            bluetoothState = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    // A missing extra yields -1, which falls to the default case and keeps the
                    // receiver waiting.
                    int iBTState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);



                    switch (iBTState) {
                        case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                            // isOn is always true here, because the off path returned before this
                            // receiver was created.
                            audioManager.setBluetoothA2dpOn(isOn);
                            audioManager.setBluetoothScoOn(isOn);
                            // The receiver clears the field as it unregisters, so resetSourceMode
                            // and the next setRouteBluetooth do not unregister it a second time.
                            AVDEngine.instance().getContext().unregisterReceiver(this);
                            bluetoothState = null;
                            break;
                        default:
                    }

                }
            };
            AVDEngine.instance().getContext().registerReceiver(bluetoothState, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED));
        }

    }

    /**
     * Registered in setAutoRoute with a filter for ACTION_HEADSET_PLUG and the Bluetooth headset
     * connection and audio state actions.
     */
    public class HeadsetPlugReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // A wired plug with state 1 only turns the speaker off and leaves the Bluetooth route
            // alone. State 0 reruns the full auto route.
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {		//有线

                // The default of 4 matches neither branch, so an intent without a state extra is
                // only logged.
                int state = intent.getIntExtra("state", 4);
                if (state == 1) {							//插入耳机状态
                    setHandFree(false);
                } else if (state == 0) {			//  1表示有耳机，0表示没有耳机
                    audioAutoRoute();
                }
                Log.d(TAG, "HeadsetPlugReceiver, ACTION_HEADSET_PLUG: state=" + state);

            } else if (intent.getAction().equals("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED")
                    ||intent.getAction().equals("android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED")) {		//蓝牙headset
                // The default STATE_DISCONNECTED matches neither branch, so only CONNECTED forces
                // Bluetooth and only DISCONNECTING reruns auto routing.
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                if (state == BluetoothProfile.STATE_CONNECTED) {					//蓝牙headset连接
                    setHandFree(false);
                    setRouteBluetooth(true);
                } else if (state == BluetoothProfile.STATE_DISCONNECTING) {			//正在断开
                    audioAutoRoute();
                }

                Log.d(TAG, "HeadsetPlugReceiver, BluetoothHeadset: state=" +intent.toString() );

            }
        }
    }

}
