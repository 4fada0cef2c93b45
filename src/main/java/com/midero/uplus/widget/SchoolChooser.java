/*
 * Runs a multi-step school picker: an area dialog, then a network load of that area's schools
 * behind a loading dialog, then the school wheel dialog. The area callback stores firstArea and
 * secondArea and starts loadSchools. A successful response stores the list and opens the school
 * dialog, while a failed one shows a toast. Each dialog is created once and reused, and the final
 * pick is combined with the stored areas into one SchoolInfo for the listener.
 */
package com.midero.uplus.widget;

import android.content.Context;

import com.midero.teaching.R;
import com.midero.teaching.TeachingHelper;
import com.midero.uplus.data.AppPreferences;
import com.midero.uplus.data.SchoolInfo;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.model.Area;
import com.midero.uplus.model.School;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.UplusUtils;

import java.util.List;

public class SchoolChooser {

	private final int levelOne = 1;
	private final int levelTwo = 2;

	private Context context;
	private String sessionToken;

	private AreaPickerDialog areaDialog;
	private SchoolChoiceDialog schoolDialog;

	private OnSchoolInfoSelectedListener listener;

	private Area firstArea;
	private Area secondArea;
	private List<School> schools;

	private LoadingDialog loadingDialog;

	public SchoolChooser(Context context) {
		this.context = context;
		sessionToken = new AppPreferences(context).getUserId();
	}

	public void setListener(OnSchoolInfoSelectedListener l) {
		listener = l;
	}

	public void show() {
		showAreaDialog();
	}

	private void showAreaDialog() {
		if (areaDialog == null) {
			areaDialog = new AreaPickerDialog(context);
			// The area callback is attached only when the dialog is first created, so reopening
			// reuses it and each selection triggers a fresh load.
			areaDialog.setListener(new AreaPickerDialog.AreaSelectListener() {

				@Override
				public void onAreaSelected(Area first, Area second) {
					firstArea = first;
					secondArea = second;
					loadSchools();
				}
			});
		}
		areaDialog.show();
	}

	private void showSchoolDialog() {
		if (schoolDialog == null) {
			schoolDialog = new SchoolChoiceDialog(context, schools);
			schoolDialog
					.setOnSchoolSelectedListener(new SchoolChoiceDialog.OnSchoolSelectedListener() {

						@Override
						public void onSchoolSelected(School school) {
							if (listener != null) {
								SchoolInfo info = new SchoolInfo();
								// The areas are read at pick time, so they are those of the latest
								// area selection. A missing area or school becomes id -1 and an
								// empty name.
								info.provinceId = firstArea == null? -1 : firstArea.getAreaId();
								info.provinceName = firstArea == null ? "" : firstArea.getAreaName();
								info.cityId = secondArea == null ? -1 : secondArea.getAreaId();
								info.cityName = secondArea == null ? "" : secondArea.getAreaName();
								info.schoolId = school == null ? -1 : school.id;
								info.schoolName = school == null ? "" : school.name;
								AppLogger.debug("SchoolChoiceDialog", "Selected schoolInfo: " + info);
								listener.onSchoolInfoSelected(info);
							}
						}
					});
		}
		// This runs on every showing, so a reused dialog gets the list from the latest load rather
		// than the one it was built with.
		schoolDialog.setSchools(schools);
		schoolDialog.show();
	}

	private void loadSchools() {
		showLoading();
		// Sends -1 as the area id when no second-level area was chosen.
		TeachingHelper.getSchoolList(secondArea == null ? -1 : secondArea.getAreaId(),
				new OnResponseListener() {

					@Override
					public void onResponse(NetResponse response) {
						if (NetResponse.isSucess(response)) {
							// The result is an unchecked cast, and the school dialog works on
							// whatever list comes back here.
							schools = (List<School>) response.getData("result");
							onSchoolsLoaded();
						} else
							onSchoolsFailed();
					}
				});
	}

	private void showLoading() {
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(context, 110);
			loadingDialog.setMessage(context.getString(R.string.data_loading));
		}
		loadingDialog.show();
	}

	private void hideLoading() {

		// Does nothing when no load has created the loading dialog yet.
		if (loadingDialog != null)
			loadingDialog.dismiss();
	}

	private void onSchoolsLoaded() {
		hideLoading();
		showSchoolDialog();
	}

	private void onSchoolsFailed() {
		hideLoading();
		UplusUtils.showCenterToast(context.getString(R.string.get_schools_false));
	}

	public static interface OnSchoolInfoSelectedListener {
		void onSchoolInfoSelected(SchoolInfo info);
	}
}
