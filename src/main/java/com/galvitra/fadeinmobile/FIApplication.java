package com.galvitra.fadeinmobile;

public class FIApplication extends androidx.multidex.MultiDexApplication {

	AppState config = null;

	@Override
	public void onCreate() {
		super.onCreate();

		// Settings load here because the application is created before any activity that reads
		// them.
		config = AppState.getInstance();
		config.loadSettings(this);
		
		// enable logging
		Logger.enableFileLogging();
	}

}
