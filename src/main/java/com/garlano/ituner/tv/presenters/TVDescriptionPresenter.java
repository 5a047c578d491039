/*
 * Fills a leanback details description with the title and subtitle of a TVDescriptionWrapper,
 * showing empty text where either is null. Items of any other type are left unbound.
 */
package com.garlano.ituner.tv.presenters;

import android.support.v17.leanback.widget.AbstractDetailsDescriptionPresenter;

import com.garlano.ituner.tv.model.TVDescriptionWrapper;

public class TVDescriptionPresenter extends AbstractDetailsDescriptionPresenter {

    @Override
    protected void onBindDescription(ViewHolder vh, Object item) {
        // Items of any other type leave the holder's previous texts in place.
        if (item instanceof TVDescriptionWrapper) {
            String titleText = ((TVDescriptionWrapper) item).getTitle();
            String subtitleText = ((TVDescriptionWrapper) item).getSubtitle();
            if (titleText == null) titleText = "";
            vh.getTitle().setText(titleText);
            if (subtitleText == null) subtitleText = "";
            vh.getSubtitle().setText(subtitleText);
        }
    }
}
