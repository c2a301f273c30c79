package com.syromex.bigdl.data.member;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.model.LatLng;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.AppInit;
import com.syromex.bigdl.core.app.BaseApp_;
import com.syromex.bigdl.core.app.ConnectionStateReceiver;
import com.syromex.bigdl.core.model.Branch;
import com.syromex.bigdl.core.model.BranchLocation;
import com.syromex.bigdl.core.model.ChainDetail;
import com.syromex.bigdl.core.model.DealLocation;
import com.syromex.bigdl.core.model.Profile;
import com.syromex.bigdl.core.net.GsonRequest;
import com.syromex.bigdl.core.utils.Tools;
import com.syromex.bigdl.core.utils.map.MapUtils;
import com.syromex.bigdl.data.BaseDataProvider;
import com.syromex.bigdl.data.analytics.AnalyticsData;
import com.syromex.bigdl.data.location.LocationData;
import com.syromex.bigdl.old.requests.BranchesRequest;
import com.syromex.bigdl.view.preferences.LoginPrefs_;
import com.syromex.bigdl.view.preferences.ProfilePrefs_;
import com.pgssoft.gimbus.Subscribe;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.concurrent.Immutable;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.sharedpreferences.Pref;

import rx.functions.Action2;

/**
 * Data provider for user data.
 */
@EBean(scope = EBean.Scope.Singleton)
public class MemberData extends BaseDataProvider {
	protected static final String PROFILE_CACHE_KEY = "MemberData:Profile";
	protected static final String HOME_BRANCH_CACHE_KEY = "MemberData:HomeBranch";
	protected static final String HOME_CHAIN_CACHE_KEY = "MemberData:HomeChain";
	protected static final String SAVED_DEALS_CACHE_KEY = "MemberData:SavedDeals";

	private static final boolean LOG = false;
	/**
	 * Also the period of the repeating home chain check, which adds five minutes on top.
	 */
	private static final long HOME_CHAIN_UPDATE_INTERVAL = TimeUnit.HOURS.toMillis(5);

	@SuppressWarnings("NullableProblems")
	@Pref
	protected LoginPrefs_ loginPrefs;

	@SuppressWarnings("NullableProblems")
	@Pref
	protected ProfilePrefs_ profilePrefs;

	protected Profile userProfile = null;
	protected Branch homeBranch = null;
	protected ChainDetail homeChain = null;
	protected SavedDeals savedDeals = null;

	protected boolean profileRefreshNeeded = false;
	protected ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	static {
		// Runs as a startup task. For a logged-in user it shows cached data first and then
		// refreshes.
		AppInit.addTask(200, new Runnable() {
			@Override
			public void run() {
				MemberData d = MemberData.getInstance();
				if (d.isUserLogged()) {
					d.loadCachedProfile();
					// Set before refreshing. When offline the flag stays set, and
					// onConnectionStateChangedEvent retries once a connection appears. A refresh
					// that succeeds or fails clears it.
					d.profileRefreshNeeded = true;
					if (Tools.isConnectedToInternet()) {
						d.refreshProfile(null);
					}
				}
			}
		});
	}

	public static MemberData getInstance() {
		return MemberData_.getInstance_(BaseApp_.getInstance());
	}

	@AfterInject
	protected void afterInject() {
		// The check reads the injected profilePrefs, so it can only start after injection.
		checkHomeChainScheduledUpdate();
	}

	public boolean isUserLogged() {
		// Both the logged flag and a stored token are required.
		return profilePrefs.isLogged().get() && profilePrefs.token().exists();
	}

	@SuppressWarnings("ConstantConditions")
	public Profile getUserProfile() {
		lock.readLock().lock();
		try {
			return userProfile;
		} finally {
			lock.readLock().unlock();
		}
	}

	@SuppressWarnings("ConstantConditions")
	public Branch getHomeBranch() {
		lock.readLock().lock();
		try {
			return homeBranch;
		} finally {
			lock.readLock().unlock();
		}
	}

	@SuppressWarnings("ConstantConditions")
	public ChainDetail getHomeChain() {
		lock.readLock().lock();
		try {
			return homeChain;
		} finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * Convenience for getting user email without having to lock.
	 * @return	Current user's email or empty string if there is no profile.
	 */
	@SuppressWarnings("ConstantConditions")
	public String getUserEmail() {
		lock.readLock().lock();
		try {
			// An empty string, not null, is returned when there is no profile.
			return userProfile == null ? "" : userProfile.email;
		} finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * Convenience for getting user member id without having to lock.
	 *
	 * @return Member id or null
	 */
	@SuppressWarnings("ConstantConditions")
	public String getUserMemberId() {
		lock.readLock().lock();
		try {
			return userProfile == null ? null : userProfile.memberId;
		} finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * Convenience for getting user home chain id without having to lock.
	 * @return	Chain id or null if missing.
	 */
	@SuppressWarnings("ConstantConditions")
	public String getHomeChainId() {
		lock.readLock().lock();
		try {
			return userProfile == null ? null : userProfile.homeChainId;
		} finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * Convenience for getting user home branch id without having to lock.
	 * @return	Branch id or null if missing.
	 */
	@SuppressWarnings("ConstantConditions")
	public String getHomeBranchId() {
		lock.readLock().lock();
		try {
			return userProfile == null ? null : userProfile.homeBranchId;
		} finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * Convenience for getting user epoints flag without having to lock.
	 * @return	Epoints use state.
	 */
	@SuppressWarnings("ConstantConditions")
	public boolean getUserUsesEpoints() {
		lock.readLock().lock();
		try {
			// false when no profile is loaded.
			if (userProfile != null && userProfile.epoints) {
				return true;
			} else {
				return false;
			}
		} finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * Checks if specified deal is marked as saved deal.
	 *
	 * @param dealId The deal id.
	 *
	 * @return true if current user has this deal in his saved deals list, false otherwise.
	 */
	public boolean isDealASavedDeal(@NonNull final String dealId) {
		lock.readLock().lock();
		try {
			// false when saved-deals data has not been loaded.
			return savedDeals != null && savedDeals.savedDeals != null && savedDeals.savedDeals.contains(dealId);
		} finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * Convenience for getting user home chain logo url without having to lock.
	 * @return	Logo url or null.
	 */
	@SuppressWarnings("ConstantConditions")
	public String getHomeChainLogoUrl() {
		lock.readLock().lock();
		try {
			return homeChain == null ? null : homeChain.logo;
		} finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * Convenience for getting user chain name without having to lock.
	 *
	 * @return	User chain name or empty string
	 */
	@SuppressWarnings("ConstantConditions")
	public String getHomeChainLogoName() {
		lock.readLock().lock();
		try {
			return homeChain == null ? "" : homeChain.name;
		} finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * Returns the current user search radius or default in case none is set.
	 * @return	Search radius to use.
	 */
	@SuppressWarnings("ConstantConditions")
	public int getSearchRadius() {
		lock.readLock().lock();
		try {
			// 25 is used when no profile is loaded.
			return userProfile == null ? 25 : userProfile.searchRadius;
		} finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * Executes specified runnable under read lock.
	 *
	 * @param runnable The runnable to run.
	 */
	public void executeLocked(@NonNull final Runnable runnable) {
		// The runnable runs under the read lock. It must not take the write lock, because a
		// ReentrantReadWriteLock cannot upgrade a read lock and the thread would block forever.
		lock.readLock().lock();
		try {
			runnable.run();
		} finally {
			lock.readLock().unlock();
		}
	}

	////////////////////////////////////////////////////////////////////////////////////
	// Method variants

	/**
	 * Refreshes whole user profile with new data from server. When done triggers ProfileUpdatedEvent,
	 * which contains the status of refresh.
	 *
	 * @param tag The tag that is passed with the ProfileUpdatedEvent.
	 */
	public void refreshProfile(@Nullable final Object tag) {
		doRefreshProfile(tag, true, true, null);
	}

	/**
	 * Clears current profile.
	 */
	public void clearProfile() {
		// Passing all nulls clears the in-memory state and removes every cached entry.
		onProfileRefreshSuccess(null, null, null, null, null);
	}

	/**
	 * Updates liked categories to newest version, refreshes user profile and triggers LikedCategoriesUpdatedEvent.
	 *
	 * @param tag      The tag that will be passed with the LikedCategoriesUpdatedEvent.
	 * @param increase The list of liked ids.
	 * @param decrease The list of disliked ids.
	 */
	public void updateLikedCategories(@Nullable final Object tag, @NonNull final Collection<String> increase, @NonNull final Collection<String> decrease) {
		// Callers must have a loaded profile. The current likes and dislikes are sent together
		// with the changes.
		if (userProfile == null) {
			throw new IllegalStateException();
		}

		new LikedCategoriesUpdateRequest(increase, decrease, userProfile.likes, userProfile.dislikes) {
			@Override
			public void failure() {
				postEvent(new LikedCategoriesUpdatedEvent(tag, true));
			}

			@Override
			public void success(String result) {
				// The refresh skips home and saved-deals data. The event always reports success
				// once the update succeeded, whatever the refresh outcome.
				doRefreshProfile(null, false, false, new Action2<Object, Boolean>() {
					@Override
					public void call(Object tagIgnored, Boolean refreshSucceed) {
						postEvent(new LikedCategoriesUpdatedEvent(tag, false));
					}
				});
			}
		}.start();
	}

	/**
	 * This function is a wrapper function, that decides if the home store is currently set or not
	 * and uses the appropriate UpdateProfileRequest or UpdateHomeBranchRequest for the operation.
	 *
	 * @param tag       The tag that is passed into the HomeBranchSavedEvent.
	 * @param newChainId New chainId of branch to be set as Home Branch (only used when no home branch
	 *                   is set yet.)
	 * @param newBranchId The id of a branch to be set as users home branch.
	 */
	public void updateHomeStore(@Nullable final Object tag, @NonNull final String newChainId,
			@NonNull final String newBranchId) {
		final Action2<Object, Boolean> afterUpdate = new Action2<Object, Boolean>() {
			@Override
			public void call(Object tag, Boolean updateSucceed) {
				if(!updateSucceed) {
					postEvent(new HomeBranchSavedEvent(tag, true, false));
				}
				else {
					// Only a successful update is followed by a refresh. A failed refresh is
					// reported through refreshError, not error.
					doRefreshProfile(tag, true, false, new Action2<Object, Boolean>() {
						@Override
						public void call(Object tag, Boolean refreshSucceed) {
							postEvent(new HomeBranchSavedEvent(tag, false, !refreshSucceed));
						}
					});
				}
			}
		};

		// With no home branch yet, the store is created through the profile update. Otherwise only
		// the branch is changed.
		if (getHomeBranch() == null) {
			AnalyticsData.getInstance().reportEvent(R.string.analytics_screen_home_store, R.string
					.analytics_home_store_set);
			setHomeStore(tag, newChainId, newBranchId, afterUpdate);
		} else {
			AnalyticsData.getInstance().reportEvent(R.string.analytics_screen_home_store, R.string
					.analytics_home_store_edit);
			editHomeStore(tag, newBranchId, afterUpdate);
		}
	}

	/**
	 * Saves a deal that the user chose to save. On end posts DealSaveStateChangedEvent.
	 *
	 * @param tag      The tag passed on to the DealSaveStateChangedEvent.
	 * @param dealId The deal id.
	 * @param location Location of the deal, if available.
	 */
	public void saveDealInProfile(@Nullable final Object tag, @NonNull final String dealId, @Nullable final DealLocation location) {
		updateListOfSavedDeals(true, tag, dealId, location);
	}

	/**
	 * Removes a deal from the user's saved deals list. On end posts DealSaveStateChangedEvent.
	 *
	 * @param tag      The tag passed on to the DealSaveStateChangedEvent.
	 * @param dealId The deal id.
	 * @param location Location of the deal, if known.
	 */
	public void removeDealFromSaved(@Nullable final Object tag, @NonNull final String dealId, @Nullable final DealLocation location) {
		updateListOfSavedDeals(false, tag, dealId, location);
	}

	/**
	 * Updates the users saved deals list. On end posts SavedDealsListUpdatedEvent.
	 *
	 * @param tag The tag passed on to the SavedDealsListUpdatedEvent.
	 */
	public void refreshListOfSavedDeals(@Nullable final Object tag) {
		doRefreshProfile(tag, false, true, new Action2<Object, Boolean>() {
			@Override
			public void call(Object tagIgnored, Boolean refreshSucceeded) {
				// The event's error flag is the inverse of the refresh result.
				postEvent(new SavedDealsListUpdatedEvent(tag, !refreshSucceeded));
			}
		});
	}

	/**
	 * Converts the install referrer to user home store.
	 *
	 * @param tag The tag that will be passed with InstallReferrerToUserHomeStoreConvertedEvent.
	 */
	public void convertInstallReferrerToUserHomeStore(@Nullable final Object tag) {
		// The stored chain id is removed before the request, so the conversion is attempted at
		// most once, even if it fails.
		final String installReferrerHomeStoreChainId = loginPrefs.installReferrerHomeStoreId().get();
		loginPrefs.installReferrerHomeStoreId().remove();
		final LatLng location = LocationData.getInstance().getLastKnownLocation();
		if (location == null) {
			postEvent(new InstallReferrerToUserHomeStoreConvertedEvent(tag, true));
			return;
		}

		new BranchesRequest(installReferrerHomeStoreChainId, MapUtils.locationToString(location)) {
			@Override
			public void success(List<BranchLocation> result) {
				findClosest(result);
			}

			@Override
			public void failure() {
				postEvent(new InstallReferrerToUserHomeStoreConvertedEvent(tag, true));
			}

			private void findClosest(List<BranchLocation> branches) {
				// The first branch in the result is taken as the closest. With a null or empty
				// result an error event is posted.
				final BranchLocation branch = branches != null && branches.size() > 0 ? branches.get(0) : null;
				if (branch == null) {
					postEvent(new InstallReferrerToUserHomeStoreConvertedEvent(tag, true));
				}
				if (branch != null) {
					lock.writeLock().lock();
					try {
						// The profile is changed locally before the server call. setHomeStore then
						// sends these same ids.
						userProfile.homeChainId = installReferrerHomeStoreChainId;
						userProfile.homeBranchId = branch.id;
					} finally {
						lock.writeLock().unlock();
					}

					MemberData.this.setHomeStore(tag, userProfile.homeChainId, userProfile.homeBranchId, new Action2<Object, Boolean>(){
						@Override
						public void call(Object tag, Boolean updateSucceed) {
							if(!updateSucceed) {
								postEvent(new InstallReferrerToUserHomeStoreConvertedEvent(tag, true));
							}
							else {
								doRefreshProfile(tag, true, false, new Action2<Object, Boolean>() {
									@Override
									public void call(Object tag, Boolean refreshSucceed) {
										postEvent(new InstallReferrerToUserHomeStoreConvertedEvent(tag, !refreshSucceed));
									}
								});
							}
						}
					});
				}
			}
		}.start();
	}

	////////////////////////////////////////////////////////////////////////////////////
	// Implementation

	protected void doRefreshProfile(@Nullable final Object tag, final boolean withHomeData, final boolean withSavedDealsData, @Nullable final Action2<Object, Boolean> afterRefresh) {
		if (isUserLogged()) {
			// Offline, the refresh is only marked as pending and an error event is posted.
			// afterRefresh is called with a failed result in this branch.
			if (!Tools.isConnectedToInternet()) {
				profileRefreshNeeded = true;
				postEvent(new ProfileUpdatedEvent(tag, true));
				if (afterRefresh != null) {
					afterRefresh.call(tag, false);
				}
			} else {
				new RefreshRunnable(tag, withHomeData, withSavedDealsData, afterRefresh).run();
			}
		} else {
			// When the user is not logged in, a refresh clears all member data and its cache, the
			// same as clearProfile.
			onProfileRefreshSuccess(tag, null, null, null, null);
		}
	}

	/**
	 * Catches connection, checks if profile refresh should be triggered if internet connection
	 * appears.
	 *
	 * @param event The received broadcast event.
	 */
	@Subscribe
	protected void onConnectionStateChangedEvent(ConnectionStateReceiver.ConnectionStateChangedEvent event) {
		// Only a refresh that was skipped while offline is retried. It is always a full refresh
		// with home and saved-deals data.
		if (event.isConnected && profileRefreshNeeded) {
			doRefreshProfile(null, true, true, null);
		}
	}

	/**
	 * Success method of profile refresh.
	 *
	 * @param tag         The tag to pass on to the resulting event.
	 * @param userProfile Profile to use.
	 * @param homeBranch  Home branch to use.
	 * @param homeChain   Home chain detail to use.
	 * @param savedDeals  New list of saved deals.
	 */
	void onProfileRefreshSuccess(@Nullable final Object tag, @Nullable final Profile userProfile, @Nullable final Branch homeBranch, @Nullable final ChainDetail homeChain, @Nullable final SavedDeals savedDeals) {
		// All four fields are replaced under one write lock, so readers never see a profile paired
		// with another profile's branch, chain or saved deals.
		lock.writeLock().lock();
		try {
			this.userProfile = userProfile;
			this.homeBranch = homeBranch;
			this.homeChain = homeChain;
			this.savedDeals = savedDeals;
			profileRefreshNeeded = false;
		} finally {
			lock.writeLock().unlock();
		}
		// The event is posted after the lock is released. Cache writes happen on another thread,
		// where a null value removes its cache entry instead of storing it.
		postEvent(new ProfileUpdatedEvent(tag, false));
		runInThread(new Runnable() {
			@Override
			public void run() {
				if (userProfile != null) {
					putGenericCachedObject(userProfile, PROFILE_CACHE_KEY);
				} else {
					removeGenericCachedObject(PROFILE_CACHE_KEY);
				}

				if (homeBranch != null) {
					putGenericCachedObject(homeBranch, HOME_BRANCH_CACHE_KEY);
				} else {
					removeGenericCachedObject(HOME_BRANCH_CACHE_KEY);
				}

				if (homeChain != null) {
					putGenericCachedObject(homeChain, HOME_CHAIN_CACHE_KEY);
				} else {
					removeGenericCachedObject(HOME_CHAIN_CACHE_KEY);
				}

				if (savedDeals != null) {
					putGenericCachedObject(savedDeals, SAVED_DEALS_CACHE_KEY);
				} else {
					removeGenericCachedObject(SAVED_DEALS_CACHE_KEY);
				}
			}
		});
	}

	/**
	 * Failure method for profile refresh.
	 *
	 * @param tag The tag to pass on to the resulting event.
	 */
	protected void onProfileRefreshFailed(@Nullable final Object tag) {
		// The pending flag is cleared on failure too, so a later connection change does not retry
		// this refresh.
		profileRefreshNeeded = false;
		postEvent(new ProfileUpdatedEvent(tag, true));
	}

	protected void loadCachedProfile() {
		// Runs without the lock and replaces whatever is in memory with the cached values.
		userProfile = getGenericCachedObject(Profile.class, PROFILE_CACHE_KEY);
		homeBranch = getGenericCachedObject(Branch.class, HOME_BRANCH_CACHE_KEY);
		homeChain = getGenericCachedObject(ChainDetail.class, HOME_CHAIN_CACHE_KEY);
		savedDeals = getGenericCachedObject(SavedDeals.class, SAVED_DEALS_CACHE_KEY);
	}

	/**
	 * Checks whether we should update the home chain info and if so, fires an update, sets new
	 * last sync date and schedules next check.
	 */
	protected void checkHomeChainScheduledUpdate() {
		// The next update is due one interval after the last stored sync. For example, a sync
		// stored at 10:00 makes the chain due again after 15:00.
		final long nextUpdate = profilePrefs.lastHomeChainSync().get() + HOME_CHAIN_UPDATE_INTERVAL;
		final long now = System.currentTimeMillis();
		if (now > nextUpdate && userProfile != null) {
			if (!TextUtils.isEmpty(userProfile.homeChainId)) {
				new ChainDetailRequest(userProfile.homeChainId, new Response.Listener<ChainDetail>() {
					@Override
					public void onResponse(ChainDetail response) {
						lock.writeLock().lock();
						try {
							homeChain = response;
						} finally {
							lock.writeLock().unlock();
						}
						if (homeChain != null) {
							putGenericCachedObjectInThread(homeChain, HOME_CHAIN_CACHE_KEY);
						}
					}
				}, GsonRequest.IGNORE_ERRORS).start();
			}
			// The sync time is stored even when the profile has no home chain id, and before any
			// response arrives. No new attempt is made until the next interval.
			profilePrefs.lastHomeChainSync().put(now);
		}

		// The check reschedules itself every time it runs, so it keeps repeating for as long as
		// the process lives.
		new Handler(Looper.getMainLooper()).postAtTime(new Runnable() {
			@Override
			public void run() {
				checkHomeChainScheduledUpdate();
			}
		}, SystemClock.uptimeMillis() + HOME_CHAIN_UPDATE_INTERVAL + TimeUnit.MINUTES.toMillis(5)); // Extra 5 minutes margin.
	}

	protected void updateListOfSavedDeals(final boolean mode, @Nullable final Object tag, @NonNull final String dealId, final @Nullable DealLocation location) {
		// Request type 2 adds the deal to saved deals, 3 removes it.
		new SaveDealRequest(dealId, mode ? 2 : 3, location) {
			@Override
			public void success(String result) {
				// The saved-deals holder and its set are created on first use, so a first save
				// works without earlier refreshed data.
				lock.writeLock().lock();
				try {
					if (savedDeals == null) {
						savedDeals = new SavedDeals();
					}
					if (savedDeals.savedDeals == null) {
						savedDeals.savedDeals = new TreeSet<>();
					}
					// Set semantics make adding a present id or removing an absent one a no-op.
					if (mode) {
						savedDeals.savedDeals.add(dealId);
					} else {
						savedDeals.savedDeals.remove(dealId);
					}

					// The count is recomputed from the set. For example, three ids after an add give a
					// count of 3.
					if (userProfile != null) {
						userProfile.savedDealsCount = savedDeals.savedDeals.size();
					}
				} finally {
					lock.writeLock().unlock();
				}

				postEvent(new DealSaveStateChangedEvent(tag, false, dealId, mode));

				runInThread(new Runnable() {
					@Override
					public void run() {
						// Profile and saved deals are cached together, so a cold start shows the
						// count matching the saved set.
						lock.readLock().lock();
						try {
							if (userProfile != null) {
								putGenericCachedObject(userProfile, PROFILE_CACHE_KEY);
							}
							putGenericCachedObject(savedDeals, SAVED_DEALS_CACHE_KEY);
						} finally {
							lock.readLock().unlock();
						}
					}
				});
			}

			@Override
			public void failure() {
				postEvent(new DealSaveStateChangedEvent(tag, true, dealId, mode));
			}
		}.start();
	}

	protected void setHomeStore(@Nullable final Object tag, @NonNull final String newChainId, @NonNull final String newBranchId,
								@Nullable final Action2<Object, Boolean> afterUpdate) {
		new UpdateProfileRequest(newChainId, newBranchId, false) {
			@Override
			public void failure() {
				if(afterUpdate != null) {
					afterUpdate.call(tag, false);
				}
			}

			@Override
			public void success(String result) {
				if(afterUpdate != null) {
					afterUpdate.call(tag, true);
				}
			}

			@Override
			protected void branchAlreadySet() {
				MemberData.this.editHomeStore(tag, newBranchId, afterUpdate);
			}
		}.start();
	}

	protected void editHomeStore(@Nullable final Object tag, @NonNull final String newBranchId,
								 @Nullable final Action2<Object, Boolean> afterUpdate) {
		new UpdateHomeBranchRequest(newBranchId) {
			@Override
			protected void success(String result) {
				if(afterUpdate != null) {
					afterUpdate.call(tag, true);
				}
			}

			@Override
			protected void failure() {
				if(afterUpdate != null) {
					afterUpdate.call(tag, false);
				}
			}
		}.start();
	}

	////////////////////////////////////////////////////////////////////////////////////
	// Profile refresh

	class RefreshRunnable implements Runnable, Response.ErrorListener, Response.Listener<Profile> {
		@Nullable
		final Object tag;
		final boolean withHomeData;
		final boolean withSavedDealsData;
		final Action2<Object, Boolean> afterRefresh;

		boolean profileCompleted = false;
		boolean branchCompleted = false;
		boolean chainCompleted = false;
		boolean savedDealsCompleted = false;
		Profile newUserProfile;
		Branch newHomeBranch;
		ChainDetail newHomeChain;
		SavedDeals newSavedDeals;

		RefreshRunnable(@Nullable final Object tag, final boolean withHomeData, final boolean withSavedDealsData, @Nullable final Action2<Object, Boolean> afterRefresh) {
			this.tag = tag;
			this.withHomeData = withHomeData;
			this.withSavedDealsData = withSavedDealsData;
			this.afterRefresh = afterRefresh;
		}

		@Override
		public void run() {
			// Only starts the request on the calling thread. The rest happens in the response
			// callbacks.
			new LoadProfileRequest(this, this).start();
		}

		@Override
		public void onResponse(final Profile result) {
			if (result == null) {
				onProfileRefreshFailed(tag);
				if (afterRefresh != null) {
					afterRefresh.call(tag, false);
				}
			} else {
				newUserProfile = result;
				profileCompleted = true;

				if (!TextUtils.isEmpty(newUserProfile.homeBranchId) && withHomeData) {
					new HomeBranchRequest(newUserProfile.homeBranchId, new Response.Listener<Branch>() {
						@Override
						public void onResponse(Branch response) {
							branchCompleted = true;
							newHomeBranch = response;
							tryFinish();
						}
					}, this).start();
				} else {
					branchCompleted = true;
				}

				if (!TextUtils.isEmpty(newUserProfile.homeChainId) && withHomeData) {
					// Stamping the sync time here stops checkHomeChainScheduledUpdate from
					// fetching the chain again within the next five hours.
					profilePrefs.lastHomeChainSync().put(System.currentTimeMillis());
					new ChainDetailRequest(newUserProfile.homeChainId, new Response.Listener<ChainDetail>() {
						@Override
						public void onResponse(ChainDetail response) {
							chainCompleted = true;
							newHomeChain = response;
							tryFinish();
						}
					}, this).start();
				} else {
					chainCompleted = true;
				}

				if(!withSavedDealsData) {
					savedDealsCompleted = true;
				}
				else {
					new GetSavedDealsIdsRequest(new Response.Listener<SavedDealsJSONModel>() {
						@Override
						public void onResponse(SavedDealsJSONModel response) {
							savedDealsCompleted = true;
							newSavedDeals = new SavedDeals();
							newSavedDeals.savedDeals = new TreeSet<>();
							for (SavedDealsJSONModel.SavedDealData sdd : response.results) {
								// A deal is kept when it has no buckets, an empty bucket list, or
								// a list containing "me". For example, ["me", "x"] and [] are
								// kept, while ["x"] is skipped.
								if (sdd.buckets != null && !sdd.buckets.isEmpty() && !sdd.buckets.contains("me")) {
									continue;
								}
								newSavedDeals.savedDeals.add(sdd.id);
							}
							tryFinish();
						}
					}, this).start();
				}
			}
			// When no sub-request was started, all four flags are already true here and the
			// refresh finishes at once. After a null profile the profile flag stays false, so this
			// call does nothing.
			tryFinish();
		}

		private void tryFinish() {
			// Runs only once every part has reported. It is called after the profile response and
			// again from each sub-request callback, so whichever part finishes last triggers the
			// success path.
			if (profileCompleted && branchCompleted && chainCompleted && savedDealsCompleted) {
				// Fields the caller did not ask to refresh keep their current values. For example,
				// a call with withHomeData false and withSavedDealsData true replaces only the
				// profile and the saved deals, and keeps the existing home branch and chain.
				onProfileRefreshSuccess(tag, newUserProfile, withHomeData ? newHomeBranch : homeBranch, withHomeData ? newHomeChain : homeChain,
						withSavedDealsData ? newSavedDeals : savedDeals);
				if (afterRefresh != null) {
					afterRefresh.call(tag, true);
				}
			}
		}

		@Override
		public void onErrorResponse(final VolleyError error) {
			onProfileRefreshFailed(tag);
			if (afterRefresh != null) {
				afterRefresh.call(tag, false);
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////////
	// Classes

	/**
	 * Helper class that contains current user's saved deal data.
	 */
	protected static class SavedDeals {
		Set<String> savedDeals;
	}

	////////////////////////////////////////////////////////////////////////////////////
	// Events

	/**
	 * Base event.
	 */
	@Immutable
	public static class MemberDataEvent {
		public final boolean error;
		@Nullable public final Object tag;

		public MemberDataEvent(@Nullable final Object tag, final boolean error) {
			this.error = error;
			this.tag = tag;
		}
	}

	/**
	 * Event posted when profile is refreshed.
	 */
	@Immutable
	public static class ProfileUpdatedEvent extends MemberDataEvent {
		public ProfileUpdatedEvent(@Nullable final Object tag, final boolean error) {
			super(tag, error);
		}
	}

	/**
	 * Event posted when the list of saved deals for the user is updated.
	 */
	@Immutable
	public static class SavedDealsListUpdatedEvent extends MemberDataEvent {
		public SavedDealsListUpdatedEvent(@Nullable final Object tag, final boolean error) {
			super(tag, error);
		}
	}

	/**
	 * Event posted when the liked categories list is updated.
	 */
	@Immutable
	public static class LikedCategoriesUpdatedEvent extends MemberDataEvent {
		public LikedCategoriesUpdatedEvent(@Nullable final Object tag, final boolean error) {
			super(tag, error);
		}
	}

	/**
	 * Event posted when the home branch update is performed. If the update is successful but the
	 * following profile refresh isn't, this event won't be marked as error but the refreshError flag will be raised
	 * instead.
	 */
	@Immutable
	public static class HomeBranchSavedEvent extends MemberDataEvent {
		public final boolean refreshError;

		public HomeBranchSavedEvent(@Nullable final Object tag, final boolean error, final boolean refreshError) {
			super(tag, error);
			this.refreshError = refreshError;
		}
	}

	/**
	 * Event posted when a deal is saved or removed.
	 */
	@Immutable
	public static class DealSaveStateChangedEvent extends MemberDataEvent {
		@NonNull
		public final String dealId;
		public final boolean saved;

		public DealSaveStateChangedEvent(@Nullable final Object tag, final boolean error, @NonNull final String dealId, final boolean saved) {
			super(tag, error);
			this.dealId = dealId;
			this.saved = saved;
		}
	}

	/**
	 * Event posted when conversion of install referrer to user home store is done.
	 */
	@Immutable
	public static class InstallReferrerToUserHomeStoreConvertedEvent extends MemberDataEvent {
		public InstallReferrerToUserHomeStoreConvertedEvent(@Nullable final Object tag, final boolean error) {
			super(tag, error);
		}
	}
}
