/*
 * Reads the type value from a settings map, calls the matching subclass factory method and passes
 * the delegate on; it returns null when the type key is absent or the type has no matching case.
 */
package com.garlano.agcrossselling2.action;

import com.garlano.agcrossselling2.utils.AGCrossSelling2Keys;
import com.garlano.agcrossselling2.utils.GSONUtils;

import java.util.AbstractMap;

/**
 * Builds the action object matching the type given in the settings.
 */
public class AGCrossSelling2ActionFactory {

    public static AGCrossSelling2Action ActionFromSettingsAndWithDelegate(AbstractMap<String, Object> settings, AGCrossSelling2ActionDelegate delegate) {
		AGCrossSelling2Action result = null;
		
		// Without the type key the method returns null, so callers must handle a null action.
		if (settings.containsKey(AGCrossSelling2Keys.ATTR_IAM_TYPE)) {
			AGCrossSelling2ActionType type = GSONUtils.getEnumFromMap(settings, AGCrossSelling2Keys.ATTR_IAM_TYPE, AGCrossSelling2ActionType.class);

			switch (type) {
			case AGCrossSelling2ActionTypeSystem:
                result = AGCrossSelling2ActionSystem.systemActionWithSettingsAndDelegate(settings, delegate);
				break;
            // Survey and rater types are built by the same system action factory method as the
            // system type.
            case AGCrossSelling2ActionTypeSurvey:
                result = AGCrossSelling2ActionSystem.systemActionWithSettingsAndDelegate(settings, delegate);
                break;
            case AGCrossSelling2ActionTypeRater:
                result = AGCrossSelling2ActionSystem.systemActionWithSettingsAndDelegate(settings, delegate);
                break;
			case AGCrossSelling2ActionTypeImage:
                result = AGCrossSelling2ActionImage.imageActionWithSettingsAndDelegate(settings, delegate);
				break;
			// HTML types get a web action; any other type leaves result null.
			case AGCrossSelling2ActionTypeHTML:
                result = AGCrossSelling2ActionWeb.actionWithSettingsAndDelegate(settings, delegate);
			default:
				;
			}
		}
		
		return result;
	}
	
}
