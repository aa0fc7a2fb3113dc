// Stand-in for gomobile's runtime class go.Seq, which no registry serves. The real one hands the
// Android context to the Go runtime; the core stand-in needs nothing from it.
package go;

import android.content.Context;

public final class Seq {
    private Seq() {
    }

    public static void setContext(Context context) {
    }
}
