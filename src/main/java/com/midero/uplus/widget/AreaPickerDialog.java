/*
 * Shows a two-wheel province and city picker inside the shared button dialog, reading areas from
 * the area store through parent ids. Provinces are loaded once; turning the province wheel
 * re-queries that province's cities, swaps them into the city wheel's adapter and resets the city
 * choice to the first entry. The current province and city are kept in fields that both wheel
 * listeners update. When the right-hand button is pressed, those two fields are handed to the
 * registered listener and the dialog is closed.
 */
package com.midero.uplus.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.midero.teaching.R;
import com.midero.uplus.model.Area;
import com.midero.uplus.data.AreaDao;
import com.midero.uplus.data.DaoManager;
import com.midero.uplus.widget.wheel.WheelView;
import com.midero.uplus.widget.wheel.adapter.ListWheelAdapter;
import com.midero.uplus.widget.wheel.OnWheelChangedListener;

import java.util.List;

/**
 * 选择省市的选择器
 * 
 */
public class AreaPickerDialog extends CommonDialog{

	/**
	 * 选择结果的监听
	 */
	public interface AreaSelectListener{
		
		/**
		 * Receives the province and city chosen at confirm time; city is null when the chosen
		 * province has no child areas.
		 */
		void onAreaSelected(Area province,Area city);
	}
	
	/**
	 * Field initializers run after the super constructor but before the constructor body, so this
	 * store and dialogListener already exist when buildDialog runs.
	 */
	private AreaDao repository = DaoManager.getInstance().getAreaDao();
	
	private WheelView provinceWheel;//上面的省的控件
	private WheelView cityWheel;
	
	private ListWheelAdapter<Area> provinceAdapter;//省的适配器
	private ListWheelAdapter<Area> cityAdapter;
	
	private List<Area> provinces;//省的数据
	private List<Area> cities;//市的数据
	
	private Area selectedProvince;
	private Area selectedCity;
	
	private AreaSelectListener listener;
	
	public AreaPickerDialog(Context context) {
		// Layout mode 0 reads the array as title, left button and right button, so cancel is on
		// the left and next is on the right; the custom view is passed as null and supplied later
		// by buildDialog.
		super(context, null, new String[]{context.getString(R.string.choice_pro_city),context.getString(R.string.cancel_button_str),context.getString(R.string.btn_next_str)}, 0);
		buildDialog();
	}

	public void setListener(AreaSelectListener listener) {
		this.listener = listener;
	}

	private void buildDialog(){
		provinces = repository.queryAreasByParentId("0");
		// Provinces are the areas with parentId 0; the area table must hold at least one. The
		// first province is selected at the start.
		selectedProvince = provinces.get(0);
		// Area ids are turned into strings because children are looked up by a string parent id.
		cities = repository.queryAreasByParentId("" + selectedProvince.getAreaId());
		if(cities != null && ! cities.isEmpty()){
			selectedCity = cities.get(0);
		}
		LinearLayout ll = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.double_wheel_dialog, null);
		ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		this.provinceWheel = (WheelView) ll.findViewById(R.id.wheel_view1);
		this.provinceAdapter = new ListWheelAdapter<Area>(context, this.provinces);
		this.provinceWheel.setViewAdapter(this.provinceAdapter);
		this.provinceWheel.setCyclic(false);
		this.provinceWheel.setVisibleItems(5);
		this.provinceWheel.highlightSelection = true;
		// Each province change refreshes the city list so that both wheels stay consistent with
		// each other.
		this.provinceWheel.addChangingListener(new OnWheelChangedListener(){

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				selectedProvince = provinces.get(newValue);
				provinceAdapter.setSelectedIndex(newValue);
				// 刷新市
				cities= repository.queryAreasByParentId("" + selectedProvince.getAreaId());
				// Leaves the city as null rather than keeping the previous province's city when
				// the new province has no children.
				selectedCity = cities != null && !cities.isEmpty() ? cities.get(0) : null;
				cityAdapter.setItems(cities);
				// Setting the adapter again makes the wheel rebuild its rows from the swapped
				// list; position 0 is set without animation so it matches selectedCity.
				cityWheel.setViewAdapter(cityAdapter);
				cityWheel.setCurrentItem(0, false);
			}
		});
		
		// wheel2
		this.cityWheel = (WheelView) ll.findViewById(R.id.wheel_view2);
		this.cityAdapter = new ListWheelAdapter<Area>(context, this.cities);
		this.cityWheel.setViewAdapter(this.cityAdapter);
		this.cityWheel.setCyclic(false);
		this.cityWheel.setVisibleItems(2);
		this.cityWheel.addChangingListener(new OnWheelChangedListener(){

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				cityAdapter.setSelectedIndex(newValue);
				selectedCity = cities.get(newValue);
			}
		});

		this.setCustomView(ll);
		// Routes the base dialog's button and dismiss events to dialogListener below.
		this.setCallback(dialogListener);
		this.setRightTextColor(context.getResources().getColor(R.color.app_green));
	}
	
	private DialogListener dialogListener = new DialogListener(){

		@Override
		public void onConfirm(Object data) {
			if(listener != null){
				listener.onAreaSelected(selectedProvince, selectedCity);
			}
			dismiss();
		}
		
		@Override
		public void onCancel(Object data) {
			dismiss();
		}

		@Override
		public void onDismiss(Object data) {
			dismiss();
		}};
}
