/*
 * Robolectric tests of the ride chat screen, run against a local ride API server that reads its
 * rides and tokens from a JSON file written fresh for each test. Each test signs in by writing an
 * access token and a user into the session preferences. It then opens ChatActivity either with a
 * ride in the intent or directly by ride id, and uses waitFor to idle the main looper until
 * Volley's answers reach the list. The controllers are kept so that @After closes every screen
 * before the server stops. Rows and items are read through the list's adapter, not from views laid
 * out on screen.
 */
package com.lantara.android.template;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.RemoteInput;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.ChatMessage;
import com.lantara.android.sdk.model.Ride;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.model.PendingChatMessage;
import com.lantara.android.stubs.RideApiServer;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chat, from ChatActivity's start against the stand-in ride API server.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    /**
     * Written with single quotes for readability; json() swaps them for double quotes. The chat
     * has a message from driver d1 and a reply from rider u1, so row 0 is a received message and
     * row 1 a sent one.
     */
    private static final String RIDE = "{'id': 'r1', 'acceptedDriver': {'driver': {'id': 'd1', 'firstName': 'Ana', 'photo': 'http://localhost:8089/d1.png'}, 'chat': {'messages': ["
            + "{'message': 'I am outside', 'date': '2026-12-16T09:30:00.000Z', 'user': 'd1'},"
            + "{'message': 'Coming', 'date': '2026-12-16T09:31:00.000Z', 'user': 'u1'}]}}}";
    /**
     * The tokens map each bearer token to the user it signs in as. Ride r2 has no accepted driver,
     * and r3 has a driver but no chat; these are the cases that close the screen.
     */
    private static final String DATA = "{'tokens': {'rider-token': 'u1', 'driver-token': 'd1'}, 'rides': [" + RIDE + ","
            + "{'id': 'r2'}, {'id': 'r3', 'acceptedDriver': {'driver': {'id': 'd1', 'firstName': 'Ana'}}}]}";

    /**
     * Holds the rides file, so that each test starts from the same data and messages sent in
     * earlier tests are gone.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Closed after each test, so that no screen stays registered with the app's broadcast manager.
     */
    private final List<ActivityController<ChatActivity>> controllers = new ArrayList<>();
    private RideApiServer server;

    @Before
    public void startServer() throws Exception {
        // The rows show times in the default zone, so fixing it to UTC makes the data's 09:30Z
        // read as 9:30 AM.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        File data = folder.newFile("rides.json");
        Files.write(data.toPath(), json(DATA).getBytes(StandardCharsets.UTF_8));
        // The server listens on the port taken from api_url, so the app's requests reach it with
        // no other setup.
        server = new RideApiServer(Uri.parse(context.getString(R.string.api_url)).getPort(), data);
        // What sign-in stores.
        signIn("rider-token");
    }

    @After
    public void stopServer() {
        controllers.forEach(ActivityController::close);
        server.stop();
    }

    @Test
    public void newIntentListsTheRideChat() {
        // start runs setup, so the screen is created, started and resumed before the test checks
        // it.
        ChatActivity activity = start(openRide()).get();
        ListView list = list(activity);
        waitFor(() -> list.getAdapter().getCount() == 2);

        assertEquals("Chat with Ana", activity.getTitle().toString());
        View received = row(list, 0);
        assertEquals("I am outside", text(received, R.id.tv_chat_message));
        assertEquals("9:30 AM", text(received, R.id.tv_chat_time));
        assertEquals(R.drawable.ic_profile_big, shadowOf(((ImageView) received.findViewById(R.id.iv_chat_receive_photo)).getDrawable()).getCreatedFromResId());
        View sent = row(list, 1);
        assertEquals("Coming", text(sent, R.id.tv_chat_message));
        // User u1 wrote this message, so it uses the sent-row layout, which holds the pb_chat_send
        // progress view.
        assertNotNull(sent.findViewById(R.id.pb_chat_send));
        assertEquals("9:31 AM", text(sent, R.id.tv_chat_time));
    }

    @Test
    public void closesWithoutRideOrAcceptedDriver() {
        // The screen closes for an intent with no ride and also for a ride with no accepted
        // driver.
        assertTrue(start(new Intent(context, ChatActivity.class)).get().isFinishing());
        assertTrue(start(ChatActivity.newIntent(context, new Gson().fromJson(json("{'id': 'r2'}"), Ride.class))).get().isFinishing());
    }

    @Test
    public void directOpenFetchesTheRideAndClosesWithoutAChat() {
        ActivityController<ChatActivity> controller;
        // A new-chat broadcast comes while the server, held by this lock, has not answered the ride.
        synchronized (server) {
            controller = start(openDirectly("r1"));
            // sendBroadcastSync delivers at once, so the new-chat arrives before the screen has a
            // ride; the load that follows must still show both messages.
            LocalBroadcastManager.getInstance(context).sendBroadcastSync(new Intent("com.lantara.android.action.NEWCHAT"));
        }
        ChatActivity activity = controller.get();
        waitFor(() -> list(activity).getAdapter().getCount() == 2);
        assertEquals("Chat with Ana", activity.getTitle().toString());

        ChatActivity withoutDriver = start(openDirectly("r2")).get();
        ChatActivity withoutChat = start(openDirectly("r3")).get();
        // Both rides are fetched first and then close the screen: r2 for lacking a driver, r3 for
        // lacking a chat.
        waitFor(() -> withoutDriver.isFinishing() && withoutChat.isFinishing());

        ChatActivity unknown = start(openDirectly("r9")).get();
        // The unknown ride gives a 404, which ErrorHelper shows as the status text, and the screen
        // stays open.
        waitFor(() -> "Request failed (HTTP 404)".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(unknown.isFinishing());
    }

    @Test
    public void notificationReplyIsSentOnceTheRideLoads() {
        Intent intent = openDirectly("r1");
        Bundle results = new Bundle();
        results.putCharSequence(ChatActivity.EXTRA_VOICE_REPLY, "Two minutes");
        // Puts the reply into the intent the way a notification's inline reply does, under
        // EXTRA_VOICE_REPLY.
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder(ChatActivity.EXTRA_VOICE_REPLY).build()}, intent, results);

        ListView list = list(start(intent).get());
        // The reply goes out only after the ride loads, and the confirmed conversation puts it
        // third, after the two messages from the data.
        waitFor(() -> confirmed(list, 2));
        assertEquals("Two minutes", ((ChatMessage) list.getAdapter().getItem(2)).getMessage());
    }

    @Test
    public void sendShowsThePendingMessageThenTheConfirmedConversation() {
        ChatActivity activity = start(openRide()).get();
        ListView list = list(activity);
        waitFor(() -> list.getAdapter().getCount() == 2);
        View send = activity.findViewById(R.id.fl_chat_send);
        EditText input = (EditText) activity.findViewById(R.id.et_chat);
        // Send is not clickable while the input is empty.
        assertFalse(send.isClickable());
        input.setText("On my way");
        assertTrue(send.isClickable());

        send.performClick();
        assertEquals("", input.getText().toString());
        // Clearing the input inserts nothing, so Send is off again.
        assertFalse(send.isClickable());
        // Row 2 is the pending message: its spinner is shown and its time is hidden until the
        // server confirms it.
        View pending = row(list, 2);
        assertEquals("On my way", text(pending, R.id.tv_chat_message));
        assertEquals(View.VISIBLE, pending.findViewById(R.id.pb_chat_send).getVisibility());
        assertEquals(View.GONE, pending.findViewById(R.id.tv_chat_time).getVisibility());

        // The server's returned chat replaces the pending item, so position 2 then holds a plain
        // ChatMessage.
        waitFor(() -> confirmed(list, 2));
        assertEquals("On my way", ((ChatMessage) list.getAdapter().getItem(2)).getMessage());
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.pb_chat_send).getVisibility());
    }

    @Test
    public void failedSendShowsTheFailedIconAndResends() {
        ChatActivity activity = start(openRide()).get();
        ListView list = list(activity);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // expired-token is missing from the server's tokens, so the next send is answered with
        // 401.
        signIn("expired-token");
        send(activity, "Where are you?");
        // Read at once, before the answer arrives, while position 2 still holds the pending
        // message.
        PendingChatMessage failed = (PendingChatMessage) list.getAdapter().getItem(2);
        waitFor(failed::getFailed);
        assertEquals("Request failed (HTTP 401)", ShadowToast.getTextOfLatestToast());

        // A confirmed send shows the server's conversation with the failed message still after it.
        signIn("rider-token");
        send(activity, "Hello?");
        waitFor(() -> confirmed(list, 2));
        // The same PendingChatMessage object is kept, now at position 3, after the confirmed
        // "Hello?".
        assertSame(failed, list.getAdapter().getItem(3));
        View failedIcon = row(list, 3).findViewById(R.id.iv_chat_send_failed);
        assertEquals(View.VISIBLE, failedIcon.getVisibility());

        // Tapping the failed icon asks whether to resend; confirming sends the message again, and
        // the confirmed chat then has it at position 3.
        failedIcon.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Resend message?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> confirmed(list, 3));
        assertEquals("Where are you?", ((ChatMessage) list.getAdapter().getItem(3)).getMessage());
    }

    @Test
    public void newChatBroadcastReloadsWhileResumedAndCancelsNotificationFive() {
        ActivityController<ChatActivity> controller = start(openRide());
        ListView list = list(controller.get());
        waitFor(() -> list.getAdapter().getCount() == 2);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Two notifications are posted so the test can tell which id a new-chat broadcast cancels.
        notifications.notify(5, new Notification());
        notifications.notify(7, new Notification());
        // The driver writes.
        boolean[] written = {false};
        // The driver's message is posted straight through the API, so the open screen hears of it
        // only through the broadcast. No error listener is given because this call is expected to
        // succeed.
        VolleyHelper.getInstance(context).addToRequestQueue(RequestHelper.getInstance(context).BuildMessageDriverRequest("driver-token", "r1", "d1", "Here", chat -> written[0] = true, null));
        waitFor(() -> written[0]);

        controller.pause();
        // While the screen is paused the broadcast changes nothing, and notification 5 stays.
        newChat(5);
        assertNotNull(shadowOf(notifications).getNotification(5));
        controller.resume();
        // Once resumed, a broadcast carrying id 7 reloads the chat but leaves notification 7 in
        // place. Only a broadcast carrying id 5 cancels its notification.
        newChat(7);
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("Here", ((ChatMessage) list.getAdapter().getItem(2)).getMessage());
        assertNotNull(shadowOf(notifications).getNotification(7));
        newChat(5);
        assertNull(shadowOf(notifications).getNotification(5));
    }

    @Test
    public void upClosesTheChatAndBringsMainActivityWhenOpenedDirectly() {
        ChatActivity fromRide = start(openRide()).get();
        // Opened with a ride, Up finishes the screen and starts nothing; opened directly, Up also
        // starts MainActivity with CLEAR_TOP.
        assertTrue((fromRide.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(fromRide).clickMenuItem(android.R.id.home);
        assertTrue(fromRide.isFinishing());
        assertNull(shadowOf(fromRide).getNextStartedActivity());

        ChatActivity direct = start(openDirectly("r1")).get();
        shadowOf(direct).clickMenuItem(android.R.id.home);
        assertTrue(direct.isFinishing());
        Intent main = shadowOf(direct).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void sendInFlightAtStopCompletesAndDestroyCancelsRequests() {
        ActivityController<ChatActivity> controller = start(openRide());
        ListView list = list(controller.get());
        waitFor(() -> list.getAdapter().getCount() == 2);
        send(controller.get(), "Back soon");
        // A send started before the stop still completes and updates the list.
        controller.pause().stop();
        waitFor(() -> confirmed(list, 2));

        RequestQueue queue = VolleyHelper.getInstance(context).getRequestQueue();
        List<Request<?>> finished = new CopyOnWriteArrayList<>();
        // Collects the requests as the queue reports them finished.
        RequestQueue.RequestFinishedListener<Object> listener = finished::add;
        queue.addRequestFinishedListener(listener);
        ActivityController<ChatActivity> destroyed = Robolectric.buildActivity(ChatActivity.class, openRide());
        controllers.add(destroyed);
        // Holding the server's lock keeps the screen's first request unanswered while the screen
        // goes through its whole lifecycle, so destroy happens while that request is still in
        // flight.
        synchronized (server) {
            destroyed.create().start().stop().destroy();
        }
        waitFor(() -> !finished.isEmpty());
        queue.removeRequestFinishedListener(listener);

        // The first finished request is the cancelled one, and no answer reached the destroyed
        // screen's list.
        assertTrue(finished.get(0).isCanceled());
        assertEquals(0, list(destroyed.get()).getAdapter().getCount());
    }

    private Intent openRide() {
        return ChatActivity.newIntent(context, new Gson().fromJson(json(RIDE), Ride.class));
    }

    private Intent openDirectly(String rideId) {
        // Carries only a ride id, so the screen has to fetch the ride itself.
        return new Intent(context, ChatActivity.class).putExtra("OpenedDirectly", true).putExtra("com.lantara.android.extra.RIDE_ID", rideId);
    }

    private void newChat(int notificationId) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.lantara.android.action.NEWCHAT").putExtra("com.lantara.android.extra.NOTIFICATION_ID", notificationId));
        // sendBroadcast only queues delivery on the main looper; idling it runs the receivers
        // before the test checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String json(String text) {
        return text.replace('\'', '"');
    }

    private void signIn(String token) {
        // commit rather than apply, so the values are stored before the next request reads them.
        // User u1 is the rider of the test ride.
        context.getSharedPreferences("session", Context.MODE_PRIVATE).edit().putString("access_token", token).putString("user", "{\"id\": \"u1\"}").commit();
    }

    private ActivityController<ChatActivity> start(Intent intent) {
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, intent);
        controllers.add(controller);
        return controller.setup();
    }

    private static void send(ChatActivity activity, String message) {
        ((EditText) activity.findViewById(R.id.et_chat)).setText(message);
        activity.findViewById(R.id.fl_chat_send).performClick();
    }

    private static ListView list(ChatActivity activity) {
        return (ListView) activity.findViewById(R.id.lv_chat);
    }

    /**
     * Whether the list's message at this position is one that the server has confirmed.
     */
    private static boolean confirmed(ListView list, int position) {
        // The count check comes first because the server's answer may not have arrived yet; any
        // item that is not a PendingChatMessage counts as confirmed.
        return (list.getAdapter().getCount() > position) && !(list.getAdapter().getItem(position) instanceof PendingChatMessage);
    }

    private static View row(ListView list, int position) {
        // Builds the row fresh through the adapter, so it works whether or not the list has laid
        // the row out.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Idles the main looper, where Volley hands its answers, until the condition holds; at most
     * about ten seconds.
     */
    private static void waitFor(BooleanSupplier condition) {
        // 500 rounds of 20 ms make the ten seconds, and the sleeps let Volley's threads and the
        // server work between idles.
        for (int i = 0; (i < 500) && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Fails on the final check if the condition never held.
        assertTrue(condition.getAsBoolean());
    }
}
