package com.rentemex.wifiphone;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Identifies the server Android device in the WIFI communication
 * Operations performed by the server are performed in a separate thread in the background
 */
public class WifiPhoneServer implements Runnable {
    /**
     * Separates the Ingress and Egress functions at the Server
     */
    private boolean isIngress = false;

    /**
     * True if the Server is in a Wifi Connection, false otherwise
     */
    private volatile boolean isConnectionActive = false;

    /**
     * The port number which is open at the Server to enable the Client to push data to the Server
     */
    private int ingressPort = 4422;

    /**
     * The port number which is open at the Server to enable the Server to send data to the Client
     * This enables the Client to read the data sent by the Server
     */
    private int egressPort = 4423; //for egress data from server

    /**
     * Size of protocol buffers
     */
    private int bufferSize = 2560;

    /**
     * Frequency of audio coding in Audio Track object
     */
    private int frequency = 8000 * 2;

    /**
     * Timeout interval in millisecs for sockets which are setup on the Server
     */
    private int timeout = 1000;

    //additional data to make a secondary wifiPhoneServer for the Server
    /**
     * Second Server object, holds additional data on the Client
     * This enables operating the egress and ingress queues independently
     */
    private WifiPhoneServer wifiPhoneServerEgress = null;  //used only by ingress server

    /**
     *Internet Protocol address of the client in the WiFi connection
     */
    private volatile InetAddress clientInetAddress = null;  //set dynamically

    /**
     * Internet Protocol address of the Server in the WiFi connection, the only address the ingress socket listens on
     */
    private InetAddress serverInetAddress = null;

    /**
     * The port number which is open at the Client to enable the Client to read data sent by the Server
     */
    private int ingressClientPort = 4424;

    /**
     * The port number which is open at the Client to enable the Client to send data to the Server
     */
    private int egressClientPort = 4425;


    /**
     * Constructor for the Server
     * @param connectionType sets the type of connection directionality to be handled by the Server
     */
    public WifiPhoneServer(String connectionType) {
        if (connectionType.equals("ingress")) {
            isIngress = true;
        } else if (connectionType.equals("egress")) {
            isIngress = false;
        }
    }


    /**
     * Used only by ingress server, synchronizes the ingress and egress parts of the Server
     * @param wifiPhoneServer
     */
    public void setWifiPhoneServerEgress(WifiPhoneServer wifiPhoneServer)  //used only by ingress server
    {
        wifiPhoneServerEgress = wifiPhoneServer;
    }

    /**
     * Stores necessary data about the Client, used to make contact with the Client by the Server
     * @param clientInetAddress
     */
    public void setClientData(InetAddress clientInetAddress) {
        this.clientInetAddress = clientInetAddress;
    }


    /**
     * Stores the Server's own address in the WiFi connection, so that only devices in the connection reach it
     * @param serverInetAddress
     */
    public void setServerData(InetAddress serverInetAddress) {
        this.serverInetAddress = serverInetAddress;
    }

    /**
     * Sets the connection status of the Server
     * @param isConnectionActive true if Server is connected to the Client, otherwise false
     */
    public void setIsConnectionActive(boolean isConnectionActive) {
        this.isConnectionActive = isConnectionActive;
    }


    /**
     * Run the functions of the Server
     */
    @Override
    public void run() {
        DatagramSocket datagramSocket = null;
        AudioRecord audioRecord = null;
        AudioTrack audioTrack = null;
        try {
            if (isIngress) {
                datagramSocket = new DatagramSocket(ingressPort, serverInetAddress);
                datagramSocket.setSoTimeout(timeout);
                final byte[] buffer = new byte[bufferSize];

                audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, frequency,
                        AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize,
                        AudioTrack.MODE_STREAM);
                audioTrack.play();
                while (isConnectionActive) {
                    DatagramPacket packet = new DatagramPacket(buffer, bufferSize);
                    try {
                        datagramSocket.receive(packet);
                    } catch (InterruptedIOException interruptedIOException)
                    {
                        continue;
                    }
                    if ((clientInetAddress == null) && (wifiPhoneServerEgress != null)) {
                        clientInetAddress = packet.getAddress();
                        wifiPhoneServerEgress.setClientData(clientInetAddress);
                        datagramSocket.connect(clientInetAddress, egressClientPort);
                    }
                    audioTrack.write(packet.getData(), 0, bufferSize);
                }
            } else {  //egress
                datagramSocket = new DatagramSocket(egressPort);
                byte[] buffer = new byte[bufferSize];
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                audioRecord.startRecording();
                while (isConnectionActive) {
                    audioRecord.read(buffer, 0, bufferSize);
                    if (clientInetAddress != null) {
                        DatagramPacket packet = new DatagramPacket(buffer, bufferSize, clientInetAddress, ingressClientPort);
                        datagramSocket.send(packet);
                    }
                }
            }
        }
        catch (IOException exception) {
            exception.printStackTrace();
        }
        finally {
            if (audioRecord != null) {
                audioRecord.stop();
                audioRecord.release();
            }
            if (audioTrack != null) {
                audioTrack.release();
            }
            if (datagramSocket != null ){
                datagramSocket.close();
            }
        }
    }
}
