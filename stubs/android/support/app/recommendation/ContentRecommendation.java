// Stand-in for the support recommendation library (not served): a TV recommendation built as a
// plain NotificationCompat notification from what was set.
package android.support.app.recommendation;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

public final class ContentRecommendation {
    private final Builder mBuilder;

    private ContentRecommendation(Builder builder) {
        mBuilder = builder;
    }

    public Notification getNotificationObject(Context context) {
        Builder b = mBuilder;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
                .setSmallIcon(b.mBadgeIcon)
                .setContentTitle(b.mTitle)
                .setContentText(b.mText)
                .setContentInfo(b.mSourceName)
                .setColor(b.mColor)
                .setGroup(b.mGroup)
                .setSortKey(b.mSortKey)
                .setLargeIcon(b.mContentImage);
        if (b.mContentIntent != null) {
            // Only activity intents are used here.
            builder.setContentIntent(PendingIntent.getActivity(context, b.mRequestCode, b.mContentIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT, b.mOptions));
        }
        return builder.build();
    }

    public static final class Builder {
        private int mBadgeIcon;
        private String mTitle;
        private String mText;
        private String mGroup;
        private String mSortKey;
        private String mSourceName;
        private int mColor;
        private Bitmap mContentImage;
        private Intent mContentIntent;
        private int mRequestCode;
        private Bundle mOptions;

        public Builder setBadgeIcon(int iconResourceId) {
            mBadgeIcon = iconResourceId;
            return this;
        }

        /**
         * The id tag is dropped in this stub, unlike the support library, which keeps it on the
         * recommendation.
         */
        public Builder setIdTag(String idTag) {
            return this;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setText(String text) {
            mText = text;
            return this;
        }

        public Builder setGroup(String group) {
            mGroup = group;
            return this;
        }

        public Builder setSortKey(String sortKey) {
            mSortKey = sortKey;
            return this;
        }

        public Builder setSourceName(String sourceName) {
            mSourceName = sourceName;
            return this;
        }

        public Builder setColor(int color) {
            mColor = color;
            return this;
        }

        /**
         * The status is dropped here, while the library keeps it.
         */
        public Builder setStatus(int status) {
            return this;
        }

        public Builder setContentImage(Bitmap image) {
            mContentImage = image;
            return this;
        }

        /**
         * The intent type is ignored: every content intent becomes an activity PendingIntent,
         * whereas the library builds an activity, broadcast or service intent according to the
         * type.
         */
        public Builder setContentIntentData(int intentType, Intent intent, int requestCode, Bundle options) {
            mContentIntent = intent;
            mRequestCode = requestCode;
            mOptions = options;
            return this;
        }

        public ContentRecommendation build() {
            return new ContentRecommendation(this);
        }
    }
}
