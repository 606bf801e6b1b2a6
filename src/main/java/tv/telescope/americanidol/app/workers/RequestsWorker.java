/*
 * A WorkManager job that sends a GET request to each ad beacon URL passed in its input data.
 */
package tv.telescope.americanidol.app.workers;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import tv.telescope.americanidol.app.network.HttpClientHelper;

public class RequestsWorker extends Worker {

    @NonNull
    @Override
    public Result doWork() {
        // This is null when the key is absent or holds no string array, and then nothing is sent.
        String[] adBeacons = getInputData().getStringArray("com.abcdigital.abc.americanidol.RequestsWorker.args.AD_BEACONS");
        if (adBeacons != null) {
            for (String beacon : adBeacons) {
                // Each beacon string is parsed as a URI.
                HttpClientHelper.request(HttpClientHelper.METHOD.GET, Uri.parse(beacon), null, null);
            }
        }
        // Returning success means WorkManager will not retry this job.
        return Result.success();
    }

    public RequestsWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }
}
