// Stand-in for the maker's android.support.v4.app.PfSafeJobIntentService.
package android.support.v4.app;

public class PfSafeJobIntentService {
}
