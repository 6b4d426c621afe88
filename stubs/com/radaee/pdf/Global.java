// Stand-in for the Radaee PDF SDK's Global (com.radaee.pdf is a vendor SDK no registry serves):
// the stand-in renderer needs no native library or licence, so Init has nothing to set up.
package com.radaee.pdf;

import android.content.Context;

public class Global {
    public static void Init(Context context) {
    }
}
