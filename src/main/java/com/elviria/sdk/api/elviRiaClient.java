/*
 * Public client entry point that builds the native client with four service modules and hands out
 * one shared instance. Typed getters look up each module by its class simple name in the map
 * filled by attach().
 */
package com.elviria.sdk.api;

import android.util.Log;

import com.elviria.core.Utils.LogSdk;
import com.elviria.sdk.interfaces.AVChat;
import com.elviria.sdk.interfaces.Account;
import com.elviria.sdk.interfaces.Messaging;
import com.elviria.sdk.interfaces.Push;

public class elviRiaClient extends elviRiaClientImpl{
	
    private static final String TAG = "elviRiaClient";
    /**
     * Element 0 is the JNI class path passed to native service creation; element 1 is the simple
     * class name used as the modules key.
     */
    private static final String[] module_account = { "com/elviria/sdk/api/AccountImpl", AccountImpl.class.getSimpleName() };
    private static final String[] module_avchat  = { "com/elviria/sdk/api/AVChatImpl", AVChatImpl.class.getSimpleName() };
    private static final String[] module_messaging = { "com/elviria/sdk/api/MessagingImpl", MessagingImpl.class.getSimpleName() };
    private static final String[] module_push  = { "com/elviria/sdk/api/PushImpl" , PushImpl.class.getSimpleName() };
	
	public elviRiaClient() throws InstantiationException {
		super(module_account[0], module_avchat[0], module_messaging[0], module_push[0]);
		LogSdk.d(TAG, "elviRiaClient [3rdParty] constructed " + hashCode());
	}
	
	/**
	 * Throws unless setContext() ran first. The instance is created once and reused; a failed
	 * construction throws and leaves it unset.
	 */
	public synchronized static elviRiaClient sharedInstance() throws InstantiationException, IllegalAccessException{
		if(context == null)  throw new IllegalAccessException("Could't not access to  instance , set context first!");
		if(clientInstance == null){
			clientInstance = new elviRiaClient();
		}
		Log.d(TAG, "sharedInstance " + clientInstance);
		return (elviRiaClient) clientInstance;
	}

	public AVChat getAVChat(){
		// Returns null if no module with this class's simple name was attached.
		return (AVChat) modules.get(module_avchat[1]);
	}

	public Account getAccount(){
		return (Account) modules.get(module_account[1]);
	}

	public Messaging getMessaging(){
		return (Messaging) modules.get(module_messaging[1]);
	}

	public Push getPush(){
		return (Push) modules.get(module_push[1]);
	}

}
