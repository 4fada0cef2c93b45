/*
 * Shows a closable warning banner whose text comes from the "tip_str" argument set by newInstance.
 * Tapping the close text calls the CloseListener that the host passes to setCloseListener, so the
 * host must set it before the banner is tapped. The fragment does not remove itself; closing is
 * left to that listener.
 */
package com.midero.uplus.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midero.teaching.R;

public class WarnTipFragment extends BaseFragment implements View.OnClickListener{
	private LinearLayout tipLayout;
	private TextView tipTextView;
	private TextView closeTextView;
	private String tipText;
	
	private CloseListener closeListener;
	public static final WarnTipFragment newInstance(String warnText) {
		WarnTipFragment fragment = new WarnTipFragment();
		Bundle args = new Bundle(1);
		// Stored with putSerializable and read back with getString in onCreate, which is
		// consistent for a String value.
		args.putSerializable("tip_str", warnText);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			tipText = args.getString("tip_str");
		}
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View warnView = inflater.inflate(R.layout.warn_tip_layout, container, false);
		initViews(warnView);
		return warnView;
	}
	
	private void initViews(View view){
		tipLayout = (LinearLayout) view.findViewById(R.id.warn_tip_layout);
		tipTextView = (TextView) view.findViewById(R.id.warn_tip_text);
		closeTextView = (TextView) view.findViewById(R.id.warn_tip_close_text);
		closeTextView.setOnClickListener(this);
		tipLayout.setVisibility(View.VISIBLE);
		// When the text is null, the layout's own text stays in place.
		if (tipText != null) {
			tipTextView.setText(tipText);
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.warn_tip_close_text:
			// closeListener is called without a null check.
			closeListener.onClose();
			break;

		default:
			break;
		}
		
	}
	
	public void setCloseListener(CloseListener listener){
		this.closeListener = listener;
	}
	
	public interface CloseListener {
		public void onClose();
		
	}
	

}
