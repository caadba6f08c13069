/*
 * Watches Android connectivity broadcasts and notifies registered listeners when the network state
 * changes. A lazily created singleton registers a ConnectivityChangeReceiver in init. Each
 * broadcast recomputes the state through getNetworkStatus and notifies only if it differs from the
 * stored state or the wifi name changed. enable(false) runs unInit, which unregisters the receiver
 * and empties the list, and enable(true) runs init again with the stored context. Adds, removes
 * and notification all lock the listener list.
 */
package cn.priladex.avd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

class NetworkProber {
	private static final String TAG= "NetworkProber";
	/**
	 * 网络改变时的监听器
	 * */
	public interface Listener
	{
			/**
			 * 网络改变时的回调
			 * @param netStatus 网络状态
			 * */
		public void onNetworkChanged(Status netStatus);
	}
	private static NetworkProber _networkProber;
	public static NetworkProber instance()
	{
		if(_networkProber==null)
		{
			_networkProber= new NetworkProber();
		}
		return _networkProber;
	}
	public static enum Status
	{
		Network_Wifi_Actived,
		Network_Mobile_Actived,
		Network_Diconnected,
	}
	private static final IntentFilter FILTER = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
	Context _context;
	Intent	_intent;
	ConnectivityChangeReceiver _receiver;
	List<Listener>		_listeners;
	Status				_netStatus;
	String				_wificurName;
	/**
	 * Starts true, so init registers the receiver right away unless enable(false) came first.
	 */
	private boolean isEnable = true;

    // set when the connected wifi name has changed
    boolean _wifiNameChanged = false;

    public boolean isEnable()
    {
    	return this.isEnable;
    }
    public void enable(boolean enable)
    {
    	// Only a real change acts. Enabling again calls init with the stored context, which
    	// returns false and does nothing if no context was stored.
    	if(this.isEnable!= enable)
    	{
    		this.isEnable= enable;
    		if(this.isEnable)
    			init(_context);
    		else
    			unInit();
    	}
    }
	/**
	 * Returns false if the receiver is already registered or the argument is null. While disabled,
	 * only the context is stored and the listener list stays null, so registerReceiver returns false.
	 */
	public boolean init(Context context)
	{
		boolean isUseful= false;
		if(_receiver!=null || context==null)
		{
			Log.w(TAG, "init, invalid arg or context has init. this.context="+_context+",context="+context);
			return isUseful;
		}
		Log.i(TAG, "init, context="+context+",_listeners="+(null==_listeners?0:_listeners.size()));
		this._context= context;
		
		if(!this.isEnable)
		{
			isUseful= true;
			return isUseful;
		}
		
		// Created once and kept; unInit only empties it, so after an unInit registerReceiver still
		// accepts listeners.
		if(this._listeners==null)
		{
			this._listeners= new LinkedList<Listener>();
		}
		_receiver= new ConnectivityChangeReceiver();
		_intent = context.registerReceiver(_receiver,  FILTER);  
		
		// The starting state is taken now, so the first broadcast notifies only if it differs from
		// this.
		this._netStatus= this.getNetworkStatus(this._context);
		isUseful= true;
		return isUseful;
	}
	public boolean unInit()
	{
		boolean isUseful= false;
		Log.i(TAG, "unInit, _context="+_context+",_receiver="+_receiver);
		// Unregistering happens only if a receiver was registered; nulling _receiver afterwards
		// lets a later init register again.
		if(this._context!=null)
		{
			if(this._receiver!=null)
				this._context.unregisterReceiver(this._receiver);
		}
		if(_listeners!=null)
		{
			synchronized (_listeners) {
				_listeners.clear();
			}
		}
		_intent= null;
		_receiver= null;
		isUseful= true;
		return isUseful;
	}
	public boolean registerReceiver(Listener receiver)
	{
		Log.v(TAG, "registerReceiver, receiver="+receiver);
		boolean ret= false;
		if(null== this._listeners) return ret;
		synchronized (_listeners) {
			_listeners.add(receiver);
		}
		ret= true;
		return ret;
	}
	public boolean unregisterReceiver(Listener receiver)
	{
		Log.v(TAG, "unregisterReceiver, receiver="+receiver);
		boolean ret= false;
		if(null== this._listeners) return ret;
		synchronized (_listeners) {
			_listeners.remove(receiver);
		}
		ret= true;
		return ret;
	}
	public class ConnectivityChangeReceiver extends BroadcastReceiver {
		public final void onReceive(Context context, Intent intent) {
			Status stNet= getNetworkStatus(context);
			// Example: stored Wifi and a new wifi name give Wifi with _wifiNameChanged true, so
			// listeners still hear Network_Wifi_Actived; Wifi to Wifi with the same name returns
			// here.
			if((NetworkProber.this._netStatus== stNet)
			&&(!(NetworkProber.Status.Network_Wifi_Actived==NetworkProber.this._netStatus&& _wifiNameChanged)))
				return ;
			
			NetworkProber.this._netStatus= stNet;
			// Listeners are called while the list lock is held.
			synchronized (_listeners) {
				for ( Listener  receiver: _listeners) {
					receiver.onNetworkChanged(NetworkProber.this._netStatus);
					
				}
			}

		}
	}
	
	private Status getNetworkStatus(Context context)
	{
		if(null== context)
		{
			return Status.Network_Diconnected;
		}
		// The flag is cleared on every lookup and set again only when this lookup sees wifi whose
		// extra info differs, ignoring case, from the last recorded name; the first wifi seen only
		// records the name.
		_wifiNameChanged = false;
		ConnectivityManager cManager =( ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE); 
        if(null== cManager)
        {
        	Log.e(TAG, "getNetworkStatus, getSystemService failed.");
        	return Status.Network_Diconnected;
        }
        // The loop runs at most once and is used for its breaks. No active network, an unconnected
        // one, or a type that is neither wifi nor mobile all fall through to Network_Diconnected.
        do{
        	NetworkInfo net =  cManager.getActiveNetworkInfo();   
        	if(null== net)break;
        	if(!net.isConnected())
        		break;

            if (ConnectivityManager.TYPE_WIFI == net.getType())
            {
            	if(_wificurName!=null)
            	{
            		_wifiNameChanged = !(_wificurName.equalsIgnoreCase(net.getExtraInfo()));
            	}
            	_wificurName= net.getExtraInfo();
            	return Status.Network_Wifi_Actived;
            }
              	if (net.getType() == ConnectivityManager.TYPE_MOBILE)
            	return Status.Network_Mobile_Actived;
            	Log.w(TAG, "getNetworkStatus, type="+net.toString());
            break;
          }while(true);
        return Status.Network_Diconnected;
	}
}
