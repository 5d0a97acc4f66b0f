/*
 * Checks that exactly one HostApduService is registered in the manifest, guarded by the NFC bind
 * permission, and that its metadata declares the pass AID. It also checks that the same class
 * answers a SELECT of that AID with READ SUCCESS. The service is first resolved through the
 * package manager, as the HostApduService intent finds it; then it is built with Robolectric and
 * called directly.
 */
package ca.synoza.clientapp_bh;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.nfc.cardemulation.HostApduService;

import ca.synoza.clientapp_bh.service.CardEmulationService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NfcPassTest {
    @Test
    public void aReaderFindsThePassServiceAndGetsReadSuccess() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        List<ResolveInfo> found = pm.queryIntentServices(
                new Intent(HostApduService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
        assertEquals(1, found.size());
        assertEquals(CardEmulationService.class.getName(), found.get(0).serviceInfo.name);
        assertEquals(Manifest.permission.BIND_NFC_SERVICE, found.get(0).serviceInfo.permission);
        XmlResourceParser xml = found.get(0).serviceInfo.loadXmlMetaData(pm, HostApduService.SERVICE_META_DATA);
        String aid = null;
        // Reads the metadata to its end but keeps only the first aid-filter's android:name, so a
        // later filter cannot replace it.
        while (xml.next() != XmlResourceParser.END_DOCUMENT) {
            if ("aid-filter".equals(xml.getName()) && aid == null) {
                aid = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "name");
            }
        }
        assertEquals("F0010203040506", aid);

        CardEmulationService service = Robolectric.buildService(CardEmulationService.class).create().get();
        // An ISO 7816 SELECT by name: class 00, instruction A4, P1 04, P2 00, Lc 07, then the
        // seven AID bytes that match the filter read above.
        byte[] selectAid = {0x00, (byte) 0xA4, 0x04, 0x00, 0x07, (byte) 0xF0, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06};
        // The extras Bundle is passed as null, and the reply bytes become text in the platform
        // default charset.
        assertEquals("READ SUCCESS", new String(service.processCommandApdu(selectAid, null)));
    }
}
