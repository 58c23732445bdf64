/*
 * At process start, resets the shared Twitter helper, then configures Urban Airship with
 * production mode on and analytics off. It takes off, enables push and sends push intents to
 * IntentReceiver.
 */
package com.dorsaza.mivoro;

import android.app.Application;

import com.dorsaza.mivoro.utils.TwitterUtil;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

/**
 *
 * This class enables UrbanAirship.
 *
 */
public class MivoroApplication extends Application {

    @Override
    public void onCreate() {
    	
        super.onCreate();
        TwitterUtil.getInstance().reset();
        
        AirshipConfigOptions options = AirshipConfigOptions.loadDefaultOptions(this);
        options.developmentAppKey = "YOUR_DEVELOPMENT_APP_KEY";
        options.developmentAppSecret = "YOUR_DEVELOPMENT_APP_SECRET";
        options.productionAppKey = "YOUR_PRODUCTION_APP_KEY";
        options.productionAppSecret = "YOUR_PRODUCTION_APP_SECRET";
        options.analyticsEnabled = false;
        options.gcmSender = "YOUR_GCM_SENDER_ID";
        // With inProduction true, Airship uses the production key and secret, and the development
        // pair is not used.
        options.inProduction = true;
        
        // Take Off
        UAirship.takeOff(this, options);
        
        // These PushManager calls come after takeOff, which has to run first so the shared push
        // manager exists.
        PushManager.enablePush();
        PushManager.shared().setIntentReceiver(IntentReceiver.class);
        
        PushManager.shared().getAPID();
    }
}
