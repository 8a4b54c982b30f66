/*
 * Shows the rider's chat with the accepted driver of a ride and sends new messages to that driver.
 * The ride comes either from locally stored state or, when the activity is started with the
 * OpenedDirectly flag, from a server fetch by ride id, which also brings the first batch of
 * messages and sends any voice reply carried by the intent. Each server call first goes through
 * session validation, is queued on Volley tagged with this activity, and checks isFinishing before
 * touching state. The messages list backs the adapter: a new message appears at once as a pending
 * row, is tracked in pendingMessages, and is either replaced by the server's chat on success or
 * marked failed so the user can tap to resend. A broadcast receiver, registered only while the
 * activity is resumed, reloads messages when a new chat arrives.
 */
package com.lantara.android.template;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.RemoteInput;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Chat;
import com.lantara.android.sdk.model.ChatMessage;
import com.lantara.android.sdk.model.DriveSession;
import com.lantara.android.sdk.model.Ride;
import com.lantara.android.sdk.model.User;
import com.lantara.android.sdk.model.temp.RiderRide;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.model.PendingChatMessage;
import com.lantara.android.shared.util.DateTimeUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.RideUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.util.UserUtils;
import com.lantara.android.shared.widget.CircleImageView;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements TextWatcher so the send button's clickable state follows edits to the input field.
 */
public class ChatActivity extends BaseRideActivity implements TextWatcher {
    /**
     * Key under which the notification's RemoteInput stores the reply text; getVoiceReply reads it
     * from the launching intent.
     */
    public static final String EXTRA_VOICE_REPLY = "extra_voice_reply";

    private static final String TAG = ChatActivity.class.getSimpleName();

    private final IntentFilter newChatFilter = new IntentFilter("com.lantara.android.action.NEWCHAT");
    /**
     * Registered in onResume and removed in onPause, so new-chat broadcasts reload messages only
     * while the screen is in the foreground. onReceive checks the action again, which also guards
     * against a null intent.
     */
    private final BroadcastReceiver newChatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((intent != null) && (intent.getAction() != null) && (intent.getAction().contentEquals("com.lantara.android.action.NEWCHAT"))) {
                int notificationId = intent.getIntExtra("com.lantara.android.extra.NOTIFICATION_ID", -1);
                // Only a notification id of 5 is cancelled here; a missing extra yields -1 and
                // cancels nothing.
                if ((notificationId == 5) && (notificationManager != null)) {
                    notificationManager.cancel(notificationId);
                }
                // Refetches the whole chat from the server instead of reading anything from the
                // broadcast.
                loadMessages();
            }
        }
    };
    /**
     * Last Chat returned by the server; each successful fetch or send overwrites it.
     */
    private Chat chat;
    /**
     * Backing list handed to ChatAdapter. ArrayAdapter keeps this same list, so the code changes
     * it directly and then calls notifyDataSetChanged. It holds the server's messages followed by
     * the pending ones.
     */
    private List<ChatMessage> messages = new ArrayList<ChatMessage>();
    /**
     * Messages the server has not yet confirmed, whether still in flight or failed; showMessages
     * appends them after each refresh so they survive a reload.
     */
    private List<PendingChatMessage> pendingMessages = new ArrayList<>();
    /**
     * The accepted driver; its id goes into the fetch and send requests, and loadMessages requests
     * nothing while it is null.
     */
    private DriveSession driver;
    private EditText messageInput;
    private ListView messageList;
    private ChatAdapter adapter;
    private FrameLayout sendButton;
    private NotificationManager notificationManager;
    private String rideId;
    private User user;
    private Handler handler = new Handler();

    /**
     * True when launched with the OpenedDirectly extra; the ride is then fetched by id and the Up
     * button routes to MainActivity.
     */
    private boolean openedDirectly = false;


    @Override
    String getLogTag() {
        return TAG;
    }

    /**
     * Builds a launch intent that carries the ride serialized to JSON with Gson under the RIDE
     * extra key.
     */
    public static Intent newIntent(Context context, Ride ride) {
        Intent intent = new Intent(context, ChatActivity.class);

        intent.putExtra("com.lantara.android.extra.RIDE", new Gson().toJson(ride));

        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat);

        // Direct launch: only a ride id is available, so the ride and its driver are loaded
        // asynchronously and stay null until the response arrives.
        if (this.getIntent().getBooleanExtra("OpenedDirectly", false)) {
            openedDirectly = true;
            this.rideId = this.getIntent().getStringExtra("com.lantara.android.extra.RIDE_ID");
            loadRide(rideId);
        } else {
            // Otherwise the stored ride must already have an accepted driver. Without one there is
            // nobody to chat with, so the activity closes before any view is set up.
            m_currentRide = RideUtils.getRide(this);
            if ((m_currentRide == null) || (m_currentRide.getAcceptedDriver() == null) || (m_currentRide.getAcceptedDriver().getDriver() == null)) {
                this.finish();
                return;
            }
            driver = m_currentRide.getAcceptedDriver().getDriver();

            loadMessages();

            updateTitle();
        }

        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);


        this.messageList = (ListView) findViewById(R.id.lv_chat);
        // Both load paths above only queue requests. Volley delivers their responses on the main
        // thread after onCreate returns, so the adapter exists before refreshAdapter or
        // showMessages run.
        adapter = new ChatAdapter(messages);
        this.messageList.setAdapter(adapter);

        sendButton = (FrameLayout) findViewById(R.id.fl_chat_send);
        // Sends the current input text and clears the field. messageInput is assigned a few lines
        // below, before any click can be delivered.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage(messageInput.getText().toString());

                messageInput.setText("");
            }
        });
        // Starts unclickable; beforeTextChanged turns it on and off as the user edits.
        sendButton.setClickable(false);
        sendButton.requestFocus();

        messageInput = (EditText) findViewById(R.id.et_chat);
        messageInput.addTextChangedListener(this);

        setToolbarBack();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // sendMessage needs this user for the pending message's sender id. The only send started
        // from a load path runs inside a network response, which arrives after this point.
        user = UserUtils.getUser(this);
    }

    /**
     * Leaves the title unchanged when the driver or its first name is missing.
     */
    private void updateTitle() {
        if ((driver != null) && (driver.getFirstName() != null)) {
            this.setTitle("Chat with " + driver.getFirstName());
        }
    }

    /**
     * Fetches the rider's ride by id and takes both the driver and the first messages from it, so
     * this path never calls loadMessages. A null id requests nothing.
     */
    private void loadRide(final String rideId) {
        if (rideId != null) {
            SessionUtils.validateSession(this, new SessionUtils.Callback() {
                @Override
                public void onSessionValid() {
                    if (!isFinishing()) {
                        // Tagging the request with this activity lets onDestroy cancel it; the
                        // isFinishing checks in the callbacks cover responses delivered while the
                        // activity is closing.
                        VolleyHelper.getInstance(ChatActivity.this).addToRequestQueue(
                                RequestHelper.getInstance(ChatActivity.this).BuildGetRiderRideRequest(SessionUtils.getAccessToken(ChatActivity.this),
                                        rideId,
                                        new Response.Listener<RiderRide>() {

                                            @Override
                                            public void onResponse(RiderRide ride) {
                                                handleRide(ride);
                                            }

                                            public void handleRide(RiderRide ride) {
                                                if (!isFinishing()) {
                                                    m_currentRide = ride;
                                                    // The activity closes if any link from the accepted
                                                    // driver down to the message list is missing, since
                                                    // there would be no driver to write to or messages
                                                    // to show.
                                                    if ((m_currentRide.getAcceptedDriver() == null) || (m_currentRide.getAcceptedDriver().getDriver() == null) || (m_currentRide.getAcceptedDriver().getChat() == null) || (m_currentRide.getAcceptedDriver().getChat().getMessages() == null)) {
                                                        ChatActivity.this.finish();
                                                    } else {

                                                        driver = ride.getAcceptedDriver().getDriver();

                                                        // Appends to the adapter's backing list; on a fresh
                                                        // activity that list is still empty, so it ends up
                                                        // holding the full history.
                                                        messages.addAll(ride.getAcceptedDriver().getChat().getMessages());
                                                        refreshAdapter();
                                                        updateTitle();

                                                        // A reply typed into the notification arrives as
                                                        // RemoteInput results on the launching intent. It is
                                                        // sent only now, because sendMessage needs
                                                        // m_currentRide to be set.
                                                        CharSequence reply = getVoiceReply(getIntent());
                                                        if (reply != null) {
                                                            sendMessage(reply.toString());
                                                        }
                                                    }
                                                }
                                            }
                                        }, new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(final VolleyError error) {
                                                if (!isFinishing()) {
                                                    ErrorHelper.handleError(ChatActivity.this, error, null);
                                                }
                                            }
                                        }).setTag(ChatActivity.this));
                    }
                }
            });
        }
    }

    private void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // sBroadcastManager comes from the base activity. Registering here and unregistering in
        // onPause keeps the two calls paired across resume and pause cycles.
        sBroadcastManager.registerReceiver(newChatReceiver, newChatFilter);
    }

    @Override
    protected void onPause() {

        sBroadcastManager.unregisterReceiver(newChatReceiver);

        super.onPause();

    }

    /**
     * Needs m_currentRide and driver to be set, because both ids go into the request. Until
     * loadRide has set them it does nothing; the fetched ride brings the messages.
     */
    private void loadMessages() {
        SessionUtils.validateSession(this, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                // The access token is read inside the callback, only after validateSession has
                // reported a valid session.
                if (!isFinishing() && (driver != null)) {
                    VolleyHelper.getInstance(ChatActivity.this).addToRequestQueue(
                            RequestHelper.getInstance(ChatActivity.this).BuildGetMessagesRiderRequest(SessionUtils.getAccessToken(ChatActivity.this),
                                    m_currentRide.getId(),
                                    driver.getId(),
                                    new Response.Listener<Chat>() {

                                        @Override
                                        public void onResponse(Chat chat) {
                                            handleChat(chat);
                                        }

                                        public void handleChat(Chat chat) {
                                            if (!isFinishing()) {
                                                // The server's chat replaces the displayed list, and
                                                // showMessages appends the sends it has not
                                                // confirmed yet.
                                                ChatActivity.this.chat = chat;
                                                showMessages(ChatActivity.this.chat.getMessages());
                                            }
                                        }
                                    }, new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(final VolleyError error) {
                                            if (!isFinishing()) {
                                                ErrorHelper.handleError(ChatActivity.this, error, null);
                                            }
                                        }
                                    }).setTag(ChatActivity.this));
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels every queued or running request tagged with this activity, so Volley delivers
        // none of their responses after this point.
        if (VolleyHelper.getInstance(this).getRequestQueue() != null) {
            VolleyHelper.getInstance(this).getRequestQueue().cancelAll(this);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        // after is the length of the text about to replace the changed span. Typing one letter
        // gives after = 1 and enables the button, while a pure deletion gives 0 and disables it.
        if (after > 0) {
            sendButton.setClickable(true);
        } else {
            sendButton.setClickable(false);
        }
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up from a chat opened directly starts MainActivity with CLEAR_TOP, which
                // finishes any activities above an existing MainActivity in the task. In either
                // case the superclass then also handles the item.
                if (openedDirectly) {
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Retries a failed pending message. The message is already in messages and pendingMessages, so
     * it is not added again; its row goes back to sending.
     */
    protected void resendMessage(final PendingChatMessage pendingMessage) {
        // Does nothing without a ride. The flags change before validation so the row shows the
        // spinner at once.
        if (m_currentRide != null) {
            pendingMessage.setFailed(false);
            pendingMessage.setSending(true);
            adapter.notifyDataSetChanged();

            SessionUtils.validateSession(this, new SessionUtils.Callback() {
                @Override
                public void onSessionValid() {
                    if (!isFinishing()) {
                        VolleyHelper.getInstance(ChatActivity.this).addToRequestQueue(
                                RequestHelper.getInstance(ChatActivity.this).BuildMessageDriverRequest(SessionUtils.getAccessToken(ChatActivity.this),
                                        m_currentRide.getId(),
                                        m_currentRide.getAcceptedDriver().getDriver().getId(),
                                        pendingMessage.getMessage(),
                                        new Response.Listener<Chat>() {

                                            @Override
                                            public void onResponse(Chat chat) {
                                                handleChat(chat);
                                            }

                                            public void handleChat(Chat chat) {
                                                if (!isFinishing()) {
                                                    ChatActivity.this.chat = chat;
                                                    // The confirmed message leaves the pending list, so
                                                    // the following showMessages call drops the local
                                                    // copy and the server's list supplies the message
                                                    // instead.
                                                    pendingMessages.remove(pendingMessage);
                                                    showMessages(ChatActivity.this.chat.getMessages());
                                                }
                                            }
                                        }, new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(final VolleyError error) {
                                                if (!isFinishing()) {
                                                    ErrorHelper.handleError(ChatActivity.this, error, null);
                                                    // On failure the row returns to the failed state and
                                                    // stays in both lists, so it can be retried any
                                                    // number of times.
                                                    pendingMessage.setSending(false);
                                                    pendingMessage.setFailed(true);
                                                    adapter.notifyDataSetChanged();
                                                }
                                            }
                                        }).setTag(ChatActivity.this));
                    }
                }
            });
        }
    }

    /**
     * Shows the message at once as a pending row and then posts it to the driver. The pending
     * object stays in both messages and pendingMessages until the server answers. Does nothing
     * when no ride is set.
     */
    private void sendMessage(final String message) {
        if (m_currentRide != null) {
            final PendingChatMessage pending = new PendingChatMessage(message, user.getId());
            this.messages.add(pending);
            this.pendingMessages.add(pending);
            adapter.notifyDataSetChanged();

            SessionUtils.validateSession(this, new SessionUtils.Callback() {
                @Override
                public void onSessionValid() {
                    if (!isFinishing()) {
                        VolleyHelper.getInstance(ChatActivity.this).addToRequestQueue(
                                RequestHelper.getInstance(ChatActivity.this).BuildMessageDriverRequest(SessionUtils.getAccessToken(ChatActivity.this),
                                        m_currentRide.getId(),
                                        driver.getId(),
                                        message,
                                        new Response.Listener<Chat>() {

                                            @Override
                                            public void onResponse(Chat chat) {
                                                handleChat(chat);
                                            }

                                            public void handleChat(Chat chat) {
                                                if (!isFinishing()) {
                                                    ChatActivity.this.chat = chat;
                                                    // Removal has to come before showMessages, which
                                                    // re-appends whatever is still in pendingMessages;
                                                    // removing afterwards would show the message twice,
                                                    // once from the server and once as pending, until
                                                    // the next refresh.
                                                    pendingMessages.remove(pending);
                                                    showMessages(ChatActivity.this.chat.getMessages());
                                                }
                                            }
                                        }, new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(final VolleyError error) {
                                                if (!isFinishing()) {
                                                    ErrorHelper.handleError(ChatActivity.this, error, null);
                                                    // sending is cleared before failed is set because
                                                    // getView checks sending first; the failed icon then
                                                    // offers a resend.
                                                    pending.setSending(false);
                                                    pending.setFailed(true);
                                                    adapter.notifyDataSetChanged();
                                                }
                                            }
                                        }).setTag(ChatActivity.this));
                    }
                }
            });
        }
    }

    /**
     * Rebuilds the backing list as the server's messages followed by every unconfirmed send, so
     * pending and failed rows stay at the bottom after each reload. An empty server list leaves
     * only the pending rows.
     */
    private void showMessages(List<ChatMessage> messageList) {
        this.messages.clear();
        this.messages.addAll(messageList);
        this.messages.addAll(pendingMessages);
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns null when the intent has no RemoteInput results or no text under EXTRA_VOICE_REPLY.
     */
    private CharSequence getVoiceReply(Intent intent) {
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        if (remoteInput != null) {
            return remoteInput.getCharSequence(EXTRA_VOICE_REPLY);
        }
        return null;
    }

    /**
     * Caches a row's child views in the row's tag. photo is filled only for received rows, and
     * sendingSpinner and failedIcon only for sent rows.
     */
    public static class ViewHolder {
        CircleImageView photo;
        TextView timeView;
        ProgressBar sendingSpinner;
        ImageView failedIcon;
        TextView messageView;
    }

    /**
     * Renders two kinds of row from the shared messages list: sent rows with sending and failed
     * indicators, and received rows with the driver's photo. getView inflates its own layout for
     * each kind.
     */
    public class ChatAdapter extends ArrayAdapter<ChatMessage> {
        public ChatAdapter(List<ChatMessage> messages) {
            super(ChatActivity.this, R.layout.list_item_chat_send, messages);
        }

        /**
         * ListView keeps one pool of recycled views per type, so this count must match the two
         * values getItemViewType returns, 0 and 1.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Sent and received messages use different layouts, so recycled
            // views must not be mixed between the two.
            ChatMessage message = getItem(position);
            if (UserUtils.isCurrentUser(ChatActivity.this, message.getUser())) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            ChatMessage message = getItem(position);

            // A recycled convertView comes from the same view type as this position, so its holder
            // has the fields this branch needs.
            if (convertView == null) {
                holder = new ViewHolder();
                if (UserUtils.isCurrentUser(ChatActivity.this, message.getUser())) {
                    convertView = getLayoutInflater().inflate(R.layout.list_item_chat_send, parent, false);
                    holder.sendingSpinner = (ProgressBar) convertView.findViewById(R.id.pb_chat_send);
                    holder.failedIcon = (ImageView) convertView.findViewById(R.id.iv_chat_send_failed);
                } else {
                    convertView = getLayoutInflater().inflate(R.layout.list_item_chat_receive, parent, false);
                    holder.photo = (CircleImageView) convertView.findViewById(R.id.iv_chat_receive_photo);
                }

                holder.timeView = (TextView) convertView.findViewById(R.id.tv_chat_time);
                holder.messageView = (TextView) convertView.findViewById(R.id.tv_chat_message);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Received rows show the accepted driver's photo, read from m_currentRide rather than
            // from the message; Picasso shows the profile placeholder while loading and on error.
            if (!UserUtils.isCurrentUser(ChatActivity.this, message.getUser())) {
                DriveSession driver = m_currentRide.getAcceptedDriver().getDriver();

                if (!TextUtils.isEmpty(driver.getPhoto())) {
                    Picasso.with(ChatActivity.this).load(driver.getPhoto()).placeholder(R.drawable.ic_profile_big).error(R.drawable.ic_profile_big).into(holder.photo);
                }
            } else {
                // Sent rows are first reset to the confirmed look, because a recycled view may
                // still show an earlier row's spinner or failed icon; the pending checks below
                // then override this.
                holder.sendingSpinner.setVisibility(View.GONE);
                holder.failedIcon.setVisibility(View.GONE);
                holder.timeView.setVisibility(View.VISIBLE);
            }

            // Pending rows hide the time. A message that is sending shows the spinner even if its
            // failed flag is also set.
            if (message instanceof PendingChatMessage) {
                PendingChatMessage pMessage = (PendingChatMessage) message;
                if (pMessage.getSending()) {
                    holder.sendingSpinner.setVisibility(View.VISIBLE);
                    holder.timeView.setVisibility(View.GONE);
                    holder.failedIcon.setVisibility(View.GONE);
                } else if (pMessage.getFailed()) {
                    holder.failedIcon.setVisibility(View.VISIBLE);
                    // A new listener is attached on every bind, so the icon resends the message
                    // now in this row and not the one the recycled view showed before.
                    holder.failedIcon.setOnClickListener(new ChatFailedOnClickListener(pMessage));
                    holder.timeView.setVisibility(View.GONE);
                    holder.sendingSpinner.setVisibility(View.GONE);
                }
            } else {
                // Confirmed messages show their server date converted and formatted with
                // DateTimeUtils.
                if (message.getDate() != null) {
                    holder.timeView.setText(DateTimeUtils.formatTime(ChatActivity.this, DateTimeUtils.convertDate(message.getDate())));
                }
            }

            holder.messageView.setText(message.getMessage());

            return convertView;
        }
    }

    /**
     * Holds the failed message so the confirmation dialog can resend that same object, which is
     * still in both lists.
     */
    public class ChatFailedOnClickListener implements View.OnClickListener {
        PendingChatMessage message;

        public ChatFailedOnClickListener(PendingChatMessage message) {
            this.message = message;
        }

        @Override
        public void onClick(View view) {
            // No dialog is built for an activity that is finishing. Confirming calls
            // resendMessage; cancel only closes the dialog.
            if (!isFinishing()) {
                new AlertDialog.Builder(ChatActivity.this).setMessage(getString(R.string.resend_message) + getString(R.string.symbol_question)).setPositiveButton(getString(R.string.resend_message), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resendMessage(message);
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
            }
        }
    }
}
