package com.rentemex.wifiphone;

import android.Manifest;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * The activity of the application: shows the main screen or the list of WiFi devices,
 * sets up the WiFi communication and runs the conversation with the connected device
 */
public class MainActivity extends FragmentActivity implements UserNameDialogFragment.UserNameDialogListener,
        UserNameDialogFragment.UserNameDialogNameGetter {

    /**
     * Key for the user's name in the preferences
     */
    private static final String USER_NAME_KEY = "user_name";

    /**
     * The WiFi broadcasts which are handled by the WiFi Broadcast Receiver
     */
    private final IntentFilter intentFilter = new IntentFilter();

    /**
     * Receiver of the WiFi broadcasts, registered while the activity is in front
     */
    private WifiBroadcastReceiver receiver = null;

    /**
     * Fragment which shows the list of available WiFi devices
     */
    private ListOfWifiDevicesFragment listOfWifiDevicesFragment = new ListOfWifiDevicesFragment();

    /**
     * Connection info of the WiFi connection, null when there is no connection
     */
    private WifiP2pInfo connectionInfo = null;

    /**
     * Primary name of this device
     */
    private String deviceName = "";

    //parts of the conversation, of the Server on the group owner and of the Client on the other device, null when none runs
    private WifiPhoneServer wifiPhoneServerIngress = null;
    private WifiPhoneServer wifiPhoneServerEgress = null;
    private WifiPhoneClient wifiPhoneClientIngress = null;
    private WifiPhoneClient wifiPhoneClientEgress = null;

    /**
     * The main screen of the application
     */
    public static class MainFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_main, container, false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new MainFragment()).commit();
        }
        WifiP2pManager manager = (WifiP2pManager) getSystemService(WIFI_P2P_SERVICE);
        WifiP2pManager.Channel channel = manager.initialize(this, getMainLooper(), null);
        receiver = new WifiBroadcastReceiver(manager, channel, this);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        ActivityCompat.requestPermissions(this,
                new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION}, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(receiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
        receiver.setIsWifiServiceDiscoveryInitiated(false);
    }

    /**
     * Shows the list of WiFi devices in place of the main screen, Back returns
     * @param view
     */
    public void listDevicesButtonClick(View view) {
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, listOfWifiDevicesFragment)
                .addToBackStack(null).commit();
    }

    /**
     * Opens the dialog for the user's name
     * @param view
     */
    public void userNameButtonClick(View view) {
        new UserNameDialogFragment().show(getSupportFragmentManager(), USER_NAME_KEY);
    }

    /**
     * Starts the conversation with the connected device: the group owner runs the Server, the other device the Client
     * @param view
     */
    public void startConversationButtonClick(View view) {
        if (connectionInfo == null || getIsConversationActive()) {
            return;
        }
        if (connectionInfo.isGroupOwner) {
            wifiPhoneServerIngress = new WifiPhoneServer("ingress");
            wifiPhoneServerEgress = new WifiPhoneServer("egress");
            wifiPhoneServerIngress.setWifiPhoneServerEgress(wifiPhoneServerEgress);
            wifiPhoneServerIngress.setServerData(connectionInfo.groupOwnerAddress);
            wifiPhoneServerIngress.setIsConnectionActive(true);
            wifiPhoneServerEgress.setIsConnectionActive(true);
            new Thread(wifiPhoneServerIngress, "WifiPhoneServer ingress").start();
            new Thread(wifiPhoneServerEgress, "WifiPhoneServer egress").start();
        }
        else {
            wifiPhoneClientIngress = new WifiPhoneClient(connectionInfo.groupOwnerAddress, "ingress");
            wifiPhoneClientEgress = new WifiPhoneClient(connectionInfo.groupOwnerAddress, "egress");
            wifiPhoneClientIngress.setIsConnectionActive(true);
            wifiPhoneClientEgress.setIsConnectionActive(true);
            new Thread(wifiPhoneClientIngress, "WifiPhoneClient ingress").start();
            new Thread(wifiPhoneClientEgress, "WifiPhoneClient egress").start();
        }
    }

    /**
     * Ends the conversation: stops the parts that run
     * @param view
     */
    public void endConversationButtonClick(View view) {
        if (wifiPhoneServerIngress != null) {
            wifiPhoneServerIngress.setIsConnectionActive(false);
            wifiPhoneServerEgress.setIsConnectionActive(false);
        }
        if (wifiPhoneClientIngress != null) {
            wifiPhoneClientIngress.setIsConnectionActive(false);
            wifiPhoneClientEgress.setIsConnectionActive(false);
        }
        wifiPhoneServerIngress = wifiPhoneServerEgress = null;
        wifiPhoneClientIngress = wifiPhoneClientEgress = null;
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog, EditText editText) {
        String userName = editText.getText().toString();
        if (!userName.isEmpty()) {
            getPreferences(MODE_PRIVATE).edit().putString(USER_NAME_KEY, userName).apply();
        }
        receiver.initializeLocalService(this);
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        dialog.dismiss();
    }

    @Override
    public void onDialogNeutralClick(DialogFragment dialog) {
        getPreferences(MODE_PRIVATE).edit().remove(USER_NAME_KEY).apply();
        receiver.initializeLocalService(this);
    }

    @Override
    public String getSavedUserName() {
        return getPreferences(MODE_PRIVATE).getString(USER_NAME_KEY, deviceName);
    }

    public ListOfWifiDevicesFragment getListOfWifiDevicesFragment() {
        return listOfWifiDevicesFragment;
    }

    public boolean getIsMainFragmentActive() {
        return !listOfWifiDevicesFragment.isAdded();
    }

    public boolean getIsConversationActive() {
        return wifiPhoneServerIngress != null || wifiPhoneClientIngress != null;
    }

    public void setConnectionInfo(WifiP2pInfo connectionInfo) {
        this.connectionInfo = connectionInfo;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceName() {
        return deviceName;
    }
}
