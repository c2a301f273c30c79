package com.syromex.bigdl.core.utils.map;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.SphericalUtil;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.model.BranchLocation;
import com.syromex.bigdl.core.net.GoogleDirectionsRequest;
import com.syromex.bigdl.core.utils.Tools;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utils to help to work with GoogleMaps
 */
public class MapUtils
{
    /**
     * The ARGB color and the stroke width used for every route line drawn by setRouteOnMap.
     */
    private static final int LINE_COLOR = 0xFFEA5494;
    private static final int LINE_WIDTH = 7;

    public static final double UK_LAT = 53.948686;
    public static final double UK_LNG = -4.525681;

    public static final int DEAL_DEF_ZOOM = 12;
    public static final int UK_DEF_ZOOM = 5;

    /**
     * Requests directions between provided locations via network request.
     * Loads this information from received json object.
     * Loads directions points information out of json string and creates lines between,
     * then adds lines to provided {@link GoogleMap} instance.
     * In case of successful route establishing fills the provided list with polylines.
     *
     * @param lastPos    Current position (From).
     * @param polylines  Where to fill with polylines.
     * @param googleMap  Map for directions drawing
     * @param branchLocation Destination position (To).
     */
    static
    public void setRouteOnMap(@NonNull final Context ctx,
                              @NonNull  final LatLng lastPos,
                              @NonNull  final List<Polyline> polylines,
                              @NonNull  final GoogleMap googleMap,
                              @NonNull final Marker branchLocation) {
        // The @NonNull annotations are not enforced at runtime, so a null argument quietly does
        // nothing here.
        if (ctx != null && lastPos != null && polylines != null &&
                googleMap != null && branchLocation != null) {
            final ProgressDialog progress = new ProgressDialog(ctx, R.style.bigdl_dialog);
            progress.show();
            // This is called after show() because the dialog installs its default layout while
            // showing; calling it afterwards replaces that layout with a bare spinner.
            progress.setContentView(new ProgressBar(ctx),
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Results are handled only in the overridden callbacks below, and no reference to the
            // request is kept here.
            new GoogleDirectionsRequest(lastPos, branchLocation.getPosition()) {
                @Override
                public void success(String data) {
                    // Lines from an earlier route are taken off the map before the new one is
                    // drawn, so only one route is visible at a time.
                    for (Polyline line : polylines) {
                        line.remove();
                    }
                    polylines.clear();
                    super.success(data);
                    try {
                        JSONObject json = new JSONObject(data);
                        // Only the first route is drawn. An empty "routes" array throws
                        // JSONException, which leaves the list empty.
                        JSONObject routes = json.getJSONArray("routes").getJSONObject(0);
                        JSONObject overview_polyline = routes.getJSONObject("overview_polyline");
                        PolylineOptions opt = new PolylineOptions().addAll(decodeRoutePoints(overview_polyline.getString("points")))
                                .width(LINE_WIDTH).color(LINE_COLOR).geodesic(true);
                        polylines.add(googleMap.addPolyline(opt));
                    } catch (JSONException e) {
                        // Dismissal below still runs after a parse failure, so the spinner never
                        // stays up.
                        e.printStackTrace();
                    }
                    try {
                        // dismiss() can throw if the owning window is already gone, so the error
                        // is swallowed.
                        progress.dismiss();
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void failure() {
                    super.failure();
                    try {
                        // The spinner is dismissed on failure too, and polylines from an earlier
                        // route are left on the map.
                        progress.dismiss();
                    } catch (Exception ignored) {
                    }
                }
            };
        }
    }

    /**
     * Decodes route points lat/lng from provided string.
     *
     * @param encodedPath Encoded route points string.
     *
     * @return List of route points as LatLng.
     */
    static
    private List<LatLng> decodeRoutePoints(@NonNull String encodedPath) {
        // Reads the standard encoded polyline format. Each character is a 6-bit value offset by
        // 63, and bit 0x20 marks that more 5-bit chunks follow, low chunk first. Each coordinate
        // is a delta from the previous point in units of 1e-5 degrees.
        int len = encodedPath.length();
        final List<LatLng> path = new ArrayList<LatLng>();
        int index = 0;
        int lat = 0, lng = 0;

        while (index < len) {
            int result = 0;
            int shift = 0;
            int b;
            do {
                // A string that ends in the middle of a value throws
                // StringIndexOutOfBoundsException.
                b = encodedPath.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;

            } while (b >= 0x20);
            // The sign is kept in bit 0. For example 'A' gives b=2, which is even, so the delta is
            // +1. '@' gives b=1, which is odd, so ~0 gives a delta of -1.
            int dlat = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
            lat += dlat;

            shift = 0;
            result = 0;
            do {
                b = encodedPath.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;

            } while (b >= 0x20);
            int dlng = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
            lng += dlng;

            // Accumulated deltas are divided by 1e5, so a total of 5000000 becomes 50.0 degrees.
            LatLng p = new LatLng((((double) lat / 1E5)),
                    (((double) lng / 1E5)));
            path.add(p);
        }

        return path;
    }

    /**
     * Correctly adjusts map's zoom and center. Provides convenient map focusing utility,
     * be it one or multiple positions.
     * <p>
     * If {@code position2} is not null, both positions will be considering while focusing.
     *
     * @param context   Runtime context
     * @param googleMap Map object to focus
     * @param position1 Position to be focused
     * @param position2 Second position which also will also be considering.
     * @param padding   Padding of specified map bounds in DP.
     */
    static public void mapFocus(@NonNull Context context, @NonNull GoogleMap googleMap, @Nullable LatLng position1,
                                @Nullable LatLng position2, int padding) {
        if (context != null && googleMap != null && (position1 != null || position2 != null)) {
            // With only the second position there is no area to fit, so the camera centers on it
            // at a fixed zoom of 8.
            if (position1 == null) {
                CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(position2, 8);
                try {
                    googleMap.animateCamera(cu);
                } catch (NullPointerException ignore) {
                }
            } else {
                LatLngBounds.Builder builder = new LatLngBounds.Builder().include(position1);
                if (position2 != null) {
                    builder.include(position2);
                }

                try {
                    // newLatLngBounds throws IllegalStateException when the map view has not been
                    // laid out yet. In that case the call is retried with zero padding.
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(),
                            Tools.convertDpToPixel(padding, context)));
                } catch (IllegalStateException illegalStateException) {
                    //if map is not initiated correctly (might have zero height)
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 0));
                }
            }
        }
    }

    /**
     * Overload for multiple positions.
     * {@link #mapFocus(Context, GoogleMap, LatLng, LatLng, int)}.
     */
    static
    public void mapFocus(@NonNull Context context, @NonNull GoogleMap googleMap, @NonNull Collection<LatLng> positions,
                         int padding) {
        // An empty collection makes builder.build() throw IllegalStateException, which the catch
        // below does not cover for the retry.
        if (context != null && googleMap != null && positions != null) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (LatLng pos : positions) {
                builder.include(pos);
            }

            try {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(),
                        Tools.convertDpToPixel(padding, context)));
            } catch (IllegalStateException illegalStateException) {
                //if map is not initiated correctly (might have zero height)
                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 0));
            }
        }
    }

    /**
     * Picks closest position to me out of set.
     *
     * @param members    Set of locations from which user is planning to pick the closest to him.
     *                   Note: if it is empty will return {@code -1}.
     * @param myPosition User current position
     * @return Index of closest position in provided list.
     */
    static
    public int pickClosestPosToMe(@NonNull List<LatLng> members, @Nullable LatLng myPosition) {
        // Ties keep the earliest index because the comparison is strict. A null myPosition makes
        // every distance 0, so index 0 wins. An empty list returns -1.
        float min = Float.MAX_VALUE;
        int foundIdx = -1;
        for (int ctr = 0; ctr < members.size(); ctr++) {
            float dist = calculateDistance(myPosition, members.get(ctr));
            if (dist < min) {
                min = dist;
                foundIdx = ctr;
            }
        }

        return foundIdx;
    }

    /**
     * Calculates distance between two provided {@link LatLng} positions in meters.
     *
     * @param firstPosition  Position #1
     * @param secondPosition Position #2
     * @return Distance between provided points in meters.
     */
    static
    public float calculateDistance(@Nullable LatLng firstPosition, @Nullable LatLng secondPosition) {
        // Returns 0 when either position is null, so callers cannot tell a missing point from two
        // identical points.
        float dist = 0;
        if (firstPosition != null && secondPosition != null) {

            Location firstLocation = new Location("");
            firstLocation.setLatitude(firstPosition.latitude);
            firstLocation.setLongitude(firstPosition.longitude);

            Location secondLocation = new Location("");
            secondLocation.setLatitude(secondPosition.latitude);
            secondLocation.setLongitude(secondPosition.longitude);

            dist = firstLocation.distanceTo(secondLocation);
        }

        return dist;
    }

    /**
     * Formats provided distance in meters to string with following format
     * - if distance is 10 m or more - will be provided without fractions:
     *    "{@code 11m}"
     * - if distance is less then 10 m - will be provided with rounded fractions:
     *    "{@code 5.72m}"
     *
     *
     * @param distance Distance in meters to format.
     *
     * @return Formatted string.
     */
    @NonNull
    static
    public String formatDistance(double distance) {
        //decide do we need 2 digits fractional or no fractional part at all.
        DecimalFormat decimalFormat =
                new DecimalFormat(distance < 10.0 ? "#.##" : "#");
        // DecimalFormat uses the default locale's decimal separator and HALF_EVEN rounding. So
        // 5.716 gives "5.72m", 11.4 gives "11m", and 9.999 gives "10m".
        return decimalFormat.format(distance) + "m";
    }

    /**
     * Picks closest branch out of branch set.
     * Similar to {@link #pickClosestPosToMe(List, LatLng)}
     *
     * @param branches Branches from which should be picked closest one
     * @param myPos    Current user position.
     * @return Closest branch. {@code null} if error occurs or cannot calculate distance.
     */
    @Nullable
    static
    public BranchLocation pickClosestBranchToMe(@Nullable List<BranchLocation> branches, @Nullable LatLng myPos) {
        BranchLocation closestBranch = null;

        if (branches != null && branches.size() != 0 && myPos != null) {
            float min = Float.MAX_VALUE;
            for (BranchLocation branch : branches) {
                // An unparsable location turns into null, and calculateDistance would return 0 for
                // it, so such a branch is skipped.
                LatLng branchPos = MapUtils.posStringToLatLng(branch.location);
                if (branchPos != null) {
                    float dist = calculateDistance(myPos, branchPos);
                    if (dist < min) {
                        min = dist;
                        closestBranch = branch;
                    }
                }
            }
        }

        return closestBranch;
    }

    /**
     * Converts {@link LatLng} object to "{@code latitude}, {@code longitude}" string.
     *
     * @param pos Position to convert
     * @return String representation of latitude and longitude.
     * '0.00,0.00' - (i.e. zero lat and lng) in case of {@code 'pos'} is {@code 'null'}.
     */
    @NonNull
    static
    public String locationToString(@Nullable LatLng pos) {
        // Double.toString is used, so (51.5, -0.12) gives "51.5,-0.12", which posStringToLatLng
        // reads back.
        return pos == null ? "0.00,0.00" : "" + pos.latitude + "," + pos.longitude;
    }

    /**
     * Converts string location representation {@code 'latitude,longitude'} to representing {@link LatLng} instance.
     *
     * @param posString String which should represent location.
     * @return Parsed {@link LatLng} instance or {@code 'null'} in case of {@code posString == null}
     * or incorrect value.
     */
    @Nullable
    static
    public LatLng posStringToLatLng(@Nullable String posString) {
        LatLng res;
        if (posString == null) {
            res = null;
        } else {
            // Fields after the second are ignored. Double.parseDouble trims whitespace, so "51.5,
            // -0.12" also parses.
            String[] latLng = posString.split(",");
            if (latLng.length < 2) {
                res = null;
            } else {
                try {
                    res = new LatLng(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]));
                } catch (NumberFormatException ignored) {
                    res = null;
                }
            }
        }

        return res;
    }

    /**
     * Converts meters to miles.
     *
     * @param meters Meters to convert.
     * @return Converted value in miles.
     */
    static
    public double metersToMiles(double meters) {
        // Miles per meter, so 1609.344 m gives about 1.0 mile.
        return meters * 0.00062137119;
    }

    /**
     * Calculate {@link LatLngBounds} that match squared area with provided offset.
     * IE:
     * <pre>
     *         Offset
     *      _ _ _ _ _ _
     *     |           |
     *     |    Loc    | Offset
     *     |           |
     *      - - - - - -
     * </pre>
     * 'Loc' - representing provided location.
     *
     * @param centralPoint Center where to calculate bounds, which will be defined by offset.
     * @param offset       Area offset from center in meters.
     * @return Newly created and properly setup area for offset square centered around {@code centralPoint}.
     */
    @NonNull
    static
    public LatLngBounds calculateBounds(@NonNull LatLng centralPoint, double offset) {
        // The four points lie offset meters due north, east, south and west, so each side of the
        // bounds is about 2 * offset meters.
        return new LatLngBounds.Builder()
                .include(SphericalUtil.computeOffset(centralPoint, offset, 0))
                .include(SphericalUtil.computeOffset(centralPoint, offset, 90))
                .include(SphericalUtil.computeOffset(centralPoint, offset, 180))
                .include(SphericalUtil.computeOffset(centralPoint, offset, 270))
                .build();
    }
}
