/*
 * Shows wholesaler branches on a map and in a sliding list, limited to a chosen radius around a
 * centre point that is either the device's last known position or a geocoded search result. Once
 * the map is ready, setupMap connects a GoogleApiClient, onConnected reads the device location,
 * and setupDataForCurrentLocation calls downloadBranchData. That call fetches the branch list
 * once, caches it in branches, and runs notifyDatasetUpdate, which redraws the radius circle,
 * markers and list and then selects the closest branch. The fields lastLocation, distance and
 * filteredItems drive every redraw, and clearMap must reset the marker bookkeeping together with
 * the map. A search geocodes on a worker thread, and its result makes staticLocation stop
 * onConnected from overwriting the centre.
 */
package com.syromex.bigdl.view.deal.detail;

import android.Manifest;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.text.Editable;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.app.ConnectionStateReceiver;
import com.syromex.bigdl.core.model.DealLocation;
import com.syromex.bigdl.core.model.TodaysBranch;
import com.syromex.bigdl.core.utils.Tools;
import com.syromex.bigdl.core.utils.map.MapUtils;
import com.syromex.bigdl.core.utils.permissions.EasyPermissions;
import com.syromex.bigdl.core.utils.rendering_adapter.SingleItemRenderingView;
import com.syromex.bigdl.core.view.BaseFragment;
import com.syromex.bigdl.data.analytics.AnalyticsData;
import com.syromex.bigdl.data.location.LocationData;
import com.syromex.bigdl.old.requests.TodaysBranchesRequest;
import com.syromex.bigdl.view.deal.list.DealsActivity;
import com.pgssoft.gimbus.Subscribe;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.androidannotations.annotations.AfterTextChange;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FocusChange;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.SeekBarProgressChange;
import org.androidannotations.annotations.SeekBarTouchStop;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_locator)
public class StoreLocatorFragment extends BaseFragment implements GoogleApiClient.ConnectionCallbacks,
		GoogleMap.OnMarkerClickListener,
		WholesalerAdapter.FilterListener,
		GoogleApiClient.OnConnectionFailedListener {
	private static final int MAP_PIN_DARK_RES = R.drawable.pointer_light_big;
	private static final int MAP_PIN_PINK_RES = R.drawable.pointer_pink_big;
	/**
	 * Added to the seek bar progress to get distance, so progress 0 means 5 and the maximum of 95
	 * means 100.
	 */
	static final int DISTANCE_OFFSET = 5;

	@ViewById(R.id.search_bar)
	protected View searchBar;

	@ViewById(R.id.location_input)
	protected EditText searchInput;

	@ViewById(R.id.branch_list)
	protected ListView branchList;

	@ViewById(R.id.sliding_layout)
	protected SlidingUpPanelLayout slidingPaneLayout;

	@ViewById(R.id.branch_list_top_item)
	protected SingleItemRenderingView branchListTopItem;

	@ViewById(R.id.clear_search)
	protected View clearSearch;

	@ViewById(R.id.list_progress)
	protected ProgressBar listProgress;

	@ViewById(R.id.map_progress)
	protected ProgressBar mapProgress;

	@ViewById(R.id.distance_text)
	protected TextView distanceText;

	@ViewById(R.id.distance_seek)
	protected SeekBar distanceSeek;

	@Bean
	DealLocationAdapter adapter;

	@Bean
	protected AnalyticsData analyticsData;

	private BitmapDescriptor markerIconNormal;
	private BitmapDescriptor markerIconSelected;
	private DealLocation currentSelection;
	private GoogleApiClient mGoogleApiClient;
	private LatLng lastLocation;
	private GoogleMap map;
	/**
	 * Radius setting in seek-bar units. Every radius check divides it by 0.00062137, so the
	 * default 25 gives a circle radius of about 40234.
	 */
	private int distance = 25;
	/**
	 * True after a successful search. It keeps onConnected from replacing the searched centre, and
	 * clearing the search resets it.
	 */
	private boolean staticLocation = false;
	private Circle circle;
	/**
	 * Kept in step with locationMarker. The position map stops a second marker being added where a
	 * branch is already shown.
	 */
	private ArrayList<Marker> markers = new ArrayList<>();
	/**
	 * Nearest in-range marker after setMarkers. setCurrentSelection also reuses it as the
	 * currently highlighted marker.
	 */
	private Marker closestMarker;
	private Marker selectedMarker;
	private HashMap<LatLng, Marker> locationMarker = new HashMap<>();
	/**
	 * Stays null until a request succeeds. While it is null, a redraw or a returning connection
	 * triggers another download.
	 */
	private List<TodaysBranch> branches;
	/**
	 * Branch ids ticked in the filter dialog. When it is empty, no filter applies and every branch
	 * inside the radius is shown.
	 */
	private HashMap<String, TodaysBranch> filteredItems = new HashMap<>();
	/**
	 * Route polylines for the highlighted marker. They are removed whenever that marker leaves the
	 * radius or the map is cleared.
	 */
	private final List<Polyline> lines = new ArrayList<>();

	@Bean
	protected LocationData locationData;

	@AfterViews
	protected void afterViews() {
		// Stays disabled until the first dataset update, and the touch-stop handler ignores a
		// disabled bar.
		distanceSeek.setEnabled(false);
		distanceSeek.setMax(90 + DISTANCE_OFFSET);
		// With distance 25 the progress is max(5, 25) - 5 = 20.
		distanceSeek.setProgress(Math.max(DISTANCE_OFFSET, distance) - DISTANCE_OFFSET);

		// Maps must be initialised before BitmapDescriptorFactory is used on the next lines.
		MapsInitializer.initialize(getActivity());

		markerIconNormal = BitmapDescriptorFactory.fromResource(MAP_PIN_DARK_RES);
		markerIconSelected = BitmapDescriptorFactory.fromResource(MAP_PIN_PINK_RES);

		setSearchEditorListener();

		SupportMapFragment mapFragment = SupportMapFragment.newInstance();
		getChildFragmentManager()
				.beginTransaction()
				.replace(R.id.mapContainer, mapFragment)
				.commit();
		// Runs the commit now so the child map fragment is attached before the map is requested.
		getChildFragmentManager().executePendingTransactions();
		// The map arrives asynchronously. Until setupMap runs, map is null and the map-dependent
		// methods return early.
		mapFragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				setupMap(googleMap);
			}
		});


		branchList.setAdapter(adapter);
		branchList.setVisibility(View.GONE);

		slidingPaneLayout.setPanelSlideListener(new PanelListener());

		// Hides both spinners at once when location is disabled.
		if (!LocationData.getInstance().isLocationEnabled()) {
			setVisibilityProgress(false);
		}

		final View view = getView();
		// Runs once, after layout, so the search bar's height is measured. Returning false cancels
		// this one draw pass.
		view.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						((DealsActivity) getActivity()).croutonContainer.setTranslationY(searchBar.getMeasuredHeight());
						//Don't forget to remove your listener when you are done with it.
						getView().getViewTreeObserver().removeOnPreDrawListener(this);

						return false;
					}
				});
	}

	/**
	 * Bus subscriber that opens the filter dialog.
	 */
	@Subscribe
	void onOpenStoreLocatorFilters(OpenStoreLocatorFilters event) {
		openStoreLocatorFilterDialog();
	}

	/**
	 * Opens the dialog only when branches has been downloaded. Keying branches by id means a
	 * duplicate id shows up only once in the dialog.
	 */
	private void openStoreLocatorFilterDialog() {
		if (isAdded()) {
			HashMap<String, TodaysBranch> branchMap = new HashMap<>();
			if (branches != null) {
				for (TodaysBranch branch : branches) {
					branchMap.put(branch.id, branch);
				}

				final AppCompatDialog dialog = new AppCompatDialog(getActivity(), R.style.bigdl_dialog);
				dialog.setContentView(R.layout.filter_dialog_list);
				dialog.setTitle("Filter wholesalers");
				TextView titleTextView = (TextView) dialog.findViewById(R.id.title);
				titleTextView.setText("Filter wholesalers");
				Button filterButton = (Button) dialog.findViewById(R.id.filter_button);
				// The button only dismisses the dialog. Filtering already takes effect on each
				// tick through filterItem, which is registered as the adapter's listener.
				filterButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.dismiss();
					}
				});
				TodaysBranch[] values = new TodaysBranch[branchMap.size()];
				WholesalerAdapter adapter = new WholesalerAdapter(getActivity(), branchMap.values().toArray(values), filteredItems);
				ListView list = (ListView) dialog.findViewById(R.id.wholesaler_list);
				list.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				adapter.setOnFilterListener(this);
				dialog.show();

			}

		}
	}

	private void setSearchEditorListener() {
		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the search action starts a lookup, showing the map spinner and hiding the
				// keyboard first. Returning false lets the default action handling continue.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					mapProgress.setVisibility(View.VISIBLE);
					Tools.hideSoftKeyboard(getActivity());
					searchLocation();
				}
				return false;
			}
		});
	}

	/**
	 * Runs on a worker thread because the Geocoder lookup blocks. Inputs shorter than 3 characters
	 * are ignored.
	 */
	@Background
	protected void searchLocation() {
		String locationText = searchInput.getText().toString();

		if (locationText.length() >= 3) {

			List<Address> addresses = null;
			Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
			try {
				// Results restricted to a bounding box (lower-left / upper-right lat, lng)
				addresses = geocoder.getFromLocationName(
						locationText,
						1,
						49.67353, -13.335903,
						61.006281, 1.902134);
			} catch (IOException e) {
				// On an IOException, addresses stays null, so setStaticLocation shows the
				// no-results toast.
				e.printStackTrace();
			}
			setStaticLocation(addresses);
		}

	}

	/**
	 * Posted back to the UI thread because it touches views and the map.
	 */
	@UiThread
	protected void setStaticLocation(List<Address> addresses) {
		if (addresses == null || addresses.size() == 0) {
			Toast.makeText(getActivity(), getString(R.string.no_results_keyword_info), Toast.LENGTH_SHORT).show();
			setVisibilityProgress(false);

		} else {
			staticLocation = true;
			Address selectedAddress = addresses.get(0);
			lastLocation = new LatLng(selectedAddress.getLatitude(), selectedAddress.getLongitude());

			// Replaces the query with the formatted address. The text change then shows the clear
			// button.
			searchInput.setText(parseAddressList(addresses));

			if(closestMarker != null)
				setMarkerIcon(closestMarker, markerIconNormal);

			if(selectedMarker != null)
				setMarkerIcon(selectedMarker, markerIconNormal);

			// Clears everything so setMarkers rebuilds the circle and markers around the new
			// centre; circle = null forces a fresh circle.
			if(map != null){
				map.clear();
				circle = null;
				locationMarker.clear();
				markers.clear();
				closestMarker = null;
				selectedMarker = null;

				for(Polyline poly: lines) {
					poly.remove();
				}
				lines.clear();
			}

			// Once branches are cached, no new request is made and only a redraw happens.
			downloadBranchData();
		}
	}

	/**
	 * Joins the first address line with the second when present. For example, "1 High St" and
	 * "Town" become "1 High St, Town".
	 */
	private String parseAddressList(List<Address> addressList) {
		String s = "";
		if (addressList == null) return s;
		Address address = addressList.get(0);

		return (address.getAddressLine(0) + (address.getAddressLine(1) != null ? ", " + address.getAddressLine(1) : ""));
	}

	private void setupMap(final GoogleMap googleMap) {
		map = googleMap;

		// Tapping the map collapses an expanded list panel.
		googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng latLng) {
				if (slidingPaneLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
					slidingPaneLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
				}
			}
		});

		map.setOnMarkerClickListener(this);

		if (isAdded()) {
			// Starts from a fixed view at zoom 5 until a location is known.
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(53.948686, -4.525681), 5));

			// The client is built and connected only while the fragment is attached. The result
			// arrives in onConnected.
			buildGoogleApiClient();
			if (mGoogleApiClient != null) {
				if (!mGoogleApiClient.isConnected()) {
					mGoogleApiClient.connect();
				}
			}
		}
	}

	/**
	 * Needs lastLocation to be set, which both callers check. If no circle exists yet,
	 * getZoomLevel returns 5.
	 */
	private void setupDataForCurrentLocation() {
		if (map != null) {
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(lastLocation, getZoomLevel()));

			// The my-location layer is enabled only with fine-location permission. That state
			// later decides how notifyDatasetUpdate moves the camera.
			if (EasyPermissions.hasPermissions(getContext(), Manifest.permission.ACCESS_FINE_LOCATION))
				map.setMyLocationEnabled(true);

			UiSettings settings = map.getUiSettings();
			settings.setMyLocationButtonEnabled(true);

			downloadBranchData();
		}
	}

	@Subscribe
	protected void onConnectionStateChangedEvent(ConnectionStateReceiver.ConnectionStateChangedEvent event) {
		// Retries the download when connectivity returns and nothing has been loaded yet.
		if (event.isConnected && this.branches == null) {
			downloadBranchData();
		}
	}

	private void downloadBranchData() {
		if (branches != null) {
			notifyDatasetUpdate();
		} else {
			new TodaysBranchesRequest() {
				@Override
				public void success(List<TodaysBranch> branches) {
					StoreLocatorFragment.this.branches = branches;
					notifyDatasetUpdate();
				}

				@Override
				public void failure() {
					super.failure();
					// A failure still redraws, so the spinners are hidden and the circle appears,
					// but with no branches there are no markers.
					notifyDatasetUpdate();
				}
			}.start();
		}
	}

	/**
	 * Order matters here. setMarkers sets closestMarker before the list is filled, and the final
	 * simulated marker click selects that branch and draws its route. Without a map nothing
	 * happens, and the seek bar stays disabled.
	 */
	private void notifyDatasetUpdate() {
		if (map != null) {
			setMarkers();
			setListData();
			distanceSeek.setEnabled(true);

			if (lastLocation != null) {
				if (!map.isMyLocationEnabled()) {
					// Without the my-location layer, for example at a searched centre, the camera
					// is focused through MapUtils with padding 40 instead of being zoomed to the
					// radius.
					MapUtils.mapFocus(getActivity(), map, null, lastLocation, 40);

				} else {
					map.animateCamera(CameraUpdateFactory.newLatLngZoom(lastLocation, getZoomLevel()));
				}
			}

			setVisibilityProgress(false);
			if(closestMarker != null)
				onMarkerClick(closestMarker);
		}
	}

	/**
	 * Applies the same exclusion rules as setMarkers, so the list and the markers show the same
	 * branches.
	 */
	private void setListData() {
		if (branches != null) {
			ArrayList<DealLocation> dealLocations = new ArrayList<>();

			for (TodaysBranch branch : branches) {
				// The threshold is the same value used as the circle radius, about 40234 for
				// distance 25.
				boolean outOfDistance = MapUtils.calculateDistance(branch.getPos(), lastLocation) > distance / 0.00062137;
				boolean hasFilters = filteredItems.size() > 0;
				boolean excluded = !filteredItems.containsKey(branch.id);
				if (outOfDistance ||
						(hasFilters && excluded)) {
					continue;
				}

				DealLocation loc = new DealLocation(
						branch.id,
						MapUtils.locationToString(branch.getPos()),
						branch.name,
						branch.address,
						(double) MapUtils.calculateDistance(branch.getPos(),
								lastLocation),
						"",
						"");
				dealLocations.add(loc);
			}

			adapter.setDealLocations(dealLocations, lastLocation);
		}
	}

	/**
	 * Works incrementally. The circle is created once and then moved or resized, markers now
	 * outside the radius are removed, and only new in-range branches are added. Filter changes are
	 * not handled here, which is why filterItem calls clearMap first.
	 */
	private void setMarkers() {
		if (circle == null && lastLocation != null) {
			CircleOptions circleOptions = new CircleOptions()
					.radius(distance / 0.00062137)
					.strokeWidth(2)
					.fillColor(0x250022ff)
					.strokeColor(0x990022ff);
			circleOptions.center(lastLocation);

			circle = map.addCircle(circleOptions);

		} else if (lastLocation != null) {
			circle.setCenter(lastLocation);
			circle.setRadius(distance / 0.00062137);
		}

		for (Iterator<Marker> it = markers.iterator(); it.hasNext(); ) {
			Marker m = it.next();
			if (MapUtils.calculateDistance(m.getPosition(), lastLocation) > distance / 0.00062137) {
				// When the closest marker drops out of range, its route goes with it.
				if(m.equals(closestMarker)) {
					closestMarker = null;
					for(Polyline poly: lines) {
						poly.remove();
					}
					lines.clear();
				}
				m.remove();
				it.remove();
				locationMarker.remove(m.getPosition());
			}
		}

		if (branches != null) {
			for (TodaysBranch branch : branches) {
				if (MapUtils.calculateDistance(branch.getPos(), lastLocation) > distance / 0.00062137
						|| locationMarker.containsKey(branch.getPos()) ||
						(filteredItems.size() > 0 && !filteredItems.containsKey(branch.id))) {
					continue;
				}

				MarkerOptions markerOptions = new MarkerOptions()
						.position(branch.getPos())
						.icon(markerIconNormal);

				Marker marker = map.addMarker(markerOptions);
				markers.add(marker);
				locationMarker.put(branch.getPos(), marker);

				// A strict comparison means a tie keeps the earlier marker. For example, a current
				// closest at 3 units is replaced by a branch at 2.
				if (closestMarker == null || MapUtils.calculateDistance(closestMarker.getPosition(), lastLocation) > MapUtils.calculateDistance(branch.getPos(), lastLocation)) {
					closestMarker = marker;
				}
			}
		}
	}

	/**
	 * Each call builds a new client that replaces the previous one.
	 */
	protected synchronized void buildGoogleApiClient() {
		mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
				.addConnectionCallbacks(this)
				.addApi(LocationServices.API)
				.addOnConnectionFailedListener(this)
				.build();
	}


	@Click(R.id.search_icon)
	protected void onSearchIconClick() {
		searchInput.requestFocus();
	}

	@Click(R.id.clear_search)
	protected void onClearSearchClick() {
		// The button is visible only while the input has text, so an empty field does nothing
		// here.
		if (clearSearch.getVisibility() != View.INVISIBLE) {
			if(locationData.isLocationEnabled()) {
				mapProgress.setVisibility(View.VISIBLE);
			}
			searchInput.setText("");
			clearSearch.setVisibility(View.INVISIBLE);
			// Reverts the centre to the device's last known location and lets onConnected update
			// it again.
			lastLocation = locationData.getLastKnownLocation();
			staticLocation = false;

			clearMap();

			// With no location and location disabled, the map stays cleared and nothing reloads.
			if(lastLocation != null || locationData.isLocationEnabled()) {
				if(lastLocation != null) {
					setupDataForCurrentLocation();
				} else {
					setVisibilityProgress(false);
				}
				downloadBranchData();
			}
		}
	}

	/**
	 * The radius is committed and the map redrawn only when the thumb is released. For example,
	 * progress 20 becomes distance 25.
	 */
	@SeekBarTouchStop(R.id.distance_seek)
	protected void onDistanceSeekTouchStop(SeekBar distanceSeek) {
		if (distanceSeek.isEnabled()) {
			distance = distanceSeek.getProgress() + DISTANCE_OFFSET;
			if (lastLocation != null) {
				downloadBranchData();
			}
		}
	}

	/**
	 * Live preview while dragging: the text, the circle and the zoom follow the thumb, but markers
	 * and list wait for release.
	 */
	@SeekBarProgressChange(R.id.distance_seek)
	protected void onDistanceSeekChange(SeekBar seekBar, int progress) {
		int retDistance = progress + DISTANCE_OFFSET;
		setDistanceText(retDistance);

		if (circle != null && lastLocation != null) {
			circle.setCenter(lastLocation);
			circle.setRadius(retDistance / 0.00062137);
		}

		if (map != null && lastLocation != null) {
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(lastLocation, getZoomLevel()));
		}
	}

	/**
	 * Derives the zoom from the circle radius. For radius 40234, scale = 40234 × 2.3 / 500 ≈ 185,
	 * log2(185) ≈ 7.53, so zoom ≈ 8.47. Doubling the radius lowers the zoom by 1, and without a
	 * circle the zoom is 5.
	 */
	private float getZoomLevel() {
		float zoomLevel = 5;
		if (circle != null) {
			double radius = circle.getRadius();
			double scale = radius * 2.3 / 500;
			zoomLevel = (float) (16 - Math.log(scale) / Math.log(2));
		}
		return zoomLevel;
	}

	@AfterTextChange(R.id.location_input)
	protected void afterLocationInputChange(Editable text, TextView tv) {
		// Keeps the clear button's visibility in step with the text, and onClearSearchClick relies
		// on that as its guard.
		if (text.toString().length() > 0) {
			clearSearch.setVisibility(View.VISIBLE);
		} else {
			clearSearch.setVisibility(View.INVISIBLE);
		}
	}

	@FocusChange(R.id.location_input)
	protected void onLocationInputFocusChange(boolean isChecked, View view) {

	}

	@ItemClick(R.id.branch_list)
	protected void onItemClick(int position) {
		// A list tap selects without reordering the list.
		setCurrentSelection(adapter.getItem(position), false);
	}

	/**
	 * With orderToTop set, the adapter is sorted by distance before selecting. The previously
	 * highlighted marker is reset, and the first marker at the selection's position is highlighted
	 * and becomes closestMarker.
	 */
	void setCurrentSelection(DealLocation newSelection, boolean orderToTop) {
		currentSelection = newSelection;

		if (orderToTop) {
			adapter.sortByDistance();
		}

		adapter.selectDealLocation(currentSelection, orderToTop);
		adapter.renderCurrentSelectionOn(branchListTopItem);

		if (map != null) {
			if (closestMarker != null) {
				setMarkerIcon(closestMarker, markerIconNormal);
			}
			for (Marker marker : markers) {
				if (marker.getPosition().equals(currentSelection.getPos())) {
					setMarkerIcon(marker, markerIconSelected);
					closestMarker = marker;
					MapUtils.mapFocus(getActivity(), map, lastLocation, currentSelection.getPos(), 40);
					// The route starts from the device's last known position, which may differ
					// from a searched lastLocation. No route is drawn when that position is
					// unknown.
					LatLng realLocation = locationData.getLastKnownLocation();
					if (realLocation != null) {
						MapUtils.setRouteOnMap(getActivity(), realLocation, lines, map, closestMarker);
					}
					break;
				}
			}
		}
	}

	/**
	 * Any exception from setIcon is ignored, and the marker keeps its icon.
	 */
	void setMarkerIcon(Marker marker, BitmapDescriptor bitmapDescriptor) {
		try {
			marker.setIcon(bitmapDescriptor);
		} catch (Exception e) {
		}
	}

	private void setDistanceText(int distance) {
		// For example, 25 renders as "Distance: 25m" with the number in bold.
		distanceText.setText(Html.fromHtml(String.format("Distance: <b>%dm</b>", distance)));
	}

	@Override
	public void onConnected(Bundle bundle) {
		// Skipped while a searched location is active, so the search result is not overwritten.
		if (!staticLocation) {
			Location loc = null;
			if (EasyPermissions.hasPermissions(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
				loc = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
			}

			// Without permission or a known location, nothing happens here.
			if (loc != null) {
				lastLocation = new LatLng(loc.getLatitude(), loc.getLongitude());
				setupDataForCurrentLocation();
			}
		}
	}

	@Override
	public void onConnectionSuspended(int i) {

	}

	private void setVisibilityProgress(boolean isVisible) {
		mapProgress.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		listProgress.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Also called directly by notifyDatasetUpdate. It finds the list item at the marker's position
	 * and selects it with reordering. Returning false keeps the map's default marker handling.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		if (!marker.equals(selectedMarker)) {
			LatLng pos = marker.getPosition();
			for (DealLocation loc : adapter.getAllItems()) {
				if (loc.getPos().equals(pos)) {
					setCurrentSelection(loc, true);
					return false;
				}
			}
		}
		return false;
	}


	/**
	 * Ticking adds the branch id and unticking removes it. The map is cleared first because
	 * setMarkers removes markers only by distance.
	 */
	@Override
	public void filterItem(TodaysBranch branch, boolean isChecked) {
		if (!isChecked) {
			filteredItems.remove(branch.id);
		} else {
			filteredItems.put(branch.id, branch);
		}

		clearMap();
		notifyDatasetUpdate();

	}

	/**
	 * Resets the local references together with the map so setMarkers recreates the circle and
	 * markers. An exception from clear is ignored.
	 */
	private void clearMap() {
		if(map != null) {
			try {
				map.clear();
			} catch (Exception ignored) {
			}
			circle = null;
			locationMarker.clear();
			markers.clear();
			closestMarker = null;
			selectedMarker = null;

			for (Polyline poly : lines) {
				poly.remove();
			}
			lines.clear();
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {

	}

	@Override
	public void onDestroyView() {
		// Disconnects the location client before the view goes away.
		if (mGoogleApiClient != null) {
			mGoogleApiClient.disconnect();
		}
		super.onDestroyView();
	}

	/**
	 * Cross-fades the single top item and the full list by slide offset. At 0.3, the top item has
	 * alpha 0.7 and the list has alpha 0.3.
	 */
	class PanelListener extends SlidingUpPanelLayout.SimplePanelSlideListener {

		@Override
		public void onPanelSlide(View panel, float slideOffset) {
			branchListTopItem.setAlpha(1 - slideOffset);
			branchList.setAlpha(slideOffset);

			if (slideOffset > 0 && branchList.getVisibility() != View.VISIBLE) {
				branchList.setVisibility(View.VISIBLE);
			}

			if (slideOffset < 1 && branchListTopItem.getVisibility() != View.VISIBLE) {
				branchListTopItem.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onPanelCollapsed(View panel) {
			// On collapse, the list is hidden, re-sorted, has the current selection reapplied and
			// is scrolled back to the top.
			branchList.setVisibility(View.GONE);
			adapter.sortByDistance();
			adapter.selectDealLocation(currentSelection, true);
			branchList.smoothScrollToPosition(0);
		}

		@Override
		public void onPanelExpanded(View panel) {
			branchListTopItem.setVisibility(View.GONE);
		}
	}

	/**
	 * Bus event with no fields. Posting it opens the filter dialog through
	 * onOpenStoreLocatorFilters.
	 */
	public static class OpenStoreLocatorFilters {

	}
}
