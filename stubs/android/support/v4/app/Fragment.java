// Stand-in for the Android Support Library's v4 Fragment: the platform android.app.Fragment
// under the support package name.
package android.support.v4.app;

public class Fragment extends android.app.Fragment {

    public Fragment() {
    }
}
