/*
 * Robolectric tests of how MainActivity handles Wi-Fi Direct, run against ShadowWifiDirectRadio.
 * They check advertising and discovery when the radio turns on and off, which discovered devices
 * reach the list, that tapping a row connects to its address, and that a connection marks its row
 * while a disconnect ends the conversation and clears the mark. Each test starts a fresh activity
 * in start() and extracts the radio shadow from its WifiP2pManager. The static helpers are shared
 * with MainActivityTest.
 */
package com.rentemex.wifiphone;

import static android.net.wifi.p2p.WifiP2pManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.rentemex.wifiphone.stubs.ShadowWifiDirectRadio;
import com.rentemex.wifiphone.stubs.ShadowWifiDirectRadio.NearbyDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class WifiDirectTest {

    /**
     * PACKAGE and APP_NAME are the values this app puts in its own advertisement, as the first
     * test asserts, and the nearby devices built below reuse them.
     */
    static final String PACKAGE = "com.rentemex.wifiphone";
    static final String APP_NAME = "WiFi Phone";

    private MainActivity activity;
    private ShadowWifiDirectRadio radio;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        radio = Shadow.extract(activity.getSystemService(Context.WIFI_P2P_SERVICE));
    }

    /**
     * Idling after the broadcast lets the receiver's handling, and any callbacks it posts, finish
     * before the caller asserts.
     */
    static void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent wifiDirect(int state) {
        return new Intent(WIFI_P2P_STATE_CHANGED_ACTION).putExtra(EXTRA_WIFI_STATE, state);
    }

    static Intent thisDevice(String deviceName) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = deviceName;
        return new Intent(WIFI_P2P_THIS_DEVICE_CHANGED_ACTION).putExtra(EXTRA_WIFI_P2P_DEVICE, device);
    }

    /** True when this device's one local service carries the text, such as a TXT entry key=value */
    static boolean advertises(ShadowWifiDirectRadio radio, String text) {
        // Requires exactly one local service. The text is hex-encoded in lower case and searched
        // for in the lowercased query list, so "ab" is looked for as "6162".
        return radio.getLocalServices().size() == 1 && radio.getLocalServices().get(0).getSupplicantQueryList()
                .toString().toLowerCase().contains(HexFormat.of().formatHex(text.getBytes()));
    }

    /** Each row of the device list as user name|device name|connected text */
    private Set<String> rows() {
        ListAdapter adapter = activity.getListOfWifiDevicesFragment().getListAdapter();
        Set<String> rows = new HashSet<>();
        for (int position = 0; position < adapter.getCount(); position++) {
            // Each row is built fresh through the adapter, so CustomAdapter fills the connected
            // column from the current connected position; a Set makes the comparison ignore row
            // order.
            View row = adapter.getView(position, null, new FrameLayout(activity));
            rows.add(((TextView) row.findViewById(R.id.wifi_devices_user_name)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.wifi_devices_item)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.wifi_devices_connected)).getText());
        }
        return rows;
    }

    private void listNearbyDevices() {
        // PhoneA advertises another instance name but this app's package, PhoneB only this app's
        // instance name, Printer neither, and PhoneD both.
        radio.setNearbyDevices(
                new NearbyDevice("PhoneA", "aa:aa", "Other name", "_other._tcp",
                        Map.of("app_name", PACKAGE, "user_name", "Bob", "device_name", "PhoneA")),
                new NearbyDevice("PhoneB", "bb:bb", APP_NAME, "_wifiphone._udp", Map.of()),
                new NearbyDevice("Printer", "cc:cc", "Printer", "_ipp._tcp", Map.of("app_name", "org.printer")),
                new NearbyDevice("PhoneD", "dd:dd", APP_NAME, "_wifiphone._udp",
                        Map.of("app_name", PACKAGE, "user_name", "PhoneD", "device_name", "PhoneD")));
        // The enabled broadcast leads to a service request; the shadow's discoverServices fails
        // with NO_SERVICE_REQUESTS while there is none.
        send(wifiDirect(WIFI_P2P_STATE_ENABLED));
        send(new Intent(WIFI_P2P_PEERS_CHANGED_ACTION));
    }

    private void sendConnectionChanged(NetworkInfo.DetailedState state) {
        // The NetworkInfo reports connected only for the CONNECTED state.
        send(new Intent(WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI_P2P, 0, true, state == NetworkInfo.DetailedState.CONNECTED)));
    }

    @Test
    public void wifiDirectOnAdvertisesAndDiscoversOffClears() {
        send(thisDevice("Pixel"));
        send(wifiDirect(WIFI_P2P_STATE_ENABLED));
        assertTrue(advertises(radio, "app_name=" + PACKAGE));
        assertTrue(advertises(radio, "user_name=Pixel"));
        assertTrue(advertises(radio, "device_name=Pixel"));
        assertTrue(advertises(radio, APP_NAME));
        // The enabled broadcast must add exactly one service request for discovery.
        assertEquals(1, radio.getServiceRequests().size());

        send(wifiDirect(WIFI_P2P_STATE_DISABLED));
        assertTrue(radio.getLocalServices().isEmpty());
        assertTrue(radio.getServiceRequests().isEmpty());
    }

    @Test
    public void listsOnlyDevicesThatRunTheApp() {
        listNearbyDevices();
        // The printer is left out. PhoneA shows user name Bob from its TXT record, while PhoneB
        // and PhoneD show an empty user name.
        assertEquals(Set.of("Bob|PhoneA|", "|PhoneB|", "|PhoneD|"), rows());
    }

    @Test
    public void tappingListedDeviceConnectsToItsAddress() {
        listNearbyDevices();
        MainActivityTest.click(activity, R.id.list_devices_button);
        // Taps position 1, which this test expects to be PhoneB, since its address is asserted.
        shadowOf(activity.getListOfWifiDevicesFragment().getListView()).performItemClick(1);
        assertEquals("bb:bb", radio.getLastConnectConfig().deviceAddress);
    }

    @Test
    public void connectionMarksPeerAndDisconnectClearsIt() throws Exception {
        listNearbyDevices();
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.groupOwnerAddress = InetAddress.getLoopbackAddress();
        radio.setConnectionInfo(radio.getChannel(), info);
        WifiP2pGroup group = new WifiP2pGroup();
        WifiP2pDevice owner = new WifiP2pDevice();
        owner.deviceName = "PhoneB";
        group.setOwner(owner);
        // The group owner named PhoneB is what the receiver is expected to mark as the connected
        // device.
        radio.setGroupInfo(radio.getChannel(), group);
        sendConnectionChanged(NetworkInfo.DetailedState.CONNECTED);
        assertEquals(Set.of("Bob|PhoneA|", "|PhoneB|Connected", "|PhoneD|"), rows());

        // No idle is needed, because starting a conversation runs on the click itself; with
        // isGroupOwner false this starts the client threads.
        activity.findViewById(R.id.start_conversation_button).performClick();
        assertTrue(activity.getIsConversationActive());
        sendConnectionChanged(NetworkInfo.DetailedState.DISCONNECTED);
        assertFalse(activity.getIsConversationActive());
        assertEquals(Set.of("Bob|PhoneA|", "|PhoneB|", "|PhoneD|"), rows());
        // After the disconnect a second start must not create a conversation, and the threads
        // started earlier must have exited.
        activity.findViewById(R.id.start_conversation_button).performClick();
        assertFalse(activity.getIsConversationActive());
        MainActivityTest.assertConversationThreadsStop();
    }
}
