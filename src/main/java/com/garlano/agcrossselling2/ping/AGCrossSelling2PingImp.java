package com.garlano.agcrossselling2.ping;

import com.garlano.agcrossselling2.attributesmatrix.AGCrossSelling2AttributesMatrix;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Keys;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.List;

/**
 * To be sent to the server there must be an implementation of the AGCrossSelling2Ping Protocol. This class is this default implementation.
 */
public class AGCrossSelling2PingImp implements AGCrossSelling2Ping {

    /**
     * Filled once in the static block, which runs at class initialisation, before any constructor
     * can read it.
     */
    private static HashMap<AGCrossSelling2PingType, String> AGCrossSelling2PingIdentifiers = null;

    private HashMap<String, Object> attributes;
    private String identifier;

    /**
     * Creates and initializes a new AGCrossSelling2PingImp with the data available at the moment of its creation.
     * @param type of the Ping
     * @param baseAttributes to be included in the Ping
     * @param attributesMatrix to filter the original attributes
     */
    public AGCrossSelling2PingImp(AGCrossSelling2PingType type, AbstractMap<String, Object> baseAttributes, AGCrossSelling2AttributesMatrix attributesMatrix) {
        // A type missing from the table leaves pingIdentifier and identifier null. The null is
        // still passed to the matrix and stored as the ping-type attribute.
        String pingIdentifier = AGCrossSelling2PingIdentifiers.get(type);

        if (pingIdentifier != null) {
            identifier = pingIdentifier;
        }

        List<String> keysForPingTypeWithAttr = attributesMatrix.attributeKeysForPingTypeWithBaseAttributes(pingIdentifier, baseAttributes);
        HashMap<String, Object> pingAttributes = new HashMap<>();

        // Every key the matrix returns ends up in the ping. Keys absent from baseAttributes, or
        // mapped to null, are sent as an empty string.
        for (String keyForPingTypeWithAttr : keysForPingTypeWithAttr) {
            Object baseAttribute = baseAttributes.get(keyForPingTypeWithAttr);
            if (baseAttribute != null) {
                pingAttributes.put(keyForPingTypeWithAttr, baseAttribute);
            } else {
                pingAttributes.put(keyForPingTypeWithAttr, "");
            }
        }

        // Put after the loop, so it overrides any same-named key copied from the base attributes.
        pingAttributes.put(AGCrossSelling2Keys.ATTR_PING_TYPE, identifier);
        this.attributes = pingAttributes;
    }

    static {
        AGCrossSelling2PingIdentifiers = new HashMap<>();
        AGCrossSelling2PingIdentifiers.put(AGCrossSelling2PingType.AGCrossSelling2PingInitial, AGCrossSelling2Keys.PING_TYPE_INITIAL);
        AGCrossSelling2PingIdentifiers.put(AGCrossSelling2PingType.AGCrossSelling2PingSession, AGCrossSelling2Keys.PING_TYPE_SESSION);
        AGCrossSelling2PingIdentifiers.put(AGCrossSelling2PingType.AGCrossSelling2PingUpdate, AGCrossSelling2Keys.PING_TYPE_UPDATE);
        AGCrossSelling2PingIdentifiers.put(AGCrossSelling2PingType.AGCrossSelling2PingTracking, AGCrossSelling2Keys.PING_TYPE_TRACKING);
        AGCrossSelling2PingIdentifiers.put(AGCrossSelling2PingType.AGCrossSelling2PingToken, AGCrossSelling2Keys.PING_TYPE_TOKEN);
        AGCrossSelling2PingIdentifiers.put(AGCrossSelling2PingType.AGCrossSelling2PingGoal, AGCrossSelling2Keys.PING_TYPE_GOAL);
    }

    /**
     * Creates and initializes a new AGCrossSelling2Ping that can be sent to the server.
     * @param pingType of the 'Ping'
     * @param attributes to send to the server
     * @param attributesMatrix to use to filter the attributes
     * @return a valid Ping
     */
    public static AGCrossSelling2PingImp pingFromTypeWithAttributesusingAttributesMatrix(AGCrossSelling2PingType pingType, AbstractMap<String, Object> attributes, AGCrossSelling2AttributesMatrix attributesMatrix){
        return new AGCrossSelling2PingImp(pingType, attributes, attributesMatrix);
    }

    // AGCrossSelling2Ping Protocol methods:

    @Override
    public HashMap<String, Object> getAttributes() {
        return attributes;
    }

    public String getIdentifier() {
        return identifier;
    }

    @Override
    public String toString() {
        return "Ping "+identifier;
    }
}
