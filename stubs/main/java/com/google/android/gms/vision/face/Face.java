// Stand-in for Play services vision's detected face (the app only counts them).
package com.google.android.gms.vision.face;

public class Face {
}
