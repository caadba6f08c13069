/*
 * Keeps login, server and video settings in a SharedPreferences file that is private to the app
 * and named after its package, behind a singleton that is created lazily. init must run before any
 * getter or save, because the preferences field stays null until then. Each save method stages its
 * value on one shared editor. Nothing reaches storage until saveCommit runs, so several saves are
 * batched into a single write. The getters read committed values and fall back to defaults.
 */
package cn.priladex.live.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class LiveSetting {
	private static final String Key_restServerUrl = "restServerUrl";
	private static final String Def_restServerUrl = "rest.example:22222";
	private static final String Key_userName 	= "userName";
	private static final String Key_userPassword = "userPassword";
	private static final String Key_videoResolution 	= "videoResolution";

	private static LiveSetting instance = null;
	
	public static LiveSetting getInstance(){
		if(instance==null){
			instance = new LiveSetting();
		}
		return instance;
	}

	Context context;
	SharedPreferences sharedPref;
	SharedPreferences.Editor sharedPrefEditor;
	private LiveSetting(){
	}
	
	public void init(Context context){
		this.context = context;
		
		String pkgName = context.getPackageName();
		sharedPref = context.getSharedPreferences(pkgName, Context.MODE_PRIVATE);
	}
	
	/**
	 * The editor is created on the first save and kept afterwards, so every staged value lands in
	 * the same batch. Android allows an Editor to be reused after commit.
	 */
	private void createEditor(){
		if(sharedPrefEditor==null){
			sharedPrefEditor = sharedPref.edit();
		}
	}
	
	public void saveRestServerUrl(String value){ 
		createEditor();
		sharedPrefEditor.putString(Key_restServerUrl, value); 
	}

	/**
	 * Returns the host:port default whenever no value has been committed under this key, including
	 * before the first saveCommit.
	 */
	public String getRestServerUrl(){	
		return sharedPref.getString(Key_restServerUrl, Def_restServerUrl); 
	}

	public void saveUserName(String value){ 
		createEditor();
		sharedPrefEditor.putString(Key_userName, value); 
	}

	public String getUserName(){ 
		return sharedPref.getString(Key_userName, ""); 
	}
	
	public void saveUserPassword(String value){ 
		createEditor();
		sharedPrefEditor.putString(Key_userPassword, value); 
	}

	public String getUserPassword(){ 
		return sharedPref.getString(Key_userPassword, ""); 
	}

	/**
	 * Returns 0 until a value has been saved and committed.
	 */
	public int getVideoResolution(){
		return sharedPref.getInt(Key_videoResolution, 0); 
	}

	public String getVideoResolutionOption(){
		return "{\"width\":960,\"height\":540,\"maxFPS\":30}";
	}

	public void saveVideoResolution(int value){ 
		createEditor();
		sharedPrefEditor.putInt(Key_videoResolution, value); 
	}

	/**
	 * If no save method has run, the editor is null and nothing is written. commit writes
	 * synchronously, blocking the calling thread until storage is updated.
	 */
	public void saveCommit(){ 
		if(sharedPrefEditor!=null){
			sharedPrefEditor.commit();
		}
	}
}
