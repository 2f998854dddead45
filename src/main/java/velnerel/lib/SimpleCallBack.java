package velnerel.lib;

/** Tells the caller whether an asynchronous job (sign-in, sign-out, banner change) succeeded. */
public interface SimpleCallBack {
	void onResult(boolean bSuccess);
}
