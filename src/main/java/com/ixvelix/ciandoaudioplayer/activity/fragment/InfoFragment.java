/*
 * Shows the user id from AppConfig, the device id from the ClientAdapter and the app's version
 * name, filling the views again each time the fragment starts. Tapping the device id copies it to
 * the clipboard and shows a centered toast.
 */
package com.ixvelix.ciandoaudioplayer.activity.fragment;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvelix.ciandoaudioplayer.R;
import com.dradanex.drm.data.AppConfig;
import com.dradanex.utils.StringUtil;

/**
 * Display device information
 *
 */
public class InfoFragment extends BaseFragment {

	private AppConfig appConfig;

	private TextView userEmail;
	private TextView deviceId;
	private TextView version;
	
	@Override
	public void onStart(){
		super.onStart();

		// User's email address
		appConfig = getPlayerApplication().getAppConfigInstance();
		// Views are found through the activity; by onStart the layout returned from onCreateView
		// is already part of the activity's view hierarchy.
		userEmail = (TextView)getActivity().findViewById(R.id.info_user_email);
		userEmail.setText(appConfig.getUserId());

		// Device Id
		deviceId = (TextView)getActivity().findViewById(R.id.info_device_id);
		deviceId.setText(StringUtil.formatMessage(getString(R.string.appinfo_deviceinfo_content), getPlayerApplication().getClientAdapterInstance().getDeviceId()));
		// onClickListener is a field initialized when the fragment is constructed, so it is
		// already set when this line runs.
		deviceId.setOnClickListener(onClickListener);

		// Version information
		version = (TextView)getActivity().findViewById(R.id.info_version);
		version.setText(StringUtil.formatMessage(getString(R.string.appinfo_version), getAppVersionName(getActivity())));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_info, container, false);
	}

	/**
	 * Acquisition of the version name
	 *
	 * @param context
	 * @return the version name is stored in the string returns
	 */
	private String getAppVersionName(Context context) {
		String versionName = "";
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
			// A null or empty versionName gives an empty string. If getPackageInfo throws, the
			// error is logged and the initial empty string is returned.
			if (versionName == null || versionName.length() <= 0) {
				return "";
			}
		} catch (Exception e) {
			Log.e("VersionInfo", "Exception", e);
		}
		return versionName;
	}

	/**
	 * Click processing of the Device Id.
	 * copy to clipboard.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Reacts only to clicks on the device id view.
			if(deviceId.equals(v)){
				ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
				// Copies the raw id, not the formatted text shown in the view.
				cm.setText(getPlayerApplication().getClientAdapterInstance().getDeviceId());
				Toast toast = android.widget.Toast.makeText(getActivity(), R.string.appinfo_deviceinfo_copied, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}
	};
}
