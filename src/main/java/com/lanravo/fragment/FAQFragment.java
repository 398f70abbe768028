/*
 * Shows help topics. On view creation it asks the API for support info, downloads the help
 * category list from the returned URL, and fills a spinner whose titles run parallel to an ID
 * array. Choosing a topic downloads that category's entries from the same URL plus the ID and
 * renders them as HTML in a WebView. mHelpURL and the two arrays are shared state: the category
 * download writes them and the selection path reads them, so topic detail can only load after the
 * list arrives. A progress modal is shown before each request and hidden when it ends.
 */
package com.lanravo.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoApi;
import com.lanravo.api.LanravoCallback;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.model.SupportInfo;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.RetrieveData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.LanravoError;

public class FAQFragment extends BaseHomeFragment {
	private Spinner              mSpinner;
	private WebView              mSubjectBody;
	/**
	 * Holds category IDs in the same order as mSubjectTitleArray, so one spinner position indexes
	 * both arrays.
	 */
	private String[]             mSubjectIDArray;
	private String[]             mSubjectTitleArray;
	/**
	 * Base URL for category detail requests, set from the support info before any topic can be
	 * selected.
	 */
	private String               mHelpURL;
	private LanravoApi            mLanravoAPI;
	/**
	 * Title to preselect once the list loads, matched by exact string equality against the
	 * downloaded titles.
	 */
	private String                     initialPageTitle;
	private ContactLanraVoListener      mContactLanraVoListener;

	@Override
	public String getTitle() {
		return getString(R.string.skz_menu_help);
	}

	private AdapterView.OnItemSelectedListener mTicketSubjectSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// The spinner also reports its first selection after an adapter is set, so the first
			// or preselected topic loads as soon as the list arrives.
			setupSubjectDetail(mSubjectIDArray[position]);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// DO NOTHING
		}
	};
	
	/**
	 * Must be called before onCreateView, which reads the listener only once to decide whether the
	 * contact button is usable at all.
	 */
	public void setContactLanraVoListener(ContactLanraVoListener listener) {
		mContactLanraVoListener = listener;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mLanravoAPI = ApiClient.getInstance(getActivity()).api();
		View rootView = inflater.inflate(R.layout.skz_new_faq_dialog, container,
										 false);
		mSpinner = byId(rootView, R.id.skz_faq_spinner);
		mSpinner.setOnItemSelectedListener(mTicketSubjectSelectedListener);
		mSubjectBody = byId(rootView, R.id.skz_faq_context_body);
		Button contactButton = byId(rootView, R.id.skz_contact_custom_service);

		if(mContactLanraVoListener!=null) {
			contactButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Pops this screen first, then waits 1000 ms before notifying the listener, so
					// the contact action runs after the back stack change.
					getFragmentManager().popBackStack();
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mContactLanraVoListener.onContactLanraVo();
						}
					}, 1000);
				}
			});
		} else {
			// Without a listener the button cannot be clicked and its whole layout is hidden.
			contactButton.setClickable(false);
			LinearLayout contactLayout = byId(rootView, R.id.contact_lanravo_layout);
			contactLayout.setVisibility(View.GONE);
		}

		View homePage = byId(rootView, R.id.skz_home_page);
		homePage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog();
			}
		});
		setupSpinner();
		return rootView;
	}
	
	/**
	 * Takes effect only if set before the category list arrives, because setSpinnerAdapter reads
	 * it at that point.
	 */
	public void setInitialPageTitle(String pageTitle){
		initialPageTitle = pageTitle;
	}
	
	/**
	 * Asks for confirmation before opening the home page URL through ACTION_VIEW. The listener and
	 * button flags are set statically on GeneralAlertDialog, so they must be set before show.
	 */
	private void showDialog() {
		GeneralAlertDialog newFragment = GeneralAlertDialog.newInstance(
				R.string.skz_title_leave_app, R.string.skz_view_page_in_browser,
				R.string.skz_ok);
		GeneralAlertDialog.NoticeDialogListener listener = new GeneralAlertDialog.NoticeDialogListener() {
			public void onDialogPositiveClick(DialogFragment dialog) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
						.parse(getString(R.string.skz_home_page_url)));
				startActivity(browserIntent);
				dialog.dismiss();
			}

			public void onDialogNegativeClick(DialogFragment dialog) {
				dialog.dismiss();
			}
		};
		GeneralAlertDialog.setListener(listener);
		GeneralAlertDialog.setShowOkButton(true);
		GeneralAlertDialog.setShowCancelButton(true);
		// Show the Alert Dialog fragment
		newFragment.show(getFragmentManager());
	}

	private void setupSpinner() {
		// Hidden again either by the download listener on success or by failure.
		showProgressModal();

		mLanravoAPI.getSupportTicketSubjects(getSupportTicketSubjectsCallback());
	}

	private void setSpinnerAdapter() {
		@SuppressWarnings({ "unchecked", "rawtypes" })
		ArrayAdapter adapter = new ArrayAdapter<String>(getActivity(),
				R.layout.ticket_subject_spinner_item, mSubjectTitleArray);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner.setAdapter(adapter);
		if(initialPageTitle!=null){
			// getPosition returns -1 when no title equals initialPageTitle, and the spinner then
			// stays at position 0.
			int index = adapter.getPosition(initialPageTitle);
			if(index!=-1){
				mSpinner.setSelection(index);
			}
		}
	}


	/**
	 * On success the support info supplies the categories URL, and the list fetched from it is
	 * split into parallel arrays. For example, [{"id":"7","title":"Billing"}] gives titles
	 * [Billing] and IDs [7].
	 */
	private Callback<SupportInfo> getSupportTicketSubjectsCallback() {
		return new LanravoCallback<SupportInfo>(getActivity(), false) {
			@Override
			public void success(SupportInfo supportInfo) {
					mHelpURL = supportInfo.getHelpCategoriesUrl();
					RetrieveData retrieveData = new RetrieveData();
					retrieveData.setListener(new RetrieveData.JsonGetterListener() {

						@Override
						public void onJsonStringRetrieved(String jsonString) {
							try {
								JSONArray jsonArray = new JSONArray(jsonString);
								mSubjectTitleArray = new String[jsonArray.length()];
								mSubjectIDArray = new String[jsonArray.length()];
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject subject = jsonArray.getJSONObject(i);
									mSubjectTitleArray[i] = subject.getString("title");
									mSubjectIDArray[i] = subject.getString("id");
								}
								// The adapter needs the activity, so the fragment must still be attached
								if (isAdded()) {
									setSpinnerAdapter();
								}
							} catch (JSONException e) {
								// On malformed JSON no new adapter is set, but the progress modal
								// is still hidden below.
								ContraUtils.log(getClass().getSimpleName(), "e",
										"Getting subject lists error");
							}
							hideProgressModal();
						}
					});
					retrieveData.execute(supportInfo.getHelpCategoriesUrl());
			}

			@Override
			public void failure(LanravoError error) {
				hideProgressModal();
			}
		};
	}

	/**
	 * Requests mHelpURL + "/" + subjectId, so ID 7 fetches the base URL followed by /7. It expects
	 * an array of title/body objects and formats each through skz_faq_subject_format into one HTML
	 * string.
	 */
	private void setupSubjectDetail(String subjectId) {
		showProgressModal();
		RetrieveData retrieveData = new RetrieveData();
		retrieveData.setListener(new RetrieveData.JsonGetterListener() {
			@Override
			public void onJsonStringRetrieved(String jsonString) {
				try {
					StringBuilder finalContentBuilder = new StringBuilder();
					JSONArray allContents = new JSONArray(jsonString);
					for (int i = 0; i < allContents.length(); i++) {
						JSONObject content = (JSONObject) allContents.get(i);

						// getString needs the fragment to still be attached
						if (isAdded()) {
							finalContentBuilder.append(String.format(
									getString(R.string.skz_faq_subject_format),
									content.getString("title"),
									content.getString("body")));
						}
					}
					// UTF-8 is declared both here and in loadDataWithBaseURL so non-ASCII titles
					// and bodies render intact.
					mSubjectBody.getSettings().setDefaultTextEncodingName("utf-8");
					mSubjectBody.loadDataWithBaseURL(null,
							finalContentBuilder.toString(), "text/html",
							"utf-8", null);
				} catch (JSONException e) {
					ContraUtils.log(getClass().getSimpleName(), "e",
							"Getting subject detail error");
				}
				// Runs whether parsing succeeded or not, balancing the showProgressModal at the
				// top.
				hideProgressModal();
			}
		});
		retrieveData.execute(mHelpURL + "/" + subjectId);
	}
}
