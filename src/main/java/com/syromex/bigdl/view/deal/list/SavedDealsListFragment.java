/*
 * Lists the logged-in member's saved deals, reloading them through DealSavedListRequest on every
 * resume and on each SavedDealsRefreshEvent. A delete from the context menu removes the row at
 * once and offers Undo in a snackbar. The removal is sent to MemberData only when that snackbar is
 * dismissed or another delete starts, with the row packed into a Bundle tag. The
 * DealSaveStateChangedEvent that carries this tag back either restores the row on error or posts a
 * refresh. checkAdapterCount decides which empty view the list shows after each change.
 */
package com.syromex.bigdl.view.deal.list;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.BaseApp;
import com.syromex.bigdl.core.events.RefreshMenuEvent;
import com.syromex.bigdl.core.model.Deal;
import com.syromex.bigdl.core.model.DealsList;
import com.syromex.bigdl.core.model.RichRewardEntryPoint;
import com.syromex.bigdl.core.utils.Tools;
import com.syromex.bigdl.core.utils.rendering_adapter.RenderingAdapter;
import com.syromex.bigdl.core.view.BaseFragment;
import com.syromex.bigdl.data.analytics.AnalyticsData;
import com.syromex.bigdl.data.analytics.GoogleAnalyticsScreen;
import com.syromex.bigdl.data.deal.DealSavedListRequest;
import com.syromex.bigdl.data.location.LocationData;
import com.syromex.bigdl.data.member.MemberData;
import com.syromex.bigdl.extra.events.NavPosition;
import com.syromex.bigdl.extra.events.SavedDealsRefreshEvent;
import com.syromex.bigdl.extra.events.SelectBottomNavPositionEvent;
import com.syromex.bigdl.view.deal.detail.DealDetailActivity_;
import com.syromex.bigdl.view.richrewards.RichRewardDetailsActivity_;
import com.pgssoft.gimbus.Subscribe;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import timber.log.Timber;

@EFragment(R.layout.fragment_saved_deals_list)
@GoogleAnalyticsScreen(R.string.analytics_screen_saved_deals)
public class SavedDealsListFragment extends BaseFragment {

	/**
	 * Request code for the deal detail activity; onActivityResult is bound to the same value, so
	 * coming back from detail triggers a refresh.
	 */
	private static final int requestDealDetail = 5453;

	@ViewById(R.id.saved_list)
	ListView listSavedDeals;

	@Bean
	protected MemberData memberData;

	@Bean
	protected AnalyticsData analyticsData;

	@Bean
	protected LocationData locationData;

	@ViewById(R.id.empty)
	TextView empty;

	@ViewById(R.id.layout_empty)
	View layoutEmpty;

	/**
	 * Filled by afterViews; every later method assumes it is non-null.
	 */
	private RenderingAdapter<Deal> adapter;
	/**
	 * The one deletion waiting to be sent: null here, or -1 in deletedDealPosition, means none is
	 * pending, and both are always cleared together.
	 */
	private Deal deletedDeal;
	private int deletedDealPosition;

	@AfterViews
	void afterViews() {
		// Lets a long press on a row open menu_context_deal_list through onCreateContextMenu.
		registerForContextMenu(listSavedDeals);

		adapter = new RenderingAdapter<>(new DealItemRendererProvider());
		listSavedDeals.setAdapter(adapter);

		listSavedDeals.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showDealDetail(position);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on each resume so saves or removals made elsewhere appear.
		loadPage();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.menu_context_deal_list, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Every fragment is offered the item: only a row of this fragment's own list is handled.
		if (item.getItemId() == R.id.item_delete
				&& ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).targetView.getParent() == listSavedDeals) {

			// Checked before the adapter is touched, so no row is removed while its removal
			// couldn't be sent.
			if (!Tools.isConnectedToInternet()) {
				showCrouton("Can't delete - no internet connection!", CROUTON_ERROR);
				return true;
			}

			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			// Only one deal/position pair is held, so any earlier pending deletion is sent first;
			// otherwise it would be overwritten and never reach the server.
			sendPendingDeletion();
			deletedDeal = adapter.remove(info.position);
			deletedDealPosition = info.position;
			// Captures this deletion so the dismiss callback can tell whether it is still the
			// pending one. Example: delete A, then delete B before A's snackbar ends; the flush
			// above sends A and pending becomes B, so A's later dismissal finds B != A and sends
			// nothing twice.
			final Deal removedDeal = deletedDeal;
			Snackbar snackbar = Snackbar.make(listSavedDeals, "Deal put into deleted list", Snackbar.LENGTH_LONG);
			snackbar.setAction("Undo", new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Reinserts at the stored index and clears the pending pair, so the dismiss
					// check then fails and nothing is sent.
					adapter.add(deletedDealPosition, deletedDeal);
					deletedDeal = null;
					deletedDealPosition = -1;
				}
			});

			snackbar.setCallback(new Snackbar.Callback() {
				@Override
				public void onDismissed(Snackbar snackbar, int event) {
					if (deletedDeal == removedDeal) {
						deleteDeal();
					}
					super.onDismissed(snackbar, event);
				}
			});
			snackbar.show();
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Runs on the UI thread 500 ms after the dismissal; sendPendingDeletion checks again, so a
	 * deletion already flushed or undone in between is not sent.
	 */
	@UiThread(delay = 500)
	void deleteDeal() {
		sendPendingDeletion();
	}

	/**
	 * The Bundle returns unchanged as event.tag in onDealSaveStateChangedEvent, which uses the tag
	 * to recognise its own request and the position and deal to restore the row. Clearing
	 * afterwards makes repeated calls send once.
	 */
	private void sendPendingDeletion() {
		if (deletedDeal != null && deletedDealPosition != -1) {
			Bundle b = new Bundle();
			b.putString("tag", getUniqueAndPersistentTag());
			b.putInt("position", deletedDealPosition);
			b.putParcelable("deal", deletedDeal);
			memberData.removeDealFromSaved(b, deletedDeal.id, null);
			deletedDeal = null;
			deletedDealPosition = -1;
		}
	}

	/**
	 * Linear scan comparing ids by their String.valueOf text, skipping null items.
	 */
	private boolean containsDeal(Deal deal) {
		for (int i = 0; i < adapter.getCount(); i++) {
			Deal item = adapter.getItem(i);
			if (item != null && String.valueOf(item.id).equals(String.valueOf(deal.id))) {
				return true;
			}
		}
		return false;
	}

	@Subscribe
	protected void onDealSaveStateChangedEvent(MemberData.DealSaveStateChangedEvent event) {
		// Ignores events for other requests: only a Bundle carrying this fragment's persistent tag
		// is handled.
		if (event.tag instanceof Bundle) {
			Bundle b = (Bundle) event.tag;
			if (getUniqueAndPersistentTag().equals(b.getString("tag"))) {
				if (!event.saved) {
					if (event.error) {
						// Clamped because the list may have shrunk or reloaded meanwhile. Example:
						// stored position 7 with 3 rows left inserts at 3, the end.
						int position = Math.min(b.getInt("position"), adapter.getCount());
						Deal deal = b.getParcelable("deal");
						// Avoids a duplicate row if a reload has already brought the deal back.
						if (!containsDeal(deal)) {
							adapter.add(position, deal);
						}
						checkAdapterCount();
						showCrouton("Error. Couldn't remove Deal from Saved", CROUTON_ERROR);
					}
					else {
						RefreshMenuEvent.post();
						showCrouton("Deal removed from Saved", CROUTON_DEFAULT);
						// This fragment also subscribes to the event, so the list reloads from the
						// server.
						BaseApp.eventBus.post(new SavedDealsRefreshEvent());
					}
				}
			}
		}
	}

	private void showDealDetail(int position) {
		Deal item = adapter.getItem(position);
		if (item != null) {
			// Rich rewards open their own screen without a result; other deals open detail for a
			// result, so returning refreshes the list.
			if (!"rich_reward".equals(item.type)) {
				DealDetailActivity_.intent(this)
						.deal(item)
						.closestStore(item.closestStore)
						.userPosition(locationData.getLastKnownLocation())
						.startForResult(requestDealDetail);
			} else {
				RichRewardDetailsActivity_.intent(this)
						.deal(item)
						.richRewardEntryPoint(RichRewardEntryPoint.DEALS)
						.start();
			}
		}
	}

	@OnActivityResult(requestDealDetail)
	void onActivityResult() {
		//Refresh list after returning from Deal detail
		BaseApp.eventBus.post(new SavedDealsRefreshEvent());
	}

	private void loadPage() {
		// A logged-out user gets no request, only the empty layout.
		if (!memberData.isUserLogged()) {
			checkAdapterCount();
		}
		else {
			new DealSavedListRequest("me") {
				@Override
				public void success(DealsList saved) {
					adapter.setData(saved.results);
					checkAdapterCount();
				}

				@Override
				public void failure() {
					// A failure is only reported if the user is still logged in
					if (memberData.isUserLogged()) {
						showCrouton(R.string.save_page_fragment_couldnt_load_deals, CROUTON_ERROR);
					}
					checkAdapterCount();
				}
			}.start();
		}
	}

	/**
	 * Request callbacks can arrive after the fragment is detached, so nothing changes unless it is
	 * added. Logged out or zero rows shows layoutEmpty; otherwise the plain empty view is used.
	 */
	private void checkAdapterCount() {
		if (isAdded()) {
			if (!memberData.isUserLogged() || adapter.getCount() == 0) {
				setEmptyView(listSavedDeals, layoutEmpty);
			} else {
				setEmptyView(listSavedDeals, empty);
				empty.setText(R.string.list_loading);
			}
		}
	}

	@Click(R.id.show_deals)
	void onShowDealsClick() {
		// Switches the bottom navigation to the deals tab, index 0.
		BaseApp.eventBus.post(new SelectBottomNavPositionEvent(NavPosition.DEALS, 0));
	}

	@Subscribe
	void onSavedDealsRefreshEvent(SavedDealsRefreshEvent event) {
		//After item is Saved or Removed from Saved, Refresh list
		Timber.w("SavedDeals refresh");
		// Shows the plain empty view and drops the old rows so stale deals aren't shown while the
		// reload runs.
		setEmptyView(listSavedDeals, empty);
		adapter.clear();
		loadPage();
	}
}
