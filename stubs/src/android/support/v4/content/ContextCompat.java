// Stand-in for the support library's ContextCompat, under the short member name the app calls.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {
    /** The colour of a resource id. */
    public static int c(Context context, int id) {
        return context.getResources().getColor(id);
    }
}
