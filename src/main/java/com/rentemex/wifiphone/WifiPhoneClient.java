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
 * Identifies the client Android device in the WIFI communication
 * Operations performed by the Client are performed in a separate thread in the background
 */
public class WifiPhoneClient implements Runnable {
    /**
     * Separates the Ingress and Egress functions in the Client
     */
    private boolean isIngress = false;

    /**
     * True if the Client is in a Wifi Connection, false otherwise
     */
    private volatile boolean isConnectionActive = false;

    /**
     * The address of the server in the Wifi connection
     */
    private InetAddress serverInetAddress = null;

    /**
     * The port number which is open at the Server to enable the Client to push data to the Server
     */
    private int ingressServerPort = 4422;

    /**
     * The port number which is open at the Client to enable the Server to send data to the Client
     * This enables the Client to read the data sent from the Server
     */
    private int ingressPort = 4424;

    /**
     * The port number which is open at the Client to enable the Client to send data
     * This enables the Client to send data to its Server
     */
    private int egressPort = 4425;

    /**
     * Size of protocol buffers
     */
    private int bufferSize = 2560;

    /**
     * Frequency of audio coding in Audio Track object
     */
    private int frequency = 8000 * 2;

    /**
     * Timeout interval in millisecs for sockets which are setup on the Client
     */
    private int timeout = 1000;


    /**
     * Constructor for the Client
     * @param serverInetAddress host address of the Server when it connects to the Client
     * @param connectionType sets the type of connection directionality to be handled by the Client
     */
    public WifiPhoneClient(InetAddress serverInetAddress, String connectionType) {
        this.serverInetAddress = serverInetAddress;
        if (connectionType.equals("ingress")) {
            isIngress = true;
        } else if (connectionType.equals("egress")) {
            isIngress = false;
        }
    }

    /**
     * Sets the connection status of the Client
     * @param isConnectionActive true if Client is connected to the Server, otherwise false
     */
    public void setIsConnectionActive(boolean isConnectionActive) {
        this.isConnectionActive = isConnectionActive;
    }


    /**
     * Run the functions of the Client
     */
    @Override
    public void run() {
        DatagramSocket datagramSocket = null;
        AudioRecord audioRecord = null;
        AudioTrack audioTrack = null;
        try {
            if (isIngress) {
                datagramSocket = new DatagramSocket(ingressPort);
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
                    } catch (InterruptedIOException interruptedIOException) {
                        continue;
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
                    DatagramPacket packet = new DatagramPacket(buffer, bufferSize, serverInetAddress, ingressServerPort);
                    datagramSocket.send(packet);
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
            if (datagramSocket != null) {
                datagramSocket.close();
            }
        }
    }
}
