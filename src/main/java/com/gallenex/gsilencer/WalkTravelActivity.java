/*
 * Lets the user end the active walk or travel mode without calling MainService directly. The
 * deactivate button sets one static pending flag and only then starts the service so that it finds
 * the flag. The keep button only closes the screen. Both flags are static and last only as long as
 * the process.
 */
package com.gallenex.gsilencer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Dialog-styled screen for the active walk or travel mode. Deactivate leaves a pending flag that
 * MainService.checkWalkTravelRequests() handles on its next start command; Keep only closes.
 */
public class WalkTravelActivity extends Activity {

    public static boolean pendingWalkMode;
    public static boolean pendingTravelMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.walk_travel_activity);

        TextView messageView = (TextView) findViewById(R.id.walk_travel_tv_message);
        // Read once in onCreate; if walkModeActive changes while the screen is open, the text does
        // not follow.
        messageView.setText(MainService.walkModeActive ? "Walk Mode is Active." : "Travel Mode is Active.");

        findViewById(R.id.walk_travel_tv_deactivate_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked again at click time; whenever walk mode is not active, the click is
                // taken as ending travel mode.
                if (MainService.walkModeActive) {
                    pendingWalkMode = true;
                } else {
                    pendingTravelMode = true;
                }
                // The flag is set before startService so that MainService sees it when it handles
                // this start command.
                startService(new Intent(WalkTravelActivity.this, MainService.class));
                finish();
            }
        });

        findViewById(R.id.walk_travel_tv_keep_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
