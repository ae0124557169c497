package com.veltaria.shoprecharge;

import android.os.Bundle;
import android.os.StrictMode;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class MainActivity extends SherlockFragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FragmentCrtUser sends its request from the main thread.
		StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new FragmentCrtUser()).commit();
		}
	}
}
