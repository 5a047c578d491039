package com.garlano.mytuner.dataprovider.db.objects;

/**
 * An item that can be stored as a favorite or a recent; the type is the one kept in
 * user_selected_entities.
 */
public interface UserSelectable extends NavigationEntityItem {

    int getSelectedEntityType();
}
