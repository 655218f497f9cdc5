// Stand-in for Google Play services' maps CameraUpdate. The map draws nothing, so a camera move
// carries nothing.
package com.google.android.gms.maps;

public final class CameraUpdate {
    CameraUpdate() {
    }
}
