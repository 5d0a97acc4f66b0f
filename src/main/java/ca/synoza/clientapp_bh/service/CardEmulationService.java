/*
 * Answers every NFC reader command under host card emulation by logging the incoming APDU bytes as
 * text and returning the bytes of "READ SUCCESS"; deactivation is ignored.
 */
package ca.synoza.clientapp_bh.service;

import android.annotation.TargetApi;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.util.Log;

/**
 * Processes any commands sent from any card readers
 */

@TargetApi(19)
public class CardEmulationService extends HostApduService {
    @Override
    public byte[] processCommandApdu(byte[] bytes, Bundle bundle) {
        Log.i("ProcessCommandApdu", new String(bytes));
        return "READ SUCCESS".getBytes();
    }

    @Override
    public void onDeactivated(int i) {

    }
}
