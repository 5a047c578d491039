/*
 * Lists the attribute keys a ping type sends, given the base attributes. The matrix is updated
 * from a tree under a given key, with a boolean result, and it exposes its identifier.
 */
package com.garlano.agcrossselling2.attributesmatrix;

import java.util.AbstractMap;
import java.util.List;

/**
 * Tells which attribute keys each ping type sends.
 */
public interface AGCrossSelling2AttributesMatrix {

    List<String> attributeKeysForPingTypeWithBaseAttributes(String pingType, AbstractMap<String, Object> baseAttributes);

    Number getIdentifier();

    boolean updateWithMapForGivenMXKey(AbstractMap<String, Object> matrixTree, String mxKey);
}
