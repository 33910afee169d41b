/*
 * A plain stand-in for the place picker screen of the Play services places library, written for
 * this project. Its views are built in code: a latitude and a longitude number field, filled with
 * the centre of the bounds the app passed (when it passed any), and an OK button that returns the
 * typed point as RESULT_OK. A number that does not parse shows a toast and the screen stays;
 * Back cancels.
 */
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class PlacePickerActivity extends Activity {

    private EditText latitudeField;
    private EditText longitudeField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(this);
        title.setText("Pick a place");
        layout.addView(title);

        latitudeField = numberField("Latitude");
        longitudeField = numberField("Longitude");
        layout.addView(latitudeField);
        layout.addView(longitudeField);

        Intent intent = getIntent();
        if (intent.hasExtra(PlacePicker.EXTRA_SOUTH)) {
            double south = intent.getDoubleExtra(PlacePicker.EXTRA_SOUTH, 0);
            double west = intent.getDoubleExtra(PlacePicker.EXTRA_WEST, 0);
            double north = intent.getDoubleExtra(PlacePicker.EXTRA_NORTH, 0);
            double east = intent.getDoubleExtra(PlacePicker.EXTRA_EAST, 0);
            latitudeField.setText("" + (south + north) / 2);
            longitudeField.setText("" + (west + east) / 2);
        }

        Button okButton = new Button(this);
        okButton.setText("OK");
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnTypedPoint();
            }
        });
        layout.addView(okButton);

        setContentView(layout);
    }

    private EditText numberField(String hint) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                | InputType.TYPE_NUMBER_FLAG_SIGNED);
        return field;
    }

    private void returnTypedPoint() {
        double latitude;
        double longitude;
        try {
            // Unlike the library's picker, which returns a place chosen on a map, any parsed
            // numbers are returned, with no check that they lie within latitude and longitude
            // ranges.
            latitude = Double.parseDouble(latitudeField.getText().toString());
            longitude = Double.parseDouble(longitudeField.getText().toString());
        } catch (NumberFormatException ex) {
            Toast.makeText(this, "Please enter a valid latitude and longitude", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent data = new Intent();
        data.putExtra(PlacePicker.EXTRA_LATITUDE, latitude);
        data.putExtra(PlacePicker.EXTRA_LONGITUDE, longitude);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
