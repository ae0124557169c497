package com.veltaria.shoprecharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private MainActivity launch(String userid, String password, String news) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("userid", userid).putString("password", password).putString("newsmsg", news).commit();
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void opensScreen() throws Exception {
		MainActivity activity = launch("9000000001", "1234", "<b>Offer:</b> 2% on every recharge");
		assertEquals("Offer: 2% on every recharge", ((TextView) activity.findViewById(R.id.textnews)).getText().toString());
		EditText field = (EditText) activity.findViewById(R.id.crtedtmobile);
		assertTrue(field.isShown());
		field.setText("12345678901234567");
		assertEquals("", field.getText().toString());

		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
