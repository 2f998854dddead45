package velnerel.lib;

/** Receives the choice made in a question dialog (the selected menu index). */
public interface MSEventHandler {
	void onResult(int result);
}
