package com.rentemex.wifiphone;

import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pManager;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Map;

/**
 * Shows the list of available WiFi devices which run this app, tapping a device connects to it
 */
public class ListOfWifiDevicesFragment extends ListFragment {

    /**
     * Wifi Manager which performs the connection to the device
     */
    private WifiP2pManager manager = null;

    /**
     * Wifi Channel of the Wifi Manager
     */
    private WifiP2pManager.Channel channel = null;

    /**
     * Mapping from device name to device address
     */
    private Map<String, String> devicesNameAddress = null;

    /**
     * Name of the connected device, null when there is none
     */
    private String connectedDevice = null;

    /**
     * Position in the list of the connected device, -1 when it isn't listed
     */
    private int connectedMessagePosition = -1;

    public void setManager(WifiP2pManager manager) {
        this.manager = manager;
    }

    public void setChannel(WifiP2pManager.Channel channel) {
        this.channel = channel;
    }

    public void setDevicesNameAddress(Map<String, String> devicesNameAddress) {
        this.devicesNameAddress = devicesNameAddress;
    }

    public void setConnectedDevice(String connectedDevice) {
        this.connectedDevice = connectedDevice;
    }

    public int getConnectedMessagePosition() {
        return connectedMessagePosition;
    }

    /**
     * Finds the position of the connected device in the list and redraws the list
     */
    public void calculateConnectedMessagePosition() {
        connectedMessagePosition = -1;
        ListAdapter adapter = getListAdapter();
        if (adapter == null) {
            return;
        }
        for (int position = 0; position < adapter.getCount(); position++) {
            Map<?, ?> entry = (Map<?, ?>) adapter.getItem(position);
            if (connectedDevice != null && connectedDevice.equals(entry.get(WifiBroadcastReceiver.DEVICE_NAME_KEY))) {
                connectedMessagePosition = position;
            }
        }
        ((BaseAdapter) adapter).notifyDataSetChanged();
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        Map<?, ?> entry = (Map<?, ?>) getListAdapter().getItem(position);
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = devicesNameAddress.get(entry.get(WifiBroadcastReceiver.DEVICE_NAME_KEY));
        manager.connect(channel, config, null);
    }
}
