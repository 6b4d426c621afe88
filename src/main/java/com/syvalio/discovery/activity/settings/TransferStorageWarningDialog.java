/*
 * Asks the user to confirm moving app storage to the SD card or to internal storage, depending on
 * a flag passed to newInstance. Confirming stores the new external-storage setting, starts
 * StorageCleaningService's transfer, and opens TransferringStorageActivity. Cancelling writes the
 * opposite of the requested value back to the storage preference.
 */
package com.syvalio.discovery.activity.settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.appboy.ui.R;
import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.Property;
import com.syvalio.discovery.activity.TransferringStorageActivity;
import com.syvalio.discovery.service.storage.StorageCleaningService;

/**
 * Dialog to show information about the storage copy/move operation.
 */
public class TransferStorageWarningDialog extends DialogFragment {
    private static final String ARGS_KEY_TO_SD = "ARGS_KEY_TO_SD";
    /**
     * Read from the arguments in onCreate, so it keeps its value when the fragment is recreated.
     */
    private boolean toSdCard;

    public static TransferStorageWarningDialog newInstance(boolean toSdCard) {
        TransferStorageWarningDialog fragment = new TransferStorageWarningDialog();

        // Because the dialog cannot be cancelled, back and outside touches are ignored, and only
        // OK or Cancel close it.
        fragment.setCancelable(false);
        Bundle args = new Bundle();
        args.putBoolean(ARGS_KEY_TO_SD, toSdCard);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        toSdCard = getArguments().getBoolean(ARGS_KEY_TO_SD);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder AlertDialogBuilder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = LayoutInflater.from(AlertDialogBuilder.getContext());
        View dialogView = inflater.inflate(R.layout.generic_dialog, null);
        TextView title = (TextView) dialogView.findViewById(R.id.title);
        title.setText(R.string.transfer_storage_title);

        // true selects the SD-card message and false selects the internal-storage message.
        int messageResId = toSdCard ? R.string.transfer_storage_to_sd_card : R.string.transfer_storage_to_internal;
        TextView message = (TextView) dialogView.findViewById(android.support.design.R.id.message);
        message.setText(messageResId);

        AlertDialogBuilder
                .setView(dialogView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is stored before the transfer is started and before the
                        // progress screen opens.
                        Property.USE_EXTERNAL_STORAGE.setBoolean(toSdCard);
                        StorageCleaningService.startStorageTransfer();
                        startActivity(TransferringStorageActivity.newIntent(getActivity()));
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling stores !toSdCard. For example, refusing a move to the SD card
                        // (toSdCard true) writes false under the external-storage preference key.
                        Property.getEditor(NimApplication.getInstance())
                                .putBoolean(getString(R.string.pref_external_storage_key), !toSdCard)
                                .apply();
                    }
                });
        return AlertDialogBuilder.create();
    }
}
