/*
 * Covers the round trip from AddDiaryActivity to MapActivity and back. A click on tvLocation
 * starts the map for a result, updateAddressFromMarker fills in the place from a marker, and
 * returnResult sets the map's result. The diary then receives that result. markerAt builds a
 * Marker with no live map behind it. The second test checks the result code when no marker was
 * ever applied.
 */
package info.selmevia.calendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.gms.internal.maps.zzah;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Proxy;

/** The diary's place picker: the dragged marker's place comes back to the diary entry. */
public class ServicesMapPickerTest extends ServicesTestBase {

    /** A marker as the map hands it to the drag listener, at a fixed spot. */
    private static Marker markerAt(final LatLng position) {
        // The proxy answers every zzah call with null, so the Marker has a delegate without a map;
        // the overrides return the fixed spot, keep the snippet in a field and make the
        // info-window calls do nothing.
        zzah remote = (zzah) Proxy.newProxyInstance(zzah.class.getClassLoader(),
                new Class<?>[]{zzah.class}, (proxy, method, args) -> null);
        return new Marker(remote) {
            String snippet;

            @Override
            public LatLng getPosition() {
                return position;
            }

            @Override
            public void setSnippet(String text) {
                snippet = text;
            }

            @Override
            public void hideInfoWindow() {
            }

            @Override
            public void showInfoWindow() {
            }
        };
    }

    @Test
    public void draggedMarkerReturnsThePlaceToTheDiary() {
        CalendarService.initialize(context);
        Application app = (Application) context;
        shadowOf(app).grantPermissions(MainActivity.requiredPermissions);
        AddDiaryActivity diary = Robolectric.buildActivity(AddDiaryActivity.class).setup().get();
        diary.findViewById(R.id.tvLocation).performClick();
        ShadowActivity.IntentForResult request = shadowOf(diary).getNextStartedActivityForResult();
        assertEquals(MapActivity.class.getName(), request.intent.getComponent().getClassName());

        MapActivity map = Robolectric.buildActivity(MapActivity.class, request.intent).setup().get();
        // A marker at 22.3, 114.1 is applied; returnResult then puts these coordinates in the
        // latitude and longitude extras, plus a "name" extra, with RESULT_OK.
        MapActivity.updateAddressFromMarker(map, markerAt(new LatLng(22.3, 114.1)));
        map.returnResult();
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        Intent result = shadowOf(map).getResultIntent();
        assertEquals(22.3, result.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(114.1, result.getDoubleExtra("longitude", 0), 1e-9);

        // Feeding the result back through receiveResult sets tvLocation to the returned name,
        // whatever text the address lookup produced.
        shadowOf(diary).receiveResult(request.intent, Activity.RESULT_OK, result);
        assertEquals(result.getStringExtra("name"), ((TextView) diary.findViewById(R.id.tvLocation)).getText().toString());
    }

    @Test
    public void savingWithoutAPlaceCancels() {
        shadowOf((Application) context).grantPermissions(MainActivity.requiredPermissions);
        // Built without an intent and never given a marker, the map answers returnResult with
        // MapActivity.resultCancelled.
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        map.returnResult();
        assertEquals(MapActivity.resultCancelled, shadowOf(map).getResultCode());
    }
}
