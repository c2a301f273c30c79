/*
 * Singleton provider for the member's epoints state, backed by ProfilePrefs. Balance and token
 * live in prefs, and every balance change is posted as an event through BaseDataProvider. The
 * refresh and account-creation methods run authenticated requests and write their results back
 * into prefs before posting. The account check delivers its result only through an optional
 * listener. Account creation always posts an EpointsAccountCreatedEvent, whether it succeeds,
 * fails or the device is offline. The caller's tag lets subscribers match the event to their
 * request.
 */
package com.syromex.bigdl.data.epoints;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;

import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.model.EpointsAccountResponse;
import com.syromex.bigdl.core.utils.Tools;
import com.syromex.bigdl.data.BaseDataProvider;
import com.syromex.bigdl.view.preferences.ProfilePrefs_;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.sharedpreferences.Pref;

import timber.log.Timber;

@EBean(scope = EBean.Scope.Singleton)
public class EpointsData extends BaseDataProvider
{
	@Pref
	public ProfilePrefs_ profilePrefs;

	/**
	 * Returns the generated subclass's single instance, built from the application obtained
	 * through BaseApp_.
	 */
	public static EpointsData getInstance()
	{
		return EpointsData_.getInstance_(BaseApp_.getInstance());
	}

	public interface EpointsRegisterListener
	{
		void success(EpointsAccountCheckRequest.EpointsExist result);
		void failure();
	}

	/**
	 * Runs the account-existence check with no listener and no fragment, so its result is not
	 * delivered to the caller.
	 */
	public void registerEpoints(@NonNull Context activity, @Nullable ProgressDialog progressDialog,
	                            @StringRes int gaEvent)
	{
		handleEpoints(activity, null, progressDialog, false, null, null, gaEvent, null);
	}

	public void registerEpoints(@NonNull Context activity, @Nullable ProgressDialog progressDialog,
	                            @StringRes int gaEvent, final EpointsRegisterListener listener)
	{
		handleEpoints(activity, null, progressDialog, false, null, null, gaEvent, listener);
	}

	/**
	 * The callbacks reach the listener only when no fragment was given or the fragment is still
	 * added. This stops results arriving for a detached screen.
	 */
	private void handleEpoints(@NonNull Context activity, @Nullable final Fragment fragment,
	                           @Nullable ProgressDialog progressDialog,
	                           boolean redirectMessagesOnNotNow, @Nullable Uri uri,
	                           @Nullable final Uri serviceFragmentData,
	                           @StringRes int gaEvent, final EpointsRegisterListener _listener)
	{
		new EpointsAccountCheckRequest() {
			@Override
			protected void success(EpointsExist result) {
				if (fragment == null || fragment.isAdded()) {
					if (_listener != null)
						_listener.success(result);
				}
			}

			@Override
			protected void failure() {
				if (fragment == null || fragment.isAdded()) {
					if (_listener != null)
						_listener.failure();

				}
			}
		}.start();
	}

	public int getEpointsBalance()
	{
		// Reads the value cached in prefs and makes no network call; call
		// requestUpdateEpointsBalance to refresh it.
		return profilePrefs.epointsCount().get();
	}

	public void setEpointsBalance(int balance)
	{
		// Prefs are written before the event is posted, so a subscriber calling getEpointsBalance
		// sees the new value.
		profilePrefs.epointsCount().put(balance);
		postEvent(new EpointsBalanceChangedEvent(balance));
	}

	public void requestUpdateEpointsBalance(){
		// When offline this returns quietly: no request is made and no event is posted.
		if(!Tools.isConnectedToInternet()) return;
		EpointsBalanceRequest request = new EpointsBalanceRequest(){
			@Override
			protected void success(EpointsBalance result) {
				setEpointsBalance(result.balance);
				Timber.d("EpointsBalanceRequest: " + result.balance);
			}
		};
		request.start();
	}

	public void requestCreateEpointsAccount(@Nullable final Object tag){
		// When offline, the same null-response event as the failure path is posted, so anyone
		// waiting on the tag still gets an answer.
		if(!Tools.isConnectedToInternet()){
			postEvent(new EpointsAccountCreatedEvent(tag, null));
			return;
		}
		CreateEpointsAccountRequest request = new CreateEpointsAccountRequest(){
			@Override
			public void success(EpointsAccountResponse response) {
				// setEpointsBalance posts a balance event first; the created event follows after
				// the token is saved.
				setEpointsBalance(response.epoints);
				profilePrefs.epointsToken().put(response.epointsToken);
				postEvent(new EpointsAccountCreatedEvent(tag, response));
			}

			@Override
			public void failure() {
				postEvent(new EpointsAccountCreatedEvent(tag, null));
			}
		};
		request.start();
	}

	public static class EpointsBalanceChangedEvent{
		public final int balance;

		public EpointsBalanceChangedEvent(int balance) {
			this.balance = balance;
		}
	}

	/**
	 * A null response marks failure or no connection; tag is the caller's object passed back
	 * unchanged.
	 */
	public static class EpointsAccountCreatedEvent{
		@Nullable
		public final Object tag;
		@Nullable
		public final EpointsAccountResponse response;

		public EpointsAccountCreatedEvent(@Nullable Object tag, @Nullable EpointsAccountResponse response) {
			this.tag = tag;
			this.response = response;
		}
	}
}
