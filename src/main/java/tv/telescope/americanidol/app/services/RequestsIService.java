/*
 * A JobIntentService that handles only the ad-beacon action. It reads a string array of URLs from
 * the intent and issues one GET per URL through HttpClientHelper. It ignores other actions and a
 * missing array.
 */
package tv.telescope.americanidol.app.services;

import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import tv.telescope.americanidol.app.network.HttpClientHelper;

public class RequestsIService extends JobIntentService {

    public RequestsIService() {
        super();
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        final String action = intent.getAction();
        if (action != null && "com.abcdigital.abc.americanidol.services.action.SEND_AD_BEACONS".equals(action)) {
            final String[] adBeacons = intent.getStringArrayExtra("com.abcdigital.abc.americanidol.services.extras.AD_BEACONS");
            if (adBeacons != null) {
                for (String url : adBeacons) {
                    // Requests go out one after another on the service's worker thread, and no
                    // result is examined here.
                    HttpClientHelper.request(HttpClientHelper.METHOD.GET, Uri.parse(url), null, null);
                }
            }
        }
    }
}
