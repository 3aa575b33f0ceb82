/*
 * Runs when the user confirms a dialog action tied to a message. For a type 1 message it opens the
 * URL in the com.android.vending app through an ACTION_VIEW intent. For a type 2 message it opens
 * the URL with whatever app handles it. Any other type, or a null URL, does nothing.
 */
package app.cloud;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.dialog2.DialogUtils;
import app.util.Utility;

public final class StoreLinkAction implements DialogUtils.ActionCallback {
    public final CloudDefs.Message2 info;
    public final String url;
    public final Context context;

    public StoreLinkAction(CloudDefs.Message2 info, String url, Context context) {
        this.info = info;
        this.url = url;
        this.context = context;
    }

    @Override
    public void onConfirm() {
        CloudDefs.Message2 info = this.info;
        String url = this.url;
        Context context = this.context;
        if (info.type == 1 && url != null)
        {
            final Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            // Pinning the package means startActivity throws ActivityNotFoundException when that
            // app is not installed, rather than falling back to another handler.
            i.setPackage("com.android.vending");
            context.startActivity(i);
        }
        else if (info.type == 2 && url != null)
        {
            // the flag is read but its value is not used
            boolean cancelled = Utility.cancelled;
            final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(i);
        }
    }
}
