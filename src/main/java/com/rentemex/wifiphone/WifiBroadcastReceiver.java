/*
 * Reacts to Wi-Fi P2P broadcasts to find other devices running this app and keep MainActivity's
 * device list and connection state current. When P2P is enabled it advertises a DNS-SD service
 * whose TXT record carries the package name, saved user name and device name. It also registers
 * listeners that fill deviceToUserNameMap and deviceToInstanceNameMap from other devices'
 * responses, then starts service discovery through a chain of asynchronous calls. Each service
 * response restarts peer discovery, and the peer list that follows is filtered through those two
 * maps into a CustomAdapter handed to MainActivity's list fragment. Connection broadcasts pass
 * connection info and the connected peer's name to MainActivity, or clear them on disconnect.
 * isWifiServiceDiscoveryInitiated keeps the setup from being repeated until a failure, a
 * non-enabled state or setIsWifiServiceDiscoveryInitiated resets it.
 */
package com.rentemex.wifiphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This is the receiving end of all the broadcasts in the Android OS related to WiFi communication.
 * The activity handles the WiFi related processes and sends messages to the UI thread
 */
public class WifiBroadcastReceiver extends BroadcastReceiver {

    /**
     * Key for device name
     */
    public static final String DEVICE_NAME_KEY = "device_name";

    /**
     * Key for user name
     */
    private final String USER_NAME_KEY = "user_name";

    /**
     * Key for app name
     */
    private final String APP_NAME_KEY = "app_name";

    //variables to be initialized by constructor

    /**
     * Wifi Manager which is responsible for performing WiFi related operations over the Android OS
     */
    private WifiP2pManager mManager = null;

    /**
     * Wifi Channel which is a communication channel for the WiFi features
     */
    private WifiP2pManager.Channel mChannel = null;

    /**
     * Reference to MainActivity for the application
     */
    private MainActivity mActivity = null;

    /**
     * Mapping from device name to device address
     */
    private Map<String, String> devicesNameAddress = null;

    /**
     * Custom adapter for the application. Responsible for rendering list of available WiFi devices
     */
    private CustomAdapter adapter = null;

    /**
     * True if WiFi service discovery is active, otherwise false
     */
    private boolean isWifiServiceDiscoveryInitiated = false;

    /**
     * Mapping from device name to user name
     */
    private Map<String, String> deviceToUserNameMap = null;

    /**
     * Mapping from device name to instance name
     */
    private Map<String, String> deviceToInstanceNameMap = null;


    /**
     * Constructor for the WiFi Broadcast Receiver
     * @param manager
     * @param channel
     * @param mainActivity
     */
    public WifiBroadcastReceiver(WifiP2pManager manager, WifiP2pManager.Channel channel, MainActivity mainActivity) {
        this.mManager = manager;
        this.mChannel = channel;
        this.mActivity = mainActivity;
        // The three maps start empty and live as long as the receiver, so entries pile up across
        // broadcasts; nothing in this class removes them.
        devicesNameAddress = new HashMap<>();
        deviceToUserNameMap = new HashMap<>();
        deviceToInstanceNameMap = new HashMap<>();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction(); // receives the intent
        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            // Determine if Wifi P2P mode is enabled or not and perform action
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                // The flag stops the listeners and the service request from being registered again
                // on each repeated enabled broadcast.
                if (!isWifiServiceDiscoveryInitiated) {  //this is the usual state
                    //initiate the service discovery
                    initializeLocalService(context);
                    WifiP2pManager.DnsSdTxtRecordListener txtListener = new WifiP2pManager.DnsSdTxtRecordListener() {
                        @Override
                        public void onDnsSdTxtRecordAvailable(String fullDomain, Map<String, String> txtRecord, WifiP2pDevice device) {
                            // A TXT record is stored only when its app_name entry equals this
                            // package name. The key is the device name written inside the record,
                            // not device.deviceName. Peer discovery is restarted even for records
                            // that don't match.
                            if (context.getPackageName().equals(txtRecord.get(APP_NAME_KEY))) {
                                WifiBroadcastReceiver.this.deviceToUserNameMap.put(txtRecord.get(DEVICE_NAME_KEY), txtRecord.get(USER_NAME_KEY));
                            }
                            WifiBroadcastReceiver.this.mManager.discoverPeers(WifiBroadcastReceiver.this.mChannel, null);
                        }
                    };

                    WifiP2pManager.DnsSdServiceResponseListener servListener = new WifiP2pManager.DnsSdServiceResponseListener() {
                        @Override
                        public void onDnsSdServiceAvailable(String instanceName, String registrationType, WifiP2pDevice device) {
                                // Every service response is stored, whatever its instance name;
                                // the check against app_name happens later when peers are listed.
                                WifiBroadcastReceiver.this.deviceToInstanceNameMap.put(device.deviceName, instanceName);
                                WifiBroadcastReceiver.this.mManager.discoverPeers(WifiBroadcastReceiver.this.mChannel, null);
                        }
                    };
                    // The listeners are attached before discoverServices is called at the end of
                    // the chain below, so responses from that discovery reach them.
                    mManager.setDnsSdResponseListeners(mChannel, servListener, txtListener);
                    final WifiP2pServiceRequest serviceRequest = WifiP2pDnsSdServiceRequest.newInstance();
                    // Each step starts only from the previous step's onSuccess: clear the old
                    // requests, add the DNS-SD request, then discover services. A failure at any
                    // step resets the flag, so the next enabled broadcast runs the whole setup
                    // again.
                    mManager.clearServiceRequests(mChannel,
                            new WifiP2pManager.ActionListener() {
                                @Override
                                public void onSuccess() {
                                    mManager.addServiceRequest(mChannel,
                                            serviceRequest,
                                            new WifiP2pManager.ActionListener() {
                                                @Override
                                                public void onSuccess() {
                                                    mManager.discoverServices(mChannel,
                                                            new WifiP2pManager.ActionListener() {
                                                                @Override
                                                                public void onSuccess() {

                                                                }

                                                                @Override
                                                                public void onFailure(int reasonCode) {
                                                                    isWifiServiceDiscoveryInitiated = false;
                                                                }
                                                            });
                                                }

                                                @Override
                                                public void onFailure(int reasonCode) {
                                                    isWifiServiceDiscoveryInitiated = false;
                                                }
                                            });
                                }

                                @Override
                                public void onFailure(int reasonCode) {
                                    isWifiServiceDiscoveryInitiated = false;
                                }
                            });
                    // This runs at once, before any of the asynchronous callbacks above; a later
                    // failure callback can still set it back to false.
                    isWifiServiceDiscoveryInitiated = true;
                }
                // Runs on every enabled broadcast, including the first, so the peer list refreshes
                // even when setup is skipped.
                mManager.discoverPeers(mChannel,
                        new WifiP2pManager.ActionListener() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onFailure(int reasonCode) {
                            }
                        });

            }
            else {
                //WiFi is disabled.  Clear out everything.
                mManager.clearLocalServices(mChannel, null);
                // Reached for any state other than enabled, including the -1 default when the
                // extra is missing. Resetting the flag makes the next enable advertise and search
                // again.
                mManager.clearServiceRequests(mChannel, null);
                isWifiServiceDiscoveryInitiated = false;
            }

        }
        else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            // WiFi P2P Peers changed
            if (mManager != null) {
                mManager.requestPeers(mChannel, new WifiP2pManager.PeerListListener() {
                    @Override
                    public void onPeersAvailable(WifiP2pDeviceList peers) {
                        // The list is rebuilt from scratch on each callback, while
                        // devicesNameAddress only gains entries.
                        List<Map<String, String>> listOfEntries= new ArrayList<>();
                        for(WifiP2pDevice device : peers.getDeviceList())
                        {
                            //peer is listed if it has a user name or an instance name matching this app
                            Map<String, String> entry = new HashMap<>();
                            String userName = WifiBroadcastReceiver.this.deviceToUserNameMap.get(device.deviceName);
                            String instanceName = WifiBroadcastReceiver.this.deviceToInstanceNameMap.get(device.deviceName);
                            // A peer is listed if a TXT record matched it or if its instance name
                            // equals app_name. For example, a peer named "Pixel" with no user name
                            // and instance name app_name is listed; a peer with neither is
                            // skipped.
                            if ((userName != null) || (instanceName != null && instanceName.equals(context.getResources().getText(R.string.app_name)))) {
                                // A missing user name, or one equal to the device name, shows as
                                // blank. User name "Pixel" on device "Pixel" gives "", while "Ann"
                                // stays "Ann".
                                if (userName == null || (userName.equals(device.deviceName))) {
                                    userName = "";  //user doesn't have a custom name
                                }
                                entry.put(USER_NAME_KEY, userName);
                                entry.put(DEVICE_NAME_KEY, device.deviceName);
                                listOfEntries.add(entry);
                                devicesNameAddress.put(device.deviceName, device.deviceAddress);
                            }
                        }
                        // The two key arrays pair by position: USER_NAME_KEY fills
                        // wifi_devices_user_name and DEVICE_NAME_KEY fills wifi_devices_item in
                        // each row.
                        adapter = new CustomAdapter(context, listOfEntries, R.layout.wifi_devices_list_item,
                                new String[] {USER_NAME_KEY, DEVICE_NAME_KEY},
                                new int[] {R.id.wifi_devices_user_name, R.id.wifi_devices_item });
                        adapter.setMainActivityReference(mActivity);
                        // When the fragment is absent, the adapter is built but not shown; it
                        // stays in the field, where the group-info callback can still notify it.
                        if (mActivity.getListOfWifiDevicesFragment() != null) {
                            mActivity.getListOfWifiDevicesFragment().setListAdapter(adapter);
                            mActivity.getListOfWifiDevicesFragment().setManager(mManager);
                            mActivity.getListOfWifiDevicesFragment().setChannel(mChannel);
                            mActivity.getListOfWifiDevicesFragment().setDevicesNameAddress(devicesNameAddress);
                            mActivity.getListOfWifiDevicesFragment().calculateConnectedMessagePosition();
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }
        else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            // With no manager nothing can be requested, so the broadcast is dropped.
            if (mManager == null) {
                return;
            }
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);

            if (networkInfo.isConnected())
            {
                // we are connected with the other device, request connection info to find group owner IP
                mManager.requestConnectionInfo(mChannel, new WifiP2pManager.ConnectionInfoListener() {
                    @Override
                    public void onConnectionInfoAvailable(final WifiP2pInfo info) {
                        mActivity.setConnectionInfo(info);
                    }
                });
                // Blocks the thread delivering this broadcast for one second before the group info
                // is requested.
                SystemClock.sleep(1000);
                mManager.requestGroupInfo(mChannel, new WifiP2pManager.GroupInfoListener() {
                    @Override
                    public void onGroupInfoAvailable(WifiP2pGroup group) {

                        String deviceName = null;
                        // As a client, the peer is the group owner. As the owner, the loop takes
                        // only the first client and breaks; with no clients deviceName stays null.
                        if (!group.isGroupOwner()) {
                            deviceName = group.getOwner().deviceName;
                        }
                        else {
                            for (Iterator<WifiP2pDevice> iter = group.getClientList().iterator(); iter.hasNext(); ) {
                                deviceName = iter.next().deviceName;
                                break;
                            }
                        }
                        WifiBroadcastReceiver.this.deviceToInstanceNameMap.put(deviceName, context.getResources().getText(R.string.app_name).toString());
                        // Restarting discovery produces a fresh peers-changed broadcast,
                        // rebuilding the list with the new entry.
                        WifiBroadcastReceiver.this.mManager.discoverPeers(WifiBroadcastReceiver.this.mChannel, null);
                        if (mActivity.getListOfWifiDevicesFragment() != null) {
                            // The fragment is told which device is connected, then recalculates
                            // where its connected message goes.
                            mActivity.getListOfWifiDevicesFragment().setConnectedDevice(deviceName);
                            mActivity.getListOfWifiDevicesFragment().calculateConnectedMessagePosition();
                        }
                        // adapter is still null until a peer list has arrived at least once.
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
            else {
                // It's a disconnect
                if (mActivity != null) {
                    // The conversation is ended only when the main fragment and a conversation are
                    // both active; null is passed in place of a clicked view.
                    if (mActivity.getIsMainFragmentActive() && mActivity.getIsConversationActive()) {
                        mActivity.endConversationButtonClick(null);
                    }
                    // Clearing connection info and the connected device undoes what the connected
                    // branch set.
                    mActivity.setConnectionInfo(null);
                    if (mActivity.getListOfWifiDevicesFragment() != null) {
                        mActivity.getListOfWifiDevicesFragment().setConnectedDevice(null);
                        mActivity.getListOfWifiDevicesFragment().calculateConnectedMessagePosition();
                    }
                }
            }
        }
        else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
            // This broadcast carries this device's own P2P details, not a peer's.
            WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
            if (mActivity != null && device != null) {
                // The name is stored on MainActivity whenever both the activity and the device are
                // present.
                mActivity.setDeviceName(device.deviceName);
            }
        }
    }


    /**
     * Initialize local service on the WiFi Manager
     * @param context
     */
    public void initializeLocalService(Context context) {
        //initialize local service
        Map<String, String> record = new HashMap<>();
        // These three keys are the same ones read back by the TXT listener in onReceive, so
        // devices running this app understand each other's records.
        record.put(APP_NAME_KEY,       //identifies if device is running this app
                context.getPackageName());
        record.put(USER_NAME_KEY,      //user's name of the device
                mActivity.getSavedUserName());
        // The record is built from whatever MainActivity holds now; a later name change is not
        // advertised until this method runs again.
        record.put(DEVICE_NAME_KEY,    //primary name of the device
                mActivity.getDeviceName());
        final WifiP2pDnsSdServiceInfo serviceInfo = WifiP2pDnsSdServiceInfo.newInstance(
                context.getResources().getText(R.string.app_name).toString(), context.getResources().getText(R.string.service_type).toString(), record);
        // Old local services are cleared first so only this record is advertised. The new one is
        // added only if clearing succeeds, and failures of either step are ignored.
        mManager.clearLocalServices(mChannel,
                new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        mManager.addLocalService(mChannel, serviceInfo, new WifiP2pManager.ActionListener() {
                            @Override
                            public void onSuccess() {
                            }
                            @Override
                            public void onFailure(int errorCode) {
                            }
                        });
                    }
                    @Override
                    public void onFailure(int reason) {

                    }
                });
    }


    /**
     * Sets boolean value which indicates whether the WiFi service discovery is active or not
     * @param truthValue
     */
    public void setIsWifiServiceDiscoveryInitiated(boolean truthValue) {
        // Passing false makes the next enabled broadcast run the whole advertise-and-discover
        // setup again.
        this.isWifiServiceDiscoveryInitiated = truthValue;
    }


}
