/*
 * Base client that loads the native library when the class loads, creates a native client object,
 * and registers the requested native services by class path. setContext() must run before
 * construction, because the constructor reads the app version from the context's package info.
 * Modules are kept in a map keyed by class simple name through attach(). authorizeClient() sends
 * the app token to native code and caches the outcome, so repeat calls with the same token replay
 * it.
 */
package com.elviria.sdk.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.elviria.core.ClientCore.JNIObject;
import com.elviria.core.LoggerListener;
import com.elviria.core.LoggerListener.LogLevel;
import com.elviria.core.Utils.InternalLoggerListener;
import com.elviria.core.Utils.LogSdk;
import com.elviria.core.media.elviRiaCamera;
import com.elviria.core.sdk_error;
import com.elviria.sdk.interfaces.elviRiaSdkResult;
import com.elviria.sdk.interfaces.elviRiaSdkResultListener;

import java.util.Hashtable;

abstract class elviRiaClientImpl extends JNIObject {

    private final static String TAG = "elviRiaClient_Java";

    private static boolean is_tablet = false;
    /**
     * Set only when the native library loaded; the constructor refuses to build without it.
     */
    private static boolean is_lib_loaded = false;

    private static String app_ver = null;

    /**
     * Compared with the native library version at load time; a mismatch only logs a warning.
     */
    private static String jar_file_version = "2.2.0.72";


    protected Hashtable<String, Object> modules = new Hashtable<String, Object>();

    private String m_app_token = null;
    private boolean m_isAuthorized = false;
    private elviRiaSdkResult result_authorize = null;

    protected static Context context = null;
    protected static elviRiaClientImpl clientInstance = null;
    
    private native void native_create();

    private native int native_create_service(String name);

    private native int native_release();

    private static native void native_setWorkingDir(String name);

    private static native void native_initLogger(InternalLoggerListener logger);

    private static native void native_setLogLevel(int val);

    private native int native_authorize(String app_token, String app_version, elviRiaSdkResultListener receiver);

    public static native String getSdkVersion();
    
    static {
        // On ARM processors without NEON the library is not loaded, so every later construction
        // throws InstantiationException; isDeviceSupported() applies the same test.
        if (Config.is_arm() && !Config.is_neon_detected()) {
            Log.e("elviRiaSDK.loadLibrary", "NEON feature is NOT supported on that processor -> Native Library will NOT be loaded.");
            LogSdk.e("elviRiaSDK.loadLibrary", "NEON feature is NOT supported on that processor");
        } else {
            System.loadLibrary("elviRiaSdk");
            is_lib_loaded = true;
            try {
                // Versions ending in 9999 skip the mismatch check.
                if ( (jar_file_version != null) && (!jar_file_version.endsWith("9999")) && (!jar_file_version.equalsIgnoreCase(getSdkVersion())) ) {
                	Log.w("elviRiaSDK.loadLibrary", "You used a jar file with different version the libs. The follow sdk behaivor is undefined! jar file version = " + jar_file_version + ", sdk version = " + getSdkVersion() );
                }    
    			native_initLogger(InternalLoggerListener.getInstance());
            } catch (Exception exc) {
            	exc.printStackTrace();
            }
        }
    }
    
    /**
     * Each name in module_list is a JNI class path for native_create_service. Any exception is
     * handled the same way: the modules are released, clientInstance is cleared, and the exception
     * is rethrown as InstantiationException. This covers a null context and a service returning a
     * code other than sdk_error.OK.
     */
    protected elviRiaClientImpl(String... module_list) throws InstantiationException {
        super();
        
        if (!is_lib_loaded)
            throw new InstantiationException("Cannot allocate a sdk on this platform");

        LogSdk.d(TAG, "elviRiaClientImpl [base] constructing for " + module_list);

        try {
        	for(String m : module_list)
        		LogSdk.d(TAG, "elviRiaClientImpl [base] load module for " + m);
            native_create();
            // A zero native handle means native_create failed; control then falls through to the
            // final throw.
            if (getNativeObj() != 0) {
                try {
                    app_ver = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                } catch(PackageManager.NameNotFoundException nameNotFound) {
                    LogSdk.d( TAG, "elviRiaClientImpl [base] cannot load a application version " ); 
                }
                // When the package has no usable version name, the SDK version is sent as the app
                // version instead.
                if( (app_ver == null) || (app_ver.trim().length() == 0) )
                    app_ver = getSdkVersion();
                LogSdk.d(TAG, "elviRiaClientImpl [base] app version = " + app_ver);
                native_setWorkingDir(AndroidDeviceInfo.getAppWorkingDir());
                for(String m : module_list){	
                	LogSdk.d(TAG, "elviRiaClientImpl [base] load module for " + m);
                	if (native_create_service(m) != sdk_error.OK.ordinal())
                		throw new Exception("Cannot create the service " + m);
                }
                return;
            } else {
                LogSdk.d(TAG, "elviRiaClientImpl [base] fail " );
            }
        } catch (Exception e) {
            releaseServices();
            LogSdk.d(TAG, e.toString());
            throw new InstantiationException(e.getLocalizedMessage());
        }

        throw new InstantiationException("Instantiate of elviRiaClient error!");
    }

    
    /**
     * Releases every attached module and clears the shared instance; an error during release is
     * logged and ends the loop.
     */
    private void releaseServices(){
    	clientInstance = null;
    	try {
    		for(Object obj : modules.values())
            	((JNIObject) obj).release();
    	} catch (Exception e) {
    		LogSdk.d(TAG, "releaseServices " + e.getLocalizedMessage());
    	}
    }
    
    @Override
    protected void destroyNativeObj(long obj) {
        if (obj != 0) {
            native_release();
        }
    }
    
    
    /**
     * A null logger is ignored, leaving both the Java and the native log levels unchanged.
     */
    public static void setLogger(LoggerListener logger, LogLevel lvl) {
        if (logger != null) {
            InternalLoggerListener.getInstance().SetClientListener(logger, lvl);
            native_setLogLevel(LogLevel.levelToInt(lvl));
        }
    }

    public static boolean isDeviceSupported() {
        return !Config.is_arm() || Config.is_neon_detected();
    }

    public static void setLogLevel(final LogLevel new_lvl){
        LogSdk.setLogLevel(LogLevel.levelToInt(new_lvl));
        native_setLogLevel(LogLevel.levelToInt(new_lvl));
    }
    
    
    /**
     * Passes the same context to the camera and to Config, then caches whether the device is a
     * tablet.
     */
    public static void setContext(Context context) {
    	elviRiaClientImpl.context = context;
        elviRiaCamera.setContext(elviRiaClientImpl.context);
        Config.setContext(elviRiaClientImpl.context);
        is_tablet = Config.isTablet();
        LogSdk.d(TAG, "elviRiaClientImpl [type] " + (is_tablet ? "Tablet" : "Phone") );
        
    }
    
	static Context getContext(){
		return context;
	}
    
    /**
     * Keyed by the module's simple class name, so a second module of the same class replaces the
     * first; null is ignored.
     */
    protected void attach(Object module){
    	LogSdk.d(TAG, "Attaching module " + module);
    	if(module != null){
    		LogSdk.d(TAG, "Module " + module.getClass().getSimpleName() + ", was loaded and registered" );
    		modules.put(module.getClass().getSimpleName(), module);
    	}
    }
    
    /**
     * A token that differs from the last recorded one resets authorization. An unauthorized client
     * needs a non-blank token and a listener, or IllegalArgumentException is thrown. The native
     * call reports through a wrapper that stores the result and the token before forwarding them.
     * An already authorized client gets the cached result posted on the main loop instead of a new
     * request.
     */
    public void authorizeClient( final String app_token, final elviRiaSdkResultListener result_receiver) throws IllegalArgumentException {
        LogSdk.d( TAG, "Autorize client [" + result_receiver + "]" );
        if( m_app_token != null && !m_app_token.equals( app_token ) )
        	m_isAuthorized = false;
        if( !m_isAuthorized ){
            if( app_token == null || app_token.trim().length() == 0 )
                throw new IllegalArgumentException("Application token is invalid!");
            
            if( result_receiver == null )
                throw new IllegalArgumentException("AuthorizeClientListener is invalid!");

            if( native_authorize(app_token, app_ver, new elviRiaSdkResultListener(){
            	
                @Override
                public void onResult(elviRiaSdkResult result) {
                	// Only an OK result marks the client authorized. The token is recorded even on
                	// failure, so a later call with a different token resets the state.
                	m_isAuthorized = (result.getResult() == sdk_error.OK);
                    result_authorize = result;
                    m_app_token = app_token;
                    result_receiver.onResult(result);
                }
            } ) != 0 )
                throw new IllegalArgumentException("Native function has system error!");
        } else {
        	// Replays the cached result for the same token; any exception from the listener call
        	// is logged on the main thread instead of reaching the caller.
        	MainThreadDispatcher.mainLoop().post(new Runnable() {
        		
                @Override
                public void run() {
                    try {
                    	result_receiver.onResult(result_authorize);
                    } catch (Exception e) {
            			LogSdk.e(TAG, "onConferenceError" + e );
            		}
                }
            });
        }
    }
    
    public boolean isAuthorized() {
		return m_isAuthorized;
	}

	public static boolean isTablet() {
		return is_tablet;
	}
    
    public native void updateConfig(elviRiaSdkResultListener result_receiver);

    public native boolean isSslPeerVerify();
    
    public native void setSslPeerVerify(boolean value);
    
}
