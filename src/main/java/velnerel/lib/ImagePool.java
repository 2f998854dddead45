package velnerel.lib;

import java.util.HashMap;

/**
 * Images by number. Chunk sets (strMSR names the chunk file of each set) are read on demand:
 * prepareImages keeps an image until releaseAllImage, prepareNonDisposableImage for good. Images
 * stored by id (faces, guild emblems) are kept apart from the sets.
 */
public class ImagePool {
	public String[] strMSR = new String[0];
	HashMap<Integer, Image> disposable = new HashMap<Integer, Image>();
	HashMap<Integer, Image> nonDisposable = new HashMap<Integer, Image>();
	HashMap<Integer, MSR> openMSR = new HashMap<Integer, MSR>();
	HashMap<Integer, Image> stored = new HashMap<Integer, Image>();

	int findSet(String name) {
		for (int i = 0; i < strMSR.length; i++)
			if (strMSR[i].equals(name)) return i;
		return -1;
	}

	Image load(int set, int idx) {
		if (set < 0 || set >= strMSR.length) return null;
		MSR msr = openMSR.get(set);
		if (msr == null) {
			msr = new MSR();
			if (!msr.openChunkFile(strMSR[set])) return null;
			openMSR.put(set, msr);
		}
		return msr.readImage(idx);
	}

	public Image prepareImages(int set, int idx) {
		int key = set * 10000 + idx;
		Image img = nonDisposable.get(key);
		if (img == null) img = disposable.get(key);
		if (img == null && (img = load(set, idx)) != null) disposable.put(key, img);
		return img;
	}

	public Image prepareImages(String name, int idx) {
		return prepareImages(findSet(name), idx);
	}

	public Image prepareNonDisposableImage(int set, int idx) {
		int key = set * 10000 + idx;
		Image img = nonDisposable.get(key);
		if (img == null) {
			img = disposable.remove(key);
			if (img == null) img = load(set, idx);
			if (img != null) nonDisposable.put(key, img);
		}
		return img;
	}

	public Image prepareNonDisposableImage(String name, int idx) {
		return prepareNonDisposableImage(findSet(name), idx);
	}

	public void releaseAllImage() {
		disposable.clear();
		closeMSR();
	}

	public void closeMSR() {
		openMSR.clear();
	}

	public void drawGeneralImage(Graphics g, int set, int idx, float x, float y, float w, float h, int anchor) {
		Image img = prepareImages(set, idx);
		if (img != null) g.drawImage(img.forceSize(w, h), x, y, anchor);
	}

	/* images by id */
	public void storeImage(int id, Image img) {
		stored.put(id, img);
	}

	public Image loadCachedImage(int id) {
		return stored.get(id);
	}

	/** -1 when no image is stored under id. */
	public int Search(int id) {
		return stored.containsKey(id) ? id : -1;
	}

	public void clear() {
		stored.clear();
	}
}
