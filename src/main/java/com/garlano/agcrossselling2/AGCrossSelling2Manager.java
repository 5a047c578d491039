/*
 * Drives the ping exchange with the server and is the callback target for actions, GCM tokens and
 * server responses. The constructor pulls its collaborators from the dependency registry, so the
 * registry must be filled before it is built. `start` sends an initial, update or session ping
 * depending on the stored state. Every ping goes through `sendPingWithType`: user settings,
 * developer settings and extra attributes are merged, the app id, store and device time are added,
 * and the ping is built through the state's attributes matrix. The type is then recorded for a
 * possible resend, and the ping is sent with this object as the bridge delegate. Replies come back
 * through `receivedResponseFromServer`. Success updates state, may send a follow-up ping, parses
 * actions and requests a push token. Failure resends the last ping at most once until a later
 * success.
 */
package com.garlano.agcrossselling2;

import android.os.SystemClock;

import com.garlano.agcrossselling2.action.AGCrossSelling2ActionManager;
import com.garlano.agcrossselling2.action.AGCrossSelling2ActionManagerDelegate;
import com.garlano.agcrossselling2.depedencylookup.AGCrossSelling2DependencyRegistry;
import com.garlano.agcrossselling2.developerinfo.AGCrossSelling2DeveloperInfo;
import com.garlano.agcrossselling2.gcm.AGCrossSelling2GCMManager;
import com.garlano.agcrossselling2.ping.AGCrossSelling2PingImp;
import com.garlano.agcrossselling2.ping.AGCrossSelling2PingType;
import com.garlano.agcrossselling2.server.AGCrossSelling2ServerBridge;
import com.garlano.agcrossselling2.server.AGCrossSelling2ServerBridgeDelegate;
import com.garlano.agcrossselling2.state.AGCrossSelling2ActionToResponse;
import com.garlano.agcrossselling2.state.AGCrossSelling2State;
import com.garlano.agcrossselling2.userinfo.AGCrossSelling2UserInfo;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Keys;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Logger;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Utils;

import java.util.AbstractMap;
import java.util.Date;
import java.util.HashMap;

public class AGCrossSelling2Manager implements AGCrossSelling2ActionManagerDelegate, AGCrossSelling2GCMManager.AGCrossSelling2GCMManagerDelegate, AGCrossSelling2ServerBridgeDelegate {
    /**
     * Guards the single resend. It is set when a resend is attempted and cleared only by a
     * successful response.
     */
    private boolean alreadyResentLastPing;
    private boolean hasAnySessionBeenPinged;
    /**
     * `SystemClock.elapsedRealtime()` value in milliseconds of the last session ping; 0 means no
     * session ping has been sent.
     */
    private long lastSessionTimeStamp;
    /**
     * Type of the last ping sent; INVALID until the first send, which stops `resendLastPing` from
     * sending anything.
     */
    private AGCrossSelling2PingType lastSentPingType;
    private HashMap<String, Object> lastSentAdditionalAttributes;
    /**
     * Nullable; `addSDKConfigurationValuesToAttributes` adds the app id and store code only when
     * they are set.
     */
    private Long appId;
    private String GCMSenderId;
    private Long ost;
    private boolean shouldRegisterForPushNotifications;
    private AGCrossSelling2ActionManager actionManager;
    private AGCrossSelling2DeveloperInfo developerInfo;
    private AGCrossSelling2GCMManager gcmManager;
    private AGCrossSelling2ServerBridge serverBridge;
    private AGCrossSelling2State state;
    private AGCrossSelling2UserInfo userInfo;

    /**
     * The default values are set before the dependency lookup. The lookup requires
     * `AGCrossSelling2.setupDependenciesAndCreateManager` to have registered every entry already.
     */
    public AGCrossSelling2Manager() {
        shouldRegisterForPushNotifications = false;
        alreadyResentLastPing = false;
        lastSessionTimeStamp = 0L;
        lastSentPingType = AGCrossSelling2PingType.AGCrossSelling2PingINVALID;
        getDependencies();
    }

    /**
     * Reports a finished action as a tracking ping carrying the message type, message id, button
     * id and trigger type.
     */
    @Override
    public void actionDidFinishWithTypeandIdentifierwithButton(Long actionType, Number broadcastId, String buttonId, Long triggerType) {
        HashMap<String, Object> attributes = new HashMap<>();
        attributes.put(AGCrossSelling2Keys.ATTR_MSG_TYPE, actionType);
        attributes.put(AGCrossSelling2Keys.ATTR_MSG_ID, broadcastId);
        attributes.put(AGCrossSelling2Keys.ATTR_MSG_BTN, buttonId);
        attributes.put(AGCrossSelling2Keys.ATTR_TRIGGER_TYPE, triggerType);
        sendTrackingPingWithAttributes(attributes);
    }

    @Override
    public void newTokenReceived(String token) {
        // The token is stored first because `sendTokenPing` reads it back from state rather than
        // taking it as an argument.
        state.setPushToken(token);
        AGCrossSelling2Logger.log("Received token: " + token);
        sendTokenPing();
    }

    @Override
    public void receivedResponseFromServer(HashMap<String, Object> attributes) {
        parseServerResponse(attributes);
    }

    private void addSDKConfigurationValuesToAttributes(AbstractMap<String, Object> attributes) {
        if (appId != null) {
            attributes.put(AGCrossSelling2Keys.ATTR_IAPID, appId);
        }
        if (ost != null) {
            attributes.put(AGCrossSelling2Keys.ATTR_OST, ost);
        }
    }

    private void addTimeValuesToAttributes(AbstractMap<String, Object> attributes) {
        // Device time is sent in whole seconds; e.g. 1234567 ms becomes 1234 after the integer
        // division.
        long devTime = new Date().getTime() / 1000L;
        attributes.put(AGCrossSelling2Keys.ATTR_DEV_TIME, devTime);
    }

    private boolean areServerProvidedAttributesDefined() {

        return state.areServerProvidedAttributesDefined();
    }

    private boolean areThereAnyChangesToUserInfo() {

        return userInfo.areThereAnyChangesToUserInfo();
    }

    /**
     * Runs after every successful response, so push registration is requested again on each one
     * once the server attributes are defined.
     */
    private void finishedParsingSuccessfulReponse() {

        if (areServerProvidedAttributesDefined()) {
            registerForPushTokenIfNeeded();
        }

    }

    private void getDependencies() {

        this.developerInfo = (AGCrossSelling2DeveloperInfo)AGCrossSelling2DependencyRegistry.get(AGCrossSelling2DependencyRegistry.AGCS2_DEP_DEVELOPER_INFO);
        this.userInfo = (AGCrossSelling2UserInfo)AGCrossSelling2DependencyRegistry.get(AGCrossSelling2DependencyRegistry.AGCS2_DEP_USER_INFO);
        this.state = (AGCrossSelling2State)AGCrossSelling2DependencyRegistry.get(AGCrossSelling2DependencyRegistry.AGCS2_DEP_STATE);
        this.serverBridge = (AGCrossSelling2ServerBridge)AGCrossSelling2DependencyRegistry.get(AGCrossSelling2DependencyRegistry.AGCS2_SERVER_BRIDGE);
        this.actionManager = (AGCrossSelling2ActionManager)AGCrossSelling2DependencyRegistry.get(AGCrossSelling2DependencyRegistry.AGCS2_ACTION_MANAGER);
        this.gcmManager = (AGCrossSelling2GCMManager)AGCrossSelling2DependencyRegistry.get(AGCrossSelling2DependencyRegistry.AGCS2_GCM_MANAGER);

    }

    private boolean hasAnySessionBeenPinged() {

        return lastSessionTimeStamp > 0L;
    }

    /**
     * The comparison is strict and in elapsed-realtime milliseconds. A gap exactly equal to
     * AGCS2_MAX_SESSION_INTERVAL does not count as a new session; one millisecond more does.
     */
    private boolean hasTimeBetweenSessionPingsPassedThreshold(long currentTimestamp) {

        return currentTimestamp - lastSessionTimeStamp > AGCrossSelling2Utils.AGCS2_MAX_SESSION_INTERVAL;
    }

    private void parseServerResponse(HashMap<String, Object> responseHashMap) {

        if (wasServerResponseSuccessful(responseHashMap)) {
            serverResponseWasSuccessful(responseHashMap);
        } else {
            serverResponseWasNotSucessful(responseHashMap);
        }

    }

    /**
     * Only the session-ping and token-ping actions lead to a follow-up ping; any other value
     * returned by the state is ignored.
     */
    private void processStateActionToReponse(AGCrossSelling2ActionToResponse actionToResponse) {

        if (actionToResponse == AGCrossSelling2ActionToResponse.AGCrossSelling2ActionToResponseSendSessionPing) {
            sendSessionPing();
        } else if (actionToResponse == AGCrossSelling2ActionToResponse.AGCrossSelling2ActionToResponseSendTokenPing) {
            sendTokenPing();
        }

    }

    /**
     * A token is requested only when push was enabled in `start` and a sender id was given;
     * without a sender id only a configuration error is logged.
     */
    private void registerForPushTokenIfNeeded() {

        if (shouldRegisterForPushNotifications) {

            if (GCMSenderId == null) {
                AGCrossSelling2Logger.logConfigurationError("In order to receive push notifications you need to provide a GCM Sender id");
            } else {
                gcmManager.registerForTokenWithDelegateAndSenderID(this, GCMSenderId);
            }

        }

    }

    private void resendLastPing() {

        // The flag is set before the type check. Even when there is nothing to resend, later
        // failures do not retry until a success clears it.
        alreadyResentLastPing = true;

        // INVALID means nothing has been sent yet. The resend passes the extra attributes of the
        // original ping, so a goal id, token or tracking data is included again.
        if (lastSentPingType != AGCrossSelling2PingType.AGCrossSelling2PingINVALID) {
            sendPingWithType(lastSentPingType, lastSentAdditionalAttributes);
        }

    }

    /**
     * Copies the UDID from the user settings into state, which is where `getOpenUDID` reads it,
     * and then saves the same settings.
     */
    private void saveCurrentUserInfo() {

        AbstractMap<String, Object> userSettings = userInfo.getUserSettings();

        if (userSettings.containsKey(AGCrossSelling2Keys.ATTR_UDID)) {
            state.setOpenUDID(((String)userSettings.get(AGCrossSelling2Keys.ATTR_UDID)));
        }

        userInfo.saveSettings(userSettings);

    }

    private void sendGoalPingWithIdentifier(String goalIdentifier) {

        HashMap<String, Object> hashMap = new HashMap<String, Object>();

        hashMap.put(AGCrossSelling2Keys.ATTR_GOAL_ID, goalIdentifier);
        sendPingWithType(AGCrossSelling2PingType.AGCrossSelling2PingGoal, hashMap);
    }

    private void sendInitialPing() {

        sendPingWithType(AGCrossSelling2PingType.AGCrossSelling2PingInitial, null);
    }

    /**
     * Merges user settings with developer settings, then with the extra attributes if any. A null
     * merge result is replaced by an empty map so the SDK values and time can still be added. The
     * state converts the map through its attributes matrix into the ping.
     */
    private void sendPingWithType(AGCrossSelling2PingType type, HashMap<String, Object> additionalAttributes) {

        AbstractMap<String, Object> userSettings = userInfo.getUserSettings();
        AbstractMap<String, Object> developerSettings = developerInfo.getDeveloperSettings();
        AbstractMap<String, Object> combinedHashMaps = AGCrossSelling2Utils.combineHashMaps(userSettings, developerSettings);

        if (additionalAttributes != null) {
            combinedHashMaps = AGCrossSelling2Utils.combineHashMaps(combinedHashMaps, additionalAttributes);
        }

        if (combinedHashMaps == null) {
            combinedHashMaps = new HashMap<String, Object>();
        }

        this.addSDKConfigurationValuesToAttributes(combinedHashMaps);
        this.addTimeValuesToAttributes(combinedHashMaps);

        AGCrossSelling2PingImp ping = AGCrossSelling2PingImp.pingFromTypeWithAttributesusingAttributesMatrix(type, state.attributesFromUserSettings(combinedHashMaps), state.getAttributesMatrix());

        // The type and extra attributes are recorded before sending, so a failed response resends
        // this ping.
        lastSentPingType = type;
        lastSentAdditionalAttributes = additionalAttributes;
        AGCrossSelling2Logger.log("Sending Ping " + ping.toString());
        // The delegate is set on every send so the reply reaches `receivedResponseFromServer` on
        // this manager.
        serverBridge.setDelegate(this);
        serverBridge.sendPing(ping);
        // User info is saved after the ping is handed to the bridge, not after a server reply.
        saveCurrentUserInfo();
    }

    private void sendSessionPing() {
        sendPingWithType(AGCrossSelling2PingType.AGCrossSelling2PingSession, null);
    }

    private void sendTokenPing() {
        HashMap<String, Object> attributes = new HashMap<>();
        attributes.put(AGCrossSelling2Keys.ATTR_TOKEN, state.getPushToken());
        sendPingWithType(AGCrossSelling2PingType.AGCrossSelling2PingToken, attributes);
    }

    private void sendTrackingPingWithAttributes(HashMap<String, Object> attributes) {

        sendPingWithType(AGCrossSelling2PingType.AGCrossSelling2PingTracking, attributes);
    }

    private void sendUpdatePing() {

        sendPingWithType(AGCrossSelling2PingType.AGCrossSelling2PingUpdate, null);
    }

    /**
     * Resends at most once per run of failures. For example, ping A fails and is resent; if the
     * resend fails too, nothing more is sent. If ping B then fails while the flag is still set, B
     * is not resent either.
     */
    private void serverResponseWasNotSucessful(HashMap<String, Object> responseHashMap) {

        if (!alreadyResentLastPing) {
            resendLastPing();
        }
    }

    /**
     * The flag is cleared first, so the next failure may resend again. State is updated before the
     * follow-up ping, the action parsing and the push registration, so each of them sees the new
     * server data.
     */
    private void serverResponseWasSuccessful(HashMap<String, Object> responseHashMap) {

        alreadyResentLastPing = false;
        AGCrossSelling2ActionToResponse actionToResponse = state.receivedServerResponse(responseHashMap);
        processStateActionToReponse(actionToResponse);
        actionManager.parseActionsFromServerResponse(responseHashMap);
        finishedParsingSuccessfulReponse();

    }

    private void stop() {

    }

    private boolean wasServerResponseSuccessful(HashMap<String, Object> responseHashMap) {

        // The success value is compared as text, ignoring case, so Boolean true, "true" and "TRUE"
        // all count. A missing key counts as failure.
        return responseHashMap.get(AGCrossSelling2Keys.ATTR_RESPONSE_SUCCESS) != null && responseHashMap.get(AGCrossSelling2Keys.ATTR_RESPONSE_SUCCESS).toString().equalsIgnoreCase("true");
    }

    /**
     * Works on a copy, so the caller's map keeps the three removed keys.
     */
    HashMap<String, Object> attributesWithServerProvidedRemoved(HashMap<String, Object> attributes) {
        HashMap<String, Object> result = new HashMap<>(attributes);
        result.remove(AGCrossSelling2Keys.ATTR_IDID);
        result.remove(AGCrossSelling2Keys.ATTR_DEV_TYPE);
        result.remove(AGCrossSelling2Keys.ATTR_DEV_MODEL);
        return result;
    }

    public Long getAppId() {
        return appId;
    }

    public void setAppId(Long appId) {
        this.appId = appId;
    }

    public String getGCMSenderId() {
        return GCMSenderId;
    }

    public void setGCMSenderId(String GCMSenderId) {
        this.GCMSenderId = GCMSenderId;
    }

    public Long getOst() {
        return ost;
    }

    public void setOst(Long ost) {
        this.ost = ost;
    }

    public boolean isShouldRegisterForPushNotifications() {
        return shouldRegisterForPushNotifications;
    }

    public void setShouldRegisterForPushNotifications(boolean shouldRegisterForPushNotifications) {
        this.shouldRegisterForPushNotifications = shouldRegisterForPushNotifications;
    }

    /**
     * The first call always sends a session ping. Later calls send one only when more than
     * AGCS2_MAX_SESSION_INTERVAL has passed since the last session ping, because the timestamp
     * moves only when a ping is actually sent.
     */
    public void hintSession() {
        long newSessionTimestamp = SystemClock.elapsedRealtime();
        if (!hasAnySessionBeenPinged() || hasTimeBetweenSessionPingsPassedThreshold(newSessionTimestamp)) {
            lastSessionTimeStamp = newSessionTimestamp;
            sendSessionPing();
        }
    }

    /**
     * A goal id the state has already seen is ignored. Otherwise the goal ping is sent and the id
     * is marked right away, whatever the server later replies.
     */
    public void reachedGoal(String goalIdentifier) {
        if (!state.wasGoalAlreadyReached(goalIdentifier)) {
            sendGoalPingWithIdentifier(goalIdentifier);
            state.markGoalAsReached(goalIdentifier);
        }
    }

    public void reset() {
    }

    /**
     * The action manager starts first. With no server-provided attributes yet an initial ping is
     * sent; else changed user info triggers an update ping; else the call counts as a session
     * hint.
     */
    public void start() {
        actionManager.start();
        if (!areServerProvidedAttributesDefined()) {
            sendInitialPing();
        } else if (areThereAnyChangesToUserInfo()) {
            sendUpdatePing();
        } else {
            hintSession();
        }
    }

    /**
     * May return null; `AGCrossSelling2.getPushToken` turns that into an empty string.
     */
    public String getPushToken() {
        return state.getPushToken();
    }

    public String getOpenUDID() {
        return state.getOpenUDID();
    }
}
