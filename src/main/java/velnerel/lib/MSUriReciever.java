package velnerel.lib;

import android.net.Uri;

/** Receives the picture that the gallery or the camera returned. */
public interface MSUriReciever {
	void onReceive(Uri uri);
}
