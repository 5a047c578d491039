/*
 * Keeps the library's persisted client state: a server-assigned IDID, a push token, an OpenUDID
 * value and the list of reached goals, plus the attributes matrix handed in at construction. The
 * constructor reads the JSON state file at once, and each setter, markGoalAsReached and any
 * response carrying server attributes rewrite the whole file through save. receivedServerResponse
 * stores a new IDID from a server response map and tells the caller which ping to send next. load,
 * save and reset share one file name, so reset's deletion empties what the next constructor would
 * read.
 */
package com.garlano.agcrossselling2.state;

import com.garlano.agcrossselling2.attributesmatrix.AGCrossSelling2AttributesMatrix;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Gson;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Keys;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Utils;
import com.garlano.agcrossselling2.utils.FileUtils;
import com.garlano.agcrossselling2.utils.GSONUtils;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;

public class AGCrossSelling2State {
    /**
     * Null until a server response or the state file supplies one;
     * areServerProvidedAttributesDefined tests exactly this field.
     */
    private Long IDID = null;
    private String token = null;
    /**
     * Goal names in insertion order with no duplicate filtering; load may replace this list with
     * the one read from file.
     */
    private ArrayList<String> goalsReached = new ArrayList<String>();
    private String openUDID = null;

    /*
     * AttributesMatrix provided by server
     */
    private AGCrossSelling2AttributesMatrix attributesMatrix;

    /*
     * Convenience initializer
     */
    public AGCrossSelling2State(AGCrossSelling2AttributesMatrix attrMatrix) {
        /*
         * Custom initialization
         */
        this.attributesMatrix = attrMatrix;

        /*
         * Saved objects
         */
        this.load();
    }

    /*
     * Manage its state
     */
    private boolean areServerProvidedAttributesPresentInResponse (HashMap<String, Object> responseDic) {
        // True when any one of the three keys is present, even a device model or type with no
        // IDID; the caller then saves and asks for a session ping whichever key matched.
        return (responseDic.containsKey(AGCrossSelling2Keys.ATTR_IDID) ||
                responseDic.containsKey(AGCrossSelling2Keys.ATTR_DEV_MODEL) ||
                responseDic.containsKey(AGCrossSelling2Keys.ATTR_DEV_TYPE));
    }

    private boolean isMatrixUpdatedDefinitionPresentInServerResponse (HashMap<String, Object> responseDic) {
        return responseDic.containsKey(AGCrossSelling2Keys.ATTR_MATRIX);
    }

    private void load () {
        /*
         * Load server provided local attributes
         */
        String cachedState = FileUtils.loadStringFromFileWithName(AGCrossSelling2Utils.AGCS2_STATE_FILENAME);
        // When the loader returns null, every field keeps its declared default.
        if (cachedState != null) {
            // The JSON is read into an untyped map, so the IDID goes through the same parser used
            // for server responses, and the list and strings below are cast from whatever the map
            // holds.
            HashMap<String, Object> attributeState = AGCrossSelling2Gson.getSingleton().fromJson(cachedState, HashMap.class);

            /*
             * Update state from there
             */
            this.updateServerProvidedAttributesFromResponse(attributeState);

            /*
             * Load lists
             */
            if (attributeState.containsKey(AGCrossSelling2Keys.AUX_ATTR_REACHED_GOALS)) {
                this.goalsReached = (ArrayList<String>) attributeState.get(AGCrossSelling2Keys.AUX_ATTR_REACHED_GOALS);
            }

            if (attributeState.containsKey(AGCrossSelling2Keys.ATTR_TOKEN)) {
                this.token = ((String)attributeState.get(AGCrossSelling2Keys.ATTR_TOKEN));
            }

            if (attributeState.containsKey(AGCrossSelling2Keys.ATTR_UDID)) {
                this.openUDID = ((String)attributeState.get(AGCrossSelling2Keys.ATTR_UDID));
            }
        }
    }

    private void save () {
        /*
         * Store property list in file
         */
        HashMap<String, Object> attributeState = new HashMap<String, Object>();
        // The map is rebuilt from the fields on every call; token and OpenUDID are added only when
        // set, so load's containsKey checks leave them null when they were absent.
        attributeState.put(AGCrossSelling2Keys.ATTR_IDID, this.IDID);
        attributeState.put(AGCrossSelling2Keys.ATTR_DEV_MODEL, AGCrossSelling2Keys.ATTR_DEV_MODEL);
        attributeState.put(AGCrossSelling2Keys.AUX_ATTR_REACHED_GOALS, this.goalsReached);
        if (this.token != null) {
            attributeState.put(AGCrossSelling2Keys.ATTR_TOKEN, this.token);
        }
        if (this.openUDID != null) {
            attributeState.put(AGCrossSelling2Keys.ATTR_UDID, this.openUDID);
        }

        FileUtils.saveStringToFileWithName(AGCrossSelling2Gson.getSingleton().toJson(attributeState), AGCrossSelling2Utils.AGCS2_STATE_FILENAME);
    }

    private void updateServerProvidedAttributesFromResponse (HashMap<String, Object> responseDic) {
        /*
         * IDID
         */
        if (responseDic.containsKey(AGCrossSelling2Keys.ATTR_IDID)) {
            // Only the IDID is kept from the response; device model and type trigger a save in
            // receivedServerResponse but are not stored in any field.
            this.IDID = GSONUtils.getLongFromMap(responseDic, AGCrossSelling2Keys.ATTR_IDID);
        }
    }

    /*
     * areServerProvidedAttributesDefined
     */
    public boolean areServerProvidedAttributesDefined () {
        return (this.IDID != null);
    }

    /*
     * attributesFromUserSettings
     */
    public AbstractMap<String, Object> attributesFromUserSettings (AbstractMap<String, Object> settingsAttributes) {
        /*
         * Complete existing with state-wide attributes
         */
        if (this.IDID != null) {
            // Mutates the caller's map and returns that same instance; the IDID key is set in both
            // branches, with a string placeholder while no IDID is known.
            settingsAttributes.put(AGCrossSelling2Keys.ATTR_IDID, this.IDID);
        } else {
            settingsAttributes.put(AGCrossSelling2Keys.ATTR_IDID, "");
        }

        // The token goes through a helper rather than put, since it may still be null here.
        AGCrossSelling2Utils.putObjectInMapSafely(settingsAttributes, AGCrossSelling2Keys.ATTR_TOKEN, this.token);

        /*
         * Done
         */
        return settingsAttributes;
    }

    /*
     * Getters
     */
    public AGCrossSelling2AttributesMatrix getAttributesMatrix () {
        return this.attributesMatrix;
    }

    public String getOpenUDID () {
        return this.openUDID;
    }

    public String getPushToken () {
        return this.token;
    }

    /*
     * isTokenInReponseDifferentThanCurrent
     */
    boolean isTokenInReponseDifferentThanCurrent(HashMap<String, Object> responseDic) {
        // Precondition: the response holds a non-null String under the token key;
        // receivedServerResponse checks for a null value first, while another caller passing a
        // missing or null token gets a NullPointerException.
        return !((String) responseDic.get(AGCrossSelling2Keys.ATTR_TOKEN)).equals(this.getPushToken());
    }

    /*
     * isTokenNullInResponse
     */
    boolean isTokenNullInResponse(HashMap<String, Object> responseDic) {
        return (responseDic.containsKey(AGCrossSelling2Keys.ATTR_TOKEN) &&
                responseDic.get(AGCrossSelling2Keys.ATTR_TOKEN) == null);
    }

    /*
     * isTokenPresentInResponse
     */
    boolean isTokenPresentInResponse(HashMap<String, Object> responseDic) {
        return (responseDic.containsKey(AGCrossSelling2Keys.ATTR_TOKEN));
    }

    /*
     * Mark goal as reached
     */
    public void markGoalAsReached (String goal) {
        /*
         * Save goal
         */
        this.goalsReached.add(goal);

        /*
         * Save state
         */
        this.save();
    }

    /*
     * receivedServerResponse
     */
    public AGCrossSelling2ActionToResponse receivedServerResponse (HashMap<String, Object> responseDic) {
        // The session ping is decided first and a later token decision overrides it, so a response
        // with both an IDID and a changed token yields a token ping.
        AGCrossSelling2ActionToResponse actionToResponse = AGCrossSelling2ActionToResponse.AGCrossSelling2ActionToResponseNothing;

        /*
         * Inspect response for IDID or ADs
         */
        if (this.areServerProvidedAttributesPresentInResponse(responseDic)) {
            /*
             * Update server provided attributes and store them
             */

            this.updateServerProvidedAttributesFromResponse(responseDic);
            this.save();
            actionToResponse = AGCrossSelling2ActionToResponse.AGCrossSelling2ActionToResponseSendSessionPing;
        }

        if (this.isTokenPresentInResponse(responseDic)) {
            /*
             * Token
             */
            if (this.isTokenNullInResponse(responseDic)) {
                /*
             * Remove token
             */
                if (this.token != null) {
                    // A token ping is chosen only when a token is already stored: stored token
                    // plus null response token gives a token ping, no stored token leaves the
                    // earlier result. The field itself is never replaced in this method; only
                    // setPushToken does that.
                    actionToResponse = AGCrossSelling2ActionToResponse.AGCrossSelling2ActionToResponseSendTokenPing;
                }
            } else if (this.isTokenInReponseDifferentThanCurrent(responseDic)) {
                /*
                 * Update token in state and server
                 */
                if (this.token != null) {
                    actionToResponse = AGCrossSelling2ActionToResponse.AGCrossSelling2ActionToResponseSendTokenPing;
                }
            }
        }

        /*
         * Done
         */
        return actionToResponse;
    }
    /*
     * reset
     */
    public void reset () {
        /*
         * Reset values
         */
        this.IDID = null;

        /*
        * Delete file with system
        */
        FileUtils.deleteFileWithName(AGCrossSelling2Utils.AGCS2_STATE_FILENAME);
    }

    /*
     * Setters
     */
    public void setOpenUDID (String openUDID) {
        // Each setter persists immediately, writing the full state including the current IDID and
        // goal list.
        this.openUDID = openUDID;

        /*
         * Save state
         */
        this.save();
    }

    public void setPushToken (String token) {
        this.token = token;

        /*
         * Save state
         */
        this.save();
    }

    /*
     * wasGoalAlreadyReached
     */
    public boolean wasGoalAlreadyReached (String goal) {
        // Linear scan; the reference check lets a null goal match a null entry, and equals handles
        // ordinary strings.
        for (String aux : this.goalsReached) {
            if (aux == goal || (aux != null && aux.equals(goal))) {
                return true;
            }
        }

        return false;
    }
}
