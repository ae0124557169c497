/*
 * Activity whose whole content is FragmentCrtUser. The fragment is added only on first creation,
 * because after recreation the fragment manager restores it.
 */
package com.veltaria.shoprecharge;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class MainActivity extends SherlockFragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new FragmentCrtUser()).commit();
		}
	}
}
