// Stand-in for the support library's NotificationCompat, under the short member names the app calls;
// each member hands on to android.app.Notification.Builder and its styles.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

public class NotificationCompat {

    public static class Builder {
        private final Notification.Builder builder;

        public Builder(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        /** Small icon. */
        public Builder a(int icon) { builder.setSmallIcon(icon); return this; }

        /** When. */
        public Builder a(long when) { builder.setWhen(when); return this; }

        /** Ongoing. */
        public Builder a(boolean ongoing) { builder.setOngoing(ongoing); return this; }

        /** Auto-cancel. */
        public Builder b(boolean autoCancel) { builder.setAutoCancel(autoCancel); return this; }

        /** Content title. */
        public Builder a(CharSequence title) { builder.setContentTitle(title); return this; }

        /** Content text. */
        public Builder b(CharSequence text) { builder.setContentText(text); return this; }

        /** Ticker. */
        public Builder c(CharSequence ticker) { builder.setTicker(ticker); return this; }

        /** Content intent. */
        public Builder a(PendingIntent intent) { builder.setContentIntent(intent); return this; }

        /** Priority. */
        public Builder b(int priority) { builder.setPriority(priority); return this; }

        /** Colour. */
        public Builder c(int argb) { builder.setColor(argb); return this; }

        /** Style. */
        public Builder a(Style style) { builder.setStyle(style.style); return this; }

        public Builder setSound(Uri sound) { builder.setSound(sound); return this; }

        public Builder setLargeIcon(Bitmap icon) { builder.setLargeIcon(icon); return this; }

        public Builder setProgress(int max, int progress, boolean indeterminate) {
            builder.setProgress(max, progress, indeterminate);
            return this;
        }

        public Notification build() { return builder.build(); }
    }

    public abstract static class Style {
        final Notification.Style style;

        Style(Notification.Style style) { this.style = style; }
    }

    public static class BigPictureStyle extends Style {
        public BigPictureStyle() { super(new Notification.BigPictureStyle()); }

        private Notification.BigPictureStyle big() { return (Notification.BigPictureStyle) style; }

        /** Big content title. */
        public BigPictureStyle a(CharSequence title) { big().setBigContentTitle(title); return this; }

        /** Summary text. */
        public BigPictureStyle b(CharSequence summary) { big().setSummaryText(summary); return this; }

        /** Big picture. */
        public BigPictureStyle a(Bitmap picture) { big().bigPicture(picture); return this; }
    }

    public static class InboxStyle extends Style {
        public InboxStyle() { super(new Notification.InboxStyle()); }

        /** Adds a line. */
        public InboxStyle a(CharSequence line) { ((Notification.InboxStyle) style).addLine(line); return this; }
    }
}
