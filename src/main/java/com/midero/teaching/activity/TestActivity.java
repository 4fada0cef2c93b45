/*
 * Minimal activity that only sets activity_test as its content layout.
 */
package com.midero.teaching.activity;

import android.app.Activity;
import android.os.Bundle;

import com.midero.teaching.R;

public class TestActivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test);
	}

}
