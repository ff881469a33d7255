// Stand-in for the maker's android.support.v4.app.PfSafeJobIntentService: the support library's
// JobIntentService, except that a SecurityException while taking the next work item (seen when
// the job's permission is revoked) ends the work instead of crashing the app.
package android.support.v4.app;

public abstract class PfSafeJobIntentService extends JobIntentService {

    @Override
    GenericWorkItem dequeueWork() {
        try {
            return super.dequeueWork();
        } catch (SecurityException e) {
            return null;
        }
    }
}
