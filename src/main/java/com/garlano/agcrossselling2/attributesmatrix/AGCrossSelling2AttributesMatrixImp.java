/*
 * Holds a table, per ping type, of attribute switches and answers which attribute keys are turned
 * on for a given ping type. The table sits in the attributes field and is filled lazily on the
 * first query by loadMatrix. loadMatrix reads the stored JSON file, or the bundled default JSON if
 * there is none, and passes the parsed tree through internalUpdateWithMapForGivenMXKey.
 * updateWithMapForGivenMXKey feeds outside trees through that same method and writes the table
 * back to the file when it succeeds. reset clears the table and deletes the file, so the next
 * query reloads.
 */
package com.garlano.agcrossselling2.attributesmatrix;

import com.garlano.agcrossselling2.utils.AGCrossSelling2Gson;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Keys;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Utils;
import com.garlano.agcrossselling2.utils.FileUtils;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AGCrossSelling2AttributesMatrixImp implements AGCrossSelling2AttributesMatrix {

    /**
     * Maps each ping type to a map from attribute key to a number; null before the first load and
     * after reset, which is what triggers loadMatrix.
     */
    private AbstractMap<String, Object> attributes;
    /**
     * Version number of the current matrix, taken from the parsed tree or set to the default id
     * when the tree has none; it is compared with the bundled current id to detect outdated
     * matrices.
     */
    private Number identifier;

    /* ---- ---- ---- ---- */
    /* Private Methods */
    /* ---- ---- ---- ---- */

    private void addRequiredAttributesToActivatedAttributeswithBaseAttributes(List<String> activatedAttributes,
                                                                              AbstractMap<String, Object> baseAttributes) {
        // The matrix key is added whenever the caller's base attributes contain it, even if the
        // type's own table did not switch it on.
        if (baseAttributes.containsKey(AGCrossSelling2Keys.ATTR_MATRIX)) {
            activatedAttributes.add(AGCrossSelling2Keys.ATTR_MATRIX);
        }
    }

    /**
     * Gets the activated keys for the given ping type
     */
    private List<String> getActivatedAttributesForPingType(String pingType) throws Exception {
        List<String> activatedAttributes = new ArrayList<>();
        AbstractMap<String, Object> typeMatrix = (AbstractMap<String, Object>)attributes.get(pingType);
        if (typeMatrix != null) {
            for (Map.Entry<String, Object> entry : typeMatrix.entrySet()) {
                // Only values whose integer part is 1 count; for example {a:1, b:0, c:1.0} yields
                // [a, c], because intValue truncates 1.0 to 1. A non-numeric value throws
                // ClassCastException, which the public caller turns into null.
                if (((Number)entry.getValue()).intValue() == 1) {
                    activatedAttributes.add(entry.getKey());
                }
            }
            return activatedAttributes;
        } else {
            // The public caller checks for the ping type before calling, so an unknown type
            // returns an empty list there rather than reaching this throw.
            throw new Exception();
        }
    }


    /**
     * Wraps the table as {matrixKey: {idKey: identifier, dataKey: [attributes]}}, the same shape
     * internalUpdateWithMapForGivenMXKey reads, so a saved file reloads through loadMatrix.
     */
    private HashMap<String, Object> getStorableMatrixSettings() {
        HashMap<String, Object> requestTree = new HashMap<>();
        HashMap<String, Object> matrix = new HashMap<>();
        matrix.put(AGCrossSelling2Keys.ATTR_MATRIX_ID, identifier);
        ArrayList<Object> data = new ArrayList<>();
        data.add(attributes);
        matrix.put(AGCrossSelling2Keys.ATTR_MATRIX_DATA, data);
        requestTree.put(AGCrossSelling2Keys.ATTR_MATRIX, matrix);
        return requestTree;
    }

    /**
     * Updates the matrix settings from the Map using the given key
     */
    private boolean internalUpdateWithMapForGivenMXKey(AbstractMap<String, Object> matrixMap, String mxKey) {
        boolean updated = false;
        // When mxKey is absent from the tree, no state changes and false is returned.
        AbstractMap<String, Object> newMatrix = (AbstractMap<String, Object>)matrixMap.get(mxKey);
        if (newMatrix != null) {
            Number newMatrixId = (Number)newMatrix.get(AGCrossSelling2Keys.ATTR_MATRIX_ID);

            if (newMatrixId == null) {
                identifier = AGCrossSelling2Keys.ATTR_MATRIX_DEFAULT_ID;
            } else {
                identifier = newMatrixId;
            }

            // an outdated matrix is replaced by the bundled default one
            if (Long.parseLong( AGCrossSelling2Utils.AGCS2_MATRIX_CURRENT_ID) > identifier.longValue()) {
                // Recurses on the bundled default, which overwrites identifier and attributes; for
                // example, with a current id of 5 and an incoming id of 3, the default tree is
                // parsed, and if it is accepted it is saved straight away.
                AbstractMap<String, Object> defaultMatrix = AGCrossSelling2Gson.getSingleton()
                        .fromJson( AGCrossSelling2Utils.AGCS2_MATRIX_DEFAULT, HashMap.class);
                updated = internalUpdateWithMapForGivenMXKey(defaultMatrix,  AGCrossSelling2Keys.ATTR_MATRIX);
                if (updated) {
                    saveMatrix();
                }
            } else {
                // The first element of the data list becomes the table; a null element gives an
                // empty table, while a missing or empty list throws.
                AbstractMap<String, Object> localMatrix = (AbstractMap<String, Object>)((List<Object>)newMatrix.get(AGCrossSelling2Keys.ATTR_MATRIX_DATA)).get(0);
                if (localMatrix == null) {
                    attributes = new HashMap<String, Object>();
                } else {
                    attributes = localMatrix;
                }
                // Any matrix that is not outdated counts as an update, even one identical to the
                // current table.
                updated = true;
            }
        }
        return updated;
    }

    private void loadMatrix() {
        String dataJSON = FileUtils.loadStringFromFileWithName(AGCrossSelling2Utils.AGCS2_MATRIX_FILENAME);
        // With no stored file, the bundled default is parsed; it is only written to disk if it
        // turns out to be outdated.
        if (dataJSON == null) {
            dataJSON =  AGCrossSelling2Utils.AGCS2_MATRIX_DEFAULT;
        }

        AbstractMap<String, Object> matrixTree = AGCrossSelling2Gson.getSingleton().fromJson(dataJSON, HashMap.class);
        // The boolean result is unused here; attributes and identifier are set as side effects.
        internalUpdateWithMapForGivenMXKey(matrixTree,  AGCrossSelling2Keys.ATTR_MATRIX);
    }

    private void saveMatrix() {
        FileUtils.saveStringToFileWithName(AGCrossSelling2Gson.getSingleton().toJson(getStorableMatrixSettings()), AGCrossSelling2Utils.AGCS2_MATRIX_FILENAME);
    }

    /* ---- ---- ---- ---- */
    /* Public Methods */
    /* ---- ---- ---- ---- */

    @Override
    public List<String> attributeKeysForPingTypeWithBaseAttributes(String pingType, AbstractMap<String, Object> baseAttributes) {
        // The first query after construction or reset loads the file or the default.
        if (attributes == null) {
            loadMatrix();
        }

        List<String> keys = null;
        AbstractMap<String, Object> targetGroupAttributes = (AbstractMap<String, Object>)attributes.get(pingType);
        // Three outcomes: an unknown ping type gives an empty list, a known type gives its
        // switched-on keys plus the required matrix key, and any failure while reading the type's
        // values gives null.
        if (targetGroupAttributes != null) {
            try {
                keys = getActivatedAttributesForPingType(pingType);
                addRequiredAttributesToActivatedAttributeswithBaseAttributes(keys, baseAttributes);
            } catch (Exception ex) {
                keys = null;
            }
        } else {
            keys = new ArrayList<>();
        }
        return keys;
    }

    @Override
    public Number getIdentifier() {
        return identifier;
    }

    /**
     * identifier keeps its old value until the next query reloads.
     */
    public void reset() {
        attributes = null;
        FileUtils.deleteFileWithName(AGCrossSelling2Utils.AGCS2_MATRIX_FILENAME);
    }

    @Override
    public boolean updateWithMapForGivenMXKey(AbstractMap<String, Object> matrixTree, String mxKey) {
        boolean updated;
        // Only an accepted update is persisted; when the outdated branch already saved, the file
        // is written again here.
        if (internalUpdateWithMapForGivenMXKey(matrixTree, mxKey)) {
            saveMatrix();
            updated = true;
        } else {
            updated = false;
        }
        return updated;
    }



}
