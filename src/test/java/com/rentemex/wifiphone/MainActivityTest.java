/*
 * Robolectric tests that drive MainActivity through its buttons, its dialog and Wi-Fi Direct
 * broadcasts, and check the results on the screen, in the registered receivers, in the radio
 * shadow and in the preferences. The cases cover startup and pause/resume, the device list on the
 * back stack, saving and dropping the user name, and a full two-way conversation between two
 * activities in one JVM over the loopback address. The shadow audio classes are hooked so each
 * side's microphone yields its own byte. The static send, wifiDirect, thisDevice and advertises
 * helpers come from WifiDirectTest; click and assertConversationThreadsStop are shared back to it.
 */
package com.rentemex.wifiphone;

import static android.net.wifi.p2p.WifiP2pManager.WIFI_P2P_STATE_ENABLED;
import static com.rentemex.wifiphone.WifiDirectTest.advertises;
import static com.rentemex.wifiphone.WifiDirectTest.send;
import static com.rentemex.wifiphone.WifiDirectTest.thisDevice;
import static com.rentemex.wifiphone.WifiDirectTest.wifiDirect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioRecord;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.widget.EditText;

import com.rentemex.wifiphone.stubs.ShadowWifiDirectRadio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Runs every task queued on the main looper, so fragment commits, dialog button handlers and
     * broadcast deliveries have taken effect before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fragment transactions committed by a click only run later on the main looper, so the click
     * is followed by idle().
     */
    static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Matches the thread names MainActivity gives its conversation threads, such as
     * "WifiPhoneServer ingress". It waits up to 5 seconds for each and fails with the name of any
     * thread still alive.
     */
    static void assertConversationThreadsStop() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("WifiPhone")) {
                thread.join(5000);
                assertFalse(thread.getName(), thread.isAlive());
            }
        }
    }

    /**
     * Receivers registered with the application that would get a state-changed broadcast; the list
     * is empty while MainActivity is paused, since onPause unregisters its receiver.
     */
    private List<BroadcastReceiver> wifiReceivers() {
        return shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(
                new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION));
    }

    @Test
    public void startShowsMainScreenRegistersReceiverAndAsksPermissions() {
        // setup() runs onCreate through onResume, so the receiver is already registered when the
        // assertions start.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertNotNull(activity.findViewById(R.id.start_conversation_button));
        assertTrue(activity.getIsMainFragmentActive());
        IntentFilter filter = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().get(0).intentFilter;
        for (String action : new String[] {WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION, WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION,
                WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION, WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION}) {
            assertTrue(action, filter.hasAction(action));
        }
        assertTrue(wifiReceivers().get(0) instanceof WifiBroadcastReceiver);
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .containsAll(List.of(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION)));

        // away from the front the receiver is off; back in front, discovery starts again
        ShadowWifiDirectRadio radio = Shadow.extract(activity.getSystemService(Context.WIFI_P2P_SERVICE));
        // The first enabled broadcast starts discovery; clearing the recorded requests sets a zero
        // baseline. onPause resets the discovery flag, so after resume the same broadcast must add
        // exactly one new request.
        send(wifiDirect(WIFI_P2P_STATE_ENABLED));
        radio.getServiceRequests().clear();
        controller.pause();
        assertTrue(wifiReceivers().isEmpty());
        controller.resume();
        send(wifiDirect(WIFI_P2P_STATE_ENABLED));
        assertEquals(1, radio.getServiceRequests().size());
    }

    @Test
    public void devicesListReplacesMainScreenUntilBack() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(activity, R.id.list_devices_button);
        assertFalse(activity.getIsMainFragmentActive());
        assertTrue(activity.getListOfWifiDevicesFragment().isVisible());
        activity.onBackPressed();
        idle();
        assertTrue(activity.getIsMainFragmentActive());
        assertNotNull(activity.findViewById(R.id.start_conversation_button));
    }

    /** Opens the user name dialog from the main screen, types into it and presses a button */
    private static AlertDialog userNameDialog(MainActivity activity, String typed, int button) {
        // Asserts that the dialog's hint shows the name getSavedUserName returns, then types and
        // presses the given button. It idles so the activity's dialog callbacks have run before
        // the dialog is returned.
        click(activity, R.id.user_name_button);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText editText = dialog.getWindow().getDecorView().findViewWithTag(UserNameDialogFragment.edit_text_user_name_tag);
        assertEquals(activity.getSavedUserName(), editText.getHint().toString());
        editText.setText(typed);
        dialog.getButton(button).performClick();
        idle();
        return dialog;
    }

    @Test
    public void userNameIsSavedAdvertisedKeptAndDropped() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWifiDirectRadio radio = Shadow.extract(activity.getSystemService(Context.WIFI_P2P_SERVICE));
        // With no saved preference, getSavedUserName falls back to the device name that this
        // broadcast sets.
        send(thisDevice("Pixel"));
        assertEquals("Pixel", activity.getSavedUserName());

        userNameDialog(activity, "Alice", AlertDialog.BUTTON_POSITIVE);
        // A fresh MainActivity reads the same activity preferences, so this proves the name was
        // stored rather than just held in memory.
        assertEquals("Alice", Robolectric.buildActivity(MainActivity.class).setup().get().getSavedUserName());
        assertTrue(advertises(radio, "user_name=Alice"));

        // An empty name is not written on a positive click, and a negative click only dismisses
        // the dialog, so "Alice" survives both.
        userNameDialog(activity, "", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Alice", activity.getSavedUserName());
        assertFalse(userNameDialog(activity, "Carol", AlertDialog.BUTTON_NEGATIVE).isShowing());
        assertEquals("Alice", activity.getSavedUserName());

        // The neutral button removes the preference, so the name falls back to "Pixel" and the
        // local service is built again with it.
        userNameDialog(activity, "", AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Pixel", activity.getSavedUserName());
        assertTrue(advertises(radio, "user_name=Pixel"));
    }

    @Test
    public void conversationCarriesVoiceBothWaysUntilEnded() throws Exception {
        MainActivity owner = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity other = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without connection info, startConversationButtonClick returns before creating any server
        // or client.
        click(owner, R.id.start_conversation_button);
        assertFalse(owner.getIsConversationActive());

        // each side's microphone says its own byte: the group owner 1, the other device 2
        Set<AudioRecord> microphones = ConcurrentHashMap.newKeySet();
        // Each read fills the buffer with 1 on WifiPhoneServer threads and 2 on the others. It
        // sleeps 20 ms to pace the capture loop, and records each AudioRecord so the test can
        // count and check them afterwards.
        ShadowAudioRecord.setSourceProvider(audioRecord -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                microphones.add(audioRecord);
                Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes,
                        (byte) (Thread.currentThread().getName().startsWith("WifiPhoneServer") ? 1 : 2));
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return sizeInBytes;
            }
        });
        CountDownLatch ownerHeard = new CountDownLatch(1);
        CountDownLatch otherHeard = new CountDownLatch(1);
        // Only the first byte is checked: the owner's playback must carry the other side's 2, and
        // the other side's playback must carry the owner's 1.
        ShadowAudioTrack.addAudioDataListener((audioTrack, audioData, format) -> {
            boolean isOwner = Thread.currentThread().getName().startsWith("WifiPhoneServer");
            if (audioData[0] == (isOwner ? 2 : 1)) {
                (isOwner ? ownerHeard : otherHeard).countDown();
            }
        });

        // isGroupOwner true sends the owner into the server branch. otherInfo leaves it false, so
        // that side takes the client branch; both use loopback as the group owner address.
        WifiP2pInfo ownerInfo = new WifiP2pInfo();
        ownerInfo.groupFormed = true;
        ownerInfo.isGroupOwner = true;
        ownerInfo.groupOwnerAddress = InetAddress.getLoopbackAddress();
        owner.setConnectionInfo(ownerInfo);
        WifiP2pInfo otherInfo = new WifiP2pInfo();
        otherInfo.groupFormed = true;
        otherInfo.groupOwnerAddress = InetAddress.getLoopbackAddress();
        other.setConnectionInfo(otherInfo);
        // a host at another of this machine's addresses calls the server port before the other device
        DatagramSocket stranger = new DatagramSocket(new InetSocketAddress("127.0.0.2", 0));
        // Sends one-byte packets every 10 ms until a send or the sleep throws, which ends the
        // thread once the socket is closed further down.
        new Thread(() -> {
            while (!stranger.isClosed()) {
                try {
                    stranger.send(new DatagramPacket(new byte[1], 1, stranger.getLocalAddress(), 4422));
                    Thread.sleep(10);
                } catch (Exception e) {
                    return;
                }
            }
        }).start();
        click(owner, R.id.start_conversation_button);
        // Gives the owner's server threads time to start before the client side starts.
        Thread.sleep(100);
        click(other, R.id.start_conversation_button);
        assertTrue(owner.getIsConversationActive() && other.getIsConversationActive());
        // Each side has up to 10 seconds to play a buffer from the other side.
        assertTrue(ownerHeard.await(10, TimeUnit.SECONDS));
        assertTrue(otherHeard.await(10, TimeUnit.SECONDS));

        click(owner, R.id.end_conversation_button);
        click(other, R.id.end_conversation_button);
        // Ending clears all four fields, so getIsConversationActive turns false on both sides at
        // once.
        assertFalse(owner.getIsConversationActive() || other.getIsConversationActive());
        stranger.close();
        assertConversationThreadsStop();
        // Two microphones are expected, one read per side. Each must end released, which leaves an
        // AudioRecord in STATE_UNINITIALIZED.
        assertEquals(2, microphones.size());
        for (AudioRecord microphone : microphones) {
            assertEquals(AudioRecord.STATE_UNINITIALIZED, microphone.getState());
        }
    }
}
