/*
 * Shows a map in one of two modes, chosen by the only_show intent extra. In show mode the
 * coordinates from the intent extras are marked and centred. In pick mode each tap moves the
 * marker, and the button returns the last tapped point to the caller as string extras. The map
 * arrives asynchronously in onMapReady, and showLocation uses mMap, so it can run only after that.
 */
package com.zaltatro.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMapsActivity extends BaseActivity implements OnMapReadyCallback {
  /**
   * Defaults to 0.0 until set from the intent or a map tap, so choosing without tapping returns
   * 0.0, 0.0.
   */
  public double geo_latitude;
  public double geo_longitude;
  public boolean onlyShow = false;
  public GoogleMap mMap;

  public final View.OnClickListener choose_location_listener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      Intent i = new Intent();
      i.putExtra("latitude", String.valueOf(geo_latitude));
      i.putExtra("longitude", String.valueOf(geo_longitude));
      setResult(RESULT_OK, i);
      finish();
    }

  };

  public final GoogleMap.OnMapClickListener mapClickListener = new GoogleMap.OnMapClickListener() {

    @Override
    public void onMapClick(LatLng point) {
      showProgressBar(false);
      geo_latitude = point.latitude;
      geo_longitude = point.longitude;
      showLocation(false);
    }

  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.google_maps);
    setHeaderTitle(R.string.label_attach_geo);
    SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
      .findFragmentById(R.id.map);
    mapFragment.getMapAsync(this);

    onlyShow = getIntent().getBooleanExtra("com.zaltatro.app.only_show", false);
    // The bottom bar that holds the choose button is hidden in show mode.
    findViewById(R.id.ll_bottom).setVisibility(onlyShow ? View.GONE : View.VISIBLE);

    Button btn_choose_location = (Button) findViewById(R.id.btn_choose_location);
    btn_choose_location.setOnClickListener(choose_location_listener);

    if (onlyShow) {
      String _latitude = getIntent().getStringExtra("com.zaltatro.app.latitude");
      String _longitude = getIntent().getStringExtra("com.zaltatro.app.longitude");
      // Show mode expects both extras to be strings holding parseable numbers.
      geo_latitude = Double.parseDouble(_latitude);
      geo_longitude = Double.parseDouble(_longitude);
    }
  }

  @Override
  public void onDestroy() {
    mMap = null;
    super.onDestroy();
  }

  @Override
  public void onMapReady(GoogleMap _map) {
    mMap = _map;
    if (onlyShow) {
      showLocation(true);
    } else {
      // The tap listener is set only once the map is ready, so showLocation never runs from a tap
      // with mMap null.
      mMap.setOnMapClickListener(mapClickListener);
    }
  }

  public final void showLocation(boolean move_to) {
    LatLng latLng = new LatLng(geo_latitude, geo_longitude);
    MarkerOptions marker = new MarkerOptions().position(latLng);
    // Clearing first keeps a single marker on the map; zoom level 15 applies only when the camera
    // moves.
    mMap.clear();
    mMap.addMarker(marker);
    if (move_to) {
      mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
    }
  }
}
