/*
 * Stores the push registration token, registers it with the server for each known event, and turns
 * incoming push intents into notifications. A token given to registerToken is saved on a
 * background thread in private SharedPreferences under "regid". It is then posted to
 * "push/register" for every event row, and each successful reply is upserted into the "pushtoken"
 * table by eventid and starts a channel fetch. handleMessage sorts an intent into one of four
 * shapes: an "alert" JSON, a contact type, a contact-request payload category, or a plain
 * "message". It builds notifications that open SplashPicker, and conversation notifications are
 * shown only while isEventEnabled finds an enabled "pushtoken" row.
 */
package com.melvovio.app.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.melvovio.app.SplashPicker;
import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.networking.helper.ActionReceiver;
import com.melvovio.nhfsbleedingdisordersconference300000911.R;

import org.json.JSONException;
import org.json.JSONObject;

import database.Database;

public class PushUtil {

    /**
     * Registers the token once for each stored event row that has both an id and an appid; rows
     * lacking either are skipped without a log.
     */
    private void registerEvents(Context context, String regid) {
        for (DataRow event : Database.getRows("events")) {
            if (event.has("id") && event.has("appid")) {
                sendRegistration(context, event.getString("appid"), event.getString("id"), regid);
            }
        }
    }

    /**
     * @param regid The push notification registration token
     */
    private void onTokenReceived(Context context, String regid){
        AppConfig2.Log2.log("Push Util", "Token : "+regid);
        // storeToken saves the token before the per-event registrations run, so getRegId already
        // returns the new value while they are in flight.
        storeToken(context, regid);
    }

    /**
     * Static value read in this class only by getSenderKey.
     */
    private static String senderKey = "KWxnNnIQ7";

	public static String getSenderKey(){
		return senderKey;
	}

	
	/**
	 * Uses the class's string form as the preferences file name; a null context falls back to the
	 * application instance. Returns "" when nothing has been saved yet, and null only when no
	 * context or preferences object is available.
	 */
	public static String getRegId(Context context) {
		if (context == null)
			context = TCApplication.getInstance();
		if (context != null) {
			SharedPreferences prefs = context.getSharedPreferences(PushUtil.class.toString(),Context.MODE_PRIVATE);
			if (prefs != null)
				return prefs.getString("regid", "");
		}
		return null;
	}

	/**
	 * Reads the same file and "regid" key as getRegId, so both methods return the same value.
	 */
	public static String getPushToken(Context context) {
		if (context == null)
			context = TCApplication.getInstance();
		if (context != null) {
			SharedPreferences prefs = context.getSharedPreferences(PushUtil.class.toString(),Context.MODE_PRIVATE);
			if (prefs != null)
				return prefs.getString("regid", "");
		}
		return null;
	}

    /**
     * Registers only when no "pushtoken" row exists yet for the event, so once a successful reply
     * has inserted one, later calls do nothing. The stored token is used, and if none has been
     * saved sendRegistration just logs and returns.
     */
    public static void registerIfNeeded(Context context, String appId, String eventId) {
        if (context != null && appId != null && eventId != null && Database.countRows("pushtoken", "eventid", eventId) == 0) {
            sendRegistration(context, appId, eventId, getRegId(context));
        }
    }

	private static void sendRegistration(Context context, String appId, String eventId, String regId) {
		// No token has been received yet, so there is nothing to register; no request is built.
		if (StringUtils.isEmpty(regId)) {
            AppConfig2.Log2.log("Push Util", "RegId is empty");
			return;
		}

		// Besides the ids and token, sends the device id and a language from DeviceUtils.getLang,
		// based on the current session language.
		ApiRequest request = new ApiRequest(context, "push/register")
				.addParam("appid", appId)
				.addParam("eventid", eventId)
				.addParam("token", regId)
				.addParam("deviceid", DeviceUtils.getDeviceId(context))
				.addParam("environment", "melvovio_demo")
				.addParam("os", "android")
				.addParam("lang", DeviceUtils.getLang(context, UserSession.getInstance().getLanguage()))
				.build();

		request.setCallback(new ApiRequest.ApiCallback() {
			@Override
			public void onError(String s) {
				// Only defers to the base callback; no local row is written on failure, so
				// registerIfNeeded will try again later.
				super.onError(s);
			}

			@Override
			protected void onSuccess(JSONObject result) throws JSONException {
				super.onSuccess(result);

				// The stored row pairs the event with the server-assigned id from the reply and
				// the token that was sent.
				ContentValues values = new ContentValues();
				values.put("eventid", eventId);
				values.put("id", result.getString("id"));
				values.put("token", regId);

				// Enabled defaults to "1" and flips to "0" only when "isdisabled" reads as "1".
				// For example {"id":"5","isdisabled":"1"} stores "0", while {"id":"5"} or
				// "isdisabled":"0" stores "1".
				String enabled = "1";
				if (result.has("isdisabled")) {
					String flagIsDisabled = result.getString("isdisabled");
					if (flagIsDisabled != null && flagIsDisabled.equals("1")) {
						enabled = "0";
					}
				}
				values.put("enabled", enabled);
				// An upsert, so registering again for the same event rewrites its row instead of
				// adding a second one.
				upsertPushToken(eventId, values);

				// With the token row in place, starts a channel fetch for this event.
				new ChannelSync.Loader.FetchTask(context, null, eventId).execute();
			}
		}).execute();

	}

	/**
	 * Same file and key that getRegId reads; a null context falls back to the application
	 * instance, and the method silently returns if neither exists.
	 */
	private static void saveRegId(Context context, String regId) {
		if (context == null)
			context = TCApplication.getInstance();
		if (context == null) return;


		SharedPreferences prefs = context.getSharedPreferences(PushUtil.class.toString(),Context.MODE_PRIVATE);
		if (prefs == null) return;

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("regid", regId);
		// commit writes synchronously, so the value is readable through getRegId as soon as this
		// returns.
		editor.commit();
	}

    /**
     * Returns the part before the first "/" with the "path:launcherId:" prefix removed, or ""
     * otherwise. Escaped slash pairs (backslash then slash) are deleted first, so they never count
     * as separators. For example "path:launcherId:42/chat" splits into two parts and gives "42";
     * "path:launcherId:42" has no "/" and gives "".
     */
    public static String parseLauncherId(String conversationId) {
        if (!StringUtils.isEmpty(conversationId) && conversationId.contains("launcherId")) {
            String receivedString = conversationId.replace("\\/", "");
            String[] arr = receivedString.split("\\/");
            if (arr.length > 1) {
                return arr[0].replace("path:launcherId:", "");
            }
        }
        return "";
    }



    /**
     * Branches are checked in order, so an intent with an "alert" extra always takes the
     * conversation path even if it also carries a contact "type" or a contact-request payload.
     */
    public static void handleMessage(final Context context, Intent intent) {
        if(intent.hasExtra("alert")){ // Default push notification
            String eventId = null;
            String message = intent.getStringExtra("alert");
            // -1 means no conversation was identified; later steps use it to skip conversation
            // handling.
            int conversationId = -1;
            String payload = null;
            boolean isNotification = false;
            String body=null;
            String title = null;

            // Set to 1 when the pushed conversation id matches
            // ChannelSync.Loader.currentConversationId, ignoring case; a 1 suppresses the
            // notification.
            int conversationOpen = 0;
            String messageSenderId = null;
            boolean isMessageOfLoggedInUser = false;
            try {
                JSONObject payloadJson = new JSONObject();
                // If the alert text is not JSON, control jumps to the catch below with every
                // default left in place; only the payload pass that follows can still fill in the
                // ids.
                JSONObject jsonObject = new JSONObject(message);

                if (jsonObject.has("title") && !jsonObject.isNull("title")) {
                    title =  jsonObject.getString("title");
                }

                if (jsonObject.has("body") && !jsonObject.isNull("body")) {
                    body = jsonObject.getString("body");
                }

                if(intent.hasExtra("payload")) {
                    String payloadText = intent.getStringExtra("payload");
                    if (payloadText != null) {
                        try {
                            payloadJson = new JSONObject(payloadText);
                        } catch (Exception e) {
                            // payload is not valid JSON; keep the empty object
                        }
                        // For payloads containing "path", the body is padded to three spaces so
                        // the non-empty body check later still passes. The conversation id is
                        // taken from the alert JSON first and from the payload only as a fallback.
                        if (payloadText.contains("path")) {
                            if (StringUtils.isEmpty(body)) {
                                body = "   ";
                            }
                            if(jsonObject.has("conversationid") && !jsonObject.isNull("conversationid")) {
                                // A non-numeric id throws NumberFormatException into the outer
                                // catch, which skips reading the sender and event id that follow.
                                conversationId = Integer.parseInt(jsonObject.getString("conversationid"));
                                String openConversationId = ChannelSync.Loader.currentConversationId;
                                if (openConversationId != null && openConversationId
                                        .equalsIgnoreCase(jsonObject.getString("conversationid"))) {
                                    conversationOpen = 1;
                                }
                            } else if (payloadJson.has("conversationid") && !payloadJson.isNull("conversationid")) {
                                conversationId = Integer.parseInt(payloadJson.getString("conversationid"));
                                String openConversationId = ChannelSync.Loader.currentConversationId;
                                if (openConversationId != null && openConversationId
                                        .equalsIgnoreCase(payloadJson.getString("conversationid"))) {
                                    conversationOpen = 1;
                                }
                            }
                        }
                    }
                } else {
                    if (jsonObject.has("conversationid") && !jsonObject.isNull("conversationid")) {
                        conversationId = Integer.parseInt(jsonObject.getString("conversationid"));
                        String openConversationId = ChannelSync.Loader.currentConversationId;
                        if (openConversationId != null && openConversationId
                                .equalsIgnoreCase(jsonObject.getString("conversationid"))) {
                            conversationOpen = 1;
                        }
                    }
                }
                if (jsonObject.has("messageSenderId") && !jsonObject.isNull("messageSenderId")) {
                    messageSenderId = jsonObject.getString("messageSenderId");
                }
                // The alert's eventid wins over the payload's.
                if (jsonObject.has("eventid") && !jsonObject.isNull("eventid")) {
                    eventId = jsonObject.getString("eventid");
                } else if (payloadJson.has("eventid") && !payloadJson.isNull("eventid")) {
                    eventId = payloadJson.getString("eventid");
                }

                // A sender id equal to this device's id marks the message as sent from here, and
                // no notification is shown for it.
                if (messageSenderId != null) {
                    isMessageOfLoggedInUser = messageSenderId
                            .equals(DeviceUtils.getDeviceId(context));
                } else {
                    isMessageOfLoggedInUser = false;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

			// A second pass over the raw payload: isNotification becomes true only when the
			// payload's "isNotification" value is 1.
			if(intent.hasExtra("payload")) {
				payload = intent.getStringExtra("payload");
				if(payload != null) {
					try {
						JSONObject jsonObject = new JSONObject(payload);
						if(jsonObject.has("isNotification") && 1 == jsonObject.getInt("isNotification")) {
							isNotification = true;
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

					// For payloads without "path", conversationid and eventid from the payload
					// overwrite whatever the alert JSON supplied.
					if(!payload.contains("path")) {
						try {
							JSONObject jsonObject = new JSONObject(payload);
							if (jsonObject.has("conversationid"))
								conversationId = Integer.parseInt(jsonObject.getString("conversationid"));
							if(jsonObject.has("eventid") && !jsonObject.isNull("eventid")) {
								eventId = jsonObject.getString("eventid");
							}
							if(jsonObject.has("messagePayload") && !jsonObject.isNull("messagePayload")) {
								jsonObject.getString("messagePayload");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				}
			}

            // When no conversation was found, this looks up the id "-1".
            DataRow conversationDataRow = Database.getRow("conversation", "id", Integer.toString(conversationId));
            // Falls back to the event recorded on the local conversation row when neither JSON
            // carried one.
            if (eventId == null) {
                if (conversationDataRow != null) {
                    if (conversationDataRow.has("id") && conversationDataRow.has("eventid")) {
                        eventId = conversationDataRow.getString("eventid");
                    }
                }
            }

            if (eventId == null) {
                AppConfig2.Log2.log("PushUtil", "Error Event Id not set");
                return;
            }
            // Tries one reset of the PubNub client for the event and checks again before giving
            // up.
            if (TCApplication.getPubNubForEvent(eventId) == null) {
                TCApplication.resetPubNub(eventId);
            }

            if (TCApplication.getPubNubForEvent(eventId) == null) {
                AppConfig2.Log2.log("PushUtil", "Error PubNub not set");
                return;
            } else {
                // With no subscribed channels, multi-app mode first points the global
                // AppConfig2.appId at the event's app. If that app row has no id, the push is
                // dropped; otherwise PubNub is initialised and the channel loader started.
                if (TCApplication.getPubNubForEvent(eventId).getSubscribedChannels() == null
                        || TCApplication.getPubNubForEvent(eventId).getSubscribedChannels().size() <= 0) {
                    if(LoginUtils.isMultiApp()) {
                        DataRow eventRow = Database.getRow("events", "id", eventId);
                        DataRow dataRowApp = Database.getRow("app", "id", eventRow.getString("appid"));
                        if (!dataRowApp.has("id")) {
                            AppConfig2.Log2.log("Push", "App Id not found so skip push");
                            return;
                        } else {
                            AppConfig2.appId = dataRowApp.getString("id");
                        }
                    }
                    TCApplication.initPubNub(eventId);
                    ChannelSync.Loader.start(context.getApplicationContext(), eventId);
                }
            }

            // The conversation is not stored locally, so channels are loaded with the original
            // intent passed along and this method shows nothing itself.
            if(conversationId != -1 && !conversationDataRow.has("id") && ! StringUtils.isEmpty(eventId)) {
                AppConfig2.Log2.log("Push", "Conversation with Id : " + conversationId + " not found so loading channels");
                if (LoginUtils.isMultiApp()) {
                    DataRow eventRow = Database.getRow("events", "id", eventId);
                    DataRow dataRowApp = Database.getRow("app", "id", eventRow.getString("appid"));
                    AppConfig2.appId = dataRowApp.getString("id");
                }
				new ChannelSync.Loader().load(context.getApplicationContext(), eventId, intent);
                return;
            } else {
                // A notification needs all of these: pushes enabled for the conversation's event,
                // the conversation not muted (missing counts as "0"), the conversation not
                // currently open, the message not sent from this device, and a non-empty body.
                if(conversationId != -1 && conversationDataRow.has("id") && !StringUtils.isEmpty(eventId) && isEventEnabled(conversationDataRow
                        .getString("eventid"))
                        && conversationDataRow.getString("muted", "0").equals("0")
                        && Database.countRows("conversation", "id", "" + conversationId) > 0
                        && conversationOpen == 0
                        && !isMessageOfLoggedInUser && !StringUtils.isEmpty(body)) {
                    Intent pushIntent = new Intent(context, SplashPicker.class);
                    pushIntent.putExtra("notificationClicked", true);
                    pushIntent.putExtra("isNotification", isNotification);
                    pushIntent.putExtra("eventid", eventId);
                    pushIntent.putExtra("eventName", title);
                    pushIntent.putExtra("conversationId", conversationId + "");
                    // NEW_TASK is set together with CLEAR_TASK, so tapping the notification starts
                    // SplashPicker in a fresh task.
                    pushIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    if (body != null) {
                        // A missing title falls back to the event's name, then to the app name.
                        if (StringUtils.isEmpty(title)) {
                            DataRow eventRow = Database.getRow("events", "id", conversationDataRow.getString("eventid"));
                            title = eventRow.getString("name", context.getString(R.string.app_name));
                        }
                        // Conversations flagged is_session_conversation with anything other than
                        // "0" get no notification.
                        if (isEventEnabled(conversationDataRow.getString("eventid")) && conversationDataRow
                                .getString("is_session_conversation", "0").equalsIgnoreCase("0")) {
                            NotificationHelper.showConversation(context, conversationId, title, body,
                                    pushIntent, R.drawable.icon_chat);
                        }
                    }
                }

            }

        }
        else if(isContactIntent(intent)) {
			
			//Containing android custom intent data
			boolean showFlag=false;

			// Contact notifications are posted only while no activity is visible.
			if(!TCApplication.isActivityVisible()){
				showFlag=true;
			}
			
			if(showFlag){
				Intent pushIntent = new Intent(context, SplashPicker.class);
				String title = context.getString(R.string.app_name);
				String message = intent.getStringExtra("summary");
				// Uses a random id below 10,000,000 so each call usually posts a new notification
				// instead of replacing an earlier one.
				NotificationHelper.show(context, pushIntent, "" + (int) (Math.random() * 10000000), title, message,
						R.drawable.notification_ics, 0);
			}
			

        }
        else if(isContactRequestPayload(intent)) {
        	
        	//Contain iOS Custom push structure
        	String message = "";
			String requestid = "", eventid = "";
			String registrantid = "";

			// The message comes from aps.alert, but a top-level "message" extra, read next,
			// overrides it.
			if(intent.hasExtra("aps")){
				String aps = intent.getStringExtra("aps");
				try {
					JSONObject objAps = new JSONObject(aps);
					message = objAps.has("alert") && !objAps.isNull("alert") ? objAps.getString("alert") : "";
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			if(intent.hasExtra("message")) {
				message = intent.getStringExtra("message");
			}

			// Reads the request, event and registrant ids from the payload; an eventid also
			// initialises the user session for that event. Bad JSON leaves all three as "".
			if(intent.hasExtra("payload")) {
				String payload = intent.getStringExtra("payload");
				try {
					JSONObject jsonObject = new JSONObject(payload);
					if (jsonObject.has("requestid"))
						requestid = jsonObject.getString("requestid");
					if (jsonObject.has("eventid")) {
						eventid = jsonObject.getString("eventid");
						UserSession.getInstance().initEvent(context, eventid);
					}
					if (jsonObject.has("registrantid"))
						registrantid = jsonObject.getString("registrantid");
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			Intent pushIntent = new Intent(context, SplashPicker.class);
            // Accept and deny intents differ only in action and title; both carry the requestid as
            // "notificationid", the same number the notification is posted under below.
            Intent acceptIntent = new Intent(context, ActionReceiver.class);
            acceptIntent.setAction("acceptContactRequest");
            acceptIntent.putExtra("registrantid", registrantid);
            acceptIntent.putExtra("eventid", eventid);
            acceptIntent.putExtra("title", "Accept");
            acceptIntent.putExtra("requestid", requestid);
            acceptIntent.putExtra("notificationid", requestid);
            Intent denyIntent = new Intent(context, ActionReceiver.class);
            denyIntent.setAction("denyContactRequest");
            denyIntent.putExtra("registrantid", registrantid);
            denyIntent.putExtra("eventid", eventid);
            denyIntent.putExtra("title", "Deny");
            denyIntent.putExtra("requestid", requestid);
            denyIntent.putExtra("notificationid", requestid);
            String title = context.getString(R.string.app_name);
            // In multi-app mode, switches the global AppConfig2.appId to the app that owns this
            // event.
            if(LoginUtils.isMultiApp()) {
				DataRow eventRow = Database.getRow("events", "id", eventid);
				DataRow dataRowApp = Database.getRow("app", "id", eventRow.getString("appid"));
				AppConfig2.appId = dataRowApp.getString("id");
			}

            // Without a requestid nothing is shown; a non-numeric requestid makes parseInt throw.
            if (!StringUtils.isEmpty(requestid)) {
                NotificationHelper.showContactRequest(context, Integer.parseInt(requestid), title, message, new Intent[] { acceptIntent, denyIntent }, pushIntent, R.drawable.notification_ics);
            }

        } else { // Contain iOS Custom push structure
            // Intents in this fallback branch are handled only when they carry a "message" extra.
            if(intent.hasExtra("message")) {
                Database.init(context);
                String message = intent.getStringExtra("message");
                String title = context.getString(R.string.app_name);
                String messageId = "";
                if(intent.hasExtra("messageId")) {
                    messageId =intent.getStringExtra("messageId");
                }
                String payload;
                Intent pushIntent = new Intent(context, SplashPicker.class);
                pushIntent.putExtra("notification", message);
                pushIntent.putExtra("messageid", messageId);
                if(intent.hasExtra("payload")) {
                    payload = intent.getStringExtra("payload");
                    try {
                        JSONObject jsonObject = new JSONObject(payload);
                        // Only the "linktomodule" action forwards its path and the raw payload to
                        // SplashPicker. A payload without "action" throws and is caught, so a
                        // plain notification is still shown.
                        if (jsonObject.getString("action").equals("linktomodule")) {
                            pushIntent.putExtra("linktomodule", jsonObject.getString("path"));
                            pushIntent.putExtra("payload", payload);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Database.init(context);
                NotificationHelper.show(context, pushIntent, "" + (int) (Math.random() * 10000000), title, message,
						R.drawable.notification_ics, 0);
                // After the notification is posted, message syncing runs on its own thread so this
                // method returns without waiting for it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        MessageSync.sync.syncMessages(context);
                    }
                }).start();
            }
        }
    }

    /**
     * True only when the payload is JSON and its "category" equals "notification.contact-request",
     * ignoring case; bad JSON or a missing category gives false.
     */
    private static boolean isContactRequestPayload(Intent intent) {
		if(intent.hasExtra("payload")) {
			String payload = intent.getStringExtra("payload");
			try {
				JSONObject jsonObject = new JSONObject(payload);
				String category = jsonObject.has("category") && !jsonObject.isNull("category") ? jsonObject.getString("category") : "";
				return "notification.contact-request".equalsIgnoreCase(category);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        return false;
    }

    /**
     * Matches three exact, case-sensitive values of the "type" extra.
     */
    private static boolean isContactIntent(Intent intent) {
		return (intent.hasExtra("type")) && (intent.getStringExtra("type").equals("contactExchange") || intent.getStringExtra("type").equals("relationshipRequest") || intent.getStringExtra("type").equals("relationshipRequestAccepted"));
	}

    /**
     * The column argument joins an enabled = '1' test to the eventid match. The result is true
     * when at least one enabled row exists for the event, and false when it has no row at all.
     */
    public static boolean isEventEnabled(String eventId) {
        int count = Database.countRows("pushtoken","enabled = '1' AND eventid", eventId);
        return count > 0;
    }

    /**
     * Writes only the enabled flag and eventid, so an existing row keeps its server id and token;
     * if no row exists yet, the inserted one has neither.
     */
    public static void setEventEnabled(String eventId, boolean value) {
        ContentValues values = new ContentValues();
        values.put("enabled", value ? "1" : "0");
        values.put("eventid", eventId);
        upsertPushToken(eventId, values);
    }

    /**
     * Updates every row with this eventid when any exist, and inserts a single new row otherwise.
     */
    public static void upsertPushToken(String eventId, ContentValues values) {
        if (Database.countRows( "pushtoken", "eventid", eventId) > 0) {
            Database.update("pushtoken", values, "eventid = ?", new String[] {eventId});
        } else {
            Database.insert("pushtoken", values);
        }
    }

    /**
     * Static value read in this class only by getInitVector.
     */
    private static String initVector = "IVxe";

    public static String getInitVector() {
        return initVector;
    }

	/**
	 * Saves the token first, then registers it for each event.
	 */
	public void storeToken(Context context, String token) {
		saveRegId(context, token);
		registerEvents(context, token);
	}

    /**
     * Runs off the caller's thread, since saving and registering touch the database and network;
     * null or empty tokens are ignored.
     */
    public void registerToken(final String token){
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(!StringUtils.isEmpty(token))
                    onTokenReceived(TCApplication.getInstance().getApplicationContext(), token);
            }
        }).start();
    }
}
