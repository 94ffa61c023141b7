/*
 * Hands activity start-up to the base class's launch with the identifier "ps005a", then starts a
 * SmartBeat session bound to the application object.
 */
package net.dalrivik.gp.ps005a;

import android.os.Bundle;

import com.smrtbeat.SmartBeat;

import net.dalrivik.snwbp.snwActivity;

public class MainActivity extends snwActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.launch(savedInstanceState, "ps005a");

		SmartBeat.initAndStartSession(getApplication(), "YOUR_SMARTBEAT_API_KEY");
	}
}
