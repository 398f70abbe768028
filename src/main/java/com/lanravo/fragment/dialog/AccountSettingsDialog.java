/*
 * Lets the user turn push notifications on or off: the checkbox starts from the stored preference,
 * the update button applies the choice, and cancel closes without saving.
 */
package com.lanravo.fragment.dialog;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.lanravo.R;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.push.PushRegistrationService;
import com.lanravo.util.LanravoPreferences;

public class AccountSettingsDialog extends OverlayDialogFragment {

	/**
	 * Pending choice; starts from the stored preference and follows the checkbox until update is
	 * pressed.
	 */
	private boolean pushTokenState;
	private LanravoPreferences preferences;
	private Button updateButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.fragment_account_settings, container, false);

		preferences = LanravoPreferences.instance(getActivity().getApplicationContext());

		pushTokenState = preferences.isPushEnabled();

		updateButton = byId(view, R.id.update);
		// Disabled and half transparent until the checkbox is first changed.
		updateButton.setEnabled(false);
		updateButton.setAlpha(0.5f);
		updateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View aView) {
				// Registration runs only when enabling; turning push off just stores false.
				if (pushTokenState) {
					PushRegistrationService.register(getActivity().getApplicationContext());
				}
				preferences.setPushEnabled(pushTokenState);
				dismiss();
			}
		});

		CheckBox checkBox = byId(view, R.id.checkbox);
		checkBox.setChecked(pushTokenState);
		// Looks up the checkbox drawable by name among the platform's own resources.
		checkBox.setButtonDrawable(Resources.getSystem().getIdentifier("btn_check_holo_light", "drawable", "android"));
		checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				pushTokenState = isChecked;
				// Any change enables the button, even one that puts the box back to its starting
				// state.
				updateButton.setEnabled(true);
				updateButton.setAlpha(1);
			}
		});

		byIdWithClick(view, R.id.cancel, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		return view;
	}
}
