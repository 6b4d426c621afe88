/*
 * Shows an indeterminate progress screen while storage is being transferred and closes itself when
 * the transfer ends. It listens on the event bus for TransferStorageCompleteEvent, finishes at
 * once if no transfer is running when it is created, and ignores Back while a transfer is running.
 */
package com.syvalio.discovery.activity;

import com.syvalio.discovery.R;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.ProgressBar;

import com.syvalio.discovery.event.Events;
import com.syvalio.discovery.event.TransferStorageCompleteEvent;
import com.syvalio.discovery.service.storage.StorageCleaningService;
import com.squareup.otto.Subscribe;

public class TransferringStorageActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transferring_storage);
        Toolbar toolbar = (Toolbar) findViewById(R.id.transfer_toolbar);
        setSupportActionBar(toolbar);
        ((ProgressBar) findViewById(R.id.transfer_progress)).getIndeterminateDrawable().setColorFilter(getResources().getColor
                        (R.color.progress_spinner),
                PorterDuff.Mode.SRC_ATOP);
        // Registering before the running check leaves no gap in which a completion event could be
        // missed; if the check finishes the activity, onDestroy still unregisters.
        Events.register(this);
        if (!StorageCleaningService.isTransferringStorage()) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        Events.unregister(this);
        super.onDestroy();
    }

    public static Intent newIntent(Context context) {
        return new Intent(context, TransferringStorageActivity.class);
    }

    @Subscribe
    public void onTransferStorageComplete(TransferStorageCompleteEvent event) {
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back does nothing while transferring, so the user can't leave the screen mid-transfer.
        if (!StorageCleaningService.isTransferringStorage()) {
            super.onBackPressed();
        }
    }
}
