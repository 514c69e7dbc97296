/*
 * Stand-in for the phone's Wi-Fi Direct radio, for Robolectric, which hosts the app here: a shadow of
 * WifiP2pManager that extends Robolectric's stock one and does what a device does for the calls whose stock
 * versions throw. It keeps this device's local services and service requests and clears them, keeps the
 * DNS-SD listeners, hands each nearby device's service to them on discoverServices and lists the nearby
 * devices on requestPeers. The nearby devices are what a test or a run puts there with setNearbyDevices.
 * Named in src/test/resources/robolectric.properties, so the app runs through it wherever Robolectric hosts it.
 */
package com.rentemex.wifiphone.stubs;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@Implements(WifiP2pManager.class)
public class ShadowWifiDirectRadio extends ShadowWifiP2pManager {

    /**
     * A device in range and the DNS-SD service that it advertises
     */
    public static class NearbyDevice {
        final WifiP2pDevice device = new WifiP2pDevice();
        final String instanceName;
        final String serviceType;
        final Map<String, String> txtRecord;

        public NearbyDevice(String deviceName, String deviceAddress, String instanceName, String serviceType,
                            Map<String, String> txtRecord) {
            device.deviceName = deviceName;
            device.deviceAddress = deviceAddress;
            this.instanceName = instanceName;
            this.serviceType = serviceType;
            this.txtRecord = txtRecord;
        }
    }

    private final List<WifiP2pServiceInfo> localServices = new ArrayList<>();
    private final List<WifiP2pServiceRequest> serviceRequests = new ArrayList<>();
    private List<NearbyDevice> nearbyDevices = new ArrayList<>();
    private WifiP2pManager.DnsSdServiceResponseListener serviceResponseListener;
    private WifiP2pManager.DnsSdTxtRecordListener txtRecordListener;
    private WifiP2pConfig lastConnectConfig;
    private Channel channel;

    public void setNearbyDevices(NearbyDevice... nearbyDevices) {
        this.nearbyDevices = Arrays.asList(nearbyDevices);
    }

    public List<WifiP2pServiceInfo> getLocalServices() {
        return localServices;
    }

    public List<WifiP2pServiceRequest> getServiceRequests() {
        return serviceRequests;
    }

    public WifiP2pConfig getLastConnectConfig() {
        return lastConnectConfig;
    }

    /**
     * The channel that the app initialized last, for the stock setConnectionInfo and setGroupInfo
     */
    public Channel getChannel() {
        return channel;
    }

    private static void succeed(ActionListener listener) {
        if (listener != null) {
            listener.onSuccess();
        }
    }

    @Implementation
    protected Channel initialize(Context context, Looper looper, WifiP2pManager.ChannelListener listener) {
        channel = super.initialize(context, looper, listener);
        return channel;
    }

    @Implementation
    protected void addLocalService(Channel channel, WifiP2pServiceInfo serviceInfo, ActionListener listener) {
        localServices.add(serviceInfo);
        succeed(listener);
    }

    @Implementation
    protected void clearLocalServices(Channel channel, ActionListener listener) {
        localServices.clear();
        succeed(listener);
    }

    @Implementation
    protected void addServiceRequest(Channel channel, WifiP2pServiceRequest request, ActionListener listener) {
        serviceRequests.add(request);
        succeed(listener);
    }

    @Implementation
    protected void clearServiceRequests(Channel channel, ActionListener listener) {
        serviceRequests.clear();
        succeed(listener);
    }

    @Implementation
    protected void setDnsSdResponseListeners(Channel channel, WifiP2pManager.DnsSdServiceResponseListener servListener,
                                             WifiP2pManager.DnsSdTxtRecordListener txtListener) {
        serviceResponseListener = servListener;
        txtRecordListener = txtListener;
    }

    @Implementation
    protected void discoverServices(Channel channel, ActionListener listener) {
        if (serviceRequests.isEmpty()) {
            if (listener != null) {
                listener.onFailure(WifiP2pManager.NO_SERVICE_REQUESTS);
            }
            return;
        }
        succeed(listener);
        for (NearbyDevice nearby : nearbyDevices) {
            String registrationType = nearby.serviceType + ".local.";
            if (serviceResponseListener != null) {
                serviceResponseListener.onDnsSdServiceAvailable(nearby.instanceName, registrationType, nearby.device);
            }
            if (txtRecordListener != null) {
                txtRecordListener.onDnsSdTxtRecordAvailable(nearby.instanceName + "." + registrationType,
                        nearby.txtRecord, nearby.device);
            }
        }
    }

    @Implementation
    protected void discoverPeers(Channel channel, ActionListener listener) {
        succeed(listener);
    }

    @Implementation
    protected void requestPeers(Channel channel, WifiP2pManager.PeerListListener listener) {
        ArrayList<WifiP2pDevice> devices = new ArrayList<>();
        for (NearbyDevice nearby : nearbyDevices) {
            devices.add(nearby.device);
        }
        listener.onPeersAvailable(new WifiP2pDeviceList(devices));
    }

    @Implementation
    protected void connect(Channel channel, WifiP2pConfig config, ActionListener listener) {
        lastConnectConfig = config;
        super.connect(channel, config, listener);
    }
}
