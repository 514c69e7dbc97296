package com.rentemex.wifiphone;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * Renders the list of available WiFi devices, the connected device's row says that it is connected
 */
public class CustomAdapter extends SimpleAdapter {

    /**
     * Reference to MainActivity, which holds the list of WiFi devices
     */
    private MainActivity mainActivity = null;

    public CustomAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
    }

    public void setMainActivityReference(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        boolean isConnected = position == mainActivity.getListOfWifiDevicesFragment().getConnectedMessagePosition();
        ((TextView) view.findViewById(R.id.wifi_devices_connected)).setText(isConnected ? mainActivity.getText(R.string.connected_text) : "");
        return view;
    }
}
