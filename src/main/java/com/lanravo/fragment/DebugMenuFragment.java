/*
 * Shows a debug screen whose text gathers build, environment, user, push token, device and
 * tracking details. Three buttons close the screen, register for push, and toggle logging.
 * updateDebugText builds the text from three string resources filled with these values, and runs
 * again after push registration so the shown values are refreshed.
 */
package com.lanravo.fragment;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lanravo.R;
import com.lanravo.fragment.base.BaseLanravoFragment;
import com.lanravo.model.User;
import com.lanravo.push.PushRegistrationService;
import com.lanravo.tracking.TrackManager;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.DeviceUtils;
import com.lanravo.util.Fingerprint;
import com.lanravo.util.GameSetting;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;

public class DebugMenuFragment extends BaseLanravoFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_debug_menu, container, false);
        updateDebugText(view);
        byIdWithClick(view, R.id.debug_menu_ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes by handing a Back press to the activity.
                getActivity().onBackPressed();
            }
        });
        byIdWithClick(view, R.id.debug_menu_register, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LanravoPreferences prefs = LanravoPreferences.instance(getActivity());
                // Push is marked enabled before registration starts.
                prefs.setPushEnabled(true);

                PushRegistrationService.register(getActivity().getApplicationContext());
                Toast.makeText(getActivity(), "Registered Push", Toast.LENGTH_SHORT).show();
                // getView() is the root inflated in onCreateView, the same view the text was first
                // written to.
                updateDebugText(getView());
            }
        });

        byIdWithClick(view, R.id.debug_menu_toggle_logging, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the context-free instance(), unlike the other preference lookups here.
                LanravoPreferences prefs = LanravoPreferences.instance();
                prefs.toggleLoggingStatus();
                String text = "";
                // Reads the status after toggling, so the toast reports the new state.
                if (prefs.getLoggingStatus()) {
                    text = "Logging enabled";
                }
                else {
                    text = "Logging disabled";
                }

                Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
            }
        });

        return view;
    }

    private void updateDebugText(View view) {
        LanravoUserPreferences userPrefs = LanravoUserPreferences.instance(getActivity().getApplicationContext());
        LanravoPreferences prefs = LanravoPreferences.instance(getActivity().getApplicationContext());
        DeviceUtils deviceUtils = new DeviceUtils(getActivity().getApplicationContext());

        // Settings that return null appear as "None" in the text.
        String otaUrl = prefs.getSetting(GameSetting.OTA_BASE_PACKAGE_URL);
        String customThemeUrl = prefs.getSetting(GameSetting.CUSTOM_THEME_URL);

        TextView debugText = byId(view, R.id.debug_menu_text);
        String sdkVersion = "18.0.11.14";
        User user = userPrefs.getUser();
        String username = "";
        // Without a stored user, the username and id stay empty strings.
        if (user != null) {
            username = user.getUsername();
        }
        String userID = "";
        if (user != null) {
            userID = user.getId();
        }

        String firebaseToken = "(NONE)";
        try {
            // Probes for the Firebase instance ID class first. If it is absent, the exception is
            // caught, the token stays "(NONE)" and a debug line is logged.
            Class.forName("com.google.firebase.iid.FirebaseInstanceId");
            firebaseToken = com.google.firebase.iid.FirebaseInstanceId.getInstance().getToken();
        } catch (Exception e) {
            ContraUtils.log(this.getClass().getSimpleName(), "d", "No Firebase integrated");
        }

        // The three resource strings are concatenated in order, each filled positionally with its
        // own argument list.
        String text = getString(R.string.skz_debug_menu_message_1, sdkVersion, prefs.getOTAVersion(), prefs.getApplicationVersion(),
                prefs.getEnvironmentName(), prefs.getGameId(), username, userID,
                firebaseToken, Fingerprint.fingerprint(view.getContext()), Build.MANUFACTURER);

        text +=getString(R.string.skz_debug_menu_message_2,
                Build.MODEL, Build.VERSION.RELEASE, deviceUtils.getDeviceId(),
                otaUrl == null ? "None" : otaUrl, customThemeUrl == null ? "None" : customThemeUrl);

        text += getString(R.string.skz_debug_menu_message_3,
                TrackManager.getKochavaID(), TrackManager.getEventsAttempted(),
                TrackManager.isIdentityLinked(), TrackManager.getAttributionData());

        debugText.setText(text);
    }
}
