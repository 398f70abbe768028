/*
 * Builds and shows an alert with an optional title, exclamation image and cancel, retry and OK
 * buttons, reporting presses to a NoticeDialogListener. Factories put title, message and button
 * text into the fragment arguments and set static flags. onCreate copies those flags into the
 * arguments, moves the listener into the instance and resets the statics; onCreateDialog then
 * builds the view from the arguments. A factory's flags therefore only apply if its dialog is
 * created before another factory runs, and show replaces any dialog already added under the same
 * tag.
 */
package com.lanravo.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.Lanravo;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.ViewUtils;
import com.squareup.picasso.Picasso;

import java.io.InputStreamReader;

import retrofit.RetrofitError;

/**
 * An alert dialog that shows a generic error message regarding the player's attempted activitiy
 */
public class GeneralAlertDialog extends DialogFragment {
	/**
	 * Retry and OK report a positive click and cancel a negative one; each is called before the
	 * dialog is dismissed.
	 */
	public interface NoticeDialogListener {
		public void onDialogPositiveClick(DialogFragment dialog);

		public void onDialogNegativeClick(DialogFragment dialog);
	}

	/**
	 * These flags are static: each factory sets some of them and the caller may set more before
	 * showing. onCreate moves them into the new dialog's arguments (the listener into the dialog)
	 * and puts them back to their defaults for the next dialog.
	 */
	private static NoticeDialogListener mListener;
	private static boolean mShowExclamator;
	private static boolean allowCancel = true;
	private static boolean showOkButton = false;
	private static boolean showRetryButton = false;
	/**
	 * Instance flag that stays true here; setShowCancelButton changes the static allowCancel, not
	 * this field.
	 */
	private boolean showCancelButton = true;
	/**
	 * Taken from the static listener in onCreate; it stays null when the dialog is recreated from
	 * saved arguments.
	 */
	private NoticeDialogListener mDialogListener;

	public static void setListener(NoticeDialogListener listener) {
		mListener = listener;
	}

	public static void setShowOkButton(boolean showButton) {
		showOkButton = showButton;
	}

	public static void setShowRetryButton(boolean showButton) {
		showRetryButton = showButton;
	}

	/**
	 * Chooses the message in order: the server's first error message from the response body; the
	 * connection-error type for NETWORK or UNEXPECTED failures; otherwise a title built from the
	 * kind, such as "HTTP ERROR:", over the error's own message.
	 */
	public static GeneralAlertDialog newInstance(RetrofitError aError) {
		com.lanravo.model.Error error = errorFromRetrofitError(aError);
		if (error != null) {
			return GeneralAlertDialog.newInstance(error.message);
		} else {
			if (aError.getKind() == RetrofitError.Kind.NETWORK || aError.getKind() == RetrofitError.Kind.UNEXPECTED) {
				return GeneralAlertDialog.newInstance(aError, GeneralAlertDialogType.HTTP_CONNECTION_ERROR);
			} else {
				return GeneralAlertDialog.newInstance(aError.getKind() + " ERROR:", aError.getMessage(), null);
			}
		}
	}

	public static com.lanravo.model.Error errorFromRetrofitError(RetrofitError retrofitError) {
		com.lanravo.model.Error error = null;
		try {
			// Parses the response body as a JSON array of errors; a missing response or body, or
			// unparseable JSON, throws and is caught below, giving null, and an empty array also
			// gives null.
			com.lanravo.model.Error[] errors = Lanravo.GSON.fromJson(new InputStreamReader(retrofitError.getResponse().getBody().in()), com.lanravo.model.Error[].class);
			if (errors != null && errors.length > 0) {
				error = errors[0];
			}
		} catch (Exception e) {
			ContraUtils.log("GeneralAlertDialog", "e", "Error reading retrofitError");
		}
		return error;
	}

	public static GeneralAlertDialog newInstance(RetrofitError aError, GeneralAlertDialogType errorType) {
		// With a null type the message id stays 0 and the static flags are left as they are.
		int errorMsg = 0;
		if (errorType != null) {
			errorMsg = errorType.getErrorMessage();
			// The type decides whether cancel and OK are shown; the newInstance(int) call below
			// turns on the exclamation image.
			allowCancel = errorType.isShowCancel();
			showOkButton = errorType.isShowOk();
		}

		return GeneralAlertDialog.newInstance(errorMsg);
	}

	public static GeneralAlertDialog newInstance(RetrofitError aError, GeneralAlertDialogType errorType, NoticeDialogListener listener) {
		mListener = listener;

		return GeneralAlertDialog.newInstance(aError, errorType);
	}

	public static GeneralAlertDialog newInstance(@StringRes int aTitleRes, @StringRes int aMessageRes, @StringRes int aButtonRes) {
		GeneralAlertDialog dialog = new GeneralAlertDialog();
		Bundle args = new Bundle();
		dialog.setArguments(args);

		// Ids of 0 or less count as absent, so the title is hidden and the retry button keeps its
		// layout text; the message id is always stored.
		if (aTitleRes > 0) {
			args.putInt(ARG_TITLE_ID, aTitleRes);
		}
		args.putInt(ARG_MESSAGE_ID, aMessageRes);
		if (aButtonRes > 0) {
			args.putInt(ARG_BUTTON_ID, aButtonRes);
		}
		return dialog;
	}

	public static GeneralAlertDialog newInstance(String aTitle, String aMessage, String aButtonText) {
		GeneralAlertDialog dialog = new GeneralAlertDialog();
		Bundle args = new Bundle();
		dialog.setArguments(args);

		// A null title or button text is left out of the arguments; onCreateDialog then hides the
		// title or keeps the button's layout text.
		if (aTitle != null) {
			args.putString(ARG_TITLE, aTitle);
		}
		args.putString(ARG_MESSAGE, aMessage);
		if (aButtonText != null) {
			args.putString(ARG_BUTTON, aButtonText);
		}
		return dialog;
	}

	public static GeneralAlertDialog newInstance(@StringRes int aMessage) {
		GeneralAlertDialog dialog = new GeneralAlertDialog();
		Bundle args = new Bundle();
		dialog.setArguments(args);

		args.putInt(ARG_MESSAGE_ID, aMessage);
		// Message-only dialog with the exclamation image; its buttons follow whatever the static
		// flags hold when it is created.
		mShowExclamator = true;
		return dialog;
	}

	public static GeneralAlertDialog newInstance(@StringRes int aMessage, boolean showCancel, boolean showOK) {
		return newInstance(aMessage, showCancel, showOK, true);
	}

	public static GeneralAlertDialog newInstance(@StringRes int aMessage, boolean showCancel, boolean showOK, boolean showExclamator) {
		GeneralAlertDialog dialog = new GeneralAlertDialog();
		Bundle args = new Bundle();
		dialog.setArguments(args);

		// Stored in the shared statics, so they reach this dialog only if its onCreate runs before
		// another factory changes them.
		allowCancel = showCancel;
		showOkButton = showOK;

		args.putInt(ARG_MESSAGE_ID, aMessage);
		mShowExclamator = showExclamator;
		return dialog;
	}

	public static GeneralAlertDialog newInstance(String aMessage, boolean showCancel, boolean showOK) {
		GeneralAlertDialog dialog = new GeneralAlertDialog();
		Bundle args = new Bundle();
		dialog.setArguments(args);

		allowCancel = showCancel;
		showOkButton = showOK;

		args.putString(ARG_MESSAGE, aMessage);
		mShowExclamator = true;
		return dialog;
	}

	/**
	 * This overload leaves mShowExclamator and showOkButton at their defaults unless the caller sets them.
	 */
	public static GeneralAlertDialog newInstance(@StringRes int aMessage, boolean showCancelButton, boolean showRetryButton, NoticeDialogListener listener) {
		GeneralAlertDialog dialog = new GeneralAlertDialog();
		Bundle args = new Bundle();
		dialog.setArguments(args);

		allowCancel = showCancelButton;
		GeneralAlertDialog.setShowRetryButton(showRetryButton);
		GeneralAlertDialog.setListener(listener);

		args.putInt(ARG_MESSAGE_ID, aMessage);
		return dialog;
	}

	public static GeneralAlertDialog newInstance(String aMessage) {
		GeneralAlertDialog dialog = new GeneralAlertDialog();
		Bundle args = new Bundle();
		dialog.setArguments(args);

		args.putString(ARG_MESSAGE, aMessage);
		mShowExclamator = true;
		return dialog;
	}

	public void show(FragmentManager aMgr) {
		// Dismisses any fragment already under TAG, so only one of these alerts is shown at a
		// time.
		if (aMgr != null && !aMgr.isDestroyed()) {
			Fragment existing = aMgr.findFragmentByTag(TAG);
			if (existing != null && existing instanceof DialogFragment) {
				((DialogFragment) existing).dismiss();
			}
			try {
				// commit throws IllegalStateException once the manager's state is saved; the
				// dialog is then not shown and the failure is logged.
				aMgr.beginTransaction().add(this, TAG).commit();
			} catch (IllegalStateException e) {
				ContraUtils.log(getClass().getSimpleName(), "w", e, "FragmentManager == null, cannot show GeneralAlertDialog!");
			}
		} else {
			ContraUtils.log(getClass().getSimpleName(), "w", "FragmentManager == null, cannot show GeneralAlertDialog!");
		}
	}

	public static final String TAG = GeneralAlertDialog.class.getCanonicalName();

	/**
	 * Argument keys; for the title, message and button a string under the plain key wins over a
	 * resource id under the ID key.
	 */
	private static final String ARG_MESSAGE = ".message";
	private static final String ARG_TITLE = ".title";
	private static final String ARG_BUTTON = ".button";

	private static final String ARG_TITLE_ID = ".titleID";
	private static final String ARG_MESSAGE_ID = ".messageID";
	private static final String ARG_BUTTON_ID = ".buttonID";

	/**
	 * Keys for the flags copied from the statics in onCreate.
	 */
	private static final String ARG_ALLOW_CANCEL = ".allowCancel";
	private static final String ARG_SHOW_OK = ".showOk";
	private static final String ARG_SHOW_RETRY = ".showRetry";
	private static final String ARG_SHOW_EXCLAMATOR = ".showExclamator";

	public static void setShowCancelButton(boolean showCancelButton) {
		GeneralAlertDialog.allowCancel = showCancelButton;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// The flags are copied only when the arguments lack them; on recreation they are already
		// there, so the statics are left for the next dialog.
		if (!args.containsKey(ARG_ALLOW_CANCEL)) {
			args.putBoolean(ARG_ALLOW_CANCEL, allowCancel);
			args.putBoolean(ARG_SHOW_OK, showOkButton);
			args.putBoolean(ARG_SHOW_RETRY, showRetryButton);
			args.putBoolean(ARG_SHOW_EXCLAMATOR, mShowExclamator);
			mDialogListener = mListener;
			mListener = null;
			allowCancel = true;
			showOkButton = false;
			showRetryButton = false;
			mShowExclamator = false;
		}
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Uses the device default light theme; the inflated layout holds every visible part.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

		LayoutInflater inflater = getActivity().getLayoutInflater();

		Bundle args = getArguments();

		View dialogView = inflater.inflate(R.layout.dialog_general_error_message, null);

		final TextView errorTitle = ViewUtils.byId(dialogView, R.id.skz_error_title);
		final TextView errorContent = ViewUtils.byId(dialogView, R.id.skz_error_text);
		final Button cancelButton = ViewUtils.byId(dialogView, R.id.skz_error_button_cancel);
		final Button retryButton = ViewUtils.byId(dialogView, R.id.skz_error_button_retry);
		final Button okButton = ViewUtils.byId(dialogView, R.id.skz_error_button_ok);

		if (!args.getBoolean(ARG_ALLOW_CANCEL)) {
			cancelButton.setVisibility(View.GONE);
		}

		// OK replaces retry when showOk is set, and showRetry below brings retry back, so with
		// both set retry and OK show together.
		if (args.getBoolean(ARG_SHOW_OK)) {
			retryButton.setVisibility(View.GONE);
			okButton.setVisibility(View.VISIBLE);
		}

		if (args.getBoolean(ARG_SHOW_RETRY)) {
			retryButton.setVisibility(View.VISIBLE);
		}

		final ImageView exclamatoryImage = ViewUtils.byId(dialogView, R.id.skz_error_exclamatory_image);
		if (args.getBoolean(ARG_SHOW_EXCLAMATOR)) {
			Picasso.with(getActivity()).load(R.drawable.exclamatory_mark).fit().into(exclamatoryImage);
		} else {
			exclamatoryImage.setVisibility(View.GONE);
		}


		if (args.containsKey(ARG_TITLE)) {
			errorTitle.setText(args.getString(ARG_TITLE));
		} else if (args.containsKey(ARG_TITLE_ID)) {
			errorTitle.setText(args.getInt(ARG_TITLE_ID));
		} else {
			errorTitle.setVisibility(View.GONE);
		}

		if (args.containsKey(ARG_MESSAGE)) {
			errorContent.setText(args.getString(ARG_MESSAGE));
		} else if (args.containsKey(ARG_MESSAGE_ID)) {
			errorContent.setText(args.getInt(ARG_MESSAGE_ID));
		}

		if (args.containsKey(ARG_BUTTON)) {
			retryButton.setText(args.getString(ARG_BUTTON));
		} else if (args.containsKey(ARG_BUTTON_ID)) {
			// Clears any transformation such as all caps so the resource text shows as written;
			// only the id form also makes retry visible.
			retryButton.setTransformationMethod(null);
			retryButton.setText(args.getInt(ARG_BUTTON_ID));
			retryButton.setVisibility(View.VISIBLE);
		}
		if (!showCancelButton) {
			cancelButton.setVisibility(View.GONE);
		}

		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDialogListener != null) {
					mDialogListener.onDialogPositiveClick(GeneralAlertDialog.this);
				}
				if (getDialog() != null) {
					getDialog().dismiss();
				}
			}
		});

		// Reports a negative click, dismisses, then clears the static retry flag so a dialog
		// created later does not inherit a value set in the meantime.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDialogListener != null) {
					mDialogListener.onDialogNegativeClick(GeneralAlertDialog.this);
				}
				if (getDialog() != null) {
					getDialog().dismiss();
				}
				//reset
				GeneralAlertDialog.setShowRetryButton(false);
			}
		});

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDialogListener != null) {
					mDialogListener.onDialogPositiveClick(GeneralAlertDialog.this);
				}
				if (getDialog() != null) {
					getDialog().dismiss();
				}
				//reset
				GeneralAlertDialog.setShowRetryButton(false);
			}
		});

		builder.setView(dialogView);

		Dialog dialog = builder.create();
		// Taps outside the dialog do not close it.
		dialog.setCanceledOnTouchOutside(false);
		// onCreate already put the static flags back to their defaults for the next dialog.
		GeneralAlertDialog.setShowRetryButton(false);
		return dialog;
	}
}
