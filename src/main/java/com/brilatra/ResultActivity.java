/*
 * Shows the result layout and decodes any byte array passed under the bitmap extra into a Bitmap,
 * which stays null when the extra is absent.
 */
package com.brilatra;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.my.MyActivity;

public class ResultActivity extends MyActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.result);
		
		Intent intent = getIntent();
		byte[] bis = intent.getByteArrayExtra("bitmap");

        Bitmap bitmap = null;
        if (bis != null) {
            bitmap = BitmapFactory.decodeByteArray(bis, 0, bis.length);
        }
		
	}
	

}
